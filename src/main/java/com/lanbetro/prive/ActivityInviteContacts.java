/*
 * Lets the user pick phone contacts to invite. onCreate hands the adapter a reference to this
 * activity (mActivity) along with the RecyclerView and layout manager, then prepareData runs the
 * pending-and-confirmed friends parser and the address-book read, and refreshes the list.
 * Selections live in selectedContacts, keyed by phone, and mix address-book entries with numbers
 * added by hand through the search field or the add-contact dialog. Friends' phones are left out
 * of select-all and of the count that sets its label. confirmInvitations serializes the selection
 * as JSON into the intent for the confirmation screen, and bus events can remove a selection or
 * close the screen once invitations are sent.
 */
package com.lanbetro.prive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.ListenerReadContacts;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Friends;
import com.lanbetro.prive.realms.RealmStore;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInviteContacts extends FragmentActivity {
    private FrameLayout frameNoConnection;
    private AdapterInviteContacts adapter;
    private Realm realm;

    public Button selectedAllButton;
    public EditText searchTextField;
    public RelativeLayout clearSearchButton;
    public RelativeLayout inviteNumberView;
    public Button inviteNumberButton;
    public RelativeLayout rootView;

    private RecyclerView recyclerView;

    /**
     * Numbers the user entered through inviteNumber or the add-contact dialog; they are kept apart
     * from contactsList, which prepareData replaces wholesale.
     */
    public List<ParsedContact> manualContactsList = new ArrayList<>();
    public List<ParsedContact> contactsList = new ArrayList<>();
    /**
     * Address-book entries from parseContacts; select-all and the count in updateSelectAllButton
     * iterate its values, not contactsList.
     */
    private HashMap<String, ParsedContact> uniqueContacts = new HashMap<String, ParsedContact>();
    /**
     * Keyed by phone, so one number is selected at most once even when a manual entry and an
     * address-book entry share it.
     */
    public HashMap<String, ParsedContact> selectedContacts = new HashMap<String, ParsedContact>();

    /**
     * Mirrors the select-all button label and is changed only through setSelectedAll.
     */
    public boolean selectedAll = false;

    /**
     * Most recently added manual contact, the scroll target for scrollToLastContact; selectAll
     * clears it.
     */
    public ParsedContact lastContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_faq);
        // Resize mode shrinks the layout above the keyboard, so the list stays visible instead of
        // being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        PriveAnalytics.screen("Invite Contacts");

        realm = RealmStore.get();

        selectedAllButton = (Button) findViewById(R.id.add_source_progress_bar);

        Button addContactButton = (Button) findViewById(R.id.addButton);
        // Underlines the label through the paint flags, and the null transformation method removes
        // any text transformation such as the default all-caps.
        addContactButton.setPaintFlags(addContactButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        addContactButton.setTransformationMethod(null);

        frameNoConnection = (FrameLayout)findViewById(R.id.containerView);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.checkbox);
        rootView = (RelativeLayout) findViewById(R.id.customPanel);

        adapter = new AdapterInviteContacts();
        // The adapter gets back-references to this activity, the RecyclerView and the layout
        // manager, all set before prepareData loads any data.
        adapter.mActivity = this;

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

        recyclerView.setLayoutManager(mLayoutManager);
        // A view cache size of 0 keeps no off-screen rows for reuse, so rows scrolled back into
        // view are bound again and show the current selection.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);

        adapter.mRecyclerView = recyclerView;
        adapter.mLayoutManager = mLayoutManager;

        searchTextField = (EditText) findViewById(R.id.cardInputView);

        searchTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // Lowercased with the default locale before filtering. The filter runs on every
                // edit, including the setText("") calls in inviteNumber and clearSearchField,
                // which reset it.
                String text = searchTextField.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }
        });

        clearSearchButton = (RelativeLayout) findViewById(R.id.cardInputWidget);

        // The original hint is captured once, so it can be restored each time the field loses
        // focus.
        final String hintText = searchTextField.getHint().toString();

        searchTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                searchTextField.setHint(hasFocus ? "" : hintText);
                // The clear button is hidden only when the field is unfocused and empty; while
                // focused it stays visible even with no text.
                clearSearchButton.setVisibility(!hasFocus && searchTextField.getText().toString().length() <= 0 ? View.GONE : View.VISIBLE);
            }
        });

        inviteNumberView = (RelativeLayout) findViewById(R.id.add_source_toolbar);
        inviteNumberButton = (Button) findViewById(R.id.add_source_card_entry_widget);

        prepareData();
        AppDelegate.getBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (realm == null) realm = RealmStore.get();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Invite Contacts - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDelegate.getBus().unregister(this);
    }

    public void close(View v) {
        // A null view means a call from code rather than a tap, and only taps are logged.
        if(v != null) PriveAnalytics.track("Select Contacts - close button pressed");
        finish();

        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Shows a non-cancellable spinner, then chains two asynchronous steps: the friends parser must
     * complete before the contacts are read, and the list refresh and spinner dismissal happen
     * only after both.
     */
    void prepareData() {
        final KProgressHUD hud = KProgressHUD.create(ActivityInviteContacts.this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setWindowColor(Color.argb(230, 19, 19, 19)).setCancellable(false).setAnimationSpeed(1).show();

        Parser.friendsPendingAndConfirmed(new Parser.ParserCompletionHandler() {
            @Override
            public void callback() {
                Helper.parseContacts(new ListenerReadContacts() {
                    @Override
                    public void complete(List<ParsedContact> parsedContacts, HashMap<String, ParsedContact> uniqueContacts) {
                        contactsList = parsedContacts;
                        ActivityInviteContacts.this.uniqueContacts = uniqueContacts;


                        // The adapter refresh and spinner dismissal are posted to the UI thread,
                        // because view changes must run there.
                        ActivityInviteContacts.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Realm realm = RealmStore.get();
                                realm.beginTransaction();

                                realm.cancelTransaction();

                                adapter.notifyDataSetChanged();
                                hud.dismiss();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Turns the search text into a manual contact. The text is parsed with the device locale's
     * country as the default region, so with country "US", "(212) 555-0100" becomes "+1
     * 212-555-0100" in international format.
     */
    public void inviteNumber(View v) {
        String searchedText = searchTextField.getText().toString();
        inviteNumberView.setVisibility(View.GONE);
        searchTextField.setText("");
        stopSearching();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The locale country can be empty; the parser then has no default region, and only numbers
        // with a leading + can be parsed.
        String countryCode = Locale.getDefault().getCountry();

        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(searchedText, countryCode.toUpperCase());
            String international = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

            ParsedContact contact = new ParsedContact("", "", international, "");

            manualContactsList.add(contact);

            lastContact = contact;

            // A number that is already selected is not added again, and the select-all label is
            // recomputed only when a new selection is made.
            if (!selectedContacts.containsKey(contact.phone)) {
                selectedContacts.put(contact.phone, contact);
                adapter.notifyDataSetChanged();
                updateSelectAllButton();
            }
        } catch (final NumberParseException e) {}

        adapter.notifyDataSetChanged();

        // Scrolls to lastContact only if it is an element of contactsList.
        scrollToLastContact();
    }

    /**
     * Counts selectable contacts: distinct phones of manual and address-book entries that do not
     * belong to a friend. Select-all is on only when that count equals the number selected. For example, 2
     * manual plus 10 address-book contacts, 3 of them friends, gives 9.
     */
    public void updateSelectAllButton() {
        HashSet<String> phones = new HashSet<String>();

        for (ParsedContact contact : manualContactsList) {
            if (!Friends.containsPhone(contact.phone, realm)) phones.add(contact.phone);
        }

        for (ParsedContact contact : uniqueContacts.values()) {
            if (!Friends.containsPhone(contact.phone, realm)) phones.add(contact.phone);
        }

        int quantity = phones.size();

        setSelectedAll(quantity == selectedContacts.size());
    }

    /**
     * Keeps the flag and the button label in step; true shows the deselect wording.
     */
    private void setSelectedAll(boolean v) {
        selectedAll = v;
        selectedAllButton.setText(v ? "DESELECT ALL CONTACTS" : "SELECT ALL CONTACTS");
    }

    /**
     * When select-all is off, it adds every phone from the manual and address-book entries that is
     * neither a friend's nor already selected. When it is on, it clears every selection, manual
     * ones included. Either way the label is then recomputed from the counts rather than set
     * directly.
     */
    public void selectAll(View v) {
        // With lastContact cleared, a later clearSearchField does not scroll.
        lastContact = null;

        if (!selectedAll) {


            for (ParsedContact contact : manualContactsList) {
                if (!Friends.containsPhone(contact.phone, realm) && !selectedContacts.containsKey(contact.phone)) selectedContacts.put(contact.phone, contact);
            }

            for (ParsedContact contact : uniqueContacts.values()) {
                if (!Friends.containsPhone(contact.phone, realm) && !selectedContacts.containsKey(contact.phone)) selectedContacts.put(contact.phone, contact);
            }

            adapter.notifyDataSetChanged();
            updateSelectAllButton();
        } else {
            selectedContacts.clear();
            adapter.notifyDataSetChanged();
            updateSelectAllButton();
        }
    }

    /**
     * Each selected contact becomes a JSON object stored under its phone, for example {"+1
     * 212-555-0100": {"firstName": "", "lastName": "", "phone": "+1 212-555-0100", ...}}. The
     * whole object is passed as the string extra "selectedContacts". The confirmation screen opens
     * only if at least one entry was serialized; otherwise a toast asks for a selection.
     */
    public void confirmInvitations(View v) {
        PriveAnalytics.track("Invite Contacts - continue button pressed");

        Intent intent = new Intent(this, ActivityConfirmInvitations.class);

        JSONObject jObj = new JSONObject();

        for(ParsedContact c : selectedContacts.values()) {
            try {
                JSONObject j = new JSONObject();

                j.put("firstName", c.firstName);
                j.put("lastName", c.lastName);
                j.put("phone", c.phone);
                j.put("quantity", c.quantity);
                j.put("type", c.type);

                jObj.put(c.phone, j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        intent.putExtra("selectedContacts", jObj.toString());

        if (jObj.length() > 0) {
            startActivity(intent);
            overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
        } else {
            Toast.makeText(this, "Please select at least one contact to continue", Toast.LENGTH_SHORT).show();
        }
    }

    public void addContact(View v) {
        PriveAnalytics.track("Invite Contacts - press on contact");

        // The dialog's delegate adds the formatted number to the manual list and makes it
        // lastContact. Unlike inviteNumber, it does not select the number or update the select-all
        // label.
        DialogAddContact dialog = new DialogAddContact(this);
        dialog.delegate = new DialogAddContact.DelegateAddContact() {
            @Override
            public void confirm(String formattedNumber) {
                ParsedContact c = new ParsedContact("", "", formattedNumber, "");

                manualContactsList.add(c);

                lastContact = c;

                stopSearching();

                adapter.notifyDataSetChanged();

                scrollToLastContact();
            };
        };
        dialog.show();
    }

    public void stopSearching() {
        // Hides the keyboard for whichever view has focus, then moves focus to the root layout.
        // The search field then loses focus, and its listener restores the hint and may hide the
        // clear button.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        View focused = getCurrentFocus();
        if (focused != null) inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);

        rootView.requestFocus();
    }

    public void clearSearchField(View v){
        searchTextField.setText("");
        stopSearching();

        // Hidden explicitly because the focus listener shows the clear button again if the field
        // still had focus when it ran.
        clearSearchButton.setVisibility(View.GONE);

        scrollToLastContact();
    }

    @Subscribe public void handleNotification(String event) {
        // Every String posted on the bus reaches this handler; only "invitationsSent" closes the
        // screen.
        if (event.equals("invitationsSent")) finish();
    }

    @Subscribe public void handleRemoveSelectedContactNotification(Constants.RemoveSelectedContactEvent event){
        // Deselects by phone number, the same key used when selecting, and redraws the list.
        selectedContacts.remove(event.contactCard.phone);
        adapter.notifyDataSetChanged();
    }

    @Subscribe public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification){
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }

    /**
     * Uses lastContact's index in contactsList as the adapter position; nothing happens when there
     * is no last contact or it is not in that list.
     */
    void scrollToLastContact(){
        if(lastContact != null && contactsList.contains(lastContact)) {
            int index = contactsList.indexOf(lastContact);
            recyclerView.scrollToPosition(index);
        }
    }
}

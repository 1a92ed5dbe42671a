/*
 * Shows a list of phone contacts the user can pick to invite, then passes the picks to a
 * confirmation screen as a JSON string. onCreate wires the views and the Adapter, then prepareData
 * fills contactsList and uniqueContacts on the UI thread once Parser.friendsPendingAndConfirmed
 * and Helper.parseContacts have both called back. Numbers typed in by hand go into
 * manualContactsList, which is listed ahead of device contacts. selectedContacts is keyed by phone
 * and shared with the Adapter, which changes it on row taps and calls back into
 * updateSelectAllButton. Bus subscriptions, registered at the end of onCreate and dropped in
 * onDestroy, react to sent invitations, removed selections, connectivity changes and redeemed
 * entrances.
 */
package com.lanbetro.prive.invite;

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
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.AddContact;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.ListenerReadContacts;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.ParsedContact;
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

public class Activity extends FragmentActivity {

    private RecyclerView recyclerView;
    private Adapter adapter;
    private Realm realm;

    public RelativeLayout rootView;
    public EditText searchTextField;
    public RelativeLayout clearSearchButton;
    public List<ParsedContact> manualContactsList = new ArrayList<>();
    public List<ParsedContact> contactsList = new ArrayList<>();
    /**
     * The contact most recently added by hand or selected by a tap, used by scrollToLastContact;
     * selectAll sets it back to null.
     */
    public ParsedContact lastContact;
    /**
     * Filled only by prepareData; updateSelectAllButton and selectAll read its values to decide
     * which device contacts can be selected.
     */
    private HashMap<String, ParsedContact> uniqueContacts = new HashMap<>();
    /**
     * Keyed by contact.phone, so putting the same phone in again leaves a single entry; the
     * Adapter reads it to decide each row's checkmark.
     */
    public HashMap<String, ParsedContact> selectedContacts = new HashMap<>();
    /**
     * Matches the button label and decides whether selectAll adds every selectable contact or
     * clears the selection.
     */
    public boolean selectedAll = false;
    public Button selectedAllButton;

    public RelativeLayout inviteNumberView;
    public Button inviteNumberButton;

    private FrameLayout frameNoConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);
        // Resizing the window for the soft keyboard keeps the list and the invite bar above the
        // keyboard instead of behind it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        PriveAnalytics.screen("Invite Contacts");

        realm = RealmStore.get();

        selectedAllButton = (Button) findViewById(R.id.selectAllButton);

        Button addContactButton = (Button) findViewById(R.id.addContactButton);
        addContactButton.setPaintFlags(addContactButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Removing the transformation method turns off the button's default text transformation,
        // so the label keeps the case set in the layout.
        addContactButton.setTransformationMethod(null);

        // Adjust current view to match connectivity availability
        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        // Sets only the starting state; handleNetworkStatusChanged updates it later from bus
        // events.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        adapter = new Adapter();
        // mActivity must be set before setAdapter, because getItemCount and binding read the
        // Activity's lists straight away.
        adapter.mActivity = this;
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // With a cache size of zero, rows that scroll back into view go through onBindViewHolder
        // again and pick up the current selection state.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.mRecyclerView = recyclerView;
        adapter.mLayoutManager = mLayoutManager;

        searchTextField = (EditText) findViewById(R.id.searchTextField);
        searchTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text comes from the field itself rather than the Editable argument; filter
                // lowercases it a second time, which changes nothing.
                String text = searchTextField.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }
        });

        clearSearchButton = (RelativeLayout) findViewById(R.id.clearSearchButton);
        // The hint is saved before the focus listener can clear it, so it can be put back when
        // focus leaves the field.
        final String hintText = searchTextField.getHint().toString();
        searchTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                searchTextField.setHint(b ? "" : hintText);
                // The clear button hides only when the field is both unfocused and empty, so it
                // stays while the user is typing or while a query remains.
                clearSearchButton.setVisibility(!b && searchTextField.getText().toString().length() <= 0 ? View.GONE : View.VISIBLE);
            }
        });

        inviteNumberView = (RelativeLayout) findViewById(R.id.inviteNumberView);
        inviteNumberButton = (Button) findViewById(R.id.inviteNumberButton);

        prepareData();

        AppDelegate.getBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (realm == null) {
            realm = RealmStore.get();
        }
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

    public void close(View view) {
        if (view != null) {
            PriveAnalytics.track("Select Contacts - close button pressed");
        }
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Prepare and display data
     */
    void prepareData() {

        // The HUD cannot be cancelled, which blocks the screen until the contact lists have been
        // filled; the UI-thread runnable below dismisses it.
        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(false)
                .setAnimationSpeed(1)
                .show();

        // Device contacts are read only after the friends parser reports completion, so both steps
        // have finished before the list is refreshed.
        Parser.friendsPendingAndConfirmed(new Parser.ParserCompletionHandler() {
            @Override
            public void callback() {
                Helper.parseContacts(new ListenerReadContacts() {
                    @Override
                    public void complete(List<ParsedContact> parsedContacts, HashMap<String, ParsedContact> uniqueContacts) {
                        final List<ParsedContact> parsed = parsedContacts;
                        final HashMap<String, ParsedContact> unique = uniqueContacts;
                        // Fields the Adapter reads are replaced on the UI thread, so binding never
                        // sees them while they are being changed.
                        Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                contactsList = parsed;
                                Activity.this.uniqueContacts = unique;
                                // Beginning and cancelling a transaction brings the realm up to date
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

    public void inviteNumber(View view) {
        // The text is read before setText(""), because clearing the field fires the TextWatcher,
        // which resets the Adapter to unfiltered mode and hides the bar.
        String searchedText = searchTextField.getText().toString();
        inviteNumberView.setVisibility(View.GONE);
        searchTextField.setText("");
        stopSearching();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String countryCode = Locale.getDefault().getCountry();
        try {
            // A number without a leading + is read as a national number for the country of the
            // device locale; if parsing fails, nothing is added, but the list is still refreshed.
            Phonenumber.PhoneNumber number = phoneUtil.parse(searchedText, countryCode.toUpperCase());
            String formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            ParsedContact contact = new ParsedContact("", "", formattedNumber, "");
            manualContactsList.add(contact);
            lastContact = contact;
            // A number that is already selected is only added to the manual list, and the
            // selection map keeps the contact it already holds.
            if (!selectedContacts.containsKey(contact.phone)) {
                selectedContacts.put(contact.phone, contact);
                adapter.notifyDataSetChanged();
                updateSelectAllButton();
            }
        } catch (NumberParseException e) {
            // Numbers that cannot be parsed are ignored
        }

        adapter.notifyDataSetChanged();
        scrollToLastContact();
    }

    /**
     * Select-all is on only when every selectable phone is selected. Selectable means the distinct
     * phones of manual contacts and unique device contacts not already in Friends. Example: 2 manual, 10
     * unique and 3 already friends gives 9, so 9 selections switch the button to deselect.
     */
    public void updateSelectAllButton() {
        HashSet<String> phones = new HashSet<String>();
        for (ParsedContact contact : manualContactsList) {
            // Friends are left out because their rows are drawn greyed out and cannot be tapped,
            // so they could never be selected.
            if (!Friends.containsPhone(contact.phone, realm)) {
                phones.add(contact.phone);
            }
        }
        for (ParsedContact contact : uniqueContacts.values()) {
            if (!Friends.containsPhone(contact.phone, realm)) {
                phones.add(contact.phone);
            }
        }
        int possibleSelectionCount = phones.size();
        setSelectedAll(possibleSelectionCount == selectedContacts.size());
    }

    private void setSelectedAll(boolean allSelected) {
        selectedAll = allSelected;
        selectedAllButton.setText(selectedAll ? "DESELECT ALL CONTACTS" : "SELECT ALL CONTACTS");
    }

    public void selectAll(View view) {
        // After a bulk change there is no single contact to scroll back to.
        lastContact = null;
        if (!selectedAll) {
            for (ParsedContact contact : manualContactsList) {
                // The containsKey check keeps the contact object that was already stored for a
                // phone that is selected.
                if (!Friends.containsPhone(contact.phone, realm) && !selectedContacts.containsKey(contact.phone)) {
                    selectedContacts.put(contact.phone, contact);
                }
            }
            for (ParsedContact contact : uniqueContacts.values()) {
                if (!Friends.containsPhone(contact.phone, realm) && !selectedContacts.containsKey(contact.phone)) {
                    selectedContacts.put(contact.phone, contact);
                }
            }
            adapter.notifyDataSetChanged();
            updateSelectAllButton();
        } else {
            // The else branch clears every entry, including numbers that were selected by hand.
            selectedContacts.clear();
            adapter.notifyDataSetChanged();
            updateSelectAllButton();
        }
    }

    public void confirmInvitations(View view) {
        PriveAnalytics.track("Invite Contacts - continue button pressed");
        Intent intent = new Intent(this, com.lanbetro.prive.invite.confirm.Activity.class);

        JSONObject jObj = new JSONObject();
        // Each selected contact becomes a JSON object keyed by its phone, for example
        // {"<phone>":{"firstName":…,"lastName":…,"phone":…,"quantity":…,"type":…}}, and the whole
        // map goes into the extra as one string.
        for (ParsedContact c : selectedContacts.values()) {
            try {
                JSONObject j = new JSONObject();
                j.put("firstName", c.firstName);
                j.put("lastName", c.lastName);
                j.put("phone", c.phone);
                j.put("quantity", c.quantity);
                j.put("type", c.type);

                jObj.put(c.phone, j);
            } catch (JSONException e) {
                // A contact whose fields cannot be written is logged and left out, and the rest
                // are still sent.
                e.printStackTrace();
            }
        }
        intent.putExtra("selectedContacts", jObj.toString());

        // The count is taken from the built JSON rather than the map, so the next screen opens
        // only if at least one contact was written.
        if (jObj.length() > 0) {
            startActivity(intent);
            overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
        } else {
            Toast.makeText(this, "Please select at least one contact to continue", Toast.LENGTH_SHORT).show();
        }
    }

    public void addContact(View view) {
        PriveAnalytics.track("Invite Contacts - press on contact");
        // The dialog returns a formatted number; unlike inviteNumber, this path adds the contact
        // to the manual list without selecting it.
        final AddContact dialog = new AddContact(this);
        dialog.delegate = new AddContact.DelegateAddContact() {
            @Override
            public void confirm(String formattedNumber) {
                ParsedContact c = new ParsedContact("", "", formattedNumber, "");
                manualContactsList.add(c);
                lastContact = c;

                stopSearching();
                adapter.notifyDataSetChanged();
                scrollToLastContact();
            }
        };
        dialog.show();
    }

    public void stopSearching() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        // Moving focus to rootView takes it away from the search field, which runs the focus
        // listener that restores the hint and may hide the clear button.
        rootView.requestFocus();
    }

    public void clearSearchField(View view) {
        // Clearing the text fires the TextWatcher, so filter("") turns off search mode and the
        // full list comes back.
        searchTextField.setText("");
        stopSearching();
        clearSearchButton.setVisibility(View.GONE);
        scrollToLastContact();
    }

    /**
     * Handle notifications
     *
     * @param notification notification name in a string
     */
    @Subscribe
    public void handleNotification(String notification) {

        // The string event "invitationsSent" closes this screen; any other string is ignored.
        if (notification.equals("invitationsSent")) {
            finish();
        }
    }

    @Subscribe
    public void handleRemoveSelectedContactNotification(Constants.RemoveSelectedContactEvent event) {
        // Removes the selection by the card's phone, in the same way as deselecting a row by
        // tapping it.
        selectedContacts.remove(event.contactCard.phone);
        adapter.notifyDataSetChanged();
    }

    /**
     * Handle connectivity availability and adjust current view if required.
     *
     * @param notification Connectivity changes
     */
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    /**
     * Show entrances redeemed view when at least one invitation was redeemed.
     *
     * @param notification entrances redeemed notification
     */
    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Presenting the view is left to EntrancesRedeemedView, with this activity as its context.
        EntrancesRedeemedView.create(notification, this).present();
    }

    void scrollToLastContact() {
        // The index is looked up in contactsList only, so a contact that is not in the device list
        // causes no scroll.
        if (lastContact != null && contactsList.contains(lastContact)) {
            int index = contactsList.indexOf(lastContact);
            recyclerView.scrollToPosition(index);
        }
    }
}

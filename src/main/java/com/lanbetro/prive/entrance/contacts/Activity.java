/*
 * Lets the user spread a fixed number of entrances over address-book contacts and hand-typed phone
 * numbers, then sends the picks to the confirm screen. Contacts load once through
 * Helper.parseContacts behind a spinner. Adapter reads this activity's public lists and search
 * widgets directly, and calls back into showPicker, stopSearching and getAvailableMaximum. Picks
 * live in selectedContacts, keyed by firstName + lastName + phone. confirmPasses turns the nonzero
 * picks into JSON for the next screen. The bus registration made in onCreate and removed in
 * onDestroy lets outside events close this screen or reset a pick.
 */
package com.lanbetro.prive.entrance.contacts;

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
import com.lanbetro.prive.dialogs.EntrancesQuantityPicker;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.ListenerReadContacts;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.ParsedContact;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends FragmentActivity {

    private Adapter adapter;
    /**
     * Numbers entered by hand. When not searching, the adapter lists these before contactsList,
     * and new ones are appended to the end of that leading block.
     */
    public List<ParsedContact> manualContactsList = new ArrayList<ParsedContact>();
    /**
     * Replaced by a new list object when parsing finishes and again after a pick is removed, so
     * other code should read this field each time rather than keep the list.
     */
    public List<ParsedContact> contactsList = new ArrayList<ParsedContact>();
    /**
     * Keyed by firstName + lastName + phone, the same concatenation built in Adapter and in the
     * remove handler. An entry whose quantity drops to 0 stays in the map, and confirmPasses skips
     * it.
     */
    public HashMap<String, ParsedContact> selectedContacts = new HashMap<String, ParsedContact>();
    /**
     * Total entrances that may be spread over all contacts. It is 0 when the intent lacks the
     * extra, which leaves getAvailableMaximum at 0 and blocks every first pick.
     */
    public int absoluteMaximum = 0;
    public EditText searchTextField;
    public RelativeLayout clearSearchButton, passToView, rootView;
    public Button passToButton;
    /**
     * Stays -1 when the intent has no idVenue. It is matched against hide notifications to decide
     * whether to close.
     */
    int idVenue = -1;

    private FrameLayout frameNoConnection;

    /**
     * The contact most recently picked or added, which scrollToLastContact brings back into view.
     */
    private ParsedContact lastContact;

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        PriveAnalytics.screen("Select Contacts");

        Button addContactButton = ((Button) findViewById(R.id.addContactButton));
        // Underlines the label, and removing the transformation method drops any theme all-caps
        // styling.
        addContactButton.setPaintFlags(addContactButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        addContactButton.setTransformationMethod(null);

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        idVenue = getIntent().getIntExtra("idVenue", -1);
        absoluteMaximum = getIntent().getIntExtra("absoluteMaximum", 0);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        rootView = (RelativeLayout) findViewById(R.id.rootView);

        // The adapter reads this activity's lists and views directly, so the back reference is set
        // before the adapter is attached to the RecyclerView.
        adapter = new Adapter();
        adapter.mActivity = this;

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // With no cache of off-screen views, rows scrolled back into view go through
        // onBindViewHolder again and pick up changed quantities.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.mRecyclerView = recyclerView;
        adapter.mLayoutManager = mLayoutManager;

        searchTextField = (EditText) findViewById(R.id.searchTextField);
        searchTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // Runs on every edit, including setText(""), so clearing the field elsewhere also
                // ends search mode in the adapter.
                String text = searchTextField.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
        });

        clearSearchButton = (RelativeLayout) findViewById(R.id.clearSearchButton);
        final String hintText = searchTextField.getHint().toString();
        searchTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The hint is hidden while the field has focus. The clear button hides only when
                // the field is both unfocused and empty.
                searchTextField.setHint(hasFocus ? "" : hintText);
                clearSearchButton.setVisibility(!hasFocus && searchTextField.getText().toString().length() <= 0 ? View.GONE : View.VISIBLE);
            }
        });

        passToView = (RelativeLayout) findViewById(R.id.passToView);
        passToButton = (Button) findViewById(R.id.passToButton);

        // Runs before the bus registration below, so the list stays empty until the parse callback
        // fires.
        prepareData();

        AppDelegate.getBus().register(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Select Contacts - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDelegate.getBus().unregister(this);
    }

    public void close(View v) {
        // A null view means a close from code (the hide-redeemed handler), which is not logged as
        // a button press.
        if(v != null) {
            PriveAnalytics.track("Select Contacts - close button pressed");
        }
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    void prepareData() {

        // The spinner cannot be cancelled, so it blocks the screen until the contacts arrive and
        // the callback dismisses it.
        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setWindowColor(Color.argb(230,19,19,19))
            .setCancellable(false)
            .setAnimationSpeed(1)
            .show();

        // The list swap and the dismissal are posted with runOnUiThread because the adapter and
        // the HUD must be touched on the UI thread.
        Helper.parseContacts(new ListenerReadContacts() {
            @Override
            public void complete(List<ParsedContact> parsedContacts, HashMap<String, ParsedContact> uniqueContacts) {
                final List<ParsedContact> parsed = parsedContacts;
                runOnUiThread(new Runnable() {
                    public void run() {
                        contactsList = parsed;
                        adapter.notifyDataSetChanged();
                        hud.dismiss();
                    }
                });
            }
        });
    }

    public void confirmPasses(View v) {
        PriveAnalytics.track("Select Contacts - confirm passes button pressed");
        Intent intent = new Intent(this, com.lanbetro.prive.entrance.confirm.Activity.class);
        JSONObject jObj = new JSONObject();
        // Each pick with a positive quantity becomes an object stored under its phone string. Two
        // picks that share a phone therefore leave only the one iterated last.
        for(ParsedContact c: selectedContacts.values()) {
            try{
                if(c.quantity > 0) {
                    JSONObject j = new JSONObject();
                    j.put("firstName", c.firstName);
                    j.put("lastName", c.lastName);
                    j.put("phone", c.phone);
                    j.put("quantity", c.quantity);
                    j.put("type", c.type);
                    jObj.put(c.phone, j);
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        intent.putExtra("selectedContacts", jObj.toString());
        intent.putExtra("idVenue", idVenue);

        // Moves on only when at least one contact has a nonzero quantity; otherwise a toast asks
        // for a selection.
        if(jObj.length() > 0) {
            startActivity(intent);
            overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
        } else {
            Toast.makeText(this, "Please select some contacts to continue", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears any search first, then opens the quantity dialog for this contact. The dialog's
     * delegate supplies the contact and its limit, and receives the chosen quantity.
     */
    public void showPicker(final ParsedContact contact, final String key) {
        clearSearchField(clearSearchButton);
        EntrancesQuantityPicker dialog = new EntrancesQuantityPicker(this);
        dialog.delegate = new EntrancesQuantityPicker.DelegateEntrancesQuantityPicker() {
            @Override
            public ParsedContact getContact() {
                return contact;
            }

            @Override
            public int getAvailableMaximum() {
                int alreadySelected = 0;
                for(String k: selectedContacts.keySet()) {
                    if(k != key) {
                        alreadySelected += selectedContacts.get(k).quantity;
                    }
                }
                return absoluteMaximum - alreadySelected + contact.quantity;
            }

            @Override
            public void confirm(int quantity) {
                // The contact is stored under key even when the chosen quantity is 0; such entries
                // count as 0 in the sums and are skipped on confirm.
                contact.quantity = quantity;

                lastContact = contact;

                Activity.this.selectedContacts.put(key, contact);
                Activity.this.adapter.notifyDataSetChanged();

                scrollToLastContact();

            }
        };
        dialog.show();
    }

    /**
     * Turns the searched text into a manual contact: the number is stored in international format
     * and the picker opens for it. When parsing fails nothing is added, but the search is still
     * cleared and the list refreshed.
     */
    public void passTo(View v) {
        String searchedText = searchTextField.getText().toString();
        passToView.setVisibility(View.GONE);
        searchTextField.setText("");
        stopSearching();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The device locale's country is the default region for numbers typed without an
        // international prefix.
        String countryCode = Locale.getDefault().getCountry();
        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(searchedText, countryCode.toUpperCase());
            String international = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            ParsedContact contact = new ParsedContact("", "", international, "");
            // With both names empty, the key is just the formatted phone.
            String key = contact.firstName + contact.lastName + contact.phone;
            manualContactsList.add(contact);
            lastContact = contact;

            showPicker(contact, key);
        } catch (NumberParseException e) {}

        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike passTo, the confirmed number is only added to the list. The user then taps the new
     * row to choose a quantity.
     */
    public void addContact(View v) {
        PriveAnalytics.track("Select Contacts - press on contact");
        AddContact dialog = new AddContact(this);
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

    /**
     * Overall maximum minus every quantity in selectedContacts. For example, a maximum of 5 with
     * picks of 2 and 3 gives 0, after which Adapter allows taps only on contacts that already hold
     * entrances.
     */
    public int getAvailableMaximum() {
        int alreadySelected = 0;
        for(String key: selectedContacts.keySet()) {
            alreadySelected += selectedContacts.get(key).quantity;
        }
        return absoluteMaximum - alreadySelected;
    }

    /**
     * Hides the keyboard and moves focus to rootView, which fires the search field's focus
     * listener. The search text itself is left unchanged.
     */
    public void stopSearching() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        rootView.requestFocus();
        clearSearchButton.setVisibility(View.GONE);
    }

    public void clearSearchField(View v) {
        // Setting empty text triggers afterTextChanged, which takes the adapter out of search mode
        // before the scroll.
        searchTextField.setText("");
        stopSearching();
        scrollToLastContact();
    }

    @Subscribe public void handleNotification(String event) {
        // Any successful pass, announced as the plain string event, closes this screen.
        if(event.equals("entrancePassed")) {
            finish();
        }
    }

    @Subscribe public void handleRemoveSelectedContactNotification(Constants.RemoveSelectedContactEvent event) {
        // Rebuilds the key the same way Adapter does and zeroes that pick, leaving its map entry
        // in place. contactsList is then replaced by a shallow copy, and the old list is emptied,
        // before the refresh.
        String key = event.contactCard.firstName + event.contactCard.lastName + event.contactCard.phone;
        selectedContacts.get(key).quantity = 0;

        List<ParsedContact> newList = new ArrayList<ParsedContact>();
        for(ParsedContact scc: contactsList) {
            newList.add(scc);
        }
         contactsList.clear();
         contactsList = newList;
        adapter.notifyDataSetChanged();
    }

    @Subscribe public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }

    @Subscribe public void handleHideEntrancesRedeemed(Constants.LocalNotificationHideEntrancesRedeemed notification) {
        // Closes only when the notice is for the venue this screen was opened with.
        if(idVenue == notification.idVenue) {
            close(null);
        }
    }

    /**
     * Does nothing when no contact was picked, or when it is not in contactsList, as with numbers
     * added by hand. Otherwise it scrolls to the position equal to the contact's index in
     * contactsList.
     */
    void scrollToLastContact() {

        if(lastContact == null || ! contactsList.contains(lastContact)) {
            return;
        }

        int index = contactsList.indexOf(lastContact);
        recyclerView.scrollToPosition(index);
    }
}

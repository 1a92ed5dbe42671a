/*
 * Shows manual contacts followed by device contacts, or a filtered subset while searching, and
 * lets the user toggle each one into the activity's selectedContacts, keyed by phone. filter
 * rebuilds filteredContactsList from contactsList and sets isSearching. That flag then steers
 * getItemCount, getItemViewType and onBindViewHolder between the filtered list and the combined
 * list. When a search matches nothing and the text parses as a number, filter shows an
 * invite-by-number button instead. On binding, each row is checked against Friends in Realm, and
 * rows whose digits match a stored mobile cannot be selected.
 */
package com.lanbetro.prive;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanbetro.prive.realms.Friends;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AdapterInviteContacts extends RecyclerView.Adapter<AdapterInviteContacts.ContactViewHolder> {

    public ActivityInviteContacts mActivity;
    /**
     * True only while filter last received non-empty text; it decides which list positions index
     * into.
     */
    boolean isSearching = false;
    /**
     * Rebuilt from scratch on every filter call; it is read only while isSearching is true.
     */
    public List<ParsedContact> filteredContactsList = new ArrayList<>();
    public RecyclerView mRecyclerView;
    public RecyclerView.LayoutManager mLayoutManager;

    // Initialize Realm
    private Realm realm = RealmStore.get();

    /**
     * Empty text ends the search and leaves the filtered list empty, so the full combined list
     * shows again.
     */
    public void filter(String charText) {
        String text = charText.toLowerCase();
        filteredContactsList.clear();
        if (text.length() == 0) {
            isSearching = false;
        } else {
            // List: all the contacts matching the query by name or number
            isSearching = true;
            for (ParsedContact cc : mActivity.contactsList) {
                // Each check trims the query. The joined forms let "annsmith" or "smith ann" match
                // a contact with first name Ann and last name Smith.
                boolean similarityFN = cc.firstName.toLowerCase().contains(text.trim());
                boolean similarityLN = cc.lastName.toLowerCase().contains(text.trim());
                boolean similarityFLN = (cc.firstName+cc.lastName).toLowerCase().contains(text.trim());
                boolean similarityLFN = (cc.lastName+cc.firstName).toLowerCase().contains(text.trim());
                boolean similarityFLN2 = (cc.firstName+" "+cc.lastName).toLowerCase().contains(text.trim());
                boolean similarityLFN2 = (cc.lastName+" "+cc.firstName).toLowerCase().contains(text.trim());
                // Compares digits only: a query of "(555) 01" becomes "55501" and matches any
                // phone whose digits contain it. A query with no digits never matches by number.
                boolean isNumber = text.replaceAll("\\D","").length() > 0 && cc.phone.replaceAll("\\D","").contains(text.replaceAll("\\D",""));
                if (similarityFN || similarityLN || similarityFLN || similarityLFN || similarityFLN2 || similarityLFN2 || isNumber) {
                    filteredContactsList.add(cc);
                }
            }
        }

        // Orders by first name joined to last name with String.compareTo, which is case-sensitive,
        // so uppercase letters sort before lowercase ones.
        Collections.sort(filteredContactsList, new Comparator<ParsedContact>(){
            public int compare(ParsedContact o1, ParsedContact o2) {
                // compare two instance of `ParsedContact` and return `int` as result.
                String first = o1.firstName + o1.lastName;
                String second = o2.firstName + o2.lastName;
                return first.compareTo(second);
            }
        });

        // Reads the raw field text, untrimmed and in its original case, rather than the
        // lower-cased argument.
        String inputText = mActivity.searchTextField.getText().toString();

        // Double.parseDouble decides whether the text counts as numeric: "5550100" and "+15550100"
        // pass, while "555-0100", "+1 555" and empty text fail.
        boolean isNumber = true;
        try {
            double v = Double.parseDouble(inputText);
        } catch (NumberFormatException nfe) {
            isNumber = false;
        }

        // The invite row appears only when nothing matched and the text is numeric.
        if ((filteredContactsList.size() == 0) && (inputText.length() > 0) && isNumber) {
            // show invite button
            mActivity.inviteNumberView.setVisibility(View.VISIBLE);

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // Numbers typed without a leading + are read as national numbers of the default
            // locale's country.
            String CountryCode = Locale.getDefault().getCountry();

            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(inputText, CountryCode.toUpperCase());
                String formated = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                mActivity.inviteNumberButton.setText("INVITE " + formated);
                // The button always shows the number in international format, but it is enabled
                // only when libphonenumber judges the number valid.
                mActivity.inviteNumberButton.setEnabled(((phoneUtil.isValidNumber(phoneNumber))));

            } catch (NumberParseException e) {
                // If parsing fails, the button shows the raw text and stays disabled.
                mActivity.inviteNumberButton.setEnabled(false);
                mActivity.inviteNumberButton.setText("INVITE " + inputText);
            }
        } else {
            // hide invite button
            mActivity.inviteNumberView.setVisibility(View.GONE);
            // sort
            if (filteredContactsList.size() > 0) {
                Collections.sort(filteredContactsList, new Comparator<ParsedContact>(){
                    public int compare(ParsedContact o1, ParsedContact o2) {
                        // compare two instance of `ParsedContact` and return `int` as result.
                        String first = o1.firstName + o1.lastName;
                        String second = o2.firstName + o2.lastName;
                        return first.compareTo(second);
                    }
                });
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Outside a search, manual contacts come first: 2 manual and 10 device contacts give 12
        // rows, with positions 0–1 manual.
        return (isSearching) ? filteredContactsList.size() : (mActivity.manualContactsList.size() + mActivity.contactsList.size());
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v;
        if (i == 0)
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_template_media, viewGroup, false);
        else
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_template_media_custom, viewGroup, false);
        ContactViewHolder vh = new ContactViewHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
	    // Type 1 is used only for manual contacts outside a search; search results and device
	    // contacts use type 0.
	    return (isSearching || ((position >= mActivity.manualContactsList.size()))) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, final int position) {
        final ParsedContact contact;

        if (isSearching) {
            contact = filteredContactsList.get(position);
        } else if (position >= mActivity.manualContactsList.size()) {
            // Subtracts the manual count: with 2 manual contacts, position 5 maps to contactsList
            // index 3.
            contact = mActivity.contactsList.get(position-mActivity.manualContactsList.size());
        } else {
            contact = mActivity.manualContactsList.get(position);
        }
        
        if (contact.firstName.length() > 0 || contact.lastName.length() > 0) {
            holder.nameLabel.setText((contact.firstName + " " + contact.lastName).trim());
        } else {
            // Cleared explicitly so a recycled holder does not keep the previous contact's name.
            holder.nameLabel.setText("");
        }
        String typeString = "";
        if (contact.type.length() > 0) {
            typeString = " \u2022 " + contact.type.toLowerCase();
        }

        holder.numberLabel.setText(contact.phone + typeString);

        // Query: checks whether a friend already has this phone number as mobile
        boolean exists = realm.where(Friends.class).equalTo("mobile", contact.phone.replaceAll("\\D","")).count() > 0;
        // disable checkbutton in case we already have that contact
        if (exists) {
            holder.checkmarkImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_error_symbol));
            holder.checkmarkImageView.setAlpha(0.3f);
            // A null listener removes any toggle handler left from an earlier binding of this
            // holder.
            holder.root.setOnClickListener(null);
        } else {
            final ParsedContact clickedContact = contact;
            // Selection is keyed by the raw phone string, so contacts sharing the same phone text
            // share one selection state.
            boolean isSelected = mActivity.selectedContacts.containsKey(contact.phone);
            holder.checkmarkImageView.setImageDrawable(mActivity.getResources().getDrawable((isSelected) ? R.drawable.ic_error_symbol : R.drawable.contact_quantity_background));
            holder.checkmarkImageView.setAlpha(1);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a contact during a search ends the search before toggling.
                    if (isSearching || mActivity.searchTextField.hasFocus()) {
                        mActivity.stopSearching();
                    }
                    if (mActivity.selectedContacts.containsKey(clickedContact.phone)) {
                        mActivity.selectedContacts.remove(clickedContact.phone);
                    } else {
                        mActivity.selectedContacts.put(clickedContact.phone, clickedContact);
                        // lastContact is updated only when a contact is selected; deselecting
                        // leaves it unchanged.
                        mActivity.lastContact = clickedContact;
                    }
                    // Redraws every row so all checkmarks reflect the new selection, then lets the
                    // activity update its select-all button.
                    notifyDataSetChanged();
                    mActivity.updateSelectAllButton();
                }
            });
        }
    }

    /**
     * Finds each row's views once by id. AdapterConfirmInvitations also uses it; there,
     * removeButton is made visible.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout root;
        public ImageView checkmarkImageView;
        public TextView nameLabel;
        public TextView numberLabel;
        public Button removeButton;

        public ContactViewHolder(View v) {
            super(v);
            root = (RelativeLayout) v.findViewById(R.id.customPanel);
            checkmarkImageView = (ImageView) v.findViewById(R.id.intercom_toolbar_title);
            nameLabel = (TextView) v.findViewById(R.id.choosePhotoButton);
            numberLabel = (TextView) v.findViewById(R.id.intercom_toolbar_subtitle);
            removeButton = (Button) v.findViewById(R.id.background);
        }
    }

}

/*
 * Feeds the contact list RecyclerView in two modes. Outside search, it shows mActivity's
 * manualContactsList first (view type 1) followed by contactsList (view type 0). In search mode,
 * it shows only filteredContactsList, which filter builds from contactsList alone. filter also
 * decides whether to offer the "pass to" row for a typed number. Tapping a row checks the
 * remaining allowance and opens the activity's quantity picker. mActivity must be set before the
 * RecyclerView asks for items.
 */
package com.lanbetro.prive.entrance.contacts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.ParsedContact;
import com.lanbetro.prive.helpers.PriveAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Adapter extends RecyclerView.Adapter<Adapter.ContactViewHolder> {

    public RecyclerView mRecyclerView;
    public RecyclerView.LayoutManager mLayoutManager;

    /**
     * True while the query is non-empty. It switches getItemCount, getItemViewType and
     * onBindViewHolder over to filteredContactsList.
     */
    boolean isSearching = false;
    public Activity mActivity;
    public List<ParsedContact> filteredContactsList = new ArrayList<ParsedContact>();

    /**
     * A contact matches when the trimmed query is found in either name, or in either name order
     * joined with or without a space. When the query has digits, a contact also matches if those
     * digits appear in a row within the phone's digits. For example, query "55 12" keeps "5512",
     * which matches phone "+1 555 1234" whose digits are "15551234".
     */
    public void filter(String charText) {
        String s = charText.toLowerCase(Locale.getDefault());
        filteredContactsList.clear();

        // An empty query returns to the full list; the filtered list was already cleared above.
        if (s.length() == 0) {
            isSearching = false;
        } else {
            isSearching = true;
            for (ParsedContact contact : mActivity.contactsList) {
                boolean firstName = contact.firstName.toLowerCase().contains(s.trim());
                boolean lastName = contact.lastName.toLowerCase().contains(s.trim());
                boolean firstPlusLastName = (contact.firstName + contact.lastName).toLowerCase().contains(s.trim());
                boolean lastPlusFirstName = (contact.lastName + contact.firstName).toLowerCase().contains(s.trim());
                boolean fullName = (contact.firstName + " " + contact.lastName).toLowerCase().contains(s.trim());
                boolean fullNameReversed = (contact.lastName + " " + contact.firstName).toLowerCase().contains(s.trim());
                boolean containsDigits = s.replaceAll("\\D","").length() > 0 && contact.phone.replaceAll("\\D","").contains(s.replaceAll("\\D",""));

                if(firstName || lastName || firstPlusLastName || lastPlusFirstName || fullName || fullNameReversed || containsDigits) {
                    filteredContactsList.add(contact);
                }
            }
        }

        boolean isNumeric = true;
        // Checks the raw field text rather than s. Text such as "555-1234" fails
        // Double.parseDouble, so such queries never show the pass-to row.
        String searchedText = mActivity.searchTextField.getText().toString();
        try {
            Double.parseDouble(searchedText);
        } catch(NumberFormatException e) {
            isNumeric = false;
        }

        // The pass-to row shows only when no contact matched a non-empty numeric query. Its label
        // carries the internationally formatted number, and the button is enabled only when
        // libphonenumber finds the number valid. Unparseable text is shown as typed, with the
        // button disabled.
        if(filteredContactsList.size() == 0 && searchedText.length() > 0 && isNumeric) {
            mActivity.passToView.setVisibility(View.VISIBLE);

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String countryCode = Locale.getDefault().getCountry();
            try {
                Phonenumber.PhoneNumber number = phoneUtil.parse(searchedText, countryCode.toUpperCase());
                String international = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                mActivity.passToButton.setText("PASS TO " + international);

                mActivity.passToButton.setEnabled(phoneUtil.isValidNumber(number));

            } catch (NumberParseException e) {
                mActivity.passToButton.setEnabled(false);
                mActivity.passToButton.setText("PASS TO " + searchedText);
            }

        } else {

            mActivity.passToView.setVisibility(View.GONE);

            if(filteredContactsList.size() > 0) {
                // Sorts the results by firstName + lastName using String.compareTo, which is
                // case-sensitive, so uppercase letters sort before lowercase ones.
                Collections.sort(filteredContactsList, new Comparator<ParsedContact>() {
                    @Override
                    public int compare(ParsedContact left, ParsedContact right) {
                        String lName = left.firstName + left.lastName;
                        String rName = right.firstName + right.lastName;
                        return lName.compareTo(rName);
                    }
                });
            }

        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return isSearching ? filteredContactsList.size() : mActivity.manualContactsList.size() + mActivity.contactsList.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType == 0 ? R.layout.row_select_contact : R.layout.row_select_manual_contact, parent, false);

        return new ContactViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        if(isSearching) {
            return 0;
        }
        // Manual contacts take positions 0 to manualContactsList.size() - 1 and use the manual row
        // layout.
        return position < mActivity.manualContactsList.size() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        final ParsedContact contact;

        if(isSearching) {
            contact = filteredContactsList.get(position);
        } else {
            if(position < mActivity.manualContactsList.size()) {
                contact = mActivity.manualContactsList.get(position);
            } else {
                // Subtracts the manual block: with 2 manual contacts, position 5 reads
                // contactsList index 3.
                contact = mActivity.contactsList.get(position - mActivity.manualContactsList.size());
            }
        }

        // Manual contacts have empty names, so their name label is blank and only the number
        // shows.
        if(contact.firstName.length() > 0 || contact.lastName.length() > 0) {
            holder.nameLabel.setText((contact.firstName + " " + contact.lastName).trim());
        } else {
            holder.nameLabel.setText("");
        }

        // Adds a lowercase type suffix after a bullet, so a contact of type "Mobile" shows
        // "<phone> • mobile".
        String type = contact.type.length() > 0 ? " \u2022 " + contact.type.toLowerCase() : "";
        holder.numberLabel.setText(contact.phone + type);

        final ParsedContact contact1 = contact;
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isSearching || mActivity.searchTextField.hasFocus()) {
                    mActivity.stopSearching();
                }

                // Must match the key format used by Activity for selectedContacts.
                final String key = contact1.firstName + contact1.lastName + contact1.phone;

                // A tap is allowed while entrances remain. It is also allowed when none remain but
                // this contact already holds some, so that its quantity can still be lowered. For
                // example, with all 4 entrances given out, a contact holding 2 opens the picker,
                // while one holding 0 gets the toast.
                boolean pickingAllowed = (mActivity.getAvailableMaximum() == 0 && mActivity.selectedContacts.containsKey(key) && mActivity.selectedContacts.get(key).quantity > 0) ||
                        mActivity.getAvailableMaximum() > 0;

                if(! pickingAllowed) {
                    Toast.makeText(mActivity, "You have spent all your entrances", Toast.LENGTH_SHORT).show();
                } else {
                    PriveAnalytics.track("Select Contacts - press on contact");
                    mActivity.showPicker(contact1, key);
                }
            }
        });

        // The label is left blank when the quantity is 0.
        holder.quantityLabel.setText(contact.quantity > 0 ? "" + contact.quantity : "");
    }

    /**
     * Both row layouts share this holder, so each id is resolved from whichever layout was
     * inflated for the row.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout root;
        public TextView quantityLabel, nameLabel, numberLabel;
        public Button removeButton;

        public ContactViewHolder(View view) {
            super(view);

            root = (RelativeLayout) view.findViewById(R.id.rootView);
            quantityLabel = (TextView) view.findViewById(R.id.quantityLabel);
            nameLabel = (TextView) view.findViewById(R.id.nameLabel);
            numberLabel = (TextView) view.findViewById(R.id.numberLabel);
            removeButton = (Button) view.findViewById(R.id.removeButton);
        }
    }
}

/*
 * Supplies the rows for the invite list, reading its data from the owning Activity, which must set
 * mActivity before the first layout. When not searching, it shows manual contacts first in their
 * own row layout and then device contacts; while searching, it shows only filteredContactsList,
 * which filter builds from device contacts. Binding counts Friends rows in Realm by the digits of
 * the phone to grey out people who are already friends; other rows add or remove themselves from
 * Activity.selectedContacts when tapped. filter also shows or hides the Activity's invite-number
 * bar, and its button, whenever a numeric query has no matches.
 */
package com.lanbetro.prive.invite;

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
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.ParsedContact;
import com.lanbetro.prive.realms.Friends;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Adapter extends RecyclerView.Adapter<Adapter.ContactViewHolder> {

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public ImageView checkmarkImageView;
        public TextView nameLabel;
        public TextView numberLabel;
        public Button removeButton;
        public RelativeLayout root;

        public ContactViewHolder(View v) {
            super(v);
            root = (RelativeLayout) v.findViewById(R.id.rootView);
            checkmarkImageView = (ImageView) v.findViewById(R.id.checkmarkImageView);
            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            numberLabel = (TextView) v.findViewById(R.id.numberLabel);
            removeButton = (Button) v.findViewById(R.id.removeButton);
        }

    }

    /**
     * Picks the data source for getItemCount, getItemViewType and onBindViewHolder; all three read
     * it, so it changes only inside filter, just before notifyDataSetChanged.
     */
    boolean isSearching = false;
    public List<ParsedContact> filteredContactsList = new ArrayList<>();
    public Activity mActivity;
    private Realm realm;
    public RecyclerView mRecyclerView;
    public RecyclerView.LayoutManager mLayoutManager;

    public Adapter() {
        realm = RealmStore.get();
    }

    public void filter(final String charText) {

        String s = charText.toLowerCase();
        // The old results are cleared on every call, including an empty query, so leaving search
        // mode leaves no stale matches.
        filteredContactsList.clear();

        if (s.length() == 0) {
            isSearching = false;
        } else {
            isSearching = true;

            for (ParsedContact contact : mActivity.contactsList) {
                // The trimmed query is checked against each name, both name orders run together,
                // and both orders with a space; for example "annsmith" matches Ann Smith through
                // the run-together form, and "smith ann" matches through the reversed form with a
                // space.
                boolean firstName = contact.firstName.toLowerCase().contains(s.trim());
                boolean lastName = contact.lastName.toLowerCase().contains(s.trim());
                boolean firstPlusLastName = (contact.firstName + contact.lastName).toLowerCase().contains(s.trim());
                boolean lastPlusFirstName = (contact.lastName + contact.firstName).toLowerCase().contains(s.trim());
                boolean fullName = (contact.firstName + " " + contact.lastName).toLowerCase().contains(s.trim());
                boolean fullNameReversed = (contact.lastName + " " + contact.firstName).toLowerCase().contains(s.trim());
                // Only digits are compared, so "(555) 12" looks for "55512" in the phone's digits;
                // the query must contain at least one digit, because an empty string is contained
                // in every phone.
                boolean contactNumber = s.replaceAll("\\D", "").length() > 0 && contact.phone.replaceAll("\\D", "").contains(s.replaceAll("\\D", ""));

                if (firstName || lastName || firstPlusLastName || lastPlusFirstName || fullName || fullNameReversed || contactNumber) {
                    filteredContactsList.add(contact);
                }
            }

            // Sort items by first name followed by last name
            Collections.sort(filteredContactsList, new Comparator<ParsedContact>() {
                @Override
                public int compare(ParsedContact lc, ParsedContact rc) {
                    // String.compareTo is case-sensitive, so names that start with a capital
                    // letter sort before names that start with a lowercase letter.
                    String lName = lc.firstName + lc.lastName;
                    String rName = rc.firstName + rc.lastName;
                    return lName.compareTo(rName);
                }
            });
        }

        String searchedText = mActivity.searchTextField.getText().toString();
        boolean isNumeric = true;
        try {
            // parseDouble accepts text such as "5550100" or "+5550100" but rejects "555 0100", so
            // the invite bar appears only for queries made entirely of digits in a numeric form.
            Double.parseDouble(searchedText);
        } catch (NumberFormatException e) {
            isNumeric = false;
        }

        if (filteredContactsList.size() == 0 && searchedText.length() > 0 && isNumeric) {
            mActivity.inviteNumberView.setVisibility(View.VISIBLE);

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String countryCode = Locale.getDefault().getCountry();
            try {
                Phonenumber.PhoneNumber number = phoneUtil.parse(searchedText, countryCode.toUpperCase());
                String formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                mActivity.inviteNumberButton.setText("INVITE " + formattedNumber);
                // The button always shows the formatted number but is enabled only when
                // libphonenumber reports the number as valid; if parsing fails, it shows the raw
                // text and stays disabled.
                mActivity.inviteNumberButton.setEnabled(phoneUtil.isValidNumber(number));
            } catch (NumberParseException e) {
                mActivity.inviteNumberButton.setEnabled(false);
                mActivity.inviteNumberButton.setText("INVITE " + searchedText);
            }
        } else {
            // The bar hides whenever something matched, the query is empty, or the query is not
            // numeric.
            mActivity.inviteNumberView.setVisibility(View.GONE);

            if (filteredContactsList.size() > 0) {
                Collections.sort(filteredContactsList, new Comparator<ParsedContact>() {
                    @Override
                    public int compare(ParsedContact lc, ParsedContact rc) {
                        String lName = lc.firstName + lc.lastName;
                        String rName = rc.firstName + rc.lastName;
                        return lName.compareTo(rName);
                    }
                });
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 2 manual and 10 device contacts give 12 rows, while 3 search matches give 3
        // rows.
        return isSearching ? filteredContactsList.size() : mActivity.manualContactsList.size() + mActivity.contactsList.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 uses the manual-contact row layout; search results and device contacts use
        // type 0.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.row_invite_contact : R.layout.row_invite_manual_contact, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Search results are never type 1, because filter reads only contactsList.
        return !isSearching && position < mActivity.manualContactsList.size() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        final ParsedContact contact;

        if (isSearching) {
            contact = filteredContactsList.get(position);
        } else {
            if (position < mActivity.manualContactsList.size()) {
                contact = mActivity.manualContactsList.get(position);
            } else {
                // Device rows come after the manual ones, so with 2 manual contacts, position 5
                // maps to contactsList index 3.
                contact = mActivity.contactsList.get(position - mActivity.manualContactsList.size());
            }
        }

        if ((contact.firstName.length() > 0) || (contact.lastName.length() > 0)) {
            holder.nameLabel.setText((contact.firstName + ' ' + contact.lastName).trim());
        } else {
            holder.nameLabel.setText("");
        }

        // A non-empty type is added after a bullet in lowercase, such as " • mobile".
        String type = contact.type.length() > 0 ? " \u2022 " + contact.type.toLowerCase() : "";
        holder.numberLabel.setText(contact.phone + type);

        RealmQuery<Friends> query = realm.where(Friends.class);
        // The stored mobile is compared with the phone's digits only, so "+1 (555) 010-0100" is
        // looked up as "15550100100".
        query.equalTo("mobile", contact.phone.replaceAll("\\D", ""));
        boolean inFriends = query.count() > 0;

        if (inFriends) {
            holder.checkmarkImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_invite_checked));
            holder.checkmarkImageView.setAlpha(0.3f);
            // The listener is cleared because a recycled holder may still have the tap handler
            // from an earlier non-friend row.
            holder.root.setOnClickListener(null);
        } else {
            boolean selected = mActivity.selectedContacts.containsKey(contact.phone);
            holder.checkmarkImageView.setImageDrawable(mActivity.getResources().getDrawable(selected ? R.drawable.ic_invite_checked : R.drawable.contact_quantity_background));
            holder.checkmarkImageView.setAlpha(1.0f);

            final ParsedContact clickedContact = contact;
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap hides the keyboard and moves focus away, but the current filter stays
                    // in place.
                    if (isSearching || mActivity.searchTextField.hasFocus()) {
                        mActivity.stopSearching();
                    }

                    if (mActivity.selectedContacts.containsKey(clickedContact.phone)) {
                        mActivity.selectedContacts.remove(clickedContact.phone);
                    } else {
                        mActivity.selectedContacts.put(clickedContact.phone, clickedContact);
                        // lastContact is updated only when selecting; deselecting leaves it as it
                        // was.
                        mActivity.lastContact = clickedContact;
                    }

                    // Every row is redrawn so its checkmark matches the map, then the select-all
                    // label is recalculated from the new count.
                    notifyDataSetChanged();
                    mActivity.updateSelectAllButton();
                }
            });
        }

    }


}

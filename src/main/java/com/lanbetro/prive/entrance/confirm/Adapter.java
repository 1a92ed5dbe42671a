/*
 * Binds each entry of the activity's contactsList to a ContactViewHolder from the contacts screen.
 * It uses the named-contact row layout when either name part is non-empty, and the manual-contact
 * layout otherwise. Each row shows phone and type, quantity, a red number when the server rejected
 * it, and a remove button. The remove button posts RemoveSelectedContactEvent, drops the contact
 * from the shared list, refreshes the activity header and rebinds all rows. mActivity is assigned
 * in onCreate before any method here reads it.
 */
package com.lanbetro.prive.entrance.confirm;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.entrance.contacts.Adapter.ContactViewHolder;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.ParsedContact;

public class Adapter extends RecyclerView.Adapter<ContactViewHolder> {

    public Activity mActivity;
    public RecyclerView mRecyclerView;
    public RecyclerView.LayoutManager mLayoutManager;

    @Override
    public int getItemCount() {
        return mActivity.contactsList.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType == 0 ? R.layout.row_select_contact : R.layout.row_select_manual_contact, parent, false);
        return new ContactViewHolder(itemView);
    }

    public int getItemViewType(int position) {
        ParsedContact contact = mActivity.contactsList.get(position);
        // Type 0 means at least one name part is non-empty; type 1 is a manual entry with no
        // names. onCreateViewHolder maps these to the two row layouts.
        return contact.firstName.length() > 0 || contact.lastName.length() > 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, final int position) {
        final ParsedContact contact = mActivity.contactsList.get(position);

        if (contact.firstName.length() > 0 || contact.lastName.length() > 0) {
            // Only named rows set the name; trim drops the space when one part is empty, so "" and
            // "Lee" show as "Lee".
            holder.nameLabel.setText((contact.firstName + " " + contact.lastName).trim());
        }

        // A type of "Home" is shown after the phone as " • home"; an empty type adds nothing.
        String type = contact.type.length() > 0 ? " \u2022 " + contact.type.toLowerCase() : "";
        holder.numberLabel.setText(contact.phone + type);
        // Red marks a number the server rejected in the last 400 response; black restores the
        // colour on reused rows.
        holder.numberLabel.setTextColor(contact.wrong ? Color.parseColor("#D0021B") : Color.parseColor("#000000"));

        holder.quantityLabel.setText(contact.quantity + "");

        // Set on every bind because the holder class is shared with the contacts screen's layout.
        holder.removeButton.setVisibility(View.VISIBLE);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on a row whose contact was already removed does nothing, because
                // the contact is no longer in the list.
                if (!mActivity.contactsList.contains(contact)) {
                    return;
                }
                Constants.RemoveSelectedContactEvent event = new Constants.RemoveSelectedContactEvent(contact);
                // Otto delivers events on the posting thread, so subscribers get the contact while
                // it is still in contactsList.
                AppDelegate.getBus().post(event);
                // Removes the bound contact itself, so a stale position cannot pick another row.
                mActivity.contactsList.remove(contact);
                mActivity.updateHeaderLabel();
                // A full refresh rebinds every remaining row.
                Adapter.this.notifyDataSetChanged();
            }
        });
    }
}

/*
 * Lists the activity's contactsList as rows for confirming passes, using AdapterSelectContacts'
 * view holder. Named contacts get view type 0 and the row_invite_contact layout; contacts with
 * both names empty get type 1 and the manual-contact layout. Each row shows phone, type suffix,
 * quantity and a remove button. Removing posts a RemoveSelectedContactEvent on the app bus, drops
 * the contact from the activity's list, updates the header and redraws all rows. mActivity must be
 * set before the list is laid out.
 */
package com.lanbetro.prive;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetro.prive.helpers.Constants;

public class AdapterConfirmPasses extends RecyclerView.Adapter<AdapterSelectContacts.ContactViewHolder> {

    public ActivityConfirmPasses mActivity;
    public RecyclerView mRecyclerView;
    public RecyclerView.LayoutManager mLayoutManager;

    @Override
    public int getItemCount() {
        return mActivity.contactsList.size();
    }

    @Override
    public AdapterSelectContacts.ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v;
        if (i == 0)
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_invite_contact, viewGroup, false);
        else
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_invite_manual_contact, viewGroup, false);
        AdapterSelectContacts.ContactViewHolder vh = new AdapterSelectContacts.ContactViewHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        ParsedContact contact = mActivity.contactsList.get(position);

        // Both names empty, as for a number typed in by hand, selects type 1.
        if (contact.firstName.length() > 0 || contact.lastName.length() > 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(AdapterSelectContacts.ContactViewHolder holder, final int position) {
        final ParsedContact contact = mActivity.contactsList.get(position);

        if (contact.firstName.length() > 0 || contact.lastName.length() > 0) {
            holder.nameLabel.setText((contact.firstName + " " + contact.lastName).trim());
        }
        String typeString = "";
        if (contact.type.length() > 0) {
            // For example, type "Work" yields the suffix " • work" after the phone.
            typeString = " \u2022 " + contact.type.toLowerCase();
        }

        holder.numberLabel.setText(contact.phone + typeString);
        // Contacts flagged wrong get a distinct number color; the rest are shown in #000000.
        int color = (contact.wrong) ? Color.parseColor("#D0021B") : Color.parseColor("#000000");
        holder.numberLabel.setTextColor(color);

        // The quantity is shown as its plain decimal value, e.g. 3 shows as "3".
        holder.quantityLabel.setText(String.valueOf(contact.quantity));
        holder.removeButton.setVisibility(View.VISIBLE);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Constants.RemoveSelectedContactEvent event = new Constants.RemoveSelectedContactEvent(contact);
                AppDelegate.getBus().post(event);
                mActivity.contactsList.remove(position);
                mActivity.updateHeaderLabel();
                // A full redraw is needed because each row's listener captured its position at
                // bind time.
                notifyDataSetChanged();
            }
        });
    }
}

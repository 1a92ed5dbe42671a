/*
 * Lists the activity's contactsList as rows for confirming invitations, reusing the invite
 * screen's ContactViewHolder. getItemViewType gives 0 for contacts with a first or last name and 1
 * for the rest, and onCreateViewHolder inflates the layout that matches. Each bound row shows the
 * phone with an optional type suffix and a remove button. The button posts a
 * RemoveSelectedContactEvent on the app bus, deletes the contact from the activity's shared list,
 * refreshes the activity header and redraws every row. mActivity must be set before the
 * RecyclerView queries the adapter, since every method reads its list.
 */
package com.lanbetro.prive;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetro.prive.helpers.Constants;

public class AdapterConfirmInvitations extends RecyclerView.Adapter<AdapterInviteContacts.ContactViewHolder> {

    public ActivityConfirmInvitations mActivity;
    public RecyclerView mRecyclerView;
    public RecyclerView.LayoutManager mLayoutManager;

    @Override
    public int getItemCount() {
        return mActivity.contactsList.size();
    }

    @Override
    public AdapterInviteContacts.ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v;
        // Type 0 comes from getItemViewType for named contacts; any other value gets the custom
        // layout.
        if (i == 0)
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_template_media, viewGroup, false);
        else
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_template_media_custom, viewGroup, false);
        AdapterInviteContacts.ContactViewHolder vh = new AdapterInviteContacts.ContactViewHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        ParsedContact contact = mActivity.contactsList.get(position);

        // A contact with both names empty, such as one entered only as a number, gets type 1.
        if (contact.firstName.length() > 0 || contact.lastName.length() > 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final AdapterInviteContacts.ContactViewHolder holder, final int position) {
        final ParsedContact contact = mActivity.contactsList.get(position);

        // Only named rows set nameLabel; type-1 rows keep whatever text their layout holds.
        if (contact.firstName.length() > 0 || contact.lastName.length() > 0) {
            holder.nameLabel.setText((contact.firstName + " " + contact.lastName).trim());
        }
        String typeString = "";
        if (contact.type.length() > 0) {
            // For example, phone "555 0100" with type "Mobile" shows as "555 0100 • mobile".
            typeString = " \u2022 " + contact.type.toLowerCase();
        }

        holder.numberLabel.setText(contact.phone + typeString);
        int color = (contact.wrong) ? Color.parseColor("#D0021B") : Color.parseColor("#000000");
        holder.numberLabel.setTextColor(color);

        holder.removeButton.setVisibility(View.VISIBLE);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Constants.RemoveSelectedContactEvent event = new Constants.RemoveSelectedContactEvent(contact);
                AppDelegate.getBus().post(event);
                mActivity.contactsList.remove(position);
                mActivity.updateHeaderLabel();
                // Rebinding every row hands each remaining row a listener that holds its new
                // position after the removal.
                notifyDataSetChanged();
            }
        });
        holder.checkmarkImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_error_symbol));

    }
}

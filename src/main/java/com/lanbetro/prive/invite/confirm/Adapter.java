/*
 * Binds the confirm screen's rows directly from the owning Activity's contactsList, so the list
 * and the adapter must stay in step. Rows with a name use the contact layout and nameless rows use
 * the manual layout; numbers flagged wrong by a failed send turn red. The remove button edits the
 * shared list, posts a removal event on the app bus and asks the activity to refresh its header.
 */
package com.lanbetro.prive.invite.confirm;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.ParsedContact;

public class Adapter extends RecyclerView.Adapter<com.lanbetro.prive.invite.Adapter.ContactViewHolder> {

    public Activity mActivity;
    public RecyclerView.LayoutManager mLayoutManager;
    public RecyclerView mRecyclerView;

    @Override
    public int getItemCount() {
        return mActivity.contactsList.size();
    }

    @Override
    public com.lanbetro.prive.invite.Adapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType == 0 ? R.layout.row_invite_contact : R.layout.row_invite_manual_contact, parent, false);

        return new com.lanbetro.prive.invite.Adapter.ContactViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        ParsedContact contact = mActivity.contactsList.get(position);

        // A contact counts as named if either part is non-empty; for example, an empty first name
        // with last name "Lee" still gets type 0.
        if(contact.firstName.length() > 0 || contact.lastName.length() > 0) {
            return 0;
        } else {
            return 1;
        }

    }

    @Override
    public void onBindViewHolder(com.lanbetro.prive.invite.Adapter.ContactViewHolder holder, final int position) {
        final ParsedContact contact = mActivity.contactsList.get(position);

        if(contact.firstName.length() > 0 || contact.lastName.length() > 0) {
            holder.nameLabel.setText((contact.firstName + " " + contact.lastName).trim());
        }

        // Example: phone "555 0100" with type "Mobile" shows "555 0100 • mobile"; an empty type
        // shows the phone alone.
        String type = contact.type.length() > 0 ? " \u2022 " + contact.type.toLowerCase():"";
        holder.numberLabel.setText(contact.phone + type);
        holder.numberLabel.setTextColor(contact.wrong ? Color.parseColor("#D0021B"):Color.parseColor("#000000"));

        holder.removeButton.setVisibility(View.VISIBLE);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a second tap on a row whose contact was already removed before the rows
                // were rebound.
                if(!mActivity.contactsList.contains(contact)) {
                    return;
                }
                // Posted on the app bus with the contact being removed, before it leaves the
                // shared list.
                Constants.RemoveSelectedContactEvent event = new Constants.RemoveSelectedContactEvent(contact);
                AppDelegate.getBus().post(event);
                // Removes the bound contact itself, so a stale position cannot pick another row.
                // notifyDataSetChanged below rebinds every row.
                mActivity.contactsList.remove(contact);
                mActivity.updateHeaderLabel();
                notifyDataSetChanged();
            }
        });

        // Every row on this screen shows the checked icon, since each listed contact is a selected
        // one.
        holder.checkmarkImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_invite_checked));
    }
}

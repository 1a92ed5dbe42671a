/*
 * Shows the user's payment cards from a Realm collection, followed by one footer row with an
 * add-payment button. getItemCount adds one to the data size, and getItemViewType marks the
 * position equal to that size as the footer. onCreateViewHolder and onBindViewHolder use the same
 * test to pick and cast the holder. A card row re-reads its PaymentCards object from the
 * activity's realm by id and shows the masked number, a default label for the main card and a
 * brand logo. Tapping a card returns its id as a result when the activity is in select mode, and
 * otherwise opens the edit screen.
 */
package com.lanbetro.prive;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.realms.PaymentCards;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

/**
 * adapter for the list of payment cards a user has
 */
public class AdapterPaymentDetails extends RealmRecyclerViewAdapter<PaymentCards, RecyclerView.ViewHolder> {
    /**
     * Footer and item types must stay distinct; onCreateViewHolder builds a holder only for these
     * two values.
     */
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_ITEM = 1;

    public RecyclerView mRecyclerView;

    private final ActivityPaymentDetails mActivity;

    public AdapterPaymentDetails(ActivityPaymentDetails context, OrderedRealmCollection<PaymentCards> data) {
        // Passing true as the third argument makes the adapter refresh itself when the Realm
        // collection changes.
        super(context, data, true);
        this.mActivity = context;
    }

    // Create new views
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;

        // Any other viewType leaves vh null; getItemViewType only ever returns these two.
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_template_lines_media, parent, false);
            vh = new PaymentDetailsFooterView(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_template_part_chronometer, parent, false);
            vh = new PaymentDetailsViewHolder(view);
        }

        return vh;
    }

    // one extra row for the footer
    @Override
    public int getItemCount() {
        // Three cards give four rows: positions 0–2 are cards and 3 is the footer. An empty
        // collection still shows the footer.
        return getData().size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the position one past the last card.
        if (position == getData().size())
            return TYPE_FOOTER;
        else
            return TYPE_ITEM;
    }

    class PaymentDetailsViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public ImageView cardLogoImageView;
        public TextView cardNumberLabel;
        public TextView defaultLabel;

        public PaymentDetailsViewHolder(View v) {
            super(v);
            rootView = (RelativeLayout) v.findViewById(R.id.customPanel);
            cardLogoImageView = (ImageView) v.findViewById(R.id.submenuarrow);
            cardNumberLabel = (TextView) v.findViewById(R.id.action_bar_root);
            defaultLabel = (TextView) v.findViewById(R.id.label);
        }

    }

    class PaymentDetailsFooterView extends RecyclerView.ViewHolder {
        public Button addPaymentButton;

        public PaymentDetailsFooterView(View v) {
            super(v);
            this.addPaymentButton = (Button) v.findViewById(R.id.tl_add_source_expiry_ml);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        // Same test as getItemViewType, so the cast below matches the holder built for this
        // position.
        if (position == getData().size()) {
            PaymentDetailsFooterView footerViewHolder = (PaymentDetailsFooterView)itemHolder;
            footerViewHolder.addPaymentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ActivityAddPayment.class);
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
                }
            });
        } else {
            PaymentDetailsViewHolder paymentCardViewHolder = (PaymentDetailsViewHolder)itemHolder;
            // Re-queries the card by id in the activity's realm, so the click handler holds an
            // object from that realm.
            final PaymentCards paymentCard = mActivity.realm.where(PaymentCards.class)
                    .equalTo("id",getData().get(position).realmGet$id())
                    .findFirst();
            paymentCardViewHolder.cardNumberLabel.setText(paymentCard.maskedNumber());

            // Only the card flagged as main shows the default label; the others hide it.
            paymentCardViewHolder.defaultLabel.setVisibility((paymentCard.realmGet$isMain()) ? View.VISIBLE : View.GONE);
            // locate file for brand logo
            Resources res = mActivity.getResources();
            // The logo drawable is named cb_ plus the lower-cased trimmed brand, e.g. a brand of
            // "Visa" looks up cb_visa.
            String mDrawableName = "cb_" + paymentCard.trimmedBrand().toLowerCase();
            Integer resID = res.getIdentifier(mDrawableName , "drawable", mActivity.getPackageName());
            Drawable drawable = res.getDrawable(resID);
            paymentCardViewHolder.cardLogoImageView.setImageDrawable(drawable);

            paymentCardViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In select mode the card id goes back to the caller under idPaymentCard with
                    // result code 46; otherwise the edit screen opens for that id.
                    if (mActivity.select) {
                        Intent intent = new Intent();
                        intent.putExtra("idPaymentCard", paymentCard.realmGet$id());
                        mActivity.setResult(46, intent);
                        mActivity.finish();
                        mActivity.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
                    } else {
                        Intent intent = new Intent(mActivity, ActivityEditPayment.class);
                        intent.putExtra("id", paymentCard.realmGet$id());
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
                    }
                }
            });
        }
    }

}

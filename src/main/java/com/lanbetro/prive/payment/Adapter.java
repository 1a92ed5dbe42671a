/*
 * Backs the payment-card list with one row per card in the Realm collection, plus a trailing
 * footer that opens the add-card screen. A position equal to the data size maps to the footer
 * type, and every other position maps to a card row. A card row looks its card up again by id in
 * the activity's Realm and shows the masked number, the default badge and the brand logo. On tap
 * it returns the card id as a result or opens the edit screen, depending on the activity's select
 * flag.
 */
package com.lanbetro.prive.payment;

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

import com.lanbetro.prive.R;
import com.lanbetro.prive.realms.PaymentCards;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.Locale;

public class Adapter extends RealmRecyclerViewAdapter<PaymentCards, RecyclerView.ViewHolder> {
    /**
     * View type codes; getItemViewType produces only these two.
     */
    private final static int TYPE_FOOTER = 0;
    private final static int TYPE_ITEM = 1;

    private final Activity mActivity;
    public RecyclerView mRecyclerView;

    public Adapter(Activity activity, OrderedRealmCollection<PaymentCards> data) {
        // The third argument turns on automatic updates, so the list redraws when the Realm
        // collection changes or the async query finishes.
        super(activity, data, true);
        mActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two constants, and getItemViewType never
        // yields another.
        RecyclerView.ViewHolder holder = null;
        View itemView;
        if(viewType == TYPE_FOOTER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_details_footer, parent, false);
            holder = new PaymentDetailsFooterView(itemView);
        } else if(viewType == TYPE_ITEM) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment_details, parent, false);
            holder = new PaymentDetailsViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer. With two cards the count is 3: positions 0 and 1 are cards
        // and position 2 is the footer. With no cards the footer alone is shown, at position 0.
        return getData().size() + 1;
    }

    public int getItemViewType(int position) {
        // Uses the same rule as the position check in onBindViewHolder. The two must agree, or a
        // footer holder would be cast to a card holder.
        return (position == getData().size()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (position == getData().size()) {
            PaymentDetailsFooterView footerViewHolder = ((PaymentDetailsFooterView)holder);

            footerViewHolder.addPaymentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, com.lanbetro.prive.payment.add.Activity.class);
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
                }
            });
        } else {
            PaymentDetailsViewHolder paymentCardViewHolder = ((PaymentDetailsViewHolder)holder);

            // Reads the card's id from the collection and fetches that card again from the
            // activity's Realm. findFirst returns the first match, so a card with that id must
            // exist when the row is bound.
            final PaymentCards paymentCard = mActivity
                    .realm
                    .where(PaymentCards.class)
                    .equalTo("id", getData().get(position).realmGet$id())
                    .findFirst();

            paymentCardViewHolder.cardNumberLabel.setText(paymentCard.maskedNumber());
            // The default badge is visible only when the card's isMain flag is set.
            paymentCardViewHolder.defaultLabel.setVisibility(paymentCard.realmGet$isMain() ? View.VISIBLE : View.GONE);

            Resources res = mActivity.getResources();
            // The logo name is "cb_" plus the lowercased trimmed brand, so "Visa" becomes
            // "cb_visa". When no drawable of that name exists in the app package, getIdentifier
            // returns 0 and no logo is shown.
            String mDrawableName = "cb_" + paymentCard.trimmedBrand().toLowerCase(Locale.ROOT);
            Integer resID = res.getIdentifier(mDrawableName, "drawable", mActivity.getPackageName());
            // setImageDrawable(null) clears any logo left over from a recycled row when the brand
            // has no drawable.
            Drawable drawable = resID != 0 ? res.getDrawable(resID) : null;
            paymentCardViewHolder.cardLogoImageView.setImageDrawable(drawable);

            paymentCardViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In select mode the activity finishes with result code 46 and the card id
                    // under "idPaymentCard"; the caller must read the same key and code. Otherwise
                    // the edit screen receives the id under "id".
                    if (mActivity.select == true) {
                        Intent intent = new Intent();
                        intent.putExtra("idPaymentCard", paymentCard.realmGet$id());
                        mActivity.setResult(46, intent);
                        mActivity.finish();
                        mActivity.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
                    } else {
                        Intent intent = new Intent(mActivity, com.lanbetro.prive.payment.edit.Activity.class);
                        intent.putExtra("id", paymentCard.realmGet$id());
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
                    }
                }
            });

        }
    }

    class PaymentDetailsViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public ImageView cardLogoImageView;
        public TextView cardNumberLabel;
        public TextView defaultLabel;

        public PaymentDetailsViewHolder(View view) {
            super(view);
            rootView = (RelativeLayout) view.findViewById(R.id.rootView);
            cardLogoImageView = (ImageView) view.findViewById(R.id.cardLogoImageView);
            cardNumberLabel = (TextView) view.findViewById(R.id.cardNumberLabel);
            defaultLabel = (TextView) view.findViewById(R.id.defaultLabel);
        }
    }

    class PaymentDetailsFooterView extends RecyclerView.ViewHolder {
        public Button addPaymentButton;
        public PaymentDetailsFooterView(View view) {
            super(view);

            addPaymentButton = (Button) view.findViewById(R.id.addPaymentButton);
        }
    }

}

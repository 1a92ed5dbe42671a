/*
 * Shows the payment card chosen for a purchase: its brand logo, its masked number, and a button
 * that opens the payment screen to pick another card. update picks a card from the local Realm
 * store in a fixed order of preference. It writes that card's id into this view and into the
 * parent purchase fragment. It then tells the delegate whether any card exists, so the fragment
 * can swap between this view and its add-payment button. The delegate must be set before update is
 * called for that callback to arrive.
 */
package com.lanbetro.prive.purchase;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;

import java.util.Locale;

public class CardView extends RelativeLayout {

    private LayoutInflater mInflater;

    /**
     * Implemented by the purchase fragment; exactly one of the two methods is called at the end of
     * each update.
     */
    public interface CardViewDelegate {
        void cardAvailable();
        void cardNotAvailable();
    }

    /*------------------ PROPERTIES --------------------*/

    public CardViewDelegate delegate;
    /**
     * Preferred card id. update keeps it only if a card with that id is still stored; otherwise it
     * is overwritten with the id of the card actually shown.
     */
    public Integer idPaymentCard;

    /*--------------------- VIEWS ----------------------*/

    private ImageView logoImageView;
    private TextView numberLabel;
    private Button changeButton;

    /*------------------- VIEW INIT --------------------*/

    public CardView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /*------------------ LAYOUT --------------------*/

    private void init () {

        /*------------------ INFLATING --------------------*/

        View view = mInflater.inflate(R.layout.view_purchase_card, this, true);

        /*------------------- VIEWS SETUP ----------------------*/

        logoImageView = (ImageView)view.findViewById(R.id.logoImageView);
        numberLabel = (TextView)view.findViewById(R.id.numberLabel);
        changeButton = (Button)view.findViewById(R.id.changeButton);
    }

    /**
     * Each call rebinds the change button's listener to the given parent, so the latest fragment
     * receives the selection.
     */
    public void update (final Fragment parent, Order purchaseOrder) {

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment screen opens in selection mode on the parent's activity with request
                // code 4, the same code the fragment's add-payment button uses.
                Intent intent = new Intent(parent.getActivity(), com.lanbetro.prive.payment.Activity.class);
                intent.putExtra("select", true);
                parent.getActivity().startActivityForResult(intent, 4);
                parent.getActivity().overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }
        });

        Realm realm = RealmStore.get();
        PaymentCards paymentCard = null;

        // Card lookup falls back in three steps: the stored idPaymentCard, then the card flagged
        // isMain, then the first stored card. For example, if idPaymentCard is 7 but card 7 is
        // gone, the main card is shown and its id replaces 7.
        if (this.idPaymentCard != null) {
            paymentCard = realm.where(PaymentCards.class).equalTo("id", this.idPaymentCard).findFirst();
        }

        if (paymentCard == null) {
            paymentCard = realm.where(PaymentCards.class).equalTo("isMain", true).findFirst();
        }

        if (paymentCard != null) {
            this.idPaymentCard = paymentCard.realmGet$id();
        }

        if (paymentCard == null) {
            paymentCard = realm.where(PaymentCards.class).findFirst();
        }

        if (paymentCard != null) {
            this.idPaymentCard = paymentCard.realmGet$id();
        }

        if (paymentCard != null) {
            // This id is what the fragment sends with the purchase request.
            parent.idPaymentCard = paymentCard.realmGet$id();

            Resources res = getResources();
            // For example, a trimmed brand of "VISA" gives "cb_visa". Every brand needs a drawable
            // of that name in Constants.PACKAGE_NAME, otherwise getIdentifier returns 0 and no
            // logo is shown.
            String mDrawableName = "cb_" + paymentCard.trimmedBrand().toLowerCase(Locale.ROOT);
            Integer resID = res.getIdentifier(mDrawableName , "drawable", Constants.PACKAGE_NAME);
            Drawable drawable = resID != 0 ? res.getDrawable(resID) : null;
            logoImageView.setImageDrawable(drawable);

            numberLabel.setText(paymentCard.maskedNumber());

            if (this.delegate != null) {
                this.delegate.cardAvailable();
            }
        }

        else  {
            if (this.delegate != null) {
                this.delegate.cardNotAvailable();
            }
        }

        // The realm opened above is closed only after every read of paymentCard is done.
        realm.close();
    }
}

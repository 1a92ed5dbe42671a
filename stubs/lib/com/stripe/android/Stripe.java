// Stand-in for the Stripe client (billing; the real SDK sends cards to a remote payment service,
// which is not reachable from this build): createToken answers on the main thread as a payment
// service that refuses the card, so nothing is ever paid. Only a test may switch it to accept.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    /**
     * For tests only, and set by test code alone: when true, createToken accepts the card and
     * answers with a fresh token. The app never sets it, so outside tests every card is refused.
     */
    public static volatile boolean acceptCardsForTests = false;

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (acceptCardsForTests) {
                    callback.onSuccess(new Token(tokenId(card), card));
                } else {
                    callback.onError(new Exception("The payment service refused the card"));
                }
            }
        });
    }

    /** tok_<brand>_<last4>_<MMYY>_<unique>: the backend stand-in learns the card from it. */
    private static String tokenId(Card card) {
        String number = card.getNumber().replaceAll("[^0-9]", "");
        String brand = number.startsWith("4") ? "visa"
                : number.matches("3[47].*") ? "amex"
                : number.matches("5[1-5].*|2[2-7].*") ? "mastercard"
                : number.matches("3[0689].*") ? "diners"
                : number.startsWith("35") ? "jcb" : "discover";
        return String.format("tok_%s_%s_%02d%02d_%s", brand, number.substring(number.length() - 4),
                card.getExpMonth(), card.getExpYear() % 100, UUID.randomUUID().toString().replace("-", "").substring(0, 12));
    }
}

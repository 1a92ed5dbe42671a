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
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24), card));
                } else {
                    callback.onError(new Exception("The payment service refused the card"));
                }
            }
        });
    }
}

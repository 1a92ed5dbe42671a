// Stand-in for Stripe's TokenCallback (billing; the real SDK talks to a remote payment service):
// the answer to Stripe.createToken.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}

// Stand-in for Stripe's Token (billing; the real SDK gets tokens from a remote payment service):
// the id the payment service gives a card, with that card.
package com.stripe.android.model;

public class Token {
    private final String id;
    private final Card card;

    public Token(String id, Card card) {
        this.id = id;
        this.card = card;
    }

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }
}

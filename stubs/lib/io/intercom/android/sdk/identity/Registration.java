// Stand-in for the Intercom SDK's Registration (remote support service; only an incompatible API
// is served): the user id handed to Intercom.registerIdentifiedUser.
package io.intercom.android.sdk.identity;

public class Registration {
    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}

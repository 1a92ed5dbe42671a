// Stand-in for the Segment analytics library's Traits (remote analytics service; the real client
// contacts outside hosts at start): a plain map of what is known about the user.
package com.segment.analytics;

import java.util.HashMap;

public class Traits extends HashMap<String, Object> {

    public Traits putUsername(String username) {
        put("username", username);
        return this;
    }

    public Traits putEmail(String email) {
        put("email", email);
        return this;
    }

    public Traits putFirstName(String firstName) {
        put("firstName", firstName);
        return this;
    }

    public Traits putLastName(String lastName) {
        put("lastName", lastName);
        return this;
    }
}

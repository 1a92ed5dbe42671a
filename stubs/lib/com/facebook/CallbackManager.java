// Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in; not served, and the app's
// Facebook sign-in is not wired): the app only declares a field of this type.
package com.facebook;

public interface CallbackManager {
}

/*
 * Builds one APIRequest per server endpoint and keeps the login session in shared preferences.
 * Most methods set a path, an HTTP method, parameters and an expected success status, then return
 * the request without calling execute, so the caller attaches handlers and sends it. Only
 * refreshAccessToken and updateProfileTimezone act on a request themselves. The session is two
 * keys: "accessToken" and "expiresIn", an absolute expiry in epoch seconds. refreshAccessToken
 * rewrites both keys. responseHandlerWrapper clears them on a 401 or 403 while a session is valid,
 * then disconnects the socket, resets Intercom and posts "logout" on the bus.
 */
package com.lanbetro.prive.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.joshdholtz.sentry.Sentry;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.services.WebSocketService;

import cz.msebera.android.httpclient.Header;

import io.intercom.android.sdk.Intercom;

import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the Prive API and authorization.
 */
public class API {

    /**
     * True only when the stored expiry is positive, a non-empty token exists and the expiry is
     * later than now in seconds. A missing key defaults to 0 and gives false. For example,
     * expiresIn 1000 with now 999 gives true; when both are 1000 it gives false.
     */
    public static boolean isAuthorized() {
        SharedPreferences prefs = AppDelegate.getSharedPreferences();
        long expiresIn = prefs.getLong("expiresIn", 0);
        if (expiresIn > 0 && !prefs.getString("accessToken", "").equals("")) {
            Date date = new Date();
            long currentTime = date.getTime() / 1000;
            if (expiresIn > currentTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when no token has been stored, so callers should test for emptiness rather than
     * only for null.
     */
    public static String getAccessToken() {
        SharedPreferences prefs = AppDelegate.getSharedPreferences();
        return prefs.getString("accessToken", "");
    }

    /**
     * Reads the "Prive" preferences file directly through the application context instead of
     * through AppDelegate.getSharedPreferences. Returns "" when no number is stored.
     */
    public static String getPhoneNumber() {
        return AppDelegate.getAppContext().getSharedPreferences("Prive", Context.MODE_PRIVATE).getString("phoneNumber", "");
    }

    public static boolean isInternetAvailable(Context context) {
        return NetworkUtil.isConnected(context);
    }

    /**
     * Every non-digit is stripped from the phone, so "+1 (555) 010-2000" is sent as "15550102000".
     * A null phone throws a NullPointerException. The token parameter is added only when smsCode
     * is non-null.
     */
    public static APIRequest login(String phone, String smsCode) {
        APIRequest request = new APIRequest("auth/login/")
                .method(APIRequest.HTTPMethod.POST)
                .putParam("mobile", phone.replaceAll("[^0-9]", ""))
                .putParam("client_id", Constants.OAUTH_CLIENT_ID)
                .putParam("timezone", TimeZone.getDefault().getID());

        if (smsCode != null) {
            request.putParam("token", smsCode);
        }

        return request;
    }

    /**
     * The signup token travels as a header rather than a parameter. accept_terms_of_service is
     * always sent as true, and success is a 201.
     */
    public static APIRequest signup(String phone, String firstName, String lastName, String email, String signupToken) {
        return new APIRequest("auth/signup/")
                .method(APIRequest.HTTPMethod.POST)
                .putHeader("SIGNUP-TOKEN", signupToken)
                .putParam("mobile", phone.replaceAll("[^0-9]", ""))
                .putParam("first_name", firstName)
                .putParam("last_name", lastName)
                .putParam("email", email)
                .putParam("accept_terms_of_service", true)
                .putParam("client_id", Constants.OAUTH_CLIENT_ID)
                .putParam("timezone", TimeZone.getDefault().getID())
                .desiredStatusCode(201);
    }

    public static APIRequest logout() {
        return new APIRequest("auth/logout/")
                .method(APIRequest.HTTPMethod.POST);
    }

    /**
     * Argument-less completion used by refreshAccessToken to resume the caller once the token is
     * known to be fresh enough.
     */
    public interface APIRequestSimpleCompletionHandler {
        void callback();
    }

    /**
     * Renews only when a positive stored expiry is less than 604800 seconds (seven days) away. An
     * already expired token also qualifies, because the difference is then negative. For example,
     * an expiry three days ahead takes the request branch. An expiry ten days ahead, or a stored
     * 0, calls the completion handler immediately.
     */
    public static void refreshAccessToken(final APIRequestSimpleCompletionHandler simpleCompletionHandler, APIRequest.NotAuthorizedResponse notAuthorizedHandler) {
        final SharedPreferences prefs = AppDelegate.getAppContext().getSharedPreferences("Prive", 0);
        long expiresIn = prefs.getLong("expiresIn", 0);
        Date date = new Date();
        final long currentTime = date.getTime() / 1000;
        boolean renew = false;
        // 60 * 60 * 24 * 7 = 604800 seconds.
        if (expiresIn > 0 && (expiresIn - currentTime) < (60 * 60 * 24 * 7)) {
            renew = true;
        }
        if (!renew) {
            simpleCompletionHandler.callback();
        }
        else {
            // A 401 or 403 from this endpoint goes to notAuthorizedHandler through
            // onNotAuthorized. Success expects a 201 carrying a JSON object.
            new APIRequest("auth/refresh_access_token/")
                    .method(APIRequest.HTTPMethod.POST)
                    .desiredStatusCode(201)
                    .putParam("client_id", Constants.OAUTH_CLIENT_ID)
                    .onNotAuthorized(notAuthorizedHandler)
                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        @Override
                        public void callback(JSONObject data) {
                            try {
                                // The server returns expires_in as a relative duration, so it is
                                // added to currentTime, captured before the request, to get an
                                // absolute expiry. For example, 1,000,000 + 2,592,000 stores
                                // 3,592,000.
                                long expiresIn = data.getLong("expires_in");
                                String accessToken = data.getString("access_token");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("expiresIn", currentTime + expiresIn);
                                editor.putString("accessToken", accessToken);
                                // commit writes synchronously, so isAuthorized and getAccessToken
                                // already see the new values when the completion handler runs
                                // next.
                                editor.commit();
                                simpleCompletionHandler.callback();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * The plain read endpoints here and below set no method, so they use APIRequest's default
     * method and success status.
     */
    public static APIRequest getTermsOfService() {
        return new APIRequest("legal/customer_terms_of_service/");
    }

    public static APIRequest acceptTermsOfService() {
        return new APIRequest("legal/accept_customer_terms_of_service/")
                .method(APIRequest.HTTPMethod.POST);
    }

    public static APIRequest getPrivacyPolicy() {
        return new APIRequest("legal/privacy_policy/");
    }

    /**
     * Linking an account expects an empty 204 and, unlike loginWithFacebook, sends the device
     * timezone but no client_id.
     */
    public static APIRequest connectWithFacebook(String facebookAccessToken, String facebookUserId) {
        return new APIRequest("auth/facebook/connect/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(204)
                .putParam("facebook_access_token", facebookAccessToken)
                .putParam("facebook_user_id", facebookUserId)
                .putParam("timezone", TimeZone.getDefault().getID());
    }

    public static APIRequest disconnectFacebook() {
        return new APIRequest("auth/facebook/disconnect/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(204);
    }

    /**
     * Sends client_id like login, with no timezone and no explicit success status.
     */
    public static APIRequest loginWithFacebook(String facebookAccessToken, String facebookUserId) {
        return new APIRequest("auth/facebook/login/")
                .method(APIRequest.HTTPMethod.POST)
                .putParam("facebook_access_token", facebookAccessToken)
                .putParam("facebook_user_id", facebookUserId)
                .putParam("client_id", Constants.OAUTH_CLIENT_ID);
    }

    public static APIRequest myProfile() {
        return new APIRequest("my/data/");
    }

    public static APIRequest myVenues() {
        return new APIRequest("my/venues/");
    }

    public static APIRequest myLegalDocs() {
        return new APIRequest("my/legal_docs/");
    }

    public static APIRequest myRequests() {
        return new APIRequest("my/requests/");
    }

    public static APIRequest regions() {
        return new APIRequest("regions/");
    }

    /**
     * The region id is placed in the path; venue(int) and the other id-based methods below follow
     * the same pattern.
     */
    public static APIRequest venues(int idRegion) {
        return new APIRequest("regions/" + idRegion + "/venues/");
    }

    public static APIRequest venue(int id) {
        return new APIRequest("venues/" + id + "/");
    }

    /**
     * PATCH on the same path that updateProfileTimezone uses, sending only the three name and
     * email fields.
     */
    public static APIRequest editProfile(String firstName, String lastName, String email) {
        return new APIRequest("my/data/edit/")
                .method(APIRequest.HTTPMethod.PATCH)
                .putParam("first_name", firstName)
                .putParam("last_name", lastName)
                .putParam("email", email);
    }

    /**
     * Fire-and-forget: execute is called with no success or failure handler, and nothing is
     * returned to the caller.
     */
    public static void updateProfileTimezone() {
        new APIRequest("my/data/edit/")
                .method(APIRequest.HTTPMethod.PATCH)
                .putParam("timezone", TimeZone.getDefault().getID())
                .execute();
    }

    public static APIRequest requestRegion(int id) {
        return new APIRequest("regions/" + id + "/user_request/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(201);
    }

    public static APIRequest requestVenue(int id) {
        return new APIRequest("venues/" + id + "/user_request/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(201);
    }

    /**
     * Expects 201. quantity and price are sent exactly as given, without validation.
     */
    public static APIRequest reserve(int idVenue, int quantity, double price) {
        return new APIRequest("venues/" + idVenue + "/orders/reserve/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(201)
                .putParam("quantity", quantity)
                .putParam("price", price);
    }

    /**
     * Each group of parameters is added only for a non-null, positive count. The additional price
     * travels only with the additional quantity. For example, free 2 and additional 0 sends just
     * free_guests_quantity=2, and with both null the request has no parameters.
     */
    public static APIRequest reserveForResident(int idVenue, Integer freeGuestsQuantity, Integer additionalGuestsQuantity, double additionalGuestsPrice) {
        APIRequest request = new APIRequest("venues/" + idVenue + "/orders/reserve_for_resident/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(201);
        if (additionalGuestsQuantity != null && additionalGuestsQuantity > 0) {
            request.putParam("additional_guests_quantity", additionalGuestsQuantity);
            request.putParam("additional_guests_price", additionalGuestsPrice);
        }
        if (freeGuestsQuantity != null && freeGuestsQuantity > 0) {
            request.putParam("free_guests_quantity", freeGuestsQuantity);
        }
        return request;
    }

    public static APIRequest reserveForStaff(int idVenue, int guestsQuantity) {
        return new APIRequest("venues/" + idVenue + "/orders/reserve_for_staff/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(201)
                .putParam("quantity", guestsQuantity);
    }

    /**
     * DELETE on the same path that getReservations reads, expecting an empty 204.
     */
    public static APIRequest cancelReservation() {
        return new APIRequest("my/orders/reserved/")
                .method(APIRequest.HTTPMethod.DELETE)
                .desiredStatusCode(204);
    }

    public static APIRequest getOrders() {
        return new APIRequest("my/orders/");
    }

    public static APIRequest getReservations() {
        return new APIRequest("my/orders/reserved/");
    }

    public static APIRequest getUnredeemedReservations() {
        return new APIRequest("my/orders/unredeemed/");
    }

    /**
     * Creates a purchase for an existing order, charged to a stored card; success is a 201.
     */
    public static APIRequest purchase(int idOrder, int idPaymentCard) {
        return new APIRequest("my/orders/purchase/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(201)
                .putParam("order_id", idOrder)
                .putParam("payment_card_id", idPaymentCard);
    }

    public static APIRequest getPaymentCards() {
        return new APIRequest("my/payment_cards/");
    }

    public static APIRequest getFriendsPendingAndConfirmed() {
        return new APIRequest("my/friends/pending_and_confirmed/");
    }

    public static APIRequest getMyRequests() {
        return new APIRequest("my/requests/");
    }

    /**
     * Sends a token already obtained from Stripe, so no card details pass through this request.
     */
    public static APIRequest createPaymentCard(String stripeToken) {
        return new APIRequest("my/payment_cards/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(201)
                .putParam("stripe_token_id", stripeToken);
    }

    /**
     * PATCH and deletePaymentCard's DELETE share the card path, and only the method tells them
     * apart.
     */
    public static APIRequest setPaymentCardAsMain(int idPaymentCard) {
        return new APIRequest("my/payment_cards/" + idPaymentCard + "/")
                .method(APIRequest.HTTPMethod.PATCH)
                .putParam("is_main", true);
    }

    public static APIRequest deletePaymentCard(int idPaymentCard) {
        return new APIRequest("my/payment_cards/" + idPaymentCard + "/")
                .method(APIRequest.HTTPMethod.DELETE)
                .desiredStatusCode(204);
    }

    /**
     * A null stream switches to the delete endpoint, so passing null removes the current image
     * instead of uploading one.
     */
    public static APIRequest updateProfileImage(InputStream inputStream) {
        return (inputStream != null) ?
                new APIRequest("my/image/upload/")
                        .method(APIRequest.HTTPMethod.POST)
                        .putParam("photo", inputStream) :
                new APIRequest("my/image/delete/")
                        .method(APIRequest.HTTPMethod.DELETE);
    }

    /**
     * Contacts travel as one prebuilt string; success is an empty 204.
     */
    public static APIRequest uploadContacts(String contacts) {
        return new APIRequest("my/contacts/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(204)
                .putParam("contacts", contacts);
    }

    public static APIRequest confirmPasses(int idVenue, String data) {
        return new APIRequest("my/orders/share_for_free/")
                .method(APIRequest.HTTPMethod.POST)
                .putParam("venue_id", idVenue)
                .putParam("data", data);
    }

    public static APIRequest inviteFriends(String data) {
        return new APIRequest("my/friends/invite/")
                .method(APIRequest.HTTPMethod.POST)
                .putParam("data", data);
    }

    /**
     * avoidLogError is set on this request only.
     */
    public static APIRequest sendFirebaseToken(String token) {
        return new APIRequest("my/devices/android/")
                .method(APIRequest.HTTPMethod.POST)
                .desiredStatusCode(204)
                .avoidLogError()
                .putParam("registration_id", token);
    }

    /**
     * The id is concatenated into the path as given, with no escaping.
     */
    public static APIRequest sendNotificationPing(String id) {
        return new APIRequest("my/notifications/" + id + "/ping/")
                .method(APIRequest.HTTPMethod.POST);
    }

    /**
     * Decorates another handler: success is passed through unchanged, and failure adds session
     * cleanup and logging before delegating. The method argument is used only in log and Sentry
     * text.
     */
    public static AsyncHttpResponseHandler responseHandlerWrapper(final String method, final AsyncHttpResponseHandler responseHandler) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                responseHandler.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The isAuthorized check makes the cleanup run once. After it removes expiresIn,
                // later 401 or 403 responses find the session invalid and do not post "logout"
                // again.
                if ((statusCode == 401 || statusCode == 403) && API.isAuthorized()) {
                    WebSocketService websocket = AppDelegate.getSocket();
                    if (websocket != null) {
                        websocket.disconnect();
                    }
                    final SharedPreferences prefs = AppDelegate.getSharedPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("expiresIn");
                    editor.remove("accessToken");
                    editor.remove("profileRegion");
                    editor.remove("profile");
                    // Committing before posting the bus event means "logout" subscribers already
                    // see the cleared keys.
                    editor.commit();
                    Intercom.client().reset();
                    AppDelegate.getBus().post("logout");
                }
                // getRequestURI comes from AsyncHttpResponseHandler. The base URL is removed so
                // the log and Sentry message show only the endpoint path.
                if (getRequestURI() != null) {
                    Log.e("API", "Error (" + statusCode + "): " + error + " | URI: " + getRequestURI().toString().replace(Constants.APIBaseURL, "")  + " | method: " + method);
                    Sentry.captureMessage(method + " " + getRequestURI().toString().replace(Constants.APIBaseURL, "") + " " + statusCode, Sentry.SentryEventLevel.WARNING);
                }
                else {
                    Log.e("API", "Error (" + statusCode + "): " + error + " | URI: null" + " | method: " + method);
                    Sentry.captureMessage(method + " - " + statusCode, Sentry.SentryEventLevel.WARNING);
                }
                // The wrapped handler's onFailure always runs last, whether or not the session was
                // cleared.
                responseHandler.onFailure(statusCode, headers, responseBody, error);
            }
        };
    }

}

package com.lanbetro.prive.helpers;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanbetro.prive.AppDelegate;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the Prive API, built by chaining and sent by onSuccess, onSuccessJSONObject,
 * onSuccessJSONArray or execute(). The path is relative to Constants.APIBaseURL. Every callback
 * runs on the main thread.
 *
 * Parameters go in the query string for GET and DELETE, and as a form for POST and PATCH; a
 * stream parameter turns the form into multipart. A response is a success only with the desired
 * status code (200 unless set). 401 and 403 go to onNotAuthorized, timeouts to onTimeout and a
 * missing network to onNetworkUnavailable; when one of those is not set, onError gets the case
 * instead, so a request with only onError always reports back once.
 */
public class APIRequest {

    public enum HTTPMethod {
        GET, POST, PATCH, DELETE
    }

    public interface RequestStarted {
        void callback();
    }

    public interface NetworkUnavailable {
        void callback();
    }

    public interface TimeoutResponse {
        void callback();
    }

    public interface NotAuthorizedResponse {
        void callback();
    }

    public interface ErrorResponse {
        void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage);
    }

    public interface SuccessResponse {
        void callback(String responseBody);
    }

    public interface SuccessJSONObjectResponse {
        void callback(JSONObject data);
    }

    public interface SuccessJSONArrayResponse {
        void callback(JSONArray data);
    }

    // loopj's own default, in milliseconds.
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    private final String relativePath;
    private HTTPMethod method = HTTPMethod.GET;
    private final RequestParams params = new RequestParams();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int desiredStatusCode = 200;
    private boolean avoidLogError = false;
    private long additionalTimeout = 0;

    private RequestStarted requestStarted;
    private NetworkUnavailable networkUnavailable;
    private TimeoutResponse timeoutResponse;
    private NotAuthorizedResponse notAuthorizedResponse;
    private ErrorResponse errorResponse;
    private SuccessResponse successResponse;
    private SuccessJSONObjectResponse successJSONObjectResponse;
    private SuccessJSONArrayResponse successJSONArrayResponse;

    public APIRequest(String relativePath) {
        this.relativePath = relativePath;
    }

    public APIRequest method(HTTPMethod method) {
        this.method = method;
        return this;
    }

    /**
     * A null value leaves the parameter out.
     */
    public APIRequest putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public APIRequest putParam(String key, int value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    public APIRequest putParam(String key, Integer value) {
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
        return this;
    }

    public APIRequest putParam(String key, double value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    public APIRequest putParam(String key, boolean value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    /**
     * Sent as a file part named after the key, which makes the body multipart.
     */
    public APIRequest putParam(String key, InputStream value) {
        params.put(key, value, key);
        return this;
    }

    public APIRequest putHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public APIRequest desiredStatusCode(int statusCode) {
        this.desiredStatusCode = statusCode;
        return this;
    }

    /**
     * The failure of this request is neither logged nor reported (it skips
     * API.responseHandlerWrapper).
     */
    public APIRequest avoidLogError() {
        this.avoidLogError = true;
        return this;
    }

    /**
     * Seconds added to the default timeout of 10 seconds.
     */
    public APIRequest additionalTimeout(long seconds) {
        this.additionalTimeout = seconds;
        return this;
    }

    public APIRequest onRequestStarted(RequestStarted callback) {
        this.requestStarted = callback;
        return this;
    }

    public APIRequest onNetworkUnavailable(NetworkUnavailable callback) {
        this.networkUnavailable = callback;
        return this;
    }

    public APIRequest onTimeout(TimeoutResponse callback) {
        this.timeoutResponse = callback;
        return this;
    }

    public APIRequest onError(ErrorResponse callback) {
        this.errorResponse = callback;
        return this;
    }

    public APIRequest onNotAuthorized(NotAuthorizedResponse callback) {
        this.notAuthorizedResponse = callback;
        return this;
    }

    public void onSuccess(SuccessResponse callback) {
        this.successResponse = callback;
        execute();
    }

    public void onSuccessJSONObject(SuccessJSONObjectResponse callback) {
        this.successJSONObjectResponse = callback;
        execute();
    }

    public void onSuccessJSONArray(SuccessJSONArrayResponse callback) {
        this.successJSONArrayResponse = callback;
        execute();
    }

    /**
     * Sends the request. It is started from the main thread, so loopj delivers the response there
     * too; from any other thread it is posted to the main thread first.
     */
    public void execute() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    send();
                }
            });
        }
    }

    private void send() {
        if (!NetworkUtil.isConnected(AppDelegate.getAppContext())) {
            if (networkUnavailable != null) {
                networkUnavailable.callback();
            } else {
                error(0, new Exception("Network unavailable"), null);
            }
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout((int) (DEFAULT_TIMEOUT + additionalTimeout * 1000));

        String accessToken = API.getAccessToken();
        if (accessToken != null && !accessToken.equals("")) {
            client.addHeader("Authorization", "Bearer " + accessToken);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                client.addHeader(header.getKey(), header.getValue());
            }
        }

        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                success(statusCode, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                failure(statusCode, responseBody, error);
            }
        };
        if (!avoidLogError) {
            responseHandler = API.responseHandlerWrapper(method.name(), responseHandler);
        }

        if (requestStarted != null) {
            requestStarted.callback();
        }

        String url = Constants.APIBaseURL + relativePath;
        switch (method) {
            case GET:
                client.get(url, params, responseHandler);
                break;
            case POST:
                client.post(url, params, responseHandler);
                break;
            case PATCH:
                client.patch(url, params, responseHandler);
                break;
            case DELETE:
                client.delete(null, url, null, params, responseHandler);
                break;
        }
    }

    private void success(int statusCode, byte[] responseBody) {
        if (statusCode != desiredStatusCode) {
            error(statusCode, new HttpResponseException(statusCode, "Expected status code " + desiredStatusCode), responseBody);
            return;
        }

        String body = bodyText(responseBody);
        try {
            if (successResponse != null) {
                successResponse.callback(body);
            }
            if (successJSONObjectResponse != null) {
                // An empty body (204) reads as an empty object.
                JSONObject data = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
                successJSONObjectResponse.callback(data);
            }
            if (successJSONArrayResponse != null) {
                JSONArray data = body.trim().isEmpty() ? new JSONArray() : new JSONArray(body);
                successJSONArrayResponse.callback(data);
            }
        } catch (JSONException e) {
            error(statusCode, e, responseBody);
        }
    }

    private void failure(int statusCode, byte[] responseBody, Throwable error) {
        if (statusCode == 401 || statusCode == 403) {
            if (notAuthorizedResponse != null) {
                notAuthorizedResponse.callback();
                return;
            }
        } else if (error instanceof SocketTimeoutException || error instanceof ConnectTimeoutException) {
            if (timeoutResponse != null) {
                timeoutResponse.callback();
                return;
            }
        }
        error(statusCode, error, responseBody);
    }

    private void error(int statusCode, Throwable error, byte[] responseBody) {
        if (errorResponse != null) {
            errorResponse.callback(statusCode, error, responseBody, serverErrorMessage(responseBody));
        }
    }

    /**
     * The text of the server's {"detail": "..."} error body.
     */
    private static String serverErrorMessage(byte[] responseBody) {
        try {
            JSONObject body = new JSONObject(bodyText(responseBody));
            if (body.has("detail")) {
                return body.getString("detail");
            }
        } catch (JSONException e) {
            // Not a JSON object: no message from the server.
        }
        return "Something went wrong";
    }

    private static String bodyText(byte[] responseBody) {
        if (responseBody == null) {
            return "";
        }
        try {
            return new String(responseBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(responseBody);
        }
    }
}

/*
 * Sends the refreshed Firebase messaging token to the app's API whenever the token is rotated, so
 * that pushes can reach this device; a refresh that arrives while no user is authorized is only
 * logged.
 */
package com.lanbetro.prive.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;

public class PriveFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();

        Log.d("PRIVE-Firebase", "Refreshed token: " + token);

        // Without an authorized session the new token is not sent; the error and success callbacks
        // only write to the log.
        if (API.isAuthorized()) {
            API.sendFirebaseToken(token).onError(new APIRequest.ErrorResponse() {
                @Override
                public void callback(int status, Throwable error, byte[] responseBody, String responseStr) {
                    Log.e("PRIVE", "refresh sendFirebaseToken error status: " + status);
                }
            }).onSuccess(new APIRequest.SuccessResponse() {
                @Override
                public void callback(String responseStr) {
                    Log.e("PRIVE", "refresh sendFirebaseToken success");
                }
            });
        }
    }
}

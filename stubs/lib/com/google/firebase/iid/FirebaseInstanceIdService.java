// Stand-in for Firebase's instance id service (remote push service; the served versions lack the
// called classes): a plain Service whose onTokenRefresh() a host calls when the token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

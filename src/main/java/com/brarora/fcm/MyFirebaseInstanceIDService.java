/*
 * On each token refresh, reads the current FCM token and stores it in preferences under
 * BRARORA_DEVICE_TOKEN for later reads.
 */
package com.brarora.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.brarora.core.PrefsHelper;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("TOKEN", "----" + refreshedToken);
        PrefsHelper.put("BRARORA_DEVICE_TOKEN", refreshedToken);
    }
}

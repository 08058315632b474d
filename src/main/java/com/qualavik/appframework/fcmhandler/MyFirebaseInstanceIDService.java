/*
 * Listens for Firebase instance-ID token refreshes and fetches the new token. saveToken then
 * stores it under the "FCMToken" config key and dispatches event 10005 with the token through the
 * shared CommandDispatcher, so other parts of the app can react to the change.
 */
package com.qualavik.appframework.fcmhandler;

import com.qualavik.appframework.animation.AppLog;
import com.qualavik.appframework.animation.PrefStore;
import com.qualavik.appframework.command.CommandDispatcher;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * FCM 발송을 위한 인스턴스 로딩 서비스.
 */

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public MyFirebaseInstanceIDService() {
        if (AppLog.canLog) AppLog.writeLog("MyFirebaseInstanceIDService Created");
    }

    private void saveToken(String token) {
        PrefStore.setConfigString(this, "FCMToken", token);
        CommandDispatcher.getInstance().dispatchEvent(10005, token);
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (AppLog.canLog) AppLog.writeLog("Refreshed token: " + refreshedToken);

        saveToken(refreshedToken);
    }
}

/*
 * Receives Firebase Cloud Messaging callbacks. Each new registration token is saved under
 * DEVICE_TOKEN in the shared preferences, and incoming messages are ignored.
 */
package com.bridera.popwallpaper.Utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "myx";

    @Override
    public void onNewToken(@androidx.annotation.NonNull String token){
        PrefManager.getInstance(MyFirebaseMessagingService.this).setString("DEVICE_TOKEN", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}

// Stand-in for Firebase Cloud Messaging's service base (not served here): a plain Service that
// binds to nothing; onNewToken and onMessageReceived are empty for subclasses to override.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}

// Stand-in for Firebase Cloud Messaging (push service): a plain Service; nothing arrives from
// outside, a test calls onNewToken / onMessageReceived on the built service itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}

package com.quavaren.fleetstar.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.fleetstar.support.Utils;

/**
 * Joins the app to its push service: keeps the token that the trip start posts as GCMId, and
 * raises the over-speed alarm when a message arrives.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Utils.saveGCMToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any action but STOP_NOTIFICATION raises the alarm.
        startService(new Intent(this, NotificationService.class).setAction("OVER_SPEED"));
    }
}

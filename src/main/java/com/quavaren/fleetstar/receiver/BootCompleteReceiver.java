/*
 * Starts NewLocationService on any broadcast it receives, but only while a trip is marked as
 * started. IsTripStarted is read from the private Pref file and counts as false when absent.
 */
package com.quavaren.fleetstar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quavaren.fleetstar.service.NewLocationService;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = context.getSharedPreferences("Pref", Context.MODE_PRIVATE);
        boolean isTripStarted = sp.getBoolean("IsTripStarted", false);
        if (isTripStarted) {
            Intent i = new Intent(context, NewLocationService.class);
            context.startService(i);
        }
    }
}

/*
 * Raises an over-speed alarm: each start command shows a warning, loops an alarm sound and repeats
 * a vibration, and a 10-second timer then silences everything and stops the service. On Lollipop
 * and earlier the warning is PopupActivity started in a new task. On later versions it is an
 * ongoing notification whose Dismiss action sends STOP_NOTIFICATION back to this service.
 * stopAlarm is the single teardown path, used both by Dismiss and by the timer.
 */
package com.quavaren.fleetstar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.activity.PopupActivity;

public class NotificationService extends Service {

    /**
     * The one looping player; playAlarm replaces it and stopAlarm releases it.
     */
    private MediaPlayer mediaPlayer;
    Vibrator vibrator;
    private CountDownTimer countDownTimer;

    private static final String TAG = NotificationService.class.getSimpleName();

    /**
     * Ten seconds, in milliseconds, before a raised alarm silences itself.
     */
    private static final int SELF_STOP_ALARM_TIME = 10*1000;

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart brings no intent and so no alarm to raise.
        if (intent == null) {
            stopSelf();
            return START_STICKY;
        }
        Log.d(TAG, "onStartCommand: getAction : "+intent.getAction());
        // STOP_NOTIFICATION comes from the Dismiss action built in sendNotification. Any other
        // action, or none, raises the alarm.
        if("STOP_NOTIFICATION".equalsIgnoreCase(intent.getAction())){
            stopAlarm();
        }else {
            sendNotification();
            startStopAlarmTimer();
        }
        return START_STICKY;
    }

    private void stopAlarm(){
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int notificationId = 0;
            // Id 0 matches the id sendNotification posts under, so this removes the warning; on
            // the popup path nothing was posted and the cancel has no effect.
            notificationManager.cancel(notificationId);

            if(mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            // Cancels the repeating pattern started in playAlarm. stopSelf then ends the service
            // until the next alarm starts it again.
            vibrator.cancel();
            stopSelf();
        }catch (Exception e){
            Log.e(TAG, "stopAlarm: Exception : "+e.getMessage());
        }
    }

    private void startStopAlarmTimer(){
        // The interval equals the total, so this only fires onFinish after 10 seconds. Each start
        // command replaces the timer of an earlier alarm, so the newest alarm gets its full time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(SELF_STOP_ALARM_TIME, SELF_STOP_ALARM_TIME) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                stopAlarm();
            }
        };
        countDownTimer.start();
    }

    private void sendNotification() {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(this, PopupActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        } else {
            //create intent to stop notification service
            Intent intent = new Intent(this, NotificationService.class);
            intent.setAction("STOP_NOTIFICATION");
            // FLAG_ONE_SHOT lets this Dismiss intent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.app_icon)
                    .setContentTitle("Warning!!!")
                    .setContentText("You are over speeding the vehicle")
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true)
                    .addAction(R.drawable.close_popup_icon, "Dismiss", pendingIntent);

            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int notificationId = 0;
            notificationManager.notify(notificationId, notificationBuilder.build());
        }


        playAlarm();
    }

    private void playAlarm() {

        // Points at the app's raw alarm sound by its resource id.
        Uri alarmUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alarm);
        // An alarm still ringing is released first, so only one player loops at a time.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(this, alarmUri);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();

        //Code to vibrate phone
        long[] vibratePattern = {
                0,
                500,
                1000
        };
        // The pattern waits 0 ms, vibrates 500 ms and pauses 1000 ms. Repeat index 0 restarts it
        // from the beginning until stopAlarm calls vibrator.cancel.
        vibrator.vibrate(vibratePattern, 0);
    }
}

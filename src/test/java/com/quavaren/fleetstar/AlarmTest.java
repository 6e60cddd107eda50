/*
 * Robolectric tests of the over-speed alarm, from pushed message to popup. push delivers an empty
 * RemoteMessage to PushMessagingService and returns the service start it asked for. pushMessage
 * starts NotificationService with that intent as start id 1. The tests then read the notification,
 * the shadow vibrator and the latest MediaPlayer kept by the @Before listener. Timeouts are
 * checked by idling the main looper 9 s, when the alarm must still run, and then 1 s more.
 */
package com.quavaren.fleetstar;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.fleetstar.activity.PopupActivity;
import com.quavaren.fleetstar.service.NotificationService;
import com.quavaren.fleetstar.service.PushMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The over-speed alarm and its popup. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends AppTest {

    /**
     * Each player the app creates replaces the last one here, so after a second alarm this is the
     * new player.
     */
    private MediaPlayer player;

    @Before
    public void alarmSound() {
        // Registers the alarm resource with the shadow player as 3000 ms long and ready at once;
        // under Robolectric a source with no registered info cannot be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName()
                + "/" + R.raw.alarm)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    /** The alarm notifies, rings in a loop and vibrates until Dismiss, or for 10 s. */
    @Test
    public void overSpeedAlarmStopsOnDismissOrAfterTenSeconds() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ServiceController<NotificationService> c = pushMessage();
        // The alarm notification is looked up under id 0.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Warning!!!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You are over speeding the vehicle", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Dismiss", n.actions[0].title);
        assertTrue(player.isPlaying() && player.isLooping() && shadowOf(vibrator).isVibrating());
        // Sending the Dismiss action's intent only records a service start; the next line hands
        // that start to the running service as start id 2, which must clear the notification,
        // sound and vibration and stop the service.
        n.actions[0].actionIntent.send();
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertNull(shadowOf(nm).getNotification(0));
        assertFalse(player.isPlaying() || shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        c = pushMessage();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(player.isPlaying() && shadowOf(vibrator).isVibrating());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(nm).getNotification(0));
        assertFalse(player.isPlaying() || shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    /** Rule: a second alarm while the first rings takes its place; a restart of the service with no intent raises none. */
    @Test
    public void secondAlarmReplacesTheFirstAndARestartRaisesNone() {
        ServiceController<NotificationService> c = pushMessage();
        MediaPlayer first = player;
        // A second message reaches the running service as start id 2 while the first player still
        // plays.
        c.withIntent(push()).startCommand(0, 2);
        // The first player must be released, in the END state, not left running beside the new
        // one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(player != first && player.isPlaying());

        // A service created without a start intent and given a null intent, as the system does on
        // a sticky restart, must stop itself without ringing.
        NotificationService restarted = Robolectric.buildService(NotificationService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    /** A message handed to the push receiver, as the push service does; the start of the alarm service that it asks for. */
    private Intent push() {
        // The receiver ignores the message content, so an empty RemoteMessage is enough.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The alarm service, started by a pushed message. */
    private ServiceController<NotificationService> pushMessage() {
        // Flags 0 and start id 1, the service's first start.
        return Robolectric.buildService(NotificationService.class, push()).create().startCommand(0, 1);
    }

    /** The popup shows the warning and closes on Dismiss or after 10 s, not on Back. */
    @Test
    public void popupClosesOnDismissOrAfterTenSeconds() {
        // setup runs create, start and resume, so the popup's views are shown.
        PopupActivity a = Robolectric.buildActivity(PopupActivity.class).setup().get();
        String screen = screenText(a.getWindow().getDecorView());
        assertTrue(screen.contains("You are over speeding the vehicle"));
        assertTrue(screen.contains("Dismiss"));
        // Back is ignored: the popup stays until Dismiss or the timeout.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btn_yes).performClick();
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(PopupActivity.class).setup().get();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse(a.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }
}

/*
 * Drives the two tracking services and the boot receiver under Robolectric, and checks what
 * reaches the server and the system. The Geo shadow replaces Geocoder for every test here. Its
 * static fields carry the address to return, and the thread that asked, between startTrip, the
 * services and the assertions. Fixes built by fix reach a service through its own callbacks or
 * through the shadow LocationManager. The TrackVehicleLocation bodies, broadcasts and self-stops
 * that follow are read back, and main-looper time is moved on by hand to reach the trip's end plus
 * buffer.
 */
package com.quavaren.fleetstar;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quavaren.fleetstar.service.LocationService;
import com.quavaren.fleetstar.service.NewLocationService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tracking by NewLocationService and LocationService, and its restart after a reboot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackingTest.Geo.class)
public class TrackingTest extends AppTest {

    /** The device's geocoder: it finds {@link #address}, or nothing while that is null, and notes the thread that asks. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Static, so the geocoder instances the services make and the test share one value; each
         * test that relies on it sets it first, as startTrip does.
         */
        static Address address;
        /**
         * Overwritten on every lookup, so after a post it shows whether geocoding ran off the main
         * thread.
         */
        static Thread thread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            thread = Thread.currentThread();
            // The max argument is ignored: at most one address comes back, and an empty list
            // rather than null when none is set.
            return address == null ? new ArrayList<>() : Collections.singletonList(address);
        }
    }

    /** Starts trip 501 with an address for the geocoder to find; returns the trip. */
    private JSONObject startTrip() throws Exception {
        // Cleared first so a thread left by an earlier test cannot satisfy the off-main-thread
        // checks.
        Geo.thread = null;
        Geo.address = new Address(Locale.getDefault());
        Geo.address.setAddressLine(0, "Outer Ring Road");
        Geo.address.setSubLocality("Marathahalli");
        return startTrip(VEHICLE);
    }

    /**
     * Every fix sits at longitude 77.7 with a speed of 10 m/s, and seconds moves its time from a
     * fixed base so tests can order fixes. An accuracy of 0 or less leaves the fix with no
     * accuracy at all, which the last isBetterLocation step relies on.
     */
    private static Location fix(String provider, double lat, float accuracy, long seconds) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(77.7);
        l.setSpeed(10);
        l.setTime(1700000000000L + seconds * 1000);
        if (accuracy > 0) l.setAccuracy(accuracy);
        return l;
    }

    /** The fix is posted every 5 s with address, speed, vehicle and time until end + buffer. */
    @Test
    public void newLocationServicePostsTheFixUntilEndPlusBuffer() throws Exception {
        JSONObject trip = startTrip();
        // The trip's expected end and buffer go in as the same extras MasterActivity passes when
        // it starts the service.
        ServiceController<NewLocationService> c = Robolectric.buildService(NewLocationService.class,
                new Intent(app, NewLocationService.class).putExtra("master_activity_exp_end_time", trip.getString("dtmExpectedEndTime"))
                        .putExtra("master_activity_end_trip_buffer_time", trip.getInt("BufferTime"))).create().startCommand(0, 1);
        NewLocationService s = c.get();
        // The service must already be in the foreground with this title once the start command has
        // run.
        assertEquals("Fleet star vehicle tracking", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // onConnected gets null, and the fix is handed in directly rather than through a location
        // client.
        s.onConnected(null);
        s.onLocationChanged(fix("fused", 12.95, 5, 0));
        // Waiting for one post and then two shows that posting repeats on its own after a single
        // fix; the second body is read so the check is on a repeat.
        waitUntil(() -> posted("TrackVehicleLocation").length() == 1);
        waitUntil(() -> posted("TrackVehicleLocation").length() == 2);
        JSONObject body = posted("TrackVehicleLocation").getJSONObject(1);
        assertEquals("12.95", body.getString("vcrVehicleLat"));
        assertEquals("Outer Ring Road, Marathahalli", body.getString("vcrVehicleLocation"));
        // The fix's 10 m/s is sent in km/h: 10 × 3.6 = 36.0.
        assertEquals("36.0", body.getString("vcrVehicleSpeed"));
        assertEquals(VEHICLE, body.getString("vcrRTONumber"));
        assertEquals("501", body.getString("intRosterId"));
        // The GPS time is the fix's own time, not the time of posting, formatted in the test's
        // default locale and time zone.
        assertEquals(new SimpleDateFormat("MMM dd yyyy HH:mm:ss").format(new Date(1700000000000L)), body.getString("vcrGPSDateTime"));
        // Geocoding must happen off the main thread; the shadow recorded which thread asked.
        assertNotSame(Looper.getMainLooper().getThread(), Geo.thread);
        // With no speed from the fix, the speed from the last two fixes is sent: 56 m in 5 s.
        Location still = fix("fused", 12.9505, 5, 5);
        still.setSpeed(0);
        s.onLocationChanged(still);
        // 0.0005 degrees of latitude is about 55.6 m, or about 11.1 m/s over 5 s; times 3.6 that
        // is about 40, sent as a whole number.
        waitUntil(() -> posted("TrackVehicleLocation").toString().contains("\"vcrVehicleSpeed\":\"40\""));
        // 89 minutes on the main looper's clock must not stop the service and 2 more must, so end
        // plus buffer falls between 89 and 91 minutes on.
        ShadowLooper.idleMainLooper(89, TimeUnit.MINUTES);
        assertFalse(shadowOf(s).isStoppedBySelf());
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped());
        c.destroy();
    }

    /** Rule: STOP_LOCATION_SERVICE stops tracking; so does a server time already past the stored end + buffer, at the first answer. */
    @Test
    public void newLocationServiceStops() throws Exception {
        startTrip();
        // The second start command carries the stop action, and the service must stop itself and
        // leave the foreground without any fix.
        ServiceController<NewLocationService> c = Robolectric.buildService(NewLocationService.class).create().startCommand(0, 1)
                .withIntent(new Intent(app, NewLocationService.class).setAction("STOP_LOCATION_SERVICE")).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        c.destroy();
        // With no extras the service can take the end time only from preferences, and this one
        // lies far before any server time, so the first answer stops it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("master_activity_exp_end_time_prefs", "2020-01-01T08:00:00").commit();
        c = Robolectric.buildService(NewLocationService.class).create().startCommand(0, 1);
        NewLocationService s = c.get();
        s.onConnected(null);
        s.onLocationChanged(fix("fused", 12.95, 5, 0));
        waitUntil(() -> shadowOf(s).isStoppedBySelf());
        c.destroy();
    }

    /** The better of the GPS and network fixes is broadcast and posted, also when no address is found. */
    @Test
    public void locationServiceBroadcastsAndPostsTheBetterFix() throws Exception {
        startTrip();
        // With no address found the post must still go out, with an empty location.
        Geo.address = null;
        // This first service has no location permission and is only destroyed; it must get through
        // create, start and destroy without throwing.
        ServiceController<LocationService> c = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // As the system does once the driver has accepted the login form's request for location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        c.destroy();
        // Started twice, yet after destroy no listener may be left, so a repeated start must not
        // leave a second registration behind.
        c = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).startCommand(0, 2);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix("gps", 12.95, 5, 0));
        // The network fix is 5 s newer but 500 m against 5 m, so it is refused and only the GPS
        // fix is broadcast.
        shadowOf(lm).simulateLocation(fix("network", 12.99, 500, 5));
        // Runs the pending main-looper work, where the listener callbacks land, before the
        // broadcasts are counted.
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(LocationService.BROADCAST_ACTION, sent.get(0).getAction());
        assertEquals("gps", sent.get(0).getStringExtra("Provider"));
        waitUntil(() -> posted("TrackVehicleLocation").length() >= 1);
        JSONObject body = posted("TrackVehicleLocation").getJSONObject(0);
        assertEquals("12.95", body.getString("vcrVehicleLat"));
        assertEquals("36.0", body.getString("vcrVehicleSpeed"));
        assertEquals(VEHICLE, body.getString("vcrRTONumber"));
        // optString gives an empty string both for an empty value and for a missing key, so either
        // passes.
        assertEquals("", body.optString("vcrVehicleLocation"));
        assertNotSame(Looper.getMainLooper().getThread(), Geo.thread);
        c.destroy();
        // Destroying the service must remove its location listener from the LocationManager.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /** Rule: isBetterLocation's branches, through the fixes LocationService's listener gets. */
    @Test
    public void locationServiceKeepsOnlyBetterFixes() {
        // As the system does once the driver has accepted the login form's request for location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ServiceController<LocationService> c = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        LocationService s = c.get();
        // Each row gives provider, accuracy in metres, seconds after the base time, and whether
        // the fix replaces the kept best. Traced: 300 m network loses to 10 m GPS; GPS 10 s newer
        // at 150 m wins; network 5 s newer at 200 m loses; an older network fix at 100 m wins; a
        // network fix 12 s newer at the same 100 m wins; a fix 121 s older loses even at 1 m; one
        // 121 s newer wins at 900 m; 1200 m loses; GPS with no accuracy, 9 s newer, loses.
        Object[][] steps = {{"gps", 10, 0, true}, {"network", 300, 5, false}, {"gps", 150, 10, true}, {"network", 200, 15, false},
                {"network", 100, 8, true}, {"network", 100, 20, true}, {"gps", 1, -101, false}, {"network", 900, 141, true},
                {"network", 1200, 145, false}, {"gps", 0, 150, false}};
        for (Object[] step : steps) {
            // before is read first so a refused fix can be checked to leave the same object in
            // place.
            Location before = s.previousBestLocation, loc = fix((String) step[0], 12.95, (int) step[1], (int) step[2]);
            s.listener.onLocationChanged(loc);
            // The message names the step, and assertSame compares identity, so a copy of the fix
            // would fail.
            assertSame(step[0] + " " + step[1] + " " + step[2], (boolean) step[3] ? loc : before, s.previousBestLocation);
        }
        c.destroy();
    }

    /** After a reboot, tracking starts again only while a trip is started. */
    @Test
    public void bootRestartsTrackingOnlyInAStartedTrip() {
        // Without a started trip the boot broadcast must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        // setTripStarted is the only change between the two broadcasts.
        setTripStarted(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(NewLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

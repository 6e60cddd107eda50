/*
 * Opens a started trip in MasterActivity and checks the map fragment, Back, and logging out after
 * the trip ends. The map is swapped into content_frame and its stops become osmdroid markers. The
 * analytics screen and event lists are read from counts taken beforehand, so earlier entries don't
 * matter.
 */
package com.quavaren.fleetstar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavaren.fleetstar.activity.LoginActivity;
import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.fragment.MapViewFragment;
import com.quavaren.fleetstar.fragment.TripViewFragment;
import com.quavaren.fleetstar.support.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip screen: map (16), Back (22), action bar logout (21) and analytics (25). */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {

    /**
     * Idles the main looper so pending fragment transactions are committed before content_frame is
     * looked up.
     */
    private static Fragment shown(MasterActivity a) {
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Collects the titles of the map's overlays, casting each one to Marker, in overlay order. The
     * list is empty while the trip list is showing.
     */
    private static List<String> markers(MasterActivity a) {
        List<String> titles = new ArrayList<>();
        if (shown(a) instanceof MapViewFragment) {
            for (Overlay o : ((MapView) shown(a).getView()).getOverlays()) titles.add(((Marker) o).getTitle());
        }
        return titles;
    }

    @Test
    public void mapShowsTheStopsAndBackReturnsToTheTripList() throws Exception {
        MasterActivity a = openTrip(VEHICLE, null);
        List<String> screens = FirebaseAnalytics.getInstance(app).screens;
        // This count is taken before the click, so screens.get(seen) is the first screen reported
        // after it.
        int seen = screens.size();
        a.findViewById(R.id.mapview).performClick();
        List<String> stops = Arrays.asList("Indiranagar 100 Feet Road", "Marathahalli Bridge", "Brookefield Mall", "Whitefield");
        // Waits until the markers are exactly these four stops, in this order.
        waitUntil(() -> markers(a).equals(stops));
        assertEquals(MapViewFragment.class.getName(), screens.get(seen));
        assertEquals("501", posted("GetMapData").getJSONObject(0).getString("intRosterId"));
        a.onBackPressed();
        assertTrue(shown(a) instanceof TripViewFragment);
        a.onBackPressed();
        // A second Back, on the trip list, asks before exiting, and No keeps the list showing.
        assertEquals("Exit from Fleet Star?", dialogMessage());
        click(R.id.no);
        assertTrue(shown(a) instanceof TripViewFragment);
        a.findViewById(R.id.mapview).performClick();
        assertEquals(stops, markers(a));
        // Reopening the map shows the same markers, while GetMapData has still been posted only
        // once.
        assertEquals(1, posted("GetMapData").length());
    }

    @Test
    public void mapNeedsAConnection() throws Exception {
        MasterActivity a = openTrip(VEHICLE, null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without a network the map does not open; the trip list stays and a toast explains why.
        a.findViewById(R.id.mapview).performClick();
        assertTrue(shown(a) instanceof TripViewFragment);
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    /** Once the trip has ended, settings and the action bar's Logout log out, and the click is recorded. */
    @Test
    public void logOutAfterTheTripEndsClearsTheSessionAndIsRecorded() throws Exception {
        MasterActivity a = openTripOfOneAbsent();
        // The trip is ended and the success dialog closed first, after which settings and Logout
        // are active.
        a.findViewById(R.id.submit).performClick();
        click(R.id.yes);
        waitUntil(() -> "Employees' attendance marked successfully".equals(dialogMessage()));
        click(R.id.close);
        View bar = a.getSupportActionBar().getCustomView();
        // The settings image opens the same log-out question, and No dismisses it.
        bar.findViewById(R.id.setting_img).performClick();
        assertEquals("Do you want to log out?", dialogMessage());
        click(R.id.no);
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(app);
        // This baseline means only events from the Logout click are compared.
        int events = fa.events.size();
        bar.findViewById(R.id.logout).performClick();
        assertEquals("Do you want to log out?", dialogMessage());
        click(R.id.yes);
        assertFalse(new SessionManager(app).isLoggedIn());
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("select_content"), fa.events.subList(events, fa.events.size()));
        Bundle b = fa.eventParams.get(events);
        // The one select_content event carries CATEGORY, ACTION and EVENT_NAME, which are joined
        // here with spaces.
        assertEquals("button click log out", b.getString("CATEGORY") + " " + b.getString("ACTION") + " " + b.getString("EVENT_NAME"));
    }
}

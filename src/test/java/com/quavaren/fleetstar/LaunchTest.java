/*
 * Builds LoginActivity the way a launch does and checks where it goes. Without a session it stays,
 * shows the form and requests permissions. With a session it finishes and starts UpcomingTrips, or
 * MasterActivity once a trip is marked as started.
 */
package com.quavaren.fleetstar;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.quavaren.fleetstar.activity.LoginActivity;
import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.activity.UpcomingTrips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher. Run alone, it is the README's start command and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void notLoggedInShowsTheLoginForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String screen = screenText(activity.getWindow().getDecorView());
        // Prints the visible text under the activity's class name.
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----\n" + screen);
        assertTrue(activity.findViewById(R.id.vehicle_no) instanceof EditText);
        assertTrue(screen.contains("Login"));
        assertTrue(screen.contains("Register your vehicle"));
        // assertArrayEquals also checks the order of the three requested permissions.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void loggedInOpensUpcomingTripsOrTheStartedTrip() {
        login(VEHICLE);
        assertEquals(UpcomingTrips.class.getName(), launchedActivity());
        setTripStarted(true);
        assertEquals(MasterActivity.class.getName(), launchedActivity());
    }

    /**
     * Builds a new LoginActivity, which must finish at once, and returns the class of the activity
     * it started. getNextStartedActivity removes that intent from the queue, so each call reads
     * only its own launch.
     */
    private String launchedActivity() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}

/*
 * Types a vehicle number into LoginActivity and checks both outcomes of the login button. An empty
 * field is refused, with nothing stored or started. A number is stored, opens a session and moves
 * on to UpcomingTrips.
 */
package com.quavaren.fleetstar;

import android.preference.PreferenceManager;
import android.widget.EditText;

import com.quavaren.fleetstar.activity.LoginActivity;
import com.quavaren.fleetstar.activity.UpcomingTrips;
import com.quavaren.fleetstar.support.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Logging in with a vehicle number. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void vehicleNumberLogsInAndOpensUpcomingTrips() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The form opens the system's permission request first (LaunchTest checks what it asks for).
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        EditText number = activity.findViewById(R.id.vehicle_no);
        // The field is still empty here, so this click must be refused.
        activity.findViewById(R.id.login).performClick();
        assertEquals("Please enter vehicle number", number.getError().toString());
        assertFalse(activity.isFinishing());
        // The permission intent was already taken above, so any further activity start would show
        // up here.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new SessionManager(app).isLoggedIn());

        // The spaces around the number are trimmed before it is stored in both places.
        number.setText(" " + VEHICLE + " ");
        activity.findViewById(R.id.login).performClick();
        assertEquals(VEHICLE, PreferenceManager.getDefaultSharedPreferences(app).getString("loginVehicleNo", null));
        assertTrue(new SessionManager(app).isLoggedIn());
        // The session keeps the same trimmed number under KEY_VEHICLE_NO.
        assertEquals(VEHICLE, new SessionManager(app).getUserDetails().get(SessionManager.KEY_VEHICLE_NO));
        assertEquals(UpcomingTrips.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

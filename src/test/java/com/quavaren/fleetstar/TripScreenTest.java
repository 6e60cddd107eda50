/*
 * Opens MasterActivity on trip data and checks the trip screen, the start of NewLocationService,
 * and how the screen reacts to roster changes made through admin calls. The end-plus-buffer rule
 * is exercised by launching the activity with extras or, without them, on stored preferences, then
 * reading the next started service. Robolectric's getNextStartedService removes the intent it
 * returns, so each check sees only the starts since the one before.
 */
package com.quavaren.fleetstar;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.activity.UpcomingTrips;
import com.quavaren.fleetstar.service.NewLocationService;
import com.quavaren.fleetstar.support.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip screen, and MasterActivity's end-plus-buffer rule. */
@RunWith(RobolectricTestRunner.class)
public class TripScreenTest extends AppTest {

    @Test
    public void tripScreenGroupsTheRosterByStopAndReopensOffline() throws Exception {
        // Opening the trip must start the tracking service at once.
        MasterActivity m = openTrip(VEHICLE, null);
        assertEquals(NewLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ExpandableListView list = m.findViewById(R.id.expandableListView);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        StringBuilder rows = new StringBuilder();
        // Each group view is a stop and its children are the employees at that stop; their texts
        // are joined in list order.
        for (int g = 0; g < a.getGroupCount(); g++) {
            rows.append(screenText(a.getGroupView(g, true, null, list)));
            for (int c = 0; c < a.getChildrenCount(g); c++) rows.append(screenText(a.getChildView(g, c, false, null, list)));
        }
        // (?s) lets .* cross line breaks, so only the order of stops and employees is fixed, not
        // any other text between them.
        assertTrue(rows.toString().matches("(?s)Indiranagar 100 Feet Road\n.*Ravi Kumar\n.*Marathahalli Bridge\n.*Priya Sharma\n.*Anjali Rao\n"
                + ".*Brookefield Mall\n.*Suresh Reddy\n.*Whitefield Office\n.*"));
        // Every employee of the trip starts unmarked, numbered in pickup order with their code.
        assertEquals("[1. Ravi Kumar (E101), 2. Priya Sharma (E102), 3. Anjali Rao (E103), 4. Suresh Reddy (E104)]",
                new DatabaseHelper(app).getUnmarkedEmployees().toString());
        // With no active network the reopened screen must still show all four stops, and
        // attendance data must have been fetched only once, by the first open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list = Robolectric.buildActivity(MasterActivity.class).setup().get().findViewById(R.id.expandableListView);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, posted("GetAttendanceData").length());
    }

    /** The service starts only while the expected end plus buffer lies after the server time, from the extras or else the preferences. */
    @Test
    public void serviceStartsOnlyBeforeEndPlusBuffer() {
        // End 09:40 plus a 30-minute buffer gives 10:10; a server time of 10:09:59 is before it,
        // so the service starts and is passed the end time.
        Intent trip = new Intent(app, MasterActivity.class).putExtra("master_activity_current_server_time", "2024-05-01T10:09:59")
                .putExtra("master_activity_exp_end_time", "2024-05-01T09:40:00").putExtra("master_activity_end_trip_buffer_time", 30);
        Robolectric.buildActivity(MasterActivity.class, trip).setup();
        assertEquals("2024-05-01T09:40:00", shadowOf(app).getNextStartedService().getStringExtra("master_activity_exp_end_time"));
        // A server time of exactly 10:10:00 is not before end plus buffer, so nothing starts.
        Robolectric.buildActivity(MasterActivity.class, trip.putExtra("master_activity_current_server_time", "2024-05-01T10:10:00")).setup();
        assertNull(shadowOf(app).getNextStartedService());
        // Without extras the activity reads the stored values: 09:40 plus 30 is 10:10, after
        // 10:00, so the service starts and carries the buffer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("master_activity_current_server_time_prefs", "2024-05-01T10:00:00")
                .putString("master_activity_exp_end_time_prefs", "2024-05-01T09:40:00").putInt("master_activity_end_trip_buffer_time_prefs", 30).commit();
        Robolectric.buildActivity(MasterActivity.class).setup();
        assertEquals(30, shadowOf(app).getNextStartedService().getIntExtra("master_activity_end_trip_buffer_time", 0));
        // A 20-minute buffer gives 10:00, equal to the server time, so nothing starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("master_activity_end_trip_buffer_time_prefs", 20).commit();
        Robolectric.buildActivity(MasterActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void adminCancelledTripEndsItOnTheDevice() throws Exception {
        // The roster change passed to openTrip moves the trip to another vehicle, which the screen
        // reports as a cancellation.
        MasterActivity m = openTrip(VEHICLE, "{\"RosterId\":\"501\",\"action\":\"assignVehicle\",\"VehicleNo\":\"KA05CD5678\"}");
        assertEquals("Admin has cancelled this trip. Please contact admin for any queries", dialogMessage());
        // Confirming must clear the trip-started flag, close the screen and go back to the
        // upcoming trips.
        click(R.id.ok);
        assertFalse(app.getSharedPreferences("Pref", 0).getBoolean("IsTripStarted", true));
        assertTrue(m.isFinishing());
        assertEquals(UpcomingTrips.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationPostAfterARosterChangeReloadsTheTrip() throws Exception {
        MasterActivity m = openTrip(VEHICLE, null);
        // Adds a fifth employee at the third stop on the server only; the device learns of it
        // through the next location post.
        admin("POST", "/admin/roster", "{\"RosterId\":\"501\",\"action\":\"addEmployee\",\"employee\":{\"EmpCode\":\"E109\","
                + "\"Name\":\"Nikhil Das\",\"Gender\":1,\"ContactNo\":\"9811100109\",\"RstEmpId\":\"7010\",\"stop\":\"Brookefield Mall\"}}");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<NewLocationService> service = Robolectric.buildService(NewLocationService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.64);
        // The fix is handed in before onConnected, and the post that follows must bring up the
        // trip-updated dialog.
        service.get().onLocationChanged(fix);
        service.get().onConnected(null);
        waitUntil(() -> "Your trip has been updated. Please check the changes and proceed".equals(dialogMessage()));
        service.destroy();
        click(R.id.ok);
        // Confirming reloads the trip: the new employee must be stored, and the third stop, index
        // 2, must list two employees instead of one.
        waitUntil(() -> new DatabaseHelper(app).isEmpIdExists("E109"));
        ExpandableListView list = m.findViewById(R.id.expandableListView);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(2));
    }
}

/*
 * Drives MasterActivity's Submit button through the end of a trip. Unmarked employees are listed
 * and then marked, the attendance is posted, the trip is closed, and the app returns to
 * UpcomingTrips. A second case opens the trip screen offline. A third has an admin call empty the
 * roster before Submit.
 */
package com.quavaren.fleetstar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.activity.UpcomingTrips;
import com.quavaren.fleetstar.support.DatabaseHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ending the trip with Submit. */
@RunWith(RobolectricTestRunner.class)
public class EndTripTest extends AppTest {

    @Test
    public void submitSavesTheAttendanceAndEndsTheTrip() throws Exception {
        MasterActivity m = openTrip(VEHICLE, null);
        ExpandableListView list = m.findViewById(R.id.expandableListView);
        // With nobody marked, the first Submit lists all four employees as unmarked, numbered from
        // 1, instead of ending the trip.
        m.findViewById(R.id.submit).performClick();
        ListView unmarked = ShadowDialog.getLatestDialog().findViewById(R.id.empListview);
        assertEquals(4, unmarked.getAdapter().getCount());
        assertEquals("1. Ravi Kumar (E101)", unmarked.getAdapter().getItem(0));
        click(R.id.yes);
        DatabaseHelper db = new DatabaseHelper(app);
        // Marks the first employee of the first group absent. After the confirmation, the local
        // table holds "0" for E101.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.absent).performClick();
        click(R.id.yes);
        waitUntil(() -> "0".equals(db.getEmpStatus("E101")));
        markPresentByTypedCode("E102", "E103", "E104");
        // With all four employees marked, Submit now asks to end the trip.
        m.findViewById(R.id.submit).performClick();
        assertEquals("Are you sure you want to end this trip? You will not be able to update the attendance once you end the trip", dialogMessage());
        click(R.id.yes);
        waitUntil(() -> "Employees' attendance marked successfully".equals(dialogMessage()));
        // attendancedata is itself a JSON string holding one row per employee, so it has to be
        // parsed a second time.
        JSONArray rows = new JSONArray(posted("SaveAttendance").getJSONObject(0).getString("attendancedata"));
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) sent.append(rows.getJSONObject(i).getString("EmpCode")).append(rows.getJSONObject(i).getString("AttendanceStatus"));
        // The string is each row's code followed by its status, in order. E101 is absent as 0, and
        // the three typed codes are present as 1.
        assertEquals("E1010E1021E1031E1041", sent.toString());
        // Saving detaches the list's adapter, and the action bar's logout and settings become
        // usable again.
        assertNull(list.getExpandableListAdapter());
        assertTrue(m.getSupportActionBar().getCustomView().findViewById(R.id.logout).isEnabled());
        assertTrue(m.getSupportActionBar().getCustomView().findViewById(R.id.setting_img).hasOnClickListeners());
        // OK on the success dialog leads to a second StartEndTrip post, carrying startEnd "0", and
        // the activity finishes.
        click(R.id.ok);
        waitUntil(m::isFinishing);
        assertEquals("0", posted("StartEndTrip").getJSONObject(1).getString("startEnd"));
        assertEquals("Completed", roster("501").getString("Status"));
        // The default of true makes a missing key fail, so the flag must actually be stored as
        // false.
        assertFalse(app.getSharedPreferences("Pref", 0).getBoolean("IsTripStarted", true));
        assertEquals(UpcomingTrips.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rule: Submit on a trip screen opened offline with nothing saved asks to end the trip. */
    @Test
    public void submitBeforeTheListLoadsAsksToEndTheTrip() throws Exception {
        startTrip(VEHICLE);
        // The active network is cleared before the activity is built, so the screen opens without
        // a connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MasterActivity m = Robolectric.buildActivity(MasterActivity.class).setup().get();
        m.findViewById(R.id.submit).performClick();
        assertEquals("Are you sure you want to end this trip? You will not be able to update the attendance once you end the trip", dialogMessage());
    }

    @Test
    public void rosterEmptiedByAdminReturnsToUpcomingTrips() throws Exception {
        MasterActivity m = openTripOfOneAbsent();
        // Asks the admin endpoint to remove E101 from roster 501 before Submit is pressed.
        admin("POST", "/admin/roster", "{\"RosterId\":\"501\",\"action\":\"removeEmployee\",\"EmpCode\":\"E101\"}");
        m.findViewById(R.id.submit).performClick();
        click(R.id.yes);
        // Submit then finishes the activity and clears the started flag, the same exit as a normal
        // end of trip.
        waitUntil(m::isFinishing);
        assertFalse(app.getSharedPreferences("Pref", 0).getBoolean("IsTripStarted", true));
        assertEquals(UpcomingTrips.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

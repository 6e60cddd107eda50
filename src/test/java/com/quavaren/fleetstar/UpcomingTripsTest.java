/*
 * Logs a vehicle in, opens UpcomingTrips and checks the trip rows, the refresh button, the empty
 * and error states, and starting a trip through its confirmation dialog. open keeps the activity
 * and its list in fields that the other helpers read, so it must run before them. Trip states are
 * changed on the server through admin calls and the refresh button is then pressed. A start is
 * checked against what is stored, what is posted to StartEndTrip and the server's roster.
 */
package com.quavaren.fleetstar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.activity.UpcomingTrips;
import com.quavaren.fleetstar.service.PushMessagingService;
import com.quavaren.fleetstar.support.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The vehicle's upcoming trips, and starting one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class UpcomingTripsTest extends AppTest {

    /**
     * Set by open and replaced each time it runs, so after a second open the helpers read the new
     * screen.
     */
    private UpcomingTrips activity;
    private ListView list;

    /** Logs the vehicle in and opens its trips, waiting for the answer when rows are expected. */
    private void open(String vehicle, int rows) throws Exception {
        login(vehicle);
        activity = Robolectric.buildActivity(UpcomingTrips.class).setup().get();
        list = activity.findViewById(R.id.listView2);
        // ListView makes child views only for rows that are laid out, so the count depends on the
        // tall screen set for the class. With 0 rows expected the caller waits for its own
        // condition.
        if (rows > 0) waitUntil(() -> list.getChildCount() == rows);
    }

    private String text(int row, int id) {
        // Works only on rows already laid out; getChildAt gives null for any other.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Presses the first trip's Start, then Yes in the confirmation. */
    private void startRow0() {
        // Start must be enabled before it is pressed, so this only suits a row whose trip may
        // start.
        View start = list.getChildAt(0).findViewById(R.id.start_trip);
        assertTrue(start.isEnabled());
        start.performClick();
        assertEquals("Start Trip?", dialogMessage());
        click(R.id.yes);
    }

    /**
     * Sets the two providers that the start-trip check reads.
     */
    private void providers(boolean gps, boolean network) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    @Test
    public void tripsAreListedAndRefreshed() throws Exception {
        open(VEHICLE, 2);
        JSONObject r = roster("501");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The first row shows route and area, shift time, start date and time, driver and phone,
        // status and the Start label, one per line; times are formatted from the roster's ISO
        // values in English.
        assertEquals("WFD-P-71 Indiranagar\n" + new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(iso.parse(r.getString("Shift")))
                + "\n" + new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(iso.parse(r.getString("Start")))
                + "\nRamesh Gowda \n9876543210\nUpcoming\nStart\n", screenText(list.getChildAt(0)));
        assertTrue(list.getChildAt(0).findViewById(R.id.start_trip).isEnabled());
        // The second trip is not yet due, so its Start is disabled.
        assertEquals("Future trip", text(1, R.id.trip_status));
        assertFalse(list.getChildAt(1).findViewById(R.id.start_trip).isEnabled());

        // Marking the trip started on the server and refreshing must show Started and disable
        // Start.
        admin("POST", "/Mservice.svc/StartEndTrip", "{\"startEnd\":\"1\",\"intRosterId\":\"501\"}");
        activity.getSupportActionBar().getCustomView().findViewById(R.id.refresh).performClick();
        waitUntil(() -> text(0, R.id.trip_status).equals("Started"));
        assertFalse(list.getChildAt(0).findViewById(R.id.start_trip).isEnabled());
    }

    @Test
    public void noTripsShowTheEmptyViewAndAFailedRequestTheError() throws Exception {
        // A vehicle with no trips gives open nothing to wait for, so the empty view is awaited
        // here.
        open("KA03EF9012", 0);
        waitUntil(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        open(VEHICLE, 2);
        for (String roster : new String[]{"501", "502"}) {
            // Moving both trips to another vehicle empties this vehicle's list on refresh.
            admin("POST", "/admin/roster", "{\"RosterId\":\"" + roster + "\",\"action\":\"assignVehicle\",\"VehicleNo\":\"KA05CD5678\"}");
        }
        activity.getSupportActionBar().getCustomView().findViewById(R.id.refresh).performClick();
        waitUntil(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        int closed;
        // Binding port 0 takes a free port, and closing it at once leaves a port where connections
        // are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // HttpURLConnection routes plain HTTP through these properties, and an empty nonProxyHosts
        // stops local hosts from bypassing the proxy, so the refresh request fails and the error
        // toast shows.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closed));
        System.setProperty("http.nonProxyHosts", "");
        try {
            activity.getSupportActionBar().getCustomView().findViewById(R.id.refresh).performClick();
            waitUntil(() -> activity.getString(R.string.error_message_03).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    public void startingATripOpensTheTripScreen() throws Exception {
        // The push token is handed to the service first so that starting the trip can send it.
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("push-token-1");
        open(VEHICLE, 2);
        JSONObject r = roster("501");
        startRow0();
        // The list screen closes once the start is accepted, and opens the trip screen.
        waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
        // The trip screen gets the roster's start and end, the 30-minute buffer and the server
        // time, and the same trip data is kept in preferences for later starts without extras.
        assertEquals(r.getString("Start"), next.getStringExtra("master_activity_exp_start_time"));
        assertEquals(r.getString("End"), next.getStringExtra("master_activity_exp_end_time"));
        assertEquals(30, next.getIntExtra("master_activity_end_trip_buffer_time", 0));
        assertNotNull(next.getStringExtra("master_activity_current_server_time"));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("501 71 901 " + r.getString("Start") + " " + r.getString("End") + " 30", sp.getString("rosterId", null) + " "
                + sp.getString("routeId", null) + " " + sp.getString("vehicleId", null) + " " + sp.getString("master_activity_exp_start_time_prefs", null)
                + " " + sp.getString("master_activity_exp_end_time_prefs", null) + " " + sp.getInt("master_activity_end_trip_buffer_time_prefs", 0));
        assertTrue(new SessionManager(app).isTripStarted());
        // startEnd 1 marks a start; the body carries the roster, route and vehicle ids and the
        // vehicle number.
        JSONObject body = posted("StartEndTrip").getJSONObject(0);
        assertEquals("1 501 71 901 " + VEHICLE, body.getString("startEnd") + " " + body.getString("intRosterId") + " "
                + body.getString("intRouteId") + " " + body.getString("intRstVehId") + " " + body.getString("VehicleNo"));
        assertEquals("push-token-1", body.getString("GCMId"));
        // The server must now hold the trip as started.
        assertEquals("Started", roster("501").getString("Status"));
    }

    @Test
    public void refusedTripStarts() throws Exception {
        open(VEHICLE, 2);
        // With both providers off the start is refused on the device: nothing is stored and
        // nothing is posted.
        providers(false, false);
        startRow0();
        assertEquals("Please enable Location services and GPS", dialogMessage());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("rosterId", null));
        assertEquals(0, posted("StartEndTrip").length());

        admin("POST", "/Mservice.svc/StartEndTrip", "{\"startEnd\":\"1\",\"intRosterId\":\"501\"}");
        // Network alone passes the provider check; the server's refusal must leave the trip
        // unstarted and the list open.
        providers(false, true);
        startRow0();
        waitUntil(() -> "Trip is already Started".equals(dialogMessage()));
        assertFalse(new SessionManager(app).isTripStarted());
        assertFalse(activity.isFinishing());
    }
}

package com.quavaren.fleetstar;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.activity.SimpleScannerActivity;
import com.quavaren.fleetstar.support.DatabaseHelper;
import com.quavaren.fleetstar.support.SessionManager;
import com.quavaren.fleetstar.support.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: starts stubs/server.py on the port of the ws.base build property (once per
 * run), resets its state before each test, and drives the main looper until Volley answers.
 */
public abstract class AppTest {

    protected static final String VEHICLE = "KA01AB1234";
    protected Application app;

    @Before
    public void resetServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        URL base = new URL(System.getProperty("ws.base"));
        if (!portOpen(base.getPort())) {
            Process server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(base.getPort()))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        }
        admin("POST", "/admin/reset", "{}");
    }

    private static boolean portOpen(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Calls the server replacement directly, as the transport admin or a test does. */
    protected static String admin(String method, String path, String body) throws Exception {
        URL base = new URL(System.getProperty("ws.base"));
        HttpURLConnection c = (HttpURLConnection) new URL(base, path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) text.append(line);
        }
        return text.toString();
    }

    /** The bodies the app posted to one operation, oldest first. */
    protected static JSONArray posted(String operation) throws Exception {
        return new JSONArray(admin("GET", "/admin/requests?op=" + operation, null));
    }

    protected static JSONObject roster(String rosterId) throws Exception {
        JSONArray rosters = new JSONObject(admin("GET", "/admin/state", null)).getJSONArray("rosters");
        for (int i = 0; i < rosters.length(); i++) {
            if (rosters.getJSONObject(i).getString("RosterId").equals(rosterId)) return rosters.getJSONObject(i);
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    protected void login(String vehicleNo) {
        // As the system does once the driver has accepted the login form's request for the phone
        // state; location stays refused, as Robolectric's play services cannot give fixes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("loginVehicleNo", vehicleNo).commit();
        new SessionManager(app).createLoginSession(vehicleNo);
    }

    /** Starts the vehicle's first trip on the server and stores what UpcomingTripsAdapter stores for it; returns the trip. */
    protected JSONObject startTrip(String vehicle) throws Exception {
        login(vehicle);
        JSONObject t = new JSONArray(admin("GET", "GetUpcomingTrips?varVehicleNo=" + vehicle, null)).getJSONObject(0);
        admin("POST", "StartEndTrip", "{\"startEnd\":\"1\",\"intRosterId\":\"" + t.getString("RosterId") + "\"}");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("rosterId", t.getString("RosterId")).putString("routeId", t.getString("intProcessRouteID"))
                .putString("vehicleId", t.getString("RstVehId")).putString("startTime", "10:00 AM")
                .putString("master_activity_current_server_time_prefs", t.getString("CurrentDateTime"))
                .putString("master_activity_exp_end_time_prefs", t.getString("dtmExpectedEndTime"))
                .putString("master_activity_exp_start_time_prefs", t.getString("ExpectedStartTime"))
                .putInt("master_activity_end_trip_buffer_time_prefs", t.getInt("BufferTime")).commit();
        setTripStarted(true);
        return t;
    }

    /** startTrip, then an admin roster change (or none), then the trip screen as the adapter opens it, with its data loaded. */
    protected MasterActivity openTrip(String vehicle, String change) throws Exception {
        JSONObject t = startTrip(vehicle);
        if (change != null) admin("POST", "/admin/roster", change);
        Intent intent = new Intent(app, MasterActivity.class)
                .putExtra("master_activity_current_server_time", t.getString("CurrentDateTime"))
                .putExtra("master_activity_exp_end_time", t.getString("dtmExpectedEndTime"))
                .putExtra("master_activity_exp_start_time", t.getString("ExpectedStartTime"))
                .putExtra("master_activity_end_trip_buffer_time", t.getInt("BufferTime"));
        MasterActivity m = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
        waitUntil(() -> !Utils.getSavedAttendanceData(app).isEmpty());
        return m;
    }

    /** Trip 501 with E101 alone left on the roster, marked absent through the trip list. */
    protected MasterActivity openTripOfOneAbsent() throws Exception {
        for (String code : new String[]{"E102", "E103", "E104"}) {
            admin("POST", "/admin/roster", "{\"RosterId\":\"501\",\"action\":\"removeEmployee\",\"EmpCode\":\"" + code + "\"}");
        }
        MasterActivity m = openTrip(VEHICLE, null);
        ExpandableListView list = m.findViewById(R.id.expandableListView);
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.absent).performClick();
        click(R.id.yes);
        waitUntil(() -> "0".equals(new DatabaseHelper(app).getEmpStatus("E101")));
        return m;
    }

    /** Opens the scanner and marks each code present by typing it, waiting for each to be stored. */
    protected void markPresentByTypedCode(String... codes) throws Exception {
        // As the system does once the driver has accepted the scanner's request for the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SimpleScannerActivity s = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(app);
        for (String code : codes) {
            ((EditText) s.findViewById(R.id.employee_code_edit_text)).setText(code);
            s.findViewById(R.id.search_employee_code).performClick();
            waitUntil(() -> "1".equals(db.getEmpStatus(code)));
        }
    }

    protected void setTripStarted(boolean started) {
        app.getSharedPreferences("Pref", Context.MODE_PRIVATE).edit().putBoolean("IsTripStarted", started).commit();
    }

    /** The message of the latest dialog the app built from custom_dialog or custom_dialog2. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The texts of the visible views under root, one per line. */
    protected static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        if (root.getVisibility() != View.VISIBLE) return "";
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            text.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) root).getChildAt(i)));
            }
        }
        return text.toString();
    }
}

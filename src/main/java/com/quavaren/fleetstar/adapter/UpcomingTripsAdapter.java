/*
 * Builds one list row per trip from parallel string lists and a JSON array of trip records, and
 * lets the driver start an upcoming trip from its row. Each row's start button is enabled or
 * greyed out from the record's Status and bitAllowStart fields. Confirming a start checks that
 * location is on, saves the trip's ids and times to default shared preferences, and, when online,
 * posts a start request through the application's Volley queue. A "Success" reply clears local
 * trip data, marks the trip as started, finishes the current activity and opens MasterActivity
 * with the trip times; any other reply text is shown in a dialog.
 */
package com.quavaren.fleetstar.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.config.Constant;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.CustomLogEvents;
import com.quavaren.fleetstar.support.DatabaseHelper;
import com.quavaren.fleetstar.support.JsonObjectRequestHelper;
import com.quavaren.fleetstar.support.SessionManager;
import com.quavaren.fleetstar.support.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every lookup uses the row position, both in the string lists and in jsonArray, so all of them
 * must hold the same trips in the same order. The row count comes from routeArray alone, because
 * that is the list handed to the superclass.
 */
public class UpcomingTripsAdapter extends ArrayAdapter<String> {

    private final Activity context;
    /**
     * These empty lists are replaced in the constructor by the caller's lists, which are used
     * directly rather than copied.
     */
    ArrayList<String> routeArray = new ArrayList<>();
    ArrayList<String> shiftTimeArray = new ArrayList<>();
    ArrayList<String> startTimeArray = new ArrayList<>();
    ArrayList<String> driverNameArray = new ArrayList<>();
    ArrayList<String> mobileNoArray = new ArrayList<>();
    /**
     * Each record is read for Status, ExpectedStartTime, dtmExpectedEndTime, bitAllowStart,
     * RosterId, intProcessRouteID, RstVehId, CurrentDateTime and an integer BufferTime. A missing
     * key throws, and that exception is caught and logged.
     */
    JSONArray jsonArray;
    /**
     * Overwritten on each getView call, so it only ever holds the row built most recently.
     */
    View rowView;
    SharedPreferences appSharedPrefs;
    DatabaseHelper databaseHelper;
    SharedPreferences.Editor editor;
    /**
     * Opens the same default preferences file as appSharedPrefs; here it is only read for the
     * logged-in vehicle number.
     */
    private final SharedPreferences sp;
    private String TAG = UpcomingTripsAdapter.class.getSimpleName();
    JsonObjectRequestHelper jsonObjReq;
    /**
     * A separate private preferences file, used only for the IsTripStarted flag.
     */
    private static final String PREF_NAME = "Pref";
    private CallService callService;
    SessionManager session;

    public interface CallService {
        void onCallService();
    }

    public UpcomingTripsAdapter(Activity context, ArrayList<String> routeArray, ArrayList<String> shiftTimeArray,
                                ArrayList<String> startTimeArray, ArrayList<String> driverNameArray, ArrayList<String> mobileNoArray, JSONArray jsonArray, CallService callService) {
        // Passing routeArray makes getCount equal to routeArray.size().
        super(context, R.layout.upcoming_trips_listview, routeArray);

        this.context = context;
        this.routeArray = routeArray;
        this.shiftTimeArray = shiftTimeArray;
        this.startTimeArray = startTimeArray;
        this.mobileNoArray = mobileNoArray;
        this.driverNameArray = driverNameArray;
        this.jsonArray = jsonArray;
        this.appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.session = new SessionManager(context);
        this.databaseHelper = new DatabaseHelper(context);
        this.callService = callService;
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the recycled view argument is ignored, so each
        // row gets fresh listeners bound to its own position.
        rowView = inflater.inflate(R.layout.upcoming_trips_listview, null, true);
        final TextView route = (TextView) rowView.findViewById(R.id.route);
        TextView shiftTime = (TextView) rowView.findViewById(R.id.shift_time_txt);
        TextView startTime = (TextView) rowView.findViewById(R.id.start_time_txt);
        TextView driverName = (TextView) rowView.findViewById(R.id.driver_name);
        TextView mobileNo = (TextView) rowView.findViewById(R.id.mobile_no);
        TextView vendorName = (TextView) rowView.findViewById(R.id.vendor_name);
        final Button startTrip = (Button) rowView.findViewById(R.id.start_trip);
        TextView tripStatus = (TextView) rowView.findViewById(R.id.trip_status);
        // With an empty routeArray the texts keep their layout defaults, but the click listener
        // below is still attached.
        if (routeArray.size() > 0) {
            route.setText(routeArray.get(position));
            shiftTime.setText(shiftTimeArray.get(position));
            startTime.setText(startTimeArray.get(position));
            String driverFullName, driverNameWithoutSuffix;
            driverFullName = driverNameArray.get(position);
            // Show only the part of the name before any "(" suffix
            driverNameWithoutSuffix = driverFullName.split("\\(")[0];
            // For example, "Name (Temp)" becomes "Name " with its trailing space kept, and a name
            // with no "(" is shown whole.
            driverName.setText(driverNameWithoutSuffix);
            mobileNo.setText(mobileNoArray.get(position));

            try {
                // Any status other than "Upcoming", in any letter case, greys out the button and
                // shows the status text itself.
                if (!jsonArray.getJSONObject(position).getString("Status").equalsIgnoreCase("Upcoming")) {
                    startTrip.setEnabled(false);
                    startTrip.setTextColor(Color.parseColor("#6B6B6B"));
                    startTrip.setBackgroundColor(Color.parseColor("#C5C3C3"));
                    tripStatus.setText(jsonArray.getJSONObject(position).getString("Status"));
                } else {
                    // If ExpectedStartTime is not in this pattern, parse throws before the button
                    // is styled, so the row keeps the layout's default button state.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Log.d(TAG, "getView: " + jsonArray.getJSONObject(position).getString("dtmExpectedEndTime"));
                    Date expectedStartDate = formatter.parse(jsonArray.getJSONObject(position).getString("ExpectedStartTime"));
                    // getString turns a numeric 1 into "1", so the flag may arrive as either a
                    // number or a string.
                    if (jsonArray.getJSONObject(position).getString("bitAllowStart").equals("1")) {
                        startTrip.setEnabled(true);
                        startTrip.setTextColor(Color.WHITE);
                        tripStatus.setText(jsonArray.getJSONObject(position).getString("Status"));
                        startTrip.setBackgroundColor(Color.parseColor("#4BCEC0"));
                    } else {
                        // Only this branch changes visibility, so the other branches rely on the
                        // layout's visibility setting for the status text.
                        tripStatus.setVisibility(View.VISIBLE);
                        tripStatus.setText("Future trip");
                        startTrip.setEnabled(false);
                        startTrip.setTextColor(Color.parseColor("#6B6B6B"));
                        startTrip.setBackgroundColor(Color.parseColor("#C5C3C3"));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getView: Exception : " + e.getMessage());
            }
        }
        // A disabled button receives no clicks, so in practice this confirmation flow only runs
        // for rows whose button was enabled above.
        startTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // This layout supplies the message, close, yes and no views that are looked up
                // below.
                dialog.setContentView(R.layout.custom_dialog);
                TextView message = (TextView) dialog.findViewById(R.id.message);
                TextView close = (TextView) dialog.findViewById(R.id.close);
                message.setText("Start Trip?");
                message.setGravity(Gravity.CENTER);
                Button yes = (Button) dialog.findViewById(R.id.yes);
                Button no = (Button) dialog.findViewById(R.id.no);
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                close.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                yes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The event is logged before the location check, so even a start that gets
                        // blocked is counted.
                        CustomLogEvents.getInstance(context).trackEvent("button", "click", "start trip");
                        // A trip can only start when some location provider is enabled
                        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        // Both providers have to be off to block the start; either GPS or network
                        // alone is enough to continue.
                        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            dialog.dismiss();
                            final Dialog dialog1 = new Dialog(context);
                            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog1.setContentView(R.layout.custom_dialog2);
                            TextView message = (TextView) dialog1.findViewById(R.id.message);
                            TextView close = (TextView) dialog1.findViewById(R.id.close);
                            message.setText("Please enable Location services and GPS");
                            message.setGravity(Gravity.CENTER);
                            Button ok = (Button) dialog1.findViewById(R.id.ok);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog1.dismiss();
                                }
                            });
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the system location settings screen. After coming
                                    // back, the driver has to press start again.
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    context.startActivity(intent);
                                    dialog1.dismiss();
                                }
                            });
                            dialog1.show();
                        } else {
                            dialog.dismiss();
                            try {
                                // The record is read at click time through the captured position,
                                // so it reflects whatever jsonArray holds at that moment.
                                String rosterId = jsonArray.getJSONObject(position).getString("RosterId");
                                String routeId = jsonArray.getJSONObject(position).getString("intProcessRouteID");
                                String vehicleId = jsonArray.getJSONObject(position).getString("RstVehId");
                                String extEndTime = jsonArray.getJSONObject(position).getString("dtmExpectedEndTime");
                                String extStartTime = jsonArray.getJSONObject(position).getString("ExpectedStartTime");
                                String currentServerTime = jsonArray.getJSONObject(position).getString("CurrentDateTime");
                                // getInt throws when BufferTime is not numeric. In that case
                                // nothing below runs, so no preferences are saved and no request
                                // is sent.
                                int endTripBuffer = jsonArray.getJSONObject(position).getInt("BufferTime");

                                Log.d(TAG, "onClick: extStartTime : " + extStartTime + "  extEndTime : " + extEndTime + "  endTripBuffer : " + endTripBuffer + "  currentServerTime : " + currentServerTime);
                                // The trip values are saved before the connectivity check, so they
                                // stay in preferences even when no request goes out. commit writes
                                // them synchronously.
                                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                                prefsEditor.putString("rosterId", rosterId);
                                prefsEditor.putString("routeId", routeId);
                                prefsEditor.putString("vehicleId", vehicleId);
                                prefsEditor.putString("master_activity_current_server_time_prefs", currentServerTime);
                                prefsEditor.putString("master_activity_exp_end_time_prefs", extEndTime);
                                prefsEditor.putString("master_activity_exp_start_time_prefs", extStartTime);
                                prefsEditor.putInt("master_activity_end_trip_buffer_time_prefs", endTripBuffer);
                                prefsEditor.commit();

                                // When there is no connection, nothing is sent and the driver is
                                // not told.
                                if (Utils.isInternetPresent(context)) {
                                    // Passes "1" as startEnd, and the trip values are passed along
                                    // so a successful reply can forward them to MasterActivity.
                                    startTripTask("1", rosterId, routeId, vehicleId, extEndTime, extStartTime, endTripBuffer, currentServerTime);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "onClick: Exception : " + e.getMessage());
                            }
                        }
                    }
                });

                dialog.show();

            }
        });
        return rowView;
    }

    /**
     * Shows a progress bar, builds the JSON body, and queues a POST. Each response path and the
     * error path end the progress bar.
     */
    public void startTripTask(String startEnd, final String rosterId, final String routeId, final String vehicleId, final String extEndTime, final String extStartTime, final int endTripBuffer, final String currentServerTime) {

        String url = null;
        Utils.ShowProgressBar(context);
        JSONObject jsonObject = new JSONObject();
        try {
            url = context.getResources().getString(R.string.start_service_url);
            Log.d(TAG, "startTripTask: URL : " + url);
            // The device id read from this manager is sent as the iMEIno field.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            jsonObject.put("startEnd", startEnd);
            jsonObject.put("iMEIno", telephonyManager.getDeviceId());
            jsonObject.put("intRosterId", rosterId);
            jsonObject.put("intRouteId", routeId);
            jsonObject.put("intRstVehId", vehicleId);
            // Falls back to an empty string when no vehicle number has been stored at login.
            jsonObject.put("VehicleNo", sp.getString("loginVehicleNo", ""));
            jsonObject.put("GCMId", Utils.getGCMToken(context));
            jsonObject.put("intDeviceType", 1);
            jsonObject.put("AccessToken", "");

            Log.d(TAG, "startTripTask: " + jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "startTripTask: Exception : " + e.getMessage());
            Utils.EndProgressBar();
        }

        Log.d(TAG, "startTripTask: Post data : " + jsonObject.toString());
        String tag_json_obj = "json_obj_req";
        // The body is sent as JSON, and the reply is delivered to the listener as a raw string.
        jsonObjReq = new JsonObjectRequestHelper(Request.Method.POST,
                url, jsonObject, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, "startTripTask: Response : " + response);
                try {

                    // The reply has to be a JSON string literal such as "Success" in quotes. An
                    // object, number or null reply fails the String cast, and that failure is
                    // caught and logged below.
                    String jsonString = (String) new JSONTokener(response).nextValue();
                    if (jsonString.equalsIgnoreCase("Success")) {
                        // Local tables are deleted only if they exist, so a fresh install skips
                        // the delete.
                        if (databaseHelper.checkForTables()) {
                            databaseHelper.deleteTable();
                        }
                        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                        Date date = new Date();
                        // Records the local start time, for example 14:05 is stored as "02:05 PM".
                        // The English locale keeps the AM/PM marker in English whatever the device
                        // language.
                        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                        prefsEditor.putString("startTime", df.format(date));
                        prefsEditor.commit();
                        // Mode 0 is Context.MODE_PRIVATE. The started flag goes into the "Pref"
                        // file, not into the default preferences.
                        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
                        editor = pref.edit();
                        editor.putBoolean("IsTripStarted", true);
                        editor.commit();
                        // The session is keyed by the vehicle number read from default
                        // preferences, or an empty string if none is stored.
                        session.createLoginSession(appSharedPrefs.getString("loginVehicleNo", ""));
                        // finish only schedules the activity to close, so context can still be
                        // used to start MasterActivity a few lines below.
                        context.finish();
                        Utils.deleteSavedAttendanceData(context);
                        Utils.deleteSavedMapData(context);
                        // The same four trip values were already saved to preferences on click;
                        // here they are also sent as extras.
                        Intent intent = new Intent(context, MasterActivity.class);
                        intent.putExtra("master_activity_current_server_time", currentServerTime);
                        intent.putExtra("master_activity_exp_end_time", extEndTime);
                        intent.putExtra("master_activity_exp_start_time", extStartTime);
                        intent.putExtra("master_activity_end_trip_buffer_time", endTripBuffer);
                        Log.d(TAG, "startTripTask: extStartTime : " + extStartTime + "  extEndTime : " + extEndTime + "  currentServerTime : " + currentServerTime);
                        // If MasterActivity is already in the back stack, the activities above it
                        // are cleared and the existing one is reused.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    } else {
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog2);
                        TextView message = (TextView) dialog.findViewById(R.id.message);
                        TextView close = (TextView) dialog.findViewById(R.id.close);
                        // The server's reply text is shown exactly as received, with no mapping to
                        // local messages.
                        message.setText(jsonString);
                        Button ok = (Button) dialog.findViewById(R.id.ok);
                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                    // Runs after either branch. The catch below also ends the progress bar, so an
                    // exception does not leave it showing.
                    Utils.EndProgressBar();
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: Exception : " + e.getMessage());
                    Utils.EndProgressBar();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Called for network errors, timeouts and HTTP error statuses. The driver only
                // sees a short generic toast.
                Utils.EndProgressBar();
                VolleyLog.d("Error", "Error: " + error.getMessage());
                someThingWentWrongTryAgain(context.getString(R.string.error_message_03));
            }
        }) {

            // Passing some request headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares the body as UTF-8 JSON.
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // Zero retries means one attempt within the configured timeout, so a slow start request is
        // never sent twice.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT, 0, 1.0f));
// Adding request to request queue
        CustomApplication.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Shows a short toast on the adapter's activity.
     */
    private void someThingWentWrongTryAgain(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}

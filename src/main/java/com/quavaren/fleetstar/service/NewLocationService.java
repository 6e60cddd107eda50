/*
 * Runs as a foreground service that tracks the device with the fused location API and posts the
 * vehicle's position to the server about every five seconds. onStartCommand builds and connects a
 * GoogleApiClient. onConnected requests high-accuracy updates and starts a loop thread.
 * onLocationChanged keeps the latest fix and a fix-to-fix speed in fields. Every five seconds the
 * loop posts a check to the main thread, which hands the latest fix to a worker that geocodes it
 * and calls postDataToServer. A successful server reply starts a one-time countdown to the trip's
 * expected end plus buffer, after which the service stops itself, and a STOP_LOCATION_SERVICE
 * start command stops it at once.
 */
package com.quavaren.fleetstar.service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.config.Constant;
import com.quavaren.fleetstar.fragment.IRefreshData;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.JsonObjectRequestHelper;
import com.quavaren.fleetstar.support.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = NewLocationService.class.getSimpleName();
    private LocationRequest mLocationRequest;
    private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
    private GoogleApiClient googleApiClient;
    /**
     * Static, so the fragment set through registerFragment is shared by every instance and stays
     * set after the service is destroyed; while it is null, attendance updates from the server
     * tell no one.
     */
    private static IRefreshData fragment;
    public LocationService.MyLocationListener listener;
    JsonObjectRequestHelper jsonObjReq;
    SharedPreferences appSharedPrefs;
    /**
     * Created when the service is constructed on the main thread, so runnables the loop thread
     * posts here run on the main thread.
     */
    Handler mHandler = new Handler();
    private Thread myThread;
    private String extEndTime;
    /**
     * Minutes added to the expected end time before the stop timer is armed; 0 when the start
     * intent lacks the extra.
     */
    private int endTripBuffer;
    private String extStartTime;
    /**
     * Set by the stop timer's ticks and cleared in its onFinish; while it is set, further
     * successful replies arm no new timer.
     */
    private boolean isStopServiceTimerStarted;
    private CountDownTimer stopServiceTimer;
    /**
     * Last speed worked out from two consecutive fixes, in km/h as text, starting at "0";
     * postDataToServer falls back to it when the fix itself reports no speed.
     */
    private String speed = "0";

    public NewLocationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These preferences supply the roster, route and vehicle ids and the vehicle number for
        // each post, and the fallback end time and buffer for the stop timer.
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses any bind request.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // Stopping goes through stopForeground and stopSelf, and onDestroy then ends the loop
            // thread, disconnects the client and cancels the stop timer.
            if (intent.getAction() != null && intent.getAction().equals("STOP_LOCATION_SERVICE")) {
                Log.d(TAG, "onStartCommand: STOP_LOCATION_SERVICE ");
                stopLocationServices();
            } else {
                // The end time must be text in the yyyy-MM-dd'T'HH:mm:ss form that convertToDate
                // reads. A missing extra leaves null, and startStopServiceTimer then reads
                // preferences instead.
                extEndTime = intent.getStringExtra("master_activity_exp_end_time");
                extStartTime = intent.getStringExtra("master_activity_exp_start_time");
                endTripBuffer = intent.getIntExtra("master_activity_end_trip_buffer_time", 0);

                Log.d(TAG, "onStartCommand: extStartTime : " + extStartTime + "  extEndTime : " + extEndTime + "  endTripBuffer : " + endTripBuffer);

                // create new google api client with above listeners and onConnectionFailedListener.
                // A later start command while tracking keeps the client, and with it the one
                // posting thread, and only takes the new extras.
                if (googleApiClient == null) {
                    googleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();

                    // connect to google api
                    googleApiClient.connect();
                }

                // Each non-stop start command posts the same ongoing notification, keeping the
                // service in the foreground.
                showNotification();
            }
        } else {
            // create new google api client with above listeners and onConnectionFailedListener
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // connect to google api
            googleApiClient.connect();

            showNotification();

        }


        // START_STICKY makes the system restart a killed service with a null intent. That path
        // builds a fresh client, and because no extras arrive, the end time and buffer later come
        // from preferences.
        return START_STICKY;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs once the client connects. Without fine location permission no updates are
        // requested, so mLocationGlobal stays null and the loop thread started below never posts
        // anything.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5000); // Update location every 5 seconds

        //request for location updates
        if (ContextCompat.checkSelfPermission(NewLocationService.this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
        }

        startThread();
        Log.d(TAG, "onConnected: ");
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged: nothing here reconnects, and the loop keeps posting the last stored fix.
        Log.d(TAG, "onConnectionSuspended: ");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: ");

    }

    /*
    *location changed listener
    * On every location change, check location with previous location
    * and calculate the speed
    * */
    private Location mLocationGlobal;

    @Override
    public void onLocationChanged(Location loc) {
        Log.d(TAG, "onLocationChanged: lat : " + loc.getLatitude() + "  log : " + loc.getLongitude());

        // The first fix has no predecessor, so it only becomes mLocationGlobal and speed keeps its
        // earlier value. A fix without an accuracy estimate also skips the speed step but still
        // replaces the stored fix.
        if (mLocationGlobal != null) {
            if (loc.hasAccuracy()) {
                try {
                    // Metres per millisecond times 3600 is km/h. For example, a distance of 50 m
                    // over fixes 5000 ms apart gives 50 * 3600 / 5000 = 36. Any exception, such as
                    // two fixes with the same time, resets speed to "0".
                    long speedInKilometerPerHour = Utils.calculateDistance(mLocationGlobal.getLatitude(), mLocationGlobal.getLongitude(),
                            loc.getLatitude(), loc.getLongitude()) * 3600 / (loc.getTime() - mLocationGlobal.getTime());
                    // postDataToServer sends this field only when its own speed argument is zero.
                    speed = "" + speedInKilometerPerHour;
                } catch (Exception e) {
                    Log.e(TAG, "onLocationChanged: Exception : " + e.getMessage());
                    speed = "0";
                }
            }
        }
        // Stored after the speed step so the next fix is measured against this one; the loop's
        // checks read this field.
        mLocationGlobal = loc;

    }

    /*
    *Post location data to the server
    * */
    private String lastUpdatedOn = "";

    /**
     * Called from pool threads by sendLocationDataToWebsite, and synchronized so calls build and
     * queue their requests one at a time. Cancelling the tag first drops any post still queued
     * under it, so a newer fix replaces an older post that has not gone out. The speed argument
     * must parse as a float.
     */
    public synchronized void postDataToServer(String lat, String lng, String location, String speed, String vehicleNo, String dateTime) {

        String tag_json_obj = "json_obj_req";
        CustomApplication.getInstance().getRequestQueue().cancelAll(tag_json_obj);
        //Finding the service url from values
        String url = null;

        JSONObject jsonObject = new JSONObject();
        try {

            url = getResources().getString(R.string.track_vehicle_location_url);

            //telephony manager for the device IMEI
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            jsonObject.put("bitUpdateLocation", true);
            // lastUpdatedOn echoes the server's lstUpdatedOn from the last successful reply. It
            // starts as "", and the text "null" from the server is sent back as "".
            jsonObject.put("dtmAttendanceUpdateTime", lastUpdatedOn.equals("null") ? "" : lastUpdatedOn);

            Log.d("###", lastUpdatedOn);
            jsonObject.put("intRosterId", appSharedPrefs.getString("rosterId", ""));
            jsonObject.put("intRouteId", appSharedPrefs.getString("routeId", ""));
            jsonObject.put("intRstVehId", appSharedPrefs.getString("vehicleId", ""));
            jsonObject.put("iMEIno", telephonyManager.getDeviceId());
            jsonObject.put("vcrGPSDateTime", dateTime);
            jsonObject.put("vcrRTONumber", vehicleNo);
            jsonObject.put("vcrVehicleLat", lat);
            jsonObject.put("vcrVehicleLong", lng);
            jsonObject.put("vcrVehicleLocation", location);
            // A fix's own nonzero speed wins. For example, "0.0" from a fix without speed sends
            // the fix-to-fix value kept in this.speed instead.
            if (Float.parseFloat(speed) != 0) {
                jsonObject.put("vcrVehicleSpeed", speed);
            } else {
                jsonObject.put("vcrVehicleSpeed", this.speed);
            }

        } catch (JSONException e) {
            Log.e(TAG, "postDataToServer: Exception : " + e.getMessage());
            Utils.EndProgressBar();
        }
        Log.d(TAG, "postDataToServer: URL : " + url);
        Log.d(TAG, "postDataToServer: PostData : " + jsonObject.toString());


        jsonObjReq = new JsonObjectRequestHelper(Request.Method.POST,
                url, jsonObject,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d(TAG, "postDataToServer onResponse: Response : " + response);
                            JSONObject jsonObject = new JSONObject(response);
                            Utils.EndProgressBar();

                            // Only a success reply changes state. Any other status, a missing key
                            // or a body that is not JSON ends in the catch below.
                            if (jsonObject.getString("Status").equalsIgnoreCase("success")) {


                                String currentServerTime = null;

                                // ServerTime is optional; without it convertToDate gets null and
                                // no stop timer is armed on this reply.
                                if (jsonObject.has("ServerTime")) {
                                    currentServerTime = jsonObject.getString("ServerTime");
                                }

                                // Passes the intent's end time, or null after a sticky restart, in
                                // which case the timer method reads it from preferences.
                                startStopServiceTimer(extEndTime, endTripBuffer, currentServerTime);

                                lastUpdatedOn = jsonObject.getString("lstUpdatedOn");

                                // Compared as text, so only "true", in any letter case, refreshes
                                // the registered fragment's dialog.
                                if (jsonObject.getString("bUpdateAttendance").equalsIgnoreCase("true") && fragment != null) {
                                    fragment.updateDialog();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onResponse: 267 Exception " + e.getMessage());
                            Utils.EndProgressBar();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.EndProgressBar();
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });


        int socketTimeout = Constant.HTTP_CONNECTION_TIME_OUT;
        // Zero retries: a timed-out post is dropped, and the next check five seconds later sends a
        // newer fix.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        CustomApplication.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Parses with the default locale and time zone. Any failure, including null input or text in
     * another form, is logged and returns null.
     */
    public static Date convertToDate(String date) {
        Date convertedDate = null;
        try {
            String pattern = "yyyy-MM-dd'T'HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            convertedDate = sdf.parse(date);
        } catch (Exception e) {
            Log.e(TAG, "convertDate: Exception : " + e.getMessage());
        }
        return convertedDate;
    }

    /**
     * Arms a one-shot countdown that stops the service at the expected end time plus bufferTime
     * minutes, measured against the server's clock rather than the device's. If either time fails
     * to parse, the null date throws when logged, the catch swallows it, and no timer starts, so a
     * later successful reply tries again.
     */
    private void startStopServiceTimer(String expectedEndTime, int bufferTime, String currentServerTime) {
        Log.d(TAG, "startStopServiceTimer: expectedEndTime : " + expectedEndTime + " bufferTime : " +
                bufferTime + " currentServerTime : " + currentServerTime + " isStopServiceTimerStarted : " + isStopServiceTimerStarted);

        //try to read from preferences if expected end time is null
        if (expectedEndTime == null) {
            // An absent preference gives "", which does not parse, so no timer is armed.
            expectedEndTime = appSharedPrefs.getString("master_activity_exp_end_time_prefs", "");
            bufferTime = appSharedPrefs.getInt("master_activity_end_trip_buffer_time_prefs", 0);

            Log.d(TAG, "prefs val : startStopServiceTimer: expectedEndTime : " + expectedEndTime + " bufferTime : " +
                    bufferTime + " currentServerTime : " + currentServerTime + " isStopServiceTimerStarted : " + isStopServiceTimerStarted);
        }

        try {
            if (!isStopServiceTimerStarted) {
                //convert endtime and current time to dates
                Date expectedEndTimeDate = convertToDate(expectedEndTime);
                Date currentTimeDate = convertToDate(currentServerTime);

                Log.d(TAG, "startStopServiceTimer: isStopServiceTimerStarted : " + isStopServiceTimerStarted);
                Log.d(TAG, "startStopServiceTimer: expectedEndTimeDate : " + expectedEndTimeDate.toString());
                Log.d(TAG, "startStopServiceTimer: currentTimeDate : " + currentTimeDate.toString());

                //add buffer time to expected end time(in mins)
                Calendar calAfterAddingBuffer = Calendar.getInstance();//get a Calendar object with current time

                calAfterAddingBuffer.setTime(expectedEndTimeDate);//set object date to endtime
                calAfterAddingBuffer.add(Calendar.MINUTE, bufferTime);//add buffer time to end time

                expectedEndTimeDate = calAfterAddingBuffer.getTime();//update endtime with buffer added

                Log.d(TAG, "startStopServiceTimer: expectedEndTimeDate after adding buffer : " + expectedEndTimeDate.toString());

                // Worked example: an end time of 17:00 plus a 30-minute buffer gives 17:30. With a
                // server time of 16:00, diff is 5,400,000 ms, logged as 0 days, 1 hour, 30 minutes
                // and 0 seconds. A diff of zero or less makes CountDownTimer call onFinish as soon
                // as it starts, stopping the service.
                long diff = expectedEndTimeDate.getTime() - currentTimeDate.getTime();
                Log.d(TAG, "startStopServiceTimer: diff : " + diff);
                long diffSeconds = diff / 1000 % 60;
                long diffMinutes = diff / (60 * 1000) % 60;
                long diffHours = diff / (60 * 60 * 1000) % 24;
                long diffDays = diff / (24 * 60 * 60 * 1000);

                Log.d(TAG, "startStopServiceTimer: diffDays    : " + diffDays);
                Log.d(TAG, "startStopServiceTimer: diffHours   : " + diffHours);
                Log.d(TAG, "startStopServiceTimer: diffMinutes : " + diffMinutes);
                Log.d(TAG, "startStopServiceTimer: diffSeconds : " + diffSeconds);

                if (!isStopServiceTimerStarted) {

                    // Ticks every 10 seconds only to log the elapsed time. Because the ticks set
                    // the flag, it stays true until onFinish.
                    stopServiceTimer = new CountDownTimer(diff, 10 * 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            isStopServiceTimerStarted = true;

                            // Elapsed time is diff minus the time left, split the same way as
                            // above. For example, 60,000 ms left of 5,400,000 logs 0:1:29:0.
                            long diffSeconds = (diff - millisUntilFinished) / 1000 % 60;
                            long diffMinutes = (diff - millisUntilFinished) / (60 * 1000) % 60;
                            long diffHours = (diff - millisUntilFinished) / (60 * 60 * 1000) % 24;
                            long diffDays = (diff - millisUntilFinished) / (24 * 60 * 60 * 1000);

                            String data = diffDays + ":" + diffHours + ":" + diffMinutes + ":" + diffSeconds;
                            Log.d(TAG, "onTick: " + data);
                        }

                        @Override
                        public void onFinish() {
                            isStopServiceTimerStarted = false;
                            Log.d(TAG, "onFinish: Done!");

                            // The flag is cleared first; stopping here ends the whole service, not
                            // just the timer.
                            stopLocationServices();
                        }
                    };
                    stopServiceTimer.start();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "startStopServiceTimer: Exception : " + e.getMessage());
        }

    }

    /**
     * stopForeground(true) also removes the ongoing notification. stopSelf leads to onDestroy,
     * which does the rest of the cleanup.
     */
    private void stopLocationServices() {
        Log.d(TAG, "stopLocationServices: forcing service to stop");

        stopForeground(true);
        stopSelf();
    }


    /**
     * The background thread only sleeps. The checks run on the main thread through mHandler, and
     * geocoding and posting on AsyncTask's thread pool.
     */
    private void startThread() {
        Log.d(TAG, "startThread: starting thread ");
        // Set before the thread starts and cleared in onDestroy, which then interrupts the sleep
        // so the loop sees the flag and exits.
        threadRunning = true;
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (threadRunning) {
                    try {
                        Thread.sleep(5000);
                        // Posting to mHandler keeps reads of mLocationGlobal on the main thread,
                        // where the location callbacks requested in onConnected arrive.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLocationGlobal != null) {

                                    // Only the GPS provider counts. With it off, a toast appears
                                    // every five seconds and nothing is sent.
                                    if (isLocationEnabled()) {

                                        if (Utils.checkConnectivity(NewLocationService.this)) {
                                            // The geocoder waits on the network, so the lookup and
                                            // the post run on a worker thread.
                                            final Location location = mLocationGlobal;
                                            // The fix is copied into a final local so the worker
                                            // posts the fix this check saw, even if a newer one
                                            // arrives meanwhile.
                                            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sendLocationDataToWebsite(location);
                                                }
                                            });
                                        }
                                    } else {
                                        Toast.makeText(NewLocationService.this, "mLocationGlobal not enabled", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // An interrupt from onDestroy lands here. Re-interrupting does not end the
                        // loop; it ends only once threadRunning is false.
                        Log.e(TAG, "run: " + e.getMessage());
                        myThread.interrupt();

                    }
                }
            }
        });
        myThread.start();
    }

    /**
     * Loop condition for the thread in startThread.
     */
    boolean threadRunning;

    /*
      *Send data to webserver. First get the address of driver, and convert to
        long and lang to address, and send to server
      * */
    protected void sendLocationDataToWebsite(Location location) {
        // Runs on an AsyncTask pool thread, since the geocoder call can block on the network.
        Log.d(TAG, "sendLocationDataToWebsite: ");

        double driver_lat = location.getLatitude();
        double driver_long = location.getLongitude();
        String driverLocation = "";

        //get location name from latitude and longitude
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        List < Address > addresses = null;
        try {
            // Asks for at most one address. An IOException leaves addresses null, and the post
            // then goes out with an empty location text.
            addresses = gcd.getFromLocation(driver_lat, driver_long, 1);
        } catch (IOException e) {
            Log.e(TAG, "sendLocationDataToWebsite: Exception : "+e.getMessage());
        }
        try {
            if (addresses != null && !addresses.isEmpty()) {
                //add other info to address to display to user. like sub location, zip code etc
                Address address = addresses.get(0);
                // String concatenation turns a null sub-locality into the text "null".
                driverLocation = address.getAddressLine(0) + ", " + address.getSubLocality();
            }

        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Converts m/s to km/h by 18/5, so 10 m/s gives 36.0. A fix without speed gives 0.0,
            // so postDataToServer sends the fix-to-fix speed instead.
            Float speed = (location.getSpeed() * 18 / 5);
            // Uses the default locale and time zone and the fix's own time, not the time of
            // posting.
            DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
            Date date = new Date(location.getTime());

            // A missing loginVehicleNo preference sends null as the vehicle number. Any exception
            // in this block is caught below, so one bad fix skips only its own post.
            postDataToServer(
                    String.valueOf( driver_lat),
                    String.valueOf( driver_long),
                    driverLocation,
                    String.valueOf( speed),
                    appSharedPrefs.getString("loginVehicleNo",null),
                    dateFormat.format(date));
        } catch (Exception e) {
            Log.e(TAG, "sendLocationDataToWebsite: Exception : "+e.getMessage());
        }

    }

    /* registers the fragment whose popup is refreshed on attendance updates */
    public static void registerFragment(IRefreshData frag){
        // Replaces any earlier registration; passing null turns the attendance callback off.
        fragment = frag;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("NewLocationService", "OnDestroy");

        if (myThread != null) {
            // The flag is cleared before the interrupt so the woken loop exits instead of sleeping
            // again.
            threadRunning = false;
            myThread.interrupt();

            // remove any pending messages from the queue
            mHandler.removeCallbacksAndMessages(null);
        }
        if (googleApiClient != null)
            googleApiClient.disconnect();
        // A stop before the trip's end leaves the stop timer pending; it must not outlive the
        // service.
        if (stopServiceTimer != null)
            stopServiceTimer.cancel();

    }

    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is checked; network-based location being on does not count as enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showNotification(){
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Fleet star vehicle tracking")
                .setTicker("Fleet star vehicle tracking")
                .setContentText("Fleetstar")
                .setSmallIcon(R.mipmap.app_icon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        // Id 666 is reused on every call, so repeated start commands update one notification
        // rather than adding more.
        startForeground(666, notification);
    }


}

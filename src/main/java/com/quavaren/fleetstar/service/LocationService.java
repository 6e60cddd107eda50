package com.quavaren.fleetstar.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.config.Constant;
import com.quavaren.fleetstar.fragment.TripViewFragment;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.JsonObjectRequestHelper;
import com.quavaren.fleetstar.support.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that takes network and GPS fixes and keeps the best one. It broadcasts each
 * accepted fix and posts it every 5 s with an address and trip details.
 */
public class LocationService extends Service {

    /**
     * Static and held until replaced. updateDialog is called on it when the server sets
     * bUpdateAttendance.
     */
    private static TripViewFragment tripViewFragment;
    JsonObjectRequestHelper jsonObjReq;
    private Location location;


    /**
     * Log Tag
     */
    private static final String TAG = "LocationService";

    /**
     * The location manager.
     */
    public LocationManager locationManager;

    /**
     * The listener.
     */
    public MyLocationListener listener;

    /**
     * The previous best location.
     */
    public Location previousBestLocation = null;

    /**
     * The intent.
     */
    Intent intent;

    SharedPreferences appSharedPrefs;

    /**
     * The Constant BROADCAST_ACTION.
     */
    public static final String BROADCAST_ACTION = "Hello World";

    /**
     * The Constant TWO_MINUTES.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Created on the thread that builds the service, so runnables posted from the worker thread
     * run there.
     */
    Handler mHandler = new Handler();
    private Thread myThread;
    SharedPreferences sp;
    /**
     * Loop flag for the worker thread; it is cleared in onDestroy before the interrupt.
     */
    boolean threadRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        // Create a new Intent object
        intent = new Intent(BROADCAST_ACTION);
        // fetch an instance of Preference
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Use the LocationManager class to obtain GPS locations


        if (listener == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Both permissions are required. Without them no updates are requested and no posting
            // thread starts, yet the service is still sticky. Once a listener is registered, later
            // start commands leave it and its posting thread as they are.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            listener = new MyLocationListener();
            // Fixes come every 5 s with no minimum distance, from both providers into one
            // listener; isBetterLocation decides between them.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    5000,
                    0,
                    listener);
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000, 0,
                    listener);

            startThread();
        }


        // START_STICKY has the system recreate the service after it is killed, and the intent is
        // then null. This method does not read it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }


    public static void registerFragment(TripViewFragment fragment){
        LocationService.tripViewFragment=fragment;
    }

    /**
     * Determines whether one {@link android.location.Location} reading is
     * better than the current {@link android.location.Location} fix.
     *
     * @param location            The new Location that you want to evaluate.
     * @param currentBestLocation The current Location fix, to which you want to compare the
     *                            new one.
     * @return the boolean The new Location is better than the current fix
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location.
            return true;
        }

        // Check whether the new location fix is newer or older.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Deltas are in milliseconds against TWO_MINUTES = 120000. A fix over two minutes newer
        // wins on time alone; one over two minutes older always loses.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than TWO_MINUTES since the current location, use
        // the new location.
        if (isSignificantlyNewer) {
            return true;
        }
        // If the new location is more than TWO_MINUTES older, it must be worse.
        else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // Accuracy is a radius in metres, so larger is worse. The int cast truncates: 10.9 m
        // against 10.2 m gives 0 and counts as equal.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A newer fix that is more than 200 m less accurate is rejected even from the same
        // provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider.
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality
        if (isMoreAccurate) {
            // Checks run in this order: a more accurate fix wins, then a newer one that is not
            // less accurate. A newer same-provider fix also wins if it is at most 200 m less
            // accurate.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        } else {
            return false;
        }
    }

    // Check whether two providers are the same
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Location listener that keeps and broadcasts the best location fix.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {


            // Fixes without accuracy are dropped, since isBetterLocation compares getAccuracy.
            if (loc.hasAccuracy()) {

                if (isBetterLocation(loc, previousBestLocation)) {

                    // One Intent object is reused, so each broadcast overwrites the previous
                    // extras.
                    intent.putExtra("Latitude", loc.getLatitude());
                    intent.putExtra("Longitude", loc.getLongitude());
                    intent.putExtra("Provider", loc.getProvider());

                    System.out.println("Lat Long$$$$$$$" + loc.getLatitude() + " , " + loc.getLongitude());

                    System.out.println("Prv location" + previousBestLocation);

                    sendBroadcast(intent);
                    // location feeds the 5-second posting loop, and previousBestLocation is the
                    // baseline for the next comparison.
                    location = loc;
                    previousBestLocation = loc;

                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");


        // Uses the same permission check that guarded the update request in onStartCommand, and
        // removes updates only if they were requested, which a later grant does not do.
        if (locationManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager.removeUpdates(listener);
        }

        if (myThread != null) {
            // Clearing the flag before the interrupt ends the loop once sleep is broken. Dropping
            // handler callbacks stops queued posts from running after destroy.
            threadRunning = false;
            myThread.interrupt();
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Posts the current location and trip details of the vehicle to the server.
     *
     * @param string_lat      the latitude
     * @param string_long     the longitude
     * @param locationAddress the address of the location
     * @param locationSpeed   the speed in km/hr
     * @param vehicleNo       the vehicle number
     * @param locationTime    the time of the location fix
     */
    public synchronized void postDataToServer(String string_lat,
                                              final String string_long, final String locationAddress, String locationSpeed,
                                              final String vehicleNo, String locationTime) {

        String tag_json_obj = "json_obj_req";
        // Cancels any queued earlier post with the same tag, so only the newest position is
        // pending.
        CustomApplication.getInstance().getRequestQueue().cancelAll(tag_json_obj);

        JSONObject jsonObject = new JSONObject();
        String url = null;

        try {

            url = getResources().getString(R.string.track_vehicle_location_url);

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String dtmAttendanceUpdateTime = appSharedPrefs.getString("attendanceTime", "");

            jsonObject.put("bitUpdateLocation", false);
            // getString on a JSON null yields the text "null"; that value is sent as empty.
            jsonObject.put("dtmAttendanceUpdateTime", dtmAttendanceUpdateTime.equals("null") ? "" : dtmAttendanceUpdateTime);
            Log.d("###", dtmAttendanceUpdateTime);
            jsonObject.put("intRosterId", appSharedPrefs.getString("rosterId", ""));
            jsonObject.put("intRouteId", appSharedPrefs.getString("routeId", ""));
            jsonObject.put("intRstVehId",appSharedPrefs.getString("vehicleId", ""));
            jsonObject.put("iMEIno", telephonyManager.getDeviceId());
            jsonObject.put("vcrGPSDateTime", locationTime);
            jsonObject.put("vcrRTONumber", vehicleNo);
            jsonObject.put("vcrVehicleLat", string_lat);
            jsonObject.put("vcrVehicleLong", string_long);
            jsonObject.put("vcrVehicleLocation", locationAddress);
            jsonObject.put("vcrVehicleSpeed", locationSpeed);

        } catch (JSONException e1) {

            Utils.EndProgressBar();
        }


        // The helper's listener receives the body as a String, which is parsed here into a
        // JSONObject.
        jsonObjReq = new JsonObjectRequestHelper(Request.Method.POST, url,
                jsonObject,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {

                        try {

                            JSONObject response = new JSONObject(s);
                            Utils.EndProgressBar();
                            if (response.getString("Status").equalsIgnoreCase("success")) {
                                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                                // The server's lstUpdatedOn becomes dtmAttendanceUpdateTime in the
                                // next post. commit writes synchronously.
                                prefsEditor.putString("attendanceTime", response.getString("lstUpdatedOn"));
                                prefsEditor.commit();
                                String updateTrip = response.getString("bUpdateAttendance");
                                Log.d("###",updateTrip);

                                // Compared as text, so both a JSON true and the string "true"
                                // match.
                                if (updateTrip.equalsIgnoreCase("true")){
                                    if(tripViewFragment!= null)
                                    tripViewFragment.updateDialog();
                                }



                            }


                        } catch (Exception e) {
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
        // 10 000 ms timeout with no retries; the next post, 5 s later, cancels this one by tag
        // anyway.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                Constant.HTTP_CONNECTION_TIME_OUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        CustomApplication.getInstance().addToRequestQueue(jsonObjReq,
                tag_json_obj);


    }


    /**
     * Send location data to website
     *
     * @param location the location of the user.
     */
    protected void sendLocationDataToWebsite(Location location) {


        final double driver_lat = location.getLatitude();
        final double driver_long = location.getLongitude();

        String driverLocation = null;

        // calling of reverse geocoding to get driver address.
        Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Following method takes geographical locations for which one wants an address.
            addresses = geocoder.getFromLocation(driver_lat, driver_long, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            // A null or empty address list leaves the address out, and the fix is still posted.
            Address returnedAddress = addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
            if (returnedAddress != null) {

                /** Get address in Raw form from returned address **/
                driverLocation = returnedAddress.getAddressLine(0) + ", " + returnedAddress.getSubLocality();

            }

            // Example of the speed conversion below: 10 m/s × 18 / 5 = 36 km/h.
            sp = PreferenceManager.getDefaultSharedPreferences(LocationService.this);
            /** Speed is in meter/sec, so converting it into km/hr **/
            Float locationSpeed = location.getSpeed() * 18 / 5;
            // Month abbreviations follow the device's default locale, and the time is in the
            // device's time zone.
            DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
            Date date = new Date(location.getTime());

            /** Send Location and other information to server **/
            postDataToServer(String.valueOf(driver_lat),
                    String.valueOf(driver_long), driverLocation, String.valueOf(locationSpeed), sp.getString("loginVehicleNo", null),dateFormat.format(date));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startThread() {
        threadRunning = true;
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (threadRunning) {
                    try {
                        // Sleeping first means the first post happens 5 s after start. location is
                        // then read on the handler's thread, and posted from a worker thread.
                        Thread.sleep(5000);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing is sent before the first accepted fix or while offline.
                                // The same fix is resent every 5 s until a better one arrives.
                                if (location != null) {
                                    if (Utils.checkConnectivity(LocationService.this)) {
                                        // The geocoder waits on the network, so the lookup and
                                        // the post run on a worker thread.
                                        final Location fix = location;
                                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendLocationDataToWebsite(fix);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // The interrupt from onDestroy lands here, and the loop then ends because
                        // threadRunning is already false.
                        e.printStackTrace();
                        myThread.interrupt();
                    }
                }
            }
        });
        myThread.start();
    }

}

/*
 * Hosts the main screen. It shows the vehicle number stored in default shared preferences and
 * installs a custom action bar that holds the logout and settings controls. The content frame
 * starts with the trip list fragment. On creation it starts NewLocationService only when the
 * service is not running and isExpectedEndStillAhead finds the expected end time plus buffer still
 * later than the server time. Those schedule values come from the launching intent when it carries
 * an expected end time, otherwise from preferences. onClick and onBackPressed swap between the
 * trip list and map fragments, and logout and exit both go through a non-cancelable confirmation
 * dialog.
 */
package com.quavaren.fleetstar.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.fragment.MapViewFragment;
import com.quavaren.fleetstar.fragment.TripViewFragment;
import com.quavaren.fleetstar.service.NewLocationService;
import com.quavaren.fleetstar.support.CustomLogEvents;
import com.quavaren.fleetstar.support.DatabaseHelper;
import com.quavaren.fleetstar.support.SessionManager;
import com.quavaren.fleetstar.support.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;

public class MasterActivity extends AppCompatActivity implements View.OnClickListener {
    DatabaseHelper databaseHelper;
    ImageView logoutImg;
    /**
     * Static, so these views are shared by every instance of the activity and reassigned by each
     * onCreate; they always point at the most recently created layout.
     */
    public static TextView routeName, startTime, startTimeTxt, shiftTime, shiftTimeTxt;
    /**
     * Static like the header views; onClick and onBackPressed swap their background images and
     * listeners to mark which fragment is showing.
     */
    public static Button tripListviewButton, mapViewButton;
    private static final String TAG = MasterActivity.class.getSimpleName();

    // Intent extra keys
    private static final String MASTER_ACTIVITY_CURRENT_SERVER_TIME = "master_activity_current_server_time";
    /**
     * These keys, with the server-time key above, are read from the launching intent and reused
     * unchanged as the extra keys of the intent that starts NewLocationService.
     */
    private static final String MASTER_ACTIVITY_EXPECTED_END_TIME = "master_activity_exp_end_time";
    private static final String MASTER_ACTIVITY_EXPECTED_START_TIME = "master_activity_exp_start_time";
    private static final String MASTER_ACTIVITY_END_TRIP_BUFFER_TIME = "master_activity_end_trip_buffer_time";

    // Shared preference keys
    private static final String MASTER_ACTIVITY_CURRENT_SERVER_TIME_PREFS = "master_activity_current_server_time_prefs";
    /**
     * Preference-side twins of the intent keys, read only when the launching intent carries no
     * expected end time; the server-time key above belongs to the same group.
     */
    private static final String MASTER_ACTIVITY_EXPECTED_END_TIME_PREFS = "master_activity_exp_end_time_prefs";
    private static final String MASTER_ACTIVITY_EXPECTED_START_TIME_PREFS = "master_activity_exp_start_time_prefs";
    private static final String MASTER_ACTIVITY_END_TRIP_BUFFER_TIME_PREFS = "master_activity_end_trip_buffer_time_prefs";

    SessionManager session;
    private TripViewFragment tripViewFragment;
    private TextView vehicleNumber, refresh, logOut;
    private ImageView settingImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_activity);
        // Reports this activity's class name as the current screen to Firebase Analytics; the null
        // third argument leaves the screen class override unset.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this,MasterActivity.class.getName(),null);
        // All steps up to the fragment commit share one try: an exception is only logged, so the
        // rest of the block is skipped while the listeners after it are still attached.
        try {
            databaseHelper = new DatabaseHelper(this);
            session = new SessionManager(getApplicationContext());


            mapViewButton = (Button) findViewById(R.id.mapview);
            tripListviewButton = (Button) findViewById(R.id.trip_listview);

            tripListviewButton.setOnClickListener(this);
            mapViewButton.setOnClickListener(this);
            // Overwritten below by the action bar's logout image, which is the view the listener
            // at the end of onCreate is attached to.
            logoutImg = (ImageView) findViewById(R.id.logout_img);


            startTime = (TextView) findViewById(R.id.start_time);
            startTimeTxt = (TextView) findViewById(R.id.start_time_txt);
            shiftTime = (TextView) findViewById(R.id.shift_time);
            shiftTimeTxt = (TextView) findViewById(R.id.shift_time_txt);
            routeName = (TextView) findViewById(R.id.route);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            vehicleNumber = (TextView) findViewById(R.id.textview_vehicle_number);
            // Falls back to an empty string when no vehicle number was stored, leaving the header
            // blank.
            String vehicleNo = sp.getString("loginVehicleNo", "");
            vehicleNumber.setText(vehicleNo);

            // Custom-view-only mode, so action_bar_layout becomes the whole bar instead of the
            // default title.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


            ColorDrawable colorDrawable
                    = new ColorDrawable(Color.parseColor("#4BCEC0"));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);

            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.action_bar_layout);
            View view = getSupportActionBar().getCustomView();
            logOut = (TextView) view.findViewById(R.id.logout);
            logoutImg = (ImageView) view.findViewById(R.id.logout_img);
            settingImage = (ImageView) view.findViewById(R.id.setting_img);
            refresh = (TextView) view.findViewById(R.id.refresh);

            // Refresh is hidden on this screen and gets no listener here.
            refresh.setVisibility(View.GONE);
            // The service is started only if it isn't already running and the expected end plus
            // buffer is still ahead, so recreating the activity while the service runs sends it no
            // new start intent.
            if (!Utils.isMyServiceRunning(NewLocationService.class, this)) {
                if (isExpectedEndStillAhead(sp)) {
                    Intent intent = new Intent(this, NewLocationService.class);
                    // The presence of the intent's expected end time picks the source for all four
                    // values, matching the choice isExpectedEndStillAhead made; a missing buffer
                    // extra becomes 0 minutes.
                    if (getIntent().getStringExtra(MASTER_ACTIVITY_EXPECTED_END_TIME) != null) {
                        Log.d(TAG, "intent val : startTripTask: extStartTime : " + getIntent().getStringExtra(MASTER_ACTIVITY_EXPECTED_START_TIME) + "  extEndTime : " + getIntent().getStringExtra(MASTER_ACTIVITY_EXPECTED_END_TIME) + "  endTripBuffer : " + getIntent().getIntExtra(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME, 0) + "  currentServerTime : " + getIntent().getStringExtra(MASTER_ACTIVITY_CURRENT_SERVER_TIME));
                        intent.putExtra(MASTER_ACTIVITY_CURRENT_SERVER_TIME, getIntent().getStringExtra(MASTER_ACTIVITY_CURRENT_SERVER_TIME));
                        intent.putExtra(MASTER_ACTIVITY_EXPECTED_END_TIME, getIntent().getStringExtra(MASTER_ACTIVITY_EXPECTED_END_TIME));
                        intent.putExtra(MASTER_ACTIVITY_EXPECTED_START_TIME, getIntent().getStringExtra(MASTER_ACTIVITY_EXPECTED_START_TIME));
                        intent.putExtra(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME, getIntent().getIntExtra(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME, 0));
                    } else {
                        // Without intent extras, the last values saved in preferences are
                        // forwarded; absent ones become empty strings and a 0 buffer.
                        Log.d(TAG, "prefs val : startTripTask: extStartTime : " + sp.getString(MASTER_ACTIVITY_EXPECTED_START_TIME_PREFS, "") + "  extEndTime : " + sp.getString(MASTER_ACTIVITY_EXPECTED_END_TIME_PREFS, "") + "  endTripBuffer : " + sp.getInt(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME_PREFS, 0) + "  currentServerTime : " + sp.getString(MASTER_ACTIVITY_CURRENT_SERVER_TIME_PREFS, ""));
                        intent.putExtra(MASTER_ACTIVITY_CURRENT_SERVER_TIME, sp.getString(MASTER_ACTIVITY_CURRENT_SERVER_TIME_PREFS, ""));
                        intent.putExtra(MASTER_ACTIVITY_EXPECTED_END_TIME, sp.getString(MASTER_ACTIVITY_EXPECTED_END_TIME_PREFS, ""));
                        intent.putExtra(MASTER_ACTIVITY_EXPECTED_START_TIME, sp.getString(MASTER_ACTIVITY_EXPECTED_START_TIME_PREFS, ""));
                        intent.putExtra(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME, sp.getInt(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME_PREFS, 0));
                    }
                    startService(intent);
                }
            }
            // The trip list is the first fragment shown, and it is pushed onto the back stack like
            // every later switch.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TripViewFragment()).addToBackStack(null).commit();
            tripViewFragment = new TripViewFragment();
        } catch (Exception e) {
            Log.e(TAG, "onCreate: Exception : " + e.getMessage());
        }

        // Runs outside the try, so it relies on logOut having been found in the custom action bar
        // above.
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(MasterActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable: the back key and outside touches do nothing, so only the No,
                // Close and Yes views dismiss it.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_dialog);
                TextView messageView = (TextView) dialog.findViewById(R.id.message);
                TextView close = (TextView) dialog.findViewById(R.id.close);
                messageView.setText("Do you want to log out?");
                messageView.setGravity(Gravity.CENTER);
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
                        // Only this logout path records the analytics event; the image path below
                        // does the same cleanup without it.
                        CustomLogEvents.getInstance(MasterActivity.this).trackEvent("button", "click", "log out");
                        dialog.dismiss();

                        // Local tables are deleted only when they exist, and this happens before
                        // the session is logged out.
                        if (databaseHelper.checkForTables()) {
                            databaseHelper.deleteTable();
                        }
                        // finish only schedules the activity's end, so logoutUser still runs right
                        // after it in this handler.
                        finish();
                        session.logoutUser();
                    }
                });
                dialog.show();
            }
        });
        // Same confirmation flow as the text logout, reached from the action bar image.
        logoutImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(MasterActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_dialog);
                TextView messageView = (TextView) dialog.findViewById(R.id.message);
                TextView close = (TextView) dialog.findViewById(R.id.close);
                messageView.setText("Do you want to log out?");
                messageView.setGravity(Gravity.CENTER);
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
                        dialog.dismiss();


                        if (databaseHelper.checkForTables()) {
                            databaseHelper.deleteTable();
                        }
                        finish();
                        session.logoutUser();
                    }
                });
                dialog.show();

            }
        });

    }

    /**
     * Returns true while the expected end time plus the end-trip buffer (in minutes)
     * still lies after the current server time.
     */
    private boolean isExpectedEndStillAhead(SharedPreferences sp) {
        // Like onCreate, takes all values from the intent when it has an expected end time,
        // otherwise from preferences; the buffer counts minutes and defaults to 0.
        String currentServerTime, expectedEndTime;
        int bufferTime;
        if (getIntent().getStringExtra(MASTER_ACTIVITY_EXPECTED_END_TIME) != null) {
            Log.d(TAG, "intent val : isExpectedEndStillAhead: extStartTime : " + getIntent().getStringExtra(MASTER_ACTIVITY_EXPECTED_START_TIME) + "  extEndTime : " + getIntent().getStringExtra(MASTER_ACTIVITY_EXPECTED_END_TIME) + "  endTripBuffer : " + getIntent().getIntExtra(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME, 0) + "  currentServerTime : " + getIntent().getStringExtra(MASTER_ACTIVITY_CURRENT_SERVER_TIME));
            currentServerTime = getIntent().getStringExtra(MASTER_ACTIVITY_CURRENT_SERVER_TIME);
            expectedEndTime = getIntent().getStringExtra(MASTER_ACTIVITY_EXPECTED_END_TIME);
            bufferTime = getIntent().getIntExtra(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME, 0);
        } else {
            Log.d(TAG, "prefs val : startTripTask: extStartTime : " + sp.getString(MASTER_ACTIVITY_EXPECTED_START_TIME_PREFS, "") + "  extEndTime : " + sp.getString(MASTER_ACTIVITY_EXPECTED_END_TIME_PREFS, "") + "  endTripBuffer : " + sp.getInt(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME_PREFS, 0) + "  currentServerTime : " + sp.getString(MASTER_ACTIVITY_CURRENT_SERVER_TIME_PREFS, ""));
            currentServerTime = sp.getString(MASTER_ACTIVITY_CURRENT_SERVER_TIME_PREFS, "");
            expectedEndTime = sp.getString(MASTER_ACTIVITY_EXPECTED_END_TIME_PREFS, "");
            bufferTime = sp.getInt(MASTER_ACTIVITY_END_TRIP_BUFFER_TIME_PREFS, 0);
        }

        // Both strings are parsed by the same Utils.convertToDate, and the two results are
        // compared below as epoch milliseconds.
        Date expectedEndTimeDate = Utils.convertToDate(expectedEndTime);
        Date currentTimeDate = Utils.convertToDate(currentServerTime);
        Log.d(TAG, "isExpectedEndStillAhead: expectedEndTimeDate : " + expectedEndTimeDate.toString());
        Log.d(TAG, "isExpectedEndStillAhead: currentTimeDate : " + currentTimeDate.toString());
        // The buffer is added to the end time in minutes through Calendar: an end of 10:00 with a
        // buffer of 15 becomes 10:15.
        Calendar calAfterAddingBuffer = Calendar.getInstance();
        calAfterAddingBuffer.setTime(expectedEndTimeDate);
        calAfterAddingBuffer.add(Calendar.MINUTE, bufferTime);
        expectedEndTimeDate = calAfterAddingBuffer.getTime();
        Log.d(TAG, "isExpectedEndStillAhead: expectedEndTimeDate after adding buffer : " + expectedEndTimeDate.toString());
        // Example: an end of 10:15 after the buffer and a server time of 10:10 give diff 300000
        // ms, so the result is true. A server time of 10:15 or later gives diff ≤ 0 and false.
        long diff = expectedEndTimeDate.getTime() - currentTimeDate.getTime();
        Log.d(TAG, "isExpectedEndStillAhead: expectedEndTimeDate epoch : " + expectedEndTimeDate.getTime());
        Log.d(TAG, "isExpectedEndStillAhead: currentTimeDate epoch : " + currentTimeDate.getTime());
        Log.d(TAG, "isExpectedEndStillAhead: diff : " + diff);
        if (diff > 0)
            return true;
        else
            return false;
    }


    /**
     * Never calls super, so the back key doesn't pop the fragment back stack. From the map it
     * returns to a fresh trip list; from anywhere else it asks whether to exit. Exceptions are
     * swallowed without logging.
     */
    @Override
    public void onBackPressed() {
        try {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (currentFragment instanceof MapViewFragment) {
                // Restores the trip-list tab images and re-enables the map button, whose listener
                // was removed when the map was opened.
                mapViewButton.setBackgroundResource(R.mipmap.map);
                tripListviewButton.setBackgroundResource(R.mipmap.trip_active);
                mapViewButton.setOnClickListener(this);
                Utils.ShowProgressBar(MasterActivity.this);
                // A new trip list is added rather than popping back to the earlier one, so each
                // return adds one more back-stack entry.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TripViewFragment()).addToBackStack(null).commit();

            } else {
                final Dialog dialog = new Dialog(MasterActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_dialog);
                TextView messageView = (TextView) dialog.findViewById(R.id.message);
                TextView close = (TextView) dialog.findViewById(R.id.close);
                messageView.setText("Exit from Fleet Star?");
                messageView.setGravity(Gravity.CENTER);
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
                        // System.exit(0) after finish ends the whole app process, not just this
                        // activity.
                        dialog.dismiss();
                        finish();
                        System.exit(0);

                    }
                });
                dialog.show();


            }
        } catch (Exception e) {

        }
    }

    /**
     * Only the two tab buttons reach here. A button's own listener is cleared while its fragment
     * shows, so tapping the active tab does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == mapViewButton) {

            try {
                // The map opens only with an internet connection; without one the tap is ignored
                // and the trip list stays.
                if (Utils.isInternetPresent(MasterActivity.this)) {
                    tripListviewButton.setBackgroundResource(R.mipmap.trip);
                    mapViewButton.setBackgroundResource(R.mipmap.map_active);
                    mapViewButton.setOnClickListener(null);
                    tripListviewButton.setOnClickListener(this);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MapViewFragment()).addToBackStack(null).commit();

                }
            } catch (Exception e) {
                Log.e(TAG, "onClick: Exception : " + e.getMessage());
            }
        } else if (v == tripListviewButton) {
            // Unlike the map tab, switching to the trip list needs no connectivity check.
            tripListviewButton.setOnClickListener(null);
            mapViewButton.setOnClickListener(this);
            mapViewButton.setBackgroundResource(R.mipmap.map);
            tripListviewButton.setBackgroundResource(R.mipmap.trip_active);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TripViewFragment()).addToBackStack(null).commit();

        }
    }


}

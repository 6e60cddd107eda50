/*
 * Shows the upcoming trips for the vehicle number saved at login, fetched from a web service as a
 * JSON array and listed on screen. onCreate builds the custom action bar, reads the vehicle number
 * from default shared preferences and wires the refresh, logout and overflow-menu controls.
 * onResume and the refresh button call getServiceData when Utils reports connectivity; the
 * response fills five parallel string lists that, with the raw array, back a new
 * UpcomingTripsAdapter, which can call back to reload. Logging out deletes the local table if it
 * exists, finishes the activity and calls session.logoutUser, while back asks before ending the
 * process.
 */
package com.quavaren.fleetstar.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.adapter.OverflowMenuAdapter;
import com.quavaren.fleetstar.adapter.UpcomingTripsAdapter;
import com.quavaren.fleetstar.config.Constant;
import com.quavaren.fleetstar.feedback.view.AppFeedbackDialog;
import com.quavaren.fleetstar.model.OverflowMenuItem;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.DatabaseHelper;
import com.quavaren.fleetstar.support.SessionManager;
import com.quavaren.fleetstar.support.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpcomingTrips extends AppCompatActivity {

    private static final String TAG = UpcomingTrips.class.getSimpleName();
    private ImageView settingImage;
    private ListView listView;
    TextView refresh, logOut, vehicleNoTxt, tripStatus;
    SharedPreferences sp;
    String vehicleNo;
    /**
     * Parallel lists: index i of each holds a field of the i-th object in the last non-empty
     * response. They are cleared and refilled together in getServiceData, and the adapter is built
     * on these same list instances, so they must keep equal lengths.
     */
    ArrayList<String> routeArray = new ArrayList<>(),
            shiftTimeArray = new ArrayList<>(),
            startTimeArray = new ArrayList<>(),
            driverNameArray = new ArrayList<>(),
            mobileNoArray = new ArrayList<>();

    UpcomingTripsAdapter adapter;
    JsonObjectRequest getRequest;
    int screenWidth;
    ImageView logoutImg;
    DatabaseHelper databaseHelper;
    SessionManager session;
    private ArrayList<OverflowMenuItem> overFlowMenuArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upcoming_trips);
        // Reports this activity's class name as the current screen to Firebase Analytics.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, UpcomingTrips.class.getName(), null);
        session = new SessionManager(getApplicationContext());
        // With a custom action bar, the logout, settings and refresh controls live in
        // action_bar_layout, so they are looked up from the custom view below rather than from the
        // activity layout.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ColorDrawable colorDrawable
                = new ColorDrawable(Color.parseColor("#4BCEC0"));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_layout);
        databaseHelper = new DatabaseHelper(this);
        View view = getSupportActionBar().getCustomView();
        logOut = (TextView) view.findViewById(R.id.logout);
        logoutImg = (ImageView) view.findViewById(R.id.logout_img);
        settingImage = (ImageView) view.findViewById(R.id.setting_img);
        refresh = (TextView) view.findViewById(R.id.refresh);
        refresh.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.listView2);
        vehicleNoTxt = (TextView) findViewById(R.id.vehicle_no);
        tripStatus = (TextView) findViewById(R.id.trip_status);
        // The action-bar logout controls are hidden; logging out goes through the last
        // overflow-menu item, although a listener is still attached to logOut below.
        logOut.setVisibility(View.GONE);
        logoutImg.setVisibility(View.GONE);
        // Closes any progress indicator held by Utils before this screen starts its own request in
        // onResume.
        Utils.EndProgressBar();
        try {
            sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Falls back to an empty string when no vehicle number was stored; getServiceData
            // reads the same key again when building the URL.
            vehicleNo = sp.getString("loginVehicleNo", "");
            vehicleNoTxt.setText(vehicleNo);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        //refresh button click
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh re-queries only when connectivity is reported; otherwise it just shows
                // the no-internet toast.
                if (Utils.checkConnectivity(UpcomingTrips.this)) {
                    getServiceData();
                } else {
                    Toast.makeText(UpcomingTrips.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }


            }
        });


        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(UpcomingTrips.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so back or an outside tap cannot close it; only the no, close
                // and yes buttons dismiss it.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_dialog);
                TextView message = (TextView) dialog.findViewById(R.id.message);
                TextView close = (TextView) dialog.findViewById(R.id.close);
                message.setText("Do you want to log out?");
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
                        dialog.dismiss();
                        // The local table is deleted only when checkForTables reports it exists;
                        // the activity is finished before the session is cleared.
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
        // Adding items to overflow menu list
        overFlowMenuArrayList = new ArrayList<>();
        // Order matters: showMenuPopup maps click positions 0 to 4 onto these entries, with any
        // position past 3 treated as Log Out.
        overFlowMenuArrayList.add(new OverflowMenuItem("Share Feedback", R.drawable.feedback_icon));
        overFlowMenuArrayList.add(new OverflowMenuItem("Terms Of Service", R.drawable.feedback_icon));
        overFlowMenuArrayList.add(new OverflowMenuItem("Privacy Policy", R.drawable.feedback_icon));
        overFlowMenuArrayList.add(new OverflowMenuItem("About", R.drawable.feedback_icon));
        overFlowMenuArrayList.add(new OverflowMenuItem("Log Out", R.drawable.logout_icon));

        settingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuPopup(v);
            }
        });

    }

    public void getServiceData() {
        String url = null;
        // The progress indicator shown here is ended on every response or error path below,
        // including when parsing throws.
        Utils.ShowProgressBar(this);
        try {
            // The vehicle number is URL-encoded as the varVehicleNo query value; for example, a
            // stored value "KA 01" becomes "KA+01", since URLEncoder turns spaces into plus signs.
            url = getResources().getString(R.string.get_upcoming_url) + "?varVehicleNo=" +
                    URLEncoder.encode(sp.getString("loginVehicleNo", ""), "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        Log.d(TAG, "getServiceData: URL : " + url);
        final JsonArrayRequest jreq = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                Log.d(TAG, "onResponse: Response : " + response);
                // fmt1 reads the 24-hour ShiftTime and time rewrites it in 12-hour form, so
                // "14:30:00" becomes "02:30 PM". sdf reads ExpectedStartTime in its ISO-like
                // pattern using the default locale, and sdf1 rewrites it as day, short month name,
                // year and 12-hour time.
                DateFormat fmt1 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                DateFormat time = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                DateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
                // Connectivity is checked again when the response arrives; if it is gone, the data
                // is dropped and only the toast is shown.
                if (Utils.checkConnectivity(UpcomingTrips.this)) {
                    try {
                        // An empty array shows the empty view and hides the list, leaving the
                        // lists and the current adapter as they were.
                        if (response.length() > 0) {
                            // Clearing first keeps repeated refreshes from appending duplicate
                            // rows to the lists.
                            routeArray.clear();
                            shiftTimeArray.clear();
                            startTimeArray.clear();
                            driverNameArray.clear();
                            mobileNoArray.clear();
                            findViewById(R.id.empty).setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            String shiftTime = "";
                            // A missing key or an unparsable time throws out of this loop; the
                            // catch below only logs it, so no adapter is built for that response
                            // and the lists keep whatever rows were added before the failure.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObj = response.getJSONObject(i);
                                routeArray.add(jsonObj.getString("RouteName"));
                                shiftTime = time.format(fmt1.parse(jsonObj.getString("ShiftTime")));
                                shiftTimeArray.add(shiftTime);
                                startTimeArray.add(sdf1.format(sdf.parse((jsonObj.getString("ExpectedStartTime")))));
                                driverNameArray.add(jsonObj.getString("DriverName"));
                                mobileNoArray.add(jsonObj.getString("DriverNo1"));
                            }

                            // A new adapter is made for each non-empty response. Its CallService
                            // callback lets the adapter trigger a reload through getServiceData,
                            // under the same connectivity check as the refresh button.
                            adapter = new UpcomingTripsAdapter(UpcomingTrips.this,
                                    routeArray, shiftTimeArray, startTimeArray, driverNameArray, mobileNoArray, response, new UpcomingTripsAdapter.CallService() {
                                @Override
                                public void onCallService() {
                                    if (Utils.checkConnectivity(UpcomingTrips.this)) {
                                        getServiceData();
                                    } else {
                                        Toast.makeText(UpcomingTrips.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            listView.setAdapter(adapter);
                        } else {
                            // Registers the empty placeholder with the list and shows it
                            // explicitly, since the list itself is also hidden.
                            listView.setEmptyView(findViewById(R.id.empty));
                            findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "onResponse: Exception : " + e.getMessage());
                    }
                    Utils.EndProgressBar();
                } else {
                    Utils.EndProgressBar();
                    Toast.makeText(UpcomingTrips.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On any Volley error (timeout, server or parse failure) the indicator is ended,
                // the message is logged and a short generic toast is shown.
                Utils.EndProgressBar();
                Log.e(TAG, "onErrorResponse: VolleyError : " + error.getMessage());
                someThingWentWrongTryAgain(getString(R.string.error_message_03));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // The timeout comes from Constant.HTTP_CONNECTION_TIME_OUT, while retry count and backoff
        // multiplier keep Volley's defaults.
        jreq.setRetryPolicy(new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the application-wide request queue; Volley delivers both listeners on the main
        // thread, which is why they can touch views directly.
        CustomApplication.getInstance().addToRequestQueue(jreq);
    }

    /**
     * Shows the given message as a short toast; used for request errors.
     */
    private void someThingWentWrongTryAgain(String msg) {
        Toast.makeText(UpcomingTrips.this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the activity comes to the foreground, including right after onCreate, so
        // the first load and the reload after returning from another screen both happen here.
        if (Utils.checkConnectivity(UpcomingTrips.this)) {
            getServiceData();
        } else {
            Toast.makeText(UpcomingTrips.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Replaces the default back behaviour with an exit prompt; super is never called, so back
     * alone does not close the activity.
     */
    @Override
    public void onBackPressed() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.custom_dialog);
            TextView message = (TextView) dialog.findViewById(R.id.message);
            TextView close = (TextView) dialog.findViewById(R.id.close);
            message.setText("Exit from Fleet Star?");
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
                    dialog.dismiss();
                    finish();
                    // Finishing alone would leave the process running; System.exit(0) ends the
                    // whole app process after the activity is finished.
                    System.exit(0);
                }
            });
            dialog.show();
        } catch (Exception e) {
            // If building the dialog fails, the error is only logged and the back press has no
            // effect.
            Log.e(TAG, "onBackPressed: Exception : " + e.getMessage());
        }
    }

    /**
     * Builds a fresh adapter and popup on every click, anchored to the settings icon and modal, so
     * taps outside close it instead of reaching the screen.
     */
    private void showMenuPopup(View view) {
        final OverflowMenuAdapter adapter =
                new OverflowMenuAdapter(view.getContext(), overFlowMenuArrayList);
        final ListPopupWindow pop = new ListPopupWindow(this);
        pop.setAdapter(adapter);
        pop.setAnchorView(view);
        pop.setModal(true);
        // The content width is measured from the adapter's rows so the widest menu entry fits
        // without clipping.
        pop.setContentWidth(Utils.measureContentWidth(adapter, view.getContext()));
        pop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of overFlowMenuArrayList built in onCreate; both
                // terms and privacy open TermsOfServiceActivity, differing only in the URL string
                // passed as the "URL" extra.
                if (position == 0) {
                    showFeedBackDialog();
                } else if (position == 1) {
                    startActivity(new Intent(UpcomingTrips.this, TermsOfServiceActivity.class)
                            .putExtra("URL", getResources().getString(R.string.terms_of_service)));
                } else if (position == 2) {
                    startActivity(new Intent(UpcomingTrips.this, TermsOfServiceActivity.class)
                            .putExtra("URL", getResources().getString(R.string.privacy_policy)));
                } else if (position == 3) {
                    showAppVersionDialog();
                } else {
                    showLogoutDialog();
                }
                // The popup is closed after every item, whether the chosen action opened a dialog
                // or started another activity.
                if (pop != null) {
                    pop.dismiss();
                }
            }
        });
        pop.show();
    }

    /**
     * Reads this package's versionName from the package manager and shows it in a cancelable alert
     * whose OK button has an empty listener, so it only closes the alert.
     */
    private void showAppVersionDialog() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            Log.d(TAG, "onCreate: version Name : " + info.versionName);
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.dialog);
            alert.setCancelable(true);
            alert.setMessage(getResources().getString(R.string.app_version) + " : " + info.versionName);
            alert.setPositiveButton(getResources().getString(R.string.okay),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            alert.show();
        } catch (Exception e) {
            // Any failure, such as the package lookup throwing NameNotFoundException, is only
            // logged and no alert is shown.
            Log.e(TAG, "onCreate: Exception : " + e.getMessage());
        }
    }

    /**
     * Same confirmation flow as the logOut listener in onCreate: yes deletes the local table when
     * present, finishes the activity and clears the session, while no and close only dismiss.
     */
    private void showLogoutDialog() {
        final Dialog dialog = new Dialog(UpcomingTrips.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        TextView close = (TextView) dialog.findViewById(R.id.close);
        message.setText("Do you want to log out?");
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

    /**
     * Opens the app feedback dialog for the Share Feedback menu entry, with this activity as its
     * context.
     */
    private void showFeedBackDialog() {
        AppFeedbackDialog dialog = new AppFeedbackDialog(UpcomingTrips.this);
        dialog.show();
    }
}

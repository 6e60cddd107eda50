/*
 * Shows the current trip's stops and employees in an expandable list, and drives the end-of-trip
 * flow. Attendance rows come either from the copy saved by Utils or from a POST to the attendance
 * endpoint. showAttendanceData groups those rows by stop through addEmployee, seeds the local
 * database via insertDataToDB and binds TripDetailsAdapter. Submitting checks the database for
 * unmarked or not-dropped employees. After that, saveAttendance posts the merged statuses and,
 * once the driver confirms, startTripTask sends the trip-end call and returns to UpcomingTrips.
 * The roster, route and vehicle ids, the trip type and the saved attendance JSON are shared
 * through the default SharedPreferences, while the trip-started flag lives in the separate "Pref"
 * file.
 */
package com.quavaren.fleetstar.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.activity.UpcomingTrips;
import com.quavaren.fleetstar.adapter.TripDetailsAdapter;
import com.quavaren.fleetstar.config.Constant;
import com.quavaren.fleetstar.feedback.view.AppFeedbackDialog;
import com.quavaren.fleetstar.model.Employee;
import com.quavaren.fleetstar.model.TrunkPoint;
import com.quavaren.fleetstar.service.NewLocationService;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.CustomLogEvents;
import com.quavaren.fleetstar.support.DatabaseHelper;
import com.quavaren.fleetstar.support.JsonArrayRequestHelper;
import com.quavaren.fleetstar.support.JsonObjectRequestHelper;
import com.quavaren.fleetstar.support.SessionManager;
import com.quavaren.fleetstar.support.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The fragment is its own click listener only for the settings icon, which saveAttendance wires up
 * after a trip ends; IRefreshData supplies the updateDialog callback.
 */
public class TripViewFragment extends Fragment implements View.OnClickListener, IRefreshData {

    private static final String TAG = TripViewFragment.class.getSimpleName();
    /**
     * Name of the private preferences file that holds the IsTripStarted flag, kept apart from the
     * default preferences used everywhere else in this class.
     */
    private static final String PREF_NAME = "Pref";

    /**
     * Trip direction read from the first row's PickDrop, compared case-insensitively against
     * "pick" and "drop"; it stays null until showAttendanceData reaches its matching-vehicle
     * branch, and the submit and group-click handlers both read it.
     */
    String type;
    Button submit;

    View view;
    TextView pickupPointTxt, pickupTimeTxt;
    SessionManager session;

    JsonArrayRequest getRequest;
    JsonObjectRequestHelper jsonObjReq;
    SharedPreferences appSharedPrefs;
    SharedPreferences.Editor editor;

    /**
     * Stops in display order, one TrunkPoint per distinct point string; depending on the trip
     * type, either the first or the last entry is the office stop.
     */
    private ArrayList<TrunkPoint> trunkPointList;
    /**
     * Maps each point string to the same TrunkPoint object held in trunkPointList, so rows naming
     * the same stop are merged into one group; its insertion order matches the list.
     */
    private LinkedHashMap<String, TrunkPoint> trunkPointMap;

    private TripDetailsAdapter listAdapter;

    private ExpandableListView myList;

    /**
     * Static, so the helper created in onCreateView is shared by every instance of this fragment
     * and by all the handlers below.
     */
    public static DatabaseHelper databaseHelper;
    ImageView logoutImg;
    TextView logOut;
    private ImageView settingImage;

    /**
     * Returns false so the list still handles the child click itself; an out-of-range group or
     * child position is only logged.
     */
    private ExpandableListView.OnChildClickListener myListItemClicked = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            try {
                TrunkPoint trunkPoint = trunkPointList.get(groupPosition);

                Employee employee = trunkPoint.getEmpList().get(childPosition);
            } catch (Exception e) {

                Log.e(TAG, "onChildClick: Excetption : " + e.getMessage());
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        mFirebaseAnalytics.setCurrentScreen(getActivity(), TripViewFragment.class.getName(), null /* class override */);

        // Permits every operation on the main thread, so disk and network work started from the UI
        // callbacks here is not reported by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        view = inflater.inflate(R.layout.trip_details, container, false);
        View v = null;

        try {

            databaseHelper = new DatabaseHelper(getActivity());

            appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Closes any progress bar still showing from the screen that opened this one.
            Utils.EndProgressBar();

            session = new SessionManager(getActivity());

            // Makes the window touchable again in case it was left with FLAG_NOT_TOUCHABLE set.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            myList = (ExpandableListView) view.findViewById(R.id.expandableListView);

            submit = (Button) view.findViewById(R.id.submit);

            pickupPointTxt = (TextView) view.findViewById(R.id.textView11);

            pickupTimeTxt = (TextView) view.findViewById(R.id.textView12);

            // The logout and settings controls live in the action bar's custom view, so the host
            // must be an AppCompatActivity with a custom view set; any exception here jumps to the
            // empty catch and skips the rest of this setup.
            v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

            logOut = (TextView) v.findViewById(R.id.logout);

            logoutImg = (ImageView) v.findViewById(R.id.logout_img);

            settingImage = (ImageView) v.findViewById(R.id.setting_img);

            // While a trip is running, logout and settings are disabled and greyed out;
            // saveAttendance re-enables them after a successful submit.
            logOut.setEnabled(false);
            settingImage.setOnClickListener(null);
            settingImage.setImageResource(R.drawable.icon_setting_disabled);
            logOut.setTextColor(Color.parseColor("#6b6b6b"));
            logoutImg.setImageResource(R.mipmap.icon3);
            logoutImg.setEnabled(false);

            submit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Both lists come from the local attendance table and are checked in order, so
                    // unmarked employees are reported before not-dropped ones.
                    ArrayList<String> empArray = databaseHelper.getUnmarkedEmployees();

                    ArrayList<String> notDroppedArray = databaseHelper.getNotDroppedEmp();

                    // Any unmarked employee blocks ending the trip: this dialog only lists their
                    // names, and both of its buttons just dismiss it.
                    if (empArray.size() > 0) {

                        final Dialog dialog1 = new Dialog(getActivity());

                        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog1.setContentView(R.layout.attendance_alert);

                        TextView close = (TextView) dialog1.findViewById(R.id.close);

                        Button yes = (Button) dialog1.findViewById(R.id.yes);

                        ListView empListview = (ListView) dialog1.findViewById(R.id.empListview);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_list_item_1, android.R.id.text1, empArray);

                        empListview.setAdapter(adapter);

                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog1.dismiss();
                            }
                        });

                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog1.dismiss();
                            }
                        });
                        dialog1.show();
                    } else if ("drop".equalsIgnoreCase(type) && notDroppedArray.size() > 0) {

                        final Dialog dialog1 = new Dialog(getActivity());

                        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog1.setContentView(R.layout.dropped_alert);

                        TextView close = (TextView) dialog1.findViewById(R.id.close);

                        Button yes = (Button) dialog1.findViewById(R.id.yes);

                        ListView empListview = (ListView) dialog1.findViewById(R.id.empListview);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_list_item_1, android.R.id.text1, notDroppedArray);

                        empListview.setAdapter(adapter);

                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog1.dismiss();
                            }
                        });

                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog1.dismiss();
                            }
                        });
                        dialog1.show();
                    } else {

                        final Dialog dialog = new Dialog(getActivity());

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        // Not cancelable, so the driver has to choose yes, no or close explicitly.
                        dialog.setCancelable(false);

                        dialog.setContentView(R.layout.custom_dialog);

                        TextView message = (TextView) dialog.findViewById(R.id.message);

                        TextView close = (TextView) dialog.findViewById(R.id.close);

                        message.setText("Are you sure you want to end this trip? You will not be able to update the attendance once you end the trip");

                        message.setGravity(Gravity.CENTER);

                        Button yes = (Button) dialog.findViewById(R.id.yes);

                        Button no = (Button) dialog.findViewById(R.id.no);

                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog.dismiss();
                            }
                        });

                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog.dismiss();
                            }
                        });

                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

                                try {

                                    // The endTrip flag is committed before the upload is
                                    // attempted, so it is set even when there is no connection and
                                    // nothing is sent.
                                    prefsEditor.putString("endTrip", "1");

                                    prefsEditor.commit();

                                    dialog.dismiss();

                                    // attendanceData holds the raw server rows saved by
                                    // showAttendanceData; an empty value makes the JSONArray
                                    // constructor throw, and the inner catch only logs that.
                                    String jsonData = appSharedPrefs.getString("attendanceData", "");

                                    System.out.println(jsonData);

                                    try {

                                        JSONArray result = new JSONArray(jsonData);

                                        // Each row's AttendanceStatus is overwritten with the
                                        // status stored locally for its EmpCode, so the payload
                                        // carries the driver's markings instead of the values the
                                        // server first sent.
                                        for (int i = 0; i < result.length(); i++) {

                                            String empId = result.getJSONObject(i).getString("EmpCode");

                                            result.getJSONObject(i).put("AttendanceStatus", databaseHelper.getEmpStatus(empId));
                                        }

                                        jsonData = result.toString();

                                        // Without a connection the dialog is already gone and
                                        // saveAttendance is never called.
                                        if (Utils.isInternetPresent(getActivity())) {
                                            CustomLogEvents.getInstance(getActivity()).trackEvent("button", "click", "end trip");
                                            saveAttendance(jsonData);
                                        }


                                    } catch (JSONException e) {

                                        Log.e(TAG, "onClick: Exception : " + e.getMessage());
                                    }


                                } catch (Exception e) {

                                    Log.e(TAG, "onClick: Exception2 : " + e.getMessage());
                                }
                            }
                        });

                        dialog.show();

                    }
                }
            });

            // A saved copy of the attendance response takes priority, so reopening the screen
            // mid-trip renders from local data with no network call; the server is queried only
            // when nothing is saved and a connection exists.
            if (Utils.getSavedAttendanceData(getActivity()).isEmpty()) {

                if (Utils.isInternetPresent(getActivity())) {
                    loadData();
                }
            } else {

                String response = Utils.getSavedAttendanceData(getActivity());
                JSONArray responseJsonArray = new JSONArray(response);
                showAttendanceData(responseJsonArray);
            }

            myList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                    // Picks the arrow icon from the group's state before the click, then returns
                    // false so the list performs the expand or collapse itself.
                    ImageView arrow = (ImageView) v.findViewById(R.id.imageView5);

                    if (parent.isGroupExpanded(groupPosition)) {

                        arrow.setImageResource(R.mipmap.down_arrow);

                    } else {

                        arrow.setImageResource(R.mipmap.up_arrow1);
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }

        // For pick trips, a click on the last group is consumed by returning true, so the office
        // end stop cannot be expanded; if type is null or no adapter is set, the exception lands
        // in the empty catch and the click is allowed.
        myList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                try {
                    if (type.equalsIgnoreCase("pick")) {
                        if (groupPosition == myList.getExpandableListAdapter().getGroupCount() - 1) {
                            return true;
                        }
                    }
                } catch (Exception ex) {

                }
                return false;
            }
        });

        return view;
    }

    /**
     * Expands every group listAdapter reports; listAdapter must already have been created by
     * showAttendanceData.
     */
    private void expandAll() {
        int count = listAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {

            myList.expandGroup(i);
        }
    }

    /**
     * Collapses every group listAdapter reports, under the same precondition as expandAll.
     */
    private void collapseAll() {
        int count = listAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {

            myList.collapseGroup(i);
        }
    }

    /**
     * Starts a fresh fetch: both stop collections are replaced before the request, so a reload
     * never appends to the old groups. The progress bar opened here is closed by
     * showAttendanceData.
     */
    public void loadData() {

        trunkPointList = new ArrayList<TrunkPoint>();
        trunkPointMap = new LinkedHashMap<String, TrunkPoint>();

        String url = null;
        JSONObject jsonObject = new JSONObject();
        String tag_json_obj = "json_obj_req";

        Utils.ShowProgressBar(getActivity());

        try {
            // The three ids default to empty strings when absent; saveAttendance and startTripTask
            // send the same three keys.
            String rosterId = appSharedPrefs.getString("rosterId", "");
            String routeId = appSharedPrefs.getString("routeId", "");
            String vehicleId = appSharedPrefs.getString("vehicleId", "");

            url = getResources().getString(R.string.get_attendance_data);
            jsonObject.put("intRosterId", rosterId);
            jsonObject.put("intRouteId", routeId);
            jsonObject.put("intRstVehId", vehicleId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A successful array goes straight to showAttendanceData, while a Volley error only shows
        // the generic error toast.
        JsonArrayRequestHelper jsonArrayReq = new JsonArrayRequestHelper(Request.Method.POST,
                url, jsonObject, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                showAttendanceData(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, "onErrorResponse: Exception : " + error.getMessage());
                someThingWentWrongTryAgain(getString(R.string.error_message_03));

            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;
            }

        };

        // With a retry count of zero, each request is attempted once and waits up to the
        // configured timeout.
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(
                Constant.HTTP_CONNECTION_TIME_OUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        CustomApplication.getInstance().addToRequestQueue(jsonArrayReq, tag_json_obj);
    }

    private void someThingWentWrongTryAgain(String msg) {

        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Copies every employee into the local table, one row per employee per stop. In drop trips
     * index 0 is skipped because it is the office group built from all employees. In pick trips
     * the last index is skipped because it is the office end stop holding a blank placeholder
     * employee. Only the final status argument differs by type, and any exception is swallowed,
     * keeping the rows already inserted.
     */
    public void insertDataToDB(String type) {

        try {
            if (type.equalsIgnoreCase("drop")) {

                for (int i = 1; i < trunkPointList.size(); i++) {

                    TrunkPoint trunkPoint = trunkPointList.get(i);

                    String pickTime = trunkPoint.getTime();

                    String trunkPointText = trunkPoint.getTrunkPoint();

                    ArrayList<Employee> empList = trunkPointList.get(i).getEmpList();

                    for (int j = 0; j < empList.size(); j++) {

                        databaseHelper.insertTrunkPointData(trunkPointText,
                                pickTime,
                                empList.get(j).getEmpName(),
                                empList.get(j).getEmpId(),
                                "2", "0", "2");
                    }
                }
            } else {

                for (int i = 0; i < trunkPointList.size() - 1; i++) {

                    TrunkPoint trunkPoint = trunkPointList.get(i);

                    String pickTime = trunkPoint.getTime();

                    String trunkPointText = trunkPoint.getTrunkPoint();

                    ArrayList<Employee> empList = trunkPointList.get(i).getEmpList();

                    for (int j = 0; j < empList.size(); j++) {

                        databaseHelper.insertTrunkPointData(trunkPointText, pickTime, empList.get(j).getEmpName(), empList.get(j).getEmpId(), "2", "0", "0");

                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Groups employees by exact stop string. The first call for a point creates its TrunkPoint,
     * records that call's time and appends it to both collections; later calls with the same
     * string add to that group and ignore their time. For example, rows at X, Y, X give two
     * groups: X with two employees, then Y with one.
     */
    private int addEmployee(String trunkPointString, String time, String empName, String empId, int empGender, String rosterId, String empNumber, String rosterEmpId) {

        int groupPosition = 0;
        try {
            TrunkPoint trunkPointObj = trunkPointMap.get(trunkPointString);

            if (trunkPointObj == null) {

                trunkPointObj = new TrunkPoint();

                trunkPointObj.setTrunkPoint(trunkPointString);
                trunkPointObj.setTime(time);
                trunkPointMap.put(trunkPointString, trunkPointObj);
                trunkPointList.add(trunkPointObj);
            }

            ArrayList<Employee> empList = trunkPointObj.getEmpList();

            Employee empInfo = new Employee();
            empInfo.setEmpId(empId);
            empInfo.setEmpName(empName);
            empInfo.setRosterId(rosterId);
            empInfo.setEmpGender(empGender);
            empInfo.setEmpPhoneNumber(empNumber);
            empInfo.setRosterEmployeeId(rosterEmpId);

            empList.add(empInfo);
            trunkPointObj.setEmpList(empList);

            groupPosition = empList.indexOf(trunkPointObj);
        } catch (Exception ex) {

        }

        return groupPosition;
    }

    /**
     * Builds one marker image per stop: the first gets track_08, the last track_end and every
     * other stop track_3. Three stops give track_08, track_3, track_end. A single stop gets only
     * track_08 because the first position is checked first, and zero stops give an empty list.
     */
    public ArrayList<Integer> addImages(int size) {

        ArrayList<Integer> imgArray = new ArrayList<Integer>();
        try {
            for (int i = 0; i < size; i++) {

                if (i == 0) {

                    imgArray.add(R.mipmap.track_08);
                } else if (i == size - 1) {

                    imgArray.add(R.mipmap.track_end);
                } else {

                    imgArray.add(R.mipmap.track_3);
                }
            }
        } catch (Exception ex) {

        }
        return imgArray;
    }

    /**
     * Labels the first stop Start Point, the last End Point and leaves the middle ones blank; a
     * size of 1 yields only Start Point, and 0 yields an empty list.
     */
    public ArrayList<String> addPointText(int size) {

        ArrayList<String> pointArray = new ArrayList<String>();

        try {
            for (int i = 0; i < size; i++) {

                if (i == 0) {

                    pointArray.add("Start Point");
                } else if (i == size - 1) {

                    pointArray.add("End Point");
                } else {

                    pointArray.add("");
                }
            }
        } catch (Exception ex) {

        }
        return pointArray;
    }

    /**
     * Posts the start/end flag with the device IMEI and the three trip ids; the only caller in
     * this class passes "0" after attendance has been saved.
     */
    public void startTripTask(String startEnd) {

        String url = null;

        Utils.ShowProgressBar(getActivity());

        JSONObject jsonObject = new JSONObject();
        try {

            url = getResources().getString(R.string.start_service_url);
            // getDeviceId requires the READ_PHONE_STATE permission at run time.
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            jsonObject.put("startEnd", startEnd);

            jsonObject.put("iMEIno", telephonyManager.getDeviceId());

            jsonObject.put("intRosterId", appSharedPrefs.getString("rosterId", ""));
            jsonObject.put("intRouteId", appSharedPrefs.getString("routeId", ""));
            jsonObject.put("intRstVehId", appSharedPrefs.getString("vehicleId", ""));
        } catch (JSONException e1) {
            Utils.EndProgressBar();
        }

        String tag_json_obj = "json_obj_req";

        jsonObjReq = new JsonObjectRequestHelper(
                Request.Method.POST, url, jsonObject,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // The body is expected to be a bare JSON string such as "Success";
                            // JSONTokener unquotes it, and any other value type fails the cast and
                            // ends up in the catch.
                            JSONTokener tokener = new JSONTokener(response);
                            String status = (String) tokener.nextValue();

                            // On success the trip-started flag is cleared and both saved copies
                            // are deleted before finishing, so onCreateView will not find saved
                            // attendance data for this trip; UpcomingTrips is started with
                            // CLEAR_TOP. Any other status only closes the progress bar.
                            if (status.equalsIgnoreCase("Success")) {

                                SharedPreferences pref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

                                editor = pref.edit();

                                editor.putBoolean("IsTripStarted", false);

                                editor.commit();

                                Utils.deleteSavedAttendanceData(getActivity());

                                Utils.deleteSavedMapData(getActivity());

                                getActivity().finish();

                                Intent intent = new Intent(getActivity(), UpcomingTrips.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            Utils.EndProgressBar();

                        } catch (Exception ex) {

                            Log.e(TAG, "onResponse: Exception : " + ex.getMessage());
                            Utils.EndProgressBar();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Utils.EndProgressBar();

                Log.e(TAG, "onErrorResponse: Exception : " + error.getMessage());
                someThingWentWrongTryAgain(getString(R.string.error_message_03));

            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }

        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                Constant.HTTP_CONNECTION_TIME_OUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        CustomApplication.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);

    }

    /**
     * Posts the merged attendance JSON as one string field alongside the trip ids. The response's
     * StatusMessage chooses the outcome: "success" locks the trip view and offers the trip-end
     * call, "No record found." ends the trip directly, and any other value only closes the
     * progress bar.
     */
    public void saveAttendance(String attendanceJson) {

        String url = null;

        Utils.ShowProgressBar(getActivity());

        JSONObject jsonObject = new JSONObject();
        try {

            url = getResources().getString(R.string.save_attendance_url);
            jsonObject.put("attendancedata", attendanceJson);

            jsonObject.put("intRosterId", appSharedPrefs.getString("rosterId", ""));
            jsonObject.put("intRouteId", appSharedPrefs.getString("routeId", ""));
            jsonObject.put("intRstVehId", appSharedPrefs.getString("vehicleId", ""));
        } catch (JSONException e1) {
            Utils.EndProgressBar();
        }

        String tag_json_obj = "json_obj_req";

        jsonObjReq = new JsonObjectRequestHelper(
                Request.Method.POST, url, jsonObject,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Utils.EndProgressBar();

                        try {

                            JSONObject obj = new JSONObject(response);

                            if (obj.getString("StatusMessage").equalsIgnoreCase("success")) {

                                // Stops location tracking first, then disables map access, clears
                                // the list and hides the submit controls, so attendance can no
                                // longer be changed.
                                stopLocationService();

                                MasterActivity.mapViewButton.setEnabled(false);

                                MasterActivity.mapViewButton.setBackgroundResource(R.mipmap.map_disable);

                                myList.setAdapter((BaseExpandableListAdapter) null);

                                pickupTimeTxt.setVisibility(View.GONE);

                                pickupPointTxt.setVisibility(View.GONE);

                                submit.setVisibility(View.GONE);

                                submit.setEnabled(false);

                                logOut.setEnabled(true);

                                logoutImg.setEnabled(true);

                                logOut.setTextColor(Color.WHITE);

                                logoutImg.setImageResource(R.mipmap.icon2);

                                // From now on the settings icon routes to this fragment's onClick,
                                // which opens the logout confirmation.
                                settingImage.setOnClickListener(TripViewFragment.this);

                                settingImage.setImageResource(R.drawable.setting_icon);

                                MasterActivity.startTime.setText("End Time:");

                                // The header label switches to End Time and shows the current
                                // time, so 18:05 is displayed as 06:05 PM.
                                DateFormat dateFormat1 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                                Date date = new Date();

                                MasterActivity.startTimeTxt.setText(dateFormat1.format(date));

                                // The local attendance rows are discarded only after the server
                                // has reported success.
                                databaseHelper.deleteTable();

                                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

                                // Both flags go through one editor, and each commit writes
                                // everything put so far.
                                prefsEditor.putString("submit", "0");

                                prefsEditor.commit();

                                prefsEditor.putString("start_trip", "0");

                                prefsEditor.commit();

                                final Dialog dialog = new Dialog(getActivity());

                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                dialog.setContentView(R.layout.custom_dialog2);

                                TextView message = (TextView) dialog.findViewById(R.id.message);

                                TextView close = (TextView) dialog.findViewById(R.id.close);

                                Button ok = (Button) dialog.findViewById(R.id.ok);

                                message.setText("Employees' attendance marked successfully");

                                close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        dialog.dismiss();
                                    }
                                });

                                ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The trip-end call is made only when OK is pressed with a
                                        // connection; closing the dialog skips it and leaves the
                                        // saved attendance data in place.
                                        if (Utils.isInternetPresent(getActivity())) {

                                            startTripTask("0");
                                        }

                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else if (obj.getString("StatusMessage").equalsIgnoreCase("No record found.")) {

                                // On "No record found." the trip is ended the same way as in
                                // startTripTask's success path, with location tracking stopped
                                // first and the flag written with apply.
                                stopLocationService();

                                SharedPreferences pref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

                                editor = pref.edit();

                                editor.putBoolean("IsTripStarted", false);

                                editor.apply();

                                Utils.deleteSavedAttendanceData(getActivity());

                                Utils.deleteSavedMapData(getActivity());

                                getActivity().finish();

                                Intent intent = new Intent(getActivity(), UpcomingTrips.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }

                        } catch (Exception ex) {
                            Utils.EndProgressBar();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Utils.EndProgressBar();

                Log.e(TAG, "onErrorResponse: Exception : " + error.getMessage());
                someThingWentWrongTryAgain(getString(R.string.error_message_03));

            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }

        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                Constant.HTTP_CONNECTION_TIME_OUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        CustomApplication.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * IRefreshData callback. Saved map data is deleted right away, then OK drops the local table
     * if present and reloads from the server; closing the dialog leaves the current list and table
     * untouched.
     */
    @Override
    public void updateDialog() {

        Utils.deleteSavedMapData(getActivity());

        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_dialog2);

        TextView message = (TextView) dialog.findViewById(R.id.message);

        TextView close = (TextView) dialog.findViewById(R.id.close);

        message.setText("Your trip has been updated. Please check the changes and proceed");

        Button ok = (Button) dialog.findViewById(R.id.ok);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                if (databaseHelper.checkForTables()) {

                    databaseHelper.deleteTable();
                }

                loadData();
            }
        });
        dialog.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        NewLocationService.registerFragment(this);

        // The refresh is guarded by a non-empty list because listAdapter is only created after
        // showAttendanceData has built the stops.
        if (trunkPointList != null && !(trunkPointList.isEmpty())) {

            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns the attendance rows into stop groups and binds them to the list. The first row
     * supplies the route, clock times, vehicle and trip type for the whole trip, and an empty
     * array only clears the local table.
     */
    private void showAttendanceData(JSONArray response) {

        JSONArray jsonArray = new JSONArray();

        // fmt parses the per-employee expected times, fmt1 parses the route-level clock times, and
        // time renders both, so 07:15:00 is shown as 07:15 AM.
        DateFormat fmt = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);

        DateFormat fmt1 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        DateFormat time = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        try {

            JSONObject jsonObj1;

            if (response.length() > 0) {

                trunkPointMap = new LinkedHashMap<String, TrunkPoint>();

                trunkPointList = new ArrayList<TrunkPoint>();

                // A non-empty response is saved and the header views are shown before the vehicle
                // check runs.
                Utils.saveAttendanceData(response, getActivity());

                MasterActivity.routeName.setVisibility(View.VISIBLE);

                MasterActivity.shiftTime.setVisibility(View.VISIBLE);

                MasterActivity.startTime.setVisibility(View.VISIBLE);

                MasterActivity.startTimeTxt.setVisibility(View.VISIBLE);

                MasterActivity.shiftTimeTxt.setVisibility(View.VISIBLE);

                MasterActivity.tripListviewButton.setVisibility(View.VISIBLE);

                MasterActivity.mapViewButton.setVisibility(View.VISIBLE);

                MasterActivity.tripListviewButton.setEnabled(true);

                MasterActivity.startTimeTxt.setText(appSharedPrefs.getString("startTime", ""));

                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

                // attendanceData keeps the raw rows that the end-trip handler later reads and
                // rewrites with the local statuses.
                prefsEditor.putString("attendanceData", response.toString());

                prefsEditor.commit();


                jsonObj1 = response.getJSONObject(0);

                MasterActivity.routeName.setText(jsonObj1.getString("RouteName"));

                Date parsedStartTime = fmt1.parse(jsonObj1.getString("StartTime"));
                Date parsedShiftTime = fmt1.parse(jsonObj1.getString("ShiftTime"));


                String vehicleNo = jsonObj1.getString("VehicleNo");

                // The logged-in vehicle number is compared without spaces and dashes
                if (!vehicleNo.equalsIgnoreCase(appSharedPrefs.getString("loginVehicleNo", "").replaceAll(" ", "").replaceAll("-", ""))) {

                    // A mismatch stops processing here: no groups are built, and the cancellation
                    // dialog ends the trip on OK. For example, a stored login value of ka
                    // 01-ab-1234 becomes ka01ab1234, which matches KA01AB1234.
                    showDialogForVehicleChange();
                } else {

                    MasterActivity.shiftTimeTxt.setText(time.format(parsedShiftTime));

                    // The trip type comes from the first row only, and it decides which office
                    // stop is added for the whole list.
                    type = response.getJSONObject(0).getString("PickDrop");

                    prefsEditor.putString("type", type);
                    prefsEditor.commit();

                    // Drop trips start at the office. Every employee is first added to one group
                    // named after the first row's pick-up point plus " Office" and timed at the
                    // route start, so that group comes first in trunkPointList.
                    if (type.equalsIgnoreCase("drop")) {

                        for (int j = 0; j < response.length(); j++) {

                            JSONObject jsonObj = response.getJSONObject(j);

                            addEmployee(response.getJSONObject(0).getString("PickUpPoint") + " Office",
                                    time.format(parsedStartTime),
                                    jsonObj.getString("Name"),
                                    jsonObj.getString("EmpCode"),
                                    jsonObj.getInt("Gender"),
                                    jsonObj1.getString("RosterId"),
                                    jsonObj.getString("ContactNo"),
                                    jsonObj.getString("RstEmpId")
                            );

                        }
                    }

                    // Every row is then added under its own stop, so in a drop trip each employee
                    // appears twice. For example, rows A at X, B at Y and C at X give the groups
                    // Office [A, B, C], X [A, C], Y [B].
                    for (int i = 0; i < response.length(); i++) {

                        JSONObject jsonObj = response.getJSONObject(i);

                        String point;
                        String pointTime;

                        // Each row's own PickDrop picks its stop field and expected time; a
                        // missing or unparsable time leaves pointTime empty. The column headers
                        // are set on every row, so the last row's direction decides them.
                        if (jsonObj.getString("PickDrop").equalsIgnoreCase("pick")) {

                            point = jsonObj.getString("PickUpPoint");
                            pointTime = "";

                            try {

                                pointTime = time.format(fmt.parse(jsonObj.optString("ExpectedPick")));
                            } catch (Exception ex) {

                            }

                            pickupPointTxt.setText("Pickup Point");

                            pickupTimeTxt.setText("Pickup Time");

                        } else {

                            point = jsonObj.getString("DropPoint");
                            pointTime = "";

                            try {

                                pointTime = time.format(fmt.parse(jsonObj.optString("ExpectedDrop")));
                            } catch (Exception ex) {

                            }

                            pickupPointTxt.setText("Drop Point");

                            pickupTimeTxt.setText("Drop Time");
                        }

                        addEmployee(point, pointTime, jsonObj.getString("Name"), jsonObj.getString("EmpCode"), jsonObj.getInt("Gender"), jsonObj.getString("RosterId"), jsonObj.getString("ContactNo"),
                                jsonObj.getString("RstEmpId"));


                    }

                    // Pick trips end at the office. A final group, named after the first row's
                    // drop point plus " Office" and timed at EndTime, gets one placeholder
                    // employee with an empty name and id; this is the group insertDataToDB skips
                    // for pick trips.
                    if (type.equalsIgnoreCase("pick")) {

                        JSONObject jsonObj = response.getJSONObject(0);

                        addEmployee(response.getJSONObject(0).getString("DropPoint") + " Office",
                                time.format(fmt1.parse(jsonObj1.getString("EndTime"))),
                                "",
                                "",
                                0,
                                "",
                                jsonObj.getString("ContactNo"),
                                jsonObj.getString("RstEmpId"));
                    }

                    // Images are sized after the office group has been added, so the office stop
                    // gets the start or end marker.
                    ArrayList<Integer> imgArray = addImages(trunkPointList.size());

                    listAdapter = new TripDetailsAdapter(getActivity(), trunkPointList, imgArray, type);

                    Gson gson = new Gson();

                    String json = gson.toJson(jsonArray);

                    prefsEditor.putString("markerPoints", json);

                    prefsEditor.commit();

                    // The local table is seeded only when it does not exist yet, so marks already
                    // stored survive a re-render from the saved copy.
                    if (!(databaseHelper.checkForTables())) {

                        insertDataToDB(type);
                    }

                    try {
                        pickupTimeTxt.setVisibility(View.VISIBLE);
                        pickupPointTxt.setVisibility(View.VISIBLE);
                        MasterActivity.tripListviewButton.setEnabled(true);
                        myList.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();

                        // The built groups are also stored as JSON under the "object" key.
                        Gson gson1 = new Gson();
                        String json1 = gson1.toJson(trunkPointList);
                        prefsEditor.putString("object", json1);
                        prefsEditor.commit();
                    } catch (Exception ex) {

                    }

                    Utils.EndProgressBar();
                }

            } else {

                // An empty response drops any local attendance table and leaves the views as they
                // were.
                if (databaseHelper.checkForTables()) {

                    databaseHelper.deleteTable();
                }
                Utils.EndProgressBar();
            }
        } catch (Exception e) {

            // A parse error or missing field closes the progress bar; groups built up to that
            // point are not bound.
            Utils.EndProgressBar();

            e.printStackTrace();
        }
    }

    /**
     * Only the settings icon is attached to this listener, so any click here opens the logout
     * confirmation.
     */
    @Override
    public void onClick(View v) {

        showLogoutDialog();
    }

    /**
     * On yes, the local table is dropped, the activity is finished and then the session is logged
     * out; no and close only dismiss the dialog.
     */
    private void showLogoutDialog() {

        final Dialog dialog = new Dialog(getActivity());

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
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                if (databaseHelper.checkForTables()) {

                    databaseHelper.deleteTable();
                }

                getActivity().finish();

                session.logoutUser();
            }
        });

        dialog.show();

    }

    private void showFeedBackDialog() {
        AppFeedbackDialog dialog = new AppFeedbackDialog(getActivity());
        dialog.show();
    }

    /**
     * Delivers the STOP_LOCATION_SERVICE action to NewLocationService as an intent through
     * startService rather than calling stopService.
     */
    private void stopLocationService() {
        Intent i = new Intent(getActivity(), NewLocationService.class);
        i.setAction("STOP_LOCATION_SERVICE");
        getActivity().startService(i);
    }

    /**
     * Shown when the trip's vehicle differs from the logged-in one. The close control is hidden,
     * so OK or a back press are the only ways out. OK stops location tracking and ends the trip
     * the same way as startTripTask's success path.
     */
    private void showDialogForVehicleChange() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog2);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        TextView close = (TextView) dialog.findViewById(R.id.close);
        close.setVisibility(View.INVISIBLE);
        message.setText("Admin has cancelled this trip. Please contact admin for any queries");
        Button ok = (Button) dialog.findViewById(R.id.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                stopLocationService();

                SharedPreferences pref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

                editor = pref.edit();

                editor.putBoolean("IsTripStarted", false);

                editor.commit();

                Utils.deleteSavedAttendanceData(getActivity());

                Utils.deleteSavedMapData(getActivity());

                getActivity().finish();

                Intent intent = new Intent(getActivity(), UpcomingTrips.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });
        dialog.show();
    }
}

/*
 * Marks employees present by reading a QR code or a typed employee code, checking it against the
 * local roster database and posting the attendance to a server. Camera permission is checked in
 * onCreate and onResume; the scanner view and its listeners are set up only once the permission is
 * granted. ZXing passes each decoded frame to handleResult, which hands the text to onQRCodeRead.
 * The scan flag closes while one scan is handled, and reopens when its dialog is dismissed or
 * after a fixed pause for a rejected code. Confirmed scans and typed codes both go to
 * callMarkAttendanceService, which updates the local database only on an exact success reply.
 */
package com.quavaren.fleetstar.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.config.Constant;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.DatabaseHelper;
import com.quavaren.fleetstar.support.JsonObjectRequestHelper;
import com.quavaren.fleetstar.support.PointsOverlayView;
import com.quavaren.fleetstar.support.Utils;
import com.google.zxing.Result;

import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView zXingScannerView;
    private PointsOverlayView pointsOverlayView;
    private EditText employeeCodeEditText;
    private ImageView searchCodeImageView;
    /**
     * True only after the scanner view has been set up with the permission granted; onResume and
     * onPause use it to decide whether to touch the camera.
     */
    boolean isCameraPermission;
    private ViewGroup mainLayout;
    ImageView flashImage;
    /**
     * True means the flash is off, so the next tap on the flash button turns it on.
     */
    boolean flashLight = true;
    /**
     * Request code for the camera permission; onRequestPermissionsResult ignores any other code.
     */
    private static final int MY_PERMISSION_REQUEST_CAMERA = 0;
    /**
     * Gate for QR handling. It is set false on a scan handled while online, so the frames that
     * follow are ignored, and set back to true once its dialog closes, or once the toast of a
     * rejected scan has shown, so a code held before the camera is not reported on every frame.
     */
    boolean scan = true;
    /**
     * Milliseconds a rejected scan keeps the scan gate closed before openScanGate runs.
     */
    private static final int REJECTED_SCAN_PAUSE = 3500;
    /**
     * One shared instance, posted through mainLayout so it runs on the UI thread where scan is
     * read.
     */
    private final Runnable openScanGate = new Runnable() {
        @Override
        public void run() {
            scan = true;
        }
    };
    /**
     * Local roster store, used to check employee codes and to look up names for typed codes.
     */
    DatabaseHelper databaseHelper;
    /**
     * Holds the roster, route and vehicle ids that callMarkAttendanceService sends with each
     * request.
     */
    SharedPreferences appSharedPrefs;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_simple_scanner);
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        databaseHelper = new DatabaseHelper(this);
        mainLayout = (ViewGroup) findViewById(R.id.main_layout);

        // Check for the camera permission before accessing the camera. If the
        // permission is not granted yet, request permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // Only sets up the views here; the camera itself is started in onResume, which runs
            // after onCreate.
            initQRCodeReaderView();
            isCameraPermission = true;
        } else {
            // The answer comes back through onRequestPermissionsResult, which sets up the view if
            // the permission is granted.
            requestCameraPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // A grant given in the system settings after a denial arrives here, with no view set
            // up yet.
            if (zXingScannerView == null) {
                initQRCodeReaderView();
                isCameraPermission = true;
            }
            // Registers this activity to receive decoded results before the camera is started.
            zXingScannerView.setResultHandler(this);
            if (isCameraPermission) {
                zXingScannerView.startCamera();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After a denial the scanner view was never set up, so the flag keeps this call off a null
        // view.
        if (isCameraPermission) {
            zXingScannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSION_REQUEST_CAMERA) {
            // An interrupted request can deliver an empty array, which falls through to the denied
            // branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(mainLayout, "Camera permission was granted.", Snackbar.LENGTH_SHORT)
                        .show();
                // onCreate skipped the setup when the permission was missing, so the view is built
                // and started here.
                initQRCodeReaderView();
                zXingScannerView.startCamera();
                isCameraPermission = true;
            } else {
                Snackbar.make(mainLayout, "Camera permission request was denied.", Snackbar.LENGTH_SHORT)
                        .show();
                isCameraPermission = false;
            }
        }
    }

    // Called when a QR is decoded
    // "text" : QR string content
    // "points" : points for the qrcode in the preview surface
    public void onQRCodeRead(String text, PointF[] points) {
        // From handleResult, points is always null.
        pointsOverlayView.setPoints(points);

        String employeeCode = "";
        String employeeName = "";

        System.out.println("scanned result " + text);

        // While the gate is closed, every decoded frame is dropped with no message.
        if (scan) {

            // When offline, the code is dropped without a message and the gate stays open, so the
            // code is handled again once the connection returns.
            if (Utils.isInternetPresent(this)) {
                // Cleared before parsing, so the same code is not handled again while its toast or
                // dialog shows. A closed dialog, or a rejected scan once its toast has shown, opens
                // the gate again.
                scan = false;
                // A cheap substring test before parsing. For example, a plain URL code fails it
                // and goes to the last reject branch.
                boolean isResultMatch = text.contains("EmployeeCode");
                if (isResultMatch) {
                    try {
                        // If parsing fails, employeeCode stays empty and the code is rejected
                        // below. For example, the text EmployeeCode=17 passes the substring test
                        // but is not JSON.
                        JSONObject qrCodeJson = new JSONObject(text);
                        employeeCode = qrCodeJson.getString("EmployeeCode");
                        employeeName = qrCodeJson.getString("EmployeeName");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final String finalEmployeeCode = employeeCode;

                    if (!finalEmployeeCode.equals("")) {
                        // Only codes found in the local roster get the confirmation dialog.
                        if (databaseHelper.isEmpIdExists(finalEmployeeCode)) {

                            final Dialog dialog = new Dialog(this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // The dialog cannot be cancelled, so it closes only through the yes,
                            // no and close controls. Each of these dismisses it and reopens the
                            // gate through the listener below.
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.custom_dialog);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    scan = true;
                                }
                            });
                            TextView message = (TextView) dialog.findViewById(R.id.message);

                            TextView close = (TextView) dialog.findViewById(R.id.close);

                            message.setText(employeeName + " will be marked present");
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

                            final String finalEmployeeName = employeeName;
                            // The yes listener dismisses first, which reopens the gate, then
                            // checks the network and roster again. For example, if the connection
                            // drops while the dialog is open, nothing is sent.
                            yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    if (Utils.isInternetPresent(SimpleScannerActivity.this)) {

                                        if (!finalEmployeeCode.equals("")) {
                                            System.out.println("employee id exists or not ");
                                            if (databaseHelper.isEmpIdExists(finalEmployeeCode)) {
                                                if (Utils.isInternetPresent(SimpleScannerActivity.this)) {
                                                    callMarkAttendanceService(finalEmployeeCode, finalEmployeeName);
                                                }
                                            } else {
                                                Toast.makeText(SimpleScannerActivity.this, "This employee is not part of this roster", Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    }
                                }
                            });

                            // Shows the confirmation; the attendance request is sent only from the
                            // yes listener.
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }

                        } else {
                            Toast.makeText(SimpleScannerActivity.this, "This employee is not part of this roster", Toast.LENGTH_LONG).show();
                            // Code not in the local roster: the gate reopens after
                            // REJECTED_SCAN_PAUSE, so a code held before the camera repeats its
                            // toast only every 3500 ms.
                            mainLayout.postDelayed(openScanGate, REJECTED_SCAN_PAUSE);
                        }

                    } else {
                        // Reached when JSON parsing failed or the code field was empty.
                        Toast.makeText(SimpleScannerActivity.this, "This employee is not part of this roster", Toast.LENGTH_LONG).show();
                        mainLayout.postDelayed(openScanGate, REJECTED_SCAN_PAUSE);
                    }
                } else {
                    // Text without the EmployeeCode key, handled the same way as other rejected
                    // codes.
                    Toast.makeText(SimpleScannerActivity.this, "This employee is not part of this roster", Toast.LENGTH_LONG).show();
                    mainLayout.postDelayed(openScanGate, REJECTED_SCAN_PAUSE);
                }
            }
        }
    }

    /**
     * When a rationale is due, an indefinite snackbar waits for OK before asking. Otherwise the
     * permission is asked for at once, with a short notice.
     */
    private void requestCameraPermission() {
        if (ActivityCompat
                .shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(mainLayout, "Camera access is required to display the camera preview.",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(SimpleScannerActivity.this, new String[]{
                            Manifest.permission.CAMERA
                    }, MY_PERMISSION_REQUEST_CAMERA);
                }
            }).show();
        } else {
            Snackbar.make(mainLayout, "Permission is not available. Requesting camera permission.",
                    Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSION_REQUEST_CAMERA);
        }
    }

    /**
     * Binds the scanner, overlay and manual-entry views and sets their listeners. onCreate,
     * onResume and onRequestPermissionsResult call it only when the permission is granted.
     */
    private void initQRCodeReaderView() {
        zXingScannerView = (ZXingScannerView) findViewById(R.id.qrdecoderview);
        // for auto focus
        zXingScannerView.setAutoFocus(true);
        flashImage = (ImageView) findViewById(R.id.flash_button);
        pointsOverlayView = (PointsOverlayView) findViewById(R.id.points_overlay_view);
        employeeCodeEditText = (EditText) findViewById(R.id.employee_code_edit_text);
        searchCodeImageView = (ImageView) findViewById(R.id.search_employee_code);

        // The icon and the flag switch together, so the icon always shows the state the last tap
        // set.
        flashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flashLight) {
                    // if light is not on turn it on
                    zXingScannerView.setFlash(true);
                    flashImage.setImageDrawable(ContextCompat.getDrawable(SimpleScannerActivity.this, R.drawable.flash_on));
                    flashLight = false;
                } else {
                    // if light is on turn it off
                    flashImage.setImageDrawable(ContextCompat.getDrawable(SimpleScannerActivity.this, R.drawable.flash_off));
                    zXingScannerView.setFlash(false);
                    flashLight = true;
                }
            }
        });

        // Typed codes skip the scan gate and the confirmation dialog, and go straight to the
        // request once found in the local roster. An empty field does nothing.
        searchCodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!employeeCodeEditText.getText().toString().equals("")) {
                    String employeeCode = employeeCodeEditText.getText().toString();
                    if (databaseHelper.isEmpIdExists(employeeCode)) {
                        if (Utils.isInternetPresent(SimpleScannerActivity.this)) {
                            // The name comes from the local database, because a typed code carries
                            // no name.
                            String empName = databaseHelper.getEmpName(employeeCode);
                            callMarkAttendanceService(employeeCode, empName);
                        }
                    } else {
                        Toast.makeText(SimpleScannerActivity.this, "Invalid employee Id", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Same flow as the search icon, but with a roster message for unknown codes. It returns
        // true for every search action, even with an empty field, so the keyboard action is
        // consumed.
        employeeCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!employeeCodeEditText.getText().toString().equals("")) {
                        String employeeCode = employeeCodeEditText.getText().toString();
                        if (databaseHelper.isEmpIdExists(employeeCode)) {
                            if (Utils.isInternetPresent(SimpleScannerActivity.this)) {
                                String empName = databaseHelper.getEmpName(employeeCode);
                                callMarkAttendanceService(employeeCode, empName);
                            }
                        } else {
                            Toast.makeText(SimpleScannerActivity.this, "This employee is not part of this roster", Toast.LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Shows a progress bar, posts the boarding update as JSON, and updates the local roster only
     * when the reply is exactly a quoted Success. The success, error and exception branches of the
     * listeners each end the progress bar.
     */
    public void callMarkAttendanceService(final String employeeCode, final String employeeName) {

        Utils.ShowProgressBar(this);

        String tag_json_obj = "json_obj_req";
        String url = null;
        JSONObject jsonObject = new JSONObject();

        try {
            url = getResources().getString(
                    R.string.update_emp_status_url);
            // The flag is sent as the string "true", not as a JSON boolean.
            jsonObject.put("bitBoarded", "true");
            jsonObject.put("EmpCode", employeeCode);
            // Ids missing from preferences are sent as empty strings.
            String rosterId = appSharedPrefs.getString("rosterId", "");
            String routeId = appSharedPrefs.getString("routeId", "");
            String vehicleId = appSharedPrefs.getString("vehicleId", "");
            jsonObject.put("intRosterId", rosterId);
            jsonObject.put("intRouteId", routeId);
            jsonObject.put("intRstVehId", vehicleId);
            System.out.println("input json  " + jsonObject.toString());

        } catch (JSONException e1) {
            Utils.EndProgressBar();
        }

        JsonObjectRequestHelper jsonObjReq = new JsonObjectRequestHelper(Request.Method.POST, url, jsonObject, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    System.out.println("response " + response);
                    // This compares the raw body, quotes included. A body of "Success" matches;
                    // Success without quotes, or any other text, only ends the progress bar, with
                    // no local update and no toast.
                    if (response.equals("\"Success\"")) {
                        // update local db
                        String empStatus = "1";
                        String droppedStatus = "0";
                        // The local row changes only after the server confirms, so a failed
                        // request leaves the local state as it was.
                        databaseHelper.updateTrunkPointOnScan(employeeName, employeeCode, empStatus, "1", droppedStatus);
                        Toast.makeText(SimpleScannerActivity.this, "Attendance marked successfully", Toast.LENGTH_LONG).show();
                    }
                    Utils.EndProgressBar();
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.EndProgressBar();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.EndProgressBar();
                VolleyLog.d("Error", "Error: " + error.getMessage());
                // Shows a short toast with the shared error text; the request is not retried.
                someThingWentWrongTryAgain(getString(R.string.error_message_03));
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The body is sent as UTF-8 JSON.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT, 0, 1.0f));
        // The tag groups this request in the application-wide Volley queue.
        CustomApplication.getInstance().addToRequestQueue(jsonObjReq,
                tag_json_obj);
    }

    @Override
    public void handleResult(Result rawResult) {
        // The library reports only one result until resumeCameraPreview is called, so the preview
        // is resumed after each frame. The scan gate then decides whether later frames are
        // handled.
        onQRCodeRead(rawResult.getText(), null);
        zXingScannerView.resumeCameraPreview(this);
    }

    /**
     * Short toast with the given message, used for request errors.
     */
    private void someThingWentWrongTryAgain(String msg) {
        Toast.makeText(SimpleScannerActivity.this, msg, Toast.LENGTH_SHORT).show();
    }
}

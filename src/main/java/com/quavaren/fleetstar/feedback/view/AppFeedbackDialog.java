/*
 * Shows a full-width dialog with no title bar where the driver types feedback and sends it to the
 * server. onCreate inflates the layout and calls bindViews. bindViews makes cancel close the
 * dialog and makes save check the text and call callWebServiceToSendFeedback. That method builds a
 * JSON body from the stored vehicle number, the device IMEI, the feedback text and a fixed device
 * type, then queues a Volley POST. The dialog closes only on a success status, and the server's
 * message or a generic error is shown as a toast.
 */
package com.quavaren.fleetstar.feedback.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class AppFeedbackDialog extends Dialog {

    private static final String TAG = AppFeedbackDialog.class.getSimpleName();
    private EditText etFeedback;
    private Button btnSave;
    private TextView textHeader;
    private String authToken;
    private ImageButton btnCancel;
    private ListView mFeedbackListView;
    private TextView tvStatus, emptyTextView;
    private Context mContext;
    /**
     * Default shared preferences, fetched once in the constructor and read when the request body
     * is built.
     */
    private final SharedPreferences sp;

    public AppFeedbackDialog(Context context) {
        super(context);
        this.mContext = context;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_app_feedback_dialog);
        // Set after the content view so the dialog fills the screen width while its height follows
        // the layout.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bindViews();
    }

    private void bindViews() {
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        textHeader = (TextView) findViewById(R.id.headerText);
        etFeedback = (EditText) findViewById(R.id.etFeedback);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnCancel = (ImageButton) findViewById(R.id.btnCancel);
        emptyTextView = (TextView) findViewById(R.id.empty);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no connection the click does nothing: no request is sent and no toast is
                // shown.
                if(Utils.isInternetPresent(mContext)){
                    btnSave.setText("Submit");
                    // Whitespace-only input counts as empty, but the untrimmed text is what gets
                    // sent.
                    if (!etFeedback.getText().toString().trim().isEmpty()) {
                        callWebServiceToSendFeedback();
                    } else {
                        Toast.makeText(mContext,"Please enter some text before submitting the feedback", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void callWebServiceToSendFeedback() {
        JSONObject requestJsonObj = new JSONObject();
        try {
            // Falls back to an empty string when no vehicle number was stored at login.
            requestJsonObj.put("VehicleNo", sp.getString("loginVehicleNo", ""));
            requestJsonObj.put("iMEINo", Utils.getIMEINumber(mContext));
            requestJsonObj.put("Feedback", etFeedback.getText().toString());
            requestJsonObj.put("DeviceType",1);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                mContext.getString(R.string.post_feedback_url), requestJsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // Status is matched ignoring case, and any other value leaves the
                            // dialog open for another try. A missing Status or Message field
                            // throws, which is only logged and shows no toast.
                            if (jsonObject.getString("Status").equalsIgnoreCase("success")) {
                              dismiss();
                            }
                            Toast.makeText(mContext,jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("hi","how");
                Toast.makeText(mContext, mContext.getString(R.string.error_message_03), Toast.LENGTH_SHORT).show();
            }
        });
        // A 20 s timeout with zero retries, so a slow server leads to one error toast and the
        // feedback is not sent again.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CustomApplication.getInstance().addToRequestQueue(jsonObjReq, "FEEDBACK");
    }
}

/*
 * Lets a driver register a vehicle by choosing from three dependent dropdowns that are filled from
 * the server. Office locations load in onCreate. Choosing a location loads that location's
 * vendors, and choosing a vendor loads its vehicle types. Each dropdown is backed by a pair of
 * parallel lists, names and ids, with a placeholder at index 0 whose id is "0", so the selected
 * spinner position indexes straight into the id list. Clicking register validates the text fields
 * and posts a JSON body; a "Success" reply stores the vehicle locally and leads back to the login
 * screen carrying the entered details.
 */
package com.quavaren.fleetstar.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.config.Constant;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.CustomLogEvents;
import com.quavaren.fleetstar.support.DatabaseHelper;
import com.quavaren.fleetstar.support.JsonObjectRequestHelper;
import com.quavaren.fleetstar.support.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterActivity extends Activity {
	Button back,register;
	Spinner vehicleType ,officeLocation , vendorName;
	EditText driverName , mobileNumber , vehicleNo , vehicleCapacity , remark;
	/**
	 * Name and id lists are filled together, one entry per server row, so index n in a name list
	 * always pairs with index n in its id list; both begin with the placeholder and "0".
	 */
	ArrayList<String> vehicleTypeArray = new ArrayList<>();
	ArrayList<String> vehicleTypeIdArray = new ArrayList<>();
	ArrayList<String> vendorArray = new ArrayList<>();
	ArrayList<String> vendorIdArray = new ArrayList<>();
	ArrayList<String> officeLocationIdArray = new ArrayList<>();
	ArrayList<String> officeLocationArray = new ArrayList<>();
	DatabaseHelper databaseHelper ;
	JsonObjectRequestHelper jsonObjReq;
	CheckBox terms;
	TextInputLayout modelWrapper;
	JsonObjectRequest getRequest;
	TextView errorMsg;
	SharedPreferences appSharedPrefs ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the title bar and sets the window fullscreen before setContentView, since
		// requestWindowFeature must be called before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, RegisterActivity.class.getName(), null);
		setContentView(R.layout.register);
		try{
			TextInputLayout nameWrapper = (TextInputLayout) findViewById(R.id.nameWrapper);
			nameWrapper.setHint("Driver Name*");
			TextInputLayout mobileWrapper = (TextInputLayout) findViewById(R.id.mobileWrapper);
			mobileWrapper.setHint("Mobile Number*");
			TextInputLayout vehicleWrapper = (TextInputLayout) findViewById(R.id.vehicleWrapper);
			vehicleWrapper.setHint("Vehicle Number*");
			TextInputLayout capacitywrapper = (TextInputLayout) findViewById(R.id.capacitywrapper);
			capacitywrapper.setHint("Vehicle Capacity e.g. 5");
			// A permit-all thread policy turns off StrictMode checks on the main thread, so any
			// network or disk work run there is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			databaseHelper = new DatabaseHelper(this);
			back =(Button)findViewById(R.id.back);
			register =(Button)findViewById(R.id.register);
			driverName = (EditText)findViewById(R.id.driver_name);
			mobileNumber = (EditText)findViewById(R.id.mobile_no);
			vehicleNo = (EditText)findViewById(R.id.vehicle_no);
			vehicleCapacity = (EditText)findViewById(R.id.vehicle_capacity);
			remark = (EditText)findViewById(R.id.remark);
			vehicleType = (Spinner) findViewById(R.id.vehicle_type);
			officeLocation = (Spinner) findViewById(R.id.office_loc);
			vendorName = (Spinner) findViewById(R.id.vendor_name);
			terms = (CheckBox) findViewById(R.id.checkBox);
			appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Starts the dropdown chain; the vendor and vehicle spinners stay empty until their
			// own requests come back.
			getOfficeLocation();
		}catch (Exception e){

		}
		officeLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view,int position, long id) {
				try{
					// The placeholder is recognised by its exact text, ignoring case, so this
					// literal must match the string added in getOfficeLocation.
					if(!officeLocation.getSelectedItem().toString().equalsIgnoreCase("Select office location*")) {
						vendorName.setEnabled(true);
					}
					// Runs for every selection, the placeholder included, so picking the
					// placeholder requests vendors for location id "0".
					getVendorName(officeLocationIdArray.get(officeLocation.getSelectedItemPosition()));
				}catch (Exception e){

				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});


		vendorName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view,int position, long id) {
				try{
					// Vehicle type and register stay disabled while the vendor spinner shows its
					// placeholder.
					if(!vendorName.getSelectedItem().toString().equalsIgnoreCase("Select vendor*")) {
						vehicleType.setEnabled(true);
					}else{
						vehicleType.setEnabled(false);
						register.setEnabled(false);
						register.setTextColor(Color.parseColor("#6b6b6b"));
					}
					// Runs after the vendor check, so a location placeholder disables everything
					// downstream even if a real vendor was chosen a moment earlier.
					if(officeLocation.getSelectedItem().toString().equalsIgnoreCase("Select office location*")){
						vendorName.setEnabled(false);
						vehicleType.setEnabled(false);
						register.setEnabled(false);
						register.setTextColor(Color.parseColor("#6b6b6b"));
					}
					// Loads the vehicle types for the selected vendor's id; position 0 sends "0",
					// the same way the location listener does.
					getVehicleType(vendorIdArray.get(vendorName.getSelectedItemPosition()));
				}catch (Exception e){

				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		vehicleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view,int position, long id) {
				try{
					// Only a real vehicle type enables register and turns its text white; the
					// placeholder disables it and greys the text out.
					if(!vehicleType.getSelectedItem().toString().equalsIgnoreCase("Select vehicle*")){
						register.setEnabled(true);
						register.setTextColor(Color.parseColor("#ffffff"));
					}else{
						register.setEnabled(false);
						register.setTextColor(Color.parseColor("#6b6b6b"));
					}

				}catch (Exception e){

				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Checks run in order, and only the first failing one stops submission: a
					// Utils check that returns true marks its field as not passing, and the terms
					// box is checked last with its own toast.
					boolean flag = true;
					if (Utils.IsDriverName(driverName)) {
						flag = false;
					} else if (Utils.isPhoneNumber(mobileNumber)) {
						flag = false;
					} else if (Utils.IsVehicleNo(vehicleNo)) {
						flag = false;
					}
					else if (!terms.isChecked()) {
						Toast.makeText(getApplicationContext(), "Please agree to the vehicle documents' terms & condition", Toast.LENGTH_LONG).show();
						flag = false;
					}
					// The request goes out only when every check passed and Utils reports a
					// connection; otherwise the click does nothing more.
					if (flag && Utils.isInternetPresent(RegisterActivity.this)) {
						CustomLogEvents.getInstance(RegisterActivity.this).trackEvent("button", "click", "Register vehicle");
						postDataToServer();
					}
				}catch (Exception e){

				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen, then opens login with CLEAR_TOP so that an existing login
				// activity on the back stack is brought forward and anything above it is removed.
				finish();
				Intent intent =new Intent(RegisterActivity.this,LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});


	}

	/**
	 * Builds the registration body from the text fields and the ids at the selected spinner
	 * positions, then queues a POST whose reply decides which dialog to show.
	 */
	public void postDataToServer(){
		Utils.ShowProgressBar(this);
		String UrlName=null;
		JSONObject jsonObject = new JSONObject();
		try {
			UrlName=getResources().getString(R.string.tem_vehicle_registration);
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            jsonObject.put("DriverContactNo", mobileNumber.getText().toString());
            jsonObject.put("DriverContactNo1","");
            jsonObject.put("DriverName", driverName.getText().toString());
			// These three ids are looked up by spinner position in the parallel id lists; this
			// depends on each list having been rebuilt together with its adapter.
			jsonObject.put("intLocationId",officeLocationIdArray.get(officeLocation.getSelectedItemPosition()));
            jsonObject.put("intVendorId",vendorIdArray.get(vendorName.getSelectedItemPosition()));
			jsonObject.put("tintVehicleType",vehicleTypeIdArray.get(vehicleType.getSelectedItemPosition()));
			// The vehicle number is sent uppercased, while the saved preference, database row and
			// intent extras below keep the text as typed.
			jsonObject.put("varVehicleNo", vehicleNo.getText().toString().toUpperCase());
			jsonObject.put("vcrRemarks", remark.getText().toString());
		}catch (JSONException e){
			// A JSON error here closes the progress bar, but the code goes on below to build and
			// queue the request with whatever fields were already added.
			Utils.EndProgressBar();
		}


		String tag_json_obj = "json_obj_req";

		jsonObjReq = new JsonObjectRequestHelper(Request.Method.POST, UrlName,jsonObject,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// The body is parsed as one JSON value and cast to String, so a quoted
							// reply such as "Success" becomes Success; any other kind of value
							// throws, and the catch below closes the progress bar.
							String returnResponse =(String) new JSONTokener(response).nextValue();
							Utils.EndProgressBar();
							// The match ignores case; any other string is treated as the server's
							// explanation and shown as-is in the else branch.
							if (returnResponse.equalsIgnoreCase("Success")) {
								SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
								prefsEditor.putString("vehicleNo", vehicleNo.getText().toString());
								// commit writes the vehicle number synchronously before the row is
								// inserted into the local database with the name, mobile and
								// vehicle number.
								prefsEditor.commit();
								databaseHelper.insertUserData(driverName.getText().toString(), mobileNumber.getText().toString(), vehicleNo.getText().toString());
								final Dialog dialog = new Dialog(RegisterActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.custom_dialog2);
								final TextView message = (TextView) dialog.findViewById(R.id.message);
								TextView close = (TextView) dialog.findViewById(R.id.close);
								message.setText("Details have been sent to transport admin for approval.\nYou can login once approved");
								Button ok = (Button) dialog.findViewById(R.id.ok);
								close.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								// OK finishes this screen and reopens login with the vehicle
								// number, driver name and mobile number as extras; close only
								// dismisses the dialog and leaves the user here.
								ok.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
									dialog.dismiss();
									finish();
									Intent intent =new Intent(RegisterActivity.this,LoginActivity.class);
									intent.putExtra("vehicleNo", vehicleNo.getText().toString());
									intent.putExtra("driverName", driverName.getText().toString());
									intent.putExtra("mobileNo", mobileNumber.getText().toString());
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									}
								});
								dialog.show();
							} else {
								// The same dialog layout shows the server's message, and both
								// buttons just dismiss it so the form can be edited and submitted
								// again.
								final Dialog dialog = new Dialog(RegisterActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.custom_dialog2);
								final TextView message = (TextView) dialog.findViewById(R.id.message);
								TextView close = (TextView) dialog.findViewById(R.id.close);
								message.setText(returnResponse);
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
						} catch (Exception e) {
							Utils.EndProgressBar();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP failures close the progress bar and show the generic error text
				// as a short toast.
				Utils.EndProgressBar();
				VolleyLog.d("Error", "Error: " + error.getMessage());
				someThingWentWrongTryAgain(getString(R.string.error_message_03));
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// The body is sent as JSON, with UTF-8 declared in the header this override
				// returns.
				headers.put("Content-Type", "application/json; charset=utf-8");
				return headers;
			}
		};
		// A retry count of 0 sends the request once; the timeout comes from Constant and the
		// backoff multiplier is Volley's default.
		jsonObjReq.setRetryPolicy(
				new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The request is queued under the tag json_obj_req, while the three list fetches below are
		// queued without a tag.
		CustomApplication.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
	}
	
	/**
	 * Fetches the vehicle types for a vendor and rebuilds the vehicle spinner; the id is appended
	 * to the query string without encoding.
	 */
	public void getVehicleType(String vendorId){
		String URL = getResources().getString(R.string.get_vehicle_type_url)+"?intVendorId="+vendorId;
		JsonArrayRequest jreq = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// Connectivity is checked only once the response has arrived; without it a toast
				// is shown and the current list is kept.
				if (Utils.checkConnectivity(RegisterActivity.this)) {
					try {
						// Both lists are cleared and restarted with the placeholder, so position 0
						// stays "Select vehicle*" with id "0" and stays in step with the ids.
						vehicleTypeIdArray.clear();
						vehicleTypeArray.clear();
						vehicleTypeArray.add("Select vehicle*");
						vehicleTypeIdArray.add("0");
						for (int n = 0; n < response.length(); n++) {
							JSONObject jsonObj = response.getJSONObject(n);
							vehicleTypeArray.add(jsonObj.getString("vcrTitle"));
							// A row missing either key throws and skips the adapter update,
							// leaving the lists half-filled while the spinner still shows its
							// earlier adapter.
							vehicleTypeIdArray.add(jsonObj.getString("tintVhlTyp"));
						}
						ArrayAdapter<String> vehicleTypeAdapter = new ArrayAdapter<String>(RegisterActivity.this, android.R.layout.simple_spinner_item, vehicleTypeArray);
						vehicleTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						// Replacing the adapter puts the list back at position 0, the placeholder,
						// so the user must choose a vehicle type again.
						vehicleType.setAdapter(vehicleTypeAdapter);
					} catch (org.json.JSONException e) {

					}
				}else {
					Toast.makeText(RegisterActivity.this,getResources().getString(R.string.no_internet),Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				someThingWentWrongTryAgain(getString(R.string.error_message_03));
			}
		});
		jreq.setRetryPolicy(new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		CustomApplication.getInstance().addToRequestQueue(jreq);
	}

	/**
	 * Fetches the vendors for an office location and rebuilds the vendor spinner in the same way
	 * as getVehicleType.
	 */
	public void getVendorName(String locationId){
		String URL = getResources().getString(R.string.get_vendor_url)+"?intLocationId="+locationId;
		JsonArrayRequest jreq = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if (Utils.checkConnectivity(RegisterActivity.this)) {
					try {
						vendorIdArray.clear();
						vendorArray.clear();
						vendorArray.add("Select vendor*");
						vendorIdArray.add("0");
						for (int n = 0; n < response.length(); n++) {
							JSONObject jsonObj = response.getJSONObject(n);
							vendorArray.add(jsonObj.getString("vcrName"));
							// Names come from vcrName and ids from intVndrId; one row adds one
							// entry to each list, so positions stay aligned.
							vendorIdArray.add(jsonObj.getString("intVndrId"));
						}
						ArrayAdapter<String> vendorAdapter = new ArrayAdapter<String>(RegisterActivity.this, android.R.layout.simple_spinner_item, vendorArray);
						vendorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						// A fresh vendor adapter starts at the placeholder, which means an earlier
						// vendor choice has to be made again after any location change.
						vendorName.setAdapter(vendorAdapter);
					} catch (org.json.JSONException e) {

					}
				}else {
					Toast.makeText(RegisterActivity.this,getResources().getString(R.string.no_internet),Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				someThingWentWrongTryAgain(getString(R.string.error_message_03));
			}
		});
		jreq.setRetryPolicy(new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		CustomApplication.getInstance().addToRequestQueue(jreq);
	}

	/**
	 * Loads the office locations on create and fills the first spinner, keeping the progress bar
	 * shown from the request until the reply or error arrives.
	 */
	public void getOfficeLocation(){
		Utils.ShowProgressBar(RegisterActivity.this);
		String URL = getResources().getString(R.string.get_office_location);
		JsonArrayRequest jreq = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if (Utils.checkConnectivity(RegisterActivity.this)) {
					try {
						officeLocationArray.clear();
						officeLocationIdArray.clear();
						officeLocationArray.add("Select office location*");
						officeLocationIdArray.add("0");
						for (int n = 0; n < response.length(); n++) {
							JSONObject jsonObj = response.getJSONObject(n);
							officeLocationArray.add(jsonObj.getString("vcrName"));
							// Location ids are read from intOffLocId and paired by position with
							// the names from vcrName.
							officeLocationIdArray.add(jsonObj.getString("intOffLocId"));
						}
						ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(RegisterActivity.this, android.R.layout.simple_spinner_item, officeLocationArray);
						locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						officeLocation.setAdapter(locationAdapter);

					} catch (org.json.JSONException e) {
						Utils.EndProgressBar();
					}
				}else {
					Utils.EndProgressBar();
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
				}
				// This runs on every response path, so the JSON-error and no-connection branches
				// call EndProgressBar twice.
				Utils.EndProgressBar();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.EndProgressBar();
				someThingWentWrongTryAgain(getString(R.string.error_message_03));
			}
		});
		jreq.setRetryPolicy(new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		CustomApplication.getInstance().addToRequestQueue(jreq);
	}

	/**
	 * Shows the given message as a short toast.
	 */
	private void someThingWentWrongTryAgain(String msg) {
		Toast toast = Toast.makeText(RegisterActivity.this,
				msg,
				Toast.LENGTH_SHORT);
		toast.show();
		return;
	}

}

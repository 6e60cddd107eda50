/*
 * Binds an expandable list where each group is a TrunkPoint, a stop with a name and time, and each
 * child is one of that stop's employees from getEmpList. Every time a child row binds, its
 * present, absent and drop radio buttons are set from states read from DatabaseHelper. Confirming
 * absence or drop in a dialog posts a Volley request. On success, that request's handler writes
 * the new state to the database and calls notifyDataSetChanged, so rows re-bind and show it. Route
 * and vehicle ids come from default shared preferences. Both requests share one tag, so starting
 * either cancels whichever is still queued.
 */
package com.quavaren.fleetstar.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.activity.SimpleScannerActivity;
import com.quavaren.fleetstar.config.Constant;
import com.quavaren.fleetstar.model.Employee;
import com.quavaren.fleetstar.model.TrunkPoint;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.DatabaseHelper;
import com.quavaren.fleetstar.support.JsonObjectRequestHelper;
import com.quavaren.fleetstar.support.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TripDetailsAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<TrunkPoint> trunkPointList;
	/**
	 * Created once in the constructor and queried on every child bind, which makes the database
	 * the single source of each row's checked state.
	 */
	DatabaseHelper databaseHelper;
	String trunkPointName;
	String trunkPointTime;
	TextView heading;
	private Class<?> mClss;
	ImageView trackImage;
	/**
	 * Set to "0" by the absent handler and read by updateEmpStatus's success handler when it
	 * writes to the database, rather than that method's mark parameter.
	 */
	String empStatus;
	/**
	 * These view fields are overwritten on every bind, so they hold the widgets of the row bound
	 * last. The click listeners rely on captured final locals such as empInfo, not on these
	 * fields.
	 */
	TextView empName;
	TextView empId;
	String bitboarded;
	SharedPreferences appSharedPrefs;

	/**
	 * Holds one image resource per group, read by group position in getGroupView.
	 */
	ArrayList<Integer> imgArray;
	RadioButton empStatusP;
	RadioButton empStatusA;

	JsonObjectRequestHelper jsonObjReq;
	TextView empPhoneNumber;
	RadioButton drop;

	/**
	 * Compared case-insensitively with "drop" in the row code and with "pick" for the last group's
	 * arrow.
	 */
	String type;

	private String TAG = TripDetailsAdapter.class.getSimpleName();

	public TripDetailsAdapter(Context context,
							  ArrayList<TrunkPoint> trunkPointList, ArrayList<Integer> imgArray, String type) {
		this.context = context;
		this.trunkPointList = trunkPointList;
		databaseHelper = new DatabaseHelper(context);
		this.imgArray = imgArray;
		this.type = type;

		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Children are the group's employee list in order, so childPosition indexes straight into
		// it.
		ArrayList<Employee> empList = this.trunkPointList.get(groupPosition)
				.getEmpList();
		return empList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {

		final Employee empInfo = (Employee) getChild(groupPosition,childPosition);
		// Rows are recycled. Every widget state set below must be set on each bind, or a reused
		// row keeps the last row's values.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item, null);
		}

		empId = (TextView) convertView.findViewById(R.id.emp_id);
		// The id is trimmed and wrapped, so " 42 " shows as " (42)".
		empId.setText(" (" + empInfo.getEmpId().trim() + ")");

		empName = (TextView) convertView.findViewById(R.id.emp_name);
		empName.setText(empInfo.getEmpName().trim());

		empStatusP = (RadioButton) convertView.findViewById(R.id.present);
		empStatusA = (RadioButton) convertView.findViewById(R.id.absent);
		drop = (RadioButton) convertView.findViewById(R.id.drop);

		empPhoneNumber = (TextView) convertView.findViewById(R.id.mobile_number);


		// This is read once per bind. "1" checks present, "0" checks absent, and any other value
		// clears both. The same value later decides which buttons keep a click listener.
		final String status = databaseHelper.getEmpStatus(empInfo.getEmpId());

		// Gender 1 shows the phone number with the male icon. Any other value hides the number and
		// shows the female icon.
		if(empInfo.getEmpGender() == 1){

			empPhoneNumber.setText(empInfo.getEmpPhoneNumber());
			empPhoneNumber.setVisibility(View.VISIBLE);
			empName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_male, 0, 0, 0);
		} else{
			empName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_female, 0, 0, 0);
			empPhoneNumber.setVisibility(View.GONE);
		}

		if (status.equals("1")) {
			empStatusP.setChecked(true);
			empStatusA.setChecked(false);

		} else if (status.equals("0")) {
			empStatusA.setChecked(true);
			empStatusP.setChecked(false);
		} else {
			empStatusA.setChecked(false);
			empStatusP.setChecked(false);

		}

		// In drop mode, only group 0 keeps the present and absent buttons. Every later group shows
		// just the drop button.
		if(type.equalsIgnoreCase("drop") && groupPosition != 0){

			empStatusP.setVisibility(View.GONE);
			empStatusA.setVisibility(View.GONE);
			drop.setVisibility(View.VISIBLE);

			String droppedStatus = databaseHelper.getDroppedStatus(empInfo.getEmpId());

			// Dropped status "1" locks the button checked, "2" locks it unchecked, and any other
			// value leaves it enabled and unchecked for a new drop.
			if(droppedStatus.equals("1")){
				drop.setChecked(true);
				drop.setEnabled(false);
			}
			else if(droppedStatus.equals("2")){
				drop.setEnabled(false);
				drop.setChecked(false);
			}
			else{
				drop.setEnabled(true);
				drop.setChecked(false);
			}
		} else if(type.equalsIgnoreCase("drop") && groupPosition == 0   ){
			empStatusP.setVisibility(View.VISIBLE);
			empStatusA.setVisibility(View.VISIBLE);
			drop.setVisibility(View.GONE);
		}

		drop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// The tap has already checked the radio button. Re-binding from the database
				// clears that check again until the server confirms and updateDroppedStatus stores
				// "1".
				notifyDataSetChanged();
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.custom_dialog);
				TextView message = (TextView) dialog.findViewById(R.id.message);
				TextView close = (TextView) dialog.findViewById(R.id.close);
				String empName = empInfo.getEmpName();
				// first word of the name, or the whole name if it has no space
				int spaceIndex = empName.indexOf(" ");
				// For example, "First Last" gives "First", and "Solo" stays "Solo".
				String firstName = spaceIndex >= 0 ? empName.substring(0, spaceIndex) : empName;
				message.setText("Are you sure "+firstName+" is dropped ?");
				message.setGravity(Gravity.CENTER);
				Button yes = (Button) dialog.findViewById(R.id.yes);

				Button no = (Button) dialog.findViewById(R.id.no);

				no.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						notifyDataSetChanged();
					}
				});
				close.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						notifyDataSetChanged();
					}
				});

				yes.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();

						// With no connection, the dialog still closes but no request is sent and
						// no message is shown.
						if (Utils.isInternetPresent(context)) {
							callWebServiceToUpdateDropStatus(empInfo);
						}
					}
				});

				dialog.show();
			}
		});

		// Once the database says present, the present button loses its listener. Tapping it still
		// checks the radio but starts nothing.
		if (status.equals("1")) {
			empStatusP.setOnClickListener(null);
		} else {
			empStatusP.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {

					// This resets the tapped radio to the stored state before the scanner opens,
					// so the row does not show present before a scan records it.
					notifyDataSetChanged();


					if(isCameraAvailable()) {
						Intent intent = new Intent(context, SimpleScannerActivity.class);
						context.startActivity(intent);
					} else {
						Toast.makeText(context, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}


		if (status.equals("0")) {
			empStatusA.setOnClickListener(null);
		} else {

			empStatusA.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					notifyDataSetChanged();

					// These values are stored in fields, so the dialog's yes handler and
					// updateEmpStatus's response handler later read "0" and "false".
					empStatus = "0";
					bitboarded = "false";
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setCancelable(false);
					dialog.setContentView(R.layout.custom_dialog);
					TextView message = (TextView) dialog
							.findViewById(R.id.message);
					TextView close = (TextView) dialog
							.findViewById(R.id.close);

					String empName = empInfo.getEmpName();
					if (empStatus == null) {
						empStatus = "0";

					}
					// first word of the name, or the whole name if it has no space
					int spaceIndex = empName.indexOf(" ");
					String firstName = spaceIndex >= 0 ? empName.substring(0, spaceIndex) : empName;
					message.setText(firstName
							+ " will be marked absent");
					message.setGravity(Gravity.CENTER);
					Button yes = (Button) dialog.findViewById(R.id.yes);

					Button no = (Button) dialog.findViewById(R.id.no);

					no.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							notifyDataSetChanged();

						}
					});
					close.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							notifyDataSetChanged();

						}
					});

					yes.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

							// The group's TrunkPoint supplies the stop name and time that the
							// success handler writes with the employee.
							TrunkPoint trunkPoint = (TrunkPoint) getGroup(groupPosition);

							if (Utils.isInternetPresent(context)) {
								// The argument "2" travels through to updateTrunkPoint as the
								// dropped status once the server replies Success.
								updateEmpStatus(
										empInfo.getEmpId(),
										empInfo.getRosterId(),
										appSharedPrefs.getString("loginVehicleNo",""),
										bitboarded, empStatus, trunkPoint,
										empInfo.getEmpName(),"2",
										appSharedPrefs.getString("routeId",""),
										appSharedPrefs.getString("vehicleId",""));

							}
						}
					});

					dialog.show();

				}
			});

		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<Employee> empList = this.trunkPointList.get(groupPosition)
				.getEmpList();
		return empList.size();

	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.trunkPointList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.trunkPointList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		final TrunkPoint trunkPoint = (TrunkPoint) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater
					.inflate(R.layout.list_group1, null);
		}

		heading = (TextView) convertView.findViewById(R.id.listTitle);
		TextView time = (TextView) convertView.findViewById(R.id.time);
		ImageView arrowImg = (ImageView) convertView.findViewById(R.id.imageView5);
		View startConnector = convertView.findViewById(R.id.view_start);
		View endConnector = convertView.findViewById(R.id.view_end);

		ImageView qrCodeScannerImageView = (ImageView) convertView.findViewById(R.id.qr_code_scan_image_view);

		// The first stop shows only the green start connector, and the last shows only a grey end
		// connector. Each stop in between shows both in grey. A single-group list takes the first
		// branch.
		if(groupPosition == 0){
			endConnector.setVisibility(View.INVISIBLE);
			startConnector.setVisibility(View.VISIBLE);
			startConnector.setBackgroundColor(Color.parseColor("#179402"));
		}
		else if(groupPosition == trunkPointList.size()-1){
			startConnector.setVisibility(View.INVISIBLE);
			endConnector.setVisibility(View.VISIBLE);
			endConnector.setBackgroundColor(Color.parseColor("#C3C3C3"));
		}
		else {
			endConnector.setVisibility(View.VISIBLE);
			startConnector.setVisibility(View.VISIBLE);

			endConnector.setBackgroundColor(Color.parseColor("#C3C3C3"));
			startConnector.setBackgroundColor(Color.parseColor("#C3C3C3"));

		}

		// The scanner icon appears on every group except the non-first groups in drop mode,
		// matching where the present button stays visible.
		if(type.equalsIgnoreCase("drop") && groupPosition != 0){
			qrCodeScannerImageView.setVisibility(View.GONE);
		}
		else{
			qrCodeScannerImageView.setVisibility(View.VISIBLE);
		}

		qrCodeScannerImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isCameraAvailable()) {
					Intent intent = new Intent(context, SimpleScannerActivity.class);
					context.startActivity(intent);


				} else {
					Toast.makeText(context, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
				}
			}
		});

		try {
			// Only the last group of a pick list gets the white arrow, and every other group gets
			// the standard down arrow.
			if(type.equalsIgnoreCase("pick") && groupPosition  == getGroupCount() - 1){
				arrowImg.setBackgroundResource(R.mipmap.down_arrow_white);
			}else {
				arrowImg.setBackgroundResource(R.mipmap.down_arrow);
			}
		heading.setText(trunkPoint.getTrunkPoint().trim());
		time.setText(trunkPoint.getTime().trim());
		trackImage = (ImageView) convertView.findViewById(R.id.imageView);
		// If imgArray has no entry for this position, the exception is swallowed here. The rest of
		// the try block is then skipped, so the background colour is not set.
		trackImage.setImageResource(imgArray.get(groupPosition));
		convertView.setBackgroundColor(Color.parseColor("#F4F4F4"));
		}catch (Exception e){

		}
		
		return convertView;

	}

	@Override
	public boolean hasStableIds() {
		// Ids are simply positions, as returned by getGroupId and getChildId.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void updateEmpStatus(final String empId,final String rosterId,String vehicleNo, 
			String bitBoarded, final String mark, final TrunkPoint trunkPoint,
			final String empName,final String droppedStatus, final String routeId, final String vehicleId) {

		// This tag is shared with callWebServiceToUpdateDropStatus.
		final String tag_json_obj = "json_obj_req";

		// Volley's cancelAll drops any still-queued request with this tag, so a new status or drop
		// update supersedes a pending one.
		CustomApplication.getInstance().getRequestQueue()
				.cancelAll(tag_json_obj);


		String url = null;
		// The progress bar opened here is closed in the success handler and in the error handler.
		Utils.ShowProgressBar(context);
		JSONObject jsonObject = new JSONObject();

		try {

			// The JSON body carries the boarded flag, employee code, roster, route and vehicle
			// ids. The vehicle number and mark parameters are not put in it.
			url = context.getResources().getString(R.string.update_emp_status_url);
			jsonObject.put("bitBoarded", bitBoarded);
			jsonObject.put("EmpCode", empId);
			jsonObject.put("intRosterId", rosterId);
			jsonObject.put("intRouteId", routeId);
			jsonObject.put("intRstVehId", vehicleId);

		} catch (JSONException e) {
			Utils.EndProgressBar();
		}

		  jsonObjReq = new JsonObjectRequestHelper(Method.POST, url,
				jsonObject,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {

						Log.d("response", response);

						// The response arrives as a raw string, so success means exactly the JSON
						// string literal "Success", quotes included. Any other body leaves the
						// database unchanged.
						if (response.equalsIgnoreCase("\"Success\"")) {

							// This writes the stop, employee, the empStatus field, "1" and the
							// given dropped status. getEmpStatus then returns the new state on the
							// next bind.
							databaseHelper.updateTrunkPoint(
									trunkPoint.getTrunkPoint(),
									trunkPoint.getTime(), empName, empId,
									empStatus, "1",droppedStatus);

						}
					} catch (Exception e) {
							e.printStackTrace();
					}
					// Rows re-bind whether or not the update succeeded, so the radio buttons
					// always fall back to what the database holds.
					notifyDataSetChanged();
						Utils.EndProgressBar();

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Utils.EndProgressBar();
						notifyDataSetChanged();
						VolleyLog.d("Error", "Error: " + volleyError.getMessage());
						someThingWentWrongTryAgain(context.getString(R.string.error_message_03));
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json; charset=utf-8");
				return headers;
			}
		};

		// The retry count of 0 means a timeout after Constant.HTTP_CONNECTION_TIME_OUT fails
		// straight to the error listener, which shows error_message_03.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		CustomApplication.getInstance().addToRequestQueue(jsonObjReq,
				tag_json_obj);
	}

	/**
	 * This posts the roster employee id, roster, route and vehicle ids. It parses the reply as a
	 * JSON object and treats its Status field equal to "Success" as confirmation.
	 */
	private void callWebServiceToUpdateDropStatus(final Employee employee) {

		final String tag_json_obj = "json_obj_req";

		CustomApplication.getInstance().getRequestQueue().cancelAll(tag_json_obj);

		Utils.ShowProgressBar(context);
		JSONObject jsonObject = new JSONObject();

		String url = context.getResources().getString(R.string.post_update_drop_url);

		Log.d(TAG, "callWebServiceToUpdateDropStatus: URL : "+url);

		try {


			jsonObject.put("intRstEmpId", employee.getRosterEmployeeId());
			jsonObject.put("intRosterId", employee.getRosterId());
			jsonObject.put("intRouteId", appSharedPrefs.getString("routeId",""));
			jsonObject.put("intRstVehId", appSharedPrefs.getString("vehicleId",""));

		} catch (JSONException e) {
			Utils.EndProgressBar();
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.POST, url,
				jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {

							Log.d(TAG, "onResponse: response : "+response.toString());
							// getString throws if Status is absent. The catch block logs that, and
							// then the rows re-bind and the progress bar still ends.
							if (response.getString("Status").equalsIgnoreCase("Success")) {

								// Storing dropped status "1" makes later binds show the drop
								// button checked and disabled.
								databaseHelper.updateDroppedStatus(employee.getEmpId(),"1");


								notifyDataSetChanged();

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifyDataSetChanged();
						Utils.EndProgressBar();

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Utils.EndProgressBar();
				notifyDataSetChanged();
				VolleyLog.d("Error", "Error: " + volleyError.getMessage());
				someThingWentWrongTryAgain(context.getString(R.string.error_message_03));
			}
		}) ;

		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		CustomApplication.getInstance().addToRequestQueue(jsonObjReq,
				tag_json_obj);
	}

	private void someThingWentWrongTryAgain(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	private static final int ZBAR_CAMERA_PERMISSION = 1;

	/**
	 * FEATURE_CAMERA reports a rear-facing camera, which is why the fallback toast names the rear
	 * camera.
	 */
	public boolean isCameraAvailable() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
}

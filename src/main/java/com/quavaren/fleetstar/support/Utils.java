/*
 * Holds static helpers shared across screens: network checks, one shared progress dialog, EditText
 * validators, list width measuring, and small SharedPreferences stores for attendance, map and
 * token data. It also computes great-circle distance and parses dates. Each validator puts an
 * error message on its field and returns a flag. All of them except isValidOptionalPhoneNumber
 * return true when the input is invalid; that one returns true when the input is acceptable.
 * ShowProgressBar and EndProgressBar share the static pd field, so only one dialog is tracked at a
 * time.
 */
package com.quavaren.fleetstar.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class Utils {
	private static String TAG = Utils.class.getSimpleName();
	/**
	 * The dialog last opened by ShowProgressBar; EndProgressBar dismisses it but leaves this
	 * reference set.
	 */
	public static ProgressDialog pd = null;
	public static Context context;

	/**
	 * Method to check internet connectivity
	 * */

	public static boolean checkConnectivity(Context context) {
		// Returns true only when there is an active network that reports itself connected; no
		// active network gives false.
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Method to check internet connection using ConnectivityManager
	 * */

	public static boolean hasInternetConnection(Context ctx) {

		// Gives the same result as checkConnectivity, written as nested branches.
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null) {
			// connected to the internet
			if (activeNetwork.isConnected()) {
				return true;
			} else {
				return false;
			}
		} else {
			// not connected to the internet
			return false;
		}

	}

	/**
	 * Method to check internet connection
	 * */

	public static boolean isNetworkAvailable(Context ctx) {
		// Uses isAvailable rather than isConnected, so a network that is available but still
		// connecting gives true here, where checkConnectivity would give false.
		ConnectivityManager manager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null) {
			return info.isAvailable();
		} else {
			return false;
		}

	}

	/**
	 * Method to check internet connection
	 * */
	public static boolean isInternetPresent(Context context) {
		// Hands the check to ConnectionUtils and, when it reports false, also shows a long toast,
		// so callers need not warn the user themselves.
		ConnectionUtils connectionDetails = new ConnectionUtils(context);
		boolean isInternetPresent = connectionDetails.isConnectingToInternet();
		if (isInternetPresent == true) {
			return true;
		} else {
			Toast.makeText(context, "Check your internet connection",
					Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Method to show a simple alert dialog
	 * */
	public static void showAlert(Activity activity, String title, String msg) {

		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton("OK", null).show();
	}

	public static void ShowProgressBar(Context context) {

		// Indeterminate and not cancelable by back press, so it stays up until EndProgressBar.
		// A dialog still up from an earlier call is dismissed first, since pd is about to lose it.
		EndProgressBar();
		pd = ProgressDialog.show(context, "Please wait...", "Loading", true);
		pd.setCancelable(false);

	}

	/**
	 * Does nothing when no dialog has been shown yet.
	 */
	public static void EndProgressBar() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * Method to check driver name; returns true if invalid
	 * */

	public static boolean IsDriverName(EditText edt) {
		// The text is trimmed before the checks, so a field of only spaces counts as empty. "Ab
		// Cd" passes, while any digit or punctuation mark fails the letters-and-spaces pattern.
		String user_names = edt.getText().toString().trim();
		edt.setError(null);

		if (user_names.length() == 0) {
			edt.setError("Please enter name");
			edt.requestFocus();
			return true;
		}

		else if (user_names == null) {
			edt.setError("Please enter name");
			edt.requestFocus();
			return true;
		}

		else if (!user_names.matches("[a-zA-Z ]+")) {
			edt.setError("Accept alphabets only.");
			edt.requestFocus();
			return true;

		}

		edt.setError(null);
		return false;
	}

	/**
	 * Method to check mobile number
	 * */

	public static boolean isPhoneNumber(EditText edt) {

		// The order of the checks decides the message: "98a" fails the digits test, "98765" fails
		// the length test, and only exactly ten digits return false, meaning valid.
		String text = edt.getText().toString().trim();
		edt.setError(null);

		if (text.length() == 0) {
			edt.setError("Mobile number required");
			edt.requestFocus();
			return true;
		} else if (!Pattern.matches("\\d+", text)) {
			edt.setError("Enter digits only [0-9]");
			edt.requestFocus();
			return true;
		} else if (text.length() != 10) {
			edt.setError("Please enter valid number");
			edt.requestFocus();
			return true;
		}
		return false;
	}

	/**
	 * Here true means acceptable, the opposite of isPhoneNumber. An empty field is accepted; any
	 * other text must be exactly ten digits, and an error does not move focus to the field.
	 */
	public static boolean isValidOptionalPhoneNumber(EditText edt) {

		String text = edt.getText().toString().trim();
		edt.setError(null);

		if (text.isEmpty() || text == null || text.equalsIgnoreCase(null)) {
			return true;
		}

		else if (!Pattern.matches("\\d+", text)) {
			edt.setError("Enter digits only [0-9]");
			return false;
		} else if (text.length() != 10) {
			edt.setError("Please enter valid number");
			return false;
		}
		return true;
	}

	/**
	 * Method to check vehicle number
	 * */

	public static boolean IsVehicleNo(EditText edt) {
		// Checks only that the trimmed text is not empty; it does not check the format of the
		// number.
		String user_alpha = edt.getText().toString()
				.trim();
		edt.setError(null);
		if (user_alpha.length() == 0) {
			edt.setError("Please enter vehicle number");
			edt.requestFocus();
			return true;
		}
		else {
			edt.setError(null);
			return false;
		}
	}

	/**
	 * Makes the same empty-field check as IsVehicleNo but does not request focus.
	 */
	public static boolean IsVehicleModel(EditText edt) {
		String user_alpha = edt.getText().toString()
				.trim();
		edt.setError(null);
		if (user_alpha.length() == 0) {
			edt.setError("Please enter vehicle model");
			return true;
		} else {
			edt.setError(null);
			return false;
		}
	}

	/**
	 * Makes the same empty-field check as IsVehicleModel, also without requesting focus.
	 */
	public static boolean IsVehicleCapacity(EditText edt) {
		String user_alpha = edt.getText().toString()
				.trim();
		edt.setError(null);
		if (user_alpha.length() == 0) {
			edt.setError("Please enter vehicle capacity");
			return true;
		} else {
			edt.setError(null);
			return false;
		}
	}

	/**
	 * Returns the widest item width in pixels. Each adapter view is measured with unconstrained
	 * specs inside a FrameLayout parent created only for measuring. An empty adapter gives 0.
	 */
	public static int measureContentWidth(ListAdapter listAdapter,
			Context mContext) {

		ViewGroup mMeasureParent = null;

		int maxWidth = 0;
		View itemView = null;
		int itemType = 0;

		final ListAdapter adapter = listAdapter;
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int positionType = adapter.getItemViewType(i);
			// A previous view is passed back to getView only while the view type stays the same;
			// when the type changes it is dropped, so the adapter builds a view of the new type.
			if (positionType != itemType) {
				itemType = positionType;
				itemView = null;
			}

			if (mMeasureParent == null) {
				mMeasureParent = new FrameLayout(mContext);
			}

			itemView = adapter.getView(i, itemView, mMeasureParent);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			final int itemWidth = itemView.getMeasuredWidth();

			if (itemWidth > maxWidth) {
				maxWidth = itemWidth;
			}
		}
		return maxWidth;
	}

	/**
	 * Returns the device id that TelephonyManager reports, which needs the phone-state permission.
	 */
	public static String getIMEINumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Check whether service is running or not
	 */

	public static boolean isMyServiceRunning(Class<?> serviceClass,
			Context context) {
		// Compares the fully qualified class name with each running service that ActivityManager
		// reports, and stops at the first match.
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Stores the array as one JSON string under ATTENDANCE. commit writes at once, so a read made
	 * right after sees the new value.
	 */
	public static void saveAttendanceData(JSONArray responseJsonArray,Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("ATTENDANE_DATA", Context.MODE_PRIVATE).edit();
		editor.putString("ATTENDANCE", responseJsonArray.toString());
		editor.commit();
	}
	/**
	 * Returns "" when nothing is saved, so check for empty text before parsing it as JSON.
	 */
	public static String getSavedAttendanceData(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ATTENDANE_DATA", Context.MODE_PRIVATE);
		return prefs.getString("ATTENDANCE", "");
	}
	/**
	 * Clears the whole ATTENDANE_DATA file, not only the ATTENDANCE key.
	 */
	public static void deleteSavedAttendanceData(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("ATTENDANE_DATA", Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
	/**
	 * Uses the same storage pattern as the attendance helpers, under the MAP key in its own
	 * MAP_DATA file.
	 */
	public static void saveMapData(JSONArray responseJsonArray,Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MAP_DATA", Context.MODE_PRIVATE).edit();
		editor.putString("MAP", responseJsonArray.toString());
		editor.commit();
	}
	public static String getSavedMapData(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("MAP_DATA", Context.MODE_PRIVATE);
		return prefs.getString("MAP", "");
	}
	public static void deleteSavedMapData(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MAP_DATA", Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
	/**
	 * Computes the haversine distance on a sphere of radius 6371000 m, rounded to whole meters.
	 * Example: two points one degree of latitude apart on one meridian give dLat 0.017453 rad, a
	 * about 7.615e-5 and c about 0.017453, so the result is about 111195.
	 */
	public static long calculateDistance(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = 6371000; //in meters
		double dLat = Math.toRadians(lat2-lat1);
		double dLon = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLon/2) * Math.sin(dLon/2);
		double c = 2 * Math.asin(Math.sqrt(a));
		return Math.round(earthRadius * c);
	}
/**
 * Stores the token in its own file; getGCMToken returns "" until this has been called.
 */
public static void saveGCMToken(Context context, String gcmToken) {
		SharedPreferences.Editor editor = context.getSharedPreferences("GCM_TOKEN_PREFS", Context.MODE_PRIVATE).edit();
		editor.putString("GCM_TOKEN", gcmToken);
		editor.commit();
	}
	public static String getGCMToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("GCM_TOKEN_PREFS", Context.MODE_PRIVATE);
		return prefs.getString("GCM_TOKEN", "");
	}
	/**
	 * Parses with the yyyy-MM-dd'T'HH:mm:ss pattern in the device's default time zone. parse reads
	 * from the start of the text, so extra text after the seconds is ignored. On any failure it
	 * logs the error and returns null.
	 */
	public static Date convertToDate(String dateTime) {
		Date date = null;
		try {
			SimpleDateFormat dateFormatForServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			date = dateFormatForServer.parse(dateTime);
		} catch (Exception ex) {
			Log.e(TAG, "convertDate: Exception : " + ex.getMessage());
		}
		return date;
	}
	/**
	 * Builds several lines of text with the OS release, model, manufacturer and the app's version
	 * code and name, and logs them at debug level. Returns "" if the package lookup fails.
	 */
	private String getDeviceDetails(Context context) {
		String deviceDetails = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			deviceDetails = "VERSION.RELEASE : " + Build.VERSION.RELEASE + "\nMODEL : " + Build.MODEL + "\nManufacturer : " + Build.MANUFACTURER
					+ "\nVersion Code : " + pInfo.versionCode + "\nVERSION NAME : " + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getDeviceDetails: " + e.getMessage());
		}
		Log.d(TAG, deviceDetails);
		return deviceDetails;
	}
}

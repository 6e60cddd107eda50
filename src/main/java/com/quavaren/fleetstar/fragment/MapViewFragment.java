/*
 * Builds an osmdroid map and fills it with the roster's stops. onCreateView configures osmdroid
 * from the default preferences and inflates the layout. It then either parses the saved map data
 * or, when none is saved and a network is present, calls loadMapData. loadMapData posts the ids
 * stored in those same preferences under rosterId, routeId and vehicleId; its success listener
 * saves a non-empty answer and hands it to showMapData, the one place markers are added. onResume
 * and onPause forward to the MapView, so they rely on onCreateView having set it.
 */
package com.quavaren.fleetstar.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.config.Constant;
import com.quavaren.fleetstar.support.CustomApplication;
import com.quavaren.fleetstar.support.JsonArrayRequestHelper;
import com.quavaren.fleetstar.support.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the trip's stops as markers on a map. Saved map data wins over the network, as the saved
 * attendance data does in TripViewFragment.
 */
public class MapViewFragment extends Fragment {

    private static final String TAG = MapViewFragment.class.getSimpleName();

    MapView mapView;
    SharedPreferences appSharedPrefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), MapViewFragment.class.getName(), null);

        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // osmdroid reads its settings, the tile server's user agent among them, before the map is
        // built.
        Configuration.getInstance().load(getActivity(), appSharedPrefs);
        // Set after load, so the package name is the agent whatever the loaded settings held.
        Configuration.getInstance().setUserAgentValue(getActivity().getPackageName());

        View view = inflater.inflate(R.layout.map_view, container, false);
        mapView = (MapView) view.findViewById(R.id.map);
        // Multi-touch turns on pinch zoom for the driver.
        mapView.setMultiTouchControls(true);

        // Closes any progress bar still open, whichever branch follows; loadMapData opens its own
        // and both of its listeners close it.
        Utils.EndProgressBar();

        try {
            String savedMapData = Utils.getSavedMapData(getActivity());
            // With nothing saved and no network, the map stays empty and no message is shown.
            if (savedMapData.isEmpty()) {
                if (Utils.isInternetPresent(getActivity())) {
                    loadMapData();
                }
            } else {
                // Saved text that is not a JSON array throws here and is only logged, leaving an
                // empty map.
                showMapData(new JSONArray(savedMapData));
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreateView: Exception : " + e.getMessage());
        }
        return view;
    }

    /**
     * Fetches the stops of the current roster, with the ids TripViewFragment.loadData sends.
     */
    public void loadMapData() {
        // If the resource lookup below throws, url stays null and the request is still built and
        // queued.
        String url = null;
        JSONObject jsonObject = new JSONObject();
        String tag_json_obj = "json_obj_req";

        Utils.ShowProgressBar(getActivity());
        try {
            url = getResources().getString(R.string.get_map_data_url);
            // A missing preference is sent as an empty string rather than stopping the request.
            jsonObject.put("intRosterId", appSharedPrefs.getString("rosterId", ""));
            jsonObject.put("intRouteId", appSharedPrefs.getString("routeId", ""));
            jsonObject.put("intRstVehId", appSharedPrefs.getString("vehicleId", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonArrayRequestHelper jsonObjReq = new JsonArrayRequestHelper(Request.Method.POST,
                url, jsonObject, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Utils.EndProgressBar();
                // The answer can arrive after the fragment has left its activity; the save and the
                // drawing below both need the attached activity.
                if (getActivity() == null) {
                    return;
                }
                // An empty answer is not saved, so the next visit asks again.
                if (response.length() > 0) {
                    Utils.saveMapData(response, getActivity());
                }
                // An empty array adds no markers and leaves the map uncentred.
                showMapData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.EndProgressBar();
                Log.e(TAG, "onErrorResponse: Exception : " + error.getMessage());
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.error_message_03), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // Zero retries: after one timeout of Constant.HTTP_CONNECTION_TIME_OUT the error listener
        // runs and the toast appears.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Constant.HTTP_CONNECTION_TIME_OUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets queued requests of this kind be cancelled together through the queue.
        CustomApplication.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * One marker per point, titled with its name; the map is centred on the first point.
     */
    private void showMapData(JSONArray points) {
        try {
            // A point without Latitude, Longitude or PointName throws and ends the loop there;
            // markers added before it stay in the overlays.
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                GeoPoint geoPoint = new GeoPoint(point.getDouble("Latitude"), point.getDouble("Longitude"));
                Marker marker = new Marker(mapView);
                marker.setPosition(geoPoint);
                marker.setTitle(point.getString("PointName"));
                mapView.getOverlays().add(marker);
                // Only the first point sets zoom 13 and the centre; with three stops, stops 1 and
                // 2 get markers but do not move the view.
                if (i == 0) {
                    mapView.getController().setZoom(13.0);
                    mapView.getController().setCenter(geoPoint);
                }
            }
            mapView.invalidate();
        } catch (Exception e) {
            Log.e(TAG, "showMapData: Exception : " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // osmdroid needs the host's resume and pause passed to the map; both methods assume
        // onCreateView ran and set mapView.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }
}

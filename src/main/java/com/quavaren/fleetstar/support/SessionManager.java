/*
 * Keeps login state and the vehicle number in a private SharedPreferences file named "Pref", and
 * uses that state to open the login, trip or upcoming-trips screen. Each instance creates one
 * editor and reuses it for every write. createLoginSession sets the values that checkLogin and
 * getUserDetails read. logoutUser clears them all and goes back to login.
 */
package com.quavaren.fleetstar.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quavaren.fleetstar.activity.LoginActivity;
import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.activity.UpcomingTrips;

import java.util.HashMap;

public class SessionManager {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "Pref";
    private static final String IS_LOGIN = "IsLoggedIn";
    public static final String KEY_VEHICLE_NO = "vehicleNo";
    private static final String IS_TRIP_STARTED = "IsTripStarted";
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void createLoginSession(String vehicleNo) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_VEHICLE_NO, vehicleNo);
        editor.commit();
    }
    /**
     * Chooses the screen: LoginActivity when not logged in, otherwise MasterActivity if a trip is
     * marked as started, else UpcomingTrips. FLAG_ACTIVITY_NEW_TASK lets _context be a context
     * that is not an activity.
     */
    public void checkLogin() {
        if (!this.isLoggedIn()) {
            Intent i = new Intent(_context, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);
        }else {

            if(this.isTripStarted()){
                Intent i = new Intent(_context, MasterActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _context.startActivity(i);
            }else{
                Intent i = new Intent(_context, UpcomingTrips.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _context.startActivity(i);
            }
        }

    }

    /**
     * The map holds only the vehicle number, which is null if no session has been created.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_VEHICLE_NO, pref.getString(KEY_VEHICLE_NO, null));
        return user;
    }

    /**
     * Clears every key in the file, the trip flag included, before opening login.
     */
    public void logoutUser() {
        editor.clear();
        editor.commit();
        Intent i = new Intent(_context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }
    /**
     * This class only reads IS_TRIP_STARTED, so after logoutUser clears the file it reads false.
     */
    public boolean isTripStarted() {
        return pref.getBoolean(IS_TRIP_STARTED, false);
    }


}

package com.quavaren.fleetstar.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.support.SessionManager;
import com.quavaren.fleetstar.support.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The launcher. A driver already logged in is routed on by SessionManager.checkLogin without
 * seeing the form; otherwise the vehicle number entered here is the login.
 */
public class LoginActivity extends AppCompatActivity {

    EditText vehicleNo;
    Button login;
    TextView register;
    SessionManager session;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        if (session.isLoggedIn()) {
            session.checkLogin();
            finish();
            return;
        }
        setContentView(R.layout.login);
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, LoginActivity.class.getName(), null);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        vehicleNo = (EditText) findViewById(R.id.vehicle_no);
        login = (Button) findViewById(R.id.login);
        register = (TextView) findViewById(R.id.register);

        // Tracking needs the location permissions, and the trip and location posts the phone state.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE};
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 0);
                break;
            }
        }

        // RegisterActivity's approval dialog comes back here with the registered number.
        if (getIntent().getStringExtra("vehicleNo") != null) {
            vehicleNo.setText(getIntent().getStringExtra("vehicleNo"));
        }

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IsVehicleNo returns true, with the field's error set, when the number is blank.
                if (!Utils.IsVehicleNo(vehicleNo)) {
                    String number = vehicleNo.getText().toString().trim();
                    SharedPreferences.Editor prefsEditor = sp.edit();
                    prefsEditor.putString("loginVehicleNo", number);
                    prefsEditor.commit();
                    session.createLoginSession(number);
                    session.checkLogin();
                    finish();
                }
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }
}

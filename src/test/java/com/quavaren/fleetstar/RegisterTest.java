/*
 * Opens RegisterActivity from the login screen's link, fills its three chained spinners and text
 * fields, and checks what Register sends or refuses. Choosing an office enables and fills the
 * vendor list and replaces the vehicle-type list. Choosing a vendor fills the types, and the test
 * waits for Register to become enabled.
 */
package com.quavaren.fleetstar;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.quavaren.fleetstar.activity.LoginActivity;
import com.quavaren.fleetstar.activity.RegisterActivity;

import org.json.JSONObject;
import java.util.Iterator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Registering a vehicle from the login screen's link, and the registration's refusals. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

    /**
     * Holds the registration screen built by openAndFill, which the tests click and read
     * afterwards.
     */
    private RegisterActivity activity;

    /** Opens registration from the login link, picks Whitefield, Swift Travels, SUV and fills the fields. */
    private void openAndFill(String name, String mobile, String number) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        // Built from the intent that the login link started.
        activity = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        Spinner office = activity.findViewById(R.id.office_loc), vendor = activity.findViewById(R.id.vendor_name),
                type = activity.findViewById(R.id.vehicle_type);
        waitUntil(() -> type.getAdapter() != null);
        // Kept so the wait below can tell when choosing an office replaces the type list.
        Object types = type.getAdapter();
        assertEquals("Whitefield", office.getAdapter().getItem(1));
        // Passing false selects the entry without animation.
        office.setSelection(1, false);
        waitUntil(() -> vendor.isEnabled() && vendor.getCount() == 3 && type.getAdapter() != types);
        assertEquals("Swift Travels", vendor.getAdapter().getItem(1));
        vendor.setSelection(1, false);
        waitUntil(() -> type.isEnabled() && type.getCount() == 3);
        assertEquals("SUV", type.getAdapter().getItem(2));
        type.setSelection(2, false);
        waitUntil(() -> activity.findViewById(R.id.register).isEnabled());
        ((EditText) activity.findViewById(R.id.driver_name)).setText(name);
        ((EditText) activity.findViewById(R.id.mobile_no)).setText(mobile);
        ((EditText) activity.findViewById(R.id.vehicle_no)).setText(number);
        // Ticks the terms checkbox; a second click, as in refusedRegistrations, unticks it.
        activity.findViewById(R.id.checkBox).performClick();
    }

    @Test
    public void registrationGoesBackToLoginWithTheNumber() throws Exception {
        // The vehicle number is typed in lower case.
        openAndFill("Imran Khan", "9812345678", "ka02xy4321");
        activity.findViewById(R.id.register).performClick();
        waitUntil(() -> posted("TempVehicleRegistration").length() == 1 && dialogMessage() != null);
        assertEquals("Details have been sent to transport admin for approval.\nYou can login once approved", dialogMessage());
        // The body sends the IDs as strings and the number upper-cased. Only the keys listed in
        // want are compared, so extra fields are allowed.
        JSONObject body = posted("TempVehicleRegistration").getJSONObject(0), want = new JSONObject("{intLocationId:'1',"
                + "intVendorId:'11',tintVehicleType:'4',varVehicleNo:'KA02XY4321',DriverName:'Imran Khan',DriverContactNo:'9812345678'}");
        for (Iterator<String> k = want.keys(); k.hasNext(); ) {
            String key = k.next();
            // assertEquals on get() compares both value and type, so a number where a string is
            // expected fails.
            assertEquals(key, want.get(key), body.get(key));
        }
        click(R.id.ok);
        // OK finishes registration and starts LoginActivity with an intent carrying the number.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // The login field gets the number as typed, not the upper-cased form that was sent.
        assertEquals("ka02xy4321", ((EditText) login.findViewById(R.id.vehicle_no)).getText().toString());
    }

    @Test
    public void refusedRegistrations() throws Exception {
        openAndFill("Ramesh Gowda", "98765", VEHICLE);
        activity.findViewById(R.id.register).performClick();
        // A five-digit mobile number is rejected on the field before anything is sent.
        assertEquals("Please enter valid number", ((EditText) activity.findViewById(R.id.mobile_no)).getError().toString());
        ((EditText) activity.findViewById(R.id.mobile_no)).setText("9876543210");
        // This click unticks the terms box, so the next Register is refused with a toast.
        activity.findViewById(R.id.checkBox).performClick();
        activity.findViewById(R.id.register).performClick();
        assertEquals("Please agree to the vehicle documents' terms & condition", ShadowToast.getTextOfLatestToast());
        assertEquals(0, posted("TempVehicleRegistration").length());
        // With the box ticked again and all fields valid, the already-used VEHICLE number is
        // refused in a dialog.
        activity.findViewById(R.id.checkBox).performClick();
        activity.findViewById(R.id.register).performClick();
        waitUntil(() -> "Vehicle number is already registered".equals(dialogMessage()));
    }
}

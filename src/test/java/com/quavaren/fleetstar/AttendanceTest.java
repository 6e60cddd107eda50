/*
 * Robolectric tests of attendance marking on a started trip opened through openTrip. Each test
 * works the trip list by building group or child views straight from the ExpandableListAdapter and
 * clicking their buttons, and answers the app's dialogs with click. It then checks three records:
 * the status in DatabaseHelper ("1" for present or dropped, "0" for absent), the bodies posted to
 * the stub server, and the stub's own roster. In the stub's Employees array for roster 501,
 * indices 1 and 2 are E102 and E103.
 */
package com.quavaren.fleetstar;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.quavaren.fleetstar.activity.MasterActivity;
import com.quavaren.fleetstar.activity.SimpleScannerActivity;
import com.quavaren.fleetstar.support.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Marking employees present (QR, typed code), absent and dropped. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest extends AppTest {

    @Test
    public void scannedRosterCodeIsMarkedPresent() throws Exception {
        // openTrip returns only once the attendance data is saved, so the adapter already has its
        // groups.
        ExpandableListView list = openTrip(VEHICLE, null).findViewById(R.id.expandableListView);
        // The device is made to report a camera before the scan icon is tapped.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        list.getExpandableListAdapter().getGroupView(1, true, null, list).findViewById(R.id.qr_code_scan_image_view).performClick();
        Intent scanner = shadowOf(app).getNextStartedActivity();
        // The scanner is first set up with the camera not yet granted; the grant, pause and resume
        // that follow check that it takes up the camera on return.
        ActivityController<SimpleScannerActivity> opened = Robolectric.buildActivity(SimpleScannerActivity.class, scanner).setup();
        // As the system does once the driver, having refused the scanner's request, allows the camera in the settings.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SimpleScannerActivity s = opened.pause().resume().get();
        // The QR text is JSON holding the code and the name; the dialog shows the name.
        s.handleResult(new Result("{\"EmployeeCode\":\"E102\",\"EmployeeName\":\"Priya Sharma\"}", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Priya Sharma will be marked present", dialogMessage());
        click(R.id.yes);
        // The toast appears only after the stub server answers, hence the wait on the looper.
        waitUntil(() -> "Attendance marked successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", new DatabaseHelper(app).getEmpStatus("E102"));
        JSONObject sent = posted("UpdateEmployeeStatus").getJSONObject(0);
        // Three fields of the posted body are joined into one string for a single comparison.
        assertEquals("true|E102|501", sent.getString("bitBoarded") + "|" + sent.getString("EmpCode") + "|" + sent.getString("intRosterId"));
        // Attendance 1 at index 1 means the server stored E102 as present.
        assertEquals(1, roster("501").getJSONArray("Employees").getJSONObject(1).getInt("attendance"));
        s = Robolectric.buildActivity(SimpleScannerActivity.class, scanner).setup().get();
        // A code not on roster 501 gets a toast and no dialog.
        s.handleResult(new Result("{\"EmployeeCode\":\"E105\",\"EmployeeName\":\"Kavya Nair\"}", null, null, BarcodeFormat.QR_CODE));
        assertEquals("This employee is not part of this roster", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        Result ravi = new Result("{\"EmployeeCode\":\"E101\",\"EmployeeName\":\"Ravi Kumar\"}", null, null, BarcodeFormat.QR_CODE);
        s.handleResult(ravi);
        assertEquals("Ravi Kumar will be marked present", dialogMessage());
        // Declining leaves the code unmarked; scanning it again must open a new dialog that is
        // showing, so No does not block the code.
        click(R.id.no);
        ShadowLooper.idleMainLooper();
        Dialog declined = ShadowDialog.getLatestDialog();
        s.handleResult(ravi);
        assertTrue(ShadowDialog.getLatestDialog() != declined && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void typedRosterCodeIsMarkedPresentAtOnce() throws Exception {
        ExpandableListView list = openTrip(VEHICLE, null).findViewById(R.id.expandableListView);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // As the system does once the driver has accepted the scanner's request for the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The present button of group 2's first child opens the scanner for typing codes.
        list.getExpandableListAdapter().getChildView(2, 0, false, null, list).findViewById(R.id.present).performClick();
        SimpleScannerActivity s = Robolectric.buildActivity(SimpleScannerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        EditText code = s.findViewById(R.id.employee_code_edit_text);
        DatabaseHelper db = new DatabaseHelper(app);
        code.setText("E104");
        // The search button, and below it the keyboard's search action, each mark a code present.
        s.findViewById(R.id.search_employee_code).performClick();
        waitUntil(() -> "1".equals(db.getEmpStatus("E104")));
        assertEquals("Attendance marked successfully", ShadowToast.getTextOfLatestToast());
        code.setText("E103");
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> "1".equals(db.getEmpStatus("E103")));
        // An unknown code gets one message from the search button and another from the keyboard
        // action; neither posts anything.
        code.setText("E999");
        s.findViewById(R.id.search_employee_code).performClick();
        assertEquals("Invalid employee Id", ShadowToast.getTextOfLatestToast());
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("This employee is not part of this roster", ShadowToast.getTextOfLatestToast());
        // Only E104 and E103 were posted.
        assertEquals(2, posted("UpdateEmployeeStatus").length());
        // Index 2 of the stub roster is E103.
        assertEquals(1, roster("501").getJSONArray("Employees").getJSONObject(2).getInt("attendance"));
    }

    @Test
    public void absentButtonMarksAbsent() throws Exception {
        ExpandableListView list = openTrip(VEHICLE, null).findViewById(R.id.expandableListView);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // Group 1, child 1 is E103; the absent button asks first, and yes sends the change.
        a.getChildView(1, 1, false, null, list).findViewById(R.id.absent).performClick();
        assertEquals("Anjali will be marked absent", dialogMessage());
        click(R.id.yes);
        waitUntil(() -> "0".equals(new DatabaseHelper(app).getEmpStatus("E103")));
        // Absent is posted as bitBoarded false.
        assertEquals("false", posted("UpdateEmployeeStatus").getJSONObject(0).getString("bitBoarded"));
        assertEquals(0, roster("501").getJSONArray("Employees").getJSONObject(2).getInt("attendance"));
        // A freshly built child view shows the stored status, so its radio reads back absent.
        assertTrue(((RadioButton) a.getChildView(1, 1, false, null, list).findViewById(R.id.absent)).isChecked());
    }

    @Test
    public void dropButtonMarksDroppedAndLocks() throws Exception {
        // A second vehicle, whose roster 503 has three stops.
        MasterActivity m = openTrip("KA05CD5678", null);
        ExpandableListView list = m.findViewById(R.id.expandableListView);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        String stops = "";
        // Group titles are joined in order to pin the stop order the adapter shows.
        for (int g = 0; g < a.getGroupCount(); g++) stops += ((TextView) a.getGroupView(g, true, null, list).findViewById(R.id.listTitle)).getText() + "|";
        assertEquals("Electronic City Office|Bommanahalli|BTM Layout 2nd Stage|", stops);
        // E107 and E108 are both present before any drop.
        markPresentByTypedCode("E107", "E108");
        DatabaseHelper db = new DatabaseHelper(app);
        // Group 1, child 0 is E107.
        RadioButton drop = a.getChildView(1, 0, false, null, list).findViewById(R.id.drop);
        assertTrue(drop.isEnabled());
        drop.performClick();
        assertEquals("Are you sure Deepa is dropped ?", dialogMessage());
        click(R.id.yes);
        waitUntil(() -> "1".equals(db.getDroppedStatus("E107")));
        // The view is built again so the radio reflects the saved drop: checked and no longer
        // enabled.
        drop = a.getChildView(1, 0, false, null, list).findViewById(R.id.drop);
        assertTrue(drop.isChecked() && !drop.isEnabled());
        // The drop is posted with the roster-employee id, not the employee code.
        assertEquals("7008", posted("UpdateDropStatus").getJSONObject(0).getString("intRstEmpId"));
        // Index 0 of the stub's roster 503 is E107.
        assertTrue(roster("503").getJSONArray("Employees").getJSONObject(0).getBoolean("dropped"));
        // Submit lists the employees not yet dropped, numbered and shown with name and code; only
        // E108 is left.
        m.findViewById(R.id.submit).performClick();
        Dialog undropped = ShadowDialog.getLatestDialog();
        ListView names = undropped.findViewById(R.id.empListview);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("1. Manoj Patil (E108)", names.getAdapter().getItem(0));
    }
}

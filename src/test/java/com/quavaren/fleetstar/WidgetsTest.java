/*
 * Builds CustomDialog and EmployeeAdapter directly on a plain activity and checks their views and
 * callbacks. The dialog test opens one dialog per button and records each listener call in a
 * string, so the final string shows which button reports which callback.
 */
package com.quavaren.fleetstar;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.fleetstar.adapter.EmployeeAdapter;
import com.quavaren.fleetstar.dialog.CustomDialog;
import com.quavaren.fleetstar.model.Employee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** CustomDialog and EmployeeAdapter, which nothing in the app uses yet. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * One activity per test instance, shared by that test's dialogs and rows.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void customDialogReportsItsButtonsAndCloses() {
        StringBuilder clicks = new StringBuilder();
        CustomDialog.ICustomDialogClickListener listener = new CustomDialog.ICustomDialogClickListener() {
            public void onPositiveBtnClickListener() { clicks.append('+'); }
            public void onNegativeBtnClickListener() { clicks.append('-'); }
        };
        // Each dialog is made with the OK-only flag set exactly when OK is the button to be
        // clicked.
        int[] buttons = {R.id.btn_yes, R.id.btn_no, R.id.btn_cancel, R.id.btn_ok};
        for (int button : buttons) {
            CustomDialog d = new CustomDialog(activity, listener, button == R.id.btn_ok);
            d.setTitle("Trip");
            d.setMessageText("End the trip?");
            d.show();
            assertEquals("Trip", text(d.getWindow().getDecorView(), R.id.headerText));
            assertEquals("End the trip?", text(d.getWindow().getDecorView(), R.id.textview_message));
            // In OK-only mode OK shows and Yes is hidden, otherwise the reverse; hidden means
            // INVISIBLE, not GONE.
            assertEquals(button == R.id.btn_ok ? View.VISIBLE : View.INVISIBLE, d.findViewById(R.id.btn_ok).getVisibility());
            assertEquals(button == R.id.btn_ok ? View.INVISIBLE : View.VISIBLE, d.findViewById(R.id.btn_yes).getVisibility());
            // Every one of the four buttons must close the dialog.
            d.findViewById(button).performClick();
            assertFalse(d.isShowing());
        }
        // Yes and OK call the positive callback, No the negative one, and Cancel neither, giving
        // +-+.
        assertEquals("+-+", clicks.toString());
    }

    @Test
    public void employeeAdapterShowsOneRowPerEmployee() {
        ArrayList<Employee> list = new ArrayList<>();
        for (String[] e : new String[][]{{"E101", "Ravi Kumar"}, {"E102", "Priya Sharma"}}) {
            Employee employee = new Employee();
            employee.setEmpId(e[0]);
            employee.setEmpName(e[1]);
            list.add(employee);
        }
        EmployeeAdapter adapter = new EmployeeAdapter(activity, list);
        assertEquals(2, adapter.getCount());
        for (int i = 0; i < 2; i++) {
            // A null convertView makes the adapter build each row fresh.
            View row = adapter.getView(i, null, new ListView(activity));
            assertEquals(list.get(i).getEmpName(), text(row, R.id.emp_name));
            assertEquals(list.get(i).getEmpId(), text(row, R.id.emp_id));
        }
    }
}

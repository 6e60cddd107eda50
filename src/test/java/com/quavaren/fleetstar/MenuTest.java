/*
 * Logs in, opens UpcomingTrips and works its overflow menu, whose items are picked by position: 0
 * feedback, 1 terms, 2 privacy, 3 about, 4 logout. Each test checks what an item posts, opens or
 * clears. Further tests cover Back's exit question and the screen reported to analytics.
 */
package com.quavaren.fleetstar;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavaren.fleetstar.activity.LoginActivity;
import com.quavaren.fleetstar.activity.TermsOfServiceActivity;
import com.quavaren.fleetstar.activity.UpcomingTrips;
import com.quavaren.fleetstar.feedback.view.AppFeedbackDialog;
import com.quavaren.fleetstar.support.DatabaseHelper;
import com.quavaren.fleetstar.support.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UpcomingTrips' overflow menu (jobs 18-21), its Back (22) and its screen report (25). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

    /**
     * Logs in, builds UpcomingTrips and waits for listView2 to be shown, so later steps start from
     * the loaded screen.
     */
    private UpcomingTrips upcoming() throws Exception {
        login(VEHICLE);
        UpcomingTrips a = Robolectric.buildActivity(UpcomingTrips.class).setup().get();
        waitUntil(() -> a.findViewById(R.id.listView2).isShown());
        return a;
    }

    /**
     * Opens the overflow popup from the settings image and clicks the item at the given position.
     */
    private static void menu(UpcomingTrips a, int item) {
        a.getSupportActionBar().getCustomView().findViewById(R.id.setting_img).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(item);
    }

    @Test
    public void feedbackIsPostedWithTheVehicleNumber() throws Exception {
        menu(upcoming(), 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AppFeedbackDialog && d.isShowing());
        // Empty and whitespace-only text are both refused, and neither sends a PostFeedback
        // request.
        d.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter some text before submitting the feedback", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.etFeedback)).setText("  ");
        d.findViewById(R.id.btnSave).performClick();
        assertEquals(0, posted("PostFeedback").length());
        ((EditText) d.findViewById(R.id.etFeedback)).setText("AC not working");
        // Valid text closes the dialog and shows the thank-you toast.
        d.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> !d.isShowing());
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        // The feedback is posted as typed, with VEHICLE as VehicleNo.
        assertEquals(VEHICLE, posted("PostFeedback").getJSONObject(0).getString("VehicleNo"));
        assertEquals("AC not working", posted("PostFeedback").getJSONObject(0).getString("Feedback"));
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() throws Exception {
        UpcomingTrips a = upcoming();
        String[] pages = {"TermsOfService", "PrivacyPolicy"};
        for (int i = 0; i < 2; i++) {
            menu(a, i + 1);
            Intent intent = shadowOf(a).getNextStartedActivity();
            WebView web = Robolectric.buildActivity(TermsOfServiceActivity.class, intent).setup().get().findViewById(R.id.webview);
            // Items 1 and 2 open TermsOfServiceActivity from the started intent. Its WebView loads
            // the ws.base system property followed by the page name.
            assertEquals(System.getProperty("ws.base") + pages[i], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        menu(upcoming(), 3);
        // About shows the app version in a plain alert dialog.
        assertEquals("App Version : 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logOutAsksThenClearsTheTableAndSession() throws Exception {
        // The screen count is taken before the activity exists, so screens.get(screens) is the
        // report from UpcomingTrips itself.
        int screens = FirebaseAnalytics.getInstance(app).screens.size();
        UpcomingTrips a = upcoming();
        assertEquals(UpcomingTrips.class.getName(), FirebaseAnalytics.getInstance(app).screens.get(screens));
        // A stored row makes it visible that logging out empties the table.
        new DatabaseHelper(app).insertTrunkPointData("Marathahalli Bridge", "09:00 AM", "Priya Sharma", "E102", "2", "0", "0");
        menu(a, 4);
        assertEquals("Do you want to log out?", dialogMessage());
        // No leaves the session in place.
        click(R.id.no);
        assertTrue(new SessionManager(app).isLoggedIn());
        menu(a, 4);
        click(R.id.yes);
        // Yes clears the table and the session, finishes the activity and starts LoginActivity.
        assertEquals(0, new DatabaseHelper(app).numberOfRows());
        assertFalse(new SessionManager(app).isLoggedIn());
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        UpcomingTrips a = upcoming();
        a.onBackPressed();
        assertEquals("Exit from Fleet Star?", dialogMessage());
        click(R.id.no);
        // No closes the dialog, and the activity keeps running.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }
}

/*
 * Runs the static field validators in Utils on single EditText fields, each given a text and
 * expected to yield both a return value and the error set on the field. It also checks that paired
 * progress dialog calls leave nothing showing.
 */
package com.quavaren.fleetstar;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.quavaren.fleetstar.support.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The field checks behind login and registration: the result for a text, and the error the field shows; the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The text is the assertion message, so a failure names the input; a field with no error must
     * give null.
     */
    private static void check(Predicate<EditText> rule, String text, boolean result, String error) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setText(text);
        assertEquals(text, result, rule.test(field));
        assertEquals(text, error, field.getError() == null ? null : field.getError().toString());
    }

    @Test
    public void fieldChecks() {
        // IsDriverName, isPhoneNumber and IsVehicleNo return true together with an error. Blank
        // text counts as empty, and spaces around valid input are accepted.
        check(Utils::IsDriverName, " ", true, "Please enter name");
        check(Utils::IsDriverName, "Ravi2", true, "Accept alphabets only.");
        check(Utils::IsDriverName, " Ravi Kumar ", false, null);
        check(Utils::isPhoneNumber, "", true, "Mobile number required");
        // Ten digits pass; a leading plus fails on digits, and nine digits fail on length.
        check(Utils::isPhoneNumber, "+919876543210", true, "Enter digits only [0-9]");
        check(Utils::isPhoneNumber, "987654321", true, "Please enter valid number");
        check(Utils::isPhoneNumber, " 9876543210 ", false, null);
        // isValidOptionalPhoneNumber works the other way round: true for empty or valid input,
        // false with an error. A space fails on digits and eleven digits fail on length.
        check(Utils::isValidOptionalPhoneNumber, "", true, null);
        check(Utils::isValidOptionalPhoneNumber, "98765 43210", false, "Enter digits only [0-9]");
        check(Utils::isValidOptionalPhoneNumber, "98765432100", false, "Please enter valid number");
        check(Utils::isValidOptionalPhoneNumber, "9876543210", true, null);
        check(Utils::IsVehicleNo, "  ", true, "Please enter vehicle number");
        check(Utils::IsVehicleNo, "KA 01 AB 1234", false, null);
    }

    /** Two loads that overlap leave no progress dialog up once they have ended. */
    @Test
    public void overlappingProgressBarsAllEnd() {
        // The second show comes before either end, so the first dialog must not be left showing
        // once two ends follow.
        Activity screen = Robolectric.setupActivity(Activity.class);
        Utils.ShowProgressBar(screen);
        Dialog first = ShadowDialog.getLatestDialog();
        Utils.ShowProgressBar(screen);
        Utils.EndProgressBar();
        Utils.EndProgressBar();
        assertFalse(first.isShowing() || ShadowDialog.getLatestDialog().isShowing());
    }
}

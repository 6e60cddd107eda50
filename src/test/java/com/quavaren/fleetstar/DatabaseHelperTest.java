/*
 * Runs the attendance helper against the Robolectric app's database. Rows are inserted, each query
 * is checked against the inserted values, and deleteTable returns the database to the empty state
 * it started in.
 */
package com.quavaren.fleetstar;

import com.quavaren.fleetstar.support.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local attendance table's status queries. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void statusQueriesFollowTheMarks() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // A fresh database has no attendance table yet.
        assertFalse(db.checkForTables());
        db.insertTrunkPointData("Hoodi Circle", "07:00 PM", "Kavya Nair", "E105", "2", "0", "0");
        db.insertTrunkPointData("Hoodi Circle", "07:00 PM", "Arjun Menon", "E106", "1", "1", "0");
        db.insertTrunkPointData("Mahadevapura", "07:20 PM", "Priya Sharma", "E102", "1", "1", "1");
        db.insertTrunkPointData("Mahadevapura", "07:20 PM", "Deepa Iyer", "E107", "0", "1", "2");
        // E105 was inserted with status "2" and E102 with "1". The unknown E999 comes back as "0"
        // from both queries.
        assertEquals("2|1|0|1|0", db.getEmpStatus("E105") + "|" + db.getEmpStatus("E102") + "|" + db.getEmpStatus("E999")
                + "|" + db.getDroppedStatus("E102") + "|" + db.getDroppedStatus("E999"));
        // Only the row with status "2" counts as unmarked, and it is listed numbered with its ID.
        assertEquals("[1. Kavya Nair (E105)]", db.getUnmarkedEmployees().toString());
        assertEquals("[1. Arjun Menon (E106)]", db.getNotDroppedEmp().toString());
        // The ID match is exact, so the prefix "E10" is not found.
        assertTrue(db.isEmpIdExists("E107") && !db.isEmpIdExists("E10") && db.checkForTables());
        db.deleteTable();
        assertFalse(db.checkForTables() || db.isEmpIdExists("E107"));
    }
}

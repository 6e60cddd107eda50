/*
 * Holds the app's local SQLite store in two tables. The trunk-point table has one row of trunk
 * point, pick time, employee name, id, status, mark and dropped values, all kept as text.
 * UserDetails holds driver name, mobile number and vehicle number rows. Each method opens the
 * database through SQLiteOpenHelper, and most trunk-point reads and writes find rows by the empId
 * text column, not the integer id. The status getters return the string "0" when no row has the
 * given empId.
 */
package com.quavaren.fleetstar.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "FleetStar.db";
	public static final String TRUNKPOINT_TABLE_NAME = "TrunkPointDetails";
	public static final String TRUNKPOINT_COLUMN_ID = "id";
	public static final String TRUNKPOINT_COLUMN_NAME = "trunkPoint";
	public static final String TRUNKPOINT_COLUMN_TIME="pickTime";

	public static final String EMPLOYEE_COLUMN_ID = "empId";
	public static final String EMPLOYEE_COLUMN_NAME = "empName";
	public static final String EMPLOYEE_COLUMN_STATUS = "empStatus";
	private HashMap hp;

	/**
	 * The schema version is fixed at 1; raising it runs onUpgrade, which throws away every stored
	 * row.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// mark and dropped are text columns, yet later queries compare them with the numbers 0 and
		// 1. Under text affinity SQLite turns the number into text, so a stored "0" still matches
		// mark=0.
		db.execSQL("create table " + TRUNKPOINT_TABLE_NAME + "("
				+ TRUNKPOINT_COLUMN_ID + " integer primary key, "
				+ TRUNKPOINT_COLUMN_NAME + " text"+ ","+ TRUNKPOINT_COLUMN_TIME + " text"+ "," + EMPLOYEE_COLUMN_NAME + " text"+ ", " + EMPLOYEE_COLUMN_ID
				+ " text"
				+ "," + EMPLOYEE_COLUMN_STATUS + " text" + ",mark" + " text" + ",dropped" + " text" + ")");
		db.execSQL("create table UserDetails" + "(id"
				+ " integer primary key, driverName" + " text" + ",mobileNo"
				+ " text" + ",vehicleNo" + " text" +")" );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops both tables before rebuilding them, so an upgrade loses all trip and user data
		// instead of moving it across.
		db.execSQL("DROP TABLE IF EXISTS " + TRUNKPOINT_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS UserDetails");
		onCreate(db);
	}

	/**
	 * Adds a new row without checking for an existing empId; isEmpIdExists lets a caller choose
	 * between this and updateTrunkPoint. The method returns true whatever insert reports.
	 */
	public boolean insertTrunkPointData(String trunkPoint, String pickTime,String empName,
										String empId, String empStatus, String mark,
										String dropped) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(TRUNKPOINT_COLUMN_NAME, trunkPoint);
		contentValues.put(TRUNKPOINT_COLUMN_TIME, pickTime);
		contentValues.put(EMPLOYEE_COLUMN_NAME, empName);
		contentValues.put(EMPLOYEE_COLUMN_ID, empId);
		contentValues.put(EMPLOYEE_COLUMN_STATUS, empStatus);
		contentValues.put("mark", mark);
		contentValues.put("dropped", dropped);
		db.insert(TRUNKPOINT_TABLE_NAME, null, contentValues);
		return true;
	}

	public boolean insertUserData(String driverName, String mobileNo,
			String vehicleNo) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("driverName", driverName);
		contentValues.put("mobileNo", mobileNo);
		// Vehicle numbers are stored in upper case, and checkForVehicle compares exactly, so a
		// lookup must pass the upper-case form to match.
		contentValues.put("vehicleNo", vehicleNo.toUpperCase());
		db.insert("UserDetails", null, contentValues);
		return true;
	}

	/**
	 * Reads empStatus from the first row with this empId. Returns "0" when no row matches, and
	 * null only if the stored value is null.
	 */
	public String getEmpStatus(String empId) {
		String status = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String theQuery1 = "SELECT * FROM " + TRUNKPOINT_TABLE_NAME + " WHERE "
				+ EMPLOYEE_COLUMN_ID + "=?";
		Cursor res = db.rawQuery(theQuery1, new String[] { String.valueOf(empId) });
		if (res != null) {
			if (res.moveToFirst()) {
				status = res.getString(res.getColumnIndex(EMPLOYEE_COLUMN_STATUS));
				res.moveToNext();
			} else {
				status = "0";
			}
		}
		res.close();
		return status;
	}

	/**
	 * Does the same lookup as getEmpStatus, but for the dropped column, with "0" for an unknown
	 * empId.
	 */
	public String getDroppedStatus(String empId) {
		String status = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String theQuery1 = "SELECT * FROM " + TRUNKPOINT_TABLE_NAME + " WHERE "
				+ EMPLOYEE_COLUMN_ID + "=?";
		Cursor res = db.rawQuery(theQuery1, new String[] { String.valueOf(empId) });
		if (res != null) {
			if (res.moveToFirst()) {
				status = res.getString(res.getColumnIndex("dropped"));
				res.moveToNext();
			} else {
				status = "0";
			}
		}
		res.close();
		return status;
	}

	/**
	 * Counts all trunk-point rows and casts the long from queryNumEntries down to int.
	 */
	public int numberOfRows() {
		SQLiteDatabase db = this.getReadableDatabase();
		int numRows = (int) DatabaseUtils.queryNumEntries(db,
				TRUNKPOINT_TABLE_NAME);
		return numRows;
	}

	/**
	 * Overwrites every column of each row whose empId matches, including empId itself, which gets
	 * the same value back. It creates no row when nothing matches and returns true either way.
	 */
	public boolean updateTrunkPoint(String trunkPoint, String pickTime,String empName,
									String empId, String empStatus,
			String mark, String droppedStatus) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(TRUNKPOINT_COLUMN_NAME, trunkPoint);
		contentValues.put(TRUNKPOINT_COLUMN_TIME, pickTime);
		contentValues.put(EMPLOYEE_COLUMN_NAME, empName);
		contentValues.put(EMPLOYEE_COLUMN_ID, empId);
		contentValues.put("mark", mark);
		contentValues.put(EMPLOYEE_COLUMN_STATUS, empStatus);
		contentValues.put("dropped", droppedStatus);
		db.update(TRUNKPOINT_TABLE_NAME, contentValues, EMPLOYEE_COLUMN_ID + "=?",
				new String[] { String.valueOf(empId) });
		return true;
	}
	
	/**
	 * Works like updateTrunkPoint but leaves trunkPoint and pickTime as they are, so it changes
	 * only the name, status, mark and dropped values.
	 */
	public boolean updateTrunkPointOnScan(String empName,
			String empId, String empStatus,
			String mark, String droppedStatus) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(EMPLOYEE_COLUMN_NAME, empName);
		contentValues.put(EMPLOYEE_COLUMN_ID, empId);
		contentValues.put("mark", mark);
		contentValues.put(EMPLOYEE_COLUMN_STATUS, empStatus);
		contentValues.put("dropped", droppedStatus);
		db.update(TRUNKPOINT_TABLE_NAME, contentValues, EMPLOYEE_COLUMN_ID + "=?",
				new String[] { String.valueOf(empId) });
		return true;
	}

	/**
	 * Sets only the dropped value for rows with this empId and leaves other employees' rows alone.
	 */
	public boolean updateDroppedStatus(String empId, String droppedStatus) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(EMPLOYEE_COLUMN_ID, empId);
		contentValues.put("dropped", droppedStatus);
		db.update(TRUNKPOINT_TABLE_NAME, contentValues, EMPLOYEE_COLUMN_ID + "=?",
				new String[] { String.valueOf(empId) });
		return true;
	}

	/**
	 * Deletes by the integer primary key id, not by empId, and returns how many rows were removed,
	 * 0 when the id is absent.
	 */
	public Integer deleteTrunkPoint(Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(TRUNKPOINT_TABLE_NAME, "id = ? ", new String[] { Integer.toString(id) });
	}

	/**
	 * Prints each row's empId, status and name to standard output, then the list of ids it
	 * collected; it returns nothing.
	 */
	public void getAllTrunkPoints() {
		int i = 1;
		ArrayList<String> employeeIdArray = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + TRUNKPOINT_TABLE_NAME,
				null);
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			System.out.println("Emp Ist ********"
					+ res.getString(res.getColumnIndex(EMPLOYEE_COLUMN_ID))
					+ "  "
					+ res.getString(res.getColumnIndex(EMPLOYEE_COLUMN_STATUS))
					+ res.getString(res.getColumnIndex(EMPLOYEE_COLUMN_NAME)));
			employeeIdArray.add(res.getString(res
					.getColumnIndex(EMPLOYEE_COLUMN_ID)));
			res.moveToNext();
			i++;
		}
		res.close();
		System.out.println(employeeIdArray);
	}

	/**
	 * Lists rows whose mark equals 0 as numbered labels, for example "1. Name (id)" and then "2.
	 * Name (id)" for two rows. Numbering starts at 1 on each call and follows the table's scan
	 * order.
	 */
	public ArrayList<String> getUnmarkedEmployees() {
		ArrayList<String> empList = new ArrayList<>();
		int i = 1;
		SQLiteDatabase db = this.getReadableDatabase();
		String theQuery1 = "SELECT * FROM " + TRUNKPOINT_TABLE_NAME
				+ " WHERE mark=0";
		Cursor res = db.rawQuery(theQuery1, null);
		// On an empty result, moveToFirst leaves the cursor past the end, so the loop never runs
		// and an empty list is returned.
		res.moveToFirst();

		while (res.isAfterLast() == false) {
			empList.add(i + ". "
					+ res.getString(res.getColumnIndex(EMPLOYEE_COLUMN_NAME))
					+ " " + "("
					+ res.getString(res.getColumnIndex(EMPLOYEE_COLUMN_ID))
					+ ")");
			res.moveToNext();
			i++;
		}
		res.close();

		return empList;
	}

	/**
	 * Picks rows with status 1 and dropped 0, formats them with the same numbering as
	 * getUnmarkedEmployees, and prints each name with its mark value.
	 */
	public ArrayList<String> getNotDroppedEmp() {
		ArrayList<String> empList = new ArrayList<>();
		int i = 1;
		SQLiteDatabase db = this.getReadableDatabase();
		String theQuery1 = "SELECT * FROM " + TRUNKPOINT_TABLE_NAME
				+ " WHERE dropped=0 AND " + EMPLOYEE_COLUMN_STATUS + "=1";
		Cursor res = db.rawQuery(theQuery1, null);
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			System.out.println("Unmarked EMp ********"
					+ res.getString(res.getColumnIndex(EMPLOYEE_COLUMN_NAME))
					+ "  " + res.getString(res.getColumnIndex("mark")));

			empList.add(i + ". "
					+ res.getString(res.getColumnIndex(EMPLOYEE_COLUMN_NAME))
					+ " " + "("
					+ res.getString(res.getColumnIndex(EMPLOYEE_COLUMN_ID))
					+ ")");
			res.moveToNext();
			i++;
		}
		res.close();
		return empList;
	}

	/**
	 * Returns true when at least one row has this empId; rows repeated by several inserts still
	 * count as one match.
	 */
	public boolean isEmpIdExists(String empId) {
		SQLiteDatabase db = this.getReadableDatabase();
		String theQuery1 = "SELECT * FROM " + TRUNKPOINT_TABLE_NAME
				+ " WHERE " + EMPLOYEE_COLUMN_ID + "=?";
		Cursor res = db.rawQuery(theQuery1, new String[] { String.valueOf(empId) });
		boolean exists = res.getCount() > 0;
		res.close();
		return exists;
	}

	/**
	 * Returns true when the trunk-point table holds any row, so it gives false both for an empty
	 * table and after deleteTable.
	 */
	public boolean checkForTables() {
		boolean hasTables = false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT * FROM " + TRUNKPOINT_TABLE_NAME, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				hasTables = true;
			}
			cursor.close();
		}
		return hasTables;
	}

	/**
	 * Removes every trunk-point row but keeps the table itself and leaves UserDetails untouched.
	 */
	public void deleteTable() {
		SQLiteDatabase db = this.getReadableDatabase();
		db.delete(TRUNKPOINT_TABLE_NAME, null, null);

	}

	/**
	 * Returns true when a UserDetails row has exactly this vehicle number; the comparison is
	 * case-sensitive.
	 */
	public Boolean checkForVehicle(String vehicleNo) {
		Boolean result;
		SQLiteDatabase db = this.getReadableDatabase();
		String theQuery1 = "SELECT * FROM UserDetails"
				+ " WHERE vehicleNo=?";
		Cursor res = db.rawQuery(theQuery1, new String[] { String.valueOf(vehicleNo) });
		if (res.getCount() > 0) {
			result = true;
		} else {
			result = false;
		}
		res.close();

		return result;
	}

	/**
	 * Returns the name from the first matching row, or an empty string when no row has this empId.
	 */
	public String getEmpName(String empId) {
		SQLiteDatabase db = this.getReadableDatabase();
		String empName = "";
		Cursor cursor = db.rawQuery("SELECT * FROM " + TRUNKPOINT_TABLE_NAME
				+ " WHERE " + EMPLOYEE_COLUMN_ID + "=?", new String[] { String.valueOf(empId) });
		if (cursor != null && cursor.moveToFirst()) {
			empName = cursor.getString(cursor
					.getColumnIndex(EMPLOYEE_COLUMN_NAME));
		}
		cursor.close();
		return empName;
	}

}

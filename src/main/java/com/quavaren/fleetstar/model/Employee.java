/*
 * Plain holder for one roster employee's fields, read and written only through its getter and
 * setter pairs. Nothing is checked on set, so a field never set stays null, or 0 for the int
 * gender. The record carries its own employee id and a separate roster-employee id, alongside the
 * id of the roster it belongs to.
 */
package com.quavaren.fleetstar.model;

/**
 * One employee of a roster, listed under the trunk point where the employee is picked up or
 * dropped.
 */
public class Employee {

	String empId;
	String empName;
	String rosterId;
	int empGender;
	String empPhoneNumber;
	String rosterEmployeeId;

	public String getEmpId() {
		return empId;
	}

	public void setEmpId(String empId) {
		this.empId = empId;
	}

	public String getEmpName() {
		return empName;
	}

	public void setEmpName(String empName) {
		this.empName = empName;
	}

	public String getRosterId() {
		return rosterId;
	}

	public void setRosterId(String rosterId) {
		this.rosterId = rosterId;
	}

	public int getEmpGender() {
		return empGender;
	}

	public void setEmpGender(int empGender) {
		this.empGender = empGender;
	}

	public String getEmpPhoneNumber() {
		return empPhoneNumber;
	}

	public void setEmpPhoneNumber(String empPhoneNumber) {
		this.empPhoneNumber = empPhoneNumber;
	}

	public String getRosterEmployeeId() {
		return rosterEmployeeId;
	}

	public void setRosterEmployeeId(String rosterEmployeeId) {
		this.rosterEmployeeId = rosterEmployeeId;
	}
}

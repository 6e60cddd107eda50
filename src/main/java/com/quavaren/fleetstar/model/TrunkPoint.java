/*
 * Groups an Employee list with a trunk point name and a time string. The list starts empty, not
 * null, and getEmpList returns the live list rather than a copy.
 */
package com.quavaren.fleetstar.model;

import java.util.ArrayList;

public class TrunkPoint {
	
	ArrayList<Employee> empList = new ArrayList<Employee>();
	String trunkPoint;
	String time;
	
	public String getTrunkPoint() {
		return trunkPoint;
	}
	public void setTrunkPoint(String trunkPoint) {
		this.trunkPoint = trunkPoint;
	}
	public ArrayList<Employee> getEmpList() {
		return empList;
	}
	public void setEmpList(ArrayList<Employee> empList) {
		this.empList = empList;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}

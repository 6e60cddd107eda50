/*
 * Backs a list of employees, inflating each row from emp_listview and filling its name and id text
 * views from the employee at that position. The list passed in is handed to ArrayAdapter as its
 * backing list and also kept in empList, so clearList, which empties empList, also empties what
 * the adapter shows before asking the list view to redraw.
 */
package com.quavaren.fleetstar.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.model.Employee;

import java.util.ArrayList;

public class EmployeeAdapter extends ArrayAdapter<Employee> {

	private final Activity context;
	ArrayList<Employee> empList = new ArrayList<Employee>();

	 View rowView;

	/**
	 * Both super and empList receive the same list object, so the caller's list, this adapter's
	 * list and ArrayAdapter's items are one list.
	 */
	public EmployeeAdapter(Activity context,
			ArrayList<Employee> empList) {
		super(context, R.layout.emp_listview, empList);
		this.context = context;
		this.empList = empList;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call, and the recycled view argument is never reused.
		View rowView = inflater.inflate(R.layout.emp_listview, null, true);

		TextView empName = (TextView) rowView.findViewById(R.id.emp_name);
		TextView empId = (TextView) rowView.findViewById(R.id.emp_id);
		
		// On an empty list no text is set, and the freshly inflated row keeps its layout defaults.
		if(empList.size()>0){
			empName.setText(empList.get(position).getEmpName());
			empId.setText(empList.get(position).getEmpId());
		}
		
		return rowView;

	}
	
	public void clearList() {
		empList.clear();
		notifyDataSetChanged();
	}
	
	
}

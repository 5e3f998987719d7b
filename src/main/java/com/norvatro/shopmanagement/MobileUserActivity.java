/*
 * Lists the technicians from the database and saves the one tapped as the mobile user. The query
 * runs through SQLHelper. Its callback copies each row's TechnicianID and Technician into
 * employees and then sets the list adapter, so list positions match employees indices. A tap saves
 * the ID and name to MySettings and closes the screen.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class MobileUserActivity extends Activity {
	/**
	 * Kept in the same order as the list rows, so a tapped position finds its ID.
	 */
	private final ArrayList<KeyValue> employees = new ArrayList<KeyValue>();
	private ListView employeeListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_user);
		setTitle("Who are you?");
		employeeListView = (ListView) findViewById(R.id.EmployeeListView);
		employeeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences.Editor editor = getSharedPreferences("MySettings", MODE_PRIVATE).edit();
				editor.putString("MobileUserEmployeeID", employees.get(position).key);
				editor.putString("MobileUserEmployeeName", employees.get(position).value);
				// commit writes synchronously, so the choice is saved before the caller resumes
				// and reads it.
				editor.commit();
				finish();
			}
		});

		SQLHelper helper = new SQLHelper(this);
		helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			@Override
			public void onQueryComplete(CDataRowSet result) {
				// If reading fails partway through, the rows read so far are kept, and the adapter
				// is set either way.
				try {
					while (result.next()) {
						employees.add(new KeyValue(result.getString("TechnicianID"), result.getString("Technician")));
					}
				} catch (Exception ex) {
				}
				employeeListView.setAdapter(new ArrayAdapter<String>(MobileUserActivity.this,
						android.R.layout.simple_list_item_1, KeyValue.convertToValueList(employees)));
			}
		});
		helper.fill(getString(R.string.sql_select_technicians));
	}
}

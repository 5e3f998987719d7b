/*
 * Hosts a navigation drawer whose rows swap the fragment in the content frame, picked by position
 * constants. On a fresh start it shows the fragment named by the FragmentNumber extra, or WIP if
 * there is none. It then starts the database connection check, the license check, the history
 * export, the update check, an alarm broadcast and the mobile user prompt. A new intent to the
 * running activity switches fragment, or repeats the update check when that extra is absent.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MainActivity extends Activity {
	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private DrawerItemAdapter drawerAdapter;
	private UpdateCheck updateCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
		drawerListView = (ListView) findViewById(R.id.DrawerListView);
		drawerAdapter = new DrawerItemAdapter(this, R.layout.listview_item_drawer, getResources().getStringArray(R.array.drawer_items));
		drawerListView.setAdapter(drawerAdapter);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the shown fragment itself, so the initial
		// selection is skipped.
		if (savedInstanceState == null) {
			selectItem(getIntent().getIntExtra("FragmentNumber", Constants.DRAWER_MAIN_WIP));
		}

		// These checks run on every onCreate, including recreation after a configuration change.
		new DatabaseConnectionHelper(this).checkConnection();
		new LicenseCheck(this).PerformCheck();
		new HistoryExport(this).exportAsync();
		updateCheck = new UpdateCheck(this);
		updateCheck.PerformCheck();
		// This is an explicit broadcast sent straight to AlarmReceiver in this app.
		sendBroadcast(new Intent(this, AlarmReceiver.class));
		new MobileUser(this).PromptForUser(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new extras.
		setIntent(intent);
		if (intent.hasExtra("FragmentNumber")) {
			selectItem(intent.getIntExtra("FragmentNumber", Constants.DRAWER_MAIN_WIP));
		} else {
			updateCheck.PerformCheck();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the user row shows the mobile user, who may have been picked meanwhile
		drawerAdapter.notifyDataSetChanged();
	}

	private void selectItem(int position) {
		Fragment fragment = null;
		switch (position) {
			// The user row opens LPMFragment when LPMEnable is set in MySettings, and the time
			// clock otherwise.
			case Constants.DRAWER_MAIN_USER:
				if (getSharedPreferences("MySettings", MODE_PRIVATE).getBoolean("LPMEnable", false))
					fragment = new LPMFragment();
				else
					fragment = new TimeClockFragment();
				break;
			case Constants.DRAWER_MAIN_INSPECTIONS:
				fragment = new InspectionListFragment();
				break;
			case Constants.DRAWER_MAIN_SCHEDULE:
				fragment = new ScheduleFragment();
				break;
			case Constants.DRAWER_MAIN_TEAMCHAT:
				fragment = new ChatListFragment();
				break;
			case Constants.DRAWER_MAIN_WIP:
				fragment = new WIPFragment();
				break;
			case Constants.DRAWER_MAIN_SETTINGS:
				fragment = new SettingsFragment();
				break;
			// Any other position keeps the current fragment and checked row, but the drawer still
			// closes.
			default:
				break;
		}
		if (fragment != null) {
			getFragmentManager().beginTransaction().replace(R.id.ContentFrame, fragment).commit();
			drawerListView.setItemChecked(position, true);
		}
		drawerLayout.closeDrawer(drawerListView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(drawerListView)) {
				drawerLayout.closeDrawer(drawerListView);
			} else {
				drawerLayout.openDrawer(drawerListView);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

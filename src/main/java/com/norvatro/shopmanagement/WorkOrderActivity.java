/*
 * Builds the work-order screen: header text from the intent, then a ViewPager and action-bar tabs
 * kept in step both ways, since selecting a tab moves the pager and swiping selects the tab.
 * addTab appends pages and tabs in the same order, so a tab's position equals its page index.
 * Activity results with plain request codes are passed on to every attached tab fragment.
 */
package com.norvatro.shopmanagement;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One work order: its customer and vehicle above tabs for the order's parts. The tabs' fragments read
 * the extras RepairOrderID, CustID, VehicleID, Customer, Vehicle, WorkOrder and Type from this
 * activity's intent.
 */
public class WorkOrderActivity extends FragmentActivity {
	private final List<Fragment> tabFragments = new ArrayList<Fragment>();
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_order);
		Bundle extras = getIntent().getExtras();
		// for example Type RO and WorkOrder 9001 give the title RO# 9001
		setTitle(extras.getString("Type") + "# " + extras.getString("WorkOrder"));
		((TextView) findViewById(R.id.TitleTextView)).setText(extras.getString("Customer"));
		((TextView) findViewById(R.id.CustomerVehicleTextView)).setText(extras.getString("Vehicle"));

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		pager = (ViewPager) findViewById(R.id.WorkOrderPager);
		// the adapter reads tabFragments live; it is set while the list is still empty, hence
		// notifyDataSetChanged once all five tabs are added
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return tabFragments.get(position);
			}

			@Override
			public int getCount() {
				return tabFragments.size();
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		addTab("ORDER", new OrderFragment());
		addTab("VEHICLE", new VehicleFragment());
		addTab("CUSTOMER", new CustomerFragment());
		addTab("HISTORY", new HistoryFragment());
		addTab("INSPECTION", new InspectionFragment());
		pager.getAdapter().notifyDataSetChanged();
	}

	private void addTab(String title, Fragment fragment) {
		tabFragments.add(fragment);
		// the tab listener uses pager, so pager must be assigned before the first tab is added
		getActionBar().addTab(getActionBar().newTab().setText(title).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super already delivers results of requests a support fragment started itself, whose
		// codes carry a fragment index in the upper 16 bits; only codes with those bits clear,
		// such as 5 but not 0x10005, are forwarded below
		super.onActivityResult(requestCode, resultCode, data);
		// results of requests the tabs started through this activity go to the tabs, which know their own codes
		if ((requestCode & 0xffff0000) == 0) {
			for (Fragment fragment : tabFragments) {
				// each attached tab sees every forwarded result and must check the code itself;
				// tabs not yet added are skipped
				if (fragment.isAdded()) fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

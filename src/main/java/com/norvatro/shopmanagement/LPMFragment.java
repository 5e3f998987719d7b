/*
 * Shows a technician's week-to-date hours and lets them clock in or out and start or stop an ecode
 * or a work order. onCreateView wires the three buttons and calls loadData, which starts the
 * employee status request and the KPI request without waiting for either; when the status is
 * anything but ClockOut, it clears the actions and then requests the ecode and work order lists.
 * Each button press sends one event through a new LPMHelper and calls loadData again from that
 * event's callback, so the screen is rebuilt from the server's replies rather than changed
 * locally. currentEcode and currentWork decide whether a press opens a picker or resends the
 * running item's id.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatro.shopmanagement.LPMHelper.EmployeeKPI;
import com.norvatro.shopmanagement.LPMHelper.EmployeeStatus;
import com.norvatro.shopmanagement.LPMHelper.LPMTuple;
import com.norvatro.shopmanagement.LPMHelper.OnEcodeEventCompleteListener;
import com.norvatro.shopmanagement.LPMHelper.OnGetEcodesCompleteListener;
import com.norvatro.shopmanagement.LPMHelper.OnGetEmployeeKPICompleteListener;
import com.norvatro.shopmanagement.LPMHelper.OnGetEmployeeStatusCompleteListener;
import com.norvatro.shopmanagement.LPMHelper.OnGetWorkOrdersCompleteListener;
import com.norvatro.shopmanagement.LPMHelper.OnTimeClockEventCompleteListener;
import com.norvatro.shopmanagement.LPMHelper.OnWorkOrderEventCompleteListener;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LPMFragment extends Fragment {

	/**
	 * Hour figures written by the KPI callback in loadData.
	 */
	private TextView ActualHoursTextView;
	private TextView BilledHoursTextView;
	private TextView ClockHoursTextView;
	private LinearLayout ActionsLinearLayout;
	private TextView TechnicianTextView;
	private TextView ClockTextView;
	private ImageButton ClockImageButton;
	private TextView WorkTextView;
	private TextView WorkDescriptionTextView;
	private ImageButton WorkImageButton;
	private TextView EcodeTextView;
	private TextView EcodeDescriptionTextView;
	private ImageButton EcodeImageButton;

	/**
	 * Lists from the last load; the picker dialogs show them in order, so a dialog position is
	 * also the index of the chosen tuple here.
	 */
	private ArrayList<LPMTuple> ecodeList = new ArrayList<LPMTuple>();
	private ArrayList<LPMTuple> workList = new ArrayList<LPMTuple>();

	/**
	 * The first flagged entry of each list; null means nothing is running, so a press opens the
	 * picker instead of sending the current id.
	 */
	private LPMTuple currentEcode;
	private LPMTuple currentWork;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_lpm, container, false);

		/* Adjust title to this activity */
		getActivity().setTitle("LPM");


		// Apply font roboto-light to fragment
		Utilities.applyFonts(rootView, Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf"));

		ActualHoursTextView = (TextView)rootView.findViewById(R.id.ActualHoursTextView);
		BilledHoursTextView = (TextView)rootView.findViewById(R.id.BilledHoursTextView);
		ClockHoursTextView = (TextView)rootView.findViewById(R.id.ClockHoursTextView);

		ActionsLinearLayout = (LinearLayout)rootView.findViewById(R.id.ActionsLinearLayout);

		TechnicianTextView = (TextView)rootView.findViewById(R.id.TechnicianTextView);
		// Shows the stored employee name, or an empty string when none is saved.
		TechnicianTextView.setText(getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("MobileUserEmployeeName", ""));

		ClockTextView = (TextView)rootView.findViewById(R.id.ClockTextView);
		ClockImageButton = (ImageButton)rootView.findViewById(R.id.ClockImageButton);
		// The clock button sends the same event either way; the status reload that follows decides
		// which icon and label appear.
		ClockImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LPMHelper lpmHelper = new LPMHelper(getActivity());
				lpmHelper.setTimeClockEventCompleteListener(new OnTimeClockEventCompleteListener() {
					@Override
					public void onTimeClockEventComplete(boolean success) {
						// Reloads whether or not the event succeeded, so a failed event just
						// redraws the state the server reports.
						loadData();		
					}
				});
				lpmHelper.timeClockEvent();
			}
		});

		WorkTextView = (TextView)rootView.findViewById(R.id.WorkTextView);
		WorkDescriptionTextView = (TextView)rootView.findViewById(R.id.WorkDescriptionTextView);
		WorkImageButton = (ImageButton)rootView.findViewById(R.id.WorkImageButton);
		WorkImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performWorkClick();
			}
		});

		EcodeTextView = (TextView)rootView.findViewById(R.id.EcodeTextView);
		EcodeDescriptionTextView = (TextView)rootView.findViewById(R.id.EcodeDescriptionTextView);
		EcodeImageButton = (ImageButton)rootView.findViewById(R.id.EcodeImageButton);
		EcodeImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performEcodeClick();
			}
		});

		// Must run after every view above is found, because its callbacks write to those fields.
		loadData();

		return rootView;
	}

	private void loadData() {

		// A request that ends after the screen was left has nothing to reload.
		if (!isAdded())
			return;

		// Restores the normal colour on each reload, since the KPI callback can only turn the text
		// red; without this, red would stay after the goal is reached.
		BilledHoursTextView.setTextColor(getResources().getColor(android.R.color.primary_text_dark));

		LPMHelper lpmHelper2 = new LPMHelper(getActivity());
		lpmHelper2.setGetEmployeeStatusCompleteListener(new OnGetEmployeeStatusCompleteListener() {

			@Override
			public void onGetEmployeeStatusComplete(
					EmployeeStatus employeeStatus) {

				// An empty status means the request failed, could not be parsed or returned an
				// empty array. In that case, or once the screen was left, it keeps its current state.
				if (!employeeStatus.status.equals("") && isAdded())
				{
					// Any non-empty status other than ClockOut counts as clocked in.
					if (employeeStatus.status.equals("ClockOut"))
					{
						ClockImageButton.setBackgroundResource(R.drawable.clockin);
						ClockTextView.setText("Clock In");

						// INVISIBLE keeps the row's space in the layout, so the hour figures do
						// not move when the state changes.
						ActionsLinearLayout.setVisibility(LinearLayout.INVISIBLE);
					}
					else
					{
						ClockImageButton.setBackgroundResource(R.drawable.clockout);
						ClockTextView.setText("Clock Out");		

						ActionsLinearLayout.setVisibility(LinearLayout.VISIBLE);

						// Clears the current items and disables both buttons until their lists
						// arrive, so a press cannot act on a selection from an earlier load.
						clearActions();

						// One helper serves both list requests; each has its own listener field,
						// so the two callbacks can arrive in either order.
						LPMHelper lpmHelper3 = new LPMHelper(getActivity());
						lpmHelper3.setGetEcodesCompleteListener(new OnGetEcodesCompleteListener() {
							@Override
							public void onGetEcodesComplete(ArrayList<LPMTuple> ecodes) {

								// The new list replaces the old one even when empty, which is also
								// what a failed request yields; a later press then shows the
								// no-ecodes toast.
								ecodeList = ecodes;

								// Only the first flagged entry is used; with flags false, true,
								// true the second ecode becomes current.
								for (LPMTuple ecode : ecodeList)
								{
									if (ecode.flag)
									{
										currentEcode = ecode;
										break;
									}
								}

								if (currentEcode != null)
								{
									EcodeImageButton.setImageResource(R.drawable.clockout);
									EcodeTextView.setText("Stop ECode");
									EcodeDescriptionTextView.setText(currentEcode.description);
								}
								else
								{
									EcodeImageButton.setImageResource(R.drawable.clockin);
									EcodeTextView.setText("Start ECode");
								}

								// Enabled only once this list and its current ecode are known.
								EcodeImageButton.setEnabled(true);
							}
						});
						lpmHelper3.setGetWorkOrdersCompleteListener(new OnGetWorkOrdersCompleteListener() {
							@Override
							public void onGetWorkOrdersComplete(ArrayList<LPMTuple> workOrders) {

								// Same handling as the ecode list: the reply replaces workList and
								// the first flagged work order becomes currentWork.
								workList = workOrders;

								for (LPMTuple work : workList)
								{
									if (work.flag)
									{
										currentWork = work;
										break;
									}
								}

								if (currentWork != null)
								{
									WorkImageButton.setImageResource(R.drawable.clockout);
									WorkTextView.setText("Stop Work");
									WorkDescriptionTextView.setText(currentWork.description);
								}
								else
								{
									WorkImageButton.setImageResource(R.drawable.clockin);
									WorkTextView.setText("Start Work");
								}

								WorkImageButton.setEnabled(true);
							}
						});
						lpmHelper3.getEcodes();
						lpmHelper3.getWorkOrders();
					}
				}
			}
		});
		lpmHelper2.getEmployeeStatus();

		LPMHelper lpmHelper5 = new LPMHelper(getActivity());
		lpmHelper5.setGetEmployeeKPICompleteListener(new OnGetEmployeeKPICompleteListener() {
			@Override
			public void onGetEmployeeKPIComplete(EmployeeKPI kpi) {

				// Two fixed decimals, e.g. 7.5 shows as 7.50 and 40 as 40.00.
				DecimalFormat format = new DecimalFormat("0.00");
				
				ActualHoursTextView.setText(format.format(kpi.actualHoursWTD));
				ClockHoursTextView.setText(format.format(kpi.clockHoursWTD));
				// Billed hours are shown against the goal, e.g. 32.50 / 40.00.
				BilledHoursTextView.setText(format.format(kpi.billedHoursWTD) + " / " + format.format(kpi.billedHoursGoal));
				
				// Only below-goal turns red. A failed request leaves every value at 0.0, so 0.00 /
				// 0.00 shows in the normal colour.
				if (kpi.billedHoursWTD < kpi.billedHoursGoal)
				{
					BilledHoursTextView.setTextColor(Color.RED);
				}
			}
		});
		lpmHelper5.getEmployeeKPI();
	}

	/**
	 * Called from the clocked-in branch of loadData before the list requests, so both buttons show
	 * the neutral clock icon and no text until their lists arrive.
	 */
	private void clearActions() {

		currentEcode = null;
		currentWork = null;

		EcodeImageButton.setEnabled(false);
		EcodeImageButton.setImageResource(R.drawable.clock);
		EcodeTextView.setText("");
		EcodeDescriptionTextView.setText("");

		WorkImageButton.setEnabled(false);
		WorkImageButton.setImageResource(R.drawable.clock);
		WorkTextView.setText("");
		WorkDescriptionTextView.setText("");
	}

	/**
	 * With a current ecode, its id is sent again under the Stop ECode label; starting and stopping
	 * differ only in how the id is chosen.
	 */
	private void performEcodeClick() {

		if (currentEcode == null)
		{
			if (ecodeList.size() > 0) { /* ecode list */
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Descriptions are listed in ecodeList order, so which indexes straight back into
				// the same list for the id.
				builder.setItems(LPMHelper.tupleListToDescriptionArray(ecodeList), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						performECodeAction(ecodeList.get(which).id);
					}
				});
				// Cancel has no listener; it closes the dialog and sends nothing.
				builder.setNegativeButton("Cancel", null);
				builder.setTitle("Ecode");
				builder.show();
			}
			else { /* ecode list is empty */
				Toast.makeText(getActivity(), "No Ecodes available. . . ", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			performECodeAction(currentEcode.id);
		}
	}

	/**
	 * Sends the ecode event and reloads whatever the result, so the buttons follow the server's
	 * new state.
	 */
	private void performECodeAction(String ecodeid) {

		LPMHelper ecodeHelper = new LPMHelper(getActivity());
		ecodeHelper.setEcodeEventCompleteListener(new OnEcodeEventCompleteListener() {
			@Override
			public void onEcodeEventComplete(boolean success) {
				loadData();
			}
		});
		ecodeHelper.ecodeEvent(ecodeid);
	}

	/**
	 * Same pattern as performEcodeClick for work orders: picker when none is running, otherwise
	 * the current work order's id is sent again.
	 */
	private void performWorkClick() {

		if (currentWork == null)
		{
			if (workList.size() > 0) { /* wo list */
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(LPMHelper.tupleListToDescriptionArray(workList), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						performWorkAction(workList.get(which).id);	
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.setTitle("Work Order");
				builder.show();
			}
			else { /* wo list is empty */
				Toast.makeText(getActivity(), "No Work available. . . ", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			performWorkAction(currentWork.id);
		}
	}

	/**
	 * Reloads after the work order event regardless of success.
	 */
	private void performWorkAction(String workorderid) {

		LPMHelper lpmHelper = new LPMHelper(getActivity());
		lpmHelper.setWorkOrderEventCompleteListener(new OnWorkOrderEventCompleteListener() {
			@Override
			public void onWorkOrderEventComplete(boolean success) {
				loadData();
			}
		});
		lpmHelper.workOrderEvent(workorderid);
	}
}

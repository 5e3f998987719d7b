/*
 * Shows a dialog where the user picks a vehicle year, then make, then model from lists loaded
 * through SQLHelper; each choice reveals the next field and clears the ones after it. Tapping a
 * field disables all three until its query returns, then offers the rows in a CustomListDialog.
 * The chosen keys live in vehicleYear, vehicleMake and vehicleModel. The yes button replaces empty
 * keys with "NULL", runs an SQLHelper fill and reports the first row's VehicleID, or null, to the
 * OnDismissedListener. show must run before any selection, because it binds the views that
 * selectVehicleConfig uses.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;
import net.casper.data.model.CRowMetaData;

public class VehicleCreateDialog
{
	private Context context;
	private OnDismissedListener listener;

	private LinearLayout ParentLinearLayout;
	private LinearLayout YesNoLinearLayout;
	private LinearLayout YesLinearLayout;
	private LinearLayout YearLinearLayout;
	private LinearLayout MakeLinearLayout;
	private LinearLayout ModelLinearLayout;

	private EditText YearEditText;
	private EditText MakeEditText;
	private EditText ModelEditText;

	/**
	 * Hold the key (first column) of each chosen row, not its shown text; "" means not chosen yet.
	 */
	private String vehicleYear = "";
	private String vehicleMake = "";
	private String vehicleModel = "";

	private enum VehicleConfigType
	{
		YEAR,
		MAKE,
		MODEL
	}

	public VehicleCreateDialog(Context context)
	{
		this.context = context;
	}

	public void show()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		View VehicleSearchDialogView = View.inflate(context, R.layout.dialog_vehicle_create, null);
		Utilities.applyFonts(context, VehicleSearchDialogView);
		builder.setView(VehicleSearchDialogView);

		ParentLinearLayout = (LinearLayout) VehicleSearchDialogView.findViewById(R.id.ParentLinearLayout);
		YesNoLinearLayout = (LinearLayout) VehicleSearchDialogView.findViewById(R.id.YesNoLinearLayout);
		YesLinearLayout = (LinearLayout) VehicleSearchDialogView.findViewById(R.id.YesLinearLayout);
		YearLinearLayout = (LinearLayout) VehicleSearchDialogView.findViewById(R.id.YearLinearLayout);
		MakeLinearLayout = (LinearLayout) VehicleSearchDialogView.findViewById(R.id.MakeLinearLayout);
		ModelLinearLayout = (LinearLayout) VehicleSearchDialogView.findViewById(R.id.ModelLinearLayout);

		YearEditText = (EditText) VehicleSearchDialogView.findViewById(R.id.YearEditText);
		MakeEditText = (EditText) VehicleSearchDialogView.findViewById(R.id.MakeEditText);
		ModelEditText = (EditText) VehicleSearchDialogView.findViewById(R.id.ModelEditText);

		YearEditText.setOnClickListener(new ObjectClick());
		MakeEditText.setOnClickListener(new ObjectClick());
		ModelEditText.setOnClickListener(new ObjectClick());

		// The yes row stays hidden until a model has been chosen.
		YesLinearLayout.setVisibility(View.GONE);

		final Dialog dialog = builder.create();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Button noButton = (Button) VehicleSearchDialogView.findViewById(R.id.NoButton);
		noButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		Button yesButton = (Button) VehicleSearchDialogView.findViewById(R.id.YesButton);
		yesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Empty keys become the literal string "NULL" before the query runs.
				if(vehicleYear.equals(""))
					vehicleYear = "NULL";
				if(vehicleMake.equals(""))
					vehicleMake = "NULL";
				if(vehicleModel.equals(""))
					vehicleModel = "NULL";
				SQLHelper helper = new SQLHelper(context);
				helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
				{
					@Override
					public void onQueryComplete(CDataRowSet dataRowSet)
					{
						// Stays null when the row set is null, empty or throws, so the listener
						// receives null in each case.
						String id = null;
						try
						{
							if(dataRowSet != null)
							{
								if (dataRowSet.next())
									id = dataRowSet.getString("VehicleID");
							}
						}
						catch(Exception ex) { }

						if (listener != null)
							listener.onDismissed(id);
						dialog.dismiss();
					}
				});
				helper.fill("");

				// The dialog closes as soon as the query starts; the callback above dismisses it
				// again and notifies the listener when results arrive.
				dialog.dismiss();
			}
		});

		// Not cancelable, so only the No and Yes buttons close it.
		dialog.setCancelable(false);
		dialog.show();
		AnimationHelper.fade(context, VehicleSearchDialogView);
	}

	private void selectVehicleConfig(final VehicleConfigType vehicleConfigType)
	{
		// All three fields stay disabled until the query callback re-enables them, so taps cannot
		// start overlapping lookups.
		YearEditText.setEnabled(false);
		MakeEditText.setEnabled(false);
		ModelEditText.setEnabled(false);

		SQLHelper helper = new SQLHelper(context);
		helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
		{
			@Override
			public void onQueryComplete(CDataRowSet dataRowSet)
			{
				// Each row becomes a KeyValue of its first two columns: the key is stored and the
				// value is shown.
				final ArrayList<KeyValue> selectionList = new ArrayList<>();
				try
				{
					if(dataRowSet != null)
					{
						CRowMetaData metadata = dataRowSet.getMetaDefinition();
						while (dataRowSet.next())
							selectionList.add(new KeyValue(dataRowSet.getString(metadata.getColumnName(1)), dataRowSet.getString(metadata.getColumnName(2))));
					}
				}
				catch(Exception ex) { }

				YearEditText.setEnabled(true);
				MakeEditText.setEnabled(true);
				ModelEditText.setEnabled(true);

				// An empty result opens no chooser and leaves the current choice as it was.
				if(selectionList.size() > 0)
				{
					CustomListDialog dialog = new CustomListDialog(context);
					dialog.setOnSelectedListener(new CustomListDialog.OnSelectedListener()
					{
						@Override
						public void onSelected(int which)
						{
							switch (vehicleConfigType)
							{
								case YEAR:
									vehicleYear = selectionList.get(which).key;
									YearEditText.setText(selectionList.get(which).value);

									// A new year clears make and model and hides the rows after
									// it, so a make chosen for another year can't stay paired with
									// it.
									vehicleMake = "";
									vehicleModel = "";
									MakeEditText.setText("");
									ModelEditText.setText("");

									// The zoom animation plays only when the row first appears,
									// not on every reselection.
									if(MakeLinearLayout.getVisibility() != View.VISIBLE)
									{
										AnimationHelper.zoom(context, MakeLinearLayout);
										MakeLinearLayout.setVisibility(View.VISIBLE);
									}
									ModelLinearLayout.setVisibility(View.GONE);
									YesLinearLayout.setVisibility(View.GONE);
									break;
								case MAKE:
									vehicleMake = selectionList.get(which).key;
									MakeEditText.setText(selectionList.get(which).value);

									vehicleModel = "";
									ModelEditText.setText("");

									if(ModelLinearLayout.getVisibility() != View.VISIBLE)
									{
										AnimationHelper.zoom(context, ModelLinearLayout);
										ModelLinearLayout.setVisibility(View.VISIBLE);
									}
									YesLinearLayout.setVisibility(View.GONE);
									break;
								case MODEL:
									vehicleModel = selectionList.get(which).key;
									ModelEditText.setText(selectionList.get(which).value);

									if(YesLinearLayout.getVisibility() != View.VISIBLE)
									{
										AnimationHelper.zoom(context, YesNoLinearLayout);
										YesLinearLayout.setVisibility(View.VISIBLE);
									}
									break;
							}
						}
					});
					dialog.show(selectionList);
				}
			}
		});
		String sql = "";
		switch (vehicleConfigType)
		{
			case YEAR:
				sql = context.getString(R.string.sql_select_vehicle_years);
				break;
			case MAKE:
				// The year key fills the format placeholder; without a chosen year sql stays ""
				// and no query runs. The model query likewise needs both year and make.
				if(!vehicleYear.equals(""))
					sql = String.format(context.getString(R.string.sql_select_vehicle_makes), vehicleYear);
				break;
			case MODEL:
				if(!vehicleYear.equals("") && !vehicleMake.equals(""))
					sql = String.format(context.getString(R.string.sql_select_vehicle_models), vehicleYear, vehicleMake);
				break;
		}
		if(!sql.equals(""))
			helper.fill(sql);
	}

	private void SetResult(String result)
	{
		if(listener != null)
			listener.onDismissed(result);
	}

	class ObjectClick implements View.OnClickListener
	{
		/**
		 * Matches the clicked view by identity against the three fields; any other view does
		 * nothing.
		 */
		public void onClick(final View view)
		{
			if(view == YearEditText)
				selectVehicleConfig(VehicleConfigType.YEAR);
			else if(view == MakeEditText)
				selectVehicleConfig(VehicleConfigType.MAKE);
			else if(view == ModelEditText)
				selectVehicleConfig(VehicleConfigType.MODEL);
		}
	}

	public interface OnDismissedListener
	{
		void onDismissed(String vehicleID);
	}

	public enum AlertResult
	{
		OK,
		CANCEL
	}

	public void setOnDismissedListener(OnDismissedListener listener)
	{
		this.listener = listener;
	}
}

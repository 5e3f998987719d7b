/*
 * Shows the app's connection and behaviour settings and keeps them in the "MySettings" shared
 * preferences. onCreateView binds every widget, and SettingsLoad then copies the stored values
 * into them. SettingsSave writes them back; it runs in onStop and before each lookup dialog opens.
 * Three background tasks fill fields from outside the screen: one queries status descriptions into
 * a chosen EditText, one queries locations and stores the picked name and ID, and one probes the
 * local subnet for a host with the port open. A scanned barcode holding a JSON object can fill
 * several fields at once, and a changed IP or port triggers Utilities.restart when the screen
 * stops.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {
	/**
	 * Request codes for startActivityForResult. The barcode scanner uses 0, which onActivityResult
	 * handles as its first case. Code 1 has no case of its own, so that result reaches default and
	 * nothing happens.
	 */
	private static final int REQUEST_CODE_PRODEMAND = 1;
	private static final int REQUEST_CODE_LPM = 2;
	EditText SettingsIPEditText, SettingsPortEditText, SettingsLocationEditText,
			SettingsStatusEstimateCreatedEditText, SettingsStatusMultiPointCreatedEditText, 
			SettingsStatusEstimateCompletedEditText, SettingsStatusMultiPointCompletedEditText,
			SettingsLubeComputerEditText, SettingsKeyTagComputerEditText, SettingsReportProComputerEditText;
	CheckBox SettingsRepairProDemandCheckBox, SettingsRepairShopkeyProCheckBox, SettingsRepairAllDataCheckBox,
			UseCameraLightCheckBox, SettingsBarcodeWhitespacesCheckBox, ProDemandAutoTSBCheckBox,
			ShowTeamChatCheckBox, ShowPrivateChatCheckBox,ShowCustomerVehicleNotePopup,
			SureTrackComponentsCheckBox, SureTrackDTCCheckBox, SureTrackSymptomsCheckBox,
			LPMEnableCheckBox;
	ImageButton SettingsStatusEstimateCreatedButton, SettingsStatusMultiPointCreatedButton, 
			SettingsStatusEstimateCompletedButton, SettingsStatusMultiPointCompletedButton, 
			FindIPButton;
	Button ProDemandCredentialsButton, QuickSettingsButton, LPMCredentialsButton, CarfaxButton;
	SettingsHelper settingsHelper;
	private ProgressDialog loadingDialog;
	/**
	 * Rebuilt on a background thread by the query tasks and read on the UI thread in onPostExecute
	 * and the dialog clicks. LocationDescList holds the same descriptions in the same order as
	 * LocationList, so a dialog index picks the matching Location.
	 */
	private ArrayList<String> StatusDescList, LocationDescList;
	private ArrayList<Location> LocationList;

	/**
	 * One row of the location query: the description shown to the user and the ID stored alongside
	 * it.
	 */
	private class Location {
		String LocationID = "";
		String Description = "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		getActivity().setTitle("Settings");
        Utilities.applyFonts(view, Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf"));
		// Without this call, onCreateOptionsMenu is never invoked and the clear-cache and
		// device-info items do not appear.
		setHasOptionsMenu(true);

		// Main
		SettingsIPEditText = (EditText) view.findViewById(R.id.SettingsIPEditText);
		SettingsPortEditText = (EditText) view.findViewById(R.id.SettingsPortEditText);
		SettingsLocationEditText = (EditText) view.findViewById(R.id.SettingsLocationEditText);
		// The location field is chosen from a queried list rather than typed, so a click opens the
		// picker.
		SettingsLocationEditText.setOnClickListener(new EditTextClick());
		
		SettingsStatusEstimateCreatedEditText = (EditText) view.findViewById(R.id.SettingsStatusEstimateCreatedEditText);
		SettingsStatusMultiPointCreatedEditText = (EditText) view.findViewById(R.id.SettingsStatusMultiPointCreatedEditText);
		SettingsStatusEstimateCompletedEditText = (EditText) view.findViewById(R.id.SettingsStatusEstimateCompletedEditText);
		SettingsStatusMultiPointCompletedEditText = (EditText) view.findViewById(R.id.SettingsStatusMultiPointCompletedEditText);
		SettingsStatusEstimateCreatedButton = (ImageButton) view.findViewById(R.id.SettingsStatusEstimateCreatedButton);
		SettingsStatusMultiPointCreatedButton = (ImageButton) view.findViewById(R.id.SettingsStatusMultiPointCreatedButton);
		SettingsStatusEstimateCompletedButton = (ImageButton) view.findViewById(R.id.SettingsStatusEstimateCompletedButton);
		SettingsStatusMultiPointCompletedButton = (ImageButton) view.findViewById(R.id.SettingsStatusMultiPointCompletedButton);
		FindIPButton = (ImageButton) view.findViewById(R.id.FindIPButton);
		// A new ButtonClick is made for each button, but it dispatches only on view identity, so
		// all instances behave the same.
		SettingsStatusEstimateCreatedButton.setOnClickListener(new ButtonClick());
		SettingsStatusMultiPointCreatedButton.setOnClickListener(new ButtonClick());
		SettingsStatusEstimateCompletedButton.setOnClickListener(new ButtonClick());
		SettingsStatusMultiPointCompletedButton.setOnClickListener(new ButtonClick());
		FindIPButton.setOnClickListener(new ButtonClick());
		
		SettingsLubeComputerEditText = (EditText) view.findViewById(R.id.SettingsLubeComputerEditText);
		SettingsKeyTagComputerEditText = (EditText) view.findViewById(R.id.SettingsKeyTagComputerEditText);
		SettingsReportProComputerEditText = (EditText) view.findViewById(R.id.SettingsReportProComputerEditText);
		
		// Repair information sources
		SettingsRepairProDemandCheckBox = (CheckBox) view.findViewById(R.id.SettingsRepairProDemandCheckBox);
		SettingsRepairShopkeyProCheckBox = (CheckBox) view.findViewById(R.id.SettingsRepairShopkeyProCheckBox);
		SettingsRepairAllDataCheckBox = (CheckBox) view.findViewById(R.id.SettingsRepairAllDataCheckBox);
		
		// Bar Code
		UseCameraLightCheckBox = (CheckBox) view.findViewById(R.id.SettingsUseCameraLightCheckBox);
		SettingsBarcodeWhitespacesCheckBox = (CheckBox) view.findViewById(R.id.SettingsBarcodeWhitespacesCheckBox);
		
		// ProDemand
		ProDemandCredentialsButton = (Button) view.findViewById(R.id.ProDemandCredentialsButton);
		ProDemandCredentialsButton.setOnClickListener(new ButtonClick());
		ProDemandAutoTSBCheckBox = (CheckBox) view.findViewById(R.id.ProDemandAutoTSBCheckBox);
		
		// Quick Settings
		QuickSettingsButton = (Button) view.findViewById(R.id.QuickSettingsButton);
		QuickSettingsButton.setOnClickListener(new ButtonClick());
		
		// Show Alerts
		ShowTeamChatCheckBox = (CheckBox) view.findViewById(R.id.ShowTeamChatCheckBox);
		ShowPrivateChatCheckBox = (CheckBox) view.findViewById(R.id.ShowPrivateChatCheckBox);
		ShowCustomerVehicleNotePopup = (CheckBox) view.findViewById(R.id.ShowCustomerVehicleNotePopup);
		
		// SureTrack
		SureTrackComponentsCheckBox = (CheckBox) view.findViewById(R.id.SureTrackComponentsCheckBox);
		SureTrackDTCCheckBox = (CheckBox) view.findViewById(R.id.SureTrackDTCCheckBox);
		SureTrackSymptomsCheckBox = (CheckBox) view.findViewById(R.id.SureTrackSymptomsCheckBox);
		
		// LPM Settings
		LPMCredentialsButton = (Button) view.findViewById(R.id.LPMCredentialsButton);
		LPMCredentialsButton.setOnClickListener(new ButtonClick());
		LPMEnableCheckBox = (CheckBox) view.findViewById(R.id.LPMEnableCheckBox);
		
		// CarFax
		CarfaxButton = (Button) view.findViewById(R.id.CarfaxButton);
		CarfaxButton.setOnClickListener(new ButtonClick());

		// Must run after every findViewById above, because it sets a value on each bound widget.
		SettingsLoad();

		// onStop compares the fields against this helper's IP and port, so it has to exist before
		// the screen can stop.
		settingsHelper = new SettingsHelper(getActivity());
		
		return view;
	}

	/**
	 * params[0] is the resource name of the EditText to fill; it is returned unchanged so that
	 * onPostExecute knows which field the chosen status goes into.
	 */
	private class SetStatusTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// The list is replaced on every run. If the query throws partway, the rows read so
				// far stay and are still offered.
				StatusDescList = new ArrayList<>();
				// Rows are ordered by sequence number, with a missing sequence number treated as
				// 9999 so those rows come after lower numbers. Ties are ordered by description.
				ResultSet rs = new SQLConnection(getActivity()).Fill("SELECT BOT_Report_WorkflowStatus.StatusDescription AS [Description] FROM BOT.dbo.BOT_Report_WorkflowStatus with (NOLOCK) WHERE LocationId = {LocationID} ORDER BY ISNULL(BOT_Report_WorkflowStatus.SequenceNumber, 9999), BOT_Report_WorkflowStatus.StatusDescription");
				while (rs.next()) {
					StatusDescList.add(rs.getString("Description"));
				}
			} catch (Exception e) {
				Log.d("", "");
			}
			// Returned whether or not the query worked; an empty list is what suppresses the
			// dialog.
			return params[0];
		}

		@Override
		protected void onPostExecute(final String result) {
			// Nothing is shown when the fragment has been detached or the query gave no rows.
			if (getActivity() != null && StatusDescList != null && StatusDescList.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(StatusDescList.toArray(new String[StatusDescList.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// result holds the resource name of the EditText to fill
						int id = getResources().getIdentifier(result, "id", getActivity().getPackageName());
						EditText editText = (EditText) getActivity().findViewById(id);
						// which indexes the array built from StatusDescList, so it maps straight
						// back to the same entry.
						editText.setText(StatusDescList.get(which));
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.setTitle("Status");
				builder.show();
			}
		}
	}

	private class FindIPTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// FindIP only passes text that Utilities.isNumeric accepts, because this parse sits
			// outside the try.
			int port = Integer.valueOf(params[0]);
			try {
				String subnet = Utilities.GetIPAddress(getActivity(), true);
				if (subnet.equals("")) {
					subnet = "192.168.1.";
				}
				// Hosts 1 to 255 are probed one after another, each with a 350 argument to
				// portIsOpen. The first host with the port open ends the search, so a full miss
				// costs all 255 probes.
				for (int i = 1; i <= 255; i++) {
					String devip = subnet + String.valueOf(i);
					// Each candidate address is sent to onProgressUpdate, which shows it in the
					// loading dialog.
					publishProgress(devip);
					if (Utilities.portIsOpen(devip, port, 350)) {
						return subnet + String.valueOf(i);
					}
				}
			} catch (Exception e) {
				Log.d("", "");
			}
			// An empty string means no host was found, either because all probes failed or because
			// an exception ended the scan.
			return "";
		}

		@Override
		protected void onPostExecute(final String result) {
			// the screen was left or rotated during the search: its dialog went with it
			if (getActivity() == null) return;
			// loadingDialog is assigned in FindIP right after this task is started.
			loadingDialog.dismiss();
			if (!result.equals("")) {
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The found address is saved straight away. Because the field is also updated,
				// onStop will see it differ from the helper's value and restart.
				editor.putString("IpAddress", result);
				editor.commit();
				SettingsIPEditText.setText(result);
				Toast.makeText(getActivity(), "Found IP Address: " + result, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), "Could not find IP Address.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// values[0] is the address currently being probed.
			loadingDialog.setMessage(values[0]);
		}
	}

	private class SetLocationTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// Both lists are replaced together so that their indexes stay paired.
				LocationList = new ArrayList<>();
				LocationDescList = new ArrayList<>();
				ResultSet rs = new SQLConnection(getActivity()).Fill(getResources().getString(R.string.sql_select_locations));
				while (rs.next()) {
					Location location = new Location();
					location.Description = rs.getString("Description");
					location.LocationID = rs.getString("LocationID");
					LocationList.add(location);
					LocationDescList.add(rs.getString("Description"));
				}
			} catch (Exception e) {
				Log.d("", "");
			}
			// The result is not used; onPostExecute reads the shared lists instead.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() != null && LocationList != null && LocationDescList != null && LocationList.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Entry 0 is shown as selected, but nothing is saved until the user taps an entry.
				builder.setSingleChoiceItems(LocationDescList.toArray(new String[LocationDescList.size()]), 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Name and ID go straight to preferences because SettingsSave writes
						// neither key; this dialog and the barcode are the only places they are
						// set.
						editor.putString("LocationName", LocationList.get(which).Description);
						editor.putString("LocationID", LocationList.get(which).LocationID);
						editor.commit();
						SettingsLocationEditText.setText(LocationList.get(which).Description);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.setTitle("Location");
				builder.show();
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_settings_clear_image_cache:
				ClearImageCache();
				break;
			case R.id.action_settings_device_info:
				getDeviceInfo();
				break;
			default:
				break;
		}
		// The superclass result is returned even for the two items handled here.
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		boolean restart = false;
		if (!SettingsIPEditText.getText().toString().equals(settingsHelper.getIPAddress()) || !SettingsPortEditText.getText().toString().equals(settingsHelper.getPort()))
			restart = true;
		SettingsSave();
		if (restart) {
			// Runs after the commit in SettingsSave, so the new IP and port are already stored
			// when the app restarts.
			Utilities.restart(getActivity());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 0:
					String barcode = intent.getStringExtra("SCAN_RESULT");
		            try {
		                JSONObject json_data = new JSONObject(barcode);
		                Iterator<String> iter = json_data.keys();
		                while (iter.hasNext()) {
		                    String key = iter.next();
		                    if (key.equals("IP")) {
		                    	SettingsIPEditText.setText(json_data.getString(key));
		                    } else if (key.equals("Port")) {
		                    	SettingsPortEditText.setText(json_data.getString(key));
		                    } else if (key.equals("Lube")) {
		                    	SettingsLubeComputerEditText.setText(json_data.getString(key));
		                    } else if (key.equals("KeyTag")) {
		                    	SettingsKeyTagComputerEditText.setText(json_data.getString(key));
		                    } else if (key.equals("Report")) {
		                    	SettingsReportProComputerEditText.setText(json_data.getString(key));
		                    } else if (key.equals("Location")) {
		                    	// Location name and ID are committed here because SettingsSave
		                    	// does not write them. The IP, port and computer fields reach
		                    	// preferences only through a later SettingsSave.
		                    	SettingsLocationEditText.setText(json_data.getString(key));
		                    	SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("LocationName", json_data.getString(key));
								editor.commit();
		                    } else if (key.equals("LocationID")) {
		                    	SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("LocationID", json_data.getString(key));
								editor.commit();
		                    }
		                }
				        Toast.makeText(getActivity(), "Your settings were added successfully.", Toast.LENGTH_SHORT).show();
				        // Wi-Fi is turned off and on again. Any failure is swallowed, and the
				        // "refreshed" toast appears either way.
				        final WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				        Toast.makeText(getActivity(), "Refreshing wifi...", Toast.LENGTH_SHORT).show();
			            try {
			                wifiManager.setWifiEnabled(false);
			                wifiManager.setWifiEnabled(true);
			            } catch (Exception e) {
			            }
				        Toast.makeText(getActivity(), "Wifi was refreshed.", Toast.LENGTH_SHORT).show();
	        		} catch (Exception e) {
				        Toast.makeText(getActivity(), "There was a problem getting the settings data.", Toast.LENGTH_LONG).show();
	        		}
					break;
				case REQUEST_CODE_LPM:
					SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
					// The box is checked only when all three stored credential values are
					// non-empty. This branch never unchecks it.
					if (!sharedPreferences.getString("LPMClient", "").equals("") && !sharedPreferences.getString("LPMUser", "").equals("") && !sharedPreferences.getString("LPMPassword", "").equals("")) {
						LPMEnableCheckBox.setChecked(true);
					}
					break;
				default:
					break;
			}
		}
		
	}
	
    class ButtonClick implements View.OnClickListener {
        public void onClick(View v) {
        	// Each status button first persists the screen, then passes the name of its paired
        	// EditText, which SetStatusTask resolves back to a view.
        	if (v == SettingsStatusEstimateCreatedButton) {
        		SettingsSave();
        		SetStatus("SettingsStatusEstimateCreatedEditText");
        	} else if (v == SettingsStatusMultiPointCreatedButton) {
        		SettingsSave();
        		SetStatus("SettingsStatusMultiPointCreatedEditText");
        	} else if (v == SettingsStatusEstimateCompletedButton) {
        		SettingsSave();
        		SetStatus("SettingsStatusEstimateCompletedEditText");
        	} else if (v == SettingsStatusMultiPointCompletedButton) {
        		SettingsSave();
        		SetStatus("SettingsStatusMultiPointCompletedEditText");
        	} else if (v == FindIPButton) {
        		FindIP();
        	} else if (v == ProDemandCredentialsButton) {
	        	Intent intent = new Intent(getActivity(), ProDemandLoginActivity.class);
	        	startActivityForResult(intent, REQUEST_CODE_PRODEMAND);
	        } else if (v == QuickSettingsButton) {
        		Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
                // Request code 0 is the case that parses the scanned JSON in onActivityResult.
                startActivityForResult(intent, 0);
	        } else if (v == LPMCredentialsButton) {
        		Intent intent = new Intent(getActivity(), LPMLoginActivity.class);
	        	startActivityForResult(intent, REQUEST_CODE_LPM);
	        } else if (v == CarfaxButton) {
        		Intent intent = new Intent(getActivity(), CarfaxActivity.class);
        		// Started without a request code, so no result comes back here.
        		startActivity(intent);
        	}
        }
    }
	
    class EditTextClick implements View.OnClickListener {
        public void onClick(View v) {
        	if (v == SettingsLocationEditText) {
        		SetLocation();
        	}
        }
    }

    private void SetStatus(String editTextName) {
    	SetStatusTask setStatusTask = new SetStatusTask();
		// Only the first argument is read by the task; the empty second one is ignored.
		setStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, editTextName, "");
    }

	private void SettingsLoad() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		SettingsIPEditText.setText(sharedPreferences.getString("IpAddress", "192.168.1.0"));
		SettingsPortEditText.setText(sharedPreferences.getString("Port", "1433"));
		SettingsLocationEditText.setText(sharedPreferences.getString("LocationName", ""));
		SettingsStatusEstimateCreatedEditText.setText(sharedPreferences.getString("StatusEstimate", ""));
		SettingsStatusMultiPointCreatedEditText.setText(sharedPreferences.getString("StatusMultiPoint", ""));
		SettingsStatusEstimateCompletedEditText.setText(sharedPreferences.getString("StatusEstimateCompleted", ""));
		SettingsStatusMultiPointCompletedEditText.setText(sharedPreferences.getString("StatusMultiPointCompleted", ""));
		SettingsLubeComputerEditText.setText(sharedPreferences.getString("LubeComputer", ""));
		SettingsKeyTagComputerEditText.setText(sharedPreferences.getString("KeyTagComputer", ""));
		SettingsReportProComputerEditText.setText(sharedPreferences.getString("ReportProComputer", ""));
		// The auto TSB box and the three alert boxes default to checked; every other box defaults
		// to unchecked.
		ProDemandAutoTSBCheckBox.setChecked(sharedPreferences.getBoolean("ProDemandAutoTSB", true));
		SettingsRepairProDemandCheckBox.setChecked(sharedPreferences.getBoolean("RepairProDemand", false));
		SettingsRepairShopkeyProCheckBox.setChecked(sharedPreferences.getBoolean("RepairShopkeyPro", false));
		SettingsRepairAllDataCheckBox.setChecked(sharedPreferences.getBoolean("RepairAllData", false));
		UseCameraLightCheckBox.setChecked(sharedPreferences.getBoolean("ScanCameraLight", false));
		SettingsBarcodeWhitespacesCheckBox.setChecked(sharedPreferences.getBoolean("ScanWhiteSpaces", false));
		SureTrackComponentsCheckBox.setChecked(sharedPreferences.getBoolean("SureTrackComponents", false));
		SureTrackDTCCheckBox.setChecked(sharedPreferences.getBoolean("SureTrackDTC", false));
		SureTrackSymptomsCheckBox.setChecked(sharedPreferences.getBoolean("SureTrackSymptoms", false));
		LPMEnableCheckBox.setChecked(sharedPreferences.getBoolean("LPMEnable", false));
		ShowTeamChatCheckBox.setChecked(sharedPreferences.getBoolean("ShowAlertsTeamChat", true));
		ShowPrivateChatCheckBox.setChecked(sharedPreferences.getBoolean("ShowAlertsPrivateChat", true));
		ShowCustomerVehicleNotePopup.setChecked(sharedPreferences.getBoolean("ShowAlertsCustomerVehicleNotes", true));
	}

	/**
	 * Uses the same keys as SettingsLoad apart from LocationName, which is left to the location
	 * dialog and the barcode.
	 */
	private void SettingsSave() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("IpAddress", SettingsIPEditText.getText().toString());
		editor.putString("Port", SettingsPortEditText.getText().toString());
		editor.putString("StatusEstimate", SettingsStatusEstimateCreatedEditText.getText().toString());
		editor.putString("StatusMultiPoint", SettingsStatusMultiPointCreatedEditText.getText().toString());
		editor.putString("StatusEstimateCompleted", SettingsStatusEstimateCompletedEditText.getText().toString());
		editor.putString("StatusMultiPointCompleted", SettingsStatusMultiPointCompletedEditText.getText().toString());
		editor.putString("LubeComputer", SettingsLubeComputerEditText.getText().toString());
		editor.putString("KeyTagComputer", SettingsKeyTagComputerEditText.getText().toString());
		editor.putString("ReportProComputer", SettingsReportProComputerEditText.getText().toString());
		editor.putBoolean("ProDemandAutoTSB", ProDemandAutoTSBCheckBox.isChecked());
		editor.putBoolean("RepairProDemand", SettingsRepairProDemandCheckBox.isChecked());
		editor.putBoolean("RepairShopkeyPro", SettingsRepairShopkeyProCheckBox.isChecked());
		editor.putBoolean("RepairAllData", SettingsRepairAllDataCheckBox.isChecked());
		editor.putBoolean("ScanCameraLight", UseCameraLightCheckBox.isChecked());
		editor.putBoolean("ScanWhiteSpaces", SettingsBarcodeWhitespacesCheckBox.isChecked());
		editor.putBoolean("SureTrackComponents", SureTrackComponentsCheckBox.isChecked());
		editor.putBoolean("SureTrackDTC", SureTrackDTCCheckBox.isChecked());
		editor.putBoolean("SureTrackSymptoms", SureTrackSymptomsCheckBox.isChecked());
		editor.putBoolean("LPMEnable", LPMEnableCheckBox.isChecked());
		editor.putBoolean("ShowAlertsTeamChat", ShowTeamChatCheckBox.isChecked());
		editor.putBoolean("ShowAlertsPrivateChat", ShowPrivateChatCheckBox.isChecked());
		editor.putBoolean("ShowAlertsCustomerVehicleNotes", ShowCustomerVehicleNotePopup.isChecked());
		// commit writes synchronously, so code that runs next, such as the restart in onStop,
		// reads the saved values.
		editor.commit();
	}

	private void ClearImageCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader must be configured before use. If no other screen has done so, a minimal
        // configuration is built here so that the disc cache can be cleared.
        if (!imageLoader.isInited()) {
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
	                .threadPriority(Thread.NORM_PRIORITY - 2)
	                .denyCacheImageMultipleSizesInMemory()
	                .discCacheFileNameGenerator(new Md5FileNameGenerator())
	                .tasksProcessingOrder(QueueProcessingType.FIFO)
	                .build();
	        imageLoader.init(config);
        }
        imageLoader.clearDiscCache();
		Toast.makeText(getActivity(), "Image cache successfully cleared", Toast.LENGTH_SHORT).show();
	}

    /**
     * After confirmation, the port comes from the field if numeric, else from the stored "Port",
     * else "1433". For example, field "abc" with stored "1500" scans on 1500.
     */
    private void FindIP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to search for the IP Address?")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                        String port = SettingsPortEditText.getText().toString();
						if (!Utilities.isNumeric(port)) {
							SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
							port = sharedPreferences.getString("Port", "1433");
							if (!Utilities.isNumeric(port))
								port = "1433";
						}
						new FindIPTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, port, "");
                		// The progress dialog is the one FindIPTask updates with each address and
                		// dismisses when it finishes.
                		loadingDialog = ProgressDialog.show(getActivity(), "", "Loading ...", true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void getDeviceInfo() {
    	// Combines the local IP, network SSID and device ID from Utilities into one text shown in
    	// a dialog.
    	String info = String.format("Management System: NAPA Enterprise\n\nLocal IP Address: %1$s\n\nSSID: %2$s\n\nDevice ID:%3$s",
    					Utilities.GetIPAddress(getActivity(), false), Utilities.GetSSID(getActivity()), Utilities.getDeviceID(getActivity(), false));
    	Utilities.showDialog(getActivity(), "Device Info", info);
    }

	private void SetLocation() {
		// Saves the screen first, then queries locations off the UI thread; the picker opens only
		// if rows come back.
		SettingsSave();
		new SetLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}
	
}

/*
 * Shows and edits one vehicle record, chosen by the "VehicleID" extra on the hosting activity's
 * intent, and keeps it in step with a local SQL database and a REST vehicles endpoint. Reads run
 * in AsyncTasks that query in the background and fill views in onPostExecute. Writes go through
 * SQLHelper for the local Vehicles table and through WebRequestHelper PUT or DELETE calls for the
 * server. A VIN can be scanned from a barcode, taken from a plate lookup (typed, or read from a
 * photo by OCR) or typed and decoded from the menu; all three call SetVIN, which checks for
 * duplicates, stores the VIN and starts a decode. onResume reloads details and recommendations,
 * and onStop writes the edited fields back.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatro.shopmanagement.Barcode.BarcodeScanActivity;
import com.norvatro.shopmanagement.Model.VehicleModel;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.casper.data.model.CDataRowSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleFragment extends Fragment {
	/**
	 * Recommendation rows currently bound to the list view; item click and long-click handlers
	 * index into this list by position.
	 */
	List<RecommendationItem> RecommendationItemList;
	/**
	 * Filled by FillRecTask on a background thread and only copied into RecommendationItemList in
	 * onPostExecute, so the UI thread never sees a half-built list.
	 */
	List<RecommendationItem> RecommendationItemListTemp;
	ListView RecommendationListView;

	TextView VehicleDetailsTextView;
	ImageButton VehicleImageButton, VehicleScanVinImageButton, VehicleScanLicenseImageButton;
	String VehicleID;
	EditText VehicleVinEditText, VehicleLicenseEditText, VehicleStateEditText, VehicleUnitNoEditText, VehicleMemoEditText;
    private Button MultiLocationButton;
    private LinearLayout MultiLocationLayout;

    List<VehicleIdsItem> VinDecodeList;
	/**
	 * These IDs are stored in Repair.ID and matched by the switch in OpenSelectedRepair, so each
	 * enabled repair entry must carry one of them.
	 */
	private static final int REPAIR_ALLDATA = 3;
	private static final int REPAIR_PRODEMAND = 0;
	private static final int REPAIR_SHOPKEYPRO = 1;
	private static final int REPAIR_SURETRACK = -1;
	List<String> VinDecodeDescList;

	private ArrayList<String> StateDescList;

	private ArrayList<Repair> RepairList;
	private ArrayList<String> RepairDescList;
	ProgressBar VehicleProgressBar;

	/**
	 * Holds the most recent CameraHelper so onActivityResult can pass the capture result back to
	 * it; replaced each time a photo is started.
	 */
	private CameraHelper camera;

	/**
	 * Shared between FillVehicleTask, which overwrites its fields in the background, and the click
	 * handlers and URL builder that read them on the UI thread.
	 */
	VehicleDetail Vehicle = new VehicleDetail();
	
	Uri imageUri;

    SettingsHelper settingsHelper;

    /**
     * Holds the HTML from the multi-location lookup so the button's click handler shows the latest
     * result.
     */
    private String multiLocationRecommendationsHtml = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_vehicle, container, false);

        Utilities.applyFonts(rootView, Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf"));
		

		// Precondition: the activity must be started with a "VehicleID" extra, because every query
		// and endpoint in this fragment is built from it.
		Intent i = getActivity().getIntent();
		
		VehicleID = i.getExtras().getString("VehicleID");
		
		VehicleVinEditText = (EditText) rootView.findViewById(R.id.VehicleVinEditText);
		VehicleLicenseEditText = (EditText) rootView.findViewById(R.id.VehicleLicenseEditText);
		VehicleUnitNoEditText = (EditText) rootView.findViewById(R.id.VehicleUnitNoEditText);
		VehicleMemoEditText = (EditText) rootView.findViewById(R.id.VehicleMemoEditText);
		VehicleProgressBar = (ProgressBar) rootView.findViewById(R.id.VehiclerProgressBar);
		VehicleDetailsTextView = (TextView) rootView.findViewById(R.id.VehicleDetailsTextView);
		
		VehicleImageButton = (ImageButton) rootView.findViewById(R.id.VehicleImageButton);
		VehicleScanVinImageButton = (ImageButton) rootView.findViewById(R.id.VehicleScanVinImageButton);
		VehicleScanLicenseImageButton = (ImageButton) rootView.findViewById(R.id.VehicleScanLicenseImageButton);
		
		// A new listener is created per button, but ButtonClick tells them apart by comparing the
		// clicked view with the stored button fields, so a shared instance would work the same.
		VehicleImageButton.setOnClickListener(new ButtonClick());
		VehicleScanVinImageButton.setOnClickListener(new ButtonClick());
		VehicleScanLicenseImageButton.setOnClickListener(new ButtonClick());

		
		VehicleStateEditText = (EditText) rootView.findViewById(R.id.VehicleStateEditText);

		MultiLocationButton = (Button) rootView.findViewById(R.id.MultiLocationButton);
		MultiLocationLayout = (LinearLayout) rootView.findViewById(R.id.MultiLocationLayout);

		VehicleStateEditText.setOnClickListener(new EditTextClick());


		settingsHelper = new SettingsHelper(getContext());

		// ImageLoader is a process-wide singleton, so it is configured only the first time;
		// recreating the view must not initialise it again.
		if(!imageLoader.isInited()){
			// Create imageloader configs
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.build();
			imageLoader.init(config);
		}

		// Rounded corners with radius 10, disk caching only and RGB_565 bitmaps; the photo
		// drawable is shown when the address is empty or loading fails.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.photo)
		.showImageOnFail(R.drawable.photo)
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();

        // Started only when the view is created, not on every resume, so the multi-location lookup
        // runs once per view.
        getMultiLocationRecommendations();

		return rootView;
		
		
	}
	
	
	@Override
    public void onResume(){
		// Reloads both the vehicle details and the recommendations on every return to the screen,
		// which also picks up photos and recommendations changed elsewhere.
		FillVehicleAll();
		
		super.onResume();
		
	}
	
	
	@Override
    public void onStop(){
		super.onStop();
		
		// Saving on stop means edits are written when the user leaves the screen without any save
		// button.
		UpdateVehicleInfo();
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this the framework would not call onCreateOptionsMenu for this fragment.
	    setHasOptionsMenu(true);
	    // Keeps this fragment object, and so Vehicle, the lists and camera, across configuration
	    // changes; only the view is rebuilt in onCreateView.
	    setRetainInstance(true);
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vehicle, menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_vehicle_decode_vin:
				String Vin = VehicleVinEditText.getText().toString();
				// A decode is tried only for exactly 17 characters; any other length, including
				// empty, just shows a toast.
				if(Vin.length() == 17) {
					SetVIN(Vin);
				} else {
					Toast.makeText(getActivity(), "This VIN could not be decoded", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.action_vehicle_scan_vin:
				launchVinScanner();
				break;
			case R.id.action_vehicle_decode_license:
				DecodeLicensePlate();
				// Reports the action to the server as a usage event after starting the plate
				// decode.
				new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_LICENSE_DECODE);
				break;
			case R.id.action_vehicle_repair_information:
				OpenRepairInfo();
				break;
			// Braces scope the camera listener; a finished capture reloads details and
			// recommendations so the new photo appears.
			case R.id.action_add_vehicle_image: {
				camera = new CameraHelper(getActivity());
				camera.setOptions(VehicleID, CameraHelper.IMAGE_TYPE_VEHICLE, null);
				camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {
					@Override
					public void onComplete(String result) {
						FillVehicleAll();
					}
				});
				camera.captureImage();
				break;
			}
			default:
				break;
		}
		// Always defers to the base class, so the menu items are never reported as consumed here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses the Play Services barcode detector when it reports itself operational and falls back to
	 * the ZBar scanner activity otherwise; creation errors count as not operational.
	 */
	private void launchVinScanner() {
		boolean useGoogleScanner = false;

		try {
			BarcodeDetector detector = new BarcodeDetector.Builder(getActivity())
					.build();

			useGoogleScanner = detector.isOperational();

		} catch(Exception e) {
			useGoogleScanner = false;
		}

		if(useGoogleScanner) {
			Intent intent = new Intent(getActivity(), BarcodeScanActivity.class);
			// Started from the activity with request code 0, so the result is delivered through
			// the activity before it can reach onActivityResult here.
			getActivity().startActivityForResult(intent, 0);
		}
		else {
			Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
			getActivity().startActivityForResult(intent, 0);
		}
		new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_VIN_SCAN);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled or failed activities are ignored entirely, including camera captures.
		if(resultCode == Activity.RESULT_OK) {

			if (camera != null) {
				// Every successful result goes to the camera helper first, since the same callback
				// serves both photos and scans.
				camera.onActivityResult(requestCode, resultCode, intent);
			}

			if(intent != null) {

				Bundle extras = intent.getExtras();
				if(extras != null) {

					if (extras.containsKey("SCAN_RESULT")) {
						String tempScanResult = intent.getStringExtra("SCAN_RESULT");

						// Some scanners append extra data after the 17-character VIN
						if (tempScanResult.length() > 18 && tempScanResult.charAt(17) == ',') {
							tempScanResult = tempScanResult.substring(0, 17);
						}

						// An empty result from validation is treated as a failed scan and shows a
						// toast.
						final String scanResult = Utilities.ValidateVIN(tempScanResult);

						final String str = VehicleVinEditText.getText().toString();
						if (!scanResult.equals("")) {
							// No confirmation is needed when the field is empty or already holds
							// the same VIN; otherwise the user must confirm replacing the old
							// value.
							if (str.equals("") || str.equals(scanResult))
								SetVIN(scanResult);
							else {
								AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
								adb.setTitle("Replace VIN");
								// %1$s is a newline, so the message shows the old and new VINs on
								// separate lines with blank lines between them.
								adb.setMessage((String.format("Are you sure you want to replace this VIN? %1$s%1$s%1$sOld VIN: %2$s%1$s%1$sNew VIN: %3$s%1$s", "\n", str, scanResult)));
								adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										SetVIN(scanResult);
										dialog.dismiss();
									}
								});
								adb.setNegativeButton("No", new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								AlertDialog ad = adb.create();
								ad.show();
							}
						} else {
							Toast.makeText(getActivity(), "There was a problem scanning the VIN", Toast.LENGTH_SHORT).show();
						}


					}

				}
			}
		}
		
	}
	

	
	/**
	 * Looks up other vehicles with the same VIN before saving; a match asks the user, while no
	 * match or a failed lookup saves straight away through updateVIN.
	 */
	private void SetVIN(final String vin) {
		
		if(!vin.equals("")) {
			SQLHelper sql = new SQLHelper(getActivity());
			sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
				@Override
				public void onQueryComplete(CDataRowSet cRows) {
					boolean dupes = false;
					try{
						CDataRowSet DupsRowSet = cRows;
						// Any returned row means another vehicle already has this VIN; the query
						// excludes the current VehicleID through the second format argument.
						if(DupsRowSet.size() > 0){
							dupes = true;
						}
					}catch(Exception dupesEx){
						// A missing or unreadable row set is treated as no duplicate, so lookup
						// failures never block saving.
						dupes = false;
					}
					
					if(dupes) {
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setTitle("Duplicate VIN");
						adb.setMessage("This VIN was found on another vehicle.. do you want to " + "proceed?");
						adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
							public void onClick(DialogInterface dialog, int which) {
								updateVIN(vin);
								dialog.dismiss();
							}});
						adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
						
							public void onClick(DialogInterface dialog, int which) {
								// Declining clears the VIN field so the duplicate is not saved
								// later by UpdateVehicleInfo on stop.
								VehicleVinEditText.setText("");
								dialog.dismiss();
							}});
						AlertDialog ad = adb.create();
						ad.show();
					} else {
						updateVIN(vin);
					}
				}
			});

			// Single quotes are doubled so the VIN stays inside its SQL string literal, for
			// example O'X becomes O''X.
			String sqlquery = String.format(getString(R.string.sql_select_vehicles_by_vin), vin.replace("'", "''"), VehicleID);
			sql.fill(sqlquery);

		} else {
			Toast.makeText(getActivity(), "There was a problem scanning the VIN", Toast.LENGTH_SHORT).show();
		}		
		
	}

	/**
	 * Shows the VIN at once, writes it to the local table and starts the decode only after that
	 * write completes, so the decode follows the stored value.
	 */
	private void updateVIN(final String vin) {
		VehicleVinEditText.setText(vin);

		VehicleModel vehicleModel = new VehicleModel();
		vehicleModel.Vin = vin;

		// The VehicleId != 1 condition means the record with ID 1 is never changed by this update.
		String updatequery = String.format("UPDATE Vehicles SET VIN = '%2$s' WHERE VehicleId = %1$s AND VehicleId != 1", VehicleID, vin.replace("'", "''"));
		SQLHelper sql = new SQLHelper(getActivity());
		sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			@Override
			public void onQueryComplete(CDataRowSet cRows) {
				VinDecode(vin);
			}
		});
		sql.execute(updatequery);

		WebRequestHelper webRequestHelperVin = new WebRequestHelper();
		webRequestHelperVin.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(String response) {
				VinDecode(vin);
			}
		});
	}
	
	private void VinDecode(String vin) {
		VinDecodeTask task = new VinDecodeTask();
		// Runs on the thread pool so the network decode is not queued behind other serial
		// AsyncTasks; the second argument is not read by the task.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vin, "");
	}
	
	
	/**
	 * Decodes a VIN over SOAP in the background, pushes the decoded year, make, model and engine
	 * to the server and updates the activity title on success.
	 */
	private class VinDecodeTask extends AsyncTask < String, Void, DecodedVehicle > {

		@Override
		protected DecodedVehicle doInBackground(String ...parms) {

			DecodedVehicle dv = new DecodedVehicle();

			try {
				String endPoint = "https://www.napapunchout.com/Services/VehicleDecoder.svc/basic";
				// Uri.decode turns any percent-escapes in the address into plain characters before
				// posting.
				endPoint = Uri.decode(endPoint);
				String accessToken = "YOUR_ACCESS_TOKEN";
				String appToken = "YOUR_APP_TOKEN";
				String integratorId = "YOUR_INTEGRATOR_ID";
				String userId = "YOUR_USER_ID";
				String vin = parms[0];
				
				ArrayList<KeyValue> headers = new ArrayList<KeyValue>();
				headers.add(new KeyValue("Content-Type", "text/xml; charset=utf-8"));
				headers.add(new KeyValue("SOAPAction", "\"http://tempuri.org/IVehicleDecoder/DecodeByVin\""));
				headers.add(new KeyValue("Host", "www.napapunchout.com"));
				
				String soap_envelope_start = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
				// The VIN is placed into the XML body as given; the SOAPAction header above
				// selects the DecodeByVin operation.
				String soap_envelope_body = String.format("<DecodeByVin xmlns=\"http://tempuri.org/\"><accessToken>%s</accessToken><appToken>%s</appToken><integratorId>%s</integratorId><userid>%s</userid><vin>%s</vin></DecodeByVin>", accessToken,appToken,integratorId,userId,vin);
				String soap_envelope_end = "</s:Body></s:Envelope>";
				
				String soap_envelope = soap_envelope_start + soap_envelope_body + soap_envelope_end;
				
				String response = HttpHelper.httpPost(endPoint, soap_envelope, headers).Response;
				// The response is XML-decoded before parsing, because ParseVinResponse looks for
				// literal "<a:VIN>" and node tags.
				response = Utilities.XMLDecode(response);

				dv = ParseVinResponse(response);
				
				if(dv.IsSuccess){
					
					VehicleModel vehicleModel = new VehicleModel();
					// Integer.valueOf throws if the year node is empty or not numeric; the catch
					// below then skips the server update, but the parsed result is still returned
					// by the final return.
					vehicleModel.Year = Integer.valueOf(dv.VehYear);
					vehicleModel.Make = dv.MakeDesc;
					vehicleModel.Model = dv.ModelDesc;
					vehicleModel.Engine = dv.EngineDesc;
					
					WebRequestHelper webRequestHelper = new WebRequestHelper();
					webRequestHelper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
						@Override
						public void onRequestComplete(String response) {
							// Once the server has the decoded fields, the details are reloaded so
							// the fragment shows the stored values.
							FillVehicleDetails(); //refresh vehicle data
						}
					});

					NapaRequestParameters requestParameters = new NapaRequestParameters(getActivity(), "/api/v1/vehicles/" + VehicleID, WebRequestHelper.RequestMethod.HttpPut, vehicleModel);
					webRequestHelper.MakeRequestAsync(requestParameters);

				}
				
				return dv;
				
			} catch (Exception e) {

			}

			return dv;

		}

		@Override
		protected void onPostExecute(DecodedVehicle dvResult) {
			// On success the title becomes the existing customer text plus the decoded vehicle,
			// for example "Customer A" becomes "Customer A - 2010 Make Model".
			if (dvResult.IsSuccess) {
				try {
					TextView t = (TextView)getActivity().findViewById(R.id.TitleTextView);
					String year = dvResult.VehYear;
					
					TextView e = (TextView)getActivity().findViewById(R.id.CustomerVehicleTextView);
					String existingtext = e.getText().toString();
					
					t.setText(existingtext + " - " + year + " " + dvResult.MakeDesc + " " + dvResult.ModelDesc);
				} catch (Exception s) {
					
				}
				
			} 
		}
	}
	
	/**
	 * Success is decided only by the presence of "<a:VIN>"; each field is then taken from its own
	 * tag and stays "" when that tag is missing.
	 */
	private DecodedVehicle ParseVinResponse(String xml) {
		DecodedVehicle dv = new DecodedVehicle();
		
		
		if(xml.contains("<a:VIN>")){
			dv.VehicleType = ParseVinResponseNode(xml, "a:NAPAVehicleTypeDesc");
			dv.VehicleTypeID = ParseVinResponseNode(xml, "a:NAPAVehicleTypeId");
			dv.VehYear = ParseVinResponseNode(xml, "a:NAPAVehicleYear");
			dv.MakeDesc = ParseVinResponseNode(xml, "a:NAPAMakeDesc");
			dv.MakeID = ParseVinResponseNode(xml, "a:NAPAMakeId");
			dv.ModelDesc = ParseVinResponseNode(xml, "a:NAPAModelDesc");
			dv.ModelID = ParseVinResponseNode(xml, "a:NAPAModelId");
			dv.EngineDesc = ParseVinResponseNode(xml, "a:NAPAEngineDesc");
			dv.EngineID = ParseVinResponseNode(xml, "a:NAPAEngineId");
			dv.Version = "version.dll";
			dv.IsSuccess = true;
		}
		
		return dv;

	}

	/**
	 * Holds one decode result; every field starts empty and IsSuccess false, so a failed decode
	 * reads as unsuccessful with blank text.
	 */
	private class DecodedVehicle{
		public boolean IsSuccess = false;
		public String VehYear = "";
		public String MakeDesc = "";
		public String MakeID = "";
		public String ModelDesc = "";
		public String ModelID = "";
		public String EngineDesc = "";
		public String EngineID = "";
		public String Version = "";
		public String VehicleInfo = "";
		public String VehicleType = "";
		public String VehicleTypeID = "";
		
	}

	/**
	 * Returns the text between the first opening tag and the first closing tag, for example
	 * "<a:X>12</a:X>" gives "12"; a missing tag gives "", and a closing tag before the opening one
	 * throws inside the try and also gives "".
	 */
	private String ParseVinResponseNode(String nodeString, String nodeId) {
		String nodeValue = "";
		
		try {
			String startTag = String.format("<%s>", nodeId);
			String endTag = String.format("</%s>", nodeId);

			int start = nodeString.indexOf(startTag);
			int end = nodeString.indexOf(endTag);

			if (start!=-1 && end!=-1) {
				nodeValue = nodeString.substring(start+startTag.length(),end);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return nodeValue;
	}


    class ButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The photo button opens the full-size image when the vehicle already has one, and
            // otherwise takes a new photo.
            if(v == VehicleImageButton){
                //if no picture just take 1
                if (!Vehicle.ImageUnique.equals("")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ImageUnique", Vehicle.ImageUnique);
                    bundle.putString("ID", VehicleID);
                    // The image type tells the expand screen which kind of record the ID belongs
                    // to.
                    bundle.putSerializable("ImageType", ImageExpandActivity.ImageType.Vehicle);

                    Intent intent = new Intent(getActivity(), ImageExpandActivity.class);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                } else {
                    camera = new CameraHelper(getActivity());
                    camera.setOptions(VehicleID, CameraHelper.IMAGE_TYPE_VEHICLE, null);
                    camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {
                        @Override
                        public void onComplete(String result) {
                            FillVehicleAll();
                        }
                    });
                    camera.captureImage();
                }

            } else if(v == VehicleScanVinImageButton){
                launchVinScanner();
            } else if(v== VehicleScanLicenseImageButton){
                // A license photo is not tied to a record, so no ID is passed; the helper's result
                // text is treated as OCR JSON.
                camera = new CameraHelper(getActivity());
                camera.setOptions(null, CameraHelper.IMAGE_TYPE_LICENSE, null);
                camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {
                    @Override
                    public void onComplete(String result) {
                        // The capture can finish after the fragment is detached, so parsing runs
                        // only while an activity is still attached.
                        if(getActivity() != null) {
                            performLicenseOCR(result);
                        }
                    }
                });
                camera.captureImage();
            }
        }
    }

	/**
	 * Only the state field uses this listener; tapping it opens a picker instead of free-text
	 * entry.
	 */
	class EditTextClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v == VehicleStateEditText){
				SetVehicleState();
			}
		}
	}
	
	/**
	 * Writes the edited fields back when at least one of VIN, license, unit number or memo is
	 * non-empty; if all four are empty nothing is sent.
	 */
	private void UpdateVehicleInfo() {
		String vin = VehicleVinEditText.getText().toString();
		String license = VehicleLicenseEditText.getText().toString();
		String unitno = VehicleUnitNoEditText.getText().toString();
		String memo = VehicleMemoEditText.getText().toString();
		
		if(!vin.equals("") || !license.equals("")  || !unitno.equals("") || !memo.equals("")) {

			// The local table gets VIN and license tag, while the server request below carries
			// only notes and fleet number; both skip nothing else.
			String qVehicle = String.format("UPDATE Vehicles SET VIN = '%2$s', LicenseTag = '%3$s'  WHERE VehicleId = %1$s AND VehicleId != 1", VehicleID, vin.replace("'", "''"), license.replace("'", "''"));
			SQLHelper sql = new SQLHelper(getActivity());
			sql.execute(qVehicle);

			VehicleModel vehicleModel = new VehicleModel();
			vehicleModel.Notes 		= memo;
			vehicleModel.FleetNumber = unitno;

			WebRequestHelper webRequestHelper = new WebRequestHelper();
			webRequestHelper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
				@Override
				public void onRequestComplete(String response) { }
			});

			NapaRequestParameters requestParameters = new NapaRequestParameters(getActivity(), "/api/v1/vehicles/" + VehicleID, WebRequestHelper.RequestMethod.HttpPut, vehicleModel);
			webRequestHelper.MakeRequestAsync(requestParameters);
		}

	}

	
	/**
	 * Details and recommendations load in parallel, so neither waits for the other.
	 */
	private void FillVehicleAll(){
		FillVehicleDetails();
		FillRecs();
	}
		
	private void FillVehicleDetails()
	{
		FillVehicleTask task = new FillVehicleTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}

	/**
	 * Uses the default serial executor, so this load waits behind other tasks started with
	 * execute().
	 */
	private void FillVehicleDetailsDelayed()
	{
		FillVehicleTask task = new FillVehicleTask();
		task.execute("", "");
	}
	
	private void FillRecs()
	{
		FillRecTask task = new FillRecTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}
	
	private class FillRecTask extends AsyncTask < String, Void, String > {
		@Override
		protected String doInBackground(String ...parms) {
			try {
				String qVehicle = String.format(getResources().getString(R.string.sql_select_vehicle_recommendations),VehicleID);
				
				SQLConnection sqlcon = new SQLConnection(getActivity());
				ResultSet rs = sqlcon.Fill(qVehicle);
				
				// The temporary list is replaced only after the query returns, so a failed query
				// leaves the previous result in place.
				RecommendationItemListTemp = new ArrayList<RecommendationItem>();
				while (rs.next()) {
					RecommendationItem ri = new RecommendationItem();
					ri.RecommendationID = rs.getString("RecommendationID");
					ri.CategoryDesc = rs.getString("CategoryDesc");
					ri.RecommendDate = rs.getDate("RecommendDate");
					ri.RecommendText = rs.getString("RecommendText");
					ri.CategoryID = rs.getString("CategoryID");
					RecommendationItemListTemp.add(ri);
				}
				
				// The returned string is the second task argument, which onPostExecute does not
				// use.
				return parms[1];
				
			} catch (Exception e) {

			}
			return parms[1];
		}
		@Override
		protected void onPostExecute(String result) {
			// Null means no load has succeeded yet, and then the list view is left untouched.
			if (RecommendationItemListTemp != null){
				RecommendationItemList = RecommendationItemListTemp;
				
				if(getActivity() != null){
					RecommendationItemAdapter adapterObj = new RecommendationItemAdapter(getActivity(), 
							R.layout.listview_item_recommendation, RecommendationItemList
							.toArray(new RecommendationItem[0]));
					
					try{
						// Tab 1 of the action bar gets a trailing "*" whenever the vehicle has at
						// least one recommendation; errors such as no action bar are ignored.
						if(RecommendationItemList.size() > 0){
							getActivity().getActionBar().getTabAt(1).setText("VEHICLE*");
						}else{
							getActivity().getActionBar().getTabAt(1).setText("VEHICLE");
						}
					}catch(Exception ab){
						
					}

					// The list view is looked up in the activity, not in this fragment's view, so
					// it may be absent and is checked for null.
					RecommendationListView = (ListView)getActivity().findViewById(R.id.RecommendationsListView);

					if(RecommendationListView != null){
						RecommendationListView.setAdapter(adapterObj);

						// Let the list's item click take precedence over clickable row elements
						RecommendationListView.setItemsCanFocus(false);
	
						RecommendationListView.setClickable(true);
						RecommendationListView.setLongClickable(true);
						RecommendationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
		                    public void onItemClick(AdapterView<?> parent, View view, int SelectedItemPosition, long id) {
								// Guards against a position beyond the current list, for example
								// after a reload shortened it.
								if(RecommendationItemList.size()-1 >= SelectedItemPosition){
									//Declare new bundle
									Bundle bundle = new Bundle();
									
									bundle.putString("VehicleID",VehicleID);
									
									bundle.putString("RecommendationID",RecommendationItemList.get(SelectedItemPosition).RecommendationID);
									bundle.putString("RecommendText", RecommendationItemList.get(SelectedItemPosition).RecommendText);
									bundle.putString("CategoryDesc", RecommendationItemList.get(SelectedItemPosition).CategoryDesc);
									bundle.putString("CategoryID", RecommendationItemList.get(SelectedItemPosition).CategoryID);
									bundle.putLong("RecommendDate", RecommendationItemList.get(SelectedItemPosition).RecommendDate.getTime());
								}
							}
						});
						// A long press asks for confirmation and then deletes the recommendation
						// on the server by its ID.
						RecommendationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
								View view, final int SelectedItemPosition, long id) { 
								
							    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
							    adb.setTitle("Delete Recommendation");
							    adb.setMessage("Are you sure you want to delete this recommendation?");
							    adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							    	
							    	public void onClick(DialogInterface dialog, int which) {
							    		
							    		WebRequestHelper webRequestHelper = new WebRequestHelper();
										webRequestHelper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
											@Override
											public void onRequestComplete(String response) {
												// The list reloads only after the DELETE completes,
												// so the removed row disappears from the refreshed
												// query.
												FillRecs();
											}
										});

										String endpoint = "/api/v1/recommended-services/" + RecommendationItemList.get(SelectedItemPosition).RecommendationID;
										NapaRequestParameters requestParameters = new NapaRequestParameters(
												getActivity(), endpoint, WebRequestHelper.RequestMethod.HttpDelete, null);
										webRequestHelper.MakeRequestAsync(requestParameters);
									    
									    dialog.dismiss();
									    
							    	}});
							    adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
							    	
							    	public void onClick(DialogInterface dialog, int which) {
							    		dialog.dismiss();
							    	
							    	}});
							    
							    AlertDialog ad = adb.create();
							    ad.show();

								// Returning true consumes the long press so no regular item click
								// follows it.
								return true;
							}
						});
					}
				}
			}
		}
	}
	
	private class FillVehicleTask extends AsyncTask < String, Void, String > {
		@Override
		protected String doInBackground(String ...parms) {
			
			try{
				String qVehicle = String.format(getResources().getString(R.string.sql_select_vehicle_details), VehicleID);
				
				SQLConnection sqlcon = new SQLConnection(getActivity());
				ResultSet rs = sqlcon.Fill(qVehicle);
				// Every returned row overwrites the shared Vehicle, so with several rows the last
				// one wins; with none the previous values stay.
				while (rs.next()) {
					Vehicle.VehicleName = rs.getString("VehicleName");
					Vehicle.ImageUnique = rs.getString("ImageUnique");
					Vehicle.VIN = rs.getString("Vin");
					Vehicle.License = rs.getString("LicenseTag");
					Vehicle.LicenseState = rs.getString("LicenseState");
					Vehicle.Year = rs.getString("Year");
					Vehicle.Make = rs.getString("Make");
					Vehicle.Model = rs.getString("Model");
					Vehicle.UnitNo = rs.getString("FleetNumber");
					Vehicle.Memo = rs.getString("Notes");
				}
				
			}catch(Exception e){
				Log.d("", "");
			}
			// The second argument is returned but onPostExecute does not read it.
			return parms[1];
		}
		@Override
		protected void onPostExecute(String result) {
			
			// The image is loaded only when the vehicle has an image key; otherwise the button
			// keeps its current drawable.
			if (!Vehicle.ImageUnique.equals(""))
				imageLoader.displayImage(
					String.format("https://%1$s/images/%2$s.png", "imagestore.example", Vehicle.ImageUnique),
					VehicleImageButton, options
				);
			
			VehicleVinEditText.setText(Vehicle.VIN);
			VehicleLicenseEditText.setText(Vehicle.License);
			VehicleStateEditText.setText(Vehicle.LicenseState);
			VehicleUnitNoEditText.setText(Vehicle.UnitNo);
			VehicleMemoEditText.setText(Vehicle.Memo);
			
			// The progress bar is hidden after the first load and stays hidden on later reloads.
			VehicleProgressBar.setVisibility(View.GONE);
			
			String vehicle = Vehicle.VehicleName;
			
			VehicleDetailsTextView.setText(vehicle);
		}
		
	}
	
	/**
	 * Builds the list of repair sources from three saved settings in a fixed order; one source
	 * opens directly, several show a chooser and none shows a toast.
	 */
	private void OpenRepairInfo() {
		
		
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MySettings",Context.MODE_PRIVATE);
		boolean ProDemand = sharedPreferences.getBoolean("RepairProDemand", false);
		boolean ShopKeyPro = sharedPreferences.getBoolean("RepairShopkeyPro", false);
		boolean AllData = sharedPreferences.getBoolean("RepairAllData", false);
		
		// RepairList and RepairDescList are filled in the same order, so the chooser's item index
		// also selects the matching Repair.
		RepairList = new ArrayList<Repair>();
		RepairDescList = new ArrayList<String>();
		
		
		if (ProDemand) {
			Repair rs4 = new Repair();
			rs4.Description = "ProDemand";
			rs4.ID = REPAIR_PRODEMAND;
			RepairList.add(rs4);
			RepairDescList.add("ProDemand");
		}
		if (ShopKeyPro) {
			Repair rs1 = new Repair();
			rs1.Description = "ShopkeyPro";
			rs1.ID = REPAIR_SHOPKEYPRO;
			RepairList.add(rs1);
			RepairDescList.add("ShopkeyPro");
		}
		if (AllData) {
			Repair rs3 = new Repair();
			rs3.Description = "AllData";
			rs3.ID = REPAIR_ALLDATA;
			RepairList.add(rs3);
			RepairDescList.add("AllData");
		}
		
		if(RepairDescList.size() > 0){
			if(RepairDescList.size() == 1){
				OpenSelectedRepair(RepairList.get(0).ID);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		builder.setItems(RepairDescList.toArray(new String[RepairDescList.size()]), new DialogInterface.OnClickListener() {
	    		   @Override
	    		   public void onClick(DialogInterface dialog,int item) {
	    			  OpenSelectedRepair(RepairList.get(item).ID);
	    			  dialog.dismiss();
	    		   }
	    		});
	    		builder.setNegativeButton("Cancel",null);
	    		builder.setTitle("Repair Information");
	    		builder.show();
			}
		}else{
			Toast.makeText(getActivity(), "You must select a minimum of one repair in the Mobile Manager settings screen", Toast.LENGTH_SHORT).show();
		}
		
		
		
	}
	
	private class Repair {
		String Description;
		int ID;
	}
	
	
	
	/**
	 * Opens a repair-information web page for the vehicle in the browser, after copying the VIN to
	 * the clipboard; without a VIN nothing opens.
	 */
	private void OpenSelectedRepair(int repairid){
		
		String vin = VehicleVinEditText.getText().toString();
		String uRL = "";
		
		if(!vin.equals("")) {

			switch(repairid) {
			case REPAIR_PRODEMAND:
				// A non-empty engine value gets "L%20Eng" appended, for example "2.0" becomes
				// "2.0L%20Eng"; an empty value stays empty.
				String ProDemandEng = Vehicle.ProDemandEngine;
				if(!ProDemandEng.equals(""))
					ProDemandEng = ProDemandEng + "L%20Eng";

				String body = Vehicle.Body;
				// Removes door-count prefixes from the body style, for example "4D Sedan" becomes
				// "Sedan".
				body = body.replace("2D ", "");
				body = body.replace("3D ", "");
				body = body.replace("4D ", "");

				// Fallback address with only the year slot; if formatting or encoding below
				// throws, this unformatted string is what opens.
				uRL = "http://www1.prodemand.com/Main/Index#%1$s|||||||||||||mi/Maintenance";
				try {
					uRL = String.format("http://www.prodemand.com/Main/Index#%1$s|%2$s|%3$s|%4$s|%5$s|||%6$s||||||mi/Maintenance",
					Vehicle.Year,
					URLEncoder.encode(Vehicle.Make,"UTF-8"),
					URLEncoder.encode(Vehicle.Model,"UTF-8"),
					ProDemandEng,
					URLEncoder.encode(Vehicle.SubModel,"UTF-8"),
					URLEncoder.encode(body,"UTF-8")
					);

				} catch (Exception e) {


				}

				break;
			case REPAIR_SHOPKEYPRO:
				// Same scheme as the first case but with the displacement and a "%20Eng" suffix,
				// for example "2.0" becomes "2.0%20Eng".
				String ShopKeyEng = Vehicle.Displacement;
				if(!ShopKeyEng.equals(""))
					ShopKeyEng = ShopKeyEng + "%20Eng";

				String body1 = Vehicle.Body;
				body1 = body1.replace("2D ", "");
				body1 = body1.replace("3D ", "");
				body1 = body1.replace("4D ", "");

				uRL = "http://www1.shopkeypro.com/Main/Index#%1$s|||||||||||||mi/Maintenance";
				try {
					uRL = String.format("http://www1.shopkeypro.com/Main/Index#%1$s|%2$s|%3$s|%4$s|%5$s|||%6$s||||||mi/Maintenance",
							Vehicle.Year,
							URLEncoder.encode(Vehicle.Make,"UTF-8"),
							URLEncoder.encode(Vehicle.Model,"UTF-8"),
							ShopKeyEng,
							URLEncoder.encode(Vehicle.SubModel,"UTF-8"),
							URLEncoder.encode(body1,"UTF-8")
					);

				} catch (Exception e) {


				}

				break;
			case REPAIR_ALLDATA:
				uRL = "http://my.alldata.com";

				break;
			}

			// URLEncoder writes spaces as "+", which the page fragment needs as "%20"; "Grand
			// Model" becomes "Grand+Model" and then "Grand%20Model".
			uRL = uRL.replace("+", "%20");

			ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("VIN", vin);
			// The VIN is copied so the user can paste it into the opened site.
			clipboard.setPrimaryClip(clip);

			Toast.makeText(getActivity(), "VIN copied to clipboard", Toast.LENGTH_SHORT).show();


			// If repairid matched no case the address stays "" and the browser intent gets an
			// empty URI.
			Uri uRLUri = Uri.parse(uRL);
			Intent intent=new Intent(android.content.Intent.ACTION_VIEW,uRLUri);  
			startActivity(intent);

		} else {
			Toast.makeText(getActivity(), "You need atleast the vin to open in ProDemand", Toast.LENGTH_SHORT).show();
		}
	
		
	}
	
	/**
	 * The state list is loaded from the database each time the field is tapped, then shown as a
	 * picker.
	 */
	private void SetVehicleState() {
		
		SetStateTask task = new SetStateTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
		
	}
	
	private class SetStateTask extends AsyncTask < String, Void, String > {
		@Override
		protected String doInBackground(String ...parms) {
			
			try {
				
				// A new list is created on every run, replacing the one the previous picker used.
				StateDescList = new ArrayList<String>();
				
				String qState = getResources().getString(R.string.sql_select_states_and_provinces);
				
				SQLConnection sqlcon = new SQLConnection(getActivity());
				ResultSet rs = sqlcon.Fill(qState);
				
				// "<None>" is always the first entry, so the list is never empty after a run and
				// choosing it clears the state.
				StateDescList.add("<None>");

				while (rs.next()) {
					StateDescList.add(rs.getString("State"));
				}
				
			}catch(Exception e){
				Log.d("", "");
			}
			
			return parms[0];
		}
		@Override
		protected void onPostExecute(String result) {
			
			if(getActivity() != null) {
	    		if(StateDescList != null){
	    			if(StateDescList.size() > 0){
	    				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    				builder.setItems(StateDescList.toArray(new String[StateDescList.size()]), new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog,int item) {
								// The "<None>" choice is stored as an empty state.
								String licenseState = StateDescList.get(item).equals("<None>") ? "" : StateDescList.get(item);
								String qState = String.format("UPDATE Vehicles SET LicenseState = '%2$s' WHERE VehicleId = %1$s",
										VehicleID, licenseState);

								SQLHelper sql = new SQLHelper(getActivity());
								sql.execute(qState);

								VehicleModel vehicleModel = new VehicleModel();
								vehicleModel.LicenseState = licenseState;
								WebRequestHelper webRequestHelper = new WebRequestHelper();
								webRequestHelper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
									@Override
									public void onRequestComplete(String response) {

									}
								});

								// The field is updated right away rather than waiting for a
								// reload.
								VehicleStateEditText.setText(licenseState);
								dialog.dismiss();
	    					}
	    				});
	    				builder.setNegativeButton("Cancel",null);
	    				builder.setTitle("Select License State");
	    				builder.show();
	    			}
	    		}
			}
		}
		
	}
	
	/**
	 * Requires both a plate and a state; saves them locally and, once that write completes, looks
	 * up a VIN from the plate in the background.
	 */
	private void DecodeLicensePlate() {
		
		if(!VehicleLicenseEditText.getText().toString().equals("")) {
			
			if(!VehicleStateEditText.getText().toString().equals("")) {
				
				// Quotes are doubled in both values so they stay inside their SQL literals.
				String qLicense = String.format("UPDATE Vehicles SET LicenseTag = '%2$s', LicenseState = '%3$s' WHERE VehicleId = %1$s", VehicleID, VehicleLicenseEditText.getText().toString().replace("'", "''"), VehicleStateEditText.getText().toString().replace("'", "''"));
				SQLHelper sqlHelper = new SQLHelper(getActivity());
				sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
					@Override
					public void onQueryComplete(CDataRowSet cRows) {
						LicenseDecodeTask ldt = new LicenseDecodeTask();
						// The fields are read again when the write finishes, so the task uses
						// whatever the fields hold at that moment.
						ldt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, VehicleLicenseEditText.getText().toString(), VehicleStateEditText.getText().toString());
					}
				});
				sqlHelper.execute(qLicense);
				
				VehicleModel vehicleModel = new VehicleModel();
				vehicleModel.LicenseState = VehicleStateEditText.getText().toString();
				vehicleModel.LicenseTag = VehicleLicenseEditText.getText().toString();
				WebRequestHelper webRequestHelper = new WebRequestHelper();
				webRequestHelper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
					@Override
					public void onRequestComplete(String response) {
						LicenseDecodeTask ldt = new LicenseDecodeTask();
						ldt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, VehicleLicenseEditText.getText().toString(), VehicleStateEditText.getText().toString());
					}
				});
			} else {
				Toast.makeText(getActivity(), "You must enter a license state. . . ", Toast.LENGTH_LONG).show();
			}
			
		} else {
			Toast.makeText(getActivity(), "You must enter a license plate. . . ", Toast.LENGTH_LONG).show();
		}
		
		
	}
	
	/**
	 * Returns the VIN found for a plate and state, or "" when the lookup fails or throws.
	 */
	private class LicenseDecodeTask extends AsyncTask < String, Void, String > {
		@Override
		protected String doInBackground(String ...parms) {
			
			String vin = "";
			
			try {
				LicenseDecodeHelper LicenseDecodeHelper = new LicenseDecodeHelper();
				vin = LicenseDecodeHelper.decodeLicense(getActivity(), parms[0], parms[1]);
			}catch(Exception e){
				Log.d("", "");
			}
			
			return vin;
		}
		@Override
		protected void onPostExecute(String vinResult) {
			
			if(getActivity() != null) {
				if(!vinResult.equals("")) {
					// A found VIN goes through SetVIN, so the duplicate check and decode apply
					// just as for a scanned VIN.
					SetVIN(vinResult);
				} else {
					Toast.makeText(getActivity(), "License was unable to be decoded. . . " + " Opting in to Carfax License Decode may provide better results (if you have not already done so).", Toast.LENGTH_LONG).show();
				}
			}
			
		}
	}

	/**
	 * Reads the OCR JSON from a license photo, fills plate and state from the first entry of
	 * "results" and starts the plate decode; malformed JSON or missing keys are silently ignored.
	 */
	private void performLicenseOCR(String result) {
		try {
			JSONObject jsonResult = new JSONObject(result);

			if(jsonResult.length() > 0) {
				JSONArray jsonResults = jsonResult.getJSONArray("results");
				if(jsonResults.length() > 0) {
					JSONObject firstResult = jsonResults.getJSONObject(0);

					String plate = firstResult.getString("plate");
					// Strips the country prefix from the region, for example "US-tx" becomes "tx"
					// and is shown as "TX".
					String region = firstResult.getString("region").replace("CA-", "").replace("US-", "");

					VehicleLicenseEditText.setText(plate.toUpperCase());
					VehicleStateEditText.setText(region.toUpperCase());

					// The decode reads the fields just set, so they must be filled before this
					// call.
					DecodeLicensePlate();

					new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_LICENSE_OCR);
				}
			}
		}
		catch (Exception jse) {
		}
	}


	private class VehicleIdsItem {
		String VIN = "";
		String YMM = "";
		String LongVehicleDescription = "";
		String Year = "";
		String MakeID = "";
		String ModelID = "";
		String SubModelID = "";
		String BodyStyleID = "";
		String EngineID = "";
		String TransmissionID = "";
		String GVWID = "";
		String BrakeID = "";
		String DriveID = "";
		
	}



    /**
     * Shared ImageLoader singleton; onCreateView configures it once before any display call.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	
	
	
	
	
	//Multi Location Recommendations Retrieval and Display
    private void getMultiLocationRecommendations() {
		// Looks up the stored VIN for this vehicle and, when it is not empty, asks the shared
		// multi-location helper for recommendations from other locations.
		SQLHelper sqlHelper = new SQLHelper(this.getContext());
		sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			@Override
			public void onQueryComplete(CDataRowSet cRows) {
				try {
					// Only the first row is read; no rows or an empty VIN means no request is
					// made.
					if (cRows.next()) {
						String vin = cRows.getString("vin");
						if (!vin.equals("")) {
                            // The listener is set on the shared helper before getRecommendations
                            // is called, so the result is routed back to this fragment.
                            App.multiLocationHelper.setRecommendationsCompleteListener(new MultiLocationHelper.OnRecommendationsCompleteListener() {
                                @Override
                                public void onRecommendationsComplete(String recommendations) {

                                    // An empty result leaves the layout hidden; otherwise the
                                    // layout is shown, the button pulses and a click opens the
                                    // stored HTML in a preview.
                                    if(!recommendations.equals("")) {
                                        multiLocationRecommendationsHtml = recommendations;
                                        MultiLocationLayout.setVisibility(View.VISIBLE);
                                        AnimationHelper.pulse(VehicleFragment.this.getContext(), MultiLocationButton);

										MultiLocationButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
                                                HttpHelper.LoadWebPreviewWithHtml(VehicleFragment.this.getContext(), multiLocationRecommendationsHtml);
											}
										});
                                    }

                                }
                            });
                            App.multiLocationHelper.getRecommendations(vin);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		String sqlQuery = String.format(getString(R.string.sql_select_vehicle_vin), VehicleID);
		sqlHelper.fill(sqlQuery);
    }
}

/*
 * Shows repair information for one repair order's vehicle and copies picked entries into that work
 * order. Start-up reads the stored credentials, logs in on a background task and, on success,
 * keeps the returned vehicle and opens a chooser whose positions match the PRODEMAND_ constants.
 * The chosen index is kept in SelectedProDemandService, and each list listener switches on it.
 * Each service loads through its own AsyncTask: header lists fill HeaderExpandableListView, while
 * an estimator subcategory opens DetailsExpandableListView, whose groups fetch their items the
 * first time they expand. Tire fitment and resets show HTML previews instead. Tapping a child
 * inserts a note, labor, part or article row through SQLConnection, and a long press previews a
 * bulletin or part image.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ProDemandDetailsActivity extends Activity {

	/**
	 * Indices shared by the chooser dialog and SelectedProDemandService. DisplayProDemandSelection
	 * compares the tapped position with these values directly, so the entries of
	 * R.array.prodemand_selection must follow this order from 0 to 7.
	 */
	final static int PRODEMAND_ESTIMATOR_LABOR = 0;
	final static int PRODEMAND_ESTIMATOR_PART = 1;
	final static int PRODEMAND_MAINENTANCE = 2;
	final static int PRODEMAND_FLUID = 3;
	final static int PRODEMAND_TSB = 4;
	final static int PRODEMAND_TIRE_FITMENT = 5;
    final static int PRODEMAND_WIRING_DIAGRAM = 6;
    final static int PRODEMAND_RESETS = 7;

	TextView TitleTextView;
	TextView DetailsTextView;
	ProgressBar LoadingProgressBar;
	LinearLayout DetailsLinearLayout;
	ExpandableListView HeaderExpandableListView;
	ExpandableListView DetailsExpandableListView;
    Button CloseDetailsButton;

	/**
	 * Credentials and brand are read from the MySettings preferences by SetCredentialsAndLogin and
	 * handed to a new ProDemandHelper each time login is started.
	 */
	String ProDemandUser = "";
	String ProdDemandPassword = "";
	/**
	 * Filled by SetCredentialsAndLogin; onCreate reads the same preference into its own local only
	 * to choose the title.
	 */
	int ProDemandBrand = 0;
	/**
	 * Both come from the launching intent's extras. RepairOrderID is formatted into every insert,
	 * and VehicleID is passed to the login call.
	 */
	String RepairOrderID = "";
	String VehicleID = "";
	/**
	 * Starts as empty parameters and is replaced by the vehicle from a successful login. The fetch
	 * tasks and the TSB article string read its fields.
	 */
	ProDemandVehicleParameters vehicle = new ProDemandVehicleParameters();

	/**
	 * Rebuilt by each SetCredentialsAndLogin call; all background tasks go through this instance.
	 */
	ProDemandHelper prodemand;
    private CameraHelper camera;
	/**
	 * Most recent adapter set on either list. Each onPostExecute overwrites it, while the
	 * listeners read adapters back from the views instead.
	 */
	ExpandableListAdapter listAdapter;
	Activity activity;
    private Typeface font;

	/**
	 * Category and subcategory of the last header child tapped in an estimator service. The item
	 * tasks send them with each group request, so they must be set before the detail list appears.
	 */
	private EstimatorCategory SelectedEstimatorCategory = new EstimatorCategory();
	/**
	 * Index of the active service, starting at 0. Only chooser picks that load a list change it,
	 * so tire fitment, resets and maintenance leave the previous service active.
	 */
	private int SelectedProDemandService = 0;
	/**
	 * These lists are written in doInBackground and read in onPostExecute and the listeners.
	 * AsyncTask runs onPostExecute on the UI thread after doInBackground returns, so the UI reads
	 * the finished assignment.
	 */
	List<ProDemandHelper.EstimatorHeader> EstimatorList;
	List<ProDemandHelper.EstimatorLaborItem> EstimatorLaborItemList;
	List<ProDemandHelper.EstimatorLaborDetail> EstimatorLaborDetailList;
	List<ProDemandHelper.EstimatorPartItem> EstimatorPartItemList;
	List<ProDemandHelper.EstimatorPartDetail> EstimatorPartDetailList;
	List<ProDemandHelper.FluidHeader> FluidList;
	List<ProDemandHelper.TSBHeader> TSBList;
    List<ProDemandHelper.WiringDiagramHeader> WiringDiagramHeaderList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pro_demand_details);

        // load a TypeFace
        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        // Shows the up arrow; onOptionsItemSelected maps it to onBackPressed.
        getActionBar().setDisplayHomeAsUpEnabled(true);
		activity = this;

		// getExtras is used without a null check, so the launching intent has to carry both
		// strings.
		Bundle extras = getIntent().getExtras();
		RepairOrderID = extras.getString("RepairOrderID");
		VehicleID = extras.getString("VehicleID");

		HeaderExpandableListView = (ExpandableListView) findViewById(R.id.HeaderExpandableListView);
		DetailsExpandableListView = (ExpandableListView) findViewById(R.id.DetailsExpandableListView);
		DetailsLinearLayout = (LinearLayout) findViewById(R.id.DetailsLinearLayout);
		LoadingProgressBar = (ProgressBar) findViewById(R.id.LoadingProgressBar);
		DetailsTextView = (TextView) findViewById(R.id.DetailsTextView);

        CloseDetailsButton = (Button) findViewById(R.id.CloseDetailsButton);
        CloseDetailsButton.setOnClickListener(new ClickEvent());

		TitleTextView = (TextView) findViewById(R.id.TitleTextView);
		TitleTextView.setOnClickListener(new ClickEvent());

		SharedPreferences settings = getSharedPreferences("MySettings", MODE_PRIVATE);
		// The brand here only picks the title. A value matching neither constant leaves the
		// layout's own title text in place.
		int ProDemandBrand = settings.getInt("ProDemandBrand", 0);

		if (ProDemandBrand == ProDemandHelper.BRAND_PRODEMAND){
			TitleTextView.setText("ProDemand");
			setTitle("ProDemand");
		}
		else if (ProDemandBrand == ProDemandHelper.BRAND_SHOPKEYPRO){
			TitleTextView.setText("ShopKeyPro");
			setTitle("ShopKeyPro");
		}

		// Starts the background login; LoginTask hides the progress bar when it finishes.
		SetCredentialsAndLogin();

		// Header child taps work by service. Estimator services open the details panel for the
		// tapped subcategory, fluid and TSB services write straight to the work order, and wiring
		// diagrams open a preview.
		HeaderExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				switch (SelectedProDemandService){
				case PRODEMAND_ESTIMATOR_LABOR:
					// The path is recorded before the detail task starts, because
					// EstimatorLaborItemsTask later reads SelectedEstimatorCategory when detail
					// groups expand. For example, a header named Brakes with child Pads shows
					// Brakes > Pads.
					SelectedEstimatorCategory.Category = EstimatorList.get(groupPosition).Name;
					SelectedEstimatorCategory.SubCategory = EstimatorList.get(groupPosition).Items.get(childPosition);
					DetailsTextView.setText(SelectedEstimatorCategory.Category + " > " + SelectedEstimatorCategory.SubCategory);

					// The task receives the category and subcategory as strings. It replaces
					// EstimatorLaborDetailList and installs a fresh labor adapter on the details
					// list.
					new EstimatorLaborDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { EstimatorList.get(groupPosition).Name, EstimatorList.get(groupPosition).Items.get(childPosition) } );

					// Swaps panels: the header list is hidden and the details panel is expanded
					// through AnimationHelper with 700. The Close button in ClickEvent reverses
					// this.
					HeaderExpandableListView.setVisibility(View.GONE);
					AnimationHelper.expand(DetailsLinearLayout, 700);

					break;
				case PRODEMAND_ESTIMATOR_PART:
					// Same path as labor, but the part detail task fills EstimatorPartDetailList
					// and a part adapter.
					SelectedEstimatorCategory.Category = EstimatorList.get(groupPosition).Name;
					SelectedEstimatorCategory.SubCategory = EstimatorList.get(groupPosition).Items.get(childPosition);
					DetailsTextView.setText(SelectedEstimatorCategory.Category + " > " + SelectedEstimatorCategory.SubCategory);

					new EstimatorPartDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { EstimatorList.get(groupPosition).Name, EstimatorList.get(groupPosition).Items.get(childPosition) } );

					HeaderExpandableListView.setVisibility(View.GONE);
					AnimationHelper.expand(DetailsLinearLayout, 700);
					break;
				case PRODEMAND_FLUID:
					new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_FLUID);
					ProDemandHelper.FluidDetail fluid = FluidList.get(groupPosition).Items.get(childPosition);
					// Seven values fill the note template in order: fluid group name, standard
					// volume and unit, metric volume and unit, spec, and application.
					String Note = String.format(ProDemandHelper.PRODEMAND_FLUID_NOTE_TEMPLATE, FluidList.get(groupPosition).Name, fluid.StandardVolume,  fluid.StandardUnit, fluid.MetricVolume, fluid.MetricUnit, fluid.FluidSpec, fluid.Application);
					// A non-empty fluid note is appended in parentheses. Note must not be null
					// here, because equals is called on it.
					if (!fluid.Note.equals("")){
						Note += " - (Note: " + fluid.Note + ")";
					}
					// Unlike the other inserts, the note text is not quote-doubled and formatted
					// into the SQL; it is handed to ExecuteAsync as a separate argument.
					String InsertNote = String.format(getResources().getString(R.string.sql_insert_note), RepairOrderID);
					new SQLConnection(activity).ExecuteAsync( InsertNote, Note );

					Toast.makeText(activity, FluidList.get(groupPosition).Name + " was added to the work order.", Toast.LENGTH_SHORT).show();

					break;
				case PRODEMAND_TSB:
					new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_TSB);
					// Builds the article reference from the bulletin number and the vehicle
					// fields. Every single quote is doubled so each value stays inside a SQL
					// string literal once the result is formatted into the insert, and the json
					// string itself is not doubled again.
					String json = String.format(ProDemandHelper.PRODEMAND_REPAIR_ARTICLE_URI, TSBList.get(groupPosition).Bulletins.get(childPosition).ReferenceNumber.replace("'", "''"), vehicle.Year.replace("'", "''"), vehicle.Make.replace("'", "''"),
						vehicle.Model.replace("'", "''"), vehicle.SubModel.replace("'", "''"), vehicle.AcesID.replace("'", "''"), vehicle.AcesEngineID.replace("'", "''"), vehicle.Vin.replace("'", "''"));
					// The bulletin title is quote-doubled as well before it is formatted into the
					// repair article insert.
					String InsertArticle = String.format(getResources().getString(R.string.sql_insert_repair_article), RepairOrderID, TSBList.get(groupPosition).Bulletins.get(childPosition).Title.replace("'", "''"), json);
					new SQLConnection(activity).ExecuteAsync( InsertArticle );

					Toast.makeText(activity, TSBList.get(groupPosition).Bulletins.get(childPosition).Title + " was added to the work order.", Toast.LENGTH_SHORT).show();

					break;
				// The chooser never stores 2 or 7 in SelectedProDemandService, so these cases are
				// not reached from a header tap.
				case PRODEMAND_MAINENTANCE:
					break;
                case PRODEMAND_WIRING_DIAGRAM:
                    new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_WIRING_DIAGRAM);
                    // The item's Data value goes through GetImagePreviewURL, and the result is
                    // shown with LoadWebPreviewWithUrlToHtml.
                    HttpHelper.LoadWebPreviewWithUrlToHtml(activity, prodemand.GetImagePreviewURL(WiringDiagramHeaderList.get(groupPosition).Items.get(childPosition).Data));
                    break;
                case PRODEMAND_RESETS:
                    break;
				default:
					break;
				}

				// Returning false leaves the list's default child-click handling in place.
				return false;
			}
		});

		// Long-pressing a bulletin in the TSB service previews it instead of adding it.
		HeaderExpandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

				// The long-press id is read as a packed position: its type separates child rows
				// from group rows, and the group and child indexes are unpacked from it.
				long lp = id;
				int type = ExpandableListView.getPackedPositionType(lp);
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
					int groupPos = ExpandableListView.getPackedPositionGroup(lp);
					int childPos = ExpandableListView.getPackedPositionChild(lp);

					switch (SelectedProDemandService){
					case PRODEMAND_TSB:
						HttpHelper.LoadWebPreview(activity, prodemand.GetTSBPreviewURL(vehicle.Uri, TSBList.get(groupPos).Bulletins.get(childPos).ReferenceNumber ));
						break;
					}

					// true consumes the long press on child rows of any service; group rows return
					// false so the list handles them normally.
					return true;
				}

				return false;
			}
		});


        // Wiring diagram groups are fetched on demand: a group whose Items list is empty loads its
        // details when expanded. A group that comes back with no items is fetched again on each
        // later expansion.
        HeaderExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                switch (SelectedProDemandService) {
                    case PRODEMAND_WIRING_DIAGRAM:
                        if (WiringDiagramHeaderList.get(groupPosition).Items.size() == 0) {
                            // The task reads only the first value, the group index.
                            new WiringDiagramDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{groupPosition, 0});
                        }
                        break;
                    default:
                        break;
                }
                }
            }
        );


		// Estimator detail groups load their labor or part items the first time they expand. The
		// cast must match the adapter that the current service installed.
		DetailsExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				switch (SelectedProDemandService){
				case PRODEMAND_ESTIMATOR_LABOR:
					ProDemandEstimatorLaborListAdapter estimatorLaborAdapter = (ProDemandEstimatorLaborListAdapter) DetailsExpandableListView.getExpandableListAdapter();
				    ProDemandHelper.EstimatorLaborDetail laborDetail = (ProDemandHelper.EstimatorLaborDetail) estimatorLaborAdapter.getGroup(groupPosition);
				    // An empty LaborItems list means not loaded yet. Expanding the same group
				    // again before the first load returns starts a second task, and
				    // EstimatorLaborItemsTask keeps whichever result arrives first.
				    if (laborDetail.LaborItems.size() == 0){
				    	new EstimatorLaborItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { groupPosition, 0 });
				     }
					break;
				case PRODEMAND_ESTIMATOR_PART:
					ProDemandEstimatorPartListAdapter estimatorPartAdapter = (ProDemandEstimatorPartListAdapter) DetailsExpandableListView.getExpandableListAdapter();
					ProDemandHelper.EstimatorPartDetail partDetail = (ProDemandHelper.EstimatorPartDetail) estimatorPartAdapter.getGroup(groupPosition);
				    if (partDetail.PartItems.size() == 0){
				    	new EstimatorPartItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { groupPosition, 0 });
				     }
					break;
				}
			}
		});

		// Detail child taps either add the chosen labor line directly or hand part insertion to
		// AddEstimatorPartTask, which also downloads an image.
		DetailsExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				switch (SelectedProDemandService){
				case PRODEMAND_ESTIMATOR_LABOR:
					ProDemandHelper.EstimatorLaborDetail laborDetail = EstimatorLaborDetailList.get(groupPosition);
					ProDemandHelper.EstimatorLaborItem laborItem = EstimatorLaborDetailList.get(groupPosition).LaborItems.get(childPosition);

					// Joins name, operation and application with ' - ' and adds any item note in
					// brackets. For example, Pads, Replace, Front with note Both sides gives Pads
					// - Replace - Front [Both sides].
					String note = laborDetail.Name + " - " + laborDetail.Operation + " - " + laborItem.Application;
					if (!laborItem.Note.equals("")){
						note = note + " [" + laborItem.Note + "]";
					}
					// An empty labor time becomes 0 before formatting. This writes into the list
					// item itself, so later taps also see 0.
					if (laborItem.LaborTime.equals("")){
						laborItem.LaborTime = "0";
					}

					// Note and time are quote-doubled before being formatted into the labor
					// insert; the two empty strings fill the template's middle arguments.
					String InsertLabor = String.format(getResources().getString(R.string.sql_insert_labor), RepairOrderID, note.replace("'", "''"), "", "", laborItem.LaborTime.replace("'", "''"));
					new SQLConnection(activity).ExecuteAsync( InsertLabor );

					Toast.makeText(activity, laborDetail.Name + " was added to the work order.", Toast.LENGTH_SHORT).show();
					new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_LABOR);

					break;
				case PRODEMAND_ESTIMATOR_PART:
					// The part insert has to read its result row for the LineItemID, so it runs in
					// a background task rather than through ExecuteAsync.
					new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_PART);
					new AddEstimatorPartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { groupPosition, childPosition });

					break;
				}
				return false;
			}
		});


		// Long-pressing a part previews its image by GraphicId.
		DetailsExpandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

				long lp = id;
				int type = ExpandableListView.getPackedPositionType(lp);
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
					int groupPos = ExpandableListView.getPackedPositionGroup(lp);
					int childPos = ExpandableListView.getPackedPositionChild(lp);

					switch (SelectedProDemandService){
					case PRODEMAND_ESTIMATOR_PART:
						// The graphic id is URL-encoded, and any %20 sequences from the encoder
						// are turned into plus signs before the preview URL is built.
						String imageUrl = HttpHelper.UrlEncode(EstimatorPartDetailList.get(groupPos).PartItems.get(childPos).GraphicId).replace("%20", "+");
						// An empty encoded id shows a toast instead of a preview.
						if (!imageUrl.equals("")){
							HttpHelper.LoadWebPreview(activity, prodemand.GetImagePreviewURL(imageUrl));
						}
						else {
							Toast.makeText(activity, "This part does not have an image.", Toast.LENGTH_SHORT).show();
						}
						break;
					}

					return true;
				}

				return false;
			}
		});

	}

	@Override
	public void setTitle(CharSequence title){
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(s);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pro_demand_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // Up goes back. The account item opens the login screen with request code 1, which
	    // onActivityResult acts on only when the result is OK.
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        onBackPressed();
	        break;
	    case R.id.action_prodemand_account:

	    	Intent launchIntent = new Intent(activity, ProDemandLoginActivity.class);
	    	startActivityForResult(launchIntent, 1);

	        break;
	    }

	    // Returns true for every item, whether handled or not.
	    return true;
	}

	/**
	 * Shows a single-choice dialog with the active service pre-checked. Tapping an entry shows the
	 * progress bar, starts that service's task and closes the dialog.
	 */
	private void DisplayProDemandSelection(){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
    	alt_bld.setSingleChoiceItems(getResources().getStringArray(R.array.prodemand_selection) , SelectedProDemandService, new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int position) {

    	    LoadingProgressBar.setVisibility(View.VISIBLE);

    	    switch (position) {
    	    // Both estimator indexes share one header task; the index passed in tells
    	    // EstimatorTask whether to fetch labor or parts.
    	    case PRODEMAND_ESTIMATOR_LABOR:
    	    case PRODEMAND_ESTIMATOR_PART:
				// The title text comes from the same array entry the user picked.
				TitleTextView.setText( getResources().getStringArray(R.array.prodemand_selection)[position] );
		    	SelectedProDemandService = position;
				HeaderExpandableListView.setVisibility(View.VISIBLE);

    	    	new EstimatorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { position });
			    break;
    	    case PRODEMAND_FLUID:
				TitleTextView.setText( getResources().getStringArray(R.array.prodemand_selection)[position] );
		    	SelectedProDemandService = position;
				HeaderExpandableListView.setVisibility(View.VISIBLE);
    	    	// Hides any open estimator details so only the new header list shows.
    	    	DetailsLinearLayout.setVisibility(View.GONE);

				new FluidTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" } );
			    break;
    	    case PRODEMAND_MAINENTANCE:
    	    	// Maintenance keeps the previous service and list; it only hides the progress bar
    	    	// again.
    	    	Toast.makeText(activity, "This feature is currently unavailable", Toast.LENGTH_LONG).show();
    	    	LoadingProgressBar.setVisibility(View.GONE);
			    break;
    	    case PRODEMAND_TSB:
				TitleTextView.setText( getResources().getStringArray(R.array.prodemand_selection)[position] );
		    	SelectedProDemandService = position;
				HeaderExpandableListView.setVisibility(View.VISIBLE);
    	    	DetailsLinearLayout.setVisibility(View.GONE);

				new TSBsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" } );
			    break;
    	    case PRODEMAND_TIRE_FITMENT:
                // Tire fitment and resets show an HTML preview and never replace the list. The
                // title and active service stay unchanged, and the progress bar is hidden at once.
                new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_TIRE_FITMENT);
                LoadingProgressBar.setVisibility(View.GONE);
                new TireFitmentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" } );
                break;
                case PRODEMAND_WIRING_DIAGRAM:
                    TitleTextView.setText( getResources().getStringArray(R.array.prodemand_selection)[position] );
                    SelectedProDemandService = position;
                    HeaderExpandableListView.setVisibility(View.VISIBLE);
                    DetailsLinearLayout.setVisibility(View.GONE);

                    new WiringDiagramHeaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" } );
                    break;
                case PRODEMAND_RESETS:
                    new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_RESETS);
                    LoadingProgressBar.setVisibility(View.GONE);
                    new ResetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" } );
                    break;
    	    default:
		    	// Positions beyond the known constants get the unavailable message.
		    	Toast.makeText(activity, "This feature is currently unavailable", Toast.LENGTH_LONG).show();
		    	LoadingProgressBar.setVisibility(View.GONE);
		    	break;
    	    }

    	    // The dialog is dismissed after any choice; Cancel closes it without changes.
    	    dialog.dismiss();
    	  }
    	});

    	alt_bld.setNegativeButton("Cancel", null);
    	alt_bld.setTitle("Selection");
    	alt_bld.show();
	}

	/**
	 * Re-reads credentials on each call, so changes saved by the login screen take effect. It then
	 * creates a new helper and starts LoginTask; both onCreate and onActivityResult call it.
	 */
	private void SetCredentialsAndLogin(){

		SharedPreferences settings = getSharedPreferences("MySettings", MODE_PRIVATE);
		ProDemandUser = settings.getString("ProDemandUser", "");
		ProdDemandPassword = settings.getString("ProDemandPassword", "");
		ProDemandBrand = settings.getInt("ProDemandBrand", 0);

		prodemand = new ProDemandHelper(ProDemandUser, ProdDemandPassword, ProDemandBrand);
		new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" } );
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		  // Request 0 comes from a failed login, and any result counts: OK retries with the new
		  // credentials, anything else leaves the screen. Request 1 comes from the menu and is
		  // acted on only when OK, so cancelling the account screen from the menu keeps the
		  // current state.
		  if (requestCode == 0 || (requestCode == 1 && resultCode == RESULT_OK))
		  {
		     if(resultCode == RESULT_OK)
		     {
		    	 SetCredentialsAndLogin();
		     }
		     else
		     {
		    	 onBackPressed();
		     }
		  }
	}


	/**
	 * Holds the tapped estimator path; both fields start as empty strings rather than null.
	 */
	private class EstimatorCategory {
		String Category;
		String SubCategory;

		EstimatorCategory(){
			Category = "";
			SubCategory = "";
		}
	}


	/**
	 * Logs in and resolves the vehicle for VehicleID off the UI thread. If Login throws, the
	 * exception is printed and a freshly built LoginResponse is returned instead.
	 */
	private class LoginTask extends AsyncTask<String, Void, ProDemandHelper.LoginResponse> {

        @Override
    	protected ProDemandHelper.LoginResponse doInBackground(String... params) {
    		ProDemandHelper.LoginResponse response = new ProDemandHelper.LoginResponse();
    		try {
    			response = prodemand.Login(activity, VehicleID);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return response;
        }

        @Override
    	protected void onPostExecute(ProDemandHelper.LoginResponse result) {
        	// The progress bar is hidden for every outcome. A response code outside the three
        	// cases shows nothing else.
        	LoadingProgressBar.setVisibility(View.GONE);

        	switch (result.responseCode){
        	case ProDemandHelper.RESPONSE_CODE_INVALID_LOGIN: //invalid credential
        		Toast.makeText(activity, "Your username and/or password was incorrect.", Toast.LENGTH_LONG).show();
        		// Opens the login screen with request code 0; its result either retries login or
        		// closes this screen.
        		startActivityForResult(new Intent(activity, ProDemandLoginActivity.class), 0);
        		break;
        	case ProDemandHelper.RESPONSE_CODE_INVALID_VEHICLE: //vehicle not found
        		Toast.makeText(activity, "No information was found for this vehicle.  Did you forget to decode the VIN?", Toast.LENGTH_LONG).show();
        		break;
        	case ProDemandHelper.RESPONSE_CODE_SUCCESS: //success
                // Stores the resolved vehicle before opening the chooser, since every service task
                // reads vehicle.Uri.
                ProDemandDetailsActivity.this.vehicle = result.vehicle;
        		DisplayProDemandSelection();
        		break;
        	}
        }
    }

	/**
	 * Fetches fluids for the vehicle and shows them as the header list. Exceptions are caught and
	 * ignored, and the adapter is built from whatever FluidList then holds.
	 */
	private class FluidTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
            	FluidList = prodemand.GetFluids(vehicle.Uri);
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			listAdapter = new ProDemandFluidListAdapter(activity, FluidList);
			HeaderExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
		}


	}

	/**
	 * Loads wiring diagram headers; their items stay empty until the group expand listener fetches
	 * them.
	 */
	private class WiringDiagramHeaderTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                WiringDiagramHeaderList = prodemand.GetWiringDiagramHeaders(vehicle.Uri);
            } catch (Exception e) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            listAdapter = new ProDemandWiringDiagramHeaderListAdapter(activity, WiringDiagramHeaderList);
            HeaderExpandableListView.setAdapter(listAdapter);
            LoadingProgressBar.setVisibility(View.GONE);
        }


    }

    /**
     * Fills Items of one header group in place and refreshes the header adapter. It returns the
     * group index for onPostExecute.
     */
    private class WiringDiagramDetailsTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                WiringDiagramHeaderList.get(params[0]).Items = prodemand.GetWiringDiagramDetails(WiringDiagramHeaderList.get(params[0]).Id);
            } catch (Exception e) {
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The adapter is read back from the view, so the header list must still hold a wiring
            // diagram adapter when the task ends.
            ProDemandWiringDiagramHeaderListAdapter expandableListAdapter = (ProDemandWiringDiagramHeaderListAdapter) HeaderExpandableListView.getExpandableListAdapter();
            expandableListAdapter.notifyDataSetChanged();
            expandableListAdapter.notifyDataSetInvalidated();
        }


    }

	/**
	 * Fetches a resets page as HTML. An empty string, whether returned or left by a caught
	 * exception, produces the No results toast.
	 */
	private class ResetTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String html = "";
			try {
                html = prodemand.GetResets(vehicle.Uri);
			} catch (Exception e) {
			}
			return html;
		}

		@Override
		protected void onPostExecute(String html) {
			if (!html.equals("")){
				HttpHelper.LoadWebPreviewWithHtml(activity, html);
			}
			else {
				Toast.makeText(activity, "No results found!", Toast.LENGTH_LONG).show();
			}
		}


	}

	/**
	 * Same flow as ResetTask, for tire fitment.
	 */
	private class TireFitmentTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String html = "";
			try {
                html = prodemand.GetTireFitment(vehicle.Uri);
			} catch (Exception e) {
			}
			return html;
		}

		@Override
		protected void onPostExecute(String html) {
			if (!html.equals("")){
				HttpHelper.LoadWebPreviewWithHtml(activity, html);
			}
			else {
				Toast.makeText(activity, "No results found!", Toast.LENGTH_LONG).show();
			}
		}


	}

	/**
	 * Loads the TSB groups for the vehicle and shows them in the header list.
	 */
	private class TSBsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
            	TSBList = prodemand.GetTSBs(vehicle.Uri);
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			listAdapter = new ProDemandTSBListAdapter(activity, TSBList);
			HeaderExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
		}


	}


	/**
	 * Fetches estimator headers; params[0] chooses labor or parts, and both results use the same
	 * header adapter.
	 */
	private class EstimatorTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			try {
				switch (params[0]){
				case PRODEMAND_ESTIMATOR_LABOR:
					EstimatorList = prodemand.GetEstimatorLabor(vehicle.Uri);
					break;
				case PRODEMAND_ESTIMATOR_PART:
					EstimatorList = prodemand.GetEstimatorParts(vehicle.Uri);
					break;
				}
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			listAdapter = new ProDemandEstimatorHeaderListAdapter(activity, EstimatorList);
			HeaderExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
		}


	}

	/**
	 * Loads labor details for the category in params[0] and the subcategory in params[1], then
	 * replaces the details adapter.
	 */
	private class EstimatorLaborDetailTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
            	EstimatorLaborDetailList = prodemand.GetEstimatorLaborDetails(vehicle.Uri, params[0], params[1]);
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			listAdapter = new ProDemandEstimatorLaborListAdapter(activity, EstimatorLaborDetailList);
			DetailsExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Part counterpart of EstimatorLaborDetailTask.
	 */
	private class EstimatorPartDetailTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				EstimatorPartDetailList = prodemand.GetEstimatorPartDetails(vehicle.Uri, params[0], params[1]);
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			listAdapter = new ProDemandEstimatorPartListAdapter(activity, EstimatorPartDetailList);
			DetailsExpandableListView.setAdapter(listAdapter);
			LoadingProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Inserts one part line and reads back its LineItemID. If the part has a graphic, it downloads
	 * the image and passes it to CameraHelper for that line item. The returned message becomes the
	 * toast: success text, an exception message, or empty when no row came back.
	 */
	private class AddEstimatorPartTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String Message = "";
			try {
				ProDemandHelper.EstimatorPartDetail partDetail = EstimatorPartDetailList.get(params[0]);
				ProDemandHelper.EstimatorPartItem partItem = EstimatorPartDetailList.get(params[0]).PartItems.get(params[1]);

				String note = partDetail.Name + " - " + partItem.Application;
				if (!partItem.Note.equals("")){
					note = note + " [" + partItem.Note + "]";
				}
				// An empty price becomes 0 on the list item itself before it fills both price
				// slots of the template.
				if (partItem.Price.equals("")){
					partItem.Price = "0";
				}

				// Arguments in order: order id, quote-doubled note and part number, the literal 1,
				// then the quote-doubled price twice.
				String InsertPart = String.format(getResources().getString(R.string.sql_insert_part), RepairOrderID, note.replace("'", "''"), partItem.PartNo.replace("'", "''"), "1", partItem.Price.replace("'", "''"), partItem.Price.replace("'", "''"));
				ResultSet rs = new SQLConnection(activity).Fill( InsertPart );

				String LineItemID = "";
				// Only the first row is read; without one, LineItemID stays empty and no image is
				// saved.
				if (rs.next()){
					LineItemID = rs.getString("LineItemID");
					Message = partDetail.Name + " was added to the work order.";
				}

				//save image

				if (!LineItemID.equals("") && !partItem.GraphicId.equals("")){

					//convert image bitmap to base64

					String url = prodemand.GetImagePreviewURL(partItem.GraphicId);
			        String imageData = "";

			        // The preview URL for the graphic is opened directly, and the response stream
			        // is decoded into a bitmap.
			        URL imageUrl = new URL(url);

	                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
	                conn.connect();

	                Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 4;

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				    byte[] byteArrayImage = baos.toByteArray();

				    imageData = Base64.encodeToString( byteArrayImage, Base64.DEFAULT );


				    // the picture is saved from the UI thread: CameraHelper shows its progress dialog there
				    final String imageLineItemID = LineItemID;
				    runOnUiThread(new Runnable() {
				        public void run() {
				            camera = new CameraHelper(activity);
				            camera.setOptions( imageLineItemID, CameraHelper.IMAGE_TYPE_LINEITEM, null );
				            camera.captureImageDrawing( bitmap );
				        }
				    });

				}


			} catch (Exception e) {
				// Any failure, in the insert or the download, ends the task with the exception's
				// message as the toast text.
				Message = e.getMessage();
			}
			return Message;
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Handles two views. The title reopens the chooser; the Close button empties the current
	 * estimator details list and returns to the header list.
	 */
	class ClickEvent implements View.OnClickListener {
		public void onClick(View v) {
			if (v == TitleTextView){
				DisplayProDemandSelection();
			}
			else if (v == CloseDetailsButton){
				switch (SelectedProDemandService){
				case PRODEMAND_ESTIMATOR_LABOR:
					// An empty adapter drops the old groups, so a later subcategory starts fresh.
					DetailsExpandableListView.setAdapter(new ProDemandEstimatorLaborListAdapter(activity, new ArrayList<>()));
					break;
				case PRODEMAND_ESTIMATOR_PART:
					DetailsExpandableListView.setAdapter(new ProDemandEstimatorPartListAdapter(activity, new ArrayList<>()));
					break;
				}

				DetailsLinearLayout.setVisibility(View.GONE);
				AnimationHelper.expand(HeaderExpandableListView, 700);
			}
		}
	}




	/**
	 * Fetches one labor group's items in the background and attaches them in onPostExecute.
	 */
	private class EstimatorLaborItemsTask extends AsyncTask<Integer, Void, Integer> {

		// each task keeps the items of its own group, as two groups may load at once
		List<ProDemandHelper.EstimatorLaborItem> EstimatorLaborItemList;

		@Override
		protected Integer doInBackground(Integer... params) {
			try {

				// The adapter is read from the view, so the details list must still hold a labor
				// adapter when the task runs.
				ProDemandEstimatorLaborListAdapter expandableListAdapter = (ProDemandEstimatorLaborListAdapter) DetailsExpandableListView.getExpandableListAdapter();

				EstimatorLaborItemList = prodemand.GetEstimatorLaborItems(vehicle.Uri, SelectedEstimatorCategory.Category, SelectedEstimatorCategory.SubCategory, (ProDemandHelper.EstimatorLaborDetail) expandableListAdapter.getGroup(params[0]));

			} catch (Exception e) {
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer groupIndex) {

			ProDemandEstimatorLaborListAdapter expandableListAdapter = (ProDemandEstimatorLaborListAdapter) DetailsExpandableListView.getExpandableListAdapter();
			ProDemandHelper.EstimatorLaborDetail laborDetails = (ProDemandHelper.EstimatorLaborDetail) expandableListAdapter.getGroup(groupIndex);

			// Items are attached only if the group is still empty, so a duplicate task for the
			// same group does not overwrite the first result.
			if (laborDetails.LaborItems.size() == 0){
				laborDetails.LaborItems = EstimatorLaborItemList;
				expandableListAdapter.notifyDataSetChanged();
				expandableListAdapter.notifyDataSetInvalidated();
			}

		}
	}

	/**
	 * Part counterpart of EstimatorLaborItemsTask, filling PartItems.
	 */
	private class EstimatorPartItemsTask extends AsyncTask<Integer, Void, Integer> {

		// each task keeps the items of its own group, as two groups may load at once
		List<ProDemandHelper.EstimatorPartItem> EstimatorPartItemList;

		@Override
		protected Integer doInBackground(Integer... params) {
			try {

				ProDemandEstimatorPartListAdapter expandableListAdapter = (ProDemandEstimatorPartListAdapter) DetailsExpandableListView.getExpandableListAdapter();
				EstimatorPartItemList = prodemand.GetEstimatorPartItems(vehicle.Uri, SelectedEstimatorCategory.Category, SelectedEstimatorCategory.SubCategory, (ProDemandHelper.EstimatorPartDetail) expandableListAdapter.getGroup(params[0]));

			} catch (Exception e) {
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer groupIndex) {

			ProDemandEstimatorPartListAdapter expandableListAdapter = (ProDemandEstimatorPartListAdapter) DetailsExpandableListView.getExpandableListAdapter();
			ProDemandHelper.EstimatorPartDetail partDetail = (ProDemandHelper.EstimatorPartDetail) expandableListAdapter.getGroup(groupIndex);

			// As with labor, only a still-empty group takes the result, so the first finished task
			// for a group wins.
			if (partDetail.PartItems.size() == 0){
			    partDetail.PartItems = EstimatorPartItemList;
			    expandableListAdapter.notifyDataSetChanged();
			    expandableListAdapter.notifyDataSetInvalidated();
		     }

		}
	}


}

/*
 * Shows one multipoint inspection and records the technician's decisions on it. onCreate reads
 * MPIID, VehicleID and RepairOrderID from the intent, then starts two background loads.
 * FillMPITask turns detail rows into MPIItemList and one MPIView per row, and FillMPIHeaderTask
 * fills the vehicle panel and the status, technician and odometer fields. The Green, Yellow, Red
 * and None counters are first tallied from the detail rows, then shifted by DecisionChanged; they
 * drive the weighted progress bar and the back-press prompt to complete. Edits are written with
 * fire-and-forget SQL, and completion may pass through ScoreCardActivity before the status becomes
 * Complete.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatro.shopmanagement.Model.RecommendationModel;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.casper.data.model.CDataRowSet;

public class MPIActivity extends Activity {

	private Button MPINextButton, MPIPrevButton;
	/**
	 * Defaults shown until FillMPIHeaderTask overwrites them from the first header row;
	 * ReportTitle is applied to the action bar only when the loaded value is non-empty.
	 */
	private String MPIID, VehicleID, RepairOrderID, OrderRevisionID = "-1", Technician = "", ReportTitle = "Multipoint Inspection", InspectionStatus = "", Odometer = "0";
	private LinearLayout ParentLayout;
	private Typeface font;
	private Activity activity;
	private EditText TechnicianEditText, InspectionStatusEditText, OdometerEditText;
	private TextView GreenTextView, YellowTextView, RedTextView, NoneTextView;
	/**
	 * Text sizes in scaled pixels; AddTitle uses SIZE_GROUP_NAME for group headings.
	 */
	private final int SIZE_GROUP_NAME = 22, SIZE_DESCRIPTION = 16, SIZE_DECISION = 20;
	/**
	 * Null until FillMPITask's background step runs, then replaced by a new list. Its order is the
	 * on-screen order and is the index space for CurrentMPIDetail.
	 */
	private List<MPIItem> MPIItemList;
	/**
	 * Filled on a worker thread by FillMPIHeaderTask and read on the UI thread by the header's
	 * onPostExecute and the vehicle image button.
	 */
	private VehicleDetail Vehicle = new VehicleDetail();

	private ArrayList<Technician> TechnicianList;
	private ArrayList<String> TechnicianDescList;
	private ScrollView scrollView;
	/**
	 * Index into MPIItemList of the item last scrolled to by Next or Prev. It starts at 0, and the
	 * button guards keep it within 0..size-1.
	 */
	private int CurrentMPIDetail = 0;
	/**
	 * Set only when the vehicle has no image and a capture is started; onActivityResult forwards
	 * every OK result to it while it is non-null.
	 */
	private CameraHelper camera;
	private RelativeLayout VehicleInfoRelativeLayout;
	private ImageButton VehicleImageButton;
	private ProgressBar VehicleProgressBar;
	private TextView VehicleDetailsTextView;
	private DisplayImageOptions options;
	/**
	 * After FillMPITask these sum to the number of detail rows. Each decision change moves exactly
	 * one unit from the old bucket to the new one, so the sum is preserved.
	 */
	private int GreenTotal = 0, YellowTotal = 0, RedTotal = 0, NoneTotal = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mpi);

		activity = this;
		// Loaded before the setTitle call below, because the overridden setTitle builds a span
		// from this typeface.
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);
		// Re-sets the existing title so it passes through the overridden setTitle and gets the
		// custom typeface span.
		setTitle(this.getTitle());

		Bundle extras = getIntent().getExtras();
		// MPIID is substituted into every inspection query and update. VehicleID is used for
		// vehicle images and job recommendations.
		MPIID = extras.getString("MPIID");
		VehicleID = extras.getString("VehicleID");
		RepairOrderID = extras.getString("RepairOrderID");

		ParentLayout = (LinearLayout) findViewById(R.id.mpi_main_layout);

		VehicleInfoRelativeLayout = (RelativeLayout) findViewById(R.id.VehicleInfoRelativeLayout);
		VehicleImageButton = (ImageButton) findViewById(R.id.VehicleImageButton);
		VehicleDetailsTextView = (TextView) findViewById(R.id.VehicleDetailsTextView);
		VehicleProgressBar = (ProgressBar) findViewById(R.id.VehiclerProgressBar);

		TechnicianEditText = (EditText) findViewById(R.id.TechnicianEditText);
		TechnicianEditText.setOnClickListener(new ObjectClick());

		InspectionStatusEditText = (EditText) findViewById(R.id.InspectionStatusEditText);
		InspectionStatusEditText.setOnClickListener(new ObjectClick());

		OdometerEditText = (EditText) findViewById(R.id.OdometerEditText);
		OdometerEditText.setOnClickListener(new ObjectClick());

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		ViewTreeObserver vto = scrollView.getViewTreeObserver();

		if(vto != null) {
			vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

				@Override
				public void onScrollChanged() {
					// LastY is the scroll position at the last collapse or expand. Example: LastY
					// 0, scroll to 500: 900 >= 0, and 500-400 = 100 > 0, so the panel collapses
					// and LastY becomes 500. Scrolling back to 50 gives 450 < 500, so the panel
					// expands and LastY becomes 50. At scroll 0 the panel always expands.
					if(scrollView.getScrollY() + 400 >= LastY && scrollView.getScrollY() != 0){
						// Small moves within 400 pixels below LastY change nothing, which keeps
						// the panel from flickering while scrolling.
						if (scrollView.getScrollY() - 400 > LastY) {
							if(VehicleInfoRelativeLayout.getVisibility() != View.GONE){
								AnimationHelper.collapse(VehicleInfoRelativeLayout, 200);
							}
							LastY = scrollView.getScrollY();
						}
					}else{
						if(VehicleInfoRelativeLayout.getVisibility() != View.VISIBLE){
							AnimationHelper.expand(VehicleInfoRelativeLayout, 200);
						}
						LastY = scrollView.getScrollY();
					}
				}
			});
		}

		MPINextButton = (Button)findViewById(R.id.MPINextButton);
		MPINextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Posted so the scroll runs after any pending layout and child.getTop() is
				// current.
				scrollView.post(new Runnable()
				{
					@Override
					public void run() {
						// Advances only when a next item exists. Example: with 5 items and index
						// 3, 4 >= 4 moves to index 4; at index 4, 4 >= 5 fails and nothing
						// happens.
						if(MPIItemList != null && MPIItemList.size()-1 >= CurrentMPIDetail+1){
							CurrentMPIDetail++;
							// Items are found by view id, which FillMPITask sets to each item's
							// MPIDetailID.
							MPIView child = (MPIView) findViewById(MPIItemList.get(CurrentMPIDetail).MPIDetailID);
							scrollView.scrollTo(0, child.getTop());
						}
					}
				});

			}
		});

		MPIPrevButton = (Button)findViewById(R.id.MPIPrevButton);
		MPIPrevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				scrollView.post(new Runnable()
				{
					@Override
					public void run() {
						if(MPIItemList != null && CurrentMPIDetail > 0){
							CurrentMPIDetail--;
							MPIView child = (MPIView) findViewById(MPIItemList.get(CurrentMPIDetail).MPIDetailID);
							scrollView.scrollTo(0, child.getTop());
						}
					}
				});
			}
		});

		GreenTextView = (TextView) findViewById(R.id.GreenTextView);
		YellowTextView = (TextView) findViewById(R.id.YellowTextView);
		RedTextView = (TextView) findViewById(R.id.RedTextView);
		NoneTextView = (TextView) findViewById(R.id.NoneTextView);

		// ImageLoader is a process-wide singleton, so it is configured only on the first activity
		// that finds it uninitialised.
		if(!imageLoader.isInited()){
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.build();
			imageLoader.init(config);
		}

		// The coupe drawable stands in while loading, for an empty URI and on failure. Images are
		// cached on disk only and drawn with rounded corners of radius 10.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.vehicle_coupe)
		.showImageForEmptyUri(R.drawable.vehicle_coupe)
		.showImageOnFail(R.drawable.vehicle_coupe)
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();

		// FillMPI runs on AsyncTask's serial executor and FillMPIHeader on the thread pool, so the
		// two loads can overlap and finish in either order.
		FillMPI();
		FillMPIHeader();

		getActionBar().setDisplayHomeAsUpEnabled(true);
		TechnicianEditText.clearFocus();

		VehicleImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An existing image opens the full-size viewer. Otherwise a capture starts, and on
				// completion the header is reloaded so the new ImageUnique is shown.
				if(!Vehicle.ImageUnique.equals("")){
					Bundle bundle = new Bundle();
					bundle.putString("ImageUnique", Vehicle.ImageUnique);
					bundle.putString("ID", VehicleID);
					bundle.putSerializable("ImageType", ImageExpandActivity.ImageType.Vehicle);

					Intent intent = new Intent(activity, ImageExpandActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					camera = new CameraHelper(activity);
					camera.setOptions(VehicleID, CameraHelper.IMAGE_TYPE_VEHICLE, null);
					camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {

						@Override
						public void onComplete(String imageId) {
							FillMPIHeader();
						}
					});

					camera.captureImage();
				}
			}
		});
	}

	@Override
	public void onStop(){
		super.onStop();
	}
	@Override
	public void setTitle(CharSequence title) {
		// The span covers the whole title so the custom typeface applies to every character.
		final SpannableString s = new SpannableString(title);
		s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(s);
	}

	@Override
	public void onBackPressed(){
		// The result intent carrying MPIID is set before any finish path, so the caller gets it
		// whether or not the prompt appears.
		boolean exit = true;

		Intent intent = new Intent();
		intent.putExtra("MPIID", MPIID);

		setResult(Activity.RESULT_OK, intent);

		if(!InspectionStatusEditText.getText().toString().equals("Complete")){
			// Prompts only when more than 75% of items have a decision. Example: 8 decided of 10
			// gives 80 > 75, so it prompts; 3 of 4 gives exactly 75, so it exits. With no items
			// the division yields NaN, the comparison is false, and the activity exits.
			if(((double)(GreenTotal+YellowTotal+RedTotal) / (double)(GreenTotal+YellowTotal+RedTotal+NoneTotal))*100D > 75 && (GreenTotal+YellowTotal+RedTotal+NoneTotal) > 0){
				// Keeps the activity open until the dialog is answered. No finishes; Yes starts
				// completion and leaves the screen open.
				exit = false;
				AlertDialog.Builder marked = new AlertDialog.Builder(activity);
				marked.setTitle("Status");
				marked.setMessage("Do you want to mark this inspection as complete?");
				marked.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						markComplete();
						dialog.dismiss();
					}
				});

				marked.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.dismiss();
					}
				});

				marked.create().show();
			}
		}

		if(exit){
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mpi, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Appends a grey, padded block with the bold group name to the main layout. FillMPITask calls
	 * it once per change of group.
	 */
	public void AddTitle(String title){
		LinearLayout mpiMainLayout = (LinearLayout)findViewById(R.id.mpi_main_layout);
		// Converts 12 dp to pixels, rounded to nearest. Example: density 1.5 gives 18 + 0.5 =
		// 18.5, truncated to 18.
		final int toPx = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
		LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tableLayoutParams.setMargins(0, toPx, 0, toPx);

		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundResource(R.drawable.gradient_grey);
		layout.setLayoutParams(tableLayoutParams);
		layout.setPadding(toPx, toPx, toPx, toPx);
		layout.setOrientation(LinearLayout.VERTICAL);

		mpiMainLayout.addView(layout);

		TextView groupName = new TextView(this);
		groupName.setText(title);
		groupName.setTextSize(TypedValue.COMPLEX_UNIT_SP, SIZE_GROUP_NAME);
		groupName.setTypeface(null, Typeface.BOLD);

		layout.addView(groupName);

		TableLayout.LayoutParams tptblLayoutParam = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 3);
		tptblLayoutParam.setMargins(0, 0, 0, toPx);

		TextView title_line = new TextView(this);
		title_line.setBackgroundColor(Color.argb(255, 0, 153, 207));
	}

	private void FillMPI(){
		// The two empty arguments are ignored by doInBackground.
		new FillMPITask().execute("","");
	}

	private void UpdateMPIProgressDisplay(){
		// Each bar's layout weight is its count, so spare width is split in proportion to the
		// counts. Example: 6 green, 2 yellow, 0 red, 2 none splits it 60/20/0/20.
		GreenTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, GreenTotal));
		YellowTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, YellowTotal));
		RedTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, RedTotal));
		NoneTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, NoneTotal));
	}

	private void promptForInspectionStatus() {
		// Stays 0 ("Waiting") when the current field text matches none of the choices.
		int selected_item = 0;
		final String[] StatusList = {"Waiting", "In Progress", "Complete"};

		for(int i = 0; i < StatusList.length; i++){
			if(StatusList[i].equals(InspectionStatusEditText.getText().toString())){
				selected_item = i;
			}
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setSingleChoiceItems(StatusList, selected_item, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choosing Complete goes through markComplete, so the shared-setting check and
				// score card still apply. Other choices are written directly.
				if(StatusList[which].equals("Complete")){
					markComplete();
				}else{
					updateInspectionStatus(StatusList[which]);
				}

				dialog.dismiss();
			}
		});
		dialog.setNegativeButton("Cancel", null);
		dialog.setTitle("Status");
		dialog.show();
	}

	/**
	 * Writes the status with the signed-in employee ID from preferences, falling back to "-1".
	 * Complete also sets the end time and, when the StatusMultiPointCompleted preference is
	 * non-empty, pushes that status to the repair order. In Progress sets the start time, and
	 * Waiting writes only the status. All statements are fire-and-forget, so failures are not
	 * reported here.
	 */
	private void updateInspectionStatus(String status){
		InspectionStatusEditText.setText(status);

		SharedPreferences prefs = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		SQLConnection sqlconn = new SQLConnection(activity);

		// Single quotes are doubled so the status fits inside a SQL string literal.
		String MPISQL = String.format(getString(R.string.sql_update_mpi_status), MPIID, status.replace("'", "''"), prefs.getString("MobileUserEmployeeID", "-1"));
		sqlconn.ExecuteAsync(MPISQL);

		if(status.equals("Complete")){
			if(!prefs.getString("StatusMultiPointCompleted", "").equals("")){
				String RepairOrderSQL = String.format(getString(R.string.sql_update_repairorder_status_from_mpi), MPIID, prefs.getString("StatusMultiPointCompleted", "").replace("'", "''"));
				sqlconn.ExecuteAsync(RepairOrderSQL);
			}

			String endSQL = String.format(getString(R.string.sql_update_mpi_endtime), MPIID);
			sqlconn.ExecuteAsync(endSQL);
		}else if(status.equals("In Progress")){
			String starttime = String.format(getString(R.string.sql_update_mpi_starttime), MPIID);
			sqlconn.ExecuteAsync(starttime);
		}

		InspectionStatusEditText.setText(status);
	}

	/**
	 * Reads the shared setting named in the query. Only a first row whose Value is exactly "False"
	 * skips the score card and completes directly. A null set, no row, any other value or an
	 * exception all lead to ScoreCardActivity.
	 */
	private void markComplete(){
		SQLHelper sql = new SQLHelper(activity);
		sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {

			@Override
			public void onQueryComplete(CDataRowSet resultSet) {
				boolean showScoreCard = true;

				try {
					if ((resultSet != null) && (resultSet.next())) {
						if (resultSet.getString("Value").equals("False")) {
							showScoreCard = false;
						}
					}
				} catch (Exception e) {}
				if(showScoreCard){
					showScoreCardActivityForResult();
				}else{
					updateInspectionStatus("Complete");
				}
			}
		});
		sql.fill(String.format(getString(R.string.sql_select_shared_settings), "BOT.Mobile.MPI.Rule.Enabled"));
	}

	private void showScoreCardActivityForResult(){
		Bundle bundle = new Bundle();
		bundle.putString("MPIID", MPIID);

		Intent intent = new Intent(activity, ScoreCardActivity.class);
		intent.putExtras(bundle);
		// Request code 2 is matched in onActivityResult, where the score card's rule-check extras
		// decide whether to complete.
		startActivityForResult(intent, 2);
	}

	private void showScoreCardActivity(){
		Bundle bundle = new Bundle();
		bundle.putString("MPIID", MPIID);

		Intent intent = new Intent(activity, ScoreCardActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private static final int INSPECTION_AUTO_UPDATE_INTERVAL = 90000;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled. The camera helper sees them before the request-code checks,
		// whatever the code.
		if(resultCode == Activity.RESULT_OK){
			if(camera != null){
				camera.onActivityResult(requestCode, resultCode, data);
			}

			if(requestCode ==  2){
				if(data != null){
					Bundle extras = data.getExtras();
					boolean isPassedRuleCheck = extras.getBoolean("isPassedRuleCheck");
					boolean isPassedRuleCheckRequired = extras.getBoolean("isPassedRuleCheckRequired");
					// Equivalent to "not required, or passed". A required check that failed leaves
					// the status unchanged.
					if((isPassedRuleCheckRequired && isPassedRuleCheck) || !isPassedRuleCheckRequired){
						updateInspectionStatus("Complete");
					}
				}
			}

			// Results with code 3330 carry ImageCount and MPIDetailID as strings. The detail ID is
			// parsed to find the item's view by id and refresh its image count.
			if(requestCode == 3330){
				String ImageCount = data.getStringExtra("ImageCount");
				String MPIDetailID = data.getStringExtra("MPIDetailID");

				MPIView mpiView = (MPIView) findViewById(Integer.valueOf(MPIDetailID));
				if(mpiView != null){
					mpiView.setImageCount(ImageCount);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch, including an unmatched item, reports the selection as handled by returning
		// true.
		switch (item.getItemId()) {
		case R.id.action_mpi_pass_all:
			PassAllPrompt();
			break;
		case R.id.action_mpi_share:
			DisplayShareSelection();
			break;
		case R.id.action_mpi_score_card:
			showScoreCardActivity();
			break;
		case R.id.action_mpi_web_browser:
			UploadMPI(MPIXML.MPI_SHARETYPE_BROWSER);
			break;
		case android.R.id.home:
			onBackPressed();
		}

		return true;
	}

	/**
	 * One detail row. Decision and CalculatedDecision use 1, 2 and 3 for the green, yellow and red
	 * buckets; any other value counts as none.
	 */
	public class MPIItem {
		public int MPIID = 0;
		public int MPIDetailID = 0;
		public String Description = "";
		public String GroupName = "";
		public String LastMiles = "";
		public String LastDate = "";
		public String RecommendText = "";
		public String Note = "";
		public String Category = "";
		public int Decision = 0;
		public int CalculatedDecision = 0;
		public int ImageCount = 0;
		public String MPIPointID = "-1";
		public int MonthInterval = 1;
	}

	/**
	 * Obtained when the activity is constructed, so onCreate can check and initialise it.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private class FillMPITask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			try{
				// Counters are reset and recounted on the worker thread. onPostExecute then reads
				// them on the UI thread.
				GreenTotal = 0; YellowTotal = 0; RedTotal = 0; NoneTotal = 0;

				SQLConnection sqlconn = new SQLConnection(activity);
				String SQL = String.format(getResources().getString(R.string.sql_select_mpi_details), MPIID);
				ResultSet rs = sqlconn.Fill(SQL);

				// A new list is built for each run. Exceptions are swallowed, so a failure
				// mid-read keeps the rows read so far, and the task still returns "true".
				MPIItemList = new ArrayList<MPIItem>();
				while(rs.next()){
					MPIItem item = new MPIItem();
					item.MPIID = rs.getInt("MPIID");
					item.MPIDetailID = rs.getInt("MPIDetailID");
					item.Description = rs.getString("Description");
					item.GroupName = rs.getString("GroupName");
					item.LastMiles = rs.getString("LastMiles");
					item.LastDate = rs.getString("LastDate");
					item.RecommendText = rs.getString("RecommendText");
					item.Note = rs.getString("Note");
					item.Decision = rs.getInt("Decision");
					item.CalculatedDecision = rs.getInt("CalculatedDecision");
					item.ImageCount = rs.getInt("ImageCount");
					item.Category = rs.getString("Category");
					item.MPIPointID = rs.getString("MPIPointID");
					item.MonthInterval = rs.getInt("MonthInterval");

					MPIItemList.add(item);

					// The default label is listed first but matches only values other than 1, 2
					// and 3; 0 and unknown decisions both count as None.
					switch(item.Decision){
					default:
						NoneTotal++;
						break;
					case 1:
						GreenTotal++;
						break;
					case 2:
						YellowTotal++;
						break;
					case 3:
						RedTotal++;
						break;
					}
				}
			}catch(Exception e){
			}
			return "true";
		}

		@Override
		protected void onPostExecute(String result) {
			LinearLayout mpiMainLayout = (LinearLayout)findViewById(R.id.mpi_main_layout);

			// A heading is added whenever the group name differs from the previous row's. Rows
			// must therefore arrive grouped: groups A, A, B, A would give headings A, B, A.
			String previousTitle = "";
			UpdateMPIProgressDisplay();

			for(MPIItem item : MPIItemList){
				if(!previousTitle.equals(item.GroupName)){
					AddTitle(item.GroupName);
					previousTitle = item.GroupName;
				}

				// Null last-service values become empty strings before reaching the view.
				if(item.LastDate == null){
					item.LastDate = "";
				}
				if(item.LastMiles == null){
					item.LastMiles = "";
				}

				MPIView mpiview = new MPIView(activity, null);
				mpiview.setDescription(item.Description);
				mpiview.setLastDate(item.LastDate);
				mpiview.setLastMiles(item.LastMiles);
				mpiview.setRecommendation(item.RecommendText);
				mpiview.setNote(item.Note);
				mpiview.setDecision(item.Decision, false);
				mpiview.setCalculatedDecision(item.CalculatedDecision);
				mpiview.setMPIDetailID(String.valueOf(item.MPIDetailID));
				mpiview.setMPIID(String.valueOf(item.MPIID));
				mpiview.setImageCount(String.valueOf(item.ImageCount));
				mpiview.setCategory(item.Category);
				mpiview.setMonthInterval(item.MonthInterval);
				// Using MPIDetailID as the view id is what lets Next/Prev, Pass All,
				// IsMPICompleted and the 3330 result find this view.
				mpiview.setId(item.MPIDetailID);
				mpiview.setMPIPointID(item.MPIPointID);
				// Margins are 12 dp, converted to pixels the same way as in AddTitle.
				final int toPx = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.setMargins(0, 0, 0, toPx);
				mpiview.setLayoutParams(param);

				mpiMainLayout.addView(mpiview);

				// The listener is attached after the initial setDecision call, so that call runs
				// before any listener exists.
				mpiview.setOnDecisionChangeListener(new DecisionChanged());
			}

			// Re-applies the font because these views were created after onCreate's applyFonts
			// ran.
			Utilities.applyFonts(mpiMainLayout, Typeface.createFromAsset(activity.getAssets(), "fonts/roboto-light.ttf"));
		}
	}
	/**
	 * Moves one count from the old bucket to the new one. Example: None to Red adds 1 to RedTotal
	 * and takes 1 from NoneTotal, then the bars are redrawn.
	 */
	class DecisionChanged implements MPIView.OnDecisionChangeListener{
		@Override
		public void onDecisionChanged(MPIView mpiView, int newDecision, int oldDecision) {
			if(newDecision != oldDecision){
				switch(newDecision){
				default:
					NoneTotal++;
					break;
				case 1:
					GreenTotal++;
					break;
				case 2:
					YellowTotal++;
					break;
				case 3:
					RedTotal++;
					break;
				}
				switch(oldDecision){
				default:
					NoneTotal--;
					break;
				case 1:
					GreenTotal--;
					break;
				case 2:
					YellowTotal--;
					break;
				case 3:
					RedTotal--;
					break;
				}
				UpdateMPIProgressDisplay();
				// Any real change sets the status to In Progress when the field shows anything
				// else, including Complete, and tells the user with a toast.
				if(!InspectionStatusEditText.getText().toString().equals("In Progress")){
					updateInspectionStatus("In Progress");
					Toast.makeText(activity, "The inspection status is now set to 'In Progress'", Toast.LENGTH_LONG).show();
				}

				// A change to red offers canned jobs for that item as recommendations.
				if(newDecision == 3){ // Red
					addCannedJob(mpiView.getMPIDetailID());
				}
			}
		}
	}

	private void FillMPIHeader() {
		// Uses the thread pool so the header load need not wait behind FillMPITask on the serial
		// executor.
		new FillMPIHeaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}
	private class FillMPIHeaderTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			try{
				SQLConnection sqlconn = new SQLConnection(activity);
				String SQL = String.format(getResources().getString(R.string.sql_select_mpi_header), MPIID);
				ResultSet rs = sqlconn.Fill(SQL);

				// Only the first row is read. With no row, the vehicle and header fields keep
				// their prior values.
				if(rs.next()){
					Vehicle.ImageUnique = rs.getString("ImageUnique");
					Vehicle.VIN = rs.getString("Vin");
					Vehicle.License = rs.getString("License");
					Vehicle.Year = rs.getString("Year");
					Vehicle.Make = rs.getString("Make");
					Vehicle.Model = rs.getString("Model");
					Vehicle.Body = rs.getString("Body");
					Vehicle.Engine = rs.getString("Engine");
					Vehicle.Transmission = rs.getString("Transmission");
					Vehicle.DriveType = rs.getString("DriveType");
					Vehicle.Brake = rs.getString("Brake");
					Vehicle.GVW = rs.getString("GVW");
					Vehicle.UnitNo = rs.getString("UnitNo");
					Vehicle.Memo = rs.getString("VehicleMemo");
					Technician = rs.getString("Technician");
					ReportTitle = rs.getString("ReportTitle");
					InspectionStatus = rs.getString("InspectionStatus");
					OrderRevisionID = rs.getString("OrderRevisionID");
					Odometer = rs.getString("Odometer");
				}
			}catch(Exception e){
				Log.d("", "");
			}
			// FillMPIHeader passes two empty strings, so this returns ""; onPostExecute ignores
			// the result.
			return arg0[1];
		}

		@Override
		protected void onPostExecute(String result) {
			if(activity != null){
				if(!Vehicle.ImageUnique.equals("")){
					imageLoader.displayImage(String.format("https://vehicle-photos.example/images/%1$s.png", Vehicle.ImageUnique), VehicleImageButton, options);
				}

				VehicleProgressBar.setVisibility(View.GONE);
				// String concatenation prints a null part as the text "null".
				String vehicleDetail = Vehicle.Year+" "+Vehicle.Make+" "+Vehicle.Model;

				VehicleDetailsTextView.setText(vehicleDetail);
				TechnicianEditText.setText(Technician);
				InspectionStatusEditText.setText(InspectionStatus);
				OdometerEditText.setText(Odometer);

				if(!ReportTitle.equals("")){
					activity.setTitle(ReportTitle);
				}

				// With no technician assigned, the selection list opens straight away.
				if(Technician.equals("")){
					SetTechnician();
				}
			}
		}
	}

	/**
	 * One listener class serves all three header fields and dispatches by view identity.
	 */
	class ObjectClick implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			if(view == TechnicianEditText){
				SetTechnician();
			}else if(view == InspectionStatusEditText){
				promptForInspectionStatus();
			}else if(view == OdometerEditText){
				promptOdometer();
			}
		}
	}

	private class Technician {
		String TechnicianID = "", Technician = "";
	}
	/**
	 * Fills two parallel lists in row order, so the dialog's clicked index maps directly to the
	 * TechnicianList entry.
	 */
	private class SetTechnicianTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			try{
				TechnicianList = new ArrayList<Technician>();
				TechnicianDescList = new ArrayList<String>();

				SQLConnection sqlconn = new SQLConnection(getBaseContext());
				String SQL = getResources().getString(R.string.sql_select_technicians);
				ResultSet rs = sqlconn.Fill(SQL);

				while(rs.next()){
					Technician technician = new Technician();
					technician.Technician = rs.getString("Technician");
					technician.TechnicianID = rs.getString("TechnicianID");
					TechnicianList.add(technician);
					TechnicianDescList.add(rs.getString("Technician"));
				}
			}catch(Exception e){
				Log.d("", "");
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// No dialog appears when the query gives no technicians.
			if(activity != null && TechnicianList != null && TechnicianDescList != null){
				if(TechnicianList.size() > 0){
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setItems(TechnicianDescList.toArray(new String[TechnicianDescList.size()]), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String TechnicianID = TechnicianList.get(which).TechnicianID;
							String Technician = TechnicianList.get(which).Technician;
							TechnicianEditText.setText(Technician);

							SQLConnection sqlconn = new SQLConnection(activity);
							// %1$s is the MPI ID, %2$s the name with quotes doubled inside a
							// string literal, and %3$s the unquoted technician ID.
							String SQL = String.format("update bot.dbo.bot_mobile_mpi_header set technician = '%2$s', " +
									"technicianid = %3$s " +
									"where mpiid = %1$s", MPIID, Technician.replace("'", "''"), TechnicianID);

							sqlconn.ExecuteAsync(SQL);

							dialog.dismiss();
						}
					});

					dialog.setNegativeButton("Cancel", null);
					dialog.setTitle("Set Inspection Technician");
					dialog.show();
				}
			}
		}
	}
	private void SetTechnician(){
		new SetTechnicianTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}

	/**
	 * Delegates building and sending the inspection to MPIXML with the chosen share type.
	 */
	private void UploadMPI(String shareType){
		MPIXML mpi = new MPIXML(activity, MPIID);
		mpi.UploadMPI(shareType);
	}

	private void PassAllPrompt(){
		AlertDialog.Builder confirmPassAll = new AlertDialog.Builder(activity);
		confirmPassAll.setTitle("Pass All");
		confirmPassAll.setMessage("Are you sure you want to mark all inspection items as passed?");
		confirmPassAll.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Every view not already at 1 is set to 1 on screen. A single UPDATE then sets
				// Decision to 1 for this MPI's rows that differ, and a mobile action is recorded.
				for(MPIItem item : MPIItemList){
					MPIView mpiView = (MPIView) findViewById(item.MPIDetailID);
					if(mpiView.getDecision() != 1){
						mpiView.setDecision(1, false);
					}
				}

				SQLConnection sqlconn = new SQLConnection(activity);
				String SQL = "UPDATE bot.dbo.BOT_Mobile_MPI_Detail SET Decision = 1 WHERE Decision <> 1 AND  MPIID = "+MPIID;

				sqlconn.ExecuteAsync(SQL);
				URLExecute urlExecute = new URLExecute(activity);
				urlExecute.MobileAction(URLExecute.MOBILE_ACTION_NEW_INSPECTION_PASS_ALL);

				dialog.dismiss();
			}
		});

		confirmPassAll.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		confirmPassAll.create().show();
	}

	/**
	 * Returns true only for a non-empty list where every item's view shows a non-zero decision;
	 * any exception while checking returns false.
	 */
	private boolean IsMPICompleted(){
		try{
			if(MPIItemList == null){
				return false;
			}
			if(MPIItemList.size() == 0){
				return false;
			}

			for(MPIItem item : MPIItemList){
				MPIView mpiView = (MPIView) findViewById(item.MPIDetailID);
				if(mpiView.getDecision() == 0) {
					return false;
				}
			}
		}catch(Exception e){
			return false;
		}

		return true;
	}

	private void DisplayShareSelection(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		// Indexes follow the order of the inspection_share_selection array. Indexes above 4 only
		// dismiss the dialog.
		dialog.setItems(getResources().getStringArray(R.array.inspection_share_selection), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					UploadMPI(MPIXML.MPI_SHARETYPE_MESSAGE_MANAGER);
					break;
				case 1:
					UploadMPI(MPIXML.MPI_SHARETYPE_EMAIL);
					break;
				case 2:
					UploadMPI(MPIXML.MPI_SHARETYPE_TEAMCHAT);
					break;
				case 3:
					UploadMPI(MPIXML.MPI_SHARETYPE_NOTE_ONLY);
					break;
				case 4:
					UploadMPI(MPIXML.MPI_SHARETYPE_CHOOSER);
					break;
				}
				dialog.dismiss();
			}
		});

		dialog.setNegativeButton("Cancel", null);
		dialog.setTitle("Share");
		dialog.show();
	}

	/**
	 * Scroll position at the last collapse or expand of the vehicle panel; starts at the top.
	 */
	private int LastY = 0;

	private void promptOdometer() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle("Odometer");
		builder.setMessage("Enter the vehicle's current odometer reading");

		final EditText input = new EditText(activity);
		// The numeric keyboard limits entry, and isNumeric still validates the text on OK.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String odometer = input.getText().toString();
				// A valid reading is saved and shown; otherwise a toast appears. The dialog closes
				// either way.
				if(Utilities.isNumeric(odometer)){
					SQLConnection sqlconn = new SQLConnection(activity);

					sqlconn.ExecuteAsync(String.format(getString(R.string.sql_update_inspection_odometer), MPIID, odometer));
					OdometerEditText.setText(odometer);
					Utilities.hideKeyboard(activity);
				}else{
					Toast.makeText(activity, "Invalid odometer!", Toast.LENGTH_LONG).show();
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
		((ViewGroup)input.getParent()).setPadding(20,0,20,0);
	}

	/**
	 * Lists the canned jobs linked to one detail item. The chosen job is posted as a recommended
	 * service, using the LocationID preference as shop ID, the activity's VehicleID and the job's
	 * CannedJobID.
	 */
	private void addCannedJob(String mpiDetailId){
		final ArrayList<KeyValue> cannedJobList = new ArrayList<KeyValue>();
		final ArrayList<String> cannedJobDescList = new ArrayList<String>();

		SQLHelper sql = new SQLHelper(activity);
		sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {

			@Override
			public void onQueryComplete(CDataRowSet resultSet) {
				try {
					// The two lists are filled in step, so the dialog index selects the matching
					// CannedJobID.
					while((resultSet != null)&&(resultSet.next())){
						KeyValue object = new KeyValue();
						object.value = resultSet.getString("Description");
						object.key = resultSet.getString("CannedJobID");
						cannedJobList.add(object);
						cannedJobDescList.add(resultSet.getString("Description"));
					}
				}catch(Exception e){ }

				// With no canned jobs for this item, nothing is shown.
				if(cannedJobList.size() > 0){
					AlertDialog.Builder cannedjob = new AlertDialog.Builder(activity);
					cannedjob.setItems(cannedJobDescList.toArray(new String[cannedJobDescList.size()]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
							RecommendationModel RecommendationRequest = new RecommendationModel();
							RecommendationRequest.ShopId = Integer.valueOf(prefs.getString("LocationID", ""));
							RecommendationRequest.VehicleId = Integer.valueOf(VehicleID);
							RecommendationRequest.ItemIds.add(Integer.valueOf(cannedJobList.get(which).key));
							WebRequestHelper web = new WebRequestHelper();
							web.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {

								@Override
								public void onRequestComplete(String result) {
									// do nothing
								}
							});
							// The request's response is ignored; the empty listener only satisfies
							// the helper.
							web.MakeRequestAsync(new NapaRequestParameters(activity, "/api/v1/recommended-services/", WebRequestHelper.RequestMethod.HttpPost, RecommendationRequest));
							dialog.dismiss();
						}
					});
					cannedjob.setNegativeButton("Cancel", null);
					cannedjob.setTitle("Add Job Recommendation");
					cannedjob.show();
				}
			}
		});
		sql.fill(String.format(getString(R.string.sql_select_canned_jobs_from_mpi), mpiDetailId));
	}
}

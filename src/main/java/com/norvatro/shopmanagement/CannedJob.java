/*
 * Lets the user pick canned jobs from a multi-choice dialog and attach them to a repair order or,
 * for the MPI type, to an order revision. Add picks a query by job type. A background task fills
 * CannedJobList and CannedJobDescList, and its onPostExecute shows a dialog whose checks go into
 * multiSelectJobs. On OK, each checked job is inserted and the joined IDs go to
 * AddOptionalPartKitPartsTask, which reuses multiSelectJobs for its own dialog before
 * InsertPartKitPartsTask inserts the checked parts. The category type puts a category-choice
 * dialog in front of this chain.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;

public class CannedJob {

	/**
	 * Holds one of the CANNED_JOB_TYPE_* constants and decides both which query Add runs and how
	 * the OK button of AddCannedJobTask inserts.
	 */
	private int _CannedJobType;

	private String _RepairOrderID;
	private String _MPIDetailID;
	private Context _Context;
	/**
	 * Shared selection flags for whichever dialog was built last; each dialog reallocates it to
	 * its own item count, so index i always refers to row i of that dialog's list.
	 */
	private boolean[] multiSelectJobs;
	/**
	 * Filled in step with CannedJobDescList, so index i in both refers to the same row: the
	 * description array feeds the dialog and the item gives the ID to insert.
	 */
	private ArrayList<CannedJobItem> CannedJobList;
	private ArrayList<String> CannedJobDescList;
	/**
	 * Parallel lists like the canned-job pair, filled from the optional part-kit query.
	 */
	private ArrayList<PartKitItem> PartKitList;
	private ArrayList<String> PartKitDescList;
	/**
	 * Parallel lists like the canned-job pair; the chosen index of the category dialog is looked
	 * up here for its CategoryID.
	 */
	private ArrayList<Category> CategoryList;
	private ArrayList<String> CategoryDescList;
	public final static int CANNED_JOB_TYPE_ALL = 0;
	public final static int CANNED_JOB_TYPE_QUICK = 1;
	public final static int CANNED_JOB_TYPE_CATEGORY = 2;
	public final static int CANNED_JOB_TYPE_FROM_MPI = 3;
	public final static int CANNED_JOB_TYPE_RECENT = 4;
	/**
	 * Handled only by Add(String); Add() does nothing for this type or for any value not listed in
	 * its switch.
	 */
	public final static int CANNED_JOB_TYPE_SAME_YMM = 5;
	private OnCannedJobAddedListener listener;

	//constructor
	public CannedJob(Context ctx, String jobID, int jobType) {
		// Used for the repair-order types, so _MPIDetailID stays null here.
		_RepairOrderID = jobID;
		_CannedJobType = jobType;
		_Context = ctx;
	}

	//constructor
	public CannedJob(Context ctx, String jobID) {
		// The MPI path inserts against an order revision looked up from this ID, so _RepairOrderID
		// stays null.
		_MPIDetailID = jobID;
		_CannedJobType = CANNED_JOB_TYPE_FROM_MPI;
		_Context = ctx;
	}
	
	public interface OnCannedJobAddedListener {
		void OnCannedJobAdded();
	}

	/**
	 * The part-kit tasks call the listener without a null check, so it must be set before a
	 * selection can reach that stage.
	 */
	public void setOnCannedJobAdded(OnCannedJobAddedListener l){
		listener = l;
	}

	public void Add() {
		switch (_CannedJobType) {
		case CANNED_JOB_TYPE_ALL:
			AddCannedJob(_Context.getResources().getString(R.string.sql_select_canned_jobs_all));
			break;
		case CANNED_JOB_TYPE_QUICK:
			AddCannedJob(_Context.getResources().getString(R.string.sql_select_canned_jobs_quick));
			break;
		case CANNED_JOB_TYPE_CATEGORY:
			AddCannedJobCategory();
			break;
		case CANNED_JOB_TYPE_FROM_MPI:
			// The MPI detail ID is substituted into the query text with String.format.
			AddCannedJob(String.format(_Context.getResources().getString(R.string.sql_select_canned_jobs_from_mpi), _MPIDetailID));
			break;
		case CANNED_JOB_TYPE_RECENT:
			AddCannedJob(_Context.getResources().getString(R.string.sql_select_canned_jobs_recently_used));
			break;
		}
	}

	/**
	 * Does nothing unless the object was built with CANNED_JOB_TYPE_SAME_YMM; VehID is formatted
	 * into the query text.
	 */
	public void Add(String VehID) {
		if (_CannedJobType == CANNED_JOB_TYPE_SAME_YMM) {
			AddCannedJob(String.format(_Context.getResources().getString(R.string.sql_select_canned_jobs_by_ymm), VehID));
		}
	}

	private void AddCannedJobCategory() {
		// Both string arguments are ignored; the category query takes no parameters.
		new SetCategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}

	private void AddCannedJob(String sql) {
		// Only arg0[0] is read, and it is the full query text built by Add.
		new AddCannedJobTask().execute(sql, "");
	}

	/**
	 * jobIDList is a comma-separated ID list closed by -1, for example "12, 15, -1".
	 */
	private void AddOptionalPartKitParts(String jobIDList) {
		new AddOptionalPartKitPartsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobIDList, "");
	}

	private void AddCannedJobFromMPI() {
		// Takes no arguments; the task reads multiSelectJobs, CannedJobList and _MPIDetailID when
		// it runs.
		new AddCannedJobFromMPITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
	}

	private class Category {
		String CategoryID = "";
		String Description = "";
	}

	private class CannedJobItem {
		String Description;
		String CannedJobID;
	}

	private class PartKitItem {
		String PartKitPartsID;
		String Description;
	}

	private class SetCategoryTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			// The lists are created at the start of doInBackground, so when the query finds no
			// rows no dialog appears and nothing else happens.
			if (CategoryList != null && CategoryDescList != null){
				if (CategoryList.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
					builder.setItems(CategoryDescList.toArray(new String[CategoryDescList.size()]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The clicked index maps straight into CategoryList because both lists
							// were filled in the same order.
							new AddCannedJobCategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CategoryList.get(item).CategoryID, "");
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.setTitle("Category");
					builder.show();
				}
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				// Recreated on every run so earlier results are dropped; if reading throws
				// partway, the rows already read are kept and shown.
				CategoryList = new ArrayList<Category>();
				CategoryDescList = new ArrayList<String>();
				SQLConnection sqlTask = new SQLConnection(_Context);
				ResultSet rs = sqlTask.Fill(_Context.getResources().getString(R.string.sql_select_categories));
				while (rs.next()){
					Category c = new Category();
					c.Description = rs.getString("Description");
					c.CategoryID = rs.getString("CategoryID");
					CategoryList.add(c);
					CategoryDescList.add(rs.getString("Description"));
				}
			} catch (Exception sqle){
				Log.d("", "");
			}
			return "";
		}
	}

	private class AddCannedJobCategoryTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			if (CannedJobList != null && CannedJobDescList != null) {
				if (CannedJobList.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
					// Sized to the item count and all false, which matches the null checked-items
					// array passed to the builder.
					multiSelectJobs = new boolean[CannedJobDescList.size()];
					builder.setMultiChoiceItems(CannedJobDescList.toArray(new String[CannedJobDescList.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							multiSelectJobs[which] = isChecked;
						}
					});
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {

							if (multiSelectJobs.length > 0) {
								SQLConnection sqlTask = new SQLConnection(_Context);
								String sql = _Context.getResources().getString(R.string.sql_insert_canned_job);
								String jobIDsToAdd = "";
								for (int i = 0; i < multiSelectJobs.length; i++) {
									if (multiSelectJobs[i]) {
										// Each checked job is inserted against _RepairOrderID
										// using the index shared by multiSelectJobs and
										// CannedJobList.
										sqlTask.ExecuteAsyncDelayed(String.format(sql, _RepairOrderID, CannedJobList.get(i).CannedJobID));
										jobIDsToAdd = jobIDsToAdd + CannedJobList.get(i).CannedJobID + ", ";
									}
								}
								// With nothing checked the part-kit step is skipped, so the
								// listener is not called on this path.
								if (!jobIDsToAdd.equals("")) {
									// The -1 closes the trailing separator: checking jobs 12 and
									// 15 gives "12, 15, " and then "12, 15, -1".
									jobIDsToAdd = jobIDsToAdd + "-1";
									AddOptionalPartKitParts(jobIDsToAdd);
								}
							}
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.setTitle("Canned Job");
					builder.show();
				} else {
					// Only the category path reports an empty result; the other paths show
					// nothing.
					Toast.makeText(_Context, "No canned jobs found for this category", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				CannedJobList = new ArrayList<CannedJobItem>();
				CannedJobDescList = new ArrayList<String>();
				SQLConnection sqlTask = new SQLConnection(_Context);
				// The chosen CategoryID arrives as arg0[0] and is formatted into the category
				// query.
				ResultSet rs = sqlTask.Fill(String.format(_Context.getResources().getString(R.string.sql_select_canned_jobs_category), arg0[0]));
				while (rs.next()){
					CannedJobItem c = new CannedJobItem();
					c.Description = rs.getString("Description");
					c.CannedJobID = rs.getString("CannedJobID");
					CannedJobList.add(c);
					CannedJobDescList.add(rs.getString("Description"));
				}
			} catch (Exception sqle){
				Log.d("", "");
			}
			return "";
		}
	}

	private class AddCannedJobTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			if (CannedJobList != null && CannedJobDescList != null) {
				if (CannedJobList.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
					multiSelectJobs = new boolean[CannedJobDescList.size()];
					builder.setMultiChoiceItems(CannedJobDescList.toArray(new String[CannedJobDescList.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							multiSelectJobs[which] = isChecked;
						}
					});
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							if (multiSelectJobs.length > 0) {
								SQLConnection sqlTask = new SQLConnection(_Context);
								// For the MPI type the inserts run in AddCannedJobFromMPITask
								// against an order revision, not here against the repair order.
								if (_CannedJobType == CANNED_JOB_TYPE_FROM_MPI) {
									AddCannedJobFromMPI();
								} else {
									String sql = _Context.getResources().getString(R.string.sql_insert_canned_job);
									String jobIDsToAdd = "";
									for (int i = 0; i < multiSelectJobs.length; i++) {
										if (multiSelectJobs[i]) {
											sqlTask.ExecuteAsyncDelayed(String.format(sql, _RepairOrderID, CannedJobList.get(i).CannedJobID));
											jobIDsToAdd = jobIDsToAdd + CannedJobList.get(i).CannedJobID + ", ";
										}
									}
									if (!jobIDsToAdd.equals("")) {
										// Same closing -1 as the category path, for example "7,
										// -1" for one checked job.
										jobIDsToAdd = jobIDsToAdd + "-1";
										AddOptionalPartKitParts(jobIDsToAdd);
									}
								}
							}
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.setTitle("Canned Job");
					builder.show();
				}
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				CannedJobList = new ArrayList<CannedJobItem>();
				CannedJobDescList = new ArrayList<String>();
				SQLConnection sqlTask = new SQLConnection(_Context);
				ResultSet rs = sqlTask.Fill(arg0[0]);
				while (rs.next()){
					CannedJobItem c = new CannedJobItem();
					c.Description = rs.getString("Description");
					c.CannedJobID = rs.getString("CannedJobID");
					CannedJobList.add(c);
					CannedJobDescList.add(rs.getString("Description"));
				}
			} catch (Exception sqle){
				Log.d("", "");
			}
			return "";
		}
	}

	private class AddOptionalPartKitPartsTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			if (PartKitList != null && PartKitDescList != null) {
				if (PartKitList.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
					// Overwrites the canned-job selection; those checks are no longer needed
					// because their IDs were already passed in as jobIDList.
					multiSelectJobs = new boolean[PartKitDescList.size()];
					builder.setMultiChoiceItems(PartKitDescList.toArray(new String[PartKitDescList.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							multiSelectJobs[which] = isChecked;
						}
					});
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The insert task reads multiSelectJobs and PartKitList when it runs,
							// so these checks must stay in place until then.
							new InsertPartKitPartsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.setTitle("Select Optional Parts");
					builder.show();
				}
			}
			// Runs whether or not the dialog was shown, so the listener fires here and can fire
			// again after InsertPartKitPartsTask.
			listener.OnCannedJobAdded();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Created outside the try, so both lists are non-null even when the query throws.
			PartKitList = new ArrayList<PartKitItem>();
			PartKitDescList = new ArrayList<String>();
			try {
				SQLConnection sqlTask = new SQLConnection(_Context);
				ResultSet rs = sqlTask.Fill(String.format(_Context.getString(R.string.sql_select_canned_job_optional_partkit_parts), arg0[0]));
				while (rs.next()){
					PartKitItem item = new PartKitItem();
					item.Description = rs.getString("Description");
					item.PartKitPartsID = rs.getString("PartKitPartsID");
					PartKitList.add(item);
					PartKitDescList.add(rs.getString("Description"));
				}
			} catch (Exception ex) {
				//generic exception
			}
			return "";
		}

	}

	private class InsertPartKitPartsTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			// Empty means every checked part was inserted; one shared message is shown however
			// many inserts failed.
			if (!result.equals("")) {
				Toast.makeText(_Context, result, Toast.LENGTH_SHORT).show();
			}
			listener.OnCannedJobAdded();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String failed = "";
			try {
				if (multiSelectJobs.length > 0) {
					SQLConnection sqlTask = new SQLConnection(_Context);
					String sql = _Context.getResources().getString(R.string.sql_insert_partkit_parts);
					for (int i = 0; i < multiSelectJobs.length; i++) {
						if (multiSelectJobs[i]) {
							// Index i matches PartKitList because multiSelectJobs was sized from
							// the same part-kit dialog.
							if (!sqlTask.Execute(String.format(sql, _RepairOrderID, PartKitList.get(i).PartKitPartsID))) {
								failed = "Not all of the parts were added";
							}
						}
					}
				}
			} catch (Exception ex) {
				//generic exception
			}
			return failed;
		}

	}

	private class AddCannedJobFromMPITask extends AsyncTask<String, Void, String> {
		/**
		 * Set on the background thread and read in onPostExecute to pick the toast text.
		 */
		boolean failed = false;

		@Override
		protected void onPostExecute(String result) {
			// result is the SubEstimateNumber, which stays empty when nothing was checked, no
			// revision row came back, or the revision ID was "-1".
			if (failed){
				Toast.makeText(_Context, "Not all of the canned jobs were added to SubEstimate #" + result, Toast.LENGTH_SHORT).show();
			}
			else if (!result.equals("")){
				Toast.makeText(_Context, "Canned Job(s) added to SubEstimate #" + result, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String subEstimateNumber = "";
			try {
				if (multiSelectJobs.length > 0) {
					boolean isItemSelected = false;
					// Scans for any checked job; with none checked no query runs and an empty
					// number is returned.
					for (int i = 0; i < multiSelectJobs.length; i++) {
						if (multiSelectJobs[i]) {
							isItemSelected = true;
							break;
						}
					}
					if (isItemSelected){
						SQLConnection sqlTask = new SQLConnection(_Context);
						String sql = String.format(_Context.getString(R.string.sql_select_mpi_revision), _MPIDetailID);
						ResultSet rs = sqlTask.Fill(sql);
						// Only the first returned row is used.
						if (rs.next()){
							String orderRevisionID = rs.getString("OrderRevisionID");
							// A revision ID of "-1" skips all inserts, so the empty number leads
							// to no toast.
							if (!orderRevisionID.equals("-1")){
								subEstimateNumber = rs.getString("SubEstimateNumber");

								sql = String.format(_Context.getString(R.string.sql_insert_revision_note_from_mpi), _MPIDetailID);
								// The note insert sets the flag first; the job loop below can only
								// set it to true, so any single failure keeps it true.
								failed = !sqlTask.Execute(sql);
								String addJobSQL = _Context.getResources().getString(R.string.sql_insert_revision_canned_job);
								for (int i = 0; i < multiSelectJobs.length; i++) {
									if (multiSelectJobs[i]) {
										if (!sqlTask.Execute(String.format(addJobSQL, orderRevisionID, CannedJobList.get(i).CannedJobID))) failed = true;
									}
								}
								// Runs after the inserts even when some of them failed.
								new URLExecute(_Context).MobileAction(URLExecute.MOBILE_ACTION_NEW_REVISION_FROM_MPI);
							}
						}
					}
				}
			} catch (Exception ex) {
				//generic exception
			}
			return subEstimateNumber;
		}

	}

}

/*
 * Posts requests to a remote web service and turns its replies into small value objects handed to
 * listener callbacks. The constructor reads client id, user, password and technician id from the
 * MySettings preferences; every request builds its URL from the client id and its body from a
 * request type plus those values. Each operation is used in the same order: set its listener, then
 * call the request method, which posts through HttpHelper and, when the reply arrives, parses it
 * and calls the listener if one is set. Parse errors are caught and turn into empty or default
 * results, and the event calls judge success by a marker text in the reply.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvatro.shopmanagement.HttpHelper.OnRequestCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LPMHelper {

	/**
	 * The %s is filled with the client id by getBaseUrl.
	 */
	private static String BASE_URL = "https://www.labor-tracking.example/clients/%s/api/request.php";
	/**
	 * Positional placeholders: 1 request type, 2 user, 3 password, 4 technician id; user and
	 * password pass through HttpHelper.UrlEncode before insertion.
	 */
	private static String CREDENTIALS_PARAMETER = "type=%1$s&user=%2$s&password=%3$s&technicianid=%4$s";

	private OnCheckLoginCompleteListener listenerCheckLogin;

	private OnGetEcodesCompleteListener listenerGetEcodes;

	private OnGetWorkOrdersCompleteListener listenerGetWorkOrders;

	private OnGetEmployeeStatusCompleteListener listenerGetEmployeeStatus;

	private OnTimeClockEventCompleteListener listenerGetTimeClockEvent;

	private OnEcodeEventCompleteListener listenerEcodeEvent;

	private OnWorkOrderEventCompleteListener listenerWorkOrderEvent;

	private OnGetEmployeeKPICompleteListener listenerGetEmployeeKPI;

	/**
	 * Stay empty strings when no setting is stored; requests are still sent with those empty
	 * values.
	 */
	private String clientid = "";
	private String username = "";
	private String password = "";
	private String currentTechnicianid = "";

	private Context context;

	/**
	 * Settings are read once here, so an existing helper keeps the values it was built with; the
	 * fragment makes a new helper for each request.
	 */
	public LPMHelper(Context context) {
		this.context = context;

		SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		clientid = settings.getString("LPMClient", "");
		username = settings.getString("LPMUser", "");
		password = settings.getString("LPMPassword", "");
		currentTechnicianid = settings.getString("MobileUserEmployeeID", "");
	}

	private String getBaseUrl() {
		return String.format(BASE_URL, clientid);
	}

	/**
	 * E.g. type GetECodes gives type=GetECodes&user=…&password=…&technicianid=… with the stored
	 * values.
	 */
	private String getCredentialsParameter(String type) {
		return String.format(CREDENTIALS_PARAMETER, type, HttpHelper.UrlEncode(username), HttpHelper.UrlEncode(password), currentTechnicianid);
	}

	// Check Login

	public interface OnCheckLoginCompleteListener {
		public abstract void onCheckLoginComplete(boolean loginSuccessful);
	}

	public void checkLogin() {

		HttpHelper http = new HttpHelper(context);
		http.setRequestCompleteListener(new OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(String response) {

				// Login counts as successful when the reply contains technicianid in any letter
				// case; the reply is not parsed as JSON.
				boolean contains = response.toLowerCase().contains("technicianid");
				// The listener field is read when the reply arrives, not when the request starts;
				// with none set the result is dropped.
				if (listenerCheckLogin != null)
					listenerCheckLogin.onCheckLoginComplete(contains);
			}
		});
		http.httpPostAsync(getBaseUrl(), getCredentialsParameter("CheckLogin"), "");
	}

	public void setCheckLoginCompleteListener(OnCheckLoginCompleteListener listener) {
		listenerCheckLogin = listener;
	}

	/* Generic class to hold id/description and optional flag */
	public class LPMTuple {
		/**
		 * flag holds IsActive for ecodes and work orders.
		 */
		String id = "";
		String description = "";
		boolean flag = false;
	}

	/* Converts a list of LPMTuple's to an array of their descriptions */
	public static String[] tupleListToDescriptionArray(ArrayList<LPMTuple> tupleList) {

		// A null list gives an empty array rather than null, so AlertDialog.setItems still gets an
		// array.
		ArrayList<String> tempList = new ArrayList<String>();

		if (tupleList != null)
			for (LPMTuple tuple : tupleList)
				tempList.add(tuple.description);

		return tempList.toArray(new String[tempList.size()]);
	}

	// Get E-Codes

	public interface OnGetEcodesCompleteListener {
		public abstract void onGetEcodesComplete(ArrayList<LPMTuple> ecodes);
	}

	public void getEcodes() {
		HttpHelper http = new HttpHelper(context);
		http.setRequestCompleteListener(new OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(String response) {

				ArrayList<LPMTuple> ecodeList = new ArrayList<LPMTuple>();

				try
				{
					// Any reply that is not a JSON array, or an element missing a key, ends in the
					// catch; entries parsed before the error stay in the list.
					JSONArray jsonArray = new JSONArray(response);
					if (jsonArray.length() > 0)
					{
						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							LPMTuple ecode = new LPMTuple();
							ecode.id = jsonObject.getString("ecodeid");
							ecode.description = jsonObject.getString("description");
							// IsActive is read as a string, so only exactly "1" sets the flag.
							ecode.flag = jsonObject.getString("IsActive").equals("1");

							ecodeList.add(ecode);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// The listener always receives a list, possibly empty or partial, never null.
				if (listenerGetEcodes != null)
					listenerGetEcodes.onGetEcodesComplete(ecodeList);
			}
		});
		http.httpPostAsync(getBaseUrl(), getCredentialsParameter("GetECodes"), "");
	}

	public void setGetEcodesCompleteListener(OnGetEcodesCompleteListener listener) {
		listenerGetEcodes = listener;
	}

	// Get Work Orders

	public interface OnGetWorkOrdersCompleteListener {
		public abstract void onGetWorkOrdersComplete(ArrayList<LPMTuple> workOrders);
	}

	public void getWorkOrders() {

		HttpHelper http = new HttpHelper(context);
		http.setRequestCompleteListener(new OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(String response) {

				ArrayList<LPMTuple> workOrderList = new ArrayList<LPMTuple>();

				try
				{
					JSONArray jsonArray = new JSONArray(response);
					if (jsonArray.length() > 0)
					{
						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							// Same parsing as getEcodes, with workorderid as the id key.
							LPMTuple ecode = new LPMTuple();
							ecode.id = jsonObject.getString("workorderid");
							ecode.description = jsonObject.getString("description");
							ecode.flag = jsonObject.getString("IsActive").equals("1");

							workOrderList.add(ecode);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (listenerGetWorkOrders != null)
					listenerGetWorkOrders.onGetWorkOrdersComplete(workOrderList);
			}
		});
		http.httpPostAsync(getBaseUrl(), getCredentialsParameter("GetWorkOrders"), "");
	}

	public void setGetWorkOrdersCompleteListener(OnGetWorkOrdersCompleteListener listener) {
		listenerGetWorkOrders = listener;
	}

	// Get Employee Status

	public class EmployeeStatus {
		String status = "";
		String ecodeid = "";
		String workorderid = "";
	}

	public interface OnGetEmployeeStatusCompleteListener {
		public abstract void onGetEmployeeStatusComplete(EmployeeStatus status);
	}

	public void getEmployeeStatus() {

		HttpHelper http = new HttpHelper(context);
		http.setRequestCompleteListener(new OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(String response) {

				// Fields stay empty strings when the array is empty or parsing fails, and callers
				// read an empty status as nothing known.
				EmployeeStatus status = new EmployeeStatus();

				try
				{
					JSONArray jsonArray = new JSONArray(response);
					if (jsonArray.length() > 0)
					{
						// Only the first element is read; later elements are ignored.
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						// Fields are set in order, so if a later key is missing the earlier values
						// survive, e.g. a reply without ECodeID still delivers its status.
						status.status = jsonObject.getString("EmployeeStatus");
						status.ecodeid = jsonObject.getString("ECodeID");
						status.workorderid = jsonObject.getString("WorkOrderID");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (listenerGetEmployeeStatus != null)
					listenerGetEmployeeStatus.onGetEmployeeStatusComplete(status);
			}
		});
		http.httpPostAsync(getBaseUrl(), getCredentialsParameter("GetEmployeeStatus"), "");
	}

	public void setGetEmployeeStatusCompleteListener(OnGetEmployeeStatusCompleteListener listener) {
		listenerGetEmployeeStatus = listener;
	}

	// Time Clock Event

	public interface OnTimeClockEventCompleteListener {
		public abstract void onTimeClockEventComplete(boolean success);
	}

	public void timeClockEvent() {

		HttpHelper http = new HttpHelper(context);
		http.setRequestCompleteListener(new OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(String response) {

				// Success means this marker text appears in the reply; any other reply gives
				// false.
				boolean contains = response.contains("Clock Event Added");
				if (listenerGetTimeClockEvent != null)
					listenerGetTimeClockEvent.onTimeClockEventComplete(contains);
			}
		});
		http.httpPostAsync(getBaseUrl(), getCredentialsParameter("TimeClockEvent"), "");
	}

	public void setTimeClockEventCompleteListener(OnTimeClockEventCompleteListener listener) {
		listenerGetTimeClockEvent = listener;
	}

	// Ecode Event

	public interface OnEcodeEventCompleteListener {
		public abstract void onEcodeEventComplete(boolean success);
	}

	public void ecodeEvent(String ecodeid) {

		HttpHelper http = new HttpHelper(context);
		http.setRequestCompleteListener(new OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(String response) {

				// The ecode event checks its own marker text, ECODE found.
				boolean contains = response.contains("ECODE found");
				if (listenerEcodeEvent != null)
					listenerEcodeEvent.onEcodeEventComplete(contains);
			}
		});
		// The id is appended after the credential fields as one more form field.
		http.httpPostAsync(getBaseUrl(), getCredentialsParameter("EcodeEvent") + "&ecodeid=" + ecodeid, "");
	}

	public void setEcodeEventCompleteListener(OnEcodeEventCompleteListener listener) {
		listenerEcodeEvent = listener;
	}

	// Work Order Event

	public interface OnWorkOrderEventCompleteListener {
		public abstract void onWorkOrderEventComplete(boolean success);
	}

	public void workOrderEvent(String workorderid) {

		HttpHelper http = new HttpHelper(context);
		http.setRequestCompleteListener(new OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(String response) {

				boolean contains = response.contains("Work Order Event Added");
				if (listenerWorkOrderEvent != null)
					listenerWorkOrderEvent.onWorkOrderEventComplete(contains);
			}
		});
		http.httpPostAsync(getBaseUrl(), getCredentialsParameter("WorkOrderEvent") + "&workorderid=" + workorderid, "");
	}

	public void setWorkOrderEventCompleteListener(OnWorkOrderEventCompleteListener listener) {
		listenerWorkOrderEvent = listener;
	}

	// Get Employee KPI
	
	public class EmployeeKPI {
		double actualHoursWTD = 0.0;
		double billedHoursWTD = 0.0;
		double billedHoursGoal = 0.0;
		double clockHoursWTD = 0.0;
	}

	public interface OnGetEmployeeKPICompleteListener {
		public abstract void onGetEmployeeKPIComplete(EmployeeKPI kpi);
	}

	public void getEmployeeKPI() {

		HttpHelper http = new HttpHelper(context);
		http.setRequestCompleteListener(new OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(String response) {

				// All four values stay 0.0 when the reply is empty or cannot be parsed.
				EmployeeKPI kpi = new EmployeeKPI();

				try
				{
					JSONArray jsonArray = new JSONArray(response);
					if (jsonArray.length() > 0)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						// getDouble also accepts numeric strings; a missing key stops parsing,
						// leaving it and the fields after it at 0.0.
						kpi.actualHoursWTD = jsonObject.getDouble("ActualHoursWTD");
						kpi.billedHoursWTD = jsonObject.getDouble("BilledHoursWTD");
						kpi.billedHoursGoal = jsonObject.getDouble("BilledHoursGoal");
						kpi.clockHoursWTD = jsonObject.getDouble("ClockHoursWTD");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (listenerGetEmployeeKPI != null)
					listenerGetEmployeeKPI.onGetEmployeeKPIComplete(kpi);
			}
		});
		http.httpPostAsync(getBaseUrl(), getCredentialsParameter("GetEmployeeKPI"), "");
	}

	public void setGetEmployeeKPICompleteListener(OnGetEmployeeKPICompleteListener listener) {
		listenerGetEmployeeKPI = listener;
	}

}

/*
 * Builds a JSON report of one inspection from the database, uploads it, and turns the returned
 * identifier into a shortened viewer link that is shared in one of six ways chosen by a share-type
 * code. UploadMPI shows a non-cancelable progress dialog and starts UploadTask. Its background
 * step calls getUploadData, posts the JSON, records the identifier and a work-order note, and for
 * email or text sharing fills a message template. onPostExecute then dismisses the dialog and
 * launches the matching share action on the UI thread. ShareType and CustomerEmailAddress are
 * instance fields used by both steps.
 */
package com.norvatro.shopmanagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.sql.ResultSet;

public class MPIXML {
    /**
     * Filled in doInBackground for email sharing and read in onPostExecute, and AsyncTask makes
     * the background write visible there. It stays empty if no address row is found.
     */
    private String CustomerEmailAddress = "";
    private Context context;
    private String MPIID;
    private Dialog UploadDialog;
    /**
     * Code of the chosen share action. Each UploadMPI call overwrites it, and both task steps read
     * it.
     */
    private String ShareType = MPIXML.MPI_SHARETYPE_CHOOSER;

    /**
     * Share-type codes are compared as strings with equals. A code outside these six still uploads
     * and adds the note, but onPostExecute does nothing with the result.
     */
    public static final String MPI_SHARETYPE_CHOOSER = "0";
    public static final String MPI_SHARETYPE_MESSAGE_MANAGER = "1";
    public static final String MPI_SHARETYPE_EMAIL = "2";
    public static final String MPI_SHARETYPE_BROWSER = "3";
    public static final String MPI_SHARETYPE_TEAMCHAT = "4";
    public static final String MPI_SHARETYPE_NOTE_ONLY = "5";

    /**
     * MPIXML is the class that processes the creation and uploading of MPI information
     * @param context is the current context (use activity)
     * @param id of the MPI to process
     */
    public MPIXML(Context context, String id)
    {
        this.context = context;
        MPIID = id;
    }

    /**
     * Doubles single quotes so the value can be placed inside a quoted SQL string literal
     */
    private static String escapeSqlString(String value) {
        // A null value passes through as null. For example, O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Generate the information needed for the upload
     * @return a string with the inspection information represented as json
     */
    public String getUploadData(){
        // create an inspection object to store the intermediate
        // values from the database
        Inspection inspection = new Inspection();
        ResultSet rsMPIHeader;
        ResultSet rsMPIDetails;
        SQLConnection conn = new SQLConnection(context);
        String sql;

        // The MPIID is formatted into the query text as given. In this class, only text values
        // coming back from the server go through escapeSqlString.
        sql = String.format(context.getResources().getString(R.string.sql_select_mpi_header_upload),MPIID);
        rsMPIHeader = conn.Fill(sql);
        try {
            // Only the first header row is used. With no row, the Inspection keeps its default
            // field values and is still serialized. Any exception stops the filling here and is
            // swallowed, so the JSON may carry a partly filled header.
            if (rsMPIHeader.next()){
                inspection.mPIID = rsMPIHeader.getInt("MPIID");
                inspection.title = SQLHelper.tryGetString(rsMPIHeader, "ReportTitle");
                inspection.odometer = SQLHelper.tryGetInt(rsMPIHeader, "Odometer");
                inspection.dateTimeStamp = SQLHelper.tryGetString(rsMPIHeader, "DateTimeStamp", "1900-01-01");
                inspection.customer.customerID = SQLHelper.tryGetString(rsMPIHeader,"CustID");
                inspection.customer.firstName = SQLHelper.tryGetString(rsMPIHeader,"CustomerFirstName");
                inspection.customer.lastName = SQLHelper.tryGetString(rsMPIHeader,"CustomerLastName");
                inspection.customer.company = SQLHelper.tryGetString(rsMPIHeader, "CustomerCompany");
                inspection.vehicle.vehicleID = SQLHelper.tryGetString(rsMPIHeader,"VehicleID");
                inspection.vehicle.year = SQLHelper.tryGetString(rsMPIHeader,"VehicleYear");
                inspection.vehicle.make = SQLHelper.tryGetString(rsMPIHeader,"VehicleMake");
                inspection.vehicle.model = SQLHelper.tryGetString(rsMPIHeader,"VehicleModel");
                inspection.vehicle.vIN = SQLHelper.tryGetString(rsMPIHeader,"VIN");
                inspection.vehicle.license = SQLHelper.tryGetString(rsMPIHeader,"License");
                inspection.workOrder.workOrderID = SQLHelper.tryGetString(rsMPIHeader,"RepairOrderID");
                inspection.technician.employeeID = SQLHelper.tryGetString(rsMPIHeader,"TechnicianId");
                inspection.technician.name = SQLHelper.tryGetString(rsMPIHeader,"Technician");
                inspection.serviceWriter.employeeID = SQLHelper.tryGetString(rsMPIHeader,"ServiceWriterId");
                inspection.serviceWriter.name = SQLHelper.tryGetString(rsMPIHeader,"ServiceWriter");
            }

        } catch (Exception e) {

        }
        // get the MPI details
        sql = String.format(context.getResources().getString(R.string.sql_select_mpi_details_upload), MPIID);
        rsMPIDetails = conn.Fill(sql);
        try {
            // Each detail row becomes one inspection point, in query order. An exception ends the
            // loop and keeps the points added so far.
            while (rsMPIDetails.next()){
                Inspection.InspectionPoint point = new Inspection.InspectionPoint();
                point.mPIID = SQLHelper.tryGetInt(rsMPIDetails,"MPIID");
                point.mPIDetailID = SQLHelper.tryGetInt(rsMPIDetails,"MPIDetailID");
                point.description = SQLHelper.tryGetString(rsMPIDetails,"Description");
                point.category = SQLHelper.tryGetString(rsMPIDetails,"Category");
                point.monthInterval = SQLHelper.tryGetInt(rsMPIDetails,"MonthInterval");
                point.mileInterval = SQLHelper.tryGetInt(rsMPIDetails,"MileInterval");
                point.sequence = SQLHelper.tryGetInt(rsMPIDetails,"SequenceNo");
                point.groupName = SQLHelper.tryGetString(rsMPIDetails,"GroupName");
                point.recommendText = SQLHelper.tryGetString(rsMPIDetails,"RecommendText");
                point.note = SQLHelper.tryGetString(rsMPIDetails,"Note");
                point.decision = SQLHelper.tryGetInt(rsMPIDetails,"Decision");
                point.lastMiles = SQLHelper.tryGetInt(rsMPIDetails,"LastMiles");
                point.lastDate = SQLHelper.tryGetString(rsMPIDetails,"LastDate","1900-01-01");
                point.milesPercent = SQLHelper.tryGetInt(rsMPIDetails,"MilesPercent");
                point.datePercent = SQLHelper.tryGetInt(rsMPIDetails,"DatePercent");
                point.finalPercent = SQLHelper.tryGetInt(rsMPIDetails,"FinalPercent");
                point.calculatedDecision = SQLHelper.tryGetInt(rsMPIDetails,"CalculatedDecision");

                inspection.inspectionPoints.add(point);
            }

        } catch (Exception e) {

        }

        // generate the json string from the inspection object
        Gson gson = new Gson();
        // Gson builds the JSON from the Inspection object, including the collected inspection
        // points.
        String json = gson.toJson(inspection);

        return json;
    }

    /**
     * UploadMPI will initiate the upload of the MPI information
     */
    public void UploadMPI(String shareType){

        ShareType = shareType;
        UploadDialog = new Dialog(context, R.style.AppDialogTheme);
        UploadDialog.setTitle(context.getResources().getString(R.string.app_name));
        UploadDialog.setContentView(R.layout.dialog_download);
        TextView status = (TextView)UploadDialog.findViewById(R.id.TitleTextView);
        status.setText("Generating Report...");
        // Not cancelable, so the user cannot close it; only onPostExecute dismisses it.
        UploadDialog.setCancelable(false);
        UploadDialog.show();
        UploadTask task = new UploadTask();
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor. doInBackground reads the ShareType field
        // rather than these parameters.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ShareType, "");
    }

    /**
     * UploadTask will run the upload process asynchronously on its own thread
     * so it doesn't bog down the user interface
     */
    private class UploadTask extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... arg0) {

            // onPostExecute treats an empty result as failure. The value is replaced step by step
            // with the server identifier, then the short link, then the filled message for email
            // or text sharing. Any exception leaves whatever was last assigned.
            String result = "";

            try {

                String data = getUploadData();

                HttpHelper http = new HttpHelper(context);
                result = http.httpPost(String.format("https://api.example/api/api.aspx?request=inspectionupload&productkey=%1$s", App.productKey), data, "");

                // if we have a valid result, store the unique identifier for the inspection
                String sql;
                // An empty response skips every later step and is returned as the failure signal.
                if (!result.equals("")) {
                    // if there is a valid result, update the uniqueidentifier in the mpi table
                    SQLHelper hlp = new SQLHelper(context);
                    // The server's reply is stored as the inspection's unique identifier first, so
                    // the record stays linked even if a later step throws.
                    sql = String.format(context.getResources().getString(R.string.sql_update_mpi_mpiunique),MPIID,escapeSqlString(result));
                    hlp.execute(sql);

                    final String url = "https://inspections.example/inspection.aspx?inspectionid=" + result;
                    // generate a short url
                    String shortUrl = url;
                    try {
                        SQLConnection themeQuery = new SQLConnection(context);
                        String themeSql = String.format(context.getString(R.string.sql_select_shared_settings),"BOT.Mobile.MPI.");
                        ResultSet rs = themeQuery.Fill(themeSql);
                        // Each settings row whose key matches one of three names appends a query
                        // parameter. For example, a theme name row with value dark adds &t=dark.
                        // Rows are appended in query order, and a failing query keeps whatever was
                        // appended before it.
                        while (rs.next()) {
                            if (rs.getString("key").equals("BOT.Mobile.MPI.Theme.Name")) {
                                shortUrl += "&t=" + rs.getString("value");
                            } else if (rs.getString("key").equals("BOT.Mobile.MPI.Theme.SortOrder")) {
                                shortUrl += "&sb=" + rs.getString("value");
                            } else if (rs.getString("key").equals("BOT.Mobile.MPI.Branding")) {
                                shortUrl += "&b=" + rs.getString("value");
                            }
                        }
                    } catch (Exception e) {

                    }

                    // From here on, result holds the shortened link. If the shortener returns an
                    // empty string, the work-order note is skipped.
                    result = new UrlShortener(UrlShortener.ShortenType.BOLTON).shorten(shortUrl);

                    SQLConnection conn = new SQLConnection(context);


                    // Browser and team chat shares skip the note. Chooser, text, email, note-only
                    // and any other code add it, which is why note-only needs only a toast in
                    // onPostExecute.
                    if (!result.equals("") && !ShareType.equals(MPI_SHARETYPE_BROWSER) && !ShareType.equals(MPI_SHARETYPE_TEAMCHAT)) {
                        // add note to workorder
                        sql = String.format(context.getResources().getString(R.string.sql_insert_note_for_mpi),
                                MPIID, escapeSqlString(result));
                        conn.Execute(sql);
                    }

                    if (ShareType.equals(MPI_SHARETYPE_EMAIL)) {
                        // get the email address to send to
                        sql = String.format(context.getString(R.string.sql_select_mpi_emailaddress), MPIID);
                        ResultSet rs = conn.Fill(sql);
                        // Only the first address row is used.
                        if (rs.next()) {
                            CustomerEmailAddress = rs.getString("EmailAddress");
                        }
                        // get the MPI email message template
                        sql = String.format(context.getString(R.string.sql_select_shared_settings), "BOT.Mobile.MPI.EmailTemplate");
                        ResultSet rsTemplate = conn.Fill(sql);
                        // If the template or header row is missing, the method falls through and
                        // returns the short link instead of a message. Each placeholder is
                        // replaced everywhere it occurs. For example, [VEHICLE] becomes the
                        // trimmed year, make and model joined by single spaces.
                        if (rsTemplate.next()) {
                            String message = rsTemplate.getString("value");
                            // get the mpi header to construct the message
                            sql = String.format(context.getString(R.string.sql_select_mpi_header), MPIID);
                            ResultSet rsHeader = conn.Fill(sql);
                            if (rsHeader.next()) {
                                // replace the place holders with actual info
                                message = message.replace("[URL]", result);
                                message = message.replace("[TITLE]", rsHeader.getString("ReportTitle"));
                                message = message.replace("[CUSTOMER]", rsHeader.getString("FirstName"));
                                message = message.replace("[VEHICLE]", rsHeader.getString("Year").trim() + " " + rsHeader.getString("Make").trim() + " " + rsHeader.getString("Model").trim());
                                message = message.replace("[ORDERNUMBER]", rsHeader.getString("OrderNumber"));
                                return message;
                            }
                        }
                    }
                    else if(ShareType.equals(MPI_SHARETYPE_MESSAGE_MANAGER)){
                        sql = String.format(context.getString(R.string.sql_select_shared_settings),"BOT.Mobile.MPI.TextTemplate");
                        ResultSet rsTemplate = conn.Fill(sql);
                        if(rsTemplate.next()) {
                            String message = rsTemplate.getString("value");
                            // get the mpi header to construct the message
                            sql = String.format(context.getString(R.string.sql_select_mpi_header),MPIID);
                            ResultSet rsHeader = conn.Fill(sql);
                            if(rsHeader.next()) {
                                // replace the place holders with actual info
                                message = message.replace("[URL]", result);
                                message = message.replace("[TITLE]", rsHeader.getString("ReportTitle"));
                                message = message.replace("[CUSTOMER]", rsHeader.getString("FirstName"));
                                message = message.replace("[VEHICLE]", rsHeader.getString("Year").trim() + " " + rsHeader.getString("Make").trim() + " " + rsHeader.getString("Model").trim());
                                message = message.replace("[ORDERNUMBER]", rsHeader.getString("OrderNumber"));
                                return message;
                            }
                        }
                    }
				}
			} catch (Exception e) {
				e.getCause();
			}

            return result;
        }

        @Override
        protected void onPostExecute(String text) {
            // Runs on the UI thread after doInBackground, so the progress dialog is closed before
            // any share screen opens.
            UploadDialog.dismiss();
            if(!text.equals("")) {
                // For the chooser, text is the short link.
                if (ShareType.equals(MPI_SHARETYPE_CHOOSER)) {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Your AutoInsight Inspection");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    context.startActivity(Intent.createChooser(shareIntent, "Share via"));
                } else if(ShareType.equals(MPI_SHARETYPE_MESSAGE_MANAGER)){
                    Bundle bundle = new Bundle();
                    bundle.putString("MPIID",MPIID);
                    bundle.putString("MessageText",text);
                    // The text screen receives the MPIID and the filled message, or the short link
                    // if no template or header row was found.
                    Intent intent = new Intent(context, TextMessageActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);

                }else if (ShareType.equals(MPI_SHARETYPE_EMAIL)) {
                    // ACTION_SENDTO with a mailto: URI limits the choice to email apps. The
                    // recipient was looked up in the background step.
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{CustomerEmailAddress});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Your AutoInsight Inspection");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                    context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }else if (ShareType.equals(MPI_SHARETYPE_BROWSER)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // For browser sharing, text is the short link itself.
                    intent.setData(Uri.parse(text));
                    context.startActivity(intent);
                }else if(ShareType.equals(MPI_SHARETYPE_NOTE_ONLY)){
                    Toast.makeText(context,"The inspection link was sent to the work order as a note.", Toast.LENGTH_LONG).show();
                }else if (ShareType.equals(MPI_SHARETYPE_TEAMCHAT)){
                    SQLConnection conn = new SQLConnection(context);
                    SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                    // The link is posted to team chat tagged with the stored mobile user's
                    // employee ID, or -1 when none is saved. The insert is handed to ExecuteAsync.
                    String sql = String.format(context.getString(R.string.sql_insert_team_chat_mpi_url),MPIID,escapeSqlString(text),settings.getString("MobileUserEmployeeID","-1"));
                    conn.ExecuteAsync(sql);
                    Toast.makeText(context,"The inspection link was sent to team chat.",Toast.LENGTH_LONG).show();
                }
            }else{
                // error in the upload/url Shortener
                Toast.makeText(context,"Report generation failed, please try again..",Toast.LENGTH_LONG).show();
            }
        }
    }
}

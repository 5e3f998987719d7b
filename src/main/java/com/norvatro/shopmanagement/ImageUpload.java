/*
 * Sends one Base64 image to the shop server in the background and records the id the server
 * returns. ExecuteUpload can show a non-cancelable dialog, then starts ExecuteUploadTask. The task
 * looks up the shop phone, posts an XML body and writes the returned id into the image table
 * chosen by the type. onPostExecute closes the dialog and hands the id, empty on any early exit,
 * to the OnUploadCompleteListener.
 */
package com.norvatro.shopmanagement;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import java.net.URL;
import java.sql.ResultSet;

public class ImageUpload {

    private String ImageData;
    private int ImageType;
    private int ItemID;
    private String LocalID;
    private Context context;
    private Dialog UploadDialog;

    private OnUploadCompleteListener listener;

    public ImageUpload(Context context, int linkingID, int Type, String Data) {
        this.context = context;
        this.ItemID = linkingID;
        this.ImageType = Type;
        this.ImageData = Data;
    }

    // Begins the Upload Process
    public void ExecuteUpload(boolean showProgressDialog) {

        if (showProgressDialog) {
            UploadDialog = new Dialog(context, R.style.AppDialogTheme);
            UploadDialog.setTitle(context.getResources().getString(R.string.app_name));
            UploadDialog.setContentView(R.layout.dialog_download);
            TextView txtTitle = (TextView) UploadDialog.findViewById(R.id.TitleTextView);
            txtTitle.setText("Saving...");

            UploadDialog.setCancelable(false);
            UploadDialog.show();
        }

        ExecuteUploadTask e = new ExecuteUploadTask();
        // The two string arguments are never read by doInBackground.
        e.execute("", "");
    }

    public void setOnUploadCompleteListener(OnUploadCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnUploadCompleteListener {
        void onUploadComplete(String ImageUnique);
    }

    private class ExecuteUploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Stays empty unless the server returns an id, so an empty string reaches the listener
            // whenever the task stops early.
            String NewGuid = "";
            try {
                String ShopPhone = "";
                SQLConnection sql = new SQLConnection(context);
                // Get the shop phone number
                ResultSet results;
                String SQLText;

                results = sql.Fill(context.getResources().getString(
                        R.string.sql_select_shop_phone));
                if (results.next()) {
                    ShopPhone = results.getString("Phone");
                }
                // Only digits are kept, e.g. "(555) 123-4567" becomes "5551234567"; with no row
                // returned the phone stays empty and the task exits below.
                ShopPhone = ShopPhone.replaceAll("\\D+", "");

                // Exit this task if there is no shop phone number
                if (ShopPhone.equals("")) {
                    return NewGuid;
                }
                ShopPhone = "<shopphone>" + ShopPhone + "</shopphone>";
                String ItemID = "<itemid>" + String.valueOf(ImageUpload.this.ItemID) + "</itemid>";
                String ImgType = "<type>" + String.valueOf(ImageUpload.this.ImageType) + "</type>";
                // The image text goes into the XML without escaping; Base64 output holds no
                // XML-special characters.
                String Image = "<image>" + ImageUpload.this.ImageData + "</image>";
                String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + ShopPhone + ItemID + ImgType + Image + "<imagetype>JPG</imagetype></root>";
                XMLUpload xupload = new XMLUpload();
                URL url = new URL("https://shop-api.example/api/api.aspx?request=imageupload");
                // The value PerformUpload returns is taken as the new image unique id.
                NewGuid = xupload.PerformUpload(url, xmlString);

                // Only update if we have a new unique id
                if (!NewGuid.equals("")) {
                    // Store the newly generated unique id on the local image row
                    SQLText = "";

                    // Line item and MPI rows are only updated where ImageUnique is still null,
                    // while employee and vehicle rows are overwritten for that id. Other types
                    // leave SQLText empty, so nothing is written.
                    switch (ImageUpload.this.ImageType) {
                        case CaptureImage.IMAGE_TYPE_LINEITEM:
                            SQLText = "UPDATE  BOT_Mobile_LineItemImage SET ImageUnique = '%1$s' WHERE ImageUnique is null AND LineItemID = %2$s";
                            break;
                        case CaptureImage.IMAGE_TYPE_MPIITEM:
                            SQLText = "UPDATE  BOT_Mobile_MPIImage SET ImageUnique = '%1$s' WHERE ImageUnique is null AND MPIDetailID = %2$s";
                            break;
                        case CaptureImage.IMAGE_TYPE_EMPLOYEE:
                            SQLText = "UPDATE  BOT_Mobile_EmployeeImage SET ImageUnique = '%1$s' WHERE   EmployeeID = %2$s";
                            break;
                        case CaptureImage.IMAGE_TYPE_VEHICLE:
                            SQLText = "UPDATE  BOT_Mobile_VehicleImage SET ImageUnique = '%1$s' WHERE VehicleID = %2$s";
                            break;
                    }

                    if (!SQLText.equals("")) {
                        // Write the new unique id into the matching image table
                        SQLText = String.format(SQLText, NewGuid.replace("'", "''"),
                                String.valueOf(ImageUpload.this.ItemID));
                        sql.Execute(SQLText);
                    }
                }
            } catch (Exception ex) {
                //do nothing
            }
            // After an exception this still returns the id if the upload had already succeeded
            // before the failing step.
            return NewGuid;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; UploadDialog is only set when ExecuteUpload was asked to
            // show progress.
            if (UploadDialog != null) {
                UploadDialog.dismiss();
            }
            if (listener != null) {
                listener.onUploadComplete(result);
            }
        }
    }

}

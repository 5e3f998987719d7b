/*
 * Shows a screen for writing and sending a text message to a customer. onCreate reads several IDs
 * and an optional message from the intent extras, pre-fills the body and starts a background
 * lookup of a phone number. That lookup may also set CustID, which tapping the phone field then
 * uses to offer a picker of the customer's ten-digit numbers. The send button checks that both
 * fields are filled, then SendSMSTask calls the SMS web endpoint, inserts a row into the text
 * transaction table and logs a mobile action on success.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class TextMessageActivity extends Activity {
    private EditText TextMessagePhoneEditText;
    private EditText TextMessageBodyEditText;
    private ImageButton TextMessageSendButton;
    private Activity activity;
    /**
     * The ID fields start as "" but onCreate overwrites them with extras that may be null, which
     * is why every check tests for both null and empty.
     */
    private String CustID = "";
    private String VehicleID = "";
    /**
     * MessageText and PhoneNum are shared between ButtonClick, SendSMS and SendSMSTask, which
     * reads them on its background thread.
     */
    private String MessageText = "";
    private String PhoneNum = "";
    private String MPIID = "";
    private String LineItemID = "";
    private String MPIDetailID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_message);
        activity = this;
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(this.findViewById(android.R.id.content), typeface);

        Bundle bundle = getIntent().getExtras();
        CustID = bundle.getString("CustID");
        VehicleID = bundle.getString("VehicleID");
        MessageText = bundle.getString("MessageText");
        MPIID = bundle.getString("MPIID");
        LineItemID = bundle.getString("LineItemID");
        MPIDetailID = bundle.getString("MPIDetailID");

        TextMessagePhoneEditText = (EditText) findViewById(R.id.TextMessagePhoneEditText);
        TextMessageBodyEditText = (EditText) findViewById(R.id.TextMessageBodyEditText);
        TextMessageSendButton = (ImageButton) findViewById(R.id.TextMessageSendImageButton);
        TextMessageSendButton.setOnClickListener(new ButtonClick());

        // The body is pre-filled only when a non-empty message was passed in; otherwise the
        // layout's own text stays.
        if (MessageText != null && !MessageText.equals("")) {
            TextMessageBodyEditText.setText(MessageText);
        }

        // Runs before the click listener is set on the phone field, so the field can be filled
        // before the user picks a number.
        GetSMSPhoneNumber();

        TextMessagePhoneEditText.setOnClickListener(new EditTextClick());
    }

    private void getPhoneNumbers() {
        // Does nothing when CustID is empty; GetSMSPhoneNumberTask may have filled CustID from its
        // query result by the time this runs.
        if (!(CustID == null || CustID.equals(""))) {
            SQLHelper sqlHelper = new SQLHelper(activity);
            sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                @Override
                public void onQueryComplete(CDataRowSet results) {
                    // The two lists grow together, so the dialog item index picks the stripped
                    // number at the same index in phoneList.
                    final ArrayList<String> phoneList = new ArrayList<>();
                    ArrayList<String> phoneListAndDesc = new ArrayList<>();

                    try {
                        while (results.next()) {
                            // A row is kept only when its number, after Utilities.stripNonNumeric,
                            // has exactly 10 characters; the label shows the raw number with its
                            // description, while the stored value is the stripped one.
                            if (Utilities.stripNonNumeric(results.getString("PhoneNumber")).length() == 10) {
                                phoneList.add(Utilities.stripNonNumeric(results.getString("PhoneNumber")));
                                phoneListAndDesc.add(results.getString("PhoneDescription") + " - " + results.getString("PhoneNumber"));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // When no row qualifies, no dialog is shown and the field keeps its text.
                    if (phoneList.size() > 0) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                        String[] phoneNumbers = new String[phoneListAndDesc.size()];
                        phoneListAndDesc.toArray(phoneNumbers);

                        alertDialogBuilder
                                .setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        TextMessagePhoneEditText.setText(phoneList.get(item));
                                        dialog.dismiss();
                                    }
                                });

                        alertDialogBuilder.setNegativeButton("Cancel", null);
                        alertDialogBuilder.setTitle("Change Phone Number");

                        alertDialogBuilder.show();
                    }
                }
            });

            String query = String.format(getString(R.string.sql_select_customer_phones), CustID);
            sqlHelper.fill(query);
        }
    }

    private void GetSMSPhoneNumber() {
        GetSMSPhoneNumberTask phoneNumberTask = new GetSMSPhoneNumberTask();
        // Runs on the thread pool rather than the default serial executor, so the lookup is not
        // queued behind other AsyncTasks.
        phoneNumberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", ""});
    }

    private void SendSMS() {
        // Overwrites the raw text ButtonClick stored with the digits only, which is what the
        // endpoint receives as To.
        PhoneNum = Utilities.stripNonNumeric(TextMessagePhoneEditText.getText().toString());
        MessageText = TextMessageBodyEditText.getText().toString();

        SendSMSTask sendSMSTask = new SendSMSTask();
        // The string arguments are unused; the task reads the phone and message from the fields.
        sendSMSTask.execute(new String[]{"", ""});
    }

    private class SendSMSTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            //Send the text message request
            try {
                // Only the message body is URL-encoded as UTF-8. The first response line is read
                // and discarded, so only an exception, not the response content, marks a failure.
                String urlStr = "https://sms.example/sms.aspx?ShopPhone=" + Utilities.GetShopPhone(activity) + "&Address=" + Utilities.getDeviceID(activity, true) + "&To=" + PhoneNum + "&Body=" + URLEncoder.encode(MessageText, "UTF-8");
                URL url = new URL(urlStr);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                in.readLine();
                in.close();

                //Record the sent message in BOT.dbo.BOT_Text_Transaction
                String ins_sql = " INSERT INTO  BOT.dbo.BOT_Text_Transaction (LocationID, PhoneNum, TextMessage, TimeSent, Direction, msgGUID) SELECT {LocationID}, '" + PhoneNum.replace("'", "''") + "', '" + MessageText.replace("'", "''") + "', getdate(), 'OUT', ''";
                SQLConnection sql = new SQLConnection(activity);
                sql.Execute(ins_sql);

            } catch (Exception ex) {
                // null tells onPostExecute the send failed; an error in the insert also lands
                // here, so a message that went out but was not recorded is reported as not sent.
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(activity, "The text message could not be sent", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(activity, "Text message sent", Toast.LENGTH_SHORT).show();

            //log text message sent
            URLExecute execute = new URLExecute(activity);
            // The mobile action is logged only when doInBackground returned "".
            execute.MobileAction(URLExecute.MOBILE_ACTION_NEW_TEXT_MESSAGE);
        }
    }

    private class GetSMSPhoneNumberTask extends AsyncTask<String, Void, String> {
        /**
         * Starts as "" so that when no ID is set or no row matches, onPostExecute receives "" and
         * shows the not-found toast.
         */
        String parseResult = "";

        @Override
        protected String doInBackground(String... urls) {

            try {
                String query = "";

                // The first non-empty ID wins, in the order CustID, VehicleID, MPIID, LineItemID,
                // MPIDetailID; each picks its own query template from string resources.
                if (!(CustID == null || CustID.equals(""))) {
                    query = String.format(getResources().getString(R.string.sql_select_text_phone_by_custid), CustID);
                } else if (!(VehicleID == null || VehicleID.equals(""))) {
                    query = String.format(getResources().getString(R.string.sql_select_text_phone_by_vehicleid), VehicleID);
                } else if (!(MPIID == null || MPIID.equals(""))) {
                    query = String.format(getResources().getString(R.string.sql_select_text_phone_by_mpiid), MPIID);
                } else if (!(LineItemID == null || LineItemID.equals(""))) {
                    query = String.format(getResources().getString(R.string.sql_select_text_phone_by_lineitemid), LineItemID);
                } else if (!(MPIDetailID == null || MPIDetailID.equals(""))) {
                    query = String.format(getResources().getString(R.string.sql_select_text_phone_by_mpidetailid), MPIDetailID);
                }

                SQLConnection connection = new SQLConnection(activity);
                ResultSet rs;
                // With every ID empty no query runs and the result stays "".
                if (!query.equals("")) {
                    rs = connection.Fill(query);

                    if (rs.next()) {
                        parseResult = rs.getString("PhoneNum");
                        // CustID is replaced from the matched row, so the phone picker can list a
                        // customer's numbers even when the screen was opened by vehicle or
                        // work-order ID.
                        CustID = rs.getString("CustID");
                    }
                }

            } catch (Exception ex) {
                Log.d("", "");
            }

            return parseResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // A found number fills the phone field and moves focus to the body for typing.
            if (!result.equals("")) {
                TextMessagePhoneEditText.setText(result);
                TextMessageBodyEditText.requestFocus();
            } else {
                Toast.makeText(activity, "A text message number was not found for this customer..", Toast.LENGTH_LONG).show();
            }
        }
    }

    class EditTextClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view == TextMessagePhoneEditText) {
                getPhoneNumbers();
            }
        }
    }

    class ButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view == TextMessageSendButton) {
                // The empty check sees the raw field text; stripping to digits happens later in
                // SendSMS.
                PhoneNum = TextMessagePhoneEditText.getText().toString();
                MessageText = TextMessageBodyEditText.getText().toString();
                if (PhoneNum.equals("") || MessageText.equals("")) {
                    Toast.makeText(activity, "Please fill out all of the fields...", Toast.LENGTH_SHORT).show();
                } else {
                    SendSMS();
                    // The screen closes right after the send task starts; its result toast appears
                    // later from onPostExecute.
                    onBackPressed();
                }
            }
        }
    }


}

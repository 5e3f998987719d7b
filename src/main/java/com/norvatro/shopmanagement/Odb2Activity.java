/*
 * Handles a report shared into the app through a send intent and attaches it to a repair order.
 * The shop name and phone are queried first, and the intent is classified only inside that query's
 * callback. An HTML report gets the shop details substituted in, and its VIN is extracted and
 * shown. Save then looks up the repair order by that VIN, uploads the HTML and stores a note
 * linking to it. A PDF report is read and Base64-encoded, the user picks a work order, and the PDF
 * is uploaded and displayed; Save stores a note with the PDF URL. Unrecognised intents close the
 * screen.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatro.shopmanagement.Barcode.ProductLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class Odb2Activity extends Activity {
	/**
	 * NONE means the intent matched neither rule in getShareType. The value is chosen once per
	 * launch, and save dispatches on it later.
	 */
	private enum ShareType {NONE, OBDLINK, LAUNCHTECH};
	
	/**
	 * Every field starts as "" so the equals("") checks and String.replace calls work before any
	 * data arrives. repairOrderId is set either by the work order picker or by the VIN lookup.
	 */
	private String shopName = "", shopPhone = "", pdfUrl = "", vin = "", htmlData = "", repairOrderId = "";
	private Activity activity;
	private Button SaveButton;
	private WebView ContentWebView;
	private TextView vinTextView;
	private ShareType shareType = ShareType.NONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_odb2);
		activity = this;
		Utilities.applyFonts(this, findViewById(android.R.id.content));
		
		SaveButton = (Button)findViewById(R.id.SaveButton);
		ContentWebView = (WebView)findViewById(R.id.ContentWebView);
		vinTextView =  (TextView)findViewById(R.id.VINTextView);
		SQLHelper sqlW = new SQLHelper(activity);
		// Intent handling waits in this callback so that shopName and shopPhone are filled before
		// handleODBLinkIntent puts them into the HTML.
		sqlW.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			@Override
			public void onQueryComplete(CDataRowSet cds) {
				// Read errors are swallowed, and so is an empty result. Either way the name and
				// phone stay "", so the branding text is replaced with nothing.
				try {
					if (cds.next()) {
						shopName=cds.getString("ShopName"); 
						shopPhone=cds.getString("Phone");
					}
				} catch (Exception e) {}
				
				final Intent intent = getIntent(); // get the intent we just came from
				shareType = getShareType(intent);
				
				switch(shareType){
					case OBDLINK: {
						ProductLog.log(activity, ProductLog.LOG_ODB2);
						handleODBLinkIntent(intent);
					}
					break;
						
					case LAUNCHTECH: {
						ProductLog.log(activity, ProductLog.LOG_ODB2);
						handleLaunchTechIntent(intent);
					}
					break;
							
					case NONE: {
						// An unrecognised share closes the screen without a toast.
						exitActivity();
					}
					break;
				}
			}
		});
		sqlW.fill(this.getString(R.string.sql_select_shop_info));
		
		// handleODBLinkIntent enables this button after an HTML report has loaded.
		SaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		Button btn = (Button)findViewById(R.id.CancelButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitActivity();
			}
		});
	}
	
	/**
	 * Classifies by action, MIME type and subject prefix. ACTION_SEND with "application/pdf" and a
	 * subject starting with "Diagnostic" gives LAUNCHTECH. A text/html share whose subject starts
	 * with "OBDLink" gives OBDLINK. Anything else, including a null type, gives NONE.
	 */
	private ShareType getShareType(Intent intent){
		ShareType st = ShareType.NONE;
		
		final String action = intent.getAction();
		final String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/html".equals(type)) {
				// The "" default makes a missing subject give NONE instead of throwing on
				// startsWith.
				if (intent.getExtras().getString(Intent.EXTRA_SUBJECT, "").startsWith("OBDLink")) {
					st = ShareType.OBDLINK;
				}
			}
			else if ("application/pdf".equals(type)) {
				if (intent.getExtras().getString(Intent.EXTRA_SUBJECT, "").startsWith("Diagnostic")) {
					st = ShareType.LAUNCHTECH;
				}
			}
		}
		return st;
	}
	
		
	/**
	 * An empty reason closes the screen without a toast. reason must not be null.
	 */
	private void exitActivity(String reason){
		if (!reason.equals("")) {Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();}
		onBackPressed();
	}
	
	private void exitActivity() {exitActivity("");}
	
	private void handleLaunchTechIntent(Intent intent) {
		final Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
		// the sharing app's URI (content or file) is read through the resolver, not as a path
		String data = "";
		// Reads the whole stream into memory in 8 KB chunks. It then encodes it with
		// Base64.DEFAULT, which inserts line breaks.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
			data = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {}
		final String base64data = data;
		if (!base64data.equals("")) { 
			SQLHelper sqlW = new SQLHelper(activity);
			sqlW.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
				@Override
				public void onQueryComplete(CDataRowSet cds) {
					
					// add all work orders to wos list
					
					final ArrayList<KeyValue> wos = new ArrayList<KeyValue>();
					// Each row becomes a key (RepairOrderID) and value (Description) pair. A read
					// error ends the loop but keeps the rows already added.
					try {while (cds.next()) {wos.add(new KeyValue(cds.getString("RepairOrderID"), cds.getString("Description")));}} catch (Exception e) {}
					
					// ask the user to which work order should we add
					
					if (wos.size() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						// The labels are listed in the same order as wos, so the tapped index i
						// maps straight back to its pair. Item 0 is pre-selected, but nothing
						// uploads until an item is tapped.
						builder.setSingleChoiceItems(KeyValue.convertToValueList(wos).toArray(new String[wos.size()]), 0, new DialogInterface.OnClickListener() {
						    public void onClick(final DialogInterface dialog, int i) {
						    	repairOrderId = wos.get(i).key;
						    	// This view is labelled for the VIN, but here it shows the chosen
						    	// work order's description.
						    	vinTextView.setText(wos.get(i).value);
						    	
						    	final UploadHelper uh = new UploadHelper(activity);
								uh.setOnUploadCompleteListener(new UploadHelper.OnUploadCompleteListener(){
									@Override
									public void onUploadComplete(String fileId) {
										if (!fileId.equals("")) {
											// The LAUNCHTECH branch of save stores this URL in the
											// note.
											pdfUrl = String.format("https://files.example/pdf/%1$s.pdf", fileId);
											
											// go get the file we just uploaded, and display it.
											
											ContentWebView.setWebViewClient(new WebViewClient());
											ContentWebView.getSettings().setJavaScriptEnabled(true); 
											ContentWebView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + pdfUrl);
											
											// The picker closes only after a successful upload. A
											// failed upload leaves the screen through exitActivity
											// with a toast instead.
											dialog.dismiss();
										} else {exitActivity("There was a problem uploading the diagnostic report. . ."); }
									}
								});
								// The upload sends the repair order id just chosen and the Base64
								// PDF. The first argument is 9 here and 7 in saveODBLink.
								uh.executeUploadWithProgressDialog(9, repairOrderId, base64data, null);
						    }
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								exitActivity();
							}
						});
						// The picker is not cancelable, so the user must either choose a work
						// order or press Cancel, which exits.
						builder.setCancelable(false);
						builder.setTitle("Work In Progress"); 
						builder.show();
					}  else {exitActivity("Work In Progress was not found. . . ");}
				}
			});
			sqlW.fill(this.getString(R.string.sql_select_wip_minimal));
			
        } else {exitActivity("There was a problem reading the diagnostic report. . .");}
	}
	
	private void handleODBLinkIntent(Intent intent) {
		final Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
		// If the read returns "", nothing is shown and the screen stays open.
		htmlData = Utilities.readFile(activity, uri);
		if (htmlData.length() > 0) { 
			// Replaces the report's branding text with the shop name and phone loaded in onCreate.
			htmlData = htmlData.replace("Created by OBDLink - OBD Solutions", shopName);
			htmlData = htmlData.replace("www.obdsoftware.net", shopPhone);
			
			// The VIN is the text between the bold label and the next newline and break, then
			// trimmed. For example, "<b>VIN:</b> 1ABC\n<br />" gives "1ABC".
			vin = Utilities.getStringBetween(htmlData, "<b>VIN:</b>", "\n<br />");
			vin = vin.trim();
			vinTextView.setText("VIN: " + vin);
			ContentWebView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "");
			SaveButton.setEnabled(true);
        } 
	}
	
	/**
	 * Save does nothing when shareType is NONE.
	 */
	private void save(){
		switch(shareType){
			case OBDLINK: {saveODBLink();}
			break;
				
			case LAUNCHTECH: {saveURLToWorkOrder(pdfUrl);}
			break;
			
			case NONE: {}
			break;
		}
	}
		
	/**
	 * The repair order id is formatted into the query and the note text is passed separately. The
	 * success toast and exit happen right after execute is called, without checking any result.
	 */
	private void saveURLToWorkOrder(final String url) {
		String txt = "Diagnostic Report:\r\n\r\n" + url;
		SQLHelper sql = new SQLHelper(activity);
		String q = String.format(this.getString(R.string.sql_insert_note), repairOrderId);
		sql.execute(q, txt);
		exitActivity("The diagnostic report was added to the work order");
	}
	
	private void saveODBLink(){
		SQLHelper sqlW = new SQLHelper(activity);
		sqlW.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			@Override
			public void onQueryComplete(CDataRowSet cds) {
				// Only the first matching row is used. With no rows, repairOrderId keeps its
				// earlier value, which is "" on this path.
				try { if (cds.next()) {repairOrderId=cds.getString("RepairOrderID"); }	} catch (Exception e) {}
				if (!repairOrderId.equals("")) {
					// Encodes the HTML as it stands after the shop substitutions, using getBytes()
					// with the platform default charset.
					String txt = Base64.encodeToString(htmlData.getBytes(), Base64.DEFAULT);
					
					UploadHelper uh = new UploadHelper(activity);
					uh.setOnUploadCompleteListener(new UploadHelper.OnUploadCompleteListener(){
						@Override
						public void onUploadComplete(String id) {
							if (!id.equals("")) {
								// On success, saveURLToWorkOrder stores the link and closes the
								// screen. On failure only a toast appears and the screen stays
								// open, so Save can be pressed again.
								String url = "https://portal.example/diagnostic.aspx?id=" + id;
								saveURLToWorkOrder(url);
								
								// exit activity here. . . we are done!
							} 
							else {Toast.makeText(activity, "There was a problem uploading the diagnostic report. . .", Toast.LENGTH_LONG).show();}
						}
					});
					uh.executeUploadWithProgressDialog(7, repairOrderId, txt, null);
				} else {Toast.makeText(activity, "No work order found for this VIN!", Toast.LENGTH_LONG).show();}
			}
		});
		// Single quotes in the VIN are doubled for the SQL literal, so O'X becomes O''X.
		sqlW.fill(String.format(this.getString(R.string.sql_select_repairorder_by_vin), vin.replace("'", "''")));
	}
}

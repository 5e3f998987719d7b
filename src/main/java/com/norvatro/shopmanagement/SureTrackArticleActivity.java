/*
 * Shows one SureTrack article passed in through intent extras and lets the user add it to a repair
 * order as either a note or a labor line. onCreate reads the order id, the raw article JSON and
 * the title, puts the parsed article text into the text view, and records a view action. The
 * button records a second action and opens a two-item dialog. The chosen item queues an
 * asynchronous SQL insert, shows a toast and closes the activity. The inserted text is what the
 * text view holds, which is the parsed article and not the raw JSON.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SureTrackArticleActivity extends Activity {
    private Activity activity;
    private Typeface font;

    String RepairOrderID;
    String ArticleData;
    String ArticleTitle;
    TextView ArticleTextView;
    Button AddToOrderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sure_track_article);
        activity = this;

        //Typeface
        font = Typeface.createFromAsset(activity.getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        //TextView
        ArticleTextView = (TextView) findViewById(R.id.ArticleTextView);

        //Button
        AddToOrderButton = (Button) findViewById(R.id.AddToOrderButton);

        //Bundle data
        Bundle extras = getIntent().getExtras();
        // The extras must carry all three keys. getExtras returns null when the intent has no
        // extras, and a null RepairOrderID or ArticleTitle makes the replace calls in the dialog
        // throw.
        RepairOrderID = extras.getString("RepairOrderID");
        ArticleData = extras.getString("ArticleData");
        ArticleTitle = extras.getString("ArticleTitle");

        //Set activity title
        setTitle(ArticleTitle);

        //Set SureTrack article text
        ArticleTextView.setText(ProDemandHelper.ParseSureTrackArticleJsonString(ArticleData));

        //MobileAction
        URLExecute Action = new URLExecute(activity);
        Action.MobileAction(URLExecute.MOBILE_ACTION_NEW_SURE_TRACK_ARTICLE_VIEW);

        // The listener closes over activity and the three string fields, so it uses the values
        // read in onCreate.
        AddToOrderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //MobileAction
                URLExecute Action = new URLExecute(activity);
                Action.MobileAction(URLExecute.MOBILE_ACTION_NEW_SURE_TRACK_ARTICLE_TO_ORDER);

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                List<String> ActionList = new ArrayList<>();
                ActionList.add("Add as Note");
                ActionList.add("Add as Labor");

                // The which index follows the order of ActionList: 0 is "Add as Note" and 1 is
                // "Add as Labor". Reordering or inserting list items must be matched in the switch
                // cases.
                alert.setItems(ActionList.toArray(new String[ActionList.size()]),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Only the order id is quote-doubled and formatted into the note
                                // statement. The article text is passed to ExecuteAsync as a
                                // separate argument rather than formatted into the template.
                                new SQLConnection(activity).ExecuteAsync(String.format(getString(R.string.sql_insert_note),
                                        RepairOrderID.replace("'", "''")),
                                        ArticleTextView.getText().toString()
                                );

                                Toast.makeText(activity, "The article was added to the order.", Toast.LENGTH_SHORT).show();

                                // finish runs right after the insert is queued, so the toast
                                // appears before the asynchronous write has completed.
                                finish();
                                break;

                            case 1:
                                // Each labor value is made safe for a SQL string literal by
                                // doubling single quotes, so O'Neil becomes O''Neil. The last two
                                // arguments, an empty string and "0", fill the remaining template
                                // placeholders by position.
                                new SQLConnection(activity).ExecuteAsync(String.format(getString(R.string.sql_insert_labor),
                                        RepairOrderID.replace("'", "''"),
                                        ArticleTitle.replace("'", "''"),
                                        ArticleTextView.getText().toString().replace("'", "''"),
                                        "",
                                        "0"
                                ));

                                Toast.makeText(activity, "The article was added to the order.", Toast.LENGTH_SHORT).show();

                                finish();
                                break;
                        }

                        // This runs for every item, including an index that matches no case.
                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton("Cancel", null);
                alert.setTitle("Add Article to Order");
                alert.show();
            }
        });
    }

}

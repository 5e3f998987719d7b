/*
 * Shows a dialog-sized checklist that grades one inspection, identified by the MPIID extra,
 * against the shop's rules, then reports the outcome. onCreate wires the buttons and calls
 * displayScoreCard. Its query callback loads counts and rule settings into fields, adds one
 * ScoreCardView row per applicable rule through addScoreCardView, and then calls
 * phoneHomeScoreCard. addScoreCardView clears the shared isPassedRuleCheck flag whenever a row
 * fails, so that flag is final only after every row is added. phoneHomeScoreCard then posts all
 * fields as JSON, and the OK button returns the two pass flags to the caller.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.casper.data.model.CDataRowSet;

import org.json.JSONObject;

public class ScoreCardActivity extends Activity {
    private LinearLayout ParentLinearLayout;
    private ScrollView ParentScrollView;
    private Activity activity;
    private Button OKButton;
    private Button CancelButton;

    private String MPIID = "";
    /**
     * Starts as passed and is only ever set to false, by addScoreCardView on a failing row.
     * Nothing resets it, so a single failing row fails the whole card.
     */
    private boolean isPassedRuleCheck = true;
    private boolean isPassedRuleCheckRequired = false;
    private int totalRed = 0;
    private int totalRedWithRecs = 0;
    private int totalRedWithNotes = 0;
    private int totalRedPictures = 0;
    private int totalYellow = 0;
    private int totalYellowWithRecs = 0;
    private int totalYellowWithNotes = 0;
    private int totalYellowPictures = 0;
    private int totalGreen = 0;
    private int totalGreenPictures = 0;

    /**
     * These rule and count defaults stay in effect when the rules query returns no row or throws
     * before a column is read. With every default, the card shows a passing vehicle-picture row
     * and three picture rows passing with a goal of 0. The red recommendation, red note and yellow
     * note rows pass at 0 of 0, and the yellow recommendation row is skipped because ruleYellowRec
     * starts false.
     */
    private boolean ruleRedNote = true;
    private boolean ruleRedRec = true;
    private boolean ruleYellowNote = true;
    private boolean ruleYellowRec = false;
    private int ruleRedPicturesRequired = 0;
    private int ruleYellowPicturesRequired = 0;
    private int ruleGreenPicturesRequired = 0;

    private boolean isVehicleImage = true;
    private boolean isVehicleImageRequired = true;
    private String technician = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_score_card);
        // Sizes the window to full width but only as tall as its content.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        activity = ScoreCardActivity.this;

        // The caller must pass extras with an MPIID string. It is substituted into the rules query
        // and sent in the posted JSON.
        MPIID = getIntent().getExtras().getString("MPIID");

        ParentLinearLayout = (LinearLayout)findViewById(R.id.ParentLinearLayout);
        ParentScrollView = (ScrollView)findViewById(R.id.ParentScrollView);
        CancelButton = (Button)findViewById(R.id.CancelButton);
        OKButton = (Button)findViewById(R.id.OKButton);

        CancelButton.setOnClickListener(new ButtonClick());
        OKButton.setOnClickListener(new ButtonClick());

        // Rows are not added here; they are added later, from the query callback.
        displayScoreCard();
    }

    /**
     * Left empty so the back key does nothing. The activity only closes through OK or Cancel.
     */
    @Override
    public void onBackPressed() {

    }

    private void displayScoreCard() {
        //This query may return an empty record set
        //Start the tasks in the OnQueryCompleteListener to ensure that they are all created and all data is added after the query
        SQLHelper sqlHelper = new SQLHelper(activity);

        //Set listener for when SELECT Query is complete
        sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet dataRowSet) {
                try {
                    if (dataRowSet != null) {
                        // Only the first row is read. If there is none, or a getter throws
                        // partway, fields keep their defaults or whatever was already assigned,
                        // and the card below is still built from those values.
                        if (dataRowSet.next()) {
                            isPassedRuleCheckRequired = dataRowSet.getBoolean("IsPassedRuleCheckRequired");
                            totalRed = dataRowSet.getInt("TotalRed");
                            totalRedWithRecs = dataRowSet.getInt("TotalRedWithRecs");
                            totalRedWithNotes = dataRowSet.getInt("TotalRedWithNote");
                            totalRedPictures = dataRowSet.getInt("TotalRedPictures");

                            totalYellow = dataRowSet.getInt("TotalYellow");
                            totalYellowWithRecs = dataRowSet.getInt("TotalYellowWithRecs");
                            totalYellowWithNotes = dataRowSet.getInt("TotalYellowWithNote");
                            totalYellowPictures = dataRowSet.getInt("TotalYellowPictures");

                            totalGreen = dataRowSet.getInt("TotalGreen");
                            totalGreenPictures = dataRowSet.getInt("TotalGreenPictures");

                            ruleRedNote = dataRowSet.getBoolean("IsRedNoteRequired");
                            ruleRedRec = dataRowSet.getBoolean("IsRedRecRequired");
                            ruleYellowNote = dataRowSet.getBoolean("IsYellowNoteRequired");
                            ruleYellowRec = dataRowSet.getBoolean("IsYellowRecRequired");

                            ruleRedPicturesRequired = dataRowSet.getInt("RedPicturesRequired");
                            ruleYellowPicturesRequired = dataRowSet.getInt("YellowPicturesRequired");
                            ruleGreenPicturesRequired = dataRowSet.getInt("GreenPicturesRequired");

                            isVehicleImageRequired = dataRowSet.getBoolean("IsVehicleImageRequired");
                            isVehicleImage = dataRowSet.getBoolean("IsVehicleImage");
                            technician = dataRowSet.getString("Technician");
                        }
                    }
                }
                catch (Exception e) {
                }

                //Display the score card
                if (isVehicleImageRequired) {
                    // The vehicle-picture row appears only when required, and its pass status is
                    // simply whether an image exists.
                    String isVehicleImageString = "is";
                    if (!isVehicleImage) {
                        isVehicleImageString = "is not";
                    }

                    String result1 = String.format("There %1$s a vehicle picture", isVehicleImageString);
                    String result2 = "It is best practice to take a picture of the vehicle as part of the arrival process and can personalize the inspection even more with certain themes.";
                    addScoreCardView("Picture Of Vehicle", result1, result2, isVehicleImage);
                }

                // Fails when fewer pictures exist than required. Example: required 3 and taken 1
                // gives "1 pictures taken, 2 more needed" and a failing row.
                if (ruleRedPicturesRequired > totalRedPictures) {
                    String result1 = String.format("%1$s pictures taken, %2$s more needed", String.valueOf(totalRedPictures), String.valueOf(ruleRedPicturesRequired - totalRedPictures));
                    String result2 = "Pictures can communicate much better than words considering we are visual learners.";
                    addScoreCardView("Pictures On Red Points", result1, result2, false);
                } else {
                    // The format indices are swapped so the goal prints first: required 3 and
                    // taken 4 gives "Goal of 3 pictures, 4 pictures taken". A goal of 0 always
                    // lands here and passes.
                    String result1 = String.format("Goal of %2$s pictures, %1$s pictures taken", String.valueOf(totalRedPictures), String.valueOf(ruleRedPicturesRequired));
                    String result2 = "Pictures can communicate much better than words considering we are visual learners.";
                    addScoreCardView("Pictures On Red Points", result1, result2, true);
                }

                // Yellow and green picture rows follow the same shortfall rule as red.
                if (ruleYellowPicturesRequired > totalYellowPictures) {
                    String result1 = String.format("%1$s pictures taken, %2$s more needed", String.valueOf(totalYellowPictures), String.valueOf(ruleYellowPicturesRequired - totalYellowPictures));
                    String result2 = "Research shows that the more pictures taken, the higher the chance of customers approving work to be performed.";
                    addScoreCardView("Pictures On Yellow Points", result1, result2, false);
                } else {
                    String result1 = String.format("Goal of %2$s pictures, %1$s pictures taken", String.valueOf(totalYellowPictures), String.valueOf(ruleYellowPicturesRequired));
                    String result2 = "Research shows that the more pictures taken, the higher the chance of customers approving work to be performed.";
                    addScoreCardView("Pictures On Yellow Points", result1, result2, true);
                }

                if (ruleGreenPicturesRequired > totalGreenPictures) {
                    String result1 = String.format("%1$s pictures taken, %2$s more needed", String.valueOf(totalGreenPictures), String.valueOf(ruleGreenPicturesRequired - totalGreenPictures));
                    String result2 = "It is beneficial to also show some positive areas of the vehicle, only showing all negatives could impact future business.";
                    addScoreCardView("Pictures On Green Points", result1, result2, false);
                } else {
                    String result1 = String.format("Goal of %2$s pictures, %1$s pictures taken", String.valueOf(totalGreenPictures), String.valueOf(ruleGreenPicturesRequired));
                    String result2 = "It is beneficial to also show some positive areas of the vehicle, only showing all negatives could impact future business.";
                    addScoreCardView("Pictures On Green Points", result1, result2, true);
                }

                // Recommendation and note rows appear only when the matching rule flag is set.
                // They pass when the annotated count reaches the total: 0 of 0 passes, as does 5
                // of 5, while 4 of 5 fails.
                if (ruleRedRec) {
                    String result1 = String.format("%1$s of %2$s red points have recommendations", String.valueOf(totalRedWithRecs), String.valueOf(totalRed));
                    String result2 = "Recommendations help explain to the customer what needs to be done to fix the issue.";
                    //Passes if equal to or greater then
                    addScoreCardView("Recommendations On Red Points", result1, result2, (totalRedWithRecs >= totalRed) ? true : false);
                }

                if (ruleYellowRec) {
                    String result1 = String.format("%1$s of %2$s yellow points have recommendations", String.valueOf(totalYellowWithRecs), String.valueOf(totalYellow));
                    String result2 = "Recommendations help explain to the customer what needs to be done to fix the issue.";
                    //Passes if equal to or greater then
                    addScoreCardView("Recommendations On Yellow Points", result1, result2, (totalYellowWithRecs >= totalYellow) ? true : false);
                }

                if (ruleRedNote) {
                    String result1 = String.format("%1$s of %2$s red points have notes", String.valueOf(totalRedWithNotes), String.valueOf(totalRed));
                    String result2 = "Technician notes help the customer understand what the problem is and why it needs to be corrected.";
                    //Passes if equal to or greater then
                    addScoreCardView("Notes On Red Points", result1, result2, (totalRedWithNotes >= totalRed) ? true : false);
                }

                if (ruleYellowNote) {
                    String result1 = String.format("%1$s of %2$s yellow points have notes", String.valueOf(totalYellowWithNotes), String.valueOf(totalYellow));
                    String result2 = "Technician notes help the customer understand what the problem is and why it needs to be corrected.";
                    //Passes if equal to or greater then
                    addScoreCardView("Notes On Yellow Points", result1, result2, (totalYellowWithNotes >= totalYellow) ? true : false);
                }

                // Reapplies the font across the whole content tree so the rows added above share
                // the same typeface.
                Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/roboto-light.ttf");
                Utilities.applyFonts(findViewById(android.R.id.content), font);

                // Called last so that isPassedRuleCheck already reflects every failing row when it
                // is posted.
                phoneHomeScoreCard();
            }
        });

        // MPIID is inserted into the SQL template by String.format. The listener above runs when
        // fill completes.
        sqlHelper.fill(String.format(getString(R.string.sql_select_mpi_rules), MPIID));
    }

    /**
     * Adds one row to ParentLinearLayout and folds its status into isPassedRuleCheck. The overall
     * pass flag depends on that side effect, so every graded rule must go through here.
     */
    private void addScoreCardView(String title, String subTitle, String description, boolean status) {
        ScoreCardView scoreCardView = new ScoreCardView(activity, null);
        scoreCardView.setScoreCardData(title, subTitle, description, status);

        // Converts 12dp to pixels, rounding half up. For example, density 1.33 gives 15.96, plus
        // 0.5 is 16.46, cast to 16; density 2.0 gives 24.5, cast to 24.
        int bottomMargin = (int) ((12 * getResources().getDisplayMetrics().density) + 0.5f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, bottomMargin);
        scoreCardView.setLayoutParams(params);

        ParentLinearLayout.addView(scoreCardView);

        if (!status) {
            isPassedRuleCheck = false;
        }
    }

    /**
     * Looks up the shop phone, then posts the score card as JSON. It reads fields set by
     * displayScoreCard, so it must run after that callback has built every row.
     */
    private void phoneHomeScoreCard() {
        SQLHelper sqlHelper = new SQLHelper(activity);

        //Set listener for when SELECT Query is complete
        sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet dataRowSet) {
                try {
                    if (dataRowSet != null) {
                        if (dataRowSet.next()) {
                            // Reduced to digits because the number goes into both the JSON body
                            // and the request query string.
                            String shopPhone = Utilities.stripNonNumeric(dataRowSet.getString("phone"));

                            // Keys mirror the rules query columns and the counts, plus
                            // isPassedRuleCheck as computed from the displayed rows.
                            final JSONObject json = new JSONObject();
                            json.put("MPIID", MPIID);
                            json.put("ShopPhone", shopPhone);
                            json.put("isPassedRuleCheck", isPassedRuleCheck);
                            json.put("isPassedRuleCheckRequired", isPassedRuleCheckRequired);
                            json.put("totalRed", totalRed);
                            json.put("totalRedWithRecs", totalRedWithRecs);
                            json.put("totalRedWithNote", totalRedWithNotes);
                            json.put("totalRedPictures", totalRedPictures);
                            json.put("totalYellow", totalYellow);
                            json.put("totalYellowWithRecs", totalYellowWithRecs);
                            json.put("totalYellowWithNote", totalYellowWithNotes);
                            json.put("totalYellowPictures", totalYellowPictures);
                            json.put("totalGreen", totalGreen);
                            json.put("totalGreenPictures", totalGreenPictures);

                            json.put("IsRedNoteRequired", ruleRedNote);
                            json.put("IsRedRecRequired", ruleRedRec);
                            json.put("IsYellowNoteRequired", ruleYellowNote);
                            json.put("IsYellowRecRequired", ruleYellowRec);
                            json.put("RedPicturesRequired", ruleRedPicturesRequired);
                            json.put("YellowPicturesRequired", ruleYellowPicturesRequired);
                            json.put("GreenPicturesRequired", ruleGreenPicturesRequired);

                            json.put("isVehicleImage", isVehicleImage);
                            json.put("isVehicleImageRequired", isVehicleImageRequired);

                            json.put("technician", technician);

                            String url = String.format("https://vendor.example/api/api.aspx?shopphone=%1$s&request=inspectionscore", shopPhone);

                            HttpHelper httpHelper = new HttpHelper(activity);
                            // Nothing here reads a response. An exception while building the
                            // request ends in the empty catch below, and the card stays on screen.
                            httpHelper.httpPostAsync(url, json.toString(), "");
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        sqlHelper.fill(getString(R.string.sql_select_shop_phone));
    }

    /**
     * Shared by both buttons. It tells which button was clicked by comparing the clicked view with
     * the stored button references.
     */
    class ButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == OKButton) {
                Intent returnIntent = new Intent();
                // OK hands both pass flags back through the result intent, where the caller's
                // onActivityResult can read them.
                returnIntent.putExtra("isPassedRuleCheck", isPassedRuleCheck);
                returnIntent.putExtra("isPassedRuleCheckRequired", isPassedRuleCheckRequired);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else if (view == CancelButton) {
                // Cancel finishes without setResult, so the caller receives RESULT_CANCELED and no
                // flags.
                finish();
            }
        }
    }

}

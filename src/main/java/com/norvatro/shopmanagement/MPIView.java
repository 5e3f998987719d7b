/*
 * Shows one inspection line as a compound view inflated from a layout: a title, last-service date
 * and miles, note and recommendation fields, a green/yellow/red decision group and an image
 * button. Tapping a decision toggles it, recolors the row, notifies an optional listener and
 * writes the decision to the database; a yellow or red choice also looks up an automatic
 * recommendation and opens the recommendation dialog. Tapping the note or recommendation field
 * loads canned texts on a background thread, offers them in a multi-choice list, then opens an
 * edit dialog whose OK saves through SQLConnection.ExecuteAsync. The host must call the ID,
 * category and interval setters before the user interacts, because every query reads those fields,
 * and the context must be an Activity so the image screens can be started for a result.
 */
package com.norvatro.shopmanagement;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class MPIView extends LinearLayout {

    /**
     * Kind codes for canned items: each is passed to the background query as its first format
     * argument and returned as the task result to choose between the note and recommendation
     * dialogs.
     */
    private static final String CANNED_ITEM_RECOMMENDATION = "0";
    private static final String CANNED_ITEM_NOTE = "1";

    /**
     * Kept separately from getContext() because it is cast to Activity to start the image screen,
     * and the background tasks use it to open their SQLConnection.
     */
    private Context ParentContext;

    private LinearLayout ParentLinearLayout;
    private TextView DescriptionTextView;
    private TextView LastDateTextView;
    private TextView LastMilesTextView;
    private EditText NoteEditText;
    private EditText RecommendationEditText;
    private EditText CategoryDialogEditText;
    private RadioGroup DecisionRadioGroup;
    private RadioButton GreenRadioButton;
    private RadioButton YellowRadioButton;
    private RadioButton RedRadioButton;
    private ImageButton MPIImageButton;
    private TextView MPIImageCountTextView;

    private String LastDate = "";
    private String LastMiles = "";
    /**
     * These defaults reach the SQL text unchanged if the host never calls the matching setter, so
     * a detail ID of "0" or a point ID of "-1" goes straight into the queries.
     */
    private String MPIID = "0";
    private String MPIDetailID = "0";
    private String Category = "";
    /**
     * Months between services; ShowRecommendationDialog halves it, in days, to preselect a due
     * date for automatic yellow recommendations.
     */
    private int MonthInterval = 1;
    private String MPIPointID = "-1";
    private boolean IsFreeFormRec = false;
    /**
     * Current decision code: 0 none, 1 green, 2 yellow, 3 red. setDecision keeps it in step with
     * the radio group and the row background.
     */
    private int Decision = 0;

    /**
     * Filled by SetCannedItemTask on a worker thread and read by its onPostExecute on the UI
     * thread; index 0 always holds the "<None>" placeholder, so both lists have the same length
     * and matching positions.
     */
    private ArrayList<MPICannedItem> CannedItemList;
    private ArrayList<String> CannedItemTitleList;

    public MPIView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_mpi, this);

        ParentContext = context;
        ParentLinearLayout = (LinearLayout) findViewById(R.id.ParentLinearLayout);
        DescriptionTextView = (TextView) findViewById(R.id.TitleTextView);
        LastDateTextView = (TextView) findViewById(R.id.LastDateTextView);
        LastMilesTextView = (TextView) findViewById(R.id.LastMilesTextView);
        NoteEditText = (EditText) findViewById(R.id.NoteEditText);
        RecommendationEditText = (EditText) findViewById(R.id.RecommendationEditText);
        DecisionRadioGroup = (RadioGroup) findViewById(R.id.DecisionRadioGroup);
        GreenRadioButton = (RadioButton) findViewById(R.id.GreenRadioButton);
        YellowRadioButton = (RadioButton) findViewById(R.id.YellowRadioButton);
        RedRadioButton = (RadioButton) findViewById(R.id.RedRadioButton);
        // A separate listener instance per button; RadioButtonClick tells them apart by comparing
        // the clicked view.
        GreenRadioButton.setOnClickListener(new RadioButtonClick());
        YellowRadioButton.setOnClickListener(new RadioButtonClick());
        RedRadioButton.setOnClickListener(new RadioButtonClick());

        MPIImageButton = (ImageButton) findViewById(R.id.MPIImageButton);
        MPIImageCountTextView = (TextView) findViewById(R.id.MPIImageCountTextView);

        // The image button reacts to both gestures: a long press opens the image screen with
        // capture started immediately, and a plain tap opens it without capture.
        MPIImageButton.setOnLongClickListener(new WidgetLongClick());
        MPIImageButton.setOnClickListener(new ButtonClick());
        RecommendationEditText.setOnClickListener(new EditTextClick());
        RecommendationEditText.setOnLongClickListener(new WidgetLongClick());
        NoteEditText.setOnClickListener(new EditTextClick());
        NoteEditText.setOnLongClickListener(new WidgetLongClick());

    }

    /**
     * Called before the stored decision changes, so previousDecision is still the old value and
     * decision is what it is about to become (0 when the same button is tapped again).
     */
    public interface OnDecisionChangeListener {
        void onDecisionChanged(MPIView mpiView, int decision, int previousDecision);
    }

    private OnDecisionChangeListener listener;

    public void setOnDecisionChangeListener(OnDecisionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the lookup off the UI thread; the decision name ("Yellow" or "Red") becomes the second
     * argument of the auto-recommendation query.
     */
    private void SetAutoCannedRec(String Decision) {
        SetAutoCannedRecTask task = new SetAutoCannedRecTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Decision);
    }


    private void SetAutoCannedJob() {
        SetAutoCannedJobTask task = new SetAutoCannedJobTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the note field is persisted here; recommendations are saved by the dialog in
     * ShowRecommendationDialog. Single quotes are doubled so the text fits inside the SQL string
     * literal.
     */
    private void UpdateFromEditText(View view) {
        if (view == NoteEditText) {
            SQLConnection conn = new SQLConnection(getContext());
            String UpdateQuery = "UPDATE BOT.dbo.BOT_Mobile_MPI_Detail " +
                                    "SET Note = '" + NoteEditText.getText().toString().replace("'", "''") + "' " +
                                "WHERE MPIDetailID = " + MPIDetailID;
            conn.ExecuteAsync(UpdateQuery);
        }
    }

    public void setMPIID(String MPIID) {
        this.MPIID = MPIID;
    }

    public String getMPIID() {
        return MPIID;
    }

    public void setMPIDetailID(String MPIDetailID) {
        this.MPIDetailID = MPIDetailID;
    }

    public void setCategory(String Category) {
        this.Category = Category;
    }

    public void setMonthInterval(int MonthInterval) {
        this.MonthInterval = MonthInterval;
    }

    public void setMPIPointID(String MPIPointID) {
        this.MPIPointID = MPIPointID;
    }

    public String getMPIDetailID() {
        return MPIDetailID;
    }

    public void setDescription(String text) {
        DescriptionTextView.setText(text);
    }

    public String getDescription() {
        return DescriptionTextView.getText().toString();
    }

    /**
     * Takes the count as text and appends the label, so "3" shows as "3 Image(s)".
     */
    public void setImageCount(String Count) {
        MPIImageCountTextView.setText(Count + " Image(s)");
    }

    /**
     * An empty date hides the label altogether instead of showing "Last Date: " with nothing after
     * it; setLastMiles below follows the same rule.
     */
    public void setLastDate(String date) {
        this.LastDate = date;
        if (!date.equals(""))
            LastDateTextView.setText("Last Date: " + LastDate);
        else
            LastDateTextView.setVisibility(GONE);
    }

    public String getLastDate() {
        return LastDate;
    }

    public void setLastMiles(String miles) {
        this.LastMiles = miles;
        if (!miles.equals(""))
            LastMilesTextView.setText("Last Miles: " + LastMiles);
        else
            LastMilesTextView.setVisibility(GONE);
    }

    public String getLastMiles() {
        return LastMiles;
    }

    public void setNote(String note) {
        NoteEditText.setText(note);
    }

    public String getNote() {
        return NoteEditText.getText().toString();
    }

    public void setRecommendation(String recommendation) {
        RecommendationEditText.setText(recommendation);
    }

    public String getRecommendation() {
        return RecommendationEditText.getText().toString();
    }

    /**
     * Reads the radio buttons rather than the Decision field and returns the same codes: 1 green,
     * 2 yellow, 3 red, 0 when none is checked.
     */
    public int getDecision() {
        int d = 0;
        if (GreenRadioButton.isChecked()) {
            d = 1;
        } else if (YellowRadioButton.isChecked()) {
            d = 2;
        } else if (RedRadioButton.isChecked()){
            d = 3;
        }
        return d;
    }

    /**
     * Acts as a toggle: choosing the code already stored clears the decision. For example, with
     * Decision 2, calling setDecision(2, true) reports (0, previous 2) to the listener, stores 0,
     * clears the group and fades the background to color 0.
     */
    public void setDecision(int Decision, boolean animate) {

        // The new value passed to the listener is worked out with the same toggle rule used just
        // below, so the listener sees the outcome before the field is updated.
        if (listener != null)
            listener.onDecisionChanged(this, (this.Decision == Decision) ? 0 : Decision, this.Decision);

        if (this.Decision == Decision) {
            this.Decision = 0;
        } else {
            this.Decision = Decision;
        }

        // Stays 0 (fully transparent) when the decision is cleared, so the row loses its tint.
        int fadedColor = 0;
        if (this.Decision == 1) {
            GreenRadioButton.setChecked(true);
            fadedColor = getResources().getColor(R.color.faded_green);
        } else if (this.Decision == 2) {
            YellowRadioButton.setChecked(true);
            fadedColor = getResources().getColor(R.color.faded_yellow);
        } else if (this.Decision == 3){
            RedRadioButton.setChecked(true);
            fadedColor = getResources().getColor(R.color.faded_red);
        } else {
            // Needed because a tapped RadioButton has already checked itself by the time its click
            // listener runs; without this a toggled-off decision would still show as selected.
            DecisionRadioGroup.clearCheck();
        }

        if (animate) {
            // Starts the fade from the current solid background color; any other kind of drawable,
            // or no background at all, starts from 0.
            Drawable background = ParentLinearLayout.getBackground();
            int colorOld = 0;
            if (background instanceof ColorDrawable) {
                colorOld = ((ColorDrawable) background).getColor();
            }
            // ArgbEvaluator blends each color channel separately, so the row fades smoothly over
            // one second instead of stepping through unrelated integer values.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, fadedColor);
            colorAnimation.setDuration(1000);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    ParentLinearLayout.setBackgroundColor((int) animator.getAnimatedValue());
                }

            });
            colorAnimation.start();
        } else {
            ParentLinearLayout.setBackgroundColor(fadedColor);
        }
    }

    /**
     * Colors only the last date and miles text by a separately computed due status; it neither
     * touches the decision radio group nor calls the listener. Codes other than 1 to 3 leave the
     * text black, and yellow uses the plain Color.YELLOW constant rather than a faded resource.
     */
    public void setCalculatedDecision(int Decision) {
        int color = Color.BLACK;
        if (Decision == 1) {
            color = getResources().getColor(R.color.faded_green);
        } else if (Decision == 2) {
            color = Color.YELLOW;
        } else if (Decision == 3) {
            color = getResources().getColor(R.color.faded_red);
        }

        LastDateTextView.setTextColor(color);
        LastMilesTextView.setTextColor(color);
    }

    /**
     * Opens the recommendation editor prefilled with canned_item; autorec is true only when it is
     * reached from the yellow/red automatic lookup, and only then is a due date preselected.
     */
    private void ShowRecommendationDialog(String canned_item, boolean autorec) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View view = View.inflate(getContext(), R.layout.activity_mpi_recommendation, null);

        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(view, myTypeface);

        builder.setView(view);
        builder.setTitle("Set Recommendation");

        final EditText RecommendationDialogEditText = (EditText) view.findViewById(R.id.RecommendationEditText);
        // Stored in a field rather than a local so that EditTextClick can recognise taps on it and
        // SetCategory can write the chosen category back into it.
        CategoryDialogEditText = (EditText) view.findViewById(R.id.CategoryEditText);
        CategoryDialogEditText.setOnClickListener(new EditTextClick());

        RecommendationDialogEditText.setText(canned_item);
        // "<No Category>" is treated the same as no category, so the user has to pick one before
        // the OK check passes.
        if (Category.equals("") || Category.equals("<No Category>")) {
            CategoryDialogEditText.setText("");
        } else {
            CategoryDialogEditText.setText(Category);
        }

        int interval = 0;
        if (autorec) {
            if (YellowRadioButton.isChecked()) {

                // Half the service interval in days, mapped to a spinner index. For example,
                // MonthInterval 6 gives 90 days, so index 3 ("Next 3 Months"); MonthInterval 1
                // gives 15 days, so index 1 ("Next Week"); MonthInterval 24 gives 360 days, so
                // index 4. Red leaves the index at 0 ("Today").
                interval = ((MonthInterval * 30) / 2);
                if (interval >= 365) {
                    interval = 5;
                } else if (interval >= 180) {
                    interval = 4;
                } else if (interval >= 90) {
                    interval = 3;
                } else if (interval >= 30) {
                    interval = 2;
                } else if (interval >= 7) {
                    interval = 1;
                } else {
                    interval = 0;
                }
            }
        }

        // The order must match the index ladder above and the label-to-days mapping in the OK
        // handler, since both depend on these exact positions and strings.
        String[] DueWhenItems = {"Today",
                "Next Week",
                "Next Month",
                "Next 3 Months",
                "Next 6 Months",
                "Next Year"};

        final Spinner DueWhenSpinner = (Spinner) view.findViewById(R.id.DueWhenSpinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, DueWhenItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        DueWhenSpinner.setAdapter(adapter);

        DueWhenSpinner.setSelection(interval);


        // An empty listener is still needed so that the dialog creates a positive button that
        // getButton can return after show().
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();

        alert.show();
        // Replaced after show() so the dialog stays open when validation fails
        Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);

        if(b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Both the recommendation text and the category must be non-empty before
                    // anything is saved; otherwise a toast appears and the dialog stays open.
                    boolean recommendationOkay = !(RecommendationDialogEditText.getText().toString().equals("")) && !(CategoryDialogEditText.getText().toString().equals(""));
                    recommendationOkay = recommendationOkay && !(DueWhenSpinner.getSelectedItem().toString().equals(""));

                    if (recommendationOkay) {

                        // Turns the spinner label back into a number of days: 0, 7, 30, 90, 180 or
                        // 365.
                        String selection = DueWhenSpinner.getSelectedItem().toString();
                        int interval = 0;
                        if (selection.equals("Today")) {
                            interval = 0;
                        } else if (selection.equals("Next Week")) {
                            interval = 7;
                        } else if (selection.equals("Next Month")) {
                            interval = 30;
                        } else if (selection.equals("Next 3 Months")) {
                            interval = 90;
                        } else if (selection.equals("Next 6 Months")) {
                            interval = 180;
                        } else if (selection.equals("Next Year")) {
                            interval = 365;
                        }
                        // The main field is updated first because the insert below reads its text
                        // from RecommendationEditText, not from the dialog field.
                        RecommendationEditText.setText(RecommendationDialogEditText.getText().toString());

                        String InsertQuery = getContext().getResources().getString(R.string.sql_insert_or_update_mpi_recommendation);
                        SQLConnection conn = new SQLConnection(getContext());

                        // Arguments fill the resource's placeholders in order: detail ID, escaped
                        // category, days, escaped recommendation text, point ID.
                        String ParameterInsertQuery = String.format(InsertQuery,
                                MPIDetailID,
                                CategoryDialogEditText.getText().toString().replace("'", "''"),
                                String.valueOf(interval),
                                RecommendationEditText.getText().toString().replace("'", "''"),
                                MPIPointID);

                        conn.ExecuteAsync(ParameterInsertQuery);

                        URLExecute urlExecute = new URLExecute(getContext());
                        // Reports a new-recommendation action to the server once the insert has
                        // been queued; it does not wait for the insert to finish.
                        urlExecute.MobileAction(URLExecute.MOBILE_ACTION_NEW_RECOMMENDATION);

                        alert.dismiss();
                    } else {
                        Toast.makeText(getContext(), "You must fill out all of the fields.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Loads category descriptions asynchronously and, once they arrive, shows them as a picker
     * whose choice goes into the recommendation dialog's category field.
     */
    private void SetCategory() {
        final ArrayList CategoryDescList = new ArrayList<String>();
        SQLHelper helper = new SQLHelper(getContext());
        SQLHelper.OnQueryCompleteListener queryFinished = new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet results) {
                // A failure partway through reading keeps whatever rows were already collected;
                // when no rows were read, no picker is shown at all.
                try {
                    while (results.next()) {
                        CategoryDescList.add(results.getString("Description"));
                    }
                } catch (Exception ignored) {}

                // The result arrives later than the tap, so the view's context is checked again
                // before a dialog is built on it.
                if(getContext() != null) {

                    if (CategoryDescList.size() > 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setItems((CharSequence[]) CategoryDescList.toArray(new String[CategoryDescList.size()]), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // Choosing "<None>" writes an empty category, which then fails the
                                // OK check in the recommendation dialog.
                                String Dialog_Result = (!CategoryDescList.get(which).equals("<None>")) ?
                                        (String) CategoryDescList.get(which) : "";

                                if (CategoryDialogEditText != null) {
                                    CategoryDialogEditText.setText(Dialog_Result);
                                }

                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton("Cancel", null);
                        builder.setTitle("Category");
                        builder.show();
                    }
                }
            }
        };
        helper.setQueryCompleteListener(queryFinished);
        helper.fill(getResources().getString(R.string.sql_select_categories));
    }

    /**
     * Asks for confirmation first; on Yes it queues the delete by detail ID and clears the field
     * at once, without waiting for the database.
     */
    private void DeleteRecommendation() {

        AlertDialog.Builder AlertBox = new AlertDialog.Builder(getContext());
        AlertBox.setTitle("Delete Recommendation");
        AlertBox.setMessage("Are you sure you want to delete this recommendation?");

        AlertBox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String q = String.format(getResources().getString(R.string.sql_delete_mpi_recommendation), MPIDetailID);
                SQLConnection conn = new SQLConnection(getContext());
                conn.ExecuteAsync(q);
                RecommendationEditText.setText("");
                dialog.dismiss();
            }
        });

        AlertBox.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertBox.create().show();
    }

    /**
     * One canned entry: Title is what the picker shows, Description is the text that gets
     * inserted.
     */
    private class MPICannedItem {
        String Title = "";
        String Description = "";
    }

    private void SetCannedItem(String RecommendationOrNote) {
        SetCannedItemTask task = new SetCannedItemTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RecommendationOrNote);
    }

    /**
     * Fetches the first matching automatic recommendation for this point and decision colour; no
     * rows or any error yields an empty string, and then no dialog is shown.
     */
    private class SetAutoCannedRecTask extends AsyncTask<String, Void, String> {

        /**
         * Read when the task object is created on the UI thread, before doInBackground runs.
         */
        String sqlText = getResources().getString(R.string.sql_select_mpi_auto_rec);

        @Override
        protected String doInBackground(String... params) {
            String Recommendation = "";
            try {
                SQLConnection conn = new SQLConnection(ParentContext);

                // Arguments are the point ID and the decision name passed to execute.
                ResultSet results = conn.Fill(String.format(sqlText, MPIPointID, params[0]));

                // Only the first row is used; the loop breaks after one read.
                while (results.next()) {
                    Recommendation = results.getString("Description");
                    break;
                }

            } catch (Exception e) {
            }
            return Recommendation;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals(""))
                ShowRecommendationDialog(result, true);
        }
    }

    /**
     * Same lookup as SetAutoCannedRecTask, but its result is not used to open any dialog.
     */
    private class SetAutoCannedJobTask extends AsyncTask<String, Void, String> {

        String sqlText = getResources().getString(R.string.sql_select_mpi_auto_rec);

        @Override
        protected String doInBackground(String... params) {
            String Recommendation = "";
            try {
                SQLConnection conn = new SQLConnection(ParentContext);

                ResultSet results = conn.Fill(String.format(sqlText, MPIPointID, params[0]));

                while (results.next()) {
                    Recommendation = results.getString("Description");
                    break;
                }

            } catch (Exception e) {
            }
            return Recommendation;
        }

        @Override
        protected void onPostExecute(String result) {

            if (!result.equals("")) {
            }
        }
    }

    /**
     * Loads canned notes or recommendations for this point, then drives the picker and edit
     * dialogs; the kind code passed in is returned unchanged as the result so onPostExecute knows
     * which dialog to open.
     */
    private class SetCannedItemTask extends AsyncTask<String, Void, String> {

        /**
         * Set in onPostExecute to 1000 for notes and 2000 for recommendations and read later by
         * the OK handler, which runs on the same task instance.
         */
        int maxLength;
        String sqlText = getResources().getString(R.string.sql_select_mpi_canned_items);

        @Override
        protected String doInBackground(String... params) {

            try {
                // The lists are replaced on each run, so an older task that finishes later can
                // overwrite the items of a newer one.
                CannedItemList = new ArrayList<>();
                CannedItemTitleList = new ArrayList<>();
                SQLConnection conn = new SQLConnection(ParentContext);

                ResultSet results = conn.Fill(String.format(sqlText, params[0], MPIPointID));

                MPICannedItem item = new MPICannedItem();

                // The placeholder has an empty Description, so ticking it adds only a blank
                // separator to the combined text.
                item.Title = "<None>";
                CannedItemList.add(item);
                CannedItemTitleList.add(item.Title);
                while (results.next()) {
                    item = new MPICannedItem();
                    item.Title = results.getString("Title");
                    item.Description = results.getString("Description");
                    CannedItemList.add(item);
                    CannedItemTitleList.add(item.Title);
                }
            } catch (Exception e) {
                Log.d("","");
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(final String result) {
            if (getContext() != null) {
                if (CannedItemList != null) {
                    // More than one entry means at least one real row beyond "<None>"; otherwise
                    // the picker is skipped and the matching editor opens directly with the
                    // current field text.
                    if (CannedItemList.size() > 1) {

                        String dialogTitle;

                        if (result.equals(CANNED_ITEM_NOTE)) {
                            maxLength = 1000;
                            dialogTitle = "Select Canned Note";
                        } else {
                            maxLength = 2000;
                            dialogTitle = "Select Canned Recommendation";
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        // Tracks the ticks by index because setMultiChoiceItems starts with
                        // nothing checked (null) and reports only changes.
                        final boolean[] multiSelect = new boolean[CannedItemList.size()];

                        builder.setMultiChoiceItems(CannedItemTitleList.toArray(new String[CannedItemTitleList.size()]),
                                null, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                multiSelect[which] = isChecked;
                            }
                        });

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                int count_selected = 0;
                                String Dialog_Result = "";

                                if (multiSelect.length > 0) {

                                    for (int p = 0; p < multiSelect.length; p++) {

                                        if (multiSelect[p]) {
                                            // Selected descriptions are joined in list order, each
                                            // followed by a blank line.
                                            Dialog_Result += CannedItemList.get(p).Description + "\r\n\r\n";
                                            count_selected += 1;
                                        }
                                    }

                                    if (Dialog_Result.length() > 0) {
                                        // Removes one of the two trailing line breaks. For
                                        // example, picking "A" and "B" builds
                                        // "A\r\n\r\nB\r\n\r\n", which becomes "A\r\n\r\nB\r\n".
                                        Dialog_Result = Dialog_Result.substring(0, Dialog_Result.length() - 2);
                                        if (Dialog_Result.length() > maxLength) {
                                            // Cuts the text to the limit for its kind and warns
                                            // the user, so a note never goes over 1000 characters
                                            // and a recommendation never over 2000.
                                            Dialog_Result = Dialog_Result.substring(0, maxLength);
                                            Toast.makeText(getContext(), String.format("Some of the text has been cut off because it has exceeded the max length of %s characters...", String.valueOf(maxLength)), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    // When nothing was ticked the editor opens with the existing
                                    // field text instead of an empty string.
                                    if (count_selected > 0) {
                                        if (result.equals(CANNED_ITEM_NOTE)) {
                                            ShowNoteDialog(Dialog_Result);
                                        } else {
                                            ShowRecommendationDialog(Dialog_Result, false);
                                        }
                                    } else {
                                        if (result.equals(CANNED_ITEM_NOTE)) {
                                            ShowNoteDialog(NoteEditText.getText().toString());
                                        } else {
                                            ShowRecommendationDialog(RecommendationEditText.getText().toString(), false);
                                        }
                                    }
                                } else {
                                    if (result.equals(CANNED_ITEM_NOTE)) {
                                        ShowNoteDialog(NoteEditText.getText().toString());
                                    } else {
                                        ShowRecommendationDialog(RecommendationEditText.getText().toString(), false);
                                    }
                                }

                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton("Cancel", null);
                        builder.setTitle(dialogTitle);
                        builder.show();
                    } else if (result.equals(CANNED_ITEM_RECOMMENDATION)) {
                        ShowRecommendationDialog(RecommendationEditText.getText().toString(), false);
                    } else if (result.equals(CANNED_ITEM_NOTE)) {
                        ShowNoteDialog(NoteEditText.getText().toString());
                    }
                }
            }
        }
    }

    /**
     * Edits the note in a single multi-line text box; OK copies the text into the note field,
     * hides the keyboard and saves it through UpdateFromEditText.
     */
    private void ShowNoteDialog(String inputData) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Technician Note");

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(inputData);
        // This second call replaces the plain text type set above, adding sentence capitalisation
        // and multi-line input.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String t = input.getText().toString();
                NoteEditText.setText(t);

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Called after setText so the update query reads the new note text.
                UpdateFromEditText(NoteEditText);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();

        // The input only gets a parent once show() has built the dialog, so the side padding has
        // to be applied after show(); before that, getParent() would return null.
        ViewGroup vg = (ViewGroup) input.getParent();
        vg.setPadding(20, 0, 20, 0);

    }

    /**
     * Returning true consumes every long press on these views, so the default text selection does
     * not run on the note and recommendation fields.
     */
    class WidgetLongClick implements OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            if (v == MPIImageButton) {

                // The bundle keys and the ImageCaptureOnCreate flag are what the image activity
                // receives; here the flag is true, so capture starts as soon as that screen opens.
                Bundle bundle = new Bundle();
                bundle.putString("MPIDetailID", MPIDetailID);
                bundle.putString("Title", getDescription());
                bundle.putBoolean("ImageCaptureOnCreate", true);

                Intent intent = new Intent(getContext(), MPIImageActivity.class);
                intent.putExtras(bundle);
                ((Activity)ParentContext).startActivityForResult(intent, 3330);
            } else if (v == RecommendationEditText) {
                DeleteRecommendation();
            } else if (v == NoteEditText) {
                ShowNoteDialog(NoteEditText.getText().toString());
            }
            return true;
        }
    }

    class ButtonClick implements OnClickListener {
        @Override
        public void onClick(View v) {

            Bundle bundle = new Bundle();
            // Same extras as the long-press path but with capture off; both paths use request code
            // 3330, so the activity result cannot tell which gesture started it.
            bundle.putString("MPIDetailID", getMPIDetailID());
            bundle.putString("Title", getDescription());
            bundle.putBoolean("ImageCaptureOnCreate", false);


            Intent intent = new Intent(getContext(), MPIImageActivity.class);
            intent.putExtras(bundle);
            ((Activity) ParentContext).startActivityForResult(intent, 3330);

        }
    }

    /**
     * One listener serves the note field, the recommendation field and the dialog's category
     * field, which is recognised through the CategoryDialogEditText field.
     */
    class EditTextClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == RecommendationEditText) {
                SetCannedItem(CANNED_ITEM_RECOMMENDATION);
            } else if (v == CategoryDialogEditText) {
                SetCategory();
            } else if (v == NoteEditText) {
                SetCannedItem(CANNED_ITEM_NOTE);
            }
        }
    }

    class RadioButtonClick implements OnClickListener {
        @Override
        public void onClick(View v) {


            // setDecision toggles first, so the isChecked tests below are false when the user has
            // just cleared yellow or red, and in that case no automatic recommendation is looked
            // up.
            if (v == GreenRadioButton) {
                setDecision(1, true);
            } else if (v == YellowRadioButton) {
                setDecision(2, true);
                if (YellowRadioButton.isChecked()) {
                    SetAutoCannedRec("Yellow");
                }
            } else if (v == RedRadioButton) {
                setDecision(3, true);
                if (RedRadioButton.isChecked()) {
                    SetAutoCannedRec("Red");
                }
            }

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // Writes the Decision field after the toggle, so clearing a choice stores 0; this
            // update runs on every tap, whichever button was pressed.
            SQLConnection conn = new SQLConnection(getContext());
            String UpdateQuery = "UPDATE BOT.dbo.BOT_Mobile_MPI_Detail " +
                                    "SET Decision = " + String.valueOf(Decision) + " " +
                                "WHERE MPIDetailID = " + MPIDetailID;
            conn.ExecuteAsync(UpdateQuery);

        }
    }
}

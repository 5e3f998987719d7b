/*
 * Loads a survey of up to ten questions for the shop and shows one question label and answer box
 * per question. onCreate binds the views and starts LoadSurveyTask. The task fetches JSON over
 * HTTPS with the shop phone in the query. onPostExecute then sets the title and description,
 * reveals each question up to the first null one, and shows the submit button. An empty response
 * or any parsing error closes the activity. The loop finds the question and answer views again by
 * building their id names at run time, rather than using the numbered fields.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyActivity extends Activity {
    Activity activity;

    TextView DescriptionTextView;
    TextView Question1TextView;
    TextView Question2TextView;
    TextView Question3TextView;
    TextView Question4TextView;
    TextView Question5TextView;
    TextView Question6TextView;
    TextView Question7TextView;
    TextView Question8TextView;
    TextView Question9TextView;
    TextView Question10TextView;

    EditText Answer1EditText;
    EditText Answer2EditText;
    EditText Answer3EditText;
    EditText Answer4EditText;
    EditText Answer5EditText;
    EditText Answer6EditText;
    EditText Answer7EditText;
    EditText Answer8EditText;
    EditText Answer9EditText;
    EditText Answer10EditText;

    ProgressBar LoadingProgressBar;
    
    Button SubmitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        activity = this;

        //Typeface
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        //TextView
        DescriptionTextView = (TextView) findViewById(R.id.TitleTextView);
        Question1TextView = (TextView) findViewById(R.id.Question1TextView);
        Question2TextView = (TextView) findViewById(R.id.Question2TextView);
        Question3TextView = (TextView) findViewById(R.id.Question3TextView);
        Question4TextView = (TextView) findViewById(R.id.Question4TextView);
        Question5TextView = (TextView) findViewById(R.id.Question5TextView);
        Question6TextView = (TextView) findViewById(R.id.Question6TextView);
        Question7TextView = (TextView) findViewById(R.id.Question7TextView);
        Question8TextView = (TextView) findViewById(R.id.Question8TextView);
        Question9TextView = (TextView) findViewById(R.id.Question9TextView);
        Question10TextView = (TextView) findViewById(R.id.Question10TextView);

        //EditText
        Answer1EditText = (EditText) findViewById(R.id.Answer1EditText);
        Answer2EditText = (EditText) findViewById(R.id.Answer2EditText);
        Answer3EditText = (EditText) findViewById(R.id.Answer3EditText);
        Answer4EditText = (EditText) findViewById(R.id.Answer4EditText);
        Answer5EditText = (EditText) findViewById(R.id.Answer5EditText);
        Answer6EditText = (EditText) findViewById(R.id.Answer6EditText);
        Answer7EditText = (EditText) findViewById(R.id.Answer7EditText);
        Answer8EditText = (EditText) findViewById(R.id.Answer8EditText);
        Answer9EditText = (EditText) findViewById(R.id.Answer9EditText);
        Answer10EditText = (EditText) findViewById(R.id.Answer10EditText);

        //ProgressBar
        LoadingProgressBar = (ProgressBar) findViewById(R.id.LoadingProgressBar);

        //Button
        SubmitButton = (Button) findViewById(R.id.SubmitButton);

        //Load survey
        new LoadSurveyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * The task is started with executeOnExecutor on THREAD_POOL_EXECUTOR, so it runs in parallel
     * with other AsyncTasks instead of queuing on the default serial executor. The empty argument
     * array is ignored.
     */
    private class LoadSurveyTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            String jsonString = "";

            try {
                // With no shop phone, no request is made. The empty result then makes
                // onPostExecute finish the activity.
                String ShopPhone = Utilities.GetShopPhone(activity);

                if (!ShopPhone.equals("")) {
                    // The phone number is the only part of the request that varies.
                    URL url = new URL("https://survey.example/api/api.aspx?request=survey&id=1&phone=" + ShopPhone);

                    //Essentially uses the above URL string and the Http URL connection class to read web-pages
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                    String response;
                    StringBuilder sb = new StringBuilder();
                    // readLine strips line terminators, so the lines are joined directly. JSON
                    // needs no newlines between tokens.
                    while ((response = in.readLine()) != null)
                        sb.append(response);

                    jsonString = sb.toString();
                }
            }
            catch (Exception ex) { }

            // Any network or read exception leaves jsonString empty. onPostExecute therefore
            // treats a failure the same as a missing phone.
            return jsonString;
        }

        protected void onPostExecute(String jsonString) {
            if (!jsonString.equals("")) {
                // The progress bar is hidden as soon as any response arrives, before parsing
                // starts.
                LoadingProgressBar.setVisibility(View.GONE);

                try {
                    // The response must be an array whose first object holds SurveyTitle,
                    // SurveyDescription and Question1 to Question10. getString throws for an
                    // absent key, which reaches the catch and finishes the activity.
                    JSONArray jResult = new JSONArray(jsonString);
                    JSONObject c = jResult.getJSONObject(0);

                    activity.setTitle(c.getString("SurveyTitle"));
                    DescriptionTextView.setText(c.getString("SurveyDescription"));
                    DescriptionTextView.setVisibility(View.VISIBLE);

                    // The loop builds keys and view names from i, so i = 3 gives "Question3",
                    // "Question3TextView" and "Answer3EditText".
                    for (int i = 1; i <= 10; i++) {
                        String QuestionStr = "Question" + String.valueOf(i);
                        String Question = c.getString(QuestionStr);

                        String AnswerStr = "Answer" + String.valueOf(i);

                        // Questions must be consecutive. org.json reads a JSON null as the text
                        // "null", and the first such question ends the method. For example, if
                        // Question4 is null, questions 1 to 3 are shown and 4 to 10 stay hidden.
                        if (Question.equals("null"))
                            return;

                        else {
                            // getIdentifier turns a name like "Question3TextView" into its
                            // generated id, or 0 if the name is unknown. findViewById(0) returns
                            // null, and setText on null throws into the catch, so the layout must
                            // define all twenty numbered ids.
                            int QuestionTextViewId = getResources().getIdentifier(QuestionStr + "TextView" , "id", activity.getPackageName());
                            TextView QuestionTextView = (TextView) findViewById(QuestionTextViewId);
                            QuestionTextView.setText(Question);
                            QuestionTextView.setVisibility(View.VISIBLE);

                            int AnswerEditTextId = getResources().getIdentifier(AnswerStr + "EditText" , "id", activity.getPackageName());
                            EditText AnswerEditText = (EditText) findViewById(AnswerEditTextId);
                            AnswerEditText.setVisibility(View.VISIBLE);

                            // Setting the button inside the loop means it appears only when at
                            // least Question1 is not null.
                            SubmitButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                catch (Exception e) {
                    // Any parsing or view lookup error closes the screen, even if some questions
                    // were already shown.
                    activity.finish();
                }
            }
            else
                activity.finish();
        }

    }
}

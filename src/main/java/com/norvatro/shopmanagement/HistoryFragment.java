/*
 * Shows the service history list for one vehicle, whose id comes from the hosting activity's
 * intent extras. onCreateView wires the views and starts two independent asynchronous loads.
 * FillHistory runs a background query filtered by the search box text, binds the rows to a
 * HistoryItemAdapter, and routes taps by the part_labor code to a part, labor, sublet or note
 * screen. getMultiLocationHistory looks up the vehicle's VIN and, when multi-location history
 * comes back as non-empty HTML, reveals and pulses a button that opens it. The search bar opened
 * from the options menu reruns FillHistory on the keyboard's search action, and its exit button
 * clears the text and reruns it unfiltered.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.casper.data.model.CDataRowSet;

public class HistoryFragment extends Fragment
{
    private RelativeLayout MainLayout;
    private RelativeLayout HistorySearchLayout;
    private EditText HistorySearchEditText;
    private ListView list;
    private ImageButton HistorySearchExitImageButton;
    private Button MultiLocationButton;
    private LinearLayout MultiLocationLayout;
    /**
     * The list currently shown in the ListView. The item click handler indexes into this field, so
     * it is replaced in onPostExecute at the same time as the adapter it feeds.
     */
    List<HistoryItem> HistoryItemList;
    /**
     * Built afresh by each background query and only moved into HistoryItemList on the UI thread
     * in onPostExecute.
     */
    List<HistoryItem> HistoryItemListTemp;
    private Boolean IsFragmentVisible = false;
    /**
     * Snapshot of the search box, taken on the UI thread before each query so that the background
     * thread never touches the EditText.
     */
    private String SearchText = "";
    /**
     * Used as the first format argument of both the history query and the VIN query.
     */
    String VehicleID;
    /**
     * Last non-empty HTML returned for multi-location history. The button's click handler reads
     * this field at click time, so a later result replaces what it opens.
     */
    private String multiLocationHistoryHtml = "";

    /**
     * The views must be found before FillHistory runs, because FillHistory reads
     * HistorySearchEditText to build the query filter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Get a reference to fragments view.
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        //Get the vehicle id sent to us from the hosting activity and store it.
        VehicleID = getActivity().getIntent().getExtras().getString("VehicleID");

        //Initialize the history list and find the views.
        HistoryItemList = new ArrayList<HistoryItem>();
        MainLayout = (RelativeLayout)rootView.findViewById(R.id.MainLayout);
        HistorySearchLayout = (RelativeLayout)rootView.findViewById(R.id.HistorySearchLayout);
        HistorySearchEditText = (EditText)rootView.findViewById(R.id.HistorySearchEditText);
        HistorySearchExitImageButton = (ImageButton)rootView.findViewById(R.id.HistorySearchExitImageButton);
        // Keyboard search actions go to EditAction and exit button taps go to ButtonClick.
        HistorySearchEditText.setOnEditorActionListener(new EditAction());
        HistorySearchExitImageButton.setOnClickListener(new ButtonClick());
        MultiLocationButton = (Button)rootView.findViewById(R.id.MultiLocationButton);
        MultiLocationLayout = (LinearLayout)rootView.findViewById(R.id.MultiLocationLayout);

        //Get the HistoryFragment font from assets
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");

        //Apply the specified font to every textview in the main layout
        Utilities.applyFonts(MainLayout, myTypeface);

        //Fill the history
        FillHistory();

        //Check with multilocation for this vehicle
        getMultiLocationHistory();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * setHasOptionsMenu is what makes onCreateOptionsMenu and onOptionsItemSelected get called.
     * setRetainInstance keeps this instance and its fields across configuration changes, while
     * onCreateView still runs again and reloads both lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        IsFragmentVisible = isVisibleToUser;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Opening the search bar only shows the field and forces the keyboard up. No query runs
        // until the keyboard's search action reaches EditAction. Every item, including this one,
        // is still passed on to super.
        if (item.getItemId() == R.id.menu_history_search)
        {
            HistorySearchLayout.setVisibility(View.VISIBLE);
            HistorySearchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the current search text before starting the task, so each run filters by what the box
     * held at call time; an empty box gives an empty filter.
     */
    private void FillHistory()
    {
        SearchText = HistorySearchEditText.getText().toString();
        new FillHistoryTask().execute("", "");
    }

    /**
     * Doubles each single quote so the text can sit inside a single-quoted SQL literal, e.g.
     * O'Neil becomes O''Neil; null becomes an empty string.
     */
    private static String quoteLiteral(String value)
    {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Runs the history query off the UI thread and then builds the adapter and click handling on
     * the UI thread in onPostExecute.
     */
    private class FillHistoryTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... urls)
        {
            // The temp list is assigned before anything can throw. If the connection or any column
            // read fails, the catch ends the loop and whatever rows were already added are still
            // shown, possibly none.
            try
            {
                //Get the history items for this vehicle
                HistoryItemListTemp = new ArrayList<HistoryItem>();
                SQLConnection mSQLConnection = new SQLConnection(getActivity());
                // The format arguments are the vehicle id first and then the escaped search text.
                ResultSet data = mSQLConnection.Fill(String.format(getResources().getString(R.string.sql_select_history), VehicleID, quoteLiteral(SearchText)));

                //Now add the results to the history list
                while (data.next())
                {
                    HistoryItem tempHistoryItem = new HistoryItem();
                    tempHistoryItem.DatePerformed = data.getString("DatePerformed");
                    tempHistoryItem.Invoice = data.getString("Invoice");
                    tempHistoryItem.Description = data.getString("Description");
                    tempHistoryItem.Category = data.getString("Category");
                    tempHistoryItem.Technician = data.getString("Technician");
                    tempHistoryItem.Odometer = data.getString("Odometer");
                    tempHistoryItem.LineItemID = data.getString("LineItemID");
                    tempHistoryItem.part_labor = data.getString("part_labor");
                    tempHistoryItem.ImageCount = data.getInt("ImageCount");
                    // The type is upper-cased here, so the adapter's label and colour comparisons
                    // see upper-case values.
                    tempHistoryItem.Type = data.getString("ItemType").toUpperCase();
                    HistoryItemListTemp.add(tempHistoryItem);
                }
            }
            catch(Exception ex)
            {
                Log.d("", "");
            }
            return urls[1];
        }
        @Override
        protected void onPostExecute(String result)
        {
            // This is null only if no query has ever started. After a failed query it is an empty
            // list, which clears the display.
            if (HistoryItemListTemp != null)
            {
                HistoryItemList = HistoryItemListTemp;
                HistoryItemAdapter adapter;
                // getActivity is null when the fragment was detached before the query finished. In
                // that case nothing is bound.
                if(getActivity() != null)
                {
                    // The adapter gets an array copy of the list. The click handler below reads
                    // HistoryItemList itself, and both hold the same rows in the same order.
                    adapter = new HistoryItemAdapter(getActivity(), R.layout.listview_item_history, HistoryItemList.toArray(new HistoryItem[HistoryItemList.size()]));
                    list=(ListView)getActivity().findViewById(R.id.HistoryList);
                    if (list != null)
                    {
                        list.setAdapter(adapter);

                        //Setting all of the below code so the list receives the clicks and not the image button
                        list.setItemsCanFocus(false);
                        list.setClickable(true);
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                            {
                                // Ignores positions past the end of the list; with 3 items only
                                // positions 0 to 2 open anything.
                                if ((HistoryItemList.size() - 1) >= position)
                                {
                                    //Store the lineitemid for re-use
                                    Bundle extras = new Bundle();
                                    extras.putString("LineItemID", HistoryItemList.get(position).LineItemID);
                                    extras.putBoolean("IsEditable", false); //This tells the launched activity that this is NOT in edit mode
                                    // Code "0" opens a part, "1" labor, "4" a sublet and "5" a
                                    // note. Any other code, such as "2", opens nothing.
                                    String part_labor = HistoryItemList.get(position).part_labor;

                                    //Determine the type of item that was clicked so we can launch the proper view and send the LineItemID as well
                                    if (part_labor.equals("0"))
                                    {
                                        //Part
                                        Intent intentPart = new Intent(getActivity(), PartActivity.class);
                                        intentPart.putExtras(extras); // put bundle to intent
                                        startActivity(intentPart); // start activity
                                    }
                                    else if (part_labor.equals("1"))
                                    {
                                        //Labor
                                        Intent intentLabor = new Intent(getActivity(), LaborActivity.class);
                                        intentLabor.putExtras(extras); // put bundle to intent
                                        startActivity(intentLabor); // start activity
                                    }
                                    else if (part_labor.equals("4"))
                                    {
                                        //Sublet
                                        Intent intentSublet = new Intent(getActivity(), SubletActivity.class);
                                        intentSublet.putExtras(extras); // put bundle to intent
                                        startActivity(intentSublet); // start activity
                                    }
                                    else if (part_labor.equals("5"))
                                    {
                                        //Note
                                        Intent intentNote = new Intent(getActivity(), NoteActivity.class);
                                        intentNote.putExtras(extras); // put bundle to intent
                                        startActivity(intentNote); // start activity
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Only the exit button is handled. Closing with refresh reruns the query after the text is
     * cleared, so the full history is shown again.
     */
    class ButtonClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (v == HistorySearchExitImageButton)
            {
                CloseClearSearch(true);
            }
        }
    }

    class EditAction implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean handled = false;
            // Only the search action is consumed. Other actions return false so the default editor
            // handling still applies.
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                //Being this way enables us to see our search results on the screen that is hidden by the keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, 0);

                //Fill the history
                FillHistory();

                handled = true;
            }
            return handled;
        }
    }

    /**
     * The text is cleared before FillHistory runs, so a refresh snapshots an empty filter. With
     * refresh false the bar is only hidden and the list keeps its last results.
     */
    private void CloseClearSearch(boolean refresh)
    {
        HistorySearchLayout.setVisibility(View.GONE);
        HistorySearchEditText.setText("");
        HistorySearchEditText.clearFocus();

        //Hide the keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, so the call works after the field has lost focus.
        imm.hideSoftInputFromWindow(HistorySearchEditText.getWindowToken(), 0);

        if (refresh)
        {
            FillHistory();
        }
    }

    /**
     * Two chained asynchronous steps. The VIN query runs through SQLHelper, and its callback then
     * asks App.multiLocationHelper for history by VIN. Each listener is registered before its
     * request is sent, so the result has a receiver when it arrives.
     */
    private void getMultiLocationHistory()
    {
        //Get the vin number for this vehicle
        SQLHelper vinHelper = new SQLHelper(getContext());
        vinHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet result) {
                try {
                    // Only the first row is used. If there is no row, or its VIN is empty, the
                    // multi-location request is never made.
                    if (result.next()) {
                        String vin = result.getString("vin");
                        if (!vin.equals("")) {
                            //Check multi location for any history for this vehicle
                            App.multiLocationHelper.setHistoryCompleteListener(new MultiLocationHelper.OnHistoryCompleteListener() {
                                @Override
                                public void onHistoryComplete(String html) {
                                    // An empty result leaves the button layout as it was and
                                    // attaches no click handler.
                                    if (!html.equals("")) {
                                        //Set the html of the multilocation history
                                        multiLocationHistoryHtml = html;

                                        //Show the button
                                        MultiLocationLayout.setVisibility(View.VISIBLE);

                                        //Pulse the multilocation button
                                        AnimationHelper.pulse(getContext(), MultiLocationButton);

                                        MultiLocationButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                //Load the large preview of multilocation history
                                                HttpHelper.LoadWebPreviewWithHtml(getContext(), multiLocationHistoryHtml);
                                            }
                                        });
                                    }
                                }
                            });
                            App.multiLocationHelper.getHistory(vin);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Fills the VIN query with VehicleID. It runs after the listener above is set, because the
        // listener is what receives the result.
        vinHelper.fill(String.format(getString(R.string.sql_select_vehicle_vin), VehicleID));
    }
}

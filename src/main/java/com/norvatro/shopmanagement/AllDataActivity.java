/*
 * Runs an ALLDATA repair-information session for one vehicle: it logs in through AllDataHelper on
 * a background thread, matches the vehicle ID passed in the launching intent, then shows that
 * vehicle's home page. Each navigation step (tree-node click, intercepted link, search or back)
 * hands a helper call to an AsyncTask on the thread pool. The returned AllDataResult goes to
 * PopulateAllDataDisplay, which renders either HTML in a WebView or an expanded tree.
 * _AllDataHelper is the shared session state: it is replaced on each login and read by the other
 * tasks and the search watcher. Backing out with no history, finding no vehicle or cancelling the
 * vehicle picker runs LogOutTask, which finishes the activity.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;

public class AllDataActivity extends Activity {

    /**
     * Container that receives either the WebView or the tree view; it is cleared before each new
     * result is shown.
     */
    private LinearLayout _treeViewLinearLayout;

    private Typeface _font;
    /**
     * Session with the ALLDATA service. It is null until the first LoginTask runs and is replaced
     * on every login.
     */
    private AllDataHelper _AllDataHelper;
    private ProgressBar _progressbar;
    private AutoCompleteTextView _searchEditText;
    private Activity _activity;

    private static final String _ActivityTitle = "ALLDATA Repair";

    private String _RepairOrderID = "";
    private String _VehicleID = "";
    private String _VIN = "";


    /**
     * Request code for the login screen, matched in onActivityResult.
     */
    private static final int _LoginRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alldata);

        _activity = this;
        _progressbar = (ProgressBar) findViewById(R.id.LoadingProgressBar);
        _treeViewLinearLayout = (LinearLayout) findViewById(R.id.TreeViewLinearLayout);
        _searchEditText = (AutoCompleteTextView) findViewById(R.id.SearchEditText);
        getActionBar().setDisplayHomeAsUpEnabled(true);


        // The font must be loaded before the setTitle call below, because the overridden setTitle
        // builds a span from _font.
        _font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), _font);

        setTitle(_ActivityTitle);

        // Expects the launching intent to carry extras. VehicleID is the value later passed to
        // SetVehicle during login.
        Bundle bundle = getIntent().getExtras();
        _RepairOrderID = bundle.getString("RepairOrderID");
        _VehicleID = bundle.getString("VehicleID");


        Login();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The span covers the whole title, so the custom font applies to all of it.
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypeFaceSpan(_font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }


    @Override
    public void onBackPressed() {
        // With no session, or no pages in the helper's history, back ends the session, and LogOut
        // finishes the activity once its task completes. Otherwise back steps to the previous
        // ALLDATA page.
        if (_AllDataHelper==null || _AllDataHelper.getHistoryCount()==0 ){
            LogOut();
            return;
        }

        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alldata, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The account item reopens the login screen, whose result restarts or ends the session in
        // onActivityResult. The up arrow behaves like back. True is returned for every item.
        switch ( item.getItemId())
        {
            case R.id.action_account:
                startActivityForResult(AllDataHelper.getLoginIntent(_activity), _LoginRequestCode);
                break;
            case android.R.id.home:
                onBackPressed();
        }
        return true;
    }


    private void Login() {
        _progressbar.setVisibility(View.VISIBLE);
        // THREAD_POOL_EXECUTOR lets this task and the others here run in parallel instead of
        // queueing behind one another.
        new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the login screen retries the whole login; any other result, such as the
        // user backing out, closes the activity.
        if (requestCode == _LoginRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Login();
            } else {
                finish();
            }
        }
    }


    private void LogOut() {
        _progressbar.setVisibility(View.VISIBLE);
        new LogOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void getVehicleHomepage() {

        new HomePageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The progress bar shown here is hidden again in PopulateAllDataDisplay when the result
     * arrives.
     */
    private void GetData(String url) {
        if (_activity != null) {
            _progressbar.setVisibility(View.VISIBLE);

            new GetDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }


    }


    private void GoBack() {
        _progressbar.setVisibility(View.VISIBLE);

        new GoBackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    private void PerformSearch(String SearchText) {

        ((InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
        _searchEditText.dismissDropDown();
        _progressbar.setVisibility(View.VISIBLE);

        new PerformSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SearchText);
    }

    private class SearchAction
            implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Consumes only the keyboard's search action; returning false leaves other actions to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                PerformSearch(v.getText().toString());
                return true;
            }
            return false;
        }
    }


    private class SearchSuggestionSelection
            implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast relies on dropdown rows being TextViews, which holds for
            // android.R.layout.simple_dropdown_item_1line used by the suggestions adapter.
            TextView t = (TextView)view;
            PerformSearch(t.getText().toString());
        }
    }

    private class PerformSearchTask extends AsyncTask<String, Void, Void> {

        /**
         * Stays null if the helper call throws, and PopulateAllDataDisplay then shows the
         * loading-problem toast.
         */
        AllDataHelper.AllDataResult results;

        @Override
        protected Void doInBackground(String... SearchText) {
            //Will execute things in a new thread ..
            try {//Background task

                results = _AllDataHelper.DoAllDataSearch(SearchText[0]);

            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void unused) {

            PopulateAllDataDisplay(results);
            //Update UI ...
        }
    }


    private class LogOutTask extends AsyncTask<String, Void, Void> {

        AllDataHelper.AllDataResult results;

        @Override
        protected Void doInBackground(String... SearchText) {
            //Will execute things in a new thread ..
            try {//Background task

                _AllDataHelper.Logout();

            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void unused) {

            // Finishes whether or not Logout threw, since exceptions are only printed.
            finish();
        }
    }

    private class HomePageTask extends AsyncTask<String, Void, Void> {

        AllDataHelper.AllDataResult results;

        @Override
        protected Void doInBackground(String... SearchText) {
            //Will execute things in a new thread ..
            try {//Background task

                // Relies on a vehicle already being set on the helper; this task is started only
                // after SetVehicle in LoginTask.
                results = _AllDataHelper.GetVehicleHomePage();

            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void unused) {

            PopulateAllDataDisplay(results);
            //Update UI ...
        }
    }

    private class GetDataTask extends AsyncTask<String, Void, Void> {

        AllDataHelper.AllDataResult results;

        @Override
        protected Void doInBackground(String... SearchText) {
            //Will execute things in a new thread ..
            try {//Background task

                // The URL comes from a clicked tree node or an intercepted WebView link.
                results = _AllDataHelper.GetData(SearchText[0]);

            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void unused) {

            PopulateAllDataDisplay(results);
            //Update UI ...
        }
    }

    private class GoBackTask extends AsyncTask<String, Void, Void> {

        AllDataHelper.AllDataResult results;

        @Override
        protected Void doInBackground(String... SearchText) {
            //Will execute things in a new thread ..
            try {//Background task

                // The helper supplies the previous page from its history. onBackPressed starts
                // this only when getHistoryCount is not 0.
                results = _AllDataHelper.GoBack();

            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void unused) {

            PopulateAllDataDisplay(results);
            //Update UI ...
        }
    }


    private class LoginTask extends AsyncTask<String, Void, String> {


        boolean isLoggedin = false;
        ArrayList<AllDataHelper.Vehicle> VehicleList = null;

        @Override
        protected String doInBackground(String... SearchText) {
            //Will execute things in a new thread ..
            try {//Background task

                // An existing logged-in session is closed first, so a retry after the login screen
                // starts from a fresh helper.
                if (_AllDataHelper != null)
                {
                    if (_AllDataHelper.IsLoggedIn()==true){
                        _AllDataHelper.Logout();
                    }
                }

                _AllDataHelper = new AllDataHelper(_activity);
                isLoggedin = _AllDataHelper.Login();
                if (isLoggedin == true) {
                    // SetVehicle with the ID returns the matching vehicles. It is skipped when
                    // login fails, which leaves VehicleList null.
                    VehicleList = _AllDataHelper.SetVehicle(_VehicleID);

                }

            } catch (Exception e) {

                e.printStackTrace();
            }
            return "";
        }


        @Override
        protected void onPostExecute(String result) {
            // A failed login opens the login screen, and its result comes back through
            // onActivityResult.
            if (isLoggedin == false) {
                startActivityForResult(AllDataHelper.getLoginIntent(_activity), _LoginRequestCode);
            } else {

                _searchEditText.setVisibility(View.VISIBLE);
                // The search field is shown and wired only once a session exists.
                _searchEditText.addTextChangedListener(new SearchTextChanged());
                _searchEditText
                        .setOnEditorActionListener(new SearchAction());

                _searchEditText.setOnItemClickListener(new SearchSuggestionSelection());

                // Zero matches end the session after the toast, one match is used directly, and
                // two or more go to a picker dialog.
                if (VehicleList == null || VehicleList.size()==0) {

                    Toast.makeText(_activity, "We could not find the vehicle, please make sure there is a valid VIN...", Toast.LENGTH_LONG).show();
                    LogOut();
                    return;
                }

                if (VehicleList.size() == 1) {
                    // The title becomes "ALLDATA Repair - " plus the description, and the vehicle
                    // is set before the home page is requested.
                    setTitle(_ActivityTitle + " - " + VehicleList.get(0).description);
                    _AllDataHelper.SetVehicle(VehicleList.get(0));
                    getVehicleHomepage();
                } else {
                    ArrayList<String> VehicleListDescriptions = new ArrayList<String>();
                    for (AllDataHelper.Vehicle v : VehicleList) {
                        VehicleListDescriptions.add(v.description);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                    // which is the tapped row index; it matches VehicleList because the
                    // descriptions were added in list order.
                    builder.setItems(VehicleListDescriptions.toArray(new String[VehicleListDescriptions.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            setTitle(_ActivityTitle + " - " + VehicleList.get(which).description);

                            _AllDataHelper.SetVehicle(VehicleList.get(which));
                            getVehicleHomepage();
                            dialog.dismiss();
                        }
                    });
                    // Cancelling the picker logs out, which finishes the activity.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogOut();
                        }
                    });
                    builder.setTitle("Choose Vehicle");
                    builder.show();

                }
            }
        }
    }

    private class SearchTextChanged implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Typing is ignored until a logged-in session exists.
            if (_AllDataHelper==null || _AllDataHelper.IsLoggedIn()==false){
                return;
            }

            String SearchText = s.toString();

            // Suggestions are fetched from three characters on: "bra" triggers a request, and
            // deleting back to "br" clears the dropdown.
            if (SearchText.length() >= 3) {
                getSearchSuggestions(SearchText);
            } else {
                _searchEditText.setAdapter(null);
            }


        }

    }

    private void getSearchSuggestions(String SearchText) {
        new SearchSuggestionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SearchText);
    }

    private class SearchSuggestionsTask extends AsyncTask<String, Void, Void> {

        AllDataHelper.SearchSuggestions results;

        @Override
        protected Void doInBackground(String... SearchText) {
            //Will execute things in a new thread ..
            try {//Background task
                results = _AllDataHelper.GetSearchSuggestions(SearchText[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // A failed fetch leaves results null and the current adapter untouched.
            if (results != null && _searchEditText != null) {

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(_activity,
                        android.R.layout.simple_dropdown_item_1line, results.suggestions);
                _searchEditText.setAdapter(adapter);
            }

        }
    }

    /**
     * Recursively adds adr and all its descendants under ParentNode, to any depth.
     */
    private void AddChildNode(AllDataHelper.AllDataResult adr, TreeNode ParentNode) {

        TreeNode t = new TreeNode(adr).setViewHolder(new AllDataHolder(_activity));
        ParentNode.addChild(t);

        for (AllDataHelper.AllDataResult adr2 : adr.ChildAllDataResultList) {

            AddChildNode(adr2, t);
        }
    }

    /**
     * A result with non-empty Content renders as HTML; otherwise its children render as a tree.
     * The first two levels are added inline and deeper ones through AddChildNode, so the whole
     * hierarchy appears, fully expanded. A null result, as when a task's helper call threw, only
     * shows a toast. In each case the progress bar is hidden at the end.
     */
    private void PopulateAllDataDisplay(AllDataHelper.AllDataResult results) {


        if (_activity != null) {
            Utilities.hideKeyboard(_activity);


            if (results != null) {
                // Clears the previous page or tree so only the new result is visible.
                _treeViewLinearLayout.removeAllViews();

                if (results.Content != null && results.Content.equals("") == false) {
                    showContent(results.Content);
                } else {
                    // results itself is not added as a node; its children become the top-level
                    // nodes.
                    TreeNode root = TreeNode.root();

                    for (AllDataHelper.AllDataResult adr : results.ChildAllDataResultList) {

                        TreeNode t = new TreeNode(adr).setViewHolder(new AllDataHolder(_activity));
                        root.addChild(t);

                        for (AllDataHelper.AllDataResult adr2 : adr.ChildAllDataResultList) {
                            TreeNode t2 = new TreeNode(adr2).setViewHolder(new AllDataHolder(_activity));
                            t.addChild(t2);

                            for (AllDataHelper.AllDataResult adr3 : adr2.ChildAllDataResultList) {

                                AddChildNode(adr3, t2);
                            }


                        }
                    }
                    AndroidTreeView tView = new AndroidTreeView(_activity, root);
                    tView.setDefaultNodeClickListener(nodeClickListener);
                    tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                    _treeViewLinearLayout.addView(tView.getView());
                    tView.expandAll();
                }

            } else {
                Toast.makeText(_activity, "There was a problem loading the information. . .", Toast.LENGTH_LONG).show();
            }

            _progressbar.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Nodes with a null or empty URL do nothing on click; the others load their page through
     * GetData.
     */
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {


        @Override
        public void onClick(TreeNode node, Object value) {
            AllDataHelper.AllDataResult data = (AllDataHelper.AllDataResult) value;

            if (data == null || data.URL == null || data.URL.equals("")) {
            } else {
                GetData(data.URL);
            }
        }
    };


    /**
     * Renders one tree node as a single text row.
     */
    public class AllDataHolder extends TreeNode.BaseNodeViewHolder<AllDataHelper.AllDataResult> {

        public AllDataHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(TreeNode node, AllDataHelper.AllDataResult allDataResult) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.layout_alldata_node, null, false);
            TextView tvValue = (TextView) view.findViewById(R.id.node_value);
            tvValue.setText(allDataResult.Name);
            // For a top-level node p1 is the root, which has no parent, so p2 is null and the row
            // is bold; deeper rows use normal weight.
            TreeNode p1 = node.getParent();
            TreeNode p2 = p1.getParent();

            if (p2 == null) {
                tvValue.setTypeface(null, Typeface.BOLD);
            } else {
                tvValue.setTypeface(null, Typeface.NORMAL);

            }

            return view;
        }

        @Override
        public int getContainerStyle() {
            return R.style.TreeNodeStyleCustom;
        }

        /**
         * Left empty, so expanding or collapsing does not change the row's appearance.
         */
        @Override
        public void toggle(boolean active) {

        }
    }


    /**
     * Intercepts link navigation in the shown content.
     */
    WebViewClient overrideWebClient = new WebViewClient() {
        @Override

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links containing "ADAG" are fetched through the helper and rendered by this
            // activity. Returning true for every URL means the WebView never navigates by itself,
            // so other links do nothing.
            if (url.contains("ADAG")) {

                GetData(url);

            }


            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            url.contains("ADAG");
        }
    };

    /**
     * Adds a full-size WebView to the container for the HTML returned by the service.
     */
    private void showContent(String Content) {
        WebView myWebView = new WebView(_activity);
        myWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _treeViewLinearLayout.addView(myWebView);

        myWebView.setWebViewClient(overrideWebClient);


        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // 120 sets the initial zoom to 120 percent.
        myWebView.setInitialScale(120);

        // With an empty base URL and history URL, the content is loaded as HTML decoded as UTF-8.
        myWebView.loadDataWithBaseURL("", Content, "text/html; charset=utf-8", "UTF-8", "");

    }


}

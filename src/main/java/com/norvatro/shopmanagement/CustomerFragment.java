/*
 * Shows and edits one customer's record, keyed by the CustID extra on the hosting activity's
 * intent. On each resume, two background tasks read the customer's details and phone rows from
 * SQLConnection and fill the edit fields and the phone list; on stop, the edited fields are sent
 * back as an HTTP PUT. Tapping a phone row opens a dialog that saves it by PUT or POST, reloads
 * the phones and may run a reverse-phone lookup to fill a placeholder name or a blank address.
 * Leaving the zip field runs a lookup that fills city and state. The shared customer record is
 * written in background threads and read on the UI thread in each task's onPostExecute.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.norvatro.shopmanagement.Model.CustomerModel;
import com.norvatro.shopmanagement.Model.CustomerNameModel;
import com.norvatro.shopmanagement.Model.CustomerPhoneModel;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomerFragment extends Fragment {
    /**
     * Empty public constructor so the framework can re-create the fragment by reflection.
     */
    public CustomerFragment() {}

    EditText CustomerFirstNameEditText, CustomerLastNameEditText, CustomerAddressEditText, CustomerCityEditText,
            CustomerStateEditText, CustomerZipEditText, CustomerEmailEditText, CustomerCompanyEditText;
    ListView PhoneListView;
    /**
     * PhoneItemList backs the visible list; PhoneItemListTemp is built by FillPhoneTask in the
     * background and only swapped into PhoneItemList in onPostExecute on the UI thread.
     */
    List<PhoneItem> PhoneItemList, PhoneItemListTemp;
    /**
     * Shared record filled by FillCustomerTask and partly overwritten by DecodeZipTask; the map
     * menu action reads its stored address, not the text currently in the fields.
     */
    CustomerItem customer = new CustomerItem();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.fragment_customer, container, false);
        Typeface Roboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(root, Roboto);
        // The hosting activity must supply a CustID extra; every query, request path and the
        // text-message screen below are keyed by it.
        final Bundle extras = getActivity().getIntent().getExtras();
        customer.CustID = extras.getString("CustID");

        CustomerFirstNameEditText = (EditText)root.findViewById(R.id.CustomerFirstNameEditText);
        CustomerLastNameEditText = (EditText)root.findViewById(R.id.CustomerLastNameEditText);
        CustomerAddressEditText = (EditText)root.findViewById(R.id.CustomerAddressEditText);
        CustomerCityEditText = (EditText)root.findViewById(R.id.CustomerCityEditText);
        CustomerStateEditText = (EditText)root.findViewById(R.id.CustomerStateEditText);
        CustomerZipEditText = (EditText)root.findViewById(R.id.CustomerZipEditText);
        CustomerEmailEditText = (EditText)root.findViewById(R.id.CustomerEmailEditText);
        CustomerCompanyEditText = (EditText)root.findViewById(R.id.CustomerCompanyEditText);

        // Losing focus on the zip field triggers DecodeZipCode, which can fill city and state.
        CustomerZipEditText.setOnFocusChangeListener(new EditTextFocusChanged());

        return root;
    }
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the fragment re-reads the record and phones and
        // overwrites whatever text the fields held.
        FillCustomerAll();


    }

    @Override
    public void onStop(){
        super.onStop();
        // Saving happens whenever the fragment stops; neither menu action shown saves explicitly.
        UpdateCustomerInfo();
    }

    @Override
    public void onCreate(Bundle savedInstancestate){
        super.onCreate(savedInstancestate);
        setHasOptionsMenu(true);
        // Retaining the instance keeps customer and the phone lists across configuration changes
        // such as rotation, while onCreateView rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.customer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_customer_map_address:
                // Built from the loaded record, so unsaved edits are not used; for example "12
                // Main St", "Springfield", "IL", "62701" gives "12 Main St Springfield IL 62701".
                String loc = customer.Address + " " + customer.City + " " + customer.State + " " + customer.ZipCode;
                // A geo URI with 0,0 and a q parameter asks the map app to search for the address
                // text rather than a coordinate.
                Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + loc));
                // Pins the intent to one named maps activity instead of letting the system pick a
                // handler.
                geoIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(geoIntent);
                // Reports the map-address action through URLExecute with its dedicated action
                // code.
                new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_ADDRESS_MAP);
                break;
            case R.id.menu_customer_text_message:
                // Passes the same CustID on so the text-message screen works on this customer.
                Bundle extras = new Bundle();
                extras.putString("CustID", customer.CustID);
                Intent intent = new Intent(getActivity(), TextMessageActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads all eight fields, skips saving when there is nothing identifying, maps the text into a
     * CustomerModel and sends it as a PUT to this customer's path.
     */
    private void UpdateCustomerInfo(){
        String Company, Address, City, State, Zip, FirstName, LastName, Email;
        Company = CustomerCompanyEditText.getText().toString();
        Address = CustomerAddressEditText.getText().toString();
        City = CustomerCityEditText.getText().toString();
        State = CustomerStateEditText.getText().toString();
        Zip = CustomerZipEditText.getText().toString();
        FirstName = CustomerFirstNameEditText.getText().toString();
        LastName = CustomerLastNameEditText.getText().toString();
        Email = CustomerEmailEditText.getText().toString();

        // A record needs a company or a first or last name; with only an address typed, nothing is
        // sent.
        if ((Company.equals("") && FirstName.equals("") && LastName.equals(""))) return;
        if ((Company.equals("") && Company.equals("") && Address.equals("") && City.equals("") && State.equals("") && Zip.equals("")
                && FirstName.equals("") && LastName.equals("") && Email.equals(""))) return;

        // LocationID must be stored as a numeric string; with the empty default, Integer.valueOf
        // throws NumberFormatException.
        SharedPreferences mySettings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
        CustomerModel cm = new CustomerModel();
        cm.ShopId = Integer.valueOf(mySettings.getString("LocationID", ""));
        cm.IndividualCustomerName = new CustomerNameModel();
        cm.IndividualCustomerName.FirstName = FirstName;
        cm.IndividualCustomerName.Lastname = LastName;
        cm.Street1 = Address;
        cm.City = City;
        cm.State = State;
        cm.ZipCode = Zip;

        cm.EmailAddress = Email;
        // The single email is always sent as the primary one with the fixed title "Email".
        cm.EmailTitle = "Email";
        cm.IsPrimaryEmail = true;

        cm.CompanyName = Company;

        WebRequestHelper whr = new WebRequestHelper();
        // The completion listener does nothing with the response, so the save result is neither
        // shown nor read back into the fields.
        whr.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
            @Override
            public void onRequestComplete(String JSONResponse) {
                if (JSONResponse != null)
                    if (!JSONResponse.equals("")) {

                    }
            }
        });

        // The PUT path embeds CustID; the request is handed to MakeRequestAsync with the listener
        // above.
        NapaRequestParameters nrp = new NapaRequestParameters(getActivity(), "/api/v1/customers/" + customer.CustID, WebRequestHelper.RequestMethod.HttpPut, cm);
        whr.MakeRequestAsync(nrp);
    }

    /**
     * Starts both loaders on the thread pool; they may finish in either order, and each only
     * touches its own views.
     */
    private void FillCustomerAll(){
        FillCustomer();
        FillPhones();
    }


    private void FillCustomer(){
        // THREAD_POOL_EXECUTOR lets this run alongside FillPhoneTask; two arguments are passed
        // because doInBackground returns params[1].
        new FillCustomerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "","");
    }

    /**
     * Plain holder whose fields default to empty strings, so setText shows blanks when no row is
     * loaded.
     */
    public class CustomerItem {
        String CustID = "";
        String AddressID = "";
        String Company = "";
        String FirstName = "";
        String LastName = "";
        String Address = "";
        String City = "";
        String State = "";
        String ZipCode = "";
        String EmailAddress = "";
    }

    private class FillCustomerTask extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String ...params) {
            try {
                SQLConnection sqlc = new SQLConnection(getActivity());
                // The query text comes from a string resource with CustID put into its format
                // placeholder.
                java.sql.ResultSet rs = sqlc.Fill(String.format(getResources().getString(R.string.sql_select_customer_details), customer.CustID));

                // With several rows the last one wins; with none, the fields keep their previous
                // values.
                while (rs.next()) {
                    customer.AddressID = rs.getString("AddressID");
                    customer.Company = rs.getString("Company");
                    customer.FirstName = rs.getString("FirstName");
                    customer.LastName = rs.getString("LastName");
                    customer.Address = rs.getString("Address");
                    customer.City = rs.getString("City");
                    customer.State = rs.getString("State");
                    customer.ZipCode = rs.getString("ZipCode");
                    customer.EmailAddress = rs.getString("EmailAddress");
                }
            } catch (Exception ex) {
                // Any failure is logged with an empty tag and message, and onPostExecute still
                // shows whatever the record holds.
                Log.d("","");
            }
            // Returns the empty second argument; onPostExecute ignores it.
            return params[1];
        }


        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread and replaces the field text with the loaded values.
            CustomerFirstNameEditText.setText(customer.FirstName);
            CustomerLastNameEditText.setText(customer.LastName);
            CustomerAddressEditText.setText(customer.Address);
            CustomerCityEditText.setText(customer.City);
            CustomerStateEditText.setText(customer.State);
            CustomerZipEditText.setText(customer.ZipCode);
            CustomerEmailEditText.setText(customer.EmailAddress);
            CustomerCompanyEditText.setText(customer.Company);
        }

    }

    private void FillPhones(){
        // Thread-pool execution, as with the customer loader, so the initial loads run in
        // parallel.
        new FillPhoneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "","");
    }

    private void FillPhonesDelayed(){
        // execute() uses the default serial executor, so this reload queues behind other serially
        // run tasks; it is used after a phone save.
        new FillPhoneTask().execute("", "");
    }

    private class FillPhoneTask extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String ...params) {
            try {
                SQLConnection sqlc = new SQLConnection(getActivity());
                ResultSet rs = sqlc.Fill(String.format(getResources().getString(R.string.sql_select_customer_phones), customer.CustID));

                // A fresh list each run; if the query throws before this line, the previous list
                // (or null on the first run) is kept and shown.
                PhoneItemListTemp = new ArrayList<PhoneItem>();

                while (rs.next()) {
                    PhoneItem pi = new PhoneItem();
                    pi.PhoneDescription = rs.getString("PhoneDescription");
                    pi.PhoneID = rs.getString("PhoneID");
                    pi.PhoneNumber = rs.getString("PhoneNumber");
                    pi.IsPrimaryPhone = rs.getBoolean("IsPrimaryPhone");
                    // Rows with IsExists false are treated by the click handler as empty slots for
                    // adding a new phone.
                    pi.IsExists = rs.getBoolean("IsExists");

                    PhoneItemListTemp.add(pi);

                }
            } catch (Exception ex) {
            }
            return params[1];
        }


        @Override
        protected void onPostExecute(String result) {
            if (PhoneItemListTemp != null) {
                PhoneItemList = PhoneItemListTemp;
                // The activity is null once the fragment has detached, so the list is not rebuilt
                // then.
                if (getActivity() != null) {
                    PhoneItemAdapter pia = new PhoneItemAdapter(getActivity(),
                            R.layout.listview_item_phone,
                            PhoneItemList.toArray(new PhoneItem[PhoneItemList.size()]));
                    // Looked up through the activity's view tree rather than the fragment root; if
                    // it is not found, no list is bound.
                    PhoneListView = (ListView) getActivity().findViewById(R.id.CustomerPhoneListView);

                    if (PhoneListView != null) {
                        PhoneListView.setAdapter(pia);
                        PhoneListView.setItemsCanFocus(false);
                        PhoneListView.setClickable(true);
                        PhoneListView.setLongClickable(true);
                        PhoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Guards against a position beyond the current list, e.g. position
                                // 3 when PhoneItemList holds three items.
                                if (PhoneItemList.size() - 1 >= position) {
                                    final PhoneItem phoneItem = PhoneItemList.get(position);

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    View phone = View.inflate(getActivity(), R.layout.dialog_phone, null);
                                    builder.setView(phone);

                                    String s = "";
                                    // For a placeholder row the item itself is reset to an empty
                                    // number and "Cell"; that change stays on the item even if the
                                    // dialog is dismissed.
                                    if (!phoneItem.IsExists){
                                        s = "Add";
                                        phoneItem.PhoneNumber = "";
                                        phoneItem.PhoneDescription = "Cell";
                                    }
                                    else
                                        s = "Edit";
                                    builder.setTitle(s + " Phone");

                                    final EditText PhoneDescriptionEditText = (EditText)phone.findViewById(R.id.PhoneDescriptionEditText);
                                    final EditText PhoneNumberEditText = (EditText)phone.findViewById(R.id.PhoneNumberEditText);
                                    final CheckBox IsPrimaryCheckBox = (CheckBox)phone.findViewById(R.id.IsPrimaryCheckBox);

                                    PhoneDescriptionEditText.setText(phoneItem.PhoneDescription);
                                    // Tapping the description opens a picker of the phone_labels
                                    // array instead of relying on typing.
                                    PhoneDescriptionEditText.setOnClickListener(new View.OnClickListener(){
                                        @Override
                                        public void onClick(View v) {
                                            AlertDialog.Builder shareDialog = new AlertDialog.Builder(getContext());

                                            shareDialog.setItems(getResources().getStringArray(R.array.phone_labels), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // The array is re-read and indexed by which, which
                                                    // matches the order the items were listed.
                                                    PhoneDescriptionEditText.setText(getResources().getStringArray(R.array.phone_labels)[which]);
                                                    dialog.dismiss();
                                                }
                                            });

                                            shareDialog.setNegativeButton("Cancel", null);
                                            shareDialog.setTitle("Share");
                                            shareDialog.show();
                                        }
                                    });

                                    // The watcher is added before setText, so the stored number
                                    // also passes through PhoneNumberTextWatcher.
                                    PhoneNumberEditText.addTextChangedListener(new PhoneNumberTextWatcher());
                                    PhoneNumberEditText.setText(phoneItem.PhoneNumber);

                                    IsPrimaryCheckBox.setChecked(phoneItem.IsPrimaryPhone);


                                            // OK copies the dialog values onto the item first, so
                                            // the list reflects them before the reload.
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    phoneItem.PhoneDescription = PhoneDescriptionEditText.getText().toString();
                                                    phoneItem.PhoneNumber = PhoneNumberEditText.getText().toString();
                                                    phoneItem.IsPrimaryPhone = IsPrimaryCheckBox.isChecked();

                                                    CustomerPhoneModel cpm = new CustomerPhoneModel();
                                                    // CustID must be numeric here; Integer.valueOf
                                                    // throws NumberFormatException otherwise.
                                                    cpm.CustomerId = Integer.valueOf(customer.CustID);
                                                    cpm.PhoneNbr = phoneItem.PhoneNumber;
                                                    cpm.Description = phoneItem.PhoneDescription;
                                                    cpm.IsPrimary = phoneItem.IsPrimaryPhone;

                                                    WebRequestHelper whr = new WebRequestHelper();
                                                    whr.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                                                        @Override
                                                        public void onRequestComplete(String JSONResponse) {
                                                                    // Reloads phones after any response, including null
                                                                    // or empty ones.
                                                                    FillPhonesDelayed();

                                                                    // A lookup runs when the full name ends with "new
                                                                    // customer" ("New Customer" becomes "new customer")
                                                                    // or the city is blank; the number is reduced to
                                                                    // digits, e.g. "(555) 123-4567" to "5551234567".
                                                                    if ((CustomerFirstNameEditText.getText() + " " + CustomerLastNameEditText.getText()).trim().toLowerCase()
                                                                            .endsWith("new customer") ||
                                                                            CustomerCityEditText.getText().toString().toLowerCase().equals(""))
                                                                        new ReversePhoneTask()
                                                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                                    Utilities.stripNonNumeric(PhoneNumberEditText.getText().toString()));
                                                        }
                                                    });

                                                    NapaRequestParameters nrp = null;
                                                    // A stored phone is updated by PUT to its PhoneID
                                                    // path; a placeholder is created by POST to the
                                                    // collection path.
                                                    if (phoneItem.IsExists)
                                                        nrp = new NapaRequestParameters(getActivity(), "/api/v1/customer_phones/" + phoneItem.PhoneID, WebRequestHelper.RequestMethod.HttpPut, cpm);
                                                    else
                                                        nrp = new NapaRequestParameters(getActivity(), "/api/v1/customer_phones/", WebRequestHelper.RequestMethod.HttpPost, cpm);
                                                    whr.MakeRequestAsync(nrp);
                                                }
                                            });


                                    builder.create().show();



                                }
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Only a five-character all-digit zip is looked up: "62701" passes, while "6270" and
     * "62701-1234" do not.
     */
    private void DecodeZipCode(){
        String zip = CustomerZipEditText.getText().toString();
        if (zip.length() == 5 && zip.equals(Utilities.stripNonNumeric(zip))) {
            new DecodeZipTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zip,"");
        }
    }

    private class DecodeZipTask extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String ...params) {
            try {
                SQLConnection sqlc = new SQLConnection(getActivity());
                // params[0] is the zip, put into the zip-decode query's placeholder.
                ResultSet rs = sqlc.Fill(String.format(getResources().getString(R.string.sql_select_zip_decode), params[0]));

                // Only the first row is used; with no row, the record keeps its earlier city and
                // state.
                if (rs.next()) {
                    customer.State = rs.getString("State");
                    customer.City = rs.getString("City");
                }
            } catch (Exception ex) {
            }
            return "";
        }


        @Override
        protected void onPostExecute(String result) {
            // Writes the record's city and state into the fields; with no match these are the
            // loaded values, replacing any typed city or state.
            CustomerCityEditText.setText(customer.City);
            CustomerStateEditText.setText(customer.State);
        }

    }

    /**
     * Declares its own customer field, hiding the fragment's; it stays null unless a non-empty
     * response is parsed.
     */
    private class ReversePhoneTask extends AsyncTask<String,Void,String> {
        CustomerItem customer;


        @Override
        protected String doInBackground(String ...params) {
            try {
                String phone = params[0];
                // The shop's phone from Utilities and the digits passed in are both sent with the
                // lookup.
                String shopPhone = Utilities.GetShopPhone(getActivity());


                HttpHelper httpHelper = new HttpHelper(getActivity());
                // Both numbers are formatted into a GET query for a reversephone request;
                // HttpGet's second argument is passed empty.
                String JSONResponse = httpHelper.HttpGet(String.format("https://api.example/api/api.aspx?request=reversephone&phone=%1$s&input=%2$s"
                        , shopPhone, phone), "");


                // An empty response leaves customer null, so onPostExecute changes nothing.
                if (!JSONResponse.equals("")){
                    JSONObject idResp = new JSONObject(JSONResponse);

                    // Assigned before parsing, so if a later key is missing the JSONException
                    // leaves earlier fields set and the rest as empty strings, and onPostExecute
                    // still applies them.
                    customer = new CustomerItem();
                    customer.Company = idResp.getString("Company");
                    customer.FirstName = idResp.getString("FirstName");
                    customer.LastName = idResp.getString("LastName");
                    customer.Address = idResp.getString("Address");
                    customer.City = idResp.getString("City");
                    customer.State = idResp.getString("State");
                    customer.ZipCode = idResp.getString("Zip");
                }
            }
            catch(Exception e){

            }


            return "";
        }

        @Override
        protected void onPostExecute(String jobMessage) {
            // Checks the fragment is still attached before touching views or starting URLExecute.
            if (getActivity() != null) {
                if (customer != null) {
                    // The trigger conditions are checked again here, so only a placeholder name is
                    // replaced and only a blank city brings in the whole address.
                    if ((CustomerFirstNameEditText.getText() + " " + CustomerLastNameEditText.getText()).trim().toLowerCase().endsWith("new customer")) {
                        CustomerCompanyEditText.setText(customer.Company);
                        CustomerFirstNameEditText.setText(customer.FirstName);
                        CustomerLastNameEditText.setText(customer.LastName);
                    }
                    if (CustomerCityEditText.getText().toString().toLowerCase().equals("")) {
                        CustomerAddressEditText.setText(customer.Address);
                        CustomerCityEditText.setText(customer.City);
                        CustomerStateEditText.setText(customer.State);
                        CustomerZipEditText.setText(customer.ZipCode);
                    }

                    // Reported whenever a lookup result exists, whether or not any field was
                    // changed.
                    new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_REVERSE_PHONE);
                }
            }
        }
    }

    /**
     * Hands focus loss on the zip field to DecodeZipCode; gaining focus does nothing.
     */
    class EditTextFocusChanged implements  View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) DecodeZipCode();
        }
    }
}

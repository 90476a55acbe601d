/*
 * Screen where the user edits advanced bid search criteria, saves them to the "AppData" shared
 * preferences, and then opens the bid search list. onCreate fills the trade category spinner from
 * cached JSON. When that cache is empty, LoadCategoriesAsyncTask fetches the categories from the
 * server instead, and onCreate then restores any saved criteria into the fields. doSearch builds
 * one address string, geocodes it, validates the state, writes the criteria with a latitude and
 * longitude, and starts Bid_SearchBids with the admin extras it received; doReset writes blank
 * values instead. An unseen-message count arrives through EventBus between onStart and onStop,
 * drives a badge and is cached in preferences, while the progress dialog field is shared by
 * geocoding and the category task.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class Bid_SearchBids_Advanced extends AppCompatActivity {

    /**
     * Log tag built from the runtime class name, so it names whichever class this instance
     * actually is.
     */
    private final String TAG = this.getClass().getName();

    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;


    /**
     * Default for every preferences read in this class, so a missing key reads as an empty string
     * rather than null.
     */
    public static final String DEFAULT = "";




    EditText txtJobTitle, txtDescription;
    EditText txtAddressLine1, txtAddressLine2, txtAddressCity, txtAddressState, txtAddressZIP;

    /**
     * Single progress dialog reference; getLocationFromAddress and LoadCategoriesAsyncTask each
     * replace it with a newly shown dialog, so it always points to whichever dialog was created
     * last.
     */
    ProgressDialog pd;

    String strUserID;



    /**
     * Only set when categories are requested from the server in onCreate; it is built with the
     * task and the dialog that task just created.
     */
    private TaskCanceler taskCanceler;
    private ImageView addPostImage;
    private TextView addPostText;

    private ImageView placeBidImage;

    private TextView placeBidText;

    Spinner SpinnerTradeType;

    /**
     * The admin search fields are filled from the launching intent in onCreate and are only passed
     * on unchanged to Bid_SearchBids by doSearch and doReset.
     */
    Boolean searchAsAdmin = false;

    int adminSearchTradeCatCode = 0;
    String adminSearchTradeCatDesc = "";

    String searchAsAdminForUserID = "";
    String adminSearchCompanyName = "";

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Spinner entries are category descriptions with "All" at index 0. The map pairs each category
     * code with its description: doSearch finds a code from the selected description, and the
     * restore steps find a description from a saved code.
     */
    ArrayList<String> CategoryArrayList = new ArrayList<String>();
    HashMap<String, String> categoryMap = new HashMap<String, String>();
    ///////////////////////////////////////////////
    //////////////// Notifications
    @Override
    public void onResume(){
        super.onResume();

        // Stopping and then starting the service on every resume restarts it each time this screen
        // returns to the foreground.
        Intent unseenIntent = new Intent(this, UnseenMessagesService.class);
        stopService(unseenIntent);

        unseenIntent = new Intent(this, UnseenMessagesService.class);
        startService(unseenIntent);


    }

    @Override
    public void onStop() {
        // Unregistering here mirrors the registration in onStart, so badge events are only
        // delivered while the activity is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Delivered on the main thread, so the views can be updated directly. The trimmed count is
     * both shown and cached, letting the next onCreate draw the badge before a fresh event
     * arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event){

        String numOfUnseenMessages = event.numOfUnseenMessages;
        numOfUnseenMessages = numOfUnseenMessages.trim();
        setMessagesNotification(numOfUnseenMessages);

        storeNumOfUnseenMessages(numOfUnseenMessages);


    }

    public void storeNumOfUnseenMessages(String numOfUnseenMessages){
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        // commit writes synchronously, so the count is stored before the method returns.
        editor.commit();
    }

    public void setMessagesNotification(String numOfUnseenMessages){

        // An empty string, "0" or "N/A" hides the badge and clears its text; any other value is
        // parsed as an integer and shown.
        if ((numOfUnseenMessages.length() > 0) && (!numOfUnseenMessages.equals("0")) && (!numOfUnseenMessages.equals("N/A"))){
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);


            // Parsed only to choose a size range; the string itself is what gets displayed.
            Integer unseenMessages = Integer.valueOf(numOfUnseenMessages);

            // Smaller text and shifted margins keep wider numbers inside the badge. For example
            // "7" gets 9dip text with margins of 4.5dp left and 0 top, "42" gets 7dip with 3dp and
            // 2dp, and "350" gets 6dip with 2dp and 3dp.
            if (unseenMessages < 10){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int)Utils_Main.dpToPx(this, 4.5f), (int)Utils_Main.dpToPx(this, 0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);

            }else if (unseenMessages < 100){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,7);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int)Utils_Main.dpToPx(this, 3f), (int)Utils_Main.dpToPx(this, 2f), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);

            }else {
                // Counts above 999 are capped for display, so "1500" appears as "999" in the
                // smallest layout.
                if (unseenMessages > 999){
                    numOfUnseenMessages = "999";
                }

                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,6);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int)Utils_Main.dpToPx(this, 2f), (int)Utils_Main.dpToPx(this, 3f), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);

            }

        }else {
            imgMessageNotificationText.setText("");

            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);

        }

    }
    //////////////// Notifications
    ///////////////////////////////////////////////



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which depend on its views
        // existing.
        setContentView(R.layout.activity_advanced_bid_search);

        txtJobTitle = (EditText) findViewById(R.id.txtJobTitle);
        txtDescription = (EditText) findViewById(R.id.txtDescription);

        SpinnerTradeType = (Spinner) findViewById(R.id.SpinnerTradeType);

        txtAddressLine1 = (EditText) findViewById(R.id.txtAddressLine1);
        txtAddressLine2 = (EditText) findViewById(R.id.txtAddressLine2);
        txtAddressCity = (EditText) findViewById(R.id.txtAddressCity);
        txtAddressState = (EditText) findViewById(R.id.txtAddressState);
        txtAddressZIP = (EditText) findViewById(R.id.txtAddressZIP);

        //load notifications
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        // Each admin value is only overwritten when its extra is present; otherwise the field
        // initialisers stay in effect.
        if (getIntent().hasExtra("searchAsAdmin")){
            searchAsAdmin = getIntent().getBooleanExtra("searchAsAdmin", false);
        }

        if (getIntent().hasExtra("searchAsAdminForUserID")){
            searchAsAdminForUserID = getIntent().getStringExtra("searchAsAdminForUserID");
        }

        if (getIntent().hasExtra("adminSearchTradeCatCode")){
            adminSearchTradeCatCode = getIntent().getIntExtra("adminSearchTradeCatCode", 0);
        }

        if (getIntent().hasExtra("adminSearchTradeCatDesc")){
            adminSearchTradeCatDesc = getIntent().getStringExtra("adminSearchTradeCatDesc");
        }

        if (getIntent().hasExtra("adminSearchCompanyName")){
            adminSearchCompanyName = getIntent().getStringExtra("adminSearchCompanyName");
        }

        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String NumOfUnreadMessages = sharedpreferences.getString("NumOfUnreadMessages", DEFAULT);


        // A count never stored comes back as the empty default, which makes
        // setMessagesNotification hide the badge.
        if (NumOfUnreadMessages != null){
            setMessagesNotification(sharedpreferences.getString("NumOfUnreadMessages", DEFAULT));
        }




        // Both values are JSON stored under these keys; an absent key gives the empty default to
        // decode.
        String CategoryArrayListString = sharedpreferences.getString("CategoryArrayList", DEFAULT);
        String CategoryHashMapString = sharedpreferences.getString("CategoryHashMap", DEFAULT);

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<String>>() {}.getType();

        CategoryArrayList = gson.fromJson(CategoryArrayListString, type);
        if (CategoryArrayList != null) {
            // "All" is only inserted when decoding produced a list, so a cached list of N
            // categories becomes N + 1 spinner entries.
            CategoryArrayList.add(0, "All");
        }

        type = new TypeToken<HashMap<String, String>>() {}.getType();
        categoryMap = gson.fromJson(CategoryHashMapString, type);
        // A map that decodes to null is replaced by an empty one, so the containsKey call below
        // and the scan in doSearch have a map to work on.
        if (categoryMap == null) {
            categoryMap = new HashMap<String, String>();
        }



        // Any missing or empty cache sends the request to the server. In that case the spinner is
        // filled in onPostExecute instead of the branch below.
        if (CategoryArrayList == null || CategoryArrayList.size() == 0 || categoryMap == null || categoryMap.size() == 0){


            // no cached categories, load them from the server
            LoadCategoriesAsyncTask asyncAtempt = new LoadCategoriesAsyncTask();
            asyncAtempt.execute();
            // execute runs onPreExecute at once, so pd is already the task's dialog here. The
            // canceler is posted on the main-thread handler with the shared timeout.
            taskCanceler = new TaskCanceler(asyncAtempt, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);



        }else {

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    R.layout.layout_spinner_item_text, CategoryArrayList);

            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            SpinnerTradeType.setAdapter(dataAdapter);

            // "All" was inserted at index 0, so this selects the first entry.
            SpinnerTradeType.setSelection(CategoryArrayList.indexOf("All"), true);

        }

        /////////////////////// Load Saved Criteria
        String savedJobTitle = sharedpreferences.getString("bidSearchTitle", DEFAULT);
        String savedDescription = sharedpreferences.getString("bidSearchDesc", DEFAULT);

        String savedSavedTradeCat = sharedpreferences.getString("bidSearchTradeCat", DEFAULT);

        String savedAddressLine1 = sharedpreferences.getString("bidSearchAddressLine1", DEFAULT);
        String savedAddressLine2 = sharedpreferences.getString("bidSearchAddressLine2", DEFAULT);
        String savedAddressCity = sharedpreferences.getString("bidSearchAddressCity", DEFAULT);
        String savedAddressState = sharedpreferences.getString("bidSearchAddressState", DEFAULT);
        String savedAddressZIP = sharedpreferences.getString("bidSearchAddressZIP", DEFAULT);

        // Only non-empty saved values are restored, so blank ones leave the layout's own text in
        // place.
        if ((savedJobTitle != null) && (savedJobTitle.length() > 0)){
            txtJobTitle.setText(savedJobTitle);
        }

        if ((savedDescription != null) && (savedDescription.length() > 0)){
            txtDescription.setText(savedDescription);
        }

        // Converts the saved category code to its description and selects that entry. On the
        // server path the map is still empty here, so nothing is selected and onPostExecute
        // restores the category once the list arrives.
        if ((savedSavedTradeCat != null) && (savedSavedTradeCat.length() > 0) && CategoryArrayList != null && categoryMap.containsKey(savedSavedTradeCat)){
            String savedTradeCatDesc = categoryMap.get(savedSavedTradeCat);
            SpinnerTradeType.setSelection(CategoryArrayList.indexOf(savedTradeCatDesc), true);
        }


        if ((savedAddressLine1 != null) && (savedAddressLine1.length() > 0)){
            txtAddressLine1.setText(savedAddressLine1);
        }

        if ((savedAddressLine2 != null) && (savedAddressLine2.length() > 0)){
            txtAddressLine2.setText(savedAddressLine2);
        }

        if ((savedAddressCity != null) && (savedAddressCity.length() > 0)){
            txtAddressCity.setText(savedAddressCity);
        }

        if ((savedAddressState != null) && (savedAddressState.length() > 0)){
            txtAddressState.setText(savedAddressState);
        }

        if ((savedAddressZIP != null) && (savedAddressZIP.length() > 0)){
            txtAddressZIP.setText(savedAddressZIP);
        }

        /////////////////////// Load Saved Criteria

        String IsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String IsVendor = sharedpreferences.getString("IsVendor", DEFAULT);
        strUserID = sharedpreferences.getString("UserID", DEFAULT);

        // The bottom bar icons and labels are only changed when the user is not both customer and
        // vendor. A customer-only user gets the post icon with "MY POSTS", and a vendor-only user
        // gets the bid icon with "MY BIDS".
        if (!(IsCustomer.equals("YES") && IsVendor.equals("YES"))) {
            if (IsCustomer.equals("YES")) {
                addPostImage = (ImageView) findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);

                addPostText = (TextView) findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            }

            if (IsVendor.equals("YES")) {
                placeBidImage = (ImageView) findViewById(R.id.imageView15);
                placeBidImage.setImageResource(R.drawable.img_dashboard_bid);

                placeBidText = (TextView) findViewById(R.id.textView15);
                placeBidText.setText("MY BIDS");
            }
        }

    }


    public void backButton(View view) {
        // When no activity sits below this one in the task, the dashboard is opened first, so
        // leaving this screen does not close the app.
        if (isTaskRoot()) {
            Intent dashboard = new Intent(this, Dashboard.class);
            startActivity(dashboard);
            finish();
        }else{
            finish();
        }
    }

    public void searchAction (View view) {
        doSearch();
    }

    public void doSearch () {
        String jobTitle = txtJobTitle.getText().toString();
        String description = txtDescription.getText().toString();

        String addressLine1 = txtAddressLine1.getText().toString();
        String addressLine2 = txtAddressLine2.getText().toString();
        String addressCity = txtAddressCity.getText().toString();
        String addressState = txtAddressState.getText().toString();
        String addressZIP = txtAddressZIP.getText().toString();

        String fullAddress = "";
        String tradeCategory = "";

        // Scans the map for the code whose description equals the selected spinner text. "All" has
        // no map entry, so choosing it leaves tradeCategory empty, the same value doReset stores.
        Set set = categoryMap.entrySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();

            String code = entry.getKey().toString();
            String value = entry.getValue().toString();

            if (SpinnerTradeType.getSelectedItem().toString().equals(value)){
                tradeCategory = code;
                break;
            }
        }

        if (addressLine1.length() > 0){
            fullAddress += addressLine1;

            if (addressLine2.length() > 0){
                fullAddress += ", " + addressLine2;
            }
        }

        if (addressCity.length() > 0){
            if (fullAddress.length() > 0){
                fullAddress += ", ";
            }

            fullAddress += addressCity;

        }

        if (addressState.length() > 0){
            if (fullAddress.length() > 0){
                fullAddress += ", ";
            }

            fullAddress += addressState;

        }

        if (addressZIP.length() > 0){
            if (fullAddress.length() > 0){
                fullAddress += " ";
            }

            fullAddress += addressZIP;

        }

        // Geocoding runs before the state check and even when the address is empty, so the
        // progress dialog appears on every search.
        LatLng location = getLocationFromAddress(this, fullAddress);
        Utils_DbValidation dbValidation = new Utils_DbValidation("USE_STATES");

        // A non-empty state that fails validation only shows a toast; nothing is saved and the
        // user stays on this screen.
        if ((addressState.length() > 0) && (!dbValidation.isValidState(addressState))) {
            Toast.makeText(this, " Invalid State!", Toast.LENGTH_SHORT).show();
        }else {


            SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            editor.putString("bidSearchTitle", jobTitle);
            editor.putString("bidSearchDesc", description);
            editor.putString("bidSearchAddressLine1", addressLine1);
            editor.putString("bidSearchAddressLine2", addressLine2);
            editor.putString("bidSearchAddressCity", addressCity);
            editor.putString("bidSearchAddressState", addressState);
            editor.putString("bidSearchAddressZIP", addressZIP);
            editor.putString("bidSearchTradeCat", tradeCategory);



            // Both coordinates are written as 0 when there is no address, when geocoding returned
            // nothing, or when it returned exactly 0,0. A real pair is stored only when at least
            // one coordinate is non-zero.
            if (fullAddress.trim().length() == 0) {
                // no address given, so location search is not necessary
                editor.putFloat("bidSearchLat", 0);
                editor.putFloat("bidSearchLon", 0);
            } else  {
                // store the location when the address could be resolved, otherwise clear it
                if ((location != null) && ((location.longitude != 0) || (location.latitude != 0))) {
                    editor.putFloat("bidSearchLat", (float) location.latitude);
                    editor.putFloat("bidSearchLon", (float) location.longitude);
                } else {
                    editor.putFloat("bidSearchLat", 0);
                    editor.putFloat("bidSearchLon", 0);
                }
            }


            // commit is synchronous, so the criteria are stored before Bid_SearchBids starts and
            // reads them.
            editor.commit();


            Intent searchBidsFromAdvancedSearch = new Intent(this, Bid_SearchBids.class);


            // The admin values are forwarded exactly as received, and advancedSearchMade marks
            // that the list was opened from this screen.
            searchBidsFromAdvancedSearch.putExtra("searchAsAdminForUserID", searchAsAdminForUserID);
            searchBidsFromAdvancedSearch.putExtra("searchAsAdmin", searchAsAdmin);
            searchBidsFromAdvancedSearch.putExtra("advancedSearchMade", true);
            searchBidsFromAdvancedSearch.putExtra("adminSearchTradeCatCode", adminSearchTradeCatCode);
            searchBidsFromAdvancedSearch.putExtra("adminSearchTradeCatDesc", adminSearchTradeCatDesc);
            searchBidsFromAdvancedSearch.putExtra("adminSearchCompanyName", adminSearchCompanyName);


            startActivity(searchBidsFromAdvancedSearch);
            // finish removes this screen, so the list replaces it in the back stack.
            finish();
        }

    }

    public void resetAction (View view) {
        doReset();
    }

    /**
     * Writes the same keys doSearch writes, using blank strings and zero coordinates, then opens
     * the list with a message for it to show on load. No validation or geocoding happens on this
     * path.
     */
    public void doReset () {

        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString("bidSearchTitle", "");
        editor.putString("bidSearchDesc", "");
        editor.putString("bidSearchAddressLine1", "");
        editor.putString("bidSearchAddressLine2", "");
        editor.putString("bidSearchAddressCity", "");
        editor.putString("bidSearchAddressState", "");
        editor.putString("bidSearchAddressZIP", "");
        editor.putString("bidSearchTradeCat", "");


        editor.putFloat("bidSearchLat", 0);
        editor.putFloat("bidSearchLon", 0);


        editor.commit();


        Intent searchBidsFromAdvancedSearch = new Intent(this, Bid_SearchBids.class);

        searchBidsFromAdvancedSearch.putExtra("searchAsAdminForUserID", searchAsAdminForUserID);
        searchBidsFromAdvancedSearch.putExtra("searchAsAdmin", searchAsAdmin);
        searchBidsFromAdvancedSearch.putExtra("advancedSearchMade", true);
        searchBidsFromAdvancedSearch.putExtra("adminSearchTradeCatCode", adminSearchTradeCatCode);
        searchBidsFromAdvancedSearch.putExtra("adminSearchTradeCatDesc", adminSearchTradeCatDesc);
        searchBidsFromAdvancedSearch.putExtra("adminSearchCompanyName", adminSearchCompanyName);

        searchBidsFromAdvancedSearch.putExtra("toastOnLoadMessage", "Reset to default search settings");

        startActivity(searchBidsFromAdvancedSearch);
        finish();
    }


    /**
     * Shows a non-cancelable dialog, asks the platform Geocoder for up to five matches and returns
     * the first one as a LatLng. It returns null when the lookup gives null or an empty list, or
     * throws IOException, since p1 is still null on that path. The dialog is dismissed before each
     * return.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {
        pd = new ProgressDialog(this);
        pd.setMessage("Loading address data... Please wait...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        // now display the dialog.
        pd.show();

        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng p1 = null;

        try {
            address = coder.getFromLocationName(strAddress,5);
            if (address==null) {
                pd.dismiss();
                return null;
            }

            if (address.size()==0) {
                pd.dismiss();
                return null;
            }

            Address location = address.get(0);

            p1 = new LatLng(location.getLatitude(), location.getLongitude() );

        } catch (IOException ex) {
            Log.d(TAG, "getLocationFromAddress IOException", ex);
            ex.printStackTrace();
        }

        pd.dismiss();
        return p1;
    }


    /**
     * Fetches trade categories from the server. onPreExecute shows the dialog on the main thread,
     * and doInBackground sends the request off that thread and returns the trimmed body.
     * onPostExecute then parses the body and fills the spinner and both category fields.
     */
    public class LoadCategoriesAsyncTask extends AsyncTask<String, Void, String> {

        String LoadCategories_URL;
        /**
         * Starts at 1 and is set to 0 by any exception in doInBackground; onPostExecute uses it to
         * tell a failed request from a response to parse.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The URL is the site base string followed by the categories path, both taken from
            // string resources.
            LoadCategories_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_TRADE_CATEGORIES_URL);

            pd = new ProgressDialog(Bid_SearchBids_Advanced.this);
            pd.setMessage(getString(R.string.LoadCategoriesAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);

            // now display the dialog.
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection conn = null;
            try {
                URL url = new URL(LoadCategories_URL);
                conn = (HttpURLConnection) url.openConnection();
                // Input and output are both enabled because a JSON body is written and the
                // response is read on the same connection.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                // The request body is a JSON object with a single userDataEncrypted field.
                JSONObject jSend = new JSONObject();
                jSend.put("userDataEncrypted", "");

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jSend.toString());
                os.flush();
                os.close();

                int HttpResult = conn.getResponseCode();
                StringBuilder sb = new StringBuilder();

                // The body is only read on HTTP 200. Any other status leaves sb empty, so the
                // first deleteCharAt below throws, the generic catch sets flag to 0, and the user
                // sees the no-internet message.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "utf-8"));

                    try {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } finally {
                        br.close();
                    }

                }


                ////// Remove unnecessary characters //////
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                // Three characters come off the end, the last being the newline appended after the
                // final line read. A body shorter than nine characters throws here and is handled
                // like a failed request.
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                ////// Remove unnecessary characters //////

                return Utils_Main.sbToCleanString(sb);



            } catch (MalformedURLException e) {
                flag = 0;
                Log.d(TAG, "CATCH 1", e);
                e.printStackTrace();
            } catch (IOException e) {
                flag = 0;
                Log.d(TAG, "CATCH 2", e);
                e.printStackTrace();
            } catch (JSONException e) {
                flag = 0;
                Log.d(TAG, "CATCH 3", e);
                e.printStackTrace();
            }catch (Exception e) {
                flag = 0;
                Log.d(TAG, "CATCH 4", e);
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Only reached after one of the catches, so a null result always comes with flag 0.
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // flag 1 means result holds the cleaned body. A body that is not a JSON object throws
            // JSONException and shows the load-error toast.
            if (flag == 1) {
                ///////////////////////////////////////////////////////
                ////////////////////// Proccess returned data /////////
                try {
                    JSONObject jsonObj = new JSONObject(result);

                    String status = "";
                    String reason = "";
                    if (jsonObj.has("status")){
                        status = jsonObj.getString("status");
                    }
                    if (jsonObj.has("reason")){
                        reason = jsonObj.getString("reason");
                    }

                    if (status.equals("success")) {

                        // On success, every key other than status becomes a category, with the key
                        // stored as the code and its value as the spinner description. Both fields
                        // are replaced with fresh collections first, so anything decoded from the
                        // cache in onCreate is discarded.
                        Iterator<String> iter = jsonObj.keys();

                        CategoryArrayList = new ArrayList<String>();
                        categoryMap = new HashMap<String, String>();

                        while(iter.hasNext()) {
                            String key=iter.next();

                            if (!key.equals("status")) {
                                String value = jsonObj.getString(key);
                                CategoryArrayList.add(value);

                                categoryMap.put(key, value);
                            }
                        }

                        // Added after the loop, so "All" is always the first entry whatever order
                        // the keys came in.
                        CategoryArrayList.add(0, "All");

                        // Creating adapter for spinner
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Bid_SearchBids_Advanced.this,
                                R.layout.layout_spinner_item_text, CategoryArrayList);

                        // Drop down layout style - list view with radio button
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // attaching data adapter to spinner
                        SpinnerTradeType.setAdapter(dataAdapter);

                        // the saved category, if any, once the list has come from the server
                        String savedTradeCat = getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("bidSearchTradeCat", "");
                        // Falls back to "All" when no category was saved or when the saved code is
                        // not among the returned keys.
                        SpinnerTradeType.setSelection(CategoryArrayList.indexOf(categoryMap.containsKey(savedTradeCat) ? categoryMap.get(savedTradeCat) : "All"), true);


                        pd.dismiss();


                    }else if (status.equals("invalid")) {
                        // Each non-success branch closes the dialog. A failure with reason
                        // noaccess gets its own message, and an unrecognised status just closes
                        // the dialog without a toast.
                        pd.dismiss();
                        Toast.makeText(Bid_SearchBids_Advanced.this, " Invalid User!", Toast.LENGTH_SHORT).show();

                    }else if (status.equals("failure")) {
                        pd.dismiss();
                        if (reason.equals("noaccess")){
                            Toast.makeText(Bid_SearchBids_Advanced.this, "You can not access this data!", Toast.LENGTH_SHORT).show();

                        }else{
                            Toast.makeText(Bid_SearchBids_Advanced.this, "Can not load trade categories!", Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        pd.dismiss();
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(Bid_SearchBids_Advanced.this, "Can not load trade categories!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Will catch any exception from this execute() block
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(Bid_SearchBids_Advanced.this, "Can not load trade categories!", Toast.LENGTH_SHORT).show();
                }
                ////////////////////// Proccess returned data /////////
                ///////////////////////////////////////////////////////

            }else if (flag == 0){
                // Any exception in doInBackground lands here, and the same no-internet message is
                // shown whatever the cause was.
                pd.dismiss();
                Toast.makeText(Bid_SearchBids_Advanced.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }

        }
    }




    /**
     * Opens the dashboard and finishes this screen; the navigation handlers below follow the same
     * start-then-finish pattern, so back does not return here.
     */
    public void GoToDashboard(View view) {
        Intent dashboard = new Intent(this, Dashboard.class);
        startActivity(dashboard);
        finish();


    }

    /**
     * Customer-only users go to Post_AddNew, vendor-only users to Bid_ViewMyBids, and users with
     * both roles to Post_AddNew. If neither flag is "YES", no inner branch runs and the screen
     * stays open.
     */
    public void GoToNewPost(View view) {


        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String IsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String IsVendor = sharedpreferences.getString("IsVendor", DEFAULT);

        if (!(IsCustomer.equals("YES") && IsVendor.equals("YES"))) {

            if (IsCustomer.equals("YES")) {
                Intent newPost = new Intent(this, Post_AddNew.class);
                startActivity(newPost);
                finish();
            }else{
                if (IsVendor.equals("YES")) {
                    Intent viewMyBids = new Intent(this, Bid_ViewMyBids.class);
                    startActivity(viewMyBids);
                    finish();
                }
            }
        }else {
            Intent newPost = new Intent(this, Post_AddNew.class);
            startActivity(newPost);
            finish();
        }
    }

    /**
     * Customer-only users go to Post_ViewAllPosts. Vendor-only users and users with both roles get
     * the live map when DefaultSearchScreen is "MAP" and the list otherwise. With neither role,
     * nothing is started and the screen stays open.
     */
    public void GoToPlaceBid(View view) {

        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String IsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String IsVendor = sharedpreferences.getString("IsVendor", DEFAULT);

        if (!(IsCustomer.equals("YES") && IsVendor.equals("YES"))) {

            if (IsCustomer.equals("YES")) {
                Intent viewMyPosts = new Intent(this, Post_ViewAllPosts.class);
                startActivity(viewMyPosts);
                finish();
            }else{
                if (IsVendor.equals("YES")) {
                    String DefaultScreen = sharedpreferences.getString("DefaultSearchScreen", DEFAULT);

                    if (DefaultScreen.equals("MAP")) {
                        Intent searchBids = new Intent(this, Bid_SearchBidsLiveMap.class);
                        startActivity(searchBids);

                    }else{
                        Intent searchBids = new Intent(this, Bid_SearchBids.class);
                        startActivity(searchBids);
                    }

                    finish();
                }
            }
        }else {

            // check whether the map or the list is the default search screen
            String DefaultScreen = sharedpreferences.getString("DefaultSearchScreen", DEFAULT);

            if (DefaultScreen.equals("MAP")) {
                Intent searchBids = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(searchBids);

            }else{
                Intent searchBids = new Intent(this, Bid_SearchBids.class);
                startActivity(searchBids);
            }

            finish();
        }
    }

    public void GoToMessaging(View view){
        Intent messaging = new Intent(this, Message_Dashboard.class);
        startActivity(messaging);
        finish();
    }

    public void GoToSettings(View view) {
        Intent settingsMenu = new Intent(this, Settings_Menu.class);
        startActivity(settingsMenu);
        finish();

    }


}

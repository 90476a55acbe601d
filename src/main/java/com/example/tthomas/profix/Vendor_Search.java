/*
 * Shows vendors of one trade category near a location and lets the user change the category with a
 * spinner. onCreate reads the search category, post link, post title, post ID and coordinates from
 * the launching intent, and turns the post link into a request message. It then fills the spinner
 * from categories cached in the AppData preferences or, when none are cached, from
 * LoadTradeCategoriesAsyncTask, which also stores them. Each category selection runs
 * LoadVendorsAsyncTask, which posts the category ID, post ID and coordinates and rebuilds
 * myDataset and the RecyclerView adapter from the reply. An unread-message badge follows EventBus
 * events between onStart and onStop, and most remaining public methods open other screens when
 * clicked.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vendor_Search extends AppCompatActivity {
    
    private final String TAG = getClass().getName();
    private RecyclerView recyclerView;
    /**
     * Replaced with a fresh Vendor_Search_Adapter on every vendor result rather than updated in
     * place.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    Button manageAdBtn, showHereBtn;
    /**
     * Category display names in spinner order, filled from the cached JSON in onCreate or from the
     * category reply.
     */
    ArrayList<String> CategoryArrayList = new ArrayList<String>();
    /**
     * Maps category ID to display name; getKeyByValue searches it by value to turn the spinner's
     * selected name into the ID sent to the server.
     */
    HashMap<String, String> CategoryHashMap = new HashMap<String, String>();
    Spinner SpinnerTradeType;
    /**
     * One progress dialog shared by all vendor loads; each LoadVendorsAsyncTask replaces it in
     * onPreExecute and dismisses it when its result arrives.
     */
    ProgressDialog pd;
    /**
     * Vendor rows for the list; LoadVendorsAsyncTask assigns a new list on every result.
     */
    List<VendorsModel> myDataset;
    ImageView imgMessageNotification, addPostImage, placeBidImage;
    TextView imgMessageNotificationText, placeBidText, addPostText, useMyAddressBtn;
    /**
     * Read from the UserID preference in onCreate; sent as the first argument of every vendor load
     * and used in the ad-management link.
     */
    String strUserID="";
    public static final String DEFAULT="";
    /**
     * Created with the activity, so the TaskCanceler scheduled for each load runs on the main
     * thread after the timeout.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the most recently scheduled canceler; earlier ones stay posted on the handler.
     */
    private TaskCanceler taskCanceler;
    /**
     * Values from the launching intent; onCreate rewrites postLink into the full request text that
     * each vendor row carries.
     */
    String searchCat = "", postLink = "", postID = "", postTitle = "";
    /**
     * Search coordinates from the intent, 0 when absent, sent as text with every vendor load.
     */
    double lat = 0, lon = 0;

    public Vendor_Search() { }

    /////////////////////////////////////////////////////// Event Bus ////////////////////////////////////////////////////

    @Override
    public void onStop() {
        // Unregistering here pairs with the register in onStart, so unseen-message events reach
        // this screen only while it is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Handles the back button: opens the Dashboard when this is the task root, otherwise just closes this screen.
     * @param v the view that was clicked
     */
    public void backButton(View v){
        // When nothing is below this screen in the task, finishing alone would leave the app, so
        // the Dashboard is opened first.
        if(isTaskRoot()){
            Intent i = new Intent(this, Dashboard.class);
            startActivity(i);
            finish();
        }
        else{
            finish();
        }
    }

    /**
     * Order matters: the extras and postLink are settled and the adapter is attached before any
     * vendor load starts, because each row copies postLink and postTitle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vendor_search);
        SpinnerTradeType = (Spinner) findViewById(R.id.SpinnerTradeType);

        // Each extra is read only when present, so a missing one keeps the empty or zero default
        // set just before it.
        searchCat = "";
        if (this.getIntent().hasExtra("searchCat")) {
            Bundle bundle = this.getIntent().getExtras();
            searchCat = bundle.getString("searchCat");
        }

        postLink = "";
        if (this.getIntent().hasExtra("postLink")) {
            Bundle bundle = this.getIntent().getExtras();
            postLink = bundle.getString("postLink");
        }

        postTitle = "";
        if (this.getIntent().hasExtra("post_title")) {
            Bundle bundle = this.getIntent().getExtras();
            postTitle = bundle.getString("post_title");
        }

        postID = "";
        if (this.getIntent().hasExtra("postID")) {
            Bundle bundle = this.getIntent().getExtras();
            postID = bundle.getString("postID");
        }

        lat = 0;
        if (this.getIntent().hasExtra("lat")) {
            Bundle bundle = this.getIntent().getExtras();
            lat = bundle.getDouble("lat");
        }

        lon = 0;
        if (this.getIntent().hasExtra("lon")) {
            Bundle bundle = this.getIntent().getExtras();
            lon = bundle.getDouble("lon");
        }

        // Builds the estimate request text from the post link. For a link ending in ?ID=123&V=pub
        // the split gives 123&V=pub, and removing &V=pub leaves 123 as the post ID in the in-app
        // line.
        String link = "";
        if(postLink != null && postLink.length() > 0){
            String strPostID = "";
            link = "Can you provide an estimate for this: " + postLink;
            String[] arPostLink = postLink.split("\\?ID=");
            // Without ?ID= in the link the split has one element, and the in-app line ends with an
            // empty post ID.
            if(arPostLink.length > 1) strPostID = arPostLink[1].replace("&V=pub", "");
            link += "\n\nView in app: https://app-host.example/sharedPost.aspx?postID=" + strPostID;
            link += "\n\nPlease respond back through the Pro-Fix app.";
        }
        // postLink is replaced only when a message was built, so an empty or null link stays as it
        // came in.
        if(link.trim().length() > 0){
            postLink = link;
        }

        myDataset = new ArrayList<>();
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        showHereBtn = (Button) findViewById(R.id.showHereBtn);
        manageAdBtn = (Button) findViewById(R.id.manageAdBtn);

        // IsCustomer and IsVendor hold YES for each role; a user with both roles keeps the
        // layout's default navigation, and a single role relabels one slot.
        SharedPreferences pref = getSharedPreferences("AppData", MODE_PRIVATE);
        String IsCust = pref.getString("IsCustomer", "");
        String IsVend = pref.getString("IsVendor", "");

        if(IsCust.equals("YES") && IsVend.equals("YES")){
            // User is a vendor AND a customer.
        }else if(IsCust.equals("YES")){
            //User is a customer..
            addPostImage = (ImageView) findViewById(R.id.imageView16);
            // addPostImage and addPostText are assigned only for customer-only users; they stay
            // null for every other role.
            addPostImage.setImageResource(R.drawable.img_dashboard_post);

            addPostText = (TextView) findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");

        }else if(IsVend.equals("YES")){
            // User is a vendor..
            placeBidImage = (ImageView) findViewById(R.id.imageView15);
            // placeBidImage and placeBidText are assigned only for vendor-only users.
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);

            placeBidText = (TextView) findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");
        }
        strUserID = pref.getString("UserID", "");

        // Restores the last stored unread count so the badge shows before any new event arrives.
        if(pref.getString("NumOfUnreadMessages", "")!=null) setMessagesNotification(pref.getString("NumOfUnreadMessages", ""));

        // Gson JSON cached by LoadTradeCategoriesAsyncTask; when nothing is stored, Gson returns
        // null for the empty text and the check below falls through to a fresh load.
        String jsonCat = pref.getString("CategoryArrayList", "");
        String jsonCatHash = pref.getString("CategoryHashMap", "");

        //Convert back to ArrayList and HashMap:
        Gson gson = new Gson();
        CategoryArrayList = gson.fromJson(jsonCat, new TypeToken<ArrayList<String>>(){}.getType());
        CategoryHashMap = gson.fromJson(jsonCatHash, new TypeToken<HashMap<String,String>>(){}.getType());

        // Both cached structures must be present and non-empty to skip the network; otherwise the
        // spinner stays empty until the categories arrive.
        if(CategoryArrayList != null && CategoryArrayList.size() != 0 && CategoryHashMap != null && CategoryHashMap.size() != 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_spinner_item_text_white, CategoryArrayList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            SpinnerTradeType.setAdapter(adapter);

            // The selection is a list position, which matches CategoryArrayList because the
            // adapter is built from that list.
            SpinnerTradeType.setSelection(CategoryArrayList.indexOf("Other"), true);
            if(searchCat.trim().length() > 0){
                // A search category passed in the intent overrides the "Other" default.
                SpinnerTradeType.setSelection(CategoryArrayList.indexOf(searchCat), true);
            }

        }else{
            // Here the canceler is posted before execute, and it receives pd as it stands before
            // any vendor load has created a dialog.
            LoadTradeCategoriesAsyncTask LoadCategories = new LoadTradeCategoriesAsyncTask();
            taskCanceler = new TaskCanceler(LoadCategories, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
            LoadCategories.execute();
        }

        // Adding an onItemSelected Listener for when the user choses some other category
        SpinnerTradeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LoadVendorsAsyncTask LoadVendors = new LoadVendorsAsyncTask();
                // Arguments are positional and read by index in doInBackground: user ID, category
                // ID, post ID, latitude, longitude. If no ID matches the name, String.valueOf
                // turns the null key into the text null.
                LoadVendors.execute(strUserID, String.valueOf(getKeyByValue(CategoryHashMap, SpinnerTradeType.getSelectedItem().toString())), postID, String.valueOf(lat), String.valueOf(lon));
                // execute has already run onPreExecute on this thread, so the pd passed here is
                // the dialog this load just showed.
                taskCanceler = new TaskCanceler(LoadVendors, false, Vendor_Search.this, null, pd);
                handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The list starts on the empty myDataset; each vendor result swaps in a new adapter.
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // specify an adapter
        mAdapter = new Vendor_Search_Adapter(myDataset, this);
        recyclerView.setAdapter(mAdapter);

        // With no categories yet, the vendors are loaded once the spinner gets its selection
        if (SpinnerTradeType.getSelectedItem() != null) {
            LoadVendorsAsyncTask LoadVendors = new LoadVendorsAsyncTask();
            LoadVendors.execute(strUserID, String.valueOf(getKeyByValue(CategoryHashMap, SpinnerTradeType.getSelectedItem().toString())), postID, String.valueOf(lat), String.valueOf(lon));
            // As in the listener, the canceler receives the dialog that this load's onPreExecute
            // created.
            taskCanceler = new TaskCanceler(LoadVendors, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }
    }

    /**
     * Scans linearly and returns the first key whose value equals the given one, or null when none
     * does. If two IDs share a name, whichever the map iterates first wins. The value must not be
     * null, because equals is called on it.
     */
    public <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }


    //////////////////////////////////////////////// Notifications Business ////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent msg){
        // Trimmed so a padded count such as " 5 " passes the checks in setMessagesNotification.
        String num = msg.numOfUnseenMessages.trim();
        setMessagesNotification(num);
        // Stored so that a later onCreate can restore the same badge.
        storeNumOfUnseenMessages(num);
    }

    /**
     * commit writes synchronously to the AppData preferences from which onCreate reads
     * NumOfUnreadMessages.
     */
    public void storeNumOfUnseenMessages(String num){
        SharedPreferences msgPref = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor msgEditor = msgPref.edit();
        msgEditor.putString("NumOfUnreadMessages", num);
        msgEditor.commit();
    }

    /**
     * Shows the badge only for a count other than empty, 0 or N/A; any other text must parse as an
     * integer, because Integer.valueOf is called on it. Text size and offsets shrink as the digits
     * grow: 7 gives 9dp text, 42 gives 7dp, and 1500 shows as 999 at 6dp.
     */
    public void setMessagesNotification(String num){
        if(num.length() > 0 && !num.equals("0") && !num.equals("N/A")){
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            if(Integer.valueOf(num) < 10){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                // Utils_Main.dpToPx converts the margins to pixels, so the offset keeps the same
                // dp size on any screen density.
                lp.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(lp);
                imgMessageNotificationText.setText(num);
            }else if(Integer.valueOf(num) < 100){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7.0f);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                lp.setMargins((int) Utils_Main.dpToPx(this, 3f), (int) Utils_Main.dpToPx(this, 2.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(lp);
                imgMessageNotificationText.setText(num);
            }else{
                // Counts above 999 are capped only for display; the stored value keeps the real
                // number.
                if(Integer.valueOf(num) > 999){
                    num = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6.0f);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                lp.setMargins((int) Utils_Main.dpToPx(this, 2f), (int) Utils_Main.dpToPx(this, 3.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(lp);
                imgMessageNotificationText.setText(num);
            }
        }else{
            // Clearing the text and hiding both views removes any badge left from an earlier
            // count.
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    /////////////////////////////////////////////////////////// TO GET IDs FROM NEW TRADE CATEGORY ///////////////////////////////////////////////////////////////
    public class LoadTradeCategoriesAsyncTask extends AsyncTask<String, Void, String> {
        String LoadCategories_URL;
        int flag = 1;
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            LoadCategories_URL = (getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_TRADE_CATEGORIES_URL));
        }

        @Override
        protected String doInBackground(String... strMyBid) {

            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL(LoadCategories_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // The second setRequestProperty replaces the first, so the header sent is plain
                // application/json.
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                String postString = "";

                JSONObject jsonParam = new JSONObject();
                // The category request carries the userDataEncrypted field but no user data.
                jsonParam.put("userDataEncrypted", postString);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                // On a non-200 reply only the message is logged and sb stays empty, so the first
                // deleteCharAt below throws and the general catch sets flag to 0.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                    String line = null;

                    while ((line = in.readLine()) != null) {
                        // A newline follows every line read, so the last of the three characters
                        // trimmed below is that final newline.
                        sb.append(line + "\n");
                    }

                    in.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }

                //remove first 6 chars
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                //remove last 3 chars
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                String cleanString = Utils_Main.sbToCleanString(sb);//method to remove all the unwanted things
                return cleanString;

            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                // Every catch clears flag and falls through to return null, and onPostExecute does
                // not parse the result in that case.
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e){
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (flag ==1){
                try {
                    String status="";
                    JSONObject obj = new JSONObject(result);

                    // A missing status reads as empty, which matches none of the branches below,
                    // so nothing is shown.
                    status = (obj.has("status"))?obj.getString("status") : "";
                    String reason = "";
                    reason = (obj.has("reason"))?obj.getString("reason"): "";
                    if (status.equals("success")){
                        // Every key except status becomes a category: its value joins the spinner
                        // list, and the key-to-value pair goes into the ID map. Both fields are
                        // replaced rather than extended.
                        Iterator<?> iterator = obj.keys();
                        CategoryArrayList = new ArrayList<>();
                        CategoryHashMap = new HashMap<>();
                        String key;
                        while (iterator.hasNext()){
                            key = (String) iterator.next();
                            if (!key.equals("status")){
                                String val = obj.getString(key);
                                CategoryArrayList.add(val);
                                CategoryHashMap.put(key, val);
                            }
                        }
                        Gson gson = new Gson();
                        String jsonCat = gson.toJson(CategoryArrayList);
                        String jsonCatHash = gson.toJson(CategoryHashMap);

                        // The load date is stored under LastLoadedTradeCat in dd-MMM-yyyy form,
                        // next to the two JSON caches that onCreate reads.
                        Date todaysDate = Calendar.getInstance().getTime();
                        // Create the date format:
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                        String todaysDateString = sdf.format(todaysDate);

                        SharedPreferences pref = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("LastLoadedTradeCat", todaysDateString);
                        editor.putString("CategoryArrayList", jsonCat);
                        editor.putString("CategoryHashMap", jsonCatHash);
                        editor.commit();

                        // Adapter to show the spinner with
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Vendor_Search.this, R.layout.layout_spinner_item_text_white, CategoryArrayList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        SpinnerTradeType.setAdapter(adapter);

                        SpinnerTradeType.setSelection(CategoryArrayList.indexOf("Other"), true);
                        if(searchCat.trim().length() > 0){
                            SpinnerTradeType.setSelection(CategoryArrayList.indexOf(searchCat), true);
                        }

                    }
                    else if (status.equals("invalid")) {
                        // Invalid and failure replies leave the spinner without categories.
                        if (pd != null) pd.dismiss();
                        Toast.makeText(Vendor_Search.this, " Invalid User!", Toast.LENGTH_SHORT).show();
                    }
                    else if (status.equals("failure")){

                        // A failure with reason noaccess gets its own message; any other reason
                        // shows the generic one.
                        if (reason.equals("noaccess")){
                            Toast.makeText(Vendor_Search.this, "You can not access this data!", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Vendor_Search.this, "Can not load trade categories!", Toast.LENGTH_SHORT).show();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            else if (flag ==0){
                // Any network or parsing failure in the background is reported as missing
                // internet.
                Toast.makeText(Vendor_Search.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /////////////////////////////////////////////////////////// TO GET VENDORS LIST ///////////////////////////////////////////////////////////////
    public class LoadVendorsAsyncTask extends AsyncTask<String, Void, String> {
        String LoadVendors_URL;
        int flag = 1;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            LoadVendors_URL = (getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_VENDORS_URL));

            // Closing a dialog left by an earlier load before creating a new one keeps at most one
            // on screen. The new dialog cannot be cancelled, so it stays until a result or failure
            // path dismisses it.
            if (pd != null && pd.isShowing()) pd.dismiss();
            pd = new ProgressDialog(Vendor_Search.this);
            pd.setMessage(getString(R.string.DashboardAsynctaskMessage));
            pd.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... args) {

            // The argument order must match the execute calls in onCreate.
            String uId = args[0];
            String catTyp = args[1];
            String postId = args[2];
            String latt = args[3];
            String lonn = args[4];

            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL(LoadVendors_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                // Fields are joined with a bar in the order category, post ID, latitude,
                // longitude: category 7, no post ID and zero coordinates give 7||0.0|0.0. The text
                // then goes through Rijndael.encryptUser with the user ID before being sent as
                // userDataEncrypted.
                String postString = catTyp + "|" + postId + "|" + latt + "|" + lonn;
                postString = Rijndael.encryptUser(postString, uId, Vendor_Search.this);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", postString);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                // A non-200 reply leaves sb empty, and the trimming below then throws into the
                // general catch, which sets flag to 0.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                    String line = null;

                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    in.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }

                //remove first 6 chars
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                //remove last 3 chars
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                String cleanString = Utils_Main.sbToCleanString(sb);//method to remove all the unwanted things
                return cleanString;

            } catch (MalformedURLException e) {
                // Each failure dismisses the dialog, clears flag and ends with the null return.
                pd.dismiss();
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e){
                pd.dismiss();
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Per-row values are declared once but reassigned for each vendor, with empty text, 0
            // or false when a key is missing.
            String status ="", userID="", motto="", company="", email="", phone="", city="", state="", zip="";
            float rating = 0;
            boolean is_ad = false;
            // A new list is created for every result, so earlier vendors are dropped even when
            // this load fails.
            myDataset = new ArrayList<>();
            if (flag ==1){
                JSONObject object;
                try{
                    object = new JSONObject(result);
                    // status is trimmed before matching here, unlike in the category task.
                    status = object.has("status")?object.getString("status").trim():"";

                    // if status success
                    if (status.equals("success")){
                        JSONArray list = null;
                        // A success reply without a list is handled like a failure: empty list, a
                        // toast and showShowHereButtons.
                        list = object.has("list")? object.getJSONArray("list") : null;
                        if (list !=null){
                            for (int i=0; i<list.length(); i++){
                                JSONObject objArr = list.getJSONObject(i);

                                userID = objArr.has("userID")?objArr.getString("userID"):"";
                                motto = objArr.has("motto")?objArr.getString("motto"):"";
                                company = objArr.has("company")?objArr.getString("company"):"";
                                // The rating is read as a double and narrowed to float.
                                rating = objArr.has("rating")?(float) objArr.getDouble("rating"):0;
                                phone = objArr.has("phone")?objArr.getString("phone"):"";
                                is_ad = objArr.has("is_ad")? objArr.getBoolean("is_ad") : false;
                                email = objArr.has("email")?objArr.getString("email"):"";
                                // The city is lowercased and then passed through
                                // Utils_Main.upperCaseWords, so the server's casing is not kept.
                                city = objArr.has("addressCity")? Utils_Main.upperCaseWords(objArr.getString("addressCity").toLowerCase()) : "";
                                state = objArr.has("addressState")?objArr.getString("addressState"):"";
                                zip = objArr.has("addressZip")?objArr.getString("addressZip"):"";
                                // A blank motto or company gets fixed placeholder text, so every
                                // row has text to show.
                                motto = motto.trim().length() == 0 ? "We can fix your problem!" : motto;
                                company = company.trim().length() == 0 ? "Company name hidden" : company;

                                double distance = 0;
                                if(objArr.has("distance"))distance = objArr.getDouble("distance");

                                // A distance of 0.01 or more adds a line rounded half-up to two
                                // places: 3.14159 gives 3.14 and 0.125 gives 0.13. doubleValue
                                // drops trailing zeros, so 2.50 shows as 2.5. A missing or smaller
                                // distance shows only the company.
                                String addr = (distance >= 0.01) ? (company + "\n" + String.valueOf(new BigDecimal(distance).setScale(2, RoundingMode.HALF_UP).doubleValue()) + " miles away") : company;
                                addr = addr + "\n";
                                // The location line is city and state with a comma when both
                                // exist, the state alone when only it exists, and the city then
                                // the zip when only the city exists. With neither, the line stays
                                // empty after the newline.
                                if(city.trim().length() > 0 && state.trim().length() > 0){ // show city and state when both exist
                                    addr += city + ", " + state;
                                } else if(state.trim().length() > 0){ // else if city is blank and state exists
                                    addr += state;
                                } else if(city.trim().length() > 0 || state.trim().length() > 0){
                                    addr += city + " " + zip;
                                }

                                // Each row carries the rewritten postLink and postTitle from the
                                // intent along with the vendor fields.
                                VendorsModel newVend = new VendorsModel(email, phone, addr, motto, rating, userID, is_ad, postLink, company, postTitle);
                                myDataset.add(newVend);
                            }

                            // A new adapter is set on the new list because the old adapter still
                            // holds the previous list.
                            mAdapter = new Vendor_Search_Adapter(myDataset, Vendor_Search.this);
                            recyclerView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();

                            // Found results hide the show-here and manage-ad buttons; empty or
                            // failed searches call showShowHereButtons instead.
                            showHereBtn.setVisibility(View.GONE);
                            manageAdBtn.setVisibility(View.GONE);

                        } else {
                            pd.dismiss();
                            mAdapter = new Vendor_Search_Adapter(myDataset, Vendor_Search.this);
                            recyclerView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                            Toast.makeText(Vendor_Search.this, "Could not find any fixers of this type near by", Toast.LENGTH_LONG).show();
                            showShowHereButtons();
                        }
                    }
                    // if status failure
                    else if (status.equals("failure")){
                        pd.dismiss();
                        mAdapter = new Vendor_Search_Adapter(myDataset, Vendor_Search.this);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(Vendor_Search.this, "Could not find any fixers of this type near by", Toast.LENGTH_LONG).show();
                        showShowHereButtons();
                    }
                    else{
                        mAdapter = new Vendor_Search_Adapter(myDataset, Vendor_Search.this);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        pd.dismiss();
                        Toast.makeText(Vendor_Search.this, "Could not find any fixers of this type near by", Toast.LENGTH_LONG).show();
                        showShowHereButtons();
                    }
                    // Dismisses the dialog on the success path; the other branches have already
                    // dismissed it, and dismissing a closed dialog has no further effect.
                    pd.dismiss(); // to dismiss the progressbar

                } catch (JSONException e) {
                    mAdapter = new Vendor_Search_Adapter(myDataset, Vendor_Search.this);
                    recyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    pd.dismiss();
                    Toast.makeText(Vendor_Search.this, "Could not find any fixers of this type near by", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    showShowHereButtons();
                }
            }
            else if (flag ==0){
                // A background failure clears the list and shows the no-internet message but
                // leaves the vendor buttons as they were.
                mAdapter = new Vendor_Search_Adapter(myDataset, Vendor_Search.this);
                recyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                pd.dismiss();
                Toast.makeText(Vendor_Search.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
            else {
                mAdapter = new Vendor_Search_Adapter(myDataset, Vendor_Search.this);
                recyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                pd.dismiss();
            }

        }
    }

    public void GoToAccountSettings(View view){
        Intent ii = new Intent(this, Message_Account_Settings.class);
        startActivity(ii);
    }

    public void GoToMakePayment(View view){
        Intent ii = new Intent(this, Payment_MakePayment.class);
        startActivity(ii);
    }

    public void GoToMyQuotes(View view){
        Intent ii = new Intent(this, Post_ViewAllPosts.class);
        // Passes currentTab 1, while GoToMyPosts and GoToViewPosts open the same screen without a
        // tab extra.
        ii.putExtra("currentTab", 1);
        startActivity(ii);
    }

    public void GoToMyPosts(View view){
        Intent ii = new Intent(this, Post_ViewAllPosts.class);
        startActivity(ii);
    }

    public void GoToMyBids(View view){
        Intent ii = new Intent(this, Bid_ViewMyBids.class);
        startActivity(ii);
    }

    public void GoToMyWallet(View view){
        Intent ii = new Intent(this, Wallet_Dashboard.class);
        startActivity(ii);
    }

    public void GoToDashboard(View view){
        // This screen is finished as DashboardCustomer starts, so going back from the dashboard
        // does not return here.
        finish();
        Intent ii = new Intent(this, DashboardCustomer.class);
        startActivity(ii);

    }

    public void GoToViewPosts(View view){
        Intent ii = new Intent(this, Post_ViewAllPosts.class);
        startActivity(ii);
    }

    /**
     * Customers, including users with both roles, go to Post_AddNew, and vendor-only users go to
     * Bid_ViewMyBids. This screen closes in all three cases; with neither flag set, nothing
     * happens.
     */
    public void GoToNewPost(View view){
        SharedPreferences pref = getSharedPreferences("AppData", MODE_PRIVATE);
        String IsCust = pref.getString("IsCustomer", "");
        String IsVend = pref.getString("IsVendor", "");

        if(IsCust.equals("YES") && IsVend.equals("YES")){
            // User is a vendor AND a customer.
            finish();
            Intent ii = new Intent(this, Post_AddNew.class);
            startActivity(ii);
        }else if(IsCust.equals("YES")){
            //User is a customer..
            finish();
            Intent ii = new Intent(this, Post_AddNew.class);
            startActivity(ii);
        }else if(IsVend.equals("YES")){
            // User is a vendor..
            Intent ii = new Intent(this, Bid_ViewMyBids.class);
            startActivity(ii);
            finish();
        }
    }

    /**
     * Users with the vendor role open the bid search as a live map when DefaultSearchScreen is
     * MAP, and as a list otherwise, LIST being the default. Customer-only users get
     * Post_ViewAllPosts. This screen is finished after each launch, and nothing happens with
     * neither flag set.
     */
    public void GoToPlaceBid(View view){
        SharedPreferences pref = getSharedPreferences("AppData", MODE_PRIVATE);
        String IsCust = pref.getString("IsCustomer", "");
        String IsVend = pref.getString("IsVendor", "");

        if(IsCust.equals("YES") && IsVend.equals("YES")){
            String searchByPref = pref.getString("DefaultSearchScreen", "LIST");
            if(searchByPref.equals("MAP")){
                Intent ii = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(ii);
            } else {
                Intent ii = new Intent(this, Bid_SearchBids.class);
                startActivity(ii);
            }
            finish();
        }else if(IsCust.equals("YES")){
            //User is a customer..
            Intent ii = new Intent(this, Post_ViewAllPosts.class);
            startActivity(ii);
            finish();
        }else if(IsVend.equals("YES")){
            String searchByPref = pref.getString("DefaultSearchScreen", "LIST");
            if(searchByPref.equals("MAP")){
                Intent ii = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(ii);
            } else {
                Intent ii = new Intent(this, Bid_SearchBids.class);
                startActivity(ii);
            }
            finish();
        }
    }

    public void GoToMessaging(View view){
        Intent ii = new Intent(this, Message_Dashboard.class);
        startActivity(ii);
    }

    public void GoToSettings(View view){
        Intent ii = new Intent(this, Settings_Menu.class);
        startActivity(ii);
    }

    /////////////////////////////////// SHOW HERE / MANAGE AD BUTTONS /////////////////////////////////////////
    public void showShowHereButtons(){
        // Only users with the vendor role see the show-here and manage-ad buttons after an empty
        // search; IsCustomer is read but does not change the result.
        SharedPreferences pref = getSharedPreferences("AppData", MODE_PRIVATE);
        String IsCust = pref.getString("IsCustomer", "");
        String IsVend = pref.getString("IsVendor", "");
        if(IsVend.equals("YES")){
            showHereBtn.setVisibility(View.VISIBLE);
            manageAdBtn.setVisibility(View.VISIBLE);
        } else {
            showHereBtn.setVisibility(View.GONE);
            manageAdBtn.setVisibility(View.GONE);
        }
    }

    public void showHereBtnAction(View view){
        //Fetch listed trade (SpinnerTradeType) category
        //open the profile screen to add that trade

        Intent ii = new Intent(this, Profile_EditCustomer.class);
        // A category must be selected; its display name, not its ID, is passed as addTradeCat.
        ii.putExtra("addTradeCat", SpinnerTradeType.getSelectedItem().toString());
        startActivity(ii);
    }

    public void manageAdBtnAction(View view){
        Date currentDate = Calendar.getInstance().getTime();
        String currentDateString;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // MID joins the user ID and the current local time as yyyy-MM-ddTHH:mm:ss with .000
        // appended, separated by a bar, before passing through Rijndael.encrypt.
        currentDateString = sdf.format(currentDate) + ".000";

        String MID = strUserID + "|" + currentDateString;
        try{
            // Make the encrypted string safe for the URL: "/" -> "-", "=" -> "_", "+" -> "*"
            MID = Rijndael.encrypt(MID).replaceAll("/", "-").replaceAll("=", "_").replaceAll("\\+", "*");
            String link = "https://app-host.example/AdStatus.aspx?MID=" + MID;
            // WebView is a class of this package, since android.webkit.WebView is not imported; it
            // receives the link as URLData and the heading as PageHeading.
            Intent intent = new Intent(this, WebView.class);
            intent.putExtra("URLData", link);
            intent.putExtra("PageHeading", "Manage Advertisements");
            startActivity(intent);
        }catch (Exception e){
            // Any failure, including in the encryption step, shows a toast pointing to the website
            // instead of opening the page.
            Toast.makeText(this, "Unable to purchase ads through the app at this time. Please go to app-host.example", Toast.LENGTH_LONG).show();
            Log.d(TAG, "LINK ERROR", e);
            e.printStackTrace();
        }
    }

}

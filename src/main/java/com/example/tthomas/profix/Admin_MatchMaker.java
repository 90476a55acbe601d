package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Admin_MatchMaker extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = getClass().getName();
    private Handler handler = new Handler();

    String strUserID = "";


    private RecyclerView recyclerView;
    private List<Admin_MatchMakerVendor_Class> vendorList;
    private Admin_MatchMaker_Adapter adapter;
    ProgressDialog pd;
    private Boolean canGetHistory = true;
    private TaskCanceler taskCanceler;

    private ImageView addPostImage;
    private TextView addPostText;
    private ImageView placeBidImage;
    private TextView placeBidText;

    //set refresher
    SwipeRefreshLayout swipeVendors;
    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;

    @Override
    public void onStop() {
        // Pairs with the register call in onStart, so unseen-message events reach this screen only
        // while it is visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Delivered on the main thread because the handler changes badge views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent unseenMessagesEvent) {
        // Trimmed first so that " 0 " or "N/A " still hide the badge in setMessagesNotification.
        String numOfUnseenMessages = unseenMessagesEvent.numOfUnseenMessages.trim();
        setMessagesNotification(numOfUnseenMessages);
        storeNumOfUnseenMessages(numOfUnseenMessages);
    }

    public void storeNumOfUnseenMessages(String numOfUnseenMessages) {
        SharedPreferences sharedPref = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        // commit() writes synchronously, so the count is on disk before the event handler returns.
        editor.commit();
    }

    public void setMessagesNotification(String numOfUnseenMessages) {
        // Empty, "0" and "N/A" hide the badge. Any other value must parse as an integer on the
        // next line.
        if (numOfUnseenMessages.length() > 0 && !numOfUnseenMessages.equals("0") && !numOfUnseenMessages.equals("N/A")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            Integer numOfUnseenMessagesInt = Integer.valueOf(numOfUnseenMessages);
            // Text size shrinks as digits are added (9sp, 7sp, 6sp), and the margins move so the
            // number stays inside the badge image.
            if (numOfUnseenMessagesInt < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 9.0);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            } else if (numOfUnseenMessagesInt < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 7.0);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 3.0f), (int) Utils_Main.dpToPx(this, 2.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            } else {
                if (numOfUnseenMessagesInt > 999) {
                    // Only the displayed text is capped. The caller still stores the uncapped
                    // count, so 1500 is saved as "1500" and shown as "999".
                    numOfUnseenMessages = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 6.0);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 2.0f), (int) Utils_Main.dpToPx(this, 3.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            }
        } else {
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }//END METHOD


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_matchmaker);
        recyclerView = (RecyclerView) findViewById(R.id.matchmaker_vendors);
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        //set refresher
        swipeVendors = (SwipeRefreshLayout) findViewById(R.id.swipe_container_matchmaker);
        swipeVendors.setOnRefreshListener(this);
        swipeVendors.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        //get user id
        SharedPreferences prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        strUserID = prefs.getString("UserID", "");

        // A role counts only when stored as exactly "YES". A missing key reads as "" and counts as
        // no.
        String isCustomer = prefs.getString("IsCustomer", "");
        String isVendor = prefs.getString("IsVendor", "");

        //if user is vendor and customer - two options
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
            //both customer and vendor - keep the default buttons
        }//end if - both customer and vendor
        //if user is customer, not vendor - my posts
        else if(isCustomer.equals("YES")){
            addPostImage = (ImageView) findViewById(R.id.imageView16);
            addPostImage.setImageResource(R.drawable.img_dashboard_post);
            addPostText = (TextView) findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");
        }//end if-customer not vendor
        //if user is vendor, not customer - my bids
        else if(isVendor.equals("YES")){
            placeBidImage = (ImageView) findViewById(R.id.imageView15);
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
            placeBidText = (TextView) findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");
        }//end else-if vendor not customer

        initRecycler();
    }

    private void initRecycler() {
        // This dialog is dismissed a few lines below. onPreExecute then finds it not showing and
        // opens a fresh one for the network call.
        pd = new ProgressDialog(Admin_MatchMaker.this);
        pd.setMessage("Getting Vendors... Please Wait...");
        pd.setCancelable(false);
        pd.show();


        vendorList = new ArrayList<>();
        adapter = new Admin_MatchMaker_Adapter(this, vendorList, strUserID);
        // A grid with one span acts as a single-column list. The decoration below must use the
        // same span count.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        pd.dismiss();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first item is fully visible, so a
                // downward swipe in mid-list scrolls instead of reloading. NO_POSITION means no item is
                // fully visible, and in that case the current state is kept.
                int firstVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
                if (firstVisibleItemPosition != RecyclerView.NO_POSITION) {
                    if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        swipeVendors.setEnabled(false);
                    } else {
                        swipeVendors.setEnabled(true);
                    }
                }
            }
        });



        //clear array list just to initial it
        vendorList.clear();

        //GET MATCHMAKER VENDORS ASYNC
        GetMatchMakerVendorsAsyncTask getMatchMakerVendorsAsyncTask = new GetMatchMakerVendorsAsyncTask(Admin_MatchMaker.this);
        // The arguments are read by index in doInBackground as user id, limit and offset. This
        // asks for the first page of up to 50 vendors.
        getMatchMakerVendorsAsyncTask.execute(strUserID, "50", "0");
        // The canceler runs after ASYNC_TIMEOUT_AFTER_X_MILISECONDS on the main thread, whether or
        // not the task has finished.
        taskCanceler = new TaskCanceler(getMatchMakerVendorsAsyncTask, false, Admin_MatchMaker.this, null, pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);


    }//END METHOD


    /**
     * SET ON REFRESHER
     */
    @Override
    public void onRefresh() {

        // The whole screen reloads by relaunching this activity's own intent, not by fetching
        // again in place.
        swipeVendors.setRefreshing(false);

        //restart this activity
        finish();
        startActivity(getIntent());
        finish();
    }//end on refresh

    /**
     * The result is rounded to whole pixels. For example, 10dp at density 2.75 is 27.5, which
     * rounds to 28px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }



    /**
     * The margins are added to the snackbar's current ones, so calling this twice on the same
     * snackbar doubles the offset. The layout params must be FrameLayout.LayoutParams.
     */
    public static void displaySnackBarWithBottomMargin(Snackbar snackbar, int width, int bottomMargin) {
        View snackBarView = snackbar.getView();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
        params.setMargins(params.leftMargin + width,
                params.topMargin,
                params.rightMargin + width,
                params.bottomMargin + bottomMargin);
        snackBarView.setLayoutParams(params);

        snackbar.show();
    }

    /**
     * GO TO DASH BOARD
     */
    public void GoToDashboard(View v) {
        startActivity(new Intent(this, Dashboard.class));
        finish();
    }//END METHOD


    /**
     * GO TO ADD POST PAGE
     */
    public void GoToNewPost(View v) {
        //get user roles
        SharedPreferences prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String isCustomer = prefs.getString("IsCustomer", "");
        String isVendor = prefs.getString("IsVendor", "");

        //if user is vendor and customer - two options
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
            startActivity(new Intent(this, Post_AddNew.class));
            finish();
        }//end if - both vendor and customer
        //if user is customer, not vendor - add post
        else if(isCustomer.equals("YES")){
            startActivity(new Intent(this, Post_AddNew.class));
            finish();
        }//end if-customer not vendor
        //if user is vendor, not customer - my bids
        else if(isVendor.equals("YES")){
            startActivity(new Intent(this, Bid_ViewMyBids.class));
            finish();
        }//end else-if vendor not customer

    }//END METHOD



    /**
     * GO TO PLACE BID PAGE
     */
    public void GoToPlaceBid(View v) {
        //get user roles
        SharedPreferences prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String isCustomer = prefs.getString("IsCustomer", "");
        String isVendor = prefs.getString("IsVendor", "");

        //if user is vendor and customer - two options
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
            // "MAP" opens the live map. Any other value, including a missing key, opens the list.
            String defaultView = prefs.getString("DefaultSearchScreen", "LIST");
            if(defaultView.equals("MAP")) {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            }//end if map selected by default
            else{
                startActivity(new Intent(this, Bid_SearchBids.class));
            }//end else
            finish();
        }//end if - both vendor and customer
        //if user is customer, not vendor - view posts
        else if(isCustomer.equals("YES")){
            startActivity(new Intent(this, Post_ViewAllPosts.class));
            finish();
        }//end if-customer not vendor
        //if user is vendor, not customer - search bids
        else if(isVendor.equals("YES")){
            String defaultView = prefs.getString("DefaultSearchScreen", "LIST");
            if(defaultView.equals("MAP")) {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            }//end if map selected by default
            else{
                startActivity(new Intent(this, Bid_SearchBids.class));
            }//end else
            finish();
        }//end else-if vendor not customer

    }//END METHOD


    public void GoToMessaging(View v){
        startActivity(new Intent(this, Message_Dashboard.class));
        finish();
    }//end go to messaging


    /**
     * go to settings
     */
    public void GoToSettings(View v){
        //close this page/activity
        finish();
        startActivity(new Intent(this, Settings_Menu.class));
    }//END METHOD




    /**
     * Capitalizes each run of ASCII letters. For example, "hELLO o'neil" becomes "Hello O'Neil",
     * because the apostrophe splits the run. Digits and other characters pass through unchanged.
     */
    private String capitalizeWords(String strWords){
        StringBuffer result = new StringBuffer();

        final Matcher matcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE)
                .matcher(strWords);
        while (matcher.find())
            matcher.appendReplacement(result,
                    matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        return matcher.appendTail(result).toString();
    }//END METHOD

    /**
     * back button
     */
    public void backButton(View v){
        // As task root, finishing alone would leave the app, so the dashboard is opened first.
        if(isTaskRoot()){
            startActivity(new Intent(this, Dashboard.class));
            finish();
        }//end if is task root
        else{
            finish();
        }//end else
    }//end method back button



    /**
     * ASYNC CLASS GET MATCHMAKER VENDORS
     */
    public class GetMatchMakerVendorsAsyncTask extends AsyncTask<String, Void, String[]> {
        Context context;
        String Admin_MatchMakerVendor_URL;
        /**
         * Starts at 1. Every catch in doInBackground sets it to 0, and onPostExecute branches on
         * it.
         */
        int flag = 1;

        //CONSTRUCTOR
        public GetMatchMakerVendorsAsyncTask(Context mContext) {
            this.context = mContext;
        }//END CONSTRUCTOR

        //onPreExecute
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //___________________
            Admin_MatchMakerVendor_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_GET_MATCHMAKER_VENDORS_URL);

            //stop user from touching screen
            if (pd != null && !pd.isShowing()) {
                pd = new ProgressDialog(Admin_MatchMaker.this);
                pd.setMessage("Getting Vendors... Please Wait...");
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
                pd.show();
            }//end if
        }//END ONPRE EXECUTE

        //doInBackground
        protected String[] doInBackground(String... textToSend) {

            String strUserID = textToSend[0];
            String strLimit = textToSend[1];
            String strOffset = textToSend[2];

            try {
                URL url = new URL(Admin_MatchMakerVendor_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces the earlier value for the same key, so the header
                // sent is plain application/json.
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                // The request payload is "limit|offset", for example "50|0", encrypted together
                // with the user id.
                String strEncryptedText = Rijndael.encryptUser(strLimit + "|" + strOffset, strUserID, context);


                JSONObject itemData = new JSONObject();
                itemData.put("userDataEncrypted", strEncryptedText);

                //send your request
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char, so the body matches the JSON
                // text only while that text is ASCII.
                os.writeBytes(itemData.toString());
                os.flush();
                os.close();

                StringBuilder result = new StringBuilder();
                // On a non-200 response the builder stays empty. The deletions below then throw,
                // the generic catch handles it, and flag becomes 0.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result.append(line + "\n");
                    }//end while
                    br.close();

                }//end if
                //strip the wrapper around the returned JSON
                result.deleteCharAt(0);
                result.deleteCharAt(0);
                result.deleteCharAt(0);
                result.deleteCharAt(0);
                result.deleteCharAt(0);
                result.deleteCharAt(0);

                result.deleteCharAt(result.length() - 1);
                result.deleteCharAt(result.length() - 1);
                result.deleteCharAt(result.length() - 1);

                String resultFix = Utils_Main.sbToCleanString(result);

                return new String[]{resultFix, String.valueOf(strLimit), String.valueOf(strOffset)};
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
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
            } catch (Exception e) {
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            }//CATCH ERROR
            // null is returned only after a catch has set flag to 0, so onPostExecute indexes the
            // array only when flag is 1.
            return null;
        }//END DO IN BACK GROUND

        //onPostExecute
        @Override
        protected void onPostExecute(String strArrayResults[]) {
            super.onPostExecute(strArrayResults);
            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(strArrayResults[0]);
                    String strLimit = strArrayResults[1];
                    String strOffset = strArrayResults[2];
                    String responseStatus = jsonObject.getString("status");

                    // Dismissed before the status check, so every early return below leaves the
                    // dialog closed.
                    if (pd != null) {
                        pd.dismiss();
                    }//end parent if
                    if (!responseStatus.equals("success")) {
                        Toast.makeText(context, "Unable to get vendors", Toast.LENGTH_SHORT).show();
                        return;
                    }//end if

                    // A successful response without "vendors" returns quietly, leaving the list
                    // empty and showing no message.
                    if (!jsonObject.has("vendors")) {
                        return;
                    }//end if

                    JSONArray jsonArray = null;
                    try {
                        jsonArray = jsonObject.getJSONArray("vendors");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }//END TRY CATCH

                    // A malformed vendor ends the loop. Vendors added before it stay in the list.
                    for (int intCounter = 0;intCounter < jsonArray.length(); intCounter++){
                        try {
                            JSONObject singleVendor = jsonArray.getJSONObject(intCounter);

                            String vendorID = "";
                            if (singleVendor.has("vendorID")) {
                                vendorID = singleVendor.getString("vendorID");
                            }//end if
                            String vendor_city = "";
                            if (singleVendor.has("city")) {
                                vendor_city = singleVendor.getString("city");
                            }//end if
                            String vendor_state = "";
                            if (singleVendor.has("state")) {
                                vendor_state = singleVendor.getString("state");
                            }
                            // A missing field falls back to "" or 0. A missing dateEntered gives
                            // 0, which is the epoch.
                            int primaryIndustry = 0;
                            if (singleVendor.has("primaryIndustry")) {
                                primaryIndustry = singleVendor.getInt("primaryIndustry");
                            }
                            int dateEntered = 0;
                            if (singleVendor.has("dateEntered")) {
                                String strDateEnteredFull = singleVendor.getString("dateEntered");
                                // Parsed through BigDecimal so that fractional seconds are
                                // accepted. intValue drops the fraction, so "1500000000.75"
                                // becomes 1500000000.
                                BigDecimal bigDecDate = new BigDecimal(strDateEnteredFull);
                                dateEntered = bigDecDate.intValue();
                            }//end if
                            int numberOfBids = 0;
                            if (singleVendor.has("numberOfBids")) {
                                numberOfBids = singleVendor.getInt("numberOfBids");
                            }//end if
                            String strCompanyName = "";
                            if (singleVendor.has("companyName")) {
                                strCompanyName = singleVendor.getString("companyName");
                            }//end name
                            String strTradeCategory = "";
                            if (singleVendor.has("tradeCategoryDesc")) {
                                strTradeCategory = singleVendor.getString("tradeCategoryDesc");
                            }//END IF

                            // 1000L makes the multiplication long. In int, 1500000000 * 1000 would
                            // overflow.
                            Date date = new Date(dateEntered * 1000L);

                            vendorList.add(new Admin_MatchMakerVendor_Class(strCompanyName, numberOfBids, strTradeCategory, primaryIndustry, date, vendorID));
                            // The adapter is notified after each vendor, so rows appear as they
                            // are parsed.
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }//END TRY CATCH
                    }//END FOR LOOP
                }//END TRY
                catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(context, "Unable to get vendors", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }//END CATCH
            }//end if flag correct
            else if (flag == 0) {
                //make sure to close progress dialog
                if (pd != null) {
                    pd.dismiss();
                }//end if progressdialog still showing
                // Every failure in doInBackground shows the same no-internet message, including
                // parse and encryption errors.
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }//end no internet connection
            else {
                if (pd != null) {
                    pd.dismiss();
                }//end if progressdialog still showing
            }//end else
        }//END ON POST EXECUTE
    }//END ASYNC CLASS GET MATCHMAKER VENDORS



    /**
     * Gives every cell equal spacing. With spanCount 3, spacing 12 and edges included, the left
     * and right offsets per column are 12/4, 8/8 and 4/12. Every cell then totals 16, and the gaps
     * between cells are all 12.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Integer division can leave one-pixel differences when spacing is not a multiple
                // of spanCount.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing. The rows below are separated by the bottom
                // spacing of the row above.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Without edges, top spacing starts from the second row, so the first row sits
                // flush with the top.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }


}//end class

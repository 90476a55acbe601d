/*
 * Shows the user's payment history as a one-column RecyclerView, filled by one to three background
 * POST requests chosen by the "IsVendor" and "IsCustomer" flags in the "AppData" preferences. Each
 * GetPaymentHistoryAsyncTask encrypts its query, posts it, trims and parses the JSON reply, and
 * appends entries to the shared albumList that the adapter displays. The requestsRunning counter,
 * raised in onPreExecute and lowered in onPostExecute, lets the "no history" snackbar run only
 * after the last request ends, and all tasks share the pd dialog field. The unseen-message badge
 * is kept current through EventBus while the activity is started, and bottom-bar handlers route to
 * other screens by the same role flags.
 */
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
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public class Wallet_PaymentHistory extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds only the canceler built last in initRecycler; earlier cancelers stay reachable only
     * through the handler queue they were posted to.
     */
    private TaskCanceler taskCanceler;
    /**
     * Runtime class name, used as the log tag by this class and its inner task.
     */
    private final String TAG = this.getClass().getName();
    /**
     * Built with the activity, so it is bound to the looper of the thread that creates the
     * activity; the timeout cancelers and the noHistoryFound runnable are posted to it.
     */
    private Handler handler = new Handler();
    /**
     * Read from "AppData" in onCreate and passed both to the adapter and as the first parameter of
     * every history request.
     */
    String strUserID = "";
    private RecyclerView recyclerView;
    SwipeRefreshLayout swipePayment;

    /**
     * Checked by noHistoryFound together with an empty list; it is set to true in onCreate, and
     * nothing in this class sets it to false.
     */
    private Boolean canGetHistory = true;
    /**
     * Raised synchronously in onPreExecute while execute() runs, so every request is counted
     * before any onPostExecute can lower it; reaching zero means the last started request has
     * finished.
     */
    private int requestsRunning = 0;
    /**
     * Assigned at the end of initRecycler, after the tasks start; this is still in time because
     * onPostExecute runs later on the main thread, after initRecycler has returned.
     */
    private Runnable noHistoryFound;
    private TextView addPostText, placeBidText;
    private ImageView addPostImage, placeBidImage;

    //ACTIONBAR
    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;
    //END ACTIONBAR

    private List<PaymentHistory_Class> albumList;
    /**
     * One dialog shared by initRecycler and every task; onPreExecute may replace it with a new
     * instance, and each task dismisses whichever instance the field holds when its result
     * arrives.
     */
    ProgressDialog pd;
    /**
     * Wraps albumList itself, so entries added in onPostExecute appear once notifyDataSetChanged
     * is called.
     */
    private PaymentHistory_Adapter adapter;

    @Override
    public void onStop() {
        // Paired with the register call in onStart, so badge events arrive only between onStart
        // and onStop.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registering here rather than in onCreate keeps the subscription balanced with the
        // unregister in onStop across repeated start and stop cycles.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Delivered on the main thread because of ThreadMode.MAIN, which the badge views need; the
     * trimmed count is both shown and saved so other screens can read it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event)
    {
        String str = event.numOfUnseenMessages.trim();
        setMessagesNotification(str);
        storeNumOfUnseenMessages(str);
    }


    /**
     * Saves the count under "NumOfUnreadMessages" as the raw string, including values such as "0"
     * or "N/A" that hide the badge.
     */
    public void storeNumOfUnseenMessages(String str) {
        // commit() writes synchronously on the calling thread.
        SharedPreferences preferences = getSharedPreferences( "AppData", MODE_PRIVATE);
        SharedPreferences.Editor appdata = preferences.edit();
        appdata.putString("NumOfUnreadMessages", str);
        appdata.commit();
    }

    /**
     * Picks the badge text size and offset by digit count: "7" gets 9dip text with a 4.5dp left
     * margin, "42" gets 7dip with margins of 3dp and 2dp, and "1500" gets 6dip and is shown as
     * "999".
     */
    public void setMessagesNotification(String message){
        if(message.length() > 0 && !message.equals("0") && !message.equals("N/A")){
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            // Any non-empty string other than "0" and "N/A" must parse as an integer here, or
            // Integer.valueOf throws NumberFormatException.
            Integer number = Integer.valueOf(message);
            if(number < 10){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                param.setMargins((int)Utils_Main.dpToPx(this, (float) 4.5), (int)Utils_Main.dpToPx(this, (float) 0), 0, 0); //substitute parameters for left, top, right, bottom
                imgMessageNotificationText.setLayoutParams(param);
                imgMessageNotificationText.setText(message);
            }
            else if(number < 100){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,7);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                param.setMargins((int)Utils_Main.dpToPx(this, (float) 3), (int)Utils_Main.dpToPx(this, (float) 2), 0, 0); //substitute parameters for left, top, right, bottom
                imgMessageNotificationText.setLayoutParams(param);
                imgMessageNotificationText.setText(message);
            }
            else {
                // Caps the display at three digits, so every count above 999 reads "999".
                if(number > 999)
                    message = "999";
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,6);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                param.setMargins((int)Utils_Main.dpToPx(this, (float) 2), (int)Utils_Main.dpToPx(this, (float) 3), 0, 0); //substitute parameters for left, top, right, bottom
                imgMessageNotificationText.setLayoutParams(param);
                imgMessageNotificationText.setText(message);
            }
        }
        else
        {
            // An empty string, "0" or "N/A" clears the text and hides both the icon and the
            // counter.
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_payment_history);
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        // Reset on each creation, so a relaunch from onRefresh starts with the snackbar enabled.
        canGetHistory = true;

        recyclerView = (RecyclerView) findViewById(R.id.payment_history);
        swipePayment = (SwipeRefreshLayout) findViewById(R.id.swipe_container_requests);
        swipePayment.setOnRefreshListener(this);
        swipePayment.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);

        // An empty default means a missing user ID is still sent to the server and to
        // Rijndael.encryptUser as "".
        strUserID = prefs.getString("UserID", "");
        String IsCustomer = prefs.getString("IsCustomer", "");
        String IsVendor = prefs.getString("IsVendor", "");

        // When both flags are "YES" neither branch runs and the layout's own icons and labels
        // stay; otherwise only the matching tile is relabelled "MY POSTS" or "MY BIDS".
        if(!(IsCustomer.equals("YES") && IsVendor.equals("YES")))
        {
            if(IsCustomer.equals("YES"))
            {
                addPostImage = (ImageView)findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);
                addPostText = (TextView)findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            }
            else if(IsVendor.equals("YES"))
            {
                placeBidImage = (ImageView)findViewById(R.id.imageView15);
                placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
                placeBidText = (TextView)findViewById(R.id.textView15);
                placeBidText.setText("MY BIDS");
            }
        }

        // Builds the list and starts the history requests; it depends on recyclerView and
        // swipePayment being found above.
        initRecycler();
    }

    private void initRecycler() {

        // Shown and then dismissed within this method; the dialog the user actually sees is the
        // one onPreExecute reopens when the first task starts.
        pd = new ProgressDialog(this);
        pd.setMessage("Getting Payment History... Please Wait...");
        pd.setCancelable(false);
        pd.show();

        albumList = new ArrayList<PaymentHistory_Class>();
        adapter = new PaymentHistory_Adapter(this, albumList, strUserID);
        // A span count of one gives a single column, so the decoration and the scroll check below
        // always deal with column 0.
        final RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        // 10dp is converted to whole pixels first; includeEdge true puts that spacing on both
        // sides, below every item and above the first one.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // After this dismiss, pd still refers to a dialog that is not showing, which makes the
        // first task's onPreExecute create and show a fresh one.
        pd.dismiss();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //disable swipe down refresh when not scrolled all the way to the top
                if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                    // Position 0 fully visible means the list is at its top, so pull-to-refresh is
                    // enabled; any later position disables it, and NO_POSITION (nothing fully
                    // visible) leaves the current state unchanged.
                    if(((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0){
                        swipePayment.setEnabled(false);
                    } else {
                        swipePayment.setEnabled(true);
                    }
                }
            }
        });


        SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
        String IsCustomer = prefs.getString("IsCustomer", "");
        String IsVendor = prefs.getString("IsVendor", "");

        // Entries from all requests go into this one list, so it is emptied before any request
        // starts.
        albumList.clear();

        // Checked independently of the customer flag, so a user with both flags starts three
        // requests whose results merge into the same list.
        if(IsVendor.equals("YES"))
        {
            Wallet_PaymentHistory.GetPaymentHistoryAsyncTask asyncRequest =  new Wallet_PaymentHistory.GetPaymentHistoryAsyncTask(Wallet_PaymentHistory.this);
            // Parameters are user ID, customer flag, wallet flag, how many entries ("1000") and
            // since-date ("0"), matching the order read in doInBackground.
            asyncRequest.execute(strUserID, "1", "2", "1000", "0");
            // Each canceler is posted to the handler on its own, after execute so that it gets the
            // dialog onPreExecute shows. The field keeps only the one created most recently.
            taskCanceler = new TaskCanceler(asyncRequest, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

            Wallet_PaymentHistory.GetPaymentHistoryAsyncTask asyncRequest_Money =  new Wallet_PaymentHistory.GetPaymentHistoryAsyncTask(Wallet_PaymentHistory.this);
            asyncRequest_Money.execute(strUserID, "1", "1", "1000", "0");
            taskCanceler = new TaskCanceler(asyncRequest_Money, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }
        // Customer requests use customer flag "2" and wallet flag "1"; when neither role flag is
        // "YES", no task starts and noHistoryFound is never posted.
        if(IsCustomer.equals("YES"))
        {
            Wallet_PaymentHistory.GetPaymentHistoryAsyncTask asyncRequest =  new Wallet_PaymentHistory.GetPaymentHistoryAsyncTask(Wallet_PaymentHistory.this);
            asyncRequest.execute(strUserID, "2", "1", "1000", "0");
            taskCanceler = new TaskCanceler(asyncRequest, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }


        // An alert to tell the user that no payment history was found, run once the last request has finished.
        noHistoryFound = new Runnable(){
            // Shows the snackbar only when no request added any entry; its OK action has an empty
            // handler, so tapping it just closes the snackbar.
            public void run() {
                if(albumList.size() == 0 && canGetHistory) {
                    Snackbar snackbar = Snackbar.make(recyclerView, "No payment history found", Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(Wallet_PaymentHistory.this, R.color.white))
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                    android.view.View sbView = snackbar.getView();
                    sbView.setBackgroundResource(R.color.negativeMoney);
                    // Adds 165 pixels to the snackbar's bottom margin and nothing to its sides.
                    displaySnackBarWithBottomMargin(snackbar, 0, 165);
                }
            }
        };
    }

    @Override
    public void onRefresh(){
        // Stops the spinner, then relaunches this activity with its own intent, which runs
        // onCreate again and reloads all history from the server.
        swipePayment.setRefreshing(false);
        this.finish();
        startActivity(this.getIntent());
        this.finish();
    }

    /**
     * Rounds the display-metrics conversion; for example 10dp at density 2.0 gives 20px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Gives each grid item an offset based on its column; with includeEdge the outer edges get
     * full spacing and the gaps between columns are split.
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
            // With spanCount 1, as used here, the column is always 0.
            int column = position % spanCount; // item column

            if (includeEdge) {
                // For spanCount 2 and spacing 10, column 0 gets left 10 and right 5, column 1 gets
                // left 5 and right 10; integer division rounds each share down.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges only inner gaps are spaced: for spanCount 2 and spacing 10, column
                // 0 gets right 5 and column 1 gets left 5, and only rows after the first get a top
                // offset.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    // snackbar with bottom margin
    public static void displaySnackBarWithBottomMargin(Snackbar snackbar, int sideMargins, int bottomMargin) {
        View snackView = snackbar.getView();
        // Requires the snackbar view's layout params to be FrameLayout.LayoutParams, or this cast
        // throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackView.getLayoutParams();
        // Adds to the existing margins instead of replacing them, and setMargins takes pixels, so
        // the 165 passed by noHistoryFound is raw pixels.
        params.setMargins(params.leftMargin+sideMargins, params.topMargin, params.rightMargin+sideMargins, params.bottomMargin + bottomMargin);
        snackView.setLayoutParams(params);
        snackbar.show();
    }

    /**
     * Finishing after the start removes this screen from the back stack.
     */
    public void GoToDashboard(View view){
        Intent dashboard = new Intent(this,Dashboard.class);
        startActivity(dashboard);
        finish();
    }

    /**
     * Users with both flags or only the customer flag go to Post_AddNew; vendor-only users go to
     * Bid_ViewMyBids; with neither flag nothing happens and this activity stays open.
     */
    public void GoToNewPost(View view) {
        SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
        String IsCustomer = prefs.getString("IsCustomer", "");
        String IsVendor = prefs.getString("IsVendor", "");

        if (IsCustomer.equals("YES") && IsVendor.equals("YES")) {
            Intent post = new Intent(this, Post_AddNew.class);
            startActivity(post);
            finish();

        } else {
            if (IsCustomer.equals("YES")) {
                Intent post = new Intent(this, Post_AddNew.class);
                startActivity(post);
                finish();
            } else if (IsVendor.equals("YES")) {
                Intent viewBids = new Intent(this, Bid_ViewMyBids.class);
                startActivity(viewBids);
                finish();
            }

        }
    }

    /**
     * Users with both flags and vendor-only users go to a bid search screen; customer-only users
     * go to Post_ViewAllPosts; with neither flag nothing happens.
     */
    public void GoToPlaceBid(View view) {

        SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
        String IsCustomer = prefs.getString("IsCustomer", "");
        String IsVendor = prefs.getString("IsVendor", "");

        if (IsCustomer.equals("YES") && IsVendor.equals("YES")) {
            prefs = getSharedPreferences("AppData", MODE_PRIVATE);
            // A missing preference defaults to "LIST"; only the exact value "MAP" opens the
            // live-map search.
            String defaultScreen = prefs.getString("DefaultSearchScreen", "LIST");
            if(defaultScreen.equals("MAP")){
                Intent myBids = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(myBids);
            }
            else{
                Intent myBids = new Intent(this, Bid_SearchBids.class);
                startActivity(myBids);
            }
            finish();
        } else {
            if (IsCustomer.equals("YES")) {
                Intent myBids = new Intent(this, Post_ViewAllPosts.class);
                startActivity(myBids);
                finish();

            } else if (IsVendor.equals("YES")) {
                prefs = getSharedPreferences("AppData", MODE_PRIVATE);
                String defaultScreen = prefs.getString("DefaultSearchScreen", "LIST");
                if(defaultScreen.equals("MAP")){
                    Intent myBids = new Intent(this, Bid_SearchBidsLiveMap.class);
                    startActivity(myBids);
                }
                else{
                    Intent myBids = new Intent(this, Bid_SearchBids.class);
                    startActivity(myBids);
                }
                finish();
            }
        }
    }

    public void GoToMessaging(View view) {
        Intent messages = new Intent(this, Message_Dashboard.class);
        startActivity(messages);
        finish();
    }

    /**
     * finish() only marks the activity for closing, so the start call that follows still runs.
     */
    public void GoToSettings(View view) {
        finish();
        Intent settings = new Intent(this, Settings_Menu.class);
        startActivity(settings);
    }

    /**
     * Rewrites each run of letters with its first letter upper case and the rest lower case, for
     * example "late fee" becomes "Late Fee" and "aBC" becomes "Abc".
     */
    private String capitalizeWords(String string) {
        StringBuffer stringBuffer = new StringBuffer();

        // CASE_INSENSITIVE lets [a-z] match upper-case letters too, while digits, spaces and
        // punctuation are never matched and pass through unchanged.
        Pattern p = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(string);
        while (m.find()) {
            m.appendReplacement(stringBuffer, m.group(1).toUpperCase() + m.group(2).toLowerCase());
        }

        // appendTail copies whatever follows the last match, so trailing non-letter text is kept.
        return m.appendTail(stringBuffer).toString();
    }

    public void backButton(View view){
        // When this activity is the only one in its task, going back would leave the app, so the
        // dashboard is opened instead; otherwise finishing returns to the previous screen.
        if(isTaskRoot())
        {
            Intent dashboard = new Intent(this, Dashboard.class);
            startActivity(dashboard);
            finish();
        }
        else{
            finish();
        }
    }

    /**
     * Each instance runs one history query; results from every instance are appended to the outer
     * albumList, and each adjusts the outer requestsRunning counter and pd dialog.
     */
    public class GetPaymentHistoryAsyncTask extends AsyncTask<String, Void, String[]> {

        Context context;
        /**
         * Starts at 1 and is set to 0 by any exception in doInBackground; onPostExecute reads it
         * to choose between parsing the reply and showing the no-connection toast.
         */
        int flag = 1;

        public GetPaymentHistoryAsyncTask(Context context) {
            this.context = context;
        }
        String Payment_History_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread inside execute(), so all three possible increments happen
            // before any task's onPostExecute can decrement.
            requestsRunning++;
            // The endpoint is the site base URL resource followed by the history path resource.
            Payment_History_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_GET_PAYMENT_HISTORY_URL);

            // reopen the progress dialog if it has already been closed
            if(pd != null && !pd.isShowing())
            {
                // Only a dialog that exists but is not showing is replaced; while one is showing,
                // later tasks keep using it.
                pd = new ProgressDialog(Wallet_PaymentHistory.this);
                pd.setMessage("Getting Payment History... Please Wait...");
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
                pd.show();
            }
        }

        @Override
        protected String[] doInBackground(String... params) {
            String returnString = "";
            final String CLIENT_DATA_NAME = "userDataEncrypted";

            // Parameter order must match the execute calls in initRecycler: user ID, customer
            // flag, wallet flag, count, since-date.
            String strUserID = params[0];
            String isCustomer = params[1];
            String isWallet = params[2];
            String howMany = params[3];
            String sinceDate = params[4];
            // For a vendor wallet request this gives "1|1|1000|0"; the string is encrypted with
            // the user ID and sent as the single field "userDataEncrypted".
            String clientData = isCustomer + "|" + isWallet + "|" + howMany + "|" + sinceDate;

            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            BufferedReader br = null;
            try {
                URL url = new URL(Payment_History_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces an earlier value for the same key, so the header
                // sent is "application/json" without the charset.
                conn.setRequestProperty("Content-Type", "application/json");


                conn.connect();
                String encryptedData = Rijndael.encryptUser(clientData, strUserID, context);
                JSONObject jsonObjectHolder = new JSONObject();
                jsonObjectHolder.put(CLIENT_DATA_NAME, encryptedData);

                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(jsonObjectHolder.toString());

                dos.flush();
                dos.close();

                StringBuilder sb = new StringBuilder();

                // On any status other than 200 the builder stays empty, so the first deleteCharAt
                // below throws StringIndexOutOfBoundsException, which the final catch turns into
                // flag 0 and a null result.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //remove extra characters around the JSON
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                // Together with the six deletions above, this strips six leading and three
                // trailing characters; one of the trailing ones is the newline appended after the
                // last line read.
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                returnString = Utils_Main.sbToCleanString(sb);

                // The request parameters travel with the reply so onPostExecute can tell which
                // query it belongs to.
                return new String[]{returnString, String.valueOf(isCustomer), String.valueOf(isWallet), String.valueOf(howMany), String.valueOf(sinceDate)};

            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                // Each catch sets flag to 0 and falls through to the final return null, so
                // onPostExecute never indexes into a null result.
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
            } finally {
                // Runs on the success path too, after the return value is computed; closing the
                // already closed output stream again does no harm, and disconnect releases the
                // connection.
                if (dos != null) {
                    try { dos.close(); } catch (IOException ignored) { }
                }
                if (br != null) {
                    try { br.close(); } catch (IOException ignored) { }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

            // A failure before the parse leaves flag at 0 and goes to the toast branch; parse
            // errors here go to the catch below instead.
            if (flag == 1) {
                try {
                    // Throws JSONException if the cleaned reply is not a JSON object or has no
                    // "status", which leads to the "Unable to get payment history" toast.
                    JSONObject mainJSONObject = new JSONObject(result[0]);
                    String strIsCustomer = result[1];
                    String strIsWallet = result[2];
                    String strHowMany = result[3];
                    String strSinceDate = result[4];

                    String strStatus = "";

                    strStatus = mainJSONObject.getString("status");

                    // Dismissed once the reply parses, even if other requests are still running.
                    if (pd != null) {
                        pd.dismiss();
                    }
                    Log.d(TAG, "JSON OBJECT");
                    Log.d(TAG, mainJSONObject.toString(4));

                    // A status other than "success" or a missing "history" array adds nothing, but
                    // the request still counts toward requestsRunning below.
                    if(mainJSONObject.has("history") && strStatus.equals("success")) {
                        try {
                            JSONArray historyArray = mainJSONObject.getJSONArray("history");
                            for(int i = 0; i < historyArray.length(); i++)
                            {
                                JSONObject historyObject = historyArray.getJSONObject(i);

                                String strGross = "";
                                String strFee = "";
                                // An entry with neither "net" nor "paid" keeps this "$0.00" amount
                                // and an empty type, so it is shown as not receiving money.
                                String strNet = "$0.00";
                                String strOppID = "";
                                String strTime = "0";
                                String strTitle = "";
                                String strReason = "";
                                String strTotal = "";
                                String strType = "";
                                if(historyObject.has("gross"))
                                    strGross = historyObject.getString("gross");
                                if(historyObject.has("fee"))
                                    strFee = historyObject.getString("fee");
                                // Marks the entry as earned; a "paid" field read later overrides
                                // both the type and the amount.
                                if(historyObject.has("net"))
                                {
                                    strType = "Earned";
                                    strNet = historyObject.getString("net");
                                }
                                if(historyObject.has("oppID"))
                                    strOppID = historyObject.getString("oppID");
                                if(historyObject.has("time")) {
                                    strTime = historyObject.getString("time");


                                    // Multiplying by 1 leaves the value unchanged; intValue then
                                    // drops any fraction, so "1234.9" becomes 1234, and a
                                    // non-numeric time throws JSONException's sibling
                                    // NumberFormatException, which neither catch here handles.
                                    BigDecimal seconds = new BigDecimal(strTime);
                                    BigDecimal factor = new BigDecimal("1");

                                    // carry out the multiplication
                                    BigDecimal result2 = seconds.multiply(factor);

                                    // intValue() cuts off the decimal places
                                    int tempTime = result2.intValue();
                                    strTime = String.valueOf(tempTime);
                                }
                                if(historyObject.has("paid"))
                                {
                                    strType = "Paid";
                                    strNet = historyObject.getString("paid");
                                }
                                if(historyObject.has("reason"))
                                    strReason = historyObject.getString("reason");
                                if(historyObject.has("total"))
                                    strTotal = historyObject.getString("total");
                                if(historyObject.has("title"))
                                    strTitle = historyObject.getString("title");

                                // A blank reason becomes "Payment"; otherwise hyphens become
                                // spaces before capitalizing, so "late-fee" is shown as "Late
                                // Fee".
                                if(strReason.trim().length() == 0)
                                    strReason = "Payment";
                                else{
                                    String[] array = strReason.split("-");
                                    String newReason = TextUtils.join(" ", array);
                                    strReason = newReason;
                                }
                                strReason = capitalizeWords(strReason);

                                // A missing time stays "0", which yields a date at the Unix epoch;
                                // seconds are multiplied by 1000 as a long to avoid int overflow.
                                long unixSeconds = Integer.parseInt(strTime);
                                Date date = new Date(unixSeconds*1000L); // *1000 is to convert seconds to milliseconds

                                Boolean receivingMoney = false;
                                // receivingMoney is true only for entries that had "net" and no
                                // "paid".
                                if(strType.equals("Earned")){
                                    receivingMoney = true;
                                }

                                // Only reason, title, net amount, date and the receiving flag go
                                // into the list item.
                                PaymentHistory_Class item = new PaymentHistory_Class(strReason, strTitle, strNet, date, receivingMoney);
                                albumList.add(item);
                                // Called once per entry; entries added before a failing one stay
                                // in the list.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A malformed entry stops the loop for this reply only; the dialog was
                            // already dismissed and the counter is still lowered below.
                            e.printStackTrace();
                        }

                    }

                } catch (JSONException e) {
                    // Dismissed here too, because the success path's dismiss comes after the
                    // status read that may have thrown.
                    pd.dismiss();

                    Toast.makeText(context,"Unable to get payment history", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }
            }
            else if(flag == 0){
                // Reached after any exception in doInBackground, including a non-200 reply, and
                // always shows the no-connection message.
                if (pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(context,R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();

            }
            else{
                if (pd != null) {
                    pd.dismiss();
                }
            }
            // Only the task that brings the count to zero posts noHistoryFound, so the
            // empty-history check sees the results of every request started in initRecycler.
            if (--requestsRunning == 0) {
                handler.post(noHistoryFound);
            }
        }
    }
}

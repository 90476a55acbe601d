package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bid_ViewMyBids extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    ProgressDialog pd;
    private final String TAG = this.getClass().getName();
    private Handler handler =  new Handler();
    private TaskCanceler taskCanceler;
    private List<Post_Class> albumList;
    private RecyclerView recyclerView;
    private Bid_AdapterNoImage adapter;
    private List<Post_Class> albumList1;
    private RecyclerView recyclerView1;
    private Bid_AdapterNoImage adapter1;
    private List<Post_Class> albumList2;
    private RecyclerView recyclerView2;
    private Bid_AdapterNoImage adapter2;
    TabHost tabHost;
    private ImageView addPostImage, placeBidImage;
    private TextView addPostText, placeBidText;
    SwipeRefreshLayout swipeLayoutBidsApproved, swipeLayoutBidsPending, swipeLayoutBidsRejected;
    public static final String DEFAULT1 = "N/A";
    String strUserID ="";
    TextView txtLoadingMessage, txtLoadingMessage1, txtLoadingMessage2;
    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    TextView approvedBadge, pendingBadge, rejectedBadge;

    @Override
    protected void onResume() {
        super.onResume();
        this.stopService(new Intent(this, UnseenMessagesService.class));
        this.startService(new Intent(this, UnseenMessagesService.class));
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event)
    {
        String strMessagesCount = event.numOfUnseenMessages.trim();
        setMessagesNotification(strMessagesCount);
        storeNumOfUnseenMessages(strMessagesCount);
    }

    public void storeNumOfUnseenMessages(String strMessagesCount) {
        // Get shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NumOfUnreadMessages", strMessagesCount);
        editor.commit();
    }

    public void setMessagesNotification(String strMessagesCount) {
        // Check if value is != ""
        if (strMessagesCount.length() > 0 && !strMessagesCount.equals("0") && !strMessagesCount.equals("N/A")) {
            // Show the image and text
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer intMessages = Integer.valueOf(strMessagesCount);
            if (intMessages < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(strMessagesCount);
            } else if (intMessages < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(strMessagesCount);
            } else {
                if (intMessages > 999) {
                    strMessagesCount = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(strMessagesCount);
            }
        } else {
            // Clear and hide the text and image
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_view_my_accepted_bids);

        //set new notification badge elements
        approvedBadge = (TextView) findViewById(R.id.approvedBadge);
        pendingBadge = (TextView) findViewById(R.id.pendingBadge);
        rejectedBadge = (TextView) findViewById(R.id.rejectedBadge);
        setBadgePositions();

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        //get and set number of unread messages
        if (sharedPreferences.getString("NumOfUnreadMessages", "") != null) {
            setMessagesNotification(sharedPreferences.getString("NumOfUnreadMessages", ""));
        }
        //we use these return results to set the header icon and title
        String isCustomer = sharedPreferences.getString("IsCustomer", "");
        String isVendor = sharedPreferences.getString("IsVendor", "");

        //set proper menu icons based on if the user is a vendor or customer
        if (isCustomer.equals("YES") && isVendor.equals("YES")) {
            //do nothing...use default 'Bids' icon on dashboard
        } else if (isCustomer.equals("YES")) {
            //CUSTOMER ONLY - set header
            addPostImage = (ImageView) findViewById(R.id.imageView16);
            addPostImage.setImageResource(R.drawable.img_dashboard_post);
            addPostText = (TextView) findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");
        } else if (isVendor.equals("YES")) {
            //VENDOR ONLY - set header
            placeBidImage = (ImageView) findViewById(R.id.imageView15);
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
            ImageViewCompat.setImageTintList(placeBidImage, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorFooterIconsActive)));
            placeBidText = (TextView) findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");
            placeBidText.setTextColor(getResources().getColor(R.color.colorFooterIconsActive));
        }

        //set the swipefresh layout
        swipeLayoutBidsApproved = (SwipeRefreshLayout) findViewById(R.id.swipe_container_bids_approved);
        swipeLayoutBidsApproved.setOnRefreshListener(this);
        swipeLayoutBidsApproved.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeLayoutBidsPending = (SwipeRefreshLayout) findViewById(R.id.swipe_container_bids_pending);
        swipeLayoutBidsPending.setOnRefreshListener(this);
        swipeLayoutBidsPending.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeLayoutBidsRejected = (SwipeRefreshLayout) findViewById(R.id.swipe_container_bids_rejected);
        swipeLayoutBidsRejected.setOnRefreshListener(this);
        swipeLayoutBidsRejected.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        //NOTE: getString("VARIABLENAME", "") === sets the variable to a default if it doesnt exist in sharedPreferences
        SharedPreferences userDetails = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        strUserID = userDetails.getString("UserID", DEFAULT1);

        txtLoadingMessage = (TextView) findViewById(R.id.txtLoadingMessage);
        txtLoadingMessage1 = (TextView) findViewById(R.id.txtLoadingMessage1);
        txtLoadingMessage2 = (TextView) findViewById(R.id.txtLoadingMessage2);

        //set the tab bars
        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        // required when using TabHost
        //setup tab 1
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Tab One");//create a tabspec object
        tab1.setContent(R.id.tab1);//set contents,we specified
        tab1.setIndicator("APPROVED");
        tabHost.addTab(tab1);
        //setup tab 2
        TabHost.TabSpec tab2 = tabHost.newTabSpec("Tab Two");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator("PENDING");
        tabHost.addTab(tab2);
        TabHost.TabSpec tab3 = tabHost.newTabSpec("Tab Three");
        tab3.setContent(R.id.tab3);
        tab3.setIndicator("REJECTED");
        tabHost.addTab(tab3);

        //set on tab change listener
        tabHost.setOnTabChangedListener(new Animation_Tab(this, tabHost));

        //CALL THE THREAD TO GET DATA AND POPULATE THE ARRAY LIST
        initViews();
        GetMyApprovedBidsAsyncTask GetMyApprovedBidsAsyncTask = new GetMyApprovedBidsAsyncTask();
        Boolean isCanceled = false;
        GetMyApprovedBidsAsyncTask.execute(strUserID);
        taskCanceler = new TaskCanceler(GetMyApprovedBidsAsyncTask, isCanceled, this, null, GetMyApprovedBidsAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

        initViews1();
        GetMyPendingBidsAsyncTask GetMyPendingBidsAsyncTask = new GetMyPendingBidsAsyncTask();
        GetMyPendingBidsAsyncTask.execute(strUserID);
        taskCanceler = new TaskCanceler(GetMyPendingBidsAsyncTask, isCanceled, this, null, GetMyPendingBidsAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

        initViews2();
        GetMyRejectedBidsAsyncTask GetMyRejectedBidsAsyncTask = new GetMyRejectedBidsAsyncTask();
        GetMyRejectedBidsAsyncTask.execute(strUserID);
        taskCanceler = new TaskCanceler(GetMyRejectedBidsAsyncTask, isCanceled, this, null, pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    //set the location for the notification badges
    public void setBadgePositions() {
        //determine the height and width of screen
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        //set the x-positions of the notifications
        if(width > 1400){
            approvedBadge.setX((width / 3) - 123);
            pendingBadge.setX((width /2) + 87);
            rejectedBadge.setX((width) - 123);
        }else{
            approvedBadge.setX((width / 3) - 50);
            pendingBadge.setX((width /2) + 100);
            rejectedBadge.setX((width) - 70);
        }
    }

    //change the method for going back onBackPressed() to always go back out to the Dashboard screen whenever the user hits device back button
    @Override
    public void onBackPressed() {
        Intent newIntent = new Intent(this, Dashboard.class);
        startActivity(newIntent);
        finish();
    }

    //change the method for going back when the user hits the back button on the header
    public void backButton(View view) {
        //this method is executed to handle the back button being pressed...we will direct the user to go back to the Dashboard if there is no activities in the stack from the user navigation to the filter screen
        if (isTaskRoot()) {
            Intent newIntent = new Intent(this, Dashboard.class);
            startActivity(newIntent);
            finish();
        } else {
            //go back
            finish();
        }
    }

    //stop the refresh indicators and restart this screen to reload all bids
    @Override
    public void onRefresh() {
        swipeLayoutBidsApproved.setRefreshing(false);
        swipeLayoutBidsPending.setRefreshing(false);
        swipeLayoutBidsRejected.setRefreshing(false);
        //call the same screen for a refresh
        finish();
        startActivity(getIntent());
        finish();
    }

    public void GoToDashboard(View v) {
        //GO TO THE DASHBOARD
        Intent newIntent = new Intent(Bid_ViewMyBids.this, Dashboard.class);
        startActivity(newIntent);
        finish();
    }

    public void GoToNewPost(View v) {
        String isCustomer;
        String isVendor;
        //get sharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        isCustomer = sharedPreferences.getString("IsCustomer", "");
        isVendor = sharedPreferences.getString("IsVendor", "");

        if (isCustomer.equals("YES") && isVendor.equals("YES")) {
            //CUSTOMER AND VENDOR TOO - We will go to the ADD NEW POST page for now
            Intent newIntent = new Intent(this, Post_AddNew.class);
            startActivity(newIntent);
            finish();
        } else if (isCustomer.equals("YES")) {
            //PAGE IS CUSTOMER ONLY - send the user to the Add New Post page
            Intent newIntent = new Intent(this, Post_AddNew.class);
            startActivity(newIntent);
            finish();
        } else if (isVendor.equals("YES")) {
            //PAGE IS VENDOR ONLY - reopen the My Bids screen
            Intent newIntent = new Intent(this, Bid_ViewMyBids.class);
            startActivity(newIntent);
            finish();
        }
    }

    public void GoToPlaceBid(View v) {
        //check the preference whether or not the user is vendor or customer
        String isCustomer;
        String isVendor;
        //get sharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        isCustomer = sharedPreferences.getString("IsCustomer", "");
        isVendor = sharedPreferences.getString("IsVendor", "");

        if (isCustomer.equals("YES") && isVendor.equals("YES")) {
            //CUSTOMER AND VENDOR TOO - Let's get the last screen they left off from
            //Check the default screen the user last visited
            String strDefaultSearchScreen = sharedPreferences.getString("DefaultSearchScreen", "LIST");

            if (strDefaultSearchScreen.equals("MAP")) {
                //Default = MAP SCREEN
                Intent newIntent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(newIntent);
                finish();

            } else {
                //Default is LIST SCREEN
                Intent newIntent = new Intent(this, Bid_SearchBids.class);
                startActivity(newIntent);
                finish();
            }
        } else if (isCustomer.equals("YES")) {
            //PAGE IS CUSTOMER ONLY - send the user to the View All Posts page
            Intent newIntent = new Intent(this, Post_ViewAllPosts.class);
            startActivity(newIntent);
            finish();

        } else if (isVendor.equals("YES")) {
            //PAGE IS VENDOR ONLY - we can determine the default screen and send the user to corresponding screen
            //Check the default screen the user last visited
            String strDefaultSearchScreen = sharedPreferences.getString("DefaultSearchScreen", "LIST");

            if (strDefaultSearchScreen.equals("MAP")) {
                //Default = MAP SCREEN
                Intent newIntent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(newIntent);
                finish();

            } else {
                //Default is LIST SCREEN
                Intent newIntent = new Intent(this, Bid_SearchBids.class);
                startActivity(newIntent);
                finish();
            }
        }
    }

    public void GoToMessaging(View view) {
        Intent newIntent = new Intent(this, Message_Dashboard.class);
        startActivity(newIntent);
        finish();
    }

    public void GoToSettings(View v) {
        //go to the settings menu
        Intent newIntent = new Intent(this, Settings_Menu.class);
        startActivity(newIntent);
        finish();
    }

    private void initViews() {
        //create the progress dialog
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.ViewPostsFetchingPostAsyncTaskMessage));
        pd.setCancelable(false);
        if (pd != null && !pd.isShowing()) {
            pd.show();
        }
        //get reference to the UI which we want filled during this
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        albumList = new ArrayList<>();
        adapter = new Bid_AdapterNoImage(this, albumList, "Approved");
        //single column layout...we create variable so we can check when scrolling elements
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new Bid_ViewMyBids.GridSpacingItemDecoration(1, dpToPx(5), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        pd.dismiss();

        //ensure that when the user scrolls up to the top of the appbar, that they cannot swipe down to refresh the list accidentally
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int deltax, int deltay) {
                if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                    if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        //disable the ability to swipe down in this scenario
                        swipeLayoutBidsApproved.setEnabled(false);
                    } else {
                        //re-enable the ability to swipe down in this scenario
                        swipeLayoutBidsApproved.setEnabled(true);
                    }
                }
            }
        });
    }

    private void initViews1() {
        //create the progress dialog
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.ViewPostsFetchingPostAsyncTaskMessage));
        pd.setCancelable(false);
        if (pd != null && !pd.isShowing()) {
            pd.show();
        }
        //get reference to the UI which we want filled during this
        recyclerView1 = (RecyclerView) findViewById(R.id.recycler_view1);
        albumList1 = new ArrayList<>();
        adapter1 = new Bid_AdapterNoImage(this, albumList1, "Pending");
        //single column layout...we create variable so we can check when scrolling elements
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView1.setLayoutManager(mLayoutManager);
        recyclerView1.addItemDecoration(new Bid_ViewMyBids.GridSpacingItemDecoration(1, dpToPx(5), true));
        recyclerView1.setItemAnimator(new DefaultItemAnimator());
        recyclerView1.setAdapter(adapter1);
        pd.dismiss();

        //ensure that when the user scrolls up to the top of the appbar, that they cannot swipe down to refresh the list accidentally
        recyclerView1.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int deltax, int deltay) {
                if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                    if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        //disable the ability to swipe down in this scenario
                        swipeLayoutBidsPending.setEnabled(false);
                    } else {
                        //re-enable the ability to swipe down in this scenario
                        swipeLayoutBidsPending.setEnabled(true);
                    }
                }
            }
        });
    }

    private void initViews2() {
        //create the progress dialog
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.ViewPostsFetchingPostAsyncTaskMessage));
        pd.setCancelable(false);
        if (pd != null && !pd.isShowing()) {
            pd.show();
        }
        //get reference to the UI which we want filled during this
        recyclerView2 = (RecyclerView) findViewById(R.id.recycler_view2);
        albumList2 = new ArrayList<>();
        adapter2 = new Bid_AdapterNoImage(this, albumList2, "Rejected");
        //single column layout...we create variable so we can check when scrolling elements
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView2.setLayoutManager(mLayoutManager);
        recyclerView2.addItemDecoration(new Bid_ViewMyBids.GridSpacingItemDecoration(1, dpToPx(5), true));
        recyclerView2.setItemAnimator(new DefaultItemAnimator());
        recyclerView2.setAdapter(adapter2);
        pd.dismiss();

        //ensure that when the user scrolls up to the top of the appbar, that they cannot swipe down to refresh the list accidentally
        recyclerView2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int deltax, int deltay) {
                if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                    if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        //disable the ability to swipe down in this scenario
                        swipeLayoutBidsRejected.setEnabled(false);
                    } else {
                        //re-enable the ability to swipe down in this scenario
                        swipeLayoutBidsRejected.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * RecyclerView item decoration - give equal margin around grid item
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
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Converting dp to pixel
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }


    public class GetMyApprovedBidsAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        String BIDS_GETMYAPPROVEDBIDS_URL;
        int flag = 1;

        //This method can interact with the UI, usually a progress dialog or progress bar is displayed showing the task is working on
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BIDS_GETMYAPPROVEDBIDS_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_BIDS_GETMYBIDS_URL);
            //create the progress dialog
            pd = new ProgressDialog(Bid_ViewMyBids.this);
            pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            if (pd != null && !pd.isShowing()) {
                pd.show();
            }
        }

        //This method runs on a background thread to perform long-running operations that may include operations over network connection that might take a while
        //make sure that it can return a result that be passed to an on post execute
        @Override
        protected String doInBackground(String... params) {
            // the user ID to send to the server
            String userID = params[0];
            URL url = null;
            try {
                url = new URL(BIDS_GETMYAPPROVEDBIDS_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();
                //encrypt the user ID together with the bid status code
                String encryptedUserData = Rijndael.encryptUser("|2", userID, Bid_ViewMyBids.this);
                //embed the encrypted user data into JSON
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", encryptedUserData);
                // Send POST output.
                DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                printout.writeBytes((jsonParam.toString()));
                printout.flush();
                printout.close();
                //retrieve server results
                String responseStr = "";
                StringBuilder sb = new StringBuilder();
                int HttpResult = conn.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                responseStr = Utils_Main.sbToCleanString(sb);
                Log.d(TAG, Utils_Main.sbToCleanString(sb));
                Log.d(TAG, "TEST TEST");
                return responseStr;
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
            }
            return null;
        }

        //This method can use the result from doInBackground to display result in the UI thread, this method is called after the doInBackground finishes
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (flag == 1) {
                try {
                    albumList.clear();
                    pd.dismiss();
                    int isEmpty = 1;
                    if (result != null && !result.isEmpty() && result != "[]" && result.length() > 4) {
                        JSONArray results = new JSONArray(result);
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject ind_threads = results.getJSONObject(i);
                            String sTitle = "";
                            String sDate = "";
                            String sImageURL = "";
                            String sID = "";
                            String sCity = "";
                            String sState = "";
                            String sBidID = "";
                            String sPopAddress = "";
                            if (ind_threads.has("oppTitle")) {
                                sTitle = ind_threads.getString("oppTitle");
                            }
                            if (ind_threads.has("date")) {
                                sDate = ind_threads.getString("date");
                                sDate = Utils_Main.dateTimeStampToDateString(sDate);
                            }
                            if (ind_threads.has("image")) {
                                sImageURL = ind_threads.getString("image");
                                //get rid of any silly spaces and symbols
                                sImageURL = sImageURL.replaceAll("u0026", "&").replaceAll(" ", "");
                            }
                            if (ind_threads.has("oppID")) {
                                sID = ind_threads.getString("oppID");
                            }
                            if (ind_threads.has("city")) {
                                sCity = ind_threads.getString("city");
                            }
                            if (ind_threads.has("state")) {
                                sState = ind_threads.getString("state");
                            }
                            if (ind_threads.has("bidID")) {
                                sBidID = ind_threads.getString("bidID");
                            }
                            if (ind_threads.has("oppPopAddress")) {
                                sPopAddress = ind_threads.getString("oppPopAddress");
                            }
                            Post_Class a = new Post_Class(sTitle, sDate, sImageURL, sID, sPopAddress, false);
                            albumList.add(a);
                            adapter.notifyDataSetChanged();  //update the dataset
                            //update that the list was not empty
                            isEmpty = 0;
                        }
                        Integer intPostCount = albumList.size();
                        if (intPostCount > 0) {
                            //CHANGE THE COUNTER BADGE IN THE TAB BARS
                            approvedBadge.setText(String.valueOf(intPostCount));
                            approvedBadge.setVisibility(View.VISIBLE);
                        } else {
                            approvedBadge.setVisibility(View.INVISIBLE);
                        }
                        //make the recycler view visible
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    //hide the infotext
                    txtLoadingMessage.setVisibility(View.GONE);
                    if (isEmpty == 1) {
                        //ensure the recyclerview is hidden, otherwise we would never see the text
                        recyclerView.setVisibility(View.GONE);
                        //display loading message to user
                        txtLoadingMessage.setVisibility(View.VISIBLE);
                        txtLoadingMessage.setText("You have no approved bids");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //dismiss the progress dialog
                    pd.dismiss();
                    Toast.makeText(Bid_ViewMyBids.this, "Error getting approved bids", Toast.LENGTH_SHORT).show();
                }

            } else {
                //connection failure
                //dismiss the progress dialog
                pd.dismiss();
                //alert the user to go back or have him refresh the screen
                Toast.makeText(Bid_ViewMyBids.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }

    }
    public class GetMyPendingBidsAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        String BIDS_GETMYPENDINGBIDS_URL;
        int flag = 1;

        //This method can interact with the UI, usually a progress dialog or progress bar is displayed showing the task is working on
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BIDS_GETMYPENDINGBIDS_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_BIDS_GETMYBIDS_URL);
            //create the progress dialog
            pd = new ProgressDialog(Bid_ViewMyBids.this);
            pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            if (pd != null && !pd.isShowing()) {
                pd.show();
            }
        }

        //This method runs on a background thread to perform long-running operations that may include operations over network connection that might take a while
        //make sure that it can return a result that be passed to an on post execute
        @Override
        protected String doInBackground(String... params) {
            // the user ID to send to the server
            String userID = params[0];
            URL url;
            try {
                url = new URL(BIDS_GETMYPENDINGBIDS_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();
                //encrypt the user ID together with the bid status code
                String encryptedUserData = Rijndael.encryptUser("|1", userID, Bid_ViewMyBids.this);
                //embed the encrypted user data into JSON
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", encryptedUserData);
                // Send POST output.
                DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                printout.writeBytes((jsonParam.toString()));
                printout.flush();
                printout.close();
                //retrieve server results
                String responseStr = "";
                StringBuilder sb = new StringBuilder();
                int HttpResult = conn.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                responseStr = Utils_Main.sbToCleanString(sb);
                Log.d(TAG, Utils_Main.sbToCleanString(sb));
                Log.d(TAG, "TEST TEST");
                return responseStr;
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
            }
            return null;
        }

        //This method can use the result from doInBackground to display result in the UI thread, this method is called after the doInBackground finishes
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (flag == 1) {
                try {
                    albumList1.clear();
                    pd.dismiss();
                    int isEmpty = 1;
                    if (result != null && !result.isEmpty() && result != "[]" && result.length() > 4) {
                        JSONArray results = new JSONArray(result);
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject ind_threads = results.getJSONObject(i);
                            String sTitle = "";
                            String sDate = "";
                            String sImageURL = "";
                            String sID = "";
                            String sCity = "";
                            String sState = "";
                            String sBidID = "";
                            String sPopAddress = "";
                            if (ind_threads.has("oppTitle")) {
                                sTitle = ind_threads.getString("oppTitle");
                            }
                            if (ind_threads.has("date")) {
                                sDate = ind_threads.getString("date");
                                sDate = Utils_Main.dateTimeStampToDateString(sDate);
                            }
                            if (ind_threads.has("image")) {
                                sImageURL = ind_threads.getString("image");
                                //get rid of any silly spaces and symbols
                                sImageURL = sImageURL.replaceAll("u0026", "&").replaceAll(" ", "");
                            }
                            if (ind_threads.has("oppID")) {
                                sID = ind_threads.getString("oppID");
                            }
                            if (ind_threads.has("city")) {
                                sCity = ind_threads.getString("city");
                            }
                            if (ind_threads.has("state")) {
                                sState = ind_threads.getString("state");
                            }
                            if (ind_threads.has("bidID")) {
                                sBidID = ind_threads.getString("bidID");
                            }
                            if (ind_threads.has("oppPopAddress")) {
                                sPopAddress = ind_threads.getString("oppPopAddress");
                            }
                            //if we have information for a city and state, then lets use that address
                            if(sCity.length() > 0 && sState.length() > 0){
                                Post_Class a = new Post_Class(sTitle, sDate, sImageURL, sID, sCity + ", " + sState, false);
                                albumList1.add(a);
                            }else{
                                //if we dont have city or state lets get the popAddress
                                Post_Class a = new Post_Class(sTitle, sDate, sImageURL, sID, sPopAddress, false);
                                albumList1.add(a);
                            }
                            adapter1.notifyDataSetChanged();  //update the dataset
                            //update that the list was not empty
                            isEmpty = 0;
                        }
                        Integer intPostCount = albumList1.size();
                        if (intPostCount > 0) {
                            //CHANGE THE COUNTER BADGE IN THE TAB BARS
                            pendingBadge.setText(String.valueOf(intPostCount));
                            pendingBadge.setVisibility(View.VISIBLE);
                        } else {
                            pendingBadge.setVisibility(View.INVISIBLE);
                        }
                        //make the recycler view visible
                        recyclerView1.setVisibility(View.VISIBLE);
                    }

                    //hide the infotext
                    txtLoadingMessage1.setVisibility(View.GONE);
                    if (isEmpty == 1) {
                        //ensure the recyclerview is hidden, otherwise we would never see the text
                        recyclerView1.setVisibility(View.GONE);
                        //display loading message to user
                        txtLoadingMessage1.setVisibility(View.VISIBLE);
                        txtLoadingMessage1.setText("You have no pending bids");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //dismiss the progress dialog
                    pd.dismiss();
                    Toast.makeText(Bid_ViewMyBids.this, "Error getting pending bids", Toast.LENGTH_SHORT).show();
                }
            } else {
                //connection failure
                //dismiss the progress dialog
                pd.dismiss();
                //alert the user to go back or have him refresh the screen
                Toast.makeText(Bid_ViewMyBids.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }

    }
    public class GetMyRejectedBidsAsyncTask extends AsyncTask<String, Void, String> {
        String BIDS_GETMYREJECTEDBIDS_URL;
        int flag = 1;

        //This method can interact with the UI, usually a progress dialog or progress bar is displayed showing the task is working on
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BIDS_GETMYREJECTEDBIDS_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_BIDS_GETMYBIDS_URL);
            //create the progress dialog (uses the activity's dialog field)
            pd = new ProgressDialog(Bid_ViewMyBids.this);
            pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            if (pd != null && !pd.isShowing()) {
                pd.show();
            }
        }

        //This method runs on a background thread to perform long-running operations that may include operations over network connection that might take a while
        //make sure that it can return a result that be passed to an on post execute
        @Override
        protected String doInBackground(String... params) {
            // the user ID to send to the server
            String userID = params[0];
            URL url = null;
            try {
                url = new URL(BIDS_GETMYREJECTEDBIDS_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();
                //encrypt the user ID together with the bid status code
                String encryptedUserData = Rijndael.encryptUser("|0", userID, Bid_ViewMyBids.this);
                //embed the encrypted user data into JSON
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", encryptedUserData);
                // Send POST output.
                DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                printout.writeBytes((jsonParam.toString()));
                printout.flush();
                printout.close();
                //retrieve server results
                String responseStr = "";
                StringBuilder sb = new StringBuilder();
                int HttpResult = conn.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                responseStr = Utils_Main.sbToCleanString(sb);
                Log.d(TAG, Utils_Main.sbToCleanString(sb));
                Log.d(TAG, "TEST TEST");
                return responseStr;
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
            }
            return null;
        }

        //This method can use the result from doInBackground to display result in the UI thread, this method is called after the doInBackground finishes
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (flag == 1) {
                try {
                    albumList2.clear();
                    pd.dismiss();
                    int isEmpty = 1;
                    if (result != null && !result.isEmpty() && result != "[]" && result.length() > 4) {
                        JSONArray results = new JSONArray(result);
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject ind_threads = results.getJSONObject(i);
                            String sTitle = "";
                            String sDate = "";
                            String sImageURL = "";
                            String sID = "";
                            String sCity = "";
                            String sState = "";
                            String sBidID = "";
                            String sPopAddress = "";
                            if (ind_threads.has("oppTitle")) {
                                sTitle = ind_threads.getString("oppTitle");
                            }
                            if (ind_threads.has("date")) {
                                sDate = ind_threads.getString("date");
                                sDate = Utils_Main.dateTimeStampToDateString(sDate);
                            }
                            if (ind_threads.has("image")) {
                                sImageURL = ind_threads.getString("image");
                                //get rid of any silly spaces and symbols
                                sImageURL = sImageURL.replaceAll("u0026", "&").replaceAll(" ", "");
                            }
                            if (ind_threads.has("oppID")) {
                                sID = ind_threads.getString("oppID");
                            }
                            if (ind_threads.has("city")) {
                                sCity = ind_threads.getString("city");
                            }
                            if (ind_threads.has("state")) {
                                sState = ind_threads.getString("state");
                            }
                            if (ind_threads.has("bidID")) {
                                sBidID = ind_threads.getString("bidID");
                            }
                            if (ind_threads.has("oppPopAddress")) {
                                sPopAddress = ind_threads.getString("oppPopAddress");
                            }
                            //if we have information for a city and state, then lets use that address
                            if(sCity.length() > 0 && sState.length() > 0){
                                Post_Class a = new Post_Class(sTitle, sDate, sImageURL, sID, sCity + ", " + sState, false);
                                albumList2.add(a);
                            }else{
                                //if we dont have city or state lets get the popAddress
                                Post_Class a = new Post_Class(sTitle, sDate, sImageURL, sID, sPopAddress, false);
                                albumList2.add(a);
                            }
                            adapter2.notifyDataSetChanged();  //update the dataset
                            //update that the list was not empty
                            isEmpty = 0;
                        }
                        Integer intPostCount = albumList2.size();
                        if (intPostCount > 0) {
                            //CHANGE THE COUNTER BADGE IN THE TAB BARS
                            rejectedBadge.setText(String.valueOf(intPostCount));
                            rejectedBadge.setVisibility(View.VISIBLE);
                        } else {
                            rejectedBadge.setVisibility(View.INVISIBLE);
                        }
                        //make the recycler view visible
                        recyclerView2.setVisibility(View.VISIBLE);
                    }
                    //hide the infotext
                    txtLoadingMessage2.setVisibility(View.GONE);
                    if (isEmpty == 1) {
                        //ensure the recyclerview is hidden, otherwise we would never see the text
                        recyclerView2.setVisibility(View.GONE);
                        //display loading message to user
                        txtLoadingMessage2.setVisibility(View.VISIBLE);
                        txtLoadingMessage2.setText("You have no rejected bids");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //dismiss the progress dialog
                    pd.dismiss();
                    Toast.makeText(Bid_ViewMyBids.this, "Error getting rejected bids", Toast.LENGTH_SHORT).show();
                }

            } else {
                //connection failure
                //dismiss the progress dialog
                pd.dismiss();
                //alert the user to go back or have him refresh the screen
                Toast.makeText(Bid_ViewMyBids.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }

    }
}

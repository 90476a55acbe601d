package com.example.tthomas.profix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**********************************************************************************************************************
 * PURPOSE: Display the Customer's Posts in three tabs: posted, with bids and approved
 ************************************************************************************************************************/
public class Post_ViewAllPosts extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = this.getClass().getName();
    /**
     * Matches the placeholder text that setMessagesNotification treats as "no count".
     */
    public static final String DEFAULT1 = "N/A";
    TextView txtLoadingMessage, txtLoadingMessage1, txtLoadingMessage2, imgMessageNotificationText;
    String strUserID;
    ImageView imgMessageNotification;
    SwipeRefreshLayout swipeLayoutRequests, swipeLayoutApproved, swipeLayoutPosted;
    TextView hiddenUserId, postedBadge, requestsBadge, approvedBadge;
    LinearLayout tab1, tab2, tab3;
    FloatingActionButton floatingActionButton;
    private ImageView addPostImage, placeBidImage;
    private TextView addPostText, placeBidText;
    ProgressDialog pd;
    TabHost tabHost;
    private RecyclerView recyclerView, recyclerView1, recyclerView2;
    private Post_Adapter adapter, adapter1, adapter2;
    private List<Post_Class> albumList, albumList1, albumList2;
    private TaskCanceler taskCanceler;
    private Handler handler = new Handler();


    /**********************************************************************************************************************
     * PURPOSE: Look for New Messages
     ************************************************************************************************************************/
    @Override
    protected void onResume() {
        super.onResume();
        // Stopping before starting makes the service begin again from scratch each time the screen
        // returns. It then posts a fresh count through EventBus.
        stopService(new Intent(this, UnseenMessagesService.class));
        startService(new Intent(this, UnseenMessagesService.class));
    }


    /**********************************************************************************************************************
     * PURPOSE: Deactivate eventbus stream
     ************************************************************************************************************************/
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**********************************************************************************************************************
     * PURPOSE: Start tracking new messages via eventbus
     ************************************************************************************************************************/
    @Override
    protected void onStart() {
        // Registration in onStart pairs with unregistration in onStop. Events only reach this
        // screen while it is visible, and the pair must stay balanced or EventBus throws on double
        // registration.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**********************************************************************************************************************
     * PURPOSE: Display New Messages
     ************************************************************************************************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        //update gui here -- EventBus will make sure this is called from UI thread
        String numUnread = event.numOfUnseenMessages.trim();
        // The badge updates first, then the count is saved. onCreate can then show the last known
        // count before the service reports again.
        setMessagesNotification(numUnread);
        storeNumOfUnseenMessages(numUnread);
    }

    /**********************************************************************************************************************
     * METHOD: storeNumOfUnseenMessages
     * PURPOSE: -- saves the number of unseen messages to the shared preferences
     ************************************************************************************************************************/
    public void storeNumOfUnseenMessages(String numOfUnseenMessages) {
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        editor.commit();
    }

    public void setMessagesNotification(String unseenMessageCount) {
        // Empty text, "0" and "N/A" (the same value as DEFAULT1) hide the badge. Any other value
        // must be a decimal integer, or Integer.valueOf below throws NumberFormatException.
        if (unseenMessageCount.length() > 0 && !unseenMessageCount.equals("0") && !unseenMessageCount.equals("N/A")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            Integer count = Integer.valueOf(unseenMessageCount);
            // The font shrinks and the offsets change as digits are added: under 10 uses 9dp,
            // under 100 uses 7dp, anything larger uses 6dp. This keeps the number inside the icon.
            if (count < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                int leftPx = (int) Utils_Main.dpToPx(this, 4.5f);
                int topPx = (int) Utils_Main.dpToPx(this, 0.0f);
                params.setMargins(leftPx, topPx, 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(unseenMessageCount);
            } else if (count < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                int leftPx = (int) Utils_Main.dpToPx(this, 3.0f);
                int topPx = (int) Utils_Main.dpToPx(this, 2.0f);
                params.setMargins(leftPx, topPx, 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(unseenMessageCount);
            } else {
                // Only the displayed text is capped. For example, 1500 unread shows "999".
                if (count > 999) { unseenMessageCount = "999"; }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                int leftPx = (int) Utils_Main.dpToPx(this, 2.0f);
                int topPx = (int) Utils_Main.dpToPx(this, 3.0f);
                params.setMargins(leftPx, topPx, 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(unseenMessageCount);
            }
        } else {
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }


    /**********************************************************************************************************************
     * METHOD: onCreate
     * PURPOSE: SET UP THE TABS, FOOTER AND LISTS AND START LOADING THE USER'S POSTS
     ************************************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /* SET THIS PAGE'S LAYOUT */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_view_all_requests);

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        //MAIN TAB BADGES...
        postedBadge = (TextView) findViewById(R.id.postedBadge);
        requestsBadge = (TextView) findViewById(R.id.requestsBadge);
        approvedBadge = (TextView) findViewById(R.id.approvedBadge);

        //SUB TAB
        tab1 = (LinearLayout) findViewById(R.id.tab1);
        tab2 = (LinearLayout) findViewById(R.id.tab2);
        tab3 = (LinearLayout) findViewById(R.id.tab3);

        //SET POSITION OF BADGES
        setBadgePositions();

        setTabHeights();

        /* GET THE ID OF THE LOGGED IN USER */
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // The cached count from the last event is shown right away. Until then, an empty default
        // hides the badge.
        String strCheckUnseenMessages = sharedpreferences.getString("NumOfUnreadMessages", "");
        if (strCheckUnseenMessages != null) {
            setMessagesNotification(sharedpreferences.getString("NumOfUnreadMessages", ""));
        }

        String strCheckIsCustomer = sharedpreferences.getString("IsCustomer", "");
        String strCheckIsVendor = sharedpreferences.getString("IsVendor", "");
        strUserID = sharedpreferences.getString("UserID", "");
        hiddenUserId = (TextView) findViewById(R.id.hiddenUserId);
        hiddenUserId.setText(strUserID);


        /** DEFINE FOOTER ITEMS **/
        if (strCheckIsCustomer.equals("YES") && strCheckIsVendor.equals("YES")) {
            // DO NOTHING
        } else if (strCheckIsCustomer.equals("YES")) {

            addPostImage = (ImageView) findViewById(R.id.imageView16);
            addPostImage.setImageResource(R.drawable.img_dashboard_post);
            ImageViewCompat.setImageTintList(addPostImage, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorFooterIconsActive)));

            addPostText = (TextView) findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");
            addPostText.setTextColor(getResources().getColor(R.color.colorFooterIconsActive));

        } else if (strCheckIsVendor.equals("YES")) {

            placeBidImage = (ImageView) findViewById(R.id.imageView15);
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);

            placeBidText = (TextView) findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");

        }

        //REFRESH 1
        swipeLayoutRequests = (SwipeRefreshLayout) findViewById(R.id.swipe_container_requests);
        swipeLayoutRequests.setOnRefreshListener(this);
        swipeLayoutRequests.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        //REFRESH 2
        swipeLayoutApproved = (SwipeRefreshLayout) findViewById(R.id.swipe_container_approved);
        swipeLayoutApproved.setOnRefreshListener(this);
        swipeLayoutApproved.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        //REFRESH 3
        swipeLayoutPosted = (SwipeRefreshLayout) findViewById(R.id.swipe_container_posted);
        swipeLayoutPosted.setOnRefreshListener(this);
        swipeLayoutPosted.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);



        //PLUS FLOATING ACTION BUTTON
       final FloatingActionButton fab =  (FloatingActionButton) findViewById(R.id.add_post_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Post_ViewAllPosts.this, Post_AddNew.class));
                // Finishing drops this screen from the back stack. Returning from the add screen
                // depends on where that screen navigates.
                finish();
            }
        });

        //SET PLUS BUTTON POSITION (responsive)
        setPlusButtonPosition(fab);

        //TEXTVIEW TO TELL USER NO POSTS FOUND
        txtLoadingMessage = (TextView) findViewById(R.id.txtLoadingMessage);
        txtLoadingMessage1 = (TextView) findViewById(R.id.txtLoadingMessage1);
        txtLoadingMessage2 = (TextView) findViewById(R.id.txtLoadingMessage2);

    /* DEFINE TABS */
        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        //FIRST TAB: POSTED
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Tab Three");
        tabSpec1.setContent(R.id.tab3);
        tabSpec1.setIndicator("POSTED");
        tabHost.addTab(tabSpec1);

        //SECOND TAB: HAS BIDS
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab One");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("HAS BIDS");
        tabHost.addTab(tabSpec);

        //THIRD TAB: APPROVED
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Tab Two");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator("APPROVED");
        tabHost.addTab(tabSpec2);

        //ANIMATE TAB CHANGES
        tabHost.setOnTabChangedListener(new Animation_Tab(this, tabHost));

        //SET INITIAL TAB FROM THE INTENT EXTRA, OTHERWISE DEFAULT TO THE FIRST TAB
        if (getIntent().hasExtra("currentTab")) {
            try {
                //TRY TO STAY ON THE CURRENT TAB
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // getInt returns 0 when the key is absent, which lands on the first tab.
                    int currentTab = getIntent().getExtras().getInt("currentTab");
                    tabHost.setCurrentTab(currentTab);
                }else{
                    tabHost.setCurrentTab(0);
                }
            }catch (Exception ex){
                //SWITCH BACK TO FIRST TAB
                tabHost.setCurrentTab(0);
            }
        } else {
            //SWITCH TO FIRST TAB
            tabHost.setCurrentTab(0);
        }

        /* INITATE AND START ASYNC TASK TO GET POST REQUESTS */
        initViews();
        // Each task gets its own TaskCanceler, posted to run after
        // Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS. The field keeps only the last one, but all
        // three stay queued on the handler.
        final Boolean canceled = false;
        GetPostRequestsAsyncTask getPostRequestsAsyncTask = new GetPostRequestsAsyncTask();
        // On current platform versions execute runs AsyncTasks one after another on a shared
        // serial executor. The three lists therefore load in sequence, not in parallel.
        getPostRequestsAsyncTask.execute(strUserID);
        // Set up after execute, whose onPreExecute makes the task's dialog that a timeout dismisses.
        taskCanceler = new TaskCanceler(getPostRequestsAsyncTask, canceled, this, null, getPostRequestsAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

        /* INITATE AND START ASYNC TASK TO GET APPROVED POSTS */
        initViews1();
        GetPostsApprovedAsyncTask getPostsAsyncTask1 = new GetPostsApprovedAsyncTask();
        getPostsAsyncTask1.execute(strUserID);
        taskCanceler = new TaskCanceler(getPostsAsyncTask1, canceled, this, null, getPostsAsyncTask1.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

        /* INITATE AND START ASYNC TASK TO GET POSTED POSTS */
        initViews2();
        GetPostsPostedAsyncTask getPostsAsyncTask2 = new GetPostsPostedAsyncTask();
        getPostsAsyncTask2.execute(strUserID);
        taskCanceler = new TaskCanceler(getPostsAsyncTask2, canceled, this, null, getPostsAsyncTask2.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    /* METHOD TO ADJUST PLUS BUTTON LOCATION RELATIVE TO SCREEN SIZE */
    public void setPlusButtonPosition(FloatingActionButton fab) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height           = displayMetrics.heightPixels;
        int width            = displayMetrics.widthPixels;

        // Thresholds are raw pixel heights, and the margins are applied as pixels too. A screen
        // 1920 px tall takes the second branch. Heights of 2800 px and above keep the margins from
        // the layout.
        if (height < 1800) {
            //FOR SMALL PHONES
            setMargins(fab, 0, 0, 45, 85);
        } else if (height < 2800) {
            //FOR NORMAL PHONES
            setMargins(fab, 0, 0, 45, 75);
        }
    }

    /* METHOD TO SET THE MARGINS OF A VIEW */
    public static void setMargins (View v, int l, int t, int r, int b) {
        // Views whose layout params carry no margins are left untouched.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }


  /* METHOD TO ADJUST BADGE LOCATION RELATIVE TO SCREEN SIZE */
    public void setBadgePositions() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height       = displayMetrics.heightPixels;
        int width        = displayMetrics.widthPixels;

        // Badge X positions are in pixels from the screen's left edge. At width 1080 they are 263,
        // 637 and 1010. At width 1440 they are 410, 780 and 1390.
        if (width > 1400) {
            postedBadge.setX((width / 3) - 70);
            requestsBadge.setX((width / 2) + 60);
            approvedBadge.setX(width - 50);
        } else {
            postedBadge.setX((width / 3) - 97);
            requestsBadge.setX((width / 2) + 97);
            approvedBadge.setX(width - 70);
        }
    }

    /**
     * GO TO DASHBOARD ON BACK BUTTON
     */
    @Override
    public void onBackPressed() {
        // Back always opens the dashboard instead of returning to the previous screen, and this
        // screen is finished.
        Intent dashboard = new Intent(this, Dashboard.class);
        startActivity(dashboard);
        finish();
    }

    public void backButton(View view) {
        // When nothing lies beneath this screen in the task, finishing alone would leave the app.
        // The dashboard is started first in that case.
        if (isTaskRoot()) {
            Intent dashboard = new Intent(this, Dashboard.class);
            startActivity(dashboard);
            finish();
        } else {
            finish();
        }
    }

    /**
     * GO TO DASHBOARD
     **/
    public void GoToDashboard(View view) {
        Intent dashboard = new Intent(this, Dashboard.class);
        startActivity(dashboard);
        finish();
    }

    /**
     * GO TO ADD NEW POST
     **/
    public void GoToNewPost(View view) {

        /* GET USER STATUS */
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String strCheckIsCustomer = sharedpreferences.getString("IsCustomer", "");
        String strCheckIsVendor = sharedpreferences.getString("IsVendor", "");

        /**BE SMART ABOUT WHERE TO DUMP THE USER*/
        if (strCheckIsCustomer.equals("YES") && strCheckIsVendor.equals("YES")) {
            Intent postActivity2 = new Intent(this, Post_AddNew.class);
            startActivity(postActivity2);
            finish();
        } else if (strCheckIsCustomer.equals("YES")) {
            Intent postActivity2 = new Intent(this, Post_AddNew.class);
            startActivity(postActivity2);
            finish();
        } else if (strCheckIsVendor.equals("YES")) {
            Intent bidActivity2 = new Intent(Post_ViewAllPosts.this, Bid_ViewMyBids.class);
            startActivity(bidActivity2);
            finish();
        }

    }

    /**
     * GO TO SEARCH POSTS
     **/
    public void GoToPlaceBid(View view) {

        /* GET USER STATUS */
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String strCheckIsCustomer = sharedpreferences.getString("IsCustomer", "");
        String strCheckIsVendor = sharedpreferences.getString("IsVendor", "");

        /**BE SMART ABOUT WHERE TO DUMP THE USER*/
        if (strCheckIsCustomer.equals("YES") && strCheckIsVendor.equals("YES")) {
            // Only the exact value "MAP" opens the map search. A missing or other value opens the
            // list.
            String defaultSearchScreen = sharedpreferences.getString("DefaultSearchScreen", "LIST");
            if (defaultSearchScreen.equals("MAP")) {
                Intent bidActivity = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(bidActivity);
            } else {
                Intent bidActivity = new Intent(this, Bid_SearchBids.class);
                startActivity(bidActivity);
            }

            finish();
        } else if (strCheckIsCustomer.equals("YES")) {
            Intent postActivity4 = new Intent(this, Post_ViewAllPosts.class);
            startActivity(postActivity4);
            finish();
        } else if (strCheckIsVendor.equals("YES")) {
            String defaultSearchScreen = sharedpreferences.getString("DefaultSearchScreen", "LIST");
            if (defaultSearchScreen.equals("MAP")) {
                Intent bidActivity = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(bidActivity);
            } else {
                Intent bidActivity = new Intent(this, Bid_SearchBids.class);
                startActivity(bidActivity);
            }

            finish();
        }
    }

    /**
     * GO TO MESSAGING
     **/
    public void GoToMessaging(View view) {
        Intent messagingActivity = new Intent(this, Message_Dashboard.class);
        startActivity(messagingActivity);
        finish();
    }

    /**
     * GO TO SETTINGS
     **/
    public void GoToSettings(View view) {
        Intent settingsActivity = new Intent(this, Settings_Menu.class);
        startActivity(settingsActivity);
        finish();
    }

    /*******************************************************************************************************************
     * PURPOSE: Refresh the screen by refreshing activity
     *******************************************************************************************************************/
    @Override
    public void onRefresh() {
        //REFRESH 1
        swipeLayoutRequests.setRefreshing(false);
        //REFRESH 2
        swipeLayoutApproved.setRefreshing(false);
        //REFRESH 3
        swipeLayoutPosted.setRefreshing(false);
        //RECREATE THIS ACTIVITY
        finish();
        // getIntent is the intent this screen was launched with. The tab restored is the one from
        // that launch, not the tab on screen now.
        startActivity(getIntent());
        finish();
    }


    /********************************************************************************************************************
     * PURPOSE: Set up the list of posts with bids
     *******************************************************************************************************************/
    private void initViews() {
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.ViewPostsFetchingPostAsyncTaskMessage));
        pd.setCancelable(false);
        pd.show();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        albumList = new ArrayList<>();
        adapter = new Post_Adapter(this, albumList, "Requests");

        final RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        // This list uses 10dp spacing. The other two lists use 5dp.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        pd.dismiss();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first item is fully visible. Pulling
                // down mid-list then scrolls the list rather than reloading it. NO_POSITION leaves
                // the current state unchanged.
                if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {

                    if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        swipeLayoutRequests.setEnabled(false);
                    } else {
                        swipeLayoutRequests.setEnabled(true);
                    }

                }
            }
        });
    }

    /******************************************************************************************************************
     * PURPOSE: Set up the list of approved posts
     ******************************************************************************************************************/

    private void initViews1() {
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.ViewPostsFetchingPostAsyncTaskMessage));
        pd.setCancelable(false);

        if (pd != null && !pd.isShowing()) {
            pd.show();
        }

        recyclerView1 = (RecyclerView) findViewById(R.id.recycler_view1);
        albumList1 = new ArrayList<>();
        adapter1 = new Post_Adapter(this, albumList1, "Approved");

        final RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        recyclerView1.setLayoutManager(mLayoutManager);
        recyclerView1.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(5), true));
        recyclerView1.setItemAnimator(new DefaultItemAnimator());
        recyclerView1.setAdapter(adapter1);

        pd.dismiss();

        recyclerView1.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {

                    if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        swipeLayoutApproved.setEnabled(false);
                    } else {
                        swipeLayoutApproved.setEnabled(true);
                    }

                }
            }
        });

    }

    /******************************************************************************************************************
     * PURPOSE: Set up the list of posted posts
     ******************************************************************************************************************/

    private void initViews2() {
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.ViewPostsFetchingPostAsyncTaskMessage));
        pd.setCancelable(false);

        if (pd != null && !pd.isShowing()) {
            pd.show();
        }

        recyclerView2 = (RecyclerView) findViewById(R.id.recycler_view2);
        albumList2 = new ArrayList<>();
        adapter2 = new Post_Adapter(this, albumList2, "Posted");

        final RecyclerView.LayoutManager mLayoutManager2 = new GridLayoutManager(this, 2);
        recyclerView2.setLayoutManager(mLayoutManager2);
        recyclerView2.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(5), true));
        recyclerView2.setItemAnimator(new DefaultItemAnimator());
        recyclerView2.setAdapter(adapter2);

        pd.dismiss();

        recyclerView2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (((GridLayoutManager) mLayoutManager2).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {

                    if (((GridLayoutManager) mLayoutManager2).findFirstCompletelyVisibleItemPosition() > 0) {
                        swipeLayoutPosted.setEnabled(false);
                    } else {
                        swipeLayoutPosted.setEnabled(true);
                    }

                }
            }
        });

    }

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
            // Worked numbers for spanCount 2 with includeEdge and spacing 10. Column 0 gets left
            // 10 and right 5. Column 1 gets left 10 - 1*10/2 = 5 and right 2*10/2 = 10. Outer
            // edges get the full spacing, and the gap between columns adds up to 5 + 5 = 10.
            // Integer division rounds odd spacings down.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing. Every row gets bottom spacing, so rows are
                // spaced evenly from the top edge down.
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

    /*Converting dp to pixel*/
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. At density 2.0, 10dp is 20 px. At 2.625, 10dp is 26.25,
        // which gives 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * FORCE THE ACTIVITY TO REFRESH ITSELF
     **/
    public static final void recreateActivityCompat(final Activity a) {
        // recreate exists from API 11. Older versions restart through the same intent with enter
        // and exit animations turned off, so the swap is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            a.recreate();
        } else {
            final Intent intent = a.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            a.finish();
            a.overridePendingTransition(0, 0);
            a.startActivity(intent);
            a.overridePendingTransition(0, 0);
        }
    }

    public void setTabHeights() {
    }

    /**
     * METHOD: DELETE A POST AND REFRESH THE ACTIVITY
     **/
    public static void triggerUpdatePosts(String postID, String userID, Context context) {

        //#1. GET POST ID (THIS HAS ALREADY BEEN DONE SO THAT THE POST ID IS PASSED TO THIS METHOD)
        //#2. GET USER ID (THIS HAS ALREADY BEEN PASSED TO THIS METHOD)

        //#3. DEFINE ASYNC TASK
        Post_ViewAllPosts pva = new Post_ViewAllPosts();
        // DeleteSelectedPostAsyncTask is an inner class, so it needs an enclosing instance. Its
        // URL strings are read through the passed context.
        DeleteSelectedPostAsyncTask dsp = pva.new DeleteSelectedPostAsyncTask(context);

        //#4. EXECUTE ASYNC TASK
        dsp.execute(userID + "|" + postID);

        //RECREATE THE CURRENT ACTIVITY
        recreateActivityCompat((Activity)context);
    }

    /**
     * ASYNCTASK: GET POSTS WITH BIDS
     **/
    public class GetPostRequestsAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Set to 0 by any caught exception in doInBackground. onPostExecute reads it to choose
         * between parsing and the no-internet toast.
         */
        int flag = 1;

        // DEFINE LOCAL STRING VARIABLES
        String POST_GETALL_REQUESTS_URL;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {

            // INSTANTIATE PARENT MODEL
            super.onPreExecute();

            // BUILD URL
            POST_GETALL_REQUESTS_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_POST_GETALL_URL);

            // PREPARE UI
            pd = new ProgressDialog(Post_ViewAllPosts.this);
            pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);

            pd.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // STORE PROVIDED PARAMETERS IN LOCAL STRING VARIABLES
            String strUserId = args[0];

            // CONFIGURE HTTP CONNECTION URL
            HttpURLConnection conn = null;
            try {
                /* CONFIGURE HTTP PROIVDER */
                URL url = new URL(POST_GETALL_REQUESTS_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // setRequestProperty replaces an earlier value for the same header, so only
                // "application/json" is sent.
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                /* ENCRYPT FLAG AND USER ID */
                //FLAG 1 == POSTS WITH BIDS
                String strEncryptedUser = Rijndael.encryptUser("1", strUserId, Post_ViewAllPosts.this);

                /**-- ADD ENCRYPTED USER DATA TO REQUEST BODY --**/
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", strEncryptedUser);
                Log.d(TAG, "1");
                Log.d(TAG, strEncryptedUser);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char. The body must therefore stay
                // ASCII, which holds for a JSON object wrapping the encrypted string.
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                /**-- LISTEN FOR RESPONSE --**/
                StringBuilder output = new StringBuilder();

                /**-- PROCESS THE RESPONSE --**/
                /** YOU MUST HAVE A STATUS CODE 200 RETURNED **/
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        output.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }

                /** CLEAN UP JSON STRING BEFORE USING IT **/
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(output.length() - 1);
                output.deleteCharAt(output.length() - 1);
                output.deleteCharAt(output.length() - 1);

                // Order matters. First the three-character sequence backslash, backslash, quote
                // becomes an apostrophe. Then the remaining backslash-quote pairs become plain
                // quotes. Example: a\\"b gives a'b, and a\"b gives a"b. Running the second
                // replacement first would leave a stray backslash in front of the first case.
                String cleanedString = output.toString().replaceAll("\\\\\\\\\"", "'");
                cleanedString = cleanedString.replaceAll("\\\\\"", "\"");
                cleanedString = cleanedString.replaceAll("\\\\n", "\\n");
                return cleanedString;

            } catch (MalformedURLException ex) {
                Log.d(TAG, "CATCH 1", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.d(TAG, "CATCH 2", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (JSONException ex) {
                Log.d(TAG, "CATCH 3", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.d(TAG, "CATCH 4", ex);
                flag = 0;
                ex.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            /** PROCESS THE RETURNING STRING **/
            if (flag == 1) {
                try {
                    albumList.clear();
                    pd.dismiss();

                    boolean noResult = true;
                    // Any result of four characters or fewer counts as no posts. Such a result
                    // skips parsing and leaves the badge as it was.
                    if (result != null && !result.isEmpty() && result != "[]" && result.length() > 4) {

                        /** Build a JSON object using this string and assign to an object variable then pass to the modal constructor **/
                        JSONArray arr = new JSONArray(result);
                        for (int i = 0; i < arr.length(); i++) {

                            /* STORE ITEM IN A JSON OBJECT */
                            JSONObject post_object = arr.getJSONObject(i);

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String title = "";
                            if (post_object.has("title")) {
                                title = post_object.getString("title");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String dateTime = "";
                            if (post_object.has("date")) {
                                dateTime = post_object.getString("date");
                                dateTime = Utils_Main.dateTimeStampToDateString(dateTime);
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String picUrl = "";
                            if (post_object.has("image")) {
                                picUrl = post_object.getString("image");
                                // "u0026" is the Unicode escape for '&' with its backslash gone.
                                // Putting the ampersand back restores query strings in image URLs.
                                // Spaces are dropped entirely, not encoded.
                                picUrl = picUrl.replaceAll("u0026", "&");
                                picUrl = picUrl.replaceAll(" ", "");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String postID = "";
                            if (post_object.has("oppID")) {
                                postID = post_object.getString("oppID");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String postCity = "";
                            if (post_object.has("city")) {
                                postCity = post_object.getString("city");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String postState = "";
                            if (post_object.has("state")) {
                                postState = post_object.getString("state");
                            }

                            /* CONSTRUCT POST OBJECT FROM PROVIDED MODEL */
                            Post_Class post = new Post_Class(title, dateTime, picUrl, postID, postCity + ", " + postState, false);

                            /* SEND POST MODEL TO POST ADAPTER */
                            albumList.add(post);

                            /* REFRESH VIEW TO SHOW NEW INFORMATION */
                            adapter.notifyDataSetChanged();

                            /* SHOW RECYCLER VIEW */
                            recyclerView.setVisibility(View.VISIBLE);

                            txtLoadingMessage.setVisibility(View.GONE);

                            //FOUND THAT THERE WAS DATA IN THE RESPONSE
                            noResult = false;

                        }

                        /* UPDATE THE TAB BADGE */
                        if (albumList.size() > 0) {
                            requestsBadge.setText(String.valueOf(albumList.size()));
                            requestsBadge.setVisibility(View.VISIBLE);
                        } else{
                            requestsBadge.setVisibility(View.INVISIBLE);
                        }
                    }

                    // noResult stays true if the result failed the length check or the array was
                    // empty. Either way the list is hidden and the "no posts" text shown.
                    if (noResult) {
                        recyclerView.setVisibility(View.GONE);
                        txtLoadingMessage.setVisibility(View.VISIBLE);
                        txtLoadingMessage.setText(R.string.Posts_ViewAllPostRequests_NoPostsMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(Post_ViewAllPosts.this, "Error getting posts with unapproved bids", Toast.LENGTH_SHORT).show();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Post_ViewAllPosts.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * ASYNCTASK: GET APPROVED POSTS
     **/
    public class GetPostsApprovedAsyncTask extends AsyncTask<String, Void, String> {

        int flag = 1;

        // DEFINE LOCAL STRING VARIABLES
        String POST_GETALL_APPROVED_URL;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {

            // INSTANTIATE PARENT MODEL
            super.onPreExecute();

            // BUILD URL
            POST_GETALL_APPROVED_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_POST_GETALL_URL);

            // PREPARE UI
            pd = new ProgressDialog(Post_ViewAllPosts.this);
            pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);

            if (pd != null && !pd.isShowing()) {
                pd.show();
            }

        }

        @Override
        protected String doInBackground(String... args) {
            // STORE PROVIDED PARAMETERS IN LOCAL STRING VARIABLES
            String strUserId = args[0];

            // CONFIGURE HTTP CONNECTION URL
            HttpURLConnection conn = null;
            try {
                /* CONFIGURE HTTP PROIVDER */
                URL url = new URL(POST_GETALL_APPROVED_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                /* ENCRYPT FLAG AND USER ID */
                //FLAG 2 == APPROVED POSTS
                String strEncryptedUser = Rijndael.encryptUser("2", strUserId, Post_ViewAllPosts.this);

                /**-- ADD ENCRYPTED USER DATA TO REQUEST BODY --**/
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", strEncryptedUser);
                Log.d(TAG, "2");
                Log.d(TAG, strEncryptedUser);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                /**-- LISTEN FOR RESPONSE --**/
                StringBuilder output = new StringBuilder();

                /**-- PROCESS THE RESPONSE --**/
                /** YOU MUST HAVE A STATUS CODE 200 RETURNED **/
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        output.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }

                /** CLEAN UP JSON STRING BEFORE USING IT **/
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(output.length() - 1);
                output.deleteCharAt(output.length() - 1);
                output.deleteCharAt(output.length() - 1);

                String cleanedString = output.toString().replaceAll("\\\\\\\\\"", "'");
                cleanedString = cleanedString.replaceAll("\\\\\"", "\"");
                cleanedString = cleanedString.replaceAll("\\\\n", "\\n");
                return cleanedString;

            } catch (MalformedURLException ex) {
                Log.d(TAG, "CATCH 1", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.d(TAG, "CATCH 2", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (JSONException ex) {
                Log.d(TAG, "CATCH 3", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.d(TAG, "CATCH 4", ex);
                flag = 0;
                ex.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            /** PROCESS THE RETURNING STRING **/
            if (flag == 1) {

                Log.d(TAG, "RESULT");

                try {

                    albumList1.clear();
                    pd.dismiss();

                    boolean noResult = true;
                    if (result != null && !result.isEmpty() && result != "[]" && result.length() > 4) {

                        /** Build a JSON object using this string and assign to an object variable then pass to the modal constructor **/
                        JSONArray arr = new JSONArray(result);
                        for (int i = 0; i < arr.length(); i++) {

                            /* STORE ITEM IN A JSON OBJECT */
                            JSONObject post_object = arr.getJSONObject(i);

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String title = "";
                            if (post_object.has("title")) {
                                title = post_object.getString("title");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String dateTime = "";
                            if (post_object.has("date")) {
                                dateTime = post_object.getString("date");
                                dateTime = Utils_Main.dateTimeStampToDateString(dateTime);
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String picUrl = "";
                            if (post_object.has("image")) {
                                picUrl = post_object.getString("image");
                                picUrl = picUrl.replaceAll("u0026", "&");
                                picUrl = picUrl.replaceAll(" ", "");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String postID = "";
                            if (post_object.has("oppID")) {
                                postID = post_object.getString("oppID");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String postCity = "";
                            if (post_object.has("city")) {
                                postCity = post_object.getString("city");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String postState = "";
                            if (post_object.has("state")) {
                                postState = post_object.getString("state");
                            }

                            /* CONSTRUCT POST OBJECT FROM PROVIDED MODEL */
                            Post_Class post = new Post_Class(title, dateTime, picUrl, postID, postCity + ", " + postState, false);

                            /* SEND POST MODEL TO POST ADAPTER */
                            albumList1.add(post);

                            /* REFRESH VIEW TO SHOW NEW INFORMATION */
                            adapter1.notifyDataSetChanged();

                            /* SHOW RECYCLER VIEW */
                            recyclerView1.setVisibility(View.VISIBLE);

                            txtLoadingMessage1.setVisibility(View.GONE);

                            //FOUND THAT THERE WAS DATA IN THE RESPONSE
                            noResult = false;

                        }

                        /* UPDATE THE TAB BADGE */
                        if (albumList1.size() > 0) {
                            approvedBadge.setText(String.valueOf(albumList1.size()));
                            approvedBadge.setVisibility(View.VISIBLE);
                        } else{
                            approvedBadge.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (noResult) {
                        recyclerView1.setVisibility(View.GONE);
                        txtLoadingMessage1.setVisibility(View.VISIBLE);
                        txtLoadingMessage1.setText(R.string.Posts_ViewAllPostAccepted_NoPostsMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(Post_ViewAllPosts.this, "Error getting posts with approved bids", Toast.LENGTH_SHORT).show();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Post_ViewAllPosts.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * ASYNCTASK: GET POSTED POSTS
     **/
    public class GetPostsPostedAsyncTask extends AsyncTask<String, Void, String> {

        int flag = 1;

        // DEFINE LOCAL STRING VARIABLES
        String POST_GETALL_POSTED_URL;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {

            // INSTANTIATE PARENT MODEL
            super.onPreExecute();

            // BUILD URL
            POST_GETALL_POSTED_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_POST_GETALL_URL);

            // PREPARE UI
            pd = new ProgressDialog(Post_ViewAllPosts.this);
            pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);

            if (pd != null && !pd.isShowing()) {
                pd.show();
            }

        }

        @Override
        protected String doInBackground(String... args) {
            // STORE PROVIDED PARAMETERS IN LOCAL STRING VARIABLES
            String strUserId = args[0];

            // CONFIGURE HTTP CONNECTION URL
            HttpURLConnection conn = null;
            try {
                /* CONFIGURE HTTP PROIVDER */
                URL url = new URL(POST_GETALL_POSTED_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                /* ENCRYPT FLAG AND USER ID */
                //FLAG 0 == POSTED POSTS
                String strEncryptedUser = Rijndael.encryptUser("0", strUserId, Post_ViewAllPosts.this);

                /**-- ADD ENCRYPTED USER DATA TO REQUEST BODY --**/
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", strEncryptedUser);
                Log.d(TAG, "0");
                Log.d(TAG, strEncryptedUser);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                /**-- LISTEN FOR RESPONSE --**/
                StringBuilder output = new StringBuilder();

                /**-- PROCESS THE RESPONSE --**/
                /** YOU MUST HAVE A STATUS CODE 200 RETURNED **/
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        output.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }

                /** CLEAN UP JSON STRING BEFORE USING IT **/
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(output.length() - 1);
                output.deleteCharAt(output.length() - 1);
                output.deleteCharAt(output.length() - 1);

                // The same cleanup as in the other list tasks, chained: escaped double
                // backslash-quote becomes an apostrophe, then backslash-quote becomes a quote.
                return output.toString()
                        .replaceAll("\\\\\\\\\"", "'")
                        .replaceAll("\\\\\"", "\"")
                        .replaceAll("\\\\n", "\\n");

            } catch (MalformedURLException ex) {
                Log.d(TAG, "CATCH 1", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.d(TAG, "CATCH 2", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (JSONException ex) {
                Log.d(TAG, "CATCH 3", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.d(TAG, "CATCH 4", ex);
                flag = 0;
                ex.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            /** PROCESS THE RETURNING STRING **/
            if (flag == 1) {

                Log.d(TAG, "RESULT");

                try {

                    albumList2.clear();
                    pd.dismiss();

                    boolean noResult = true;
                    if (result != null && !result.isEmpty() && result != "[]" && result.length() > 4) {

                        /** Build a JSON object using this string and assign to an object variable then pass to the modal constructor **/
                        JSONArray arr = new JSONArray(result);
                        for (int i = 0; i < arr.length(); i++) {

                            /* STORE ITEM IN A JSON OBJECT */
                            JSONObject post_object = arr.getJSONObject(i);

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String title = "";
                            if (post_object.has("title")) {
                                title = post_object.getString("title");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String dateTime = "";
                            if (post_object.has("date")) {
                                dateTime = post_object.getString("date");
                                dateTime = Utils_Main.dateTimeStampToDateString(dateTime);
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String picUrl = "";
                            if (post_object.has("image")) {
                                picUrl = post_object.getString("image");
                                picUrl = picUrl.replaceAll("u0026", "&");
                                picUrl = picUrl.replaceAll(" ", "");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String postID = "";
                            if (post_object.has("oppID")) {
                                postID = post_object.getString("oppID");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String postCity = "";
                            if (post_object.has("city")) {
                                postCity = post_object.getString("city");
                            }

                            /* GET THE VALUES OF EACH ITEM AND SAVE TO A STRING VARIABLE */
                            String postState = "";
                            if (post_object.has("state")) {
                                postState = post_object.getString("state");
                            }

                            /* CONSTRUCT POST OBJECT FROM PROVIDED MODEL */
                            Post_Class post = new Post_Class(title, dateTime, picUrl, postID, postCity + ", " + postState, false);

                            /* SEND POST MODEL TO POST ADAPTER */
                            albumList2.add(post);

                            /* REFRESH VIEW TO SHOW NEW INFORMATION */
                            adapter2.notifyDataSetChanged();

                            /* SHOW RECYCLER VIEW */
                            recyclerView2.setVisibility(View.VISIBLE);

                            txtLoadingMessage2.setVisibility(View.GONE);

                            //FOUND THAT THERE WAS DATA IN THE RESPONSE
                            noResult = false;

                        }

                        /* UPDATE THE TAB BADGE */
                        if (albumList2.size() > 0) {
                            postedBadge.setText(String.valueOf(albumList2.size()));
                            postedBadge.setVisibility(View.VISIBLE);
                        } else{
                            postedBadge.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (noResult) {
                        recyclerView2.setVisibility(View.GONE);
                        txtLoadingMessage2.setVisibility(View.VISIBLE);
                        txtLoadingMessage2.setText(R.string.Posts_ViewAllPostPosted_NoPostsMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(Post_ViewAllPosts.this, "Error getting posts", Toast.LENGTH_SHORT).show();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Post_ViewAllPosts.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * DELETE SINGLE POST
     **/
    public class DeleteSelectedPostAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * As in the list tasks, this drops to 0 on any caught exception and then selects the
         * no-internet toast.
         */
        int flag = 1;
        // DEFINE LOCAL STRING VARIABLES
        String DeletePost_URL;
        Context context;

        public DeleteSelectedPostAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            // INSTANTIATE PARENT MODEL
            super.onPreExecute();

            // BUILD URL
            DeletePost_URL = this.context.getString(R.string.NEW_SITE_URL) + this.context.getString(R.string.NEW_POST_DELETE_URL);

        }

        @Override
        protected String doInBackground(String... args) {
            // STORE PROVIDED PARAMETERS IN LOCAL STRING VARIABLES ("USERID|POSTID")
            String userAndPostIds = args[0];

            // CONFIGURE HTTP CONNECTION URL
            HttpURLConnection conn = null;
            try {
                /* CONFIGURE HTTP PROIVDER */
                URL url = new URL(DeletePost_URL);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                /* ENCRYPT POST ID AND USER ID (SPLIT ON THE LITERAL PIPE) */
                String strEncryptedUser = Rijndael.encryptUser(userAndPostIds.split("\\|").length > 1 ? userAndPostIds.split("\\|")[1] : "", userAndPostIds.split("\\|")[0], this.context);

                /**-- ADD ENCRYPTED USER DATA TO REQUEST BODY --**/
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", strEncryptedUser);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                /**-- LISTEN FOR RESPONSE --**/
                StringBuilder output = new StringBuilder();

                /**-- PROCESS THE RESPONSE --**/
                /** YOU MUST HAVE A STATUS CODE 200 RETURNED **/
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        output.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }

                /** CLEAN UP JSON STRING BEFORE USING IT **/
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(0);
                output.deleteCharAt(output.length() - 1);
                output.deleteCharAt(output.length() - 1);
                output.deleteCharAt(output.length() - 1);

                return Utils_Main.sbToCleanString(output);

            } catch (MalformedURLException ex) {
                Log.d(TAG, "CATCH 1", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.d(TAG, "CATCH 2", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (JSONException ex) {
                Log.d(TAG, "CATCH 3", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.d(TAG, "CATCH 4", ex);
                flag = 0;
                ex.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (flag == 1) {
                try {
                    // The delete reply must be a JSON object with a "status" field. Only "success"
                    // and "failure" show a toast. Any other value passes silently.
                    JSONObject jsonObject = new JSONObject(result);
                    Log.d(TAG, "DELETE RESULT");
                    Log.d(TAG, jsonObject.toString(4));

            /* INTERPRET THE RETURNING VALUE */
                    String strValue = jsonObject.getString("status");
                    if (strValue.equals("success")) {
                        Toast.makeText(this.context, "Post Deleted", Toast.LENGTH_SHORT).show();
                    } else if (strValue.equals("failure")) {
                        Toast.makeText(this.context, " Something went wrong Deleting the post...Please try again later", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(this.context, " Something went wrong Deleting the post...Please try again later", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                Toast.makeText(this.context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

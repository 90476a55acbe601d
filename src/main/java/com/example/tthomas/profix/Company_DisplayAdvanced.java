/*
 * Runs a company profile screen built from launch extras, server replies and locally stored app
 * data, and lets the viewer contact that company or accept its bid. onCreate copies intent extras
 * into fields and starts the first network stage. Each stage fills views and the folding list and
 * then starts the next one, and the last stage hands off to the feed loader that fills the
 * two-column grid. The email, dial, SMS and chat actions read back the text fields and chat IDs
 * those stages filled, so they act on whatever has loaded so far. An unread-message count arrives
 * through EventBus and is kept in the "AppData" preferences, which also hold the role flags used
 * for navigation.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.example.tthomas.profix.foldingcell.FoldingCell;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.ramotion.circlemenu.CircleMenuView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows another user's company profile: contact details, rating, reviews, trade categories,
 * insurance, qualifications, share and contact actions, and bid acceptance. Loading runs as a
 * chain of AsyncTasks. Each task is started from the success branch of the one before, and all of
 * them share the one ProgressDialog held in pd. The order is: GetUserIdAsyncTask (only when a
 * Firebase ID came without a user ID), LoadProfileAsyncTask, LoadTradeCategoriesAsyncTask,
 * LoadUserTradeCategoriesAsyncTask, LoadUserInsuranceAsyncTask, LoadUserQualificationsAsyncTask.
 * An "invalid", "failure" or unknown status in any stage dismisses pd, and the later stages never
 * start. The class implements the listener so LoadProfileAsyncTask can swap the menu view through
 * setMenuView.
 */
public class Company_DisplayAdvanced extends AppCompatActivity implements Company_DisplayAdvanced_AsyncTaskListener {

    /**
     * Log tag for every Log.d call below. getClass().getName() gives the fully qualified class
     * name at run time, so no literal has to be kept in step with the class.
     */
    private final String TAG = this.getClass().getName();

    RecyclerView recyclerViewFeed;
    /**
     * The feed adapter is built in initFeed around this same list instance. LoadFeedAsyncTask
     * clears and refills it and then notifies the adapter, so reassigning the field would leave
     * the adapter showing a list nobody updates.
     */
    List<Company_DisplayAdvanced_Feed_Class> feedList = new ArrayList<>();
    Company_DisplayAdvanced_Feed_Adapter feedAdapter;
    /**
     * Holds qualification objects and trade-category objects side by side, which is why it is
     * typed List<Object>. LoadProfileAsyncTask appends all qualifications first and trade
     * categories after them, so the folding list shows them in that order. It is created in
     * onCreate just before the adapter is built around it.
     */
    private List<Object> qualCatList;
    public Company_DisplayAdvanced_QualificationCategory_Adapter adapter;
    /**
     * Both are replaced by new instances on each successful LoadTradeCategoriesAsyncTask run and
     * then serialized to SharedPreferences. The list keeps only the category names, and the map
     * keeps each reply key with its name.
     */
    ArrayList<String> CategoryArrayList = new ArrayList<>();
    HashMap<String, String> CategoryHashMap = new HashMap<String, String>();
    /**
     * The four parent layouts get one inflated row per record from the Add*Details methods. The
     * loaders fill row i through getChildAt(i), which only points at the new row while the
     * container started the loop with no children.
     */
    private LinearLayout parentLinearLayout;
    private LinearLayout parentReviewsLinearLayout;
    private LinearLayout parentInsuranceLinearLayout;
    private LinearLayout parentQualificationLinearLayout;
    public static final String DEFAULT1 = "N/A";
    TextView txtContactName;
    TextView txtPhoneNumber;
    TextView txtEmailAddress;
    TextView txtLocation;
    TextView txtNumOfReview;
    TextView txtAcceptedBids;
    TextView lblLocation;
    SimpleRatingBar topRating;
    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;
    private CircleImageView profilePicImage;
    TextView lblCompanyName;
    /**
     * One dialog object is shared by the whole loading chain. GetUserIdAsyncTask,
     * LoadProfileAsyncTask and AcceptPostRequestsAsyncTask each build a new dialog in onPreExecute
     * and overwrite this field. The other stages only dismiss whatever it holds, so they must run
     * after one of those three.
     */
    ProgressDialog pd;
    /**
     * Replaced for every stage. Each instance is posted on handler with
     * Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS and keeps the task, this activity and the pd
     * value that were current when it was built.
     */
    private TaskCanceler taskCanceler;

    SegmentedButtonGroup buttonGroup_topMenu;

    LinearLayout credContainer;
    LinearLayout feedContainer;
    LinearLayout profileContainer;
    LinearLayout contentLayout;

    LinearLayout txtTradeLabelGroup;
    LinearLayout txtReviewsLabelGroup;
    LinearLayout txtInsuranceLabelGroup;
    LinearLayout txtQualificationsLabelGroup;

    Context context;

    String strUserID;
    String isCustomer;
    String isVendor;
    String post_title;
    /**
     * Filled from the "sharingTemplateText" extra. It becomes the email body and the SMS body, and
     * whether it is blank decides if openEmail builds a generic subject when there is no post
     * title.
     */
    String sharingTemplateText = "";
    String selectedMessageMethod = "";
    Button btnAcceptBid;
    /**
     * Set by canChatWithThisUser from the rooms in the profile reply. The circle menu's fourth
     * button passes them to Message_Chat_Activity as "oppGUID" and "post_id"; until then they stay
     * empty.
     */
    String chatOppGUID = "";
    String chatPostID = "";
    /**
     * Decides which circle menu onCreate binds to menu. LoadProfileAsyncTask compares the rooms
     * result against this flag and calls setMenuView only when the two disagree.
     */
    boolean canChatWithThisUserOnLoad = false;
    FloatingActionButton floatingActionButton;
    /**
     * The circle menu that the floating button reveals and that animateShareMenuBackToStartingPos
     * hides again. Both candidate menu views share one event listener, so the button mapping does
     * not depend on which one is bound here.
     */
    CircleMenuView menu;
    String email = "";
    String phone = "";
    /**
     * The default "Company Details" is also the value openEmail tests to decide whether the
     * company name goes into the email subject.
     */
    String companyName = "Company Details";
    /**
     * These bid fields come from intent extras and are passed unchanged to the accept-bid request.
     * bidderID is read from the same "user_id" extra as strUserID.
     */
    String postID = "";
    String bidderID = "";
    String bidID = "";
    String bidderFirebaseID = "";
    String bidderName = "";
    String posterID = "";
    private ImageView addPostImage;
    private TextView addPostText;
    private ImageView placeBidImage;
    private TextView placeBidText;
    /**
     * Rewritten on every layout pass by the global layout listener in onCreate.
     */
    Boolean keyboardIsOpen = false;

    /**
     * Created while the activity object is constructed on the main thread, so the TaskCancelers
     * posted to it run on that thread after the timeout.
     */
    private Handler handler = new Handler();

    /**
     * Unregisters in onStop to pair with the register in onStart, so unseen-message events only
     * reach this activity while it is started. EventBus rejects a second register of the same
     * subscriber, so the two calls must stay paired.
     */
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

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which setMessagesNotification needs
     * because it changes views. The count is trimmed first, so " 3 " is compared and parsed as
     * "3". It is then stored so the next onCreate can show the badge before any new event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent unseenMessagesEvent) {
        String numOfMessages = unseenMessagesEvent.numOfUnseenMessages;
        numOfMessages = numOfMessages.trim();
        setMessagesNotification(numOfMessages);
        storeNumOfUnseenMessages(numOfMessages);
    }

    /**
     * Writes under "NumOfUnreadMessages" in the "AppData" preferences, the same key onCreate reads
     * back. commit writes synchronously on the calling thread before returning.
     */
    public void storeNumOfUnseenMessages(String numOfUnseenMessages) {
        String keyName = "AppData";

        SharedPreferences sharedpreferences = Company_DisplayAdvanced.this.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);

        editor.commit();
    }

    /**
     * Shows the badge for any non-empty count other than "0" and "N/A" and hides it otherwise. The
     * count must be made of digits, since Integer.valueOf is not guarded here and other text
     * throws NumberFormatException to the caller. Text size and top-left margin shrink as the
     * digits grow, so the number keeps fitting the icon.
     */
    public void setMessagesNotification(String numOfMessages) {
        if (numOfMessages.length() > 0 && !numOfMessages.equals("0") && !numOfMessages.equals("N/A")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer unseenCount = Integer.valueOf(numOfMessages);

            // Worked cases: "7" gets 9dp text with margins of 4.5dp left and 0 top, and "42" takes
            // the next branch with 7dp text and margins of 3dp and 2dp.
            if (unseenCount < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfMessages);
            } else if (unseenCount < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfMessages);
            } else {
                // Counts from 100 to 999 keep their own text, and larger counts are capped: "1500"
                // is shown as "999" with 6dp text and margins of 2dp left and 3dp top.
                if (unseenCount > 999) {
                    numOfMessages = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfMessages);
            }

        } else {
            // Clearing the text as well as hiding the views means an old count cannot reappear if
            // only the visibility is changed later.
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads "user_id" and "post_title" again each time the activity resumes. getIntent returns the
     * launching intent unless setIntent replaces it, so this normally reassigns the values
     * onCreate already set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getIntent().hasExtra("user_id")) {
            strUserID = getIntent().getStringExtra("user_id");
        }

        if(getIntent().hasExtra("post_title")) {
            post_title = getIntent().getStringExtra("post_title");
        }

        getIntent().hasExtra("bidder_id");

        getIntent().hasExtra("post_id");
    }

    /**
     * Views are bound first because the extras handling and the badge update write into them.
     * qualCatList and the adapter are created after the first task starts, but a task's
     * onPostExecute is posted to the main thread and only runs after onCreate returns, so both
     * exist by the time the task reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_company_details);

        chatOppGUID = "";
        chatPostID = "";

        context = this;

        profilePicImage = (CircleImageView) findViewById(R.id.profilePic);

        lblCompanyName = (TextView) findViewById(R.id.lblCompanyName);
        lblLocation = (TextView) findViewById(R.id.lblLocation);
        topRating = findViewById(R.id.topRating);
        txtAcceptedBids = (TextView) findViewById(R.id.lblAcceptedBids);
        txtNumOfReview = (TextView) findViewById(R.id.lblNumberOfReviews);

        buttonGroup_topMenu = findViewById(R.id.buttonGroup_topMenu);

        feedContainer = findViewById(R.id.feedContainer);
        credContainer = findViewById(R.id.credContainer);
        profileContainer = findViewById(R.id.profileContainer);

        txtContactName = findViewById(R.id.contact_name_value);
        txtPhoneNumber = findViewById(R.id.phone_value);
        txtEmailAddress = findViewById(R.id.email_value);
        txtLocation = findViewById(R.id.location_value);
        btnAcceptBid = findViewById(R.id.btnAcceptBid);
        parentLinearLayout = findViewById(R.id.parent_linear_layout);
        parentReviewsLinearLayout = findViewById(R.id.parent_reviews_linear_layout);
        parentInsuranceLinearLayout = findViewById(R.id.parent_insurance_linear_layout);
        parentQualificationLinearLayout = findViewById(R.id.parent_qualification_linear_layout);
        txtTradeLabelGroup = findViewById(R.id.txtTradeLabelGroup);
        txtReviewsLabelGroup = findViewById(R.id.txtReviewsLabelGroup);
        txtInsuranceLabelGroup = findViewById(R.id.txtInsuranceLabelGroup);
        txtQualificationsLabelGroup = findViewById(R.id.txtQualificationsLabelGroup);

        if(getIntent().hasExtra("email")) {
            email = getIntent().getStringExtra("email");
        }

        if(getIntent().hasExtra("phone")) {
            phone = getIntent().getStringExtra("phone");
        }

        if(getIntent().hasExtra("companyName")) {
            companyName = getIntent().getStringExtra("companyName");
        }

        lblCompanyName.setText(companyName);

        if(getIntent().hasExtra("post_id")) {
            postID = getIntent().getStringExtra("post_id");
        }

        if(getIntent().hasExtra("user_id")) {
            bidderID = getIntent().getStringExtra("user_id");
        }

        // The accept button is only touched when the "bid_id" extra is present. A non-blank value
        // shows it, null or blank hides it, and with no extra the button keeps the visibility set
        // in the layout.
        if(getIntent().hasExtra("bid_id")) {
            bidID = getIntent().getStringExtra("bid_id");

            if (bidID != null && bidID.trim().length() > 0 ) {
                btnAcceptBid.setVisibility(View.VISIBLE);
            } else {
                btnAcceptBid.setVisibility(View.GONE);
            }
        }

        if(getIntent().hasExtra("bidder_firebase_id")) {
            bidderFirebaseID = getIntent().getStringExtra("bidder_firebase_id");
        }

        if(getIntent().hasExtra("bidder_name")) {
            bidderName = getIntent().getStringExtra("bidder_name");
        }

        if(getIntent().hasExtra("poster_id")) {
            posterID = getIntent().getStringExtra("poster_id");
        }

        if(getIntent().hasExtra("selectedMessageMethod")) {
            selectedMessageMethod = getIntent().getStringExtra("selectedMessageMethod");
        }

        if(getIntent().hasExtra("sharingTemplateText")) {
            sharingTemplateText = getIntent().getStringExtra("sharingTemplateText");
        }

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        // Shows the last count stored by storeNumOfUnseenMessages before any EventBus event
        // arrives. With nothing stored, the "" default hides the badge.
        SharedPreferences sharedpreferences = this.getSharedPreferences("AppData", Context.MODE_PRIVATE);

        if(sharedpreferences.getString("NumOfUnreadMessages","") != null) {
            String numOfMessages = sharedpreferences.getString("NumOfUnreadMessages", "");
            setMessagesNotification(numOfMessages);
        }

        isCustomer = sharedpreferences.getString("IsCustomer","");
        isVendor = sharedpreferences.getString("IsVendor","");

        // Relabels one bottom navigation item only when exactly one of IsCustomer and IsVendor is
        // "YES". Customer-only users see "MY POSTS" on imageView16/textView16, and vendor-only
        // users see "MY BIDS" on imageView15/textView15. Users with both roles or with neither
        // keep the layout's defaults.
        if ((isCustomer.equals("YES") && !isVendor.equals("YES")) || (!isCustomer.equals("YES") && isVendor.equals("YES"))) {
            if(isCustomer.equals("YES")) {
                addPostImage = (ImageView) findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);

                addPostText = (TextView) findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            }
            else if(isVendor.equals("YES")) {
                placeBidImage = (ImageView) findViewById(R.id.imageView15);
                placeBidImage.setImageResource(R.drawable.img_dashboard_bid);

                placeBidText = (TextView) findViewById(R.id.textView15);
                placeBidText.setText("MY BIDS");
            }
        }

        final View rootView = findViewById(android.R.id.content);
        // Runs on every layout pass of the content view. It compares the visible window frame with
        // the root view height to infer whether the soft keyboard is covering part of the screen.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                Rect r = new Rect();
                findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
                int screenHeight = findViewById(android.R.id.content).getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // The 15% threshold separates a keyboard from thin system bars. With a 2000px
                // root, r.bottom 1200 gives 800 > 300 and counts as open, while r.bottom 1900
                // gives 100 and counts as closed.
                if (keypadHeight > screenHeight * 0.15){
                    // keyboard is opened
                    keyboardIsOpen = true;
                } else {
                    // keyboard is closed
                    keyboardIsOpen = false;
                }
            }
        });

        // Keeps only digits and dots, drops the first character when more than ten remain, then
        // groups the first three digits, the next three and the rest. Example: "+1 555 123 4567"
        // becomes "15551234567", then "5551234567", then "(555)-123-4567". With fewer than seven
        // digits in a row the pattern matches nothing and the text stays as it is.
        phone = phone.replaceAll("[^\\d.]", "");
        if(phone.length() > 10) {
            phone = phone.substring(1, phone.length());
        }
        phone = phone.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1)-$2-$3");

        // Both IDs fall back to "" when their extras are absent, so the trim().length() tests
        // below have a string to work on.
        String firebaseID = "";
        if(getIntent().hasExtra("firebaseID")) {
            firebaseID = getIntent().getStringExtra("firebaseID");
        } else {
            firebaseID = "";
        }

        if (getIntent().hasExtra("user_id")) {
            strUserID = getIntent().getStringExtra("user_id");
        } else {
            strUserID = "";
        }

        if(getIntent().hasExtra("post_title")) {
            post_title = getIntent().getStringExtra("post_title");
        } else {
            post_title = "";
        }

        // The Firebase ID is resolved only when no user ID was passed. In every other case,
        // including both being empty, the profile loads straight from strUserID. For example, a
        // Firebase ID with no "user_id" goes through GetUserIdAsyncTask, while "user_id" "42" goes
        // straight to LoadProfileAsyncTask even if a Firebase ID came too.
        if (firebaseID.trim().length() > 0 && strUserID.trim().length() == 0) {
            GetUserIdAsyncTask getUserIdAsyncTask = new GetUserIdAsyncTask(this);
            getUserIdAsyncTask.execute(firebaseID);
            // execute runs onPreExecute on this thread before it returns, so pd already holds the
            // dialog this task just created when it is handed to TaskCanceler.
            taskCanceler = new TaskCanceler(getUserIdAsyncTask, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }
        else {
            LoadProfileAsyncTask loadProfileAsyncTask = new LoadProfileAsyncTask(this);
            loadProfileAsyncTask.execute(strUserID);
            taskCanceler = new TaskCanceler(loadProfileAsyncTask, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }

        // Segment 0 shows the feed, 1 the credentials container and 2 the profile container, and
        // any other position falls back to the feed. Each show method leaves exactly one of the
        // three containers visible.
        buttonGroup_topMenu.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                switch(position) {
                    case 0:
                        showFeed();
                        break;
                    case 1:
                        showCred();
                        break;
                    case 2:
                        showProfile();
                        break;
                    default:
                        showFeed();
                }
            }
        });
        // Starts the screen on segment 0, the feed, which matches showing the feed first.
        buttonGroup_topMenu.setPosition(0, false);

        // Binds the grid to feedList now, so LoadFeedAsyncTask, which starts at the end of the
        // loading chain, only has to fill the list and notify the adapter.
        initFeed();

        // set custom btn handler for list item from that item
        Item.getTestingList().get(0).setRequestBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler is attached to the first entry of Item.getTestingList(), which is a
                // different list from qualCatList, the list the ListView below is given.
                Toast.makeText(getApplicationContext(),"CUSTOM HANDLER FOR FIRST BUTTON", Toast.LENGTH_SHORT).show();
            }
        });

        // get our folding cell list
        qualCatList = new ArrayList<>();

        // The adapter wraps qualCatList itself, so items that LoadProfileAsyncTask appends show up
        // after each notifyDataSetChanged. The default request-button listener set here does
        // nothing when clicked.
        adapter = new Company_DisplayAdvanced_QualificationCategory_Adapter(this, qualCatList);
        // set default btn listener for all items
        adapter.setDefaultRequestBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // set on click event listener to list view
        ListView listView = (ListView) findViewById(R.id.mainListView);

        listView.setAdapter(adapter);

        // The cast requires the adapter to build every row as a FoldingCell, because any other row
        // view throws ClassCastException here. Toggling the view and then recording the position
        // keeps the visible cell and the adapter's state in step.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {
                // toggle clicked cell state
                ((FoldingCell)view).toggle(false);
                // register in adapter that state for selected cell is toggled
                adapter.registerToggle(pos);
            }
        });

        contentLayout = findViewById(R.id.contentLayoutID);

        // Starting point of the contact menu. Its click animation moves it before the circle menu
        // takes its place.
        floatingActionButton = findViewById(R.id.floating_share_icon);

        // Which circle menu is shown depends on canChatWithThisUserOnLoad. LoadProfileAsyncTask
        // may later switch menu through setMenuView once the rooms are known.
        if (!canChatWithThisUserOnLoad) {
            menu = findViewById(R.id.circle_menu);
        } else {
            menu = findViewById(R.id.circle_menu_post);
        }
        // Button indexes map to actions: 0 email, 1 dial, 2 SMS, 3 in-app chat. After any button's
        // animation, and also when the menu closes without a choice, the menu is hidden and the
        // floating button comes back.
        CircleMenuView.EventListener menuEventListener = new CircleMenuView.EventListener() {
            @Override
            public void onMenuCloseAnimationEnd(@NonNull CircleMenuView view) {
                animateShareMenuBackToStartingPos();
            }
            @Override
            public void onButtonClickAnimationStart(@NonNull CircleMenuView view, int index) {
            }
            @Override
            public void onButtonClickAnimationEnd(@NonNull CircleMenuView view, int index) {
                if(index == 0) {
                    openEmail(null);
                } else if(index == 1){
                    openPhone(null);
                } else if(index == 2){
                    openSMS(null);
                } else if(index == 3) {
                    // The chat screen gets strUserID and the contact name now on screen.
                    // chatPostID and chatOppGUID stay empty unless the profile reply listed rooms.
                    Intent messageIntent =new Intent(Company_DisplayAdvanced.this, Message_Chat_Activity.class);
                    messageIntent.putExtra("user_id", strUserID);
                    messageIntent.putExtra("user_name", txtContactName.getText().toString());
                    messageIntent.putExtra("post_id", chatPostID);
                    messageIntent.putExtra("oppGUID", chatOppGUID);
                    startActivity(messageIntent);
                }
                animateShareMenuBackToStartingPos();
            }
            @Override
            public void onMenuOpenAnimationStart(@NonNull CircleMenuView view) {
            }
            @Override
            public void onMenuOpenAnimationEnd(@NonNull CircleMenuView view) {
            }
            @Override
            public void onMenuCloseAnimationStart(@NonNull CircleMenuView view) {
            }
        };
        // both menus get the listener: setMenuView may switch menu to the other one
        ((CircleMenuView) findViewById(R.id.circle_menu)).setEventListener(menuEventListener);
        ((CircleMenuView) findViewById(R.id.circle_menu_post)).setEventListener(menuEventListener);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Moves the button from its place toward the middle of contentLayout using integer
                // math. With contentLayout 1080x1920 px and a 168px button, translationX is (-1080
                // + 336) / 2 = -372 and translationY is (-1920 + 336) / 2 = -792. Only when the
                // 350 ms animation ends is the button hidden and the menu shown, and the menu
                // opens 150 ms after that.
                v.animate().translationX((-1 * contentLayout.getWidth() + v.getWidth() * 2) / 2)
                        .translationY((-1 * contentLayout.getHeight() + v.getHeight() * 2) / 2)
                        .setInterpolator(new AccelerateInterpolator())
                        .setDuration(350)
                        .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                            floatingActionButton.setVisibility(View.GONE);

                        menu.setVisibility(View.VISIBLE);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                menu.open(true);
                            }
                        },150);
                    }
                });
            }
        });
    }

    /**
     * Only repoints menu and leaves both views' visibility as it was, so the newly chosen menu
     * appears the next time the floating button is tapped.
     */
    @Override
    public void setMenuView(int id) {
        menu = findViewById(id);
    }

    /**
     * Scans rooms in order and returns true at the first room whose fixerID equals a non-blank
     * strUserID. The chat fields are overwritten on each room visited, so after a match they hold
     * the matching room's values, and with no match they hold the last room's values, with missing
     * keys giving "". A room that fails to parse is skipped. A null or empty array returns false
     * and leaves the fields untouched.
     */
    public boolean canChatWithThisUser(JSONArray rooms) {
        if (rooms != null) {
            for (int i = 0; i < rooms.length(); i++) {
                try {
                    JSONObject c = rooms.getJSONObject(i);

                    String fixerID = "";
                    if (c.has("fixerID")) {
                        fixerID = c.getString("fixerID");
                    }
                    String oppGUID = "";
                    if (c.has("oppGUID")) {
                        oppGUID = c.getString("oppGUID");
                    }

                    String postID = "";
                    if (c.has("postID")) {
                        postID = c.getString("postID");
                    }

                    chatOppGUID = oppGUID;
                    chatPostID = postID;

                    // Example: rooms [{fixerID "7"}, {fixerID "9", postID "P"}] with strUserID "9"
                    // returns true on the second room, with chatPostID "P" and chatOppGUID "".
                    if (fixerID.equals(strUserID) && strUserID.trim().length() > 0) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Translation is absolute, so the button settles 30px right and 30px below its layout position
     * rather than at zero offset. Hiding menu and showing the button happen at once, before the
     * slide runs.
     */
    public void animateShareMenuBackToStartingPos() {
        menu.setVisibility(View.GONE);
        floatingActionButton.setVisibility(View.VISIBLE);

        floatingActionButton.animate().translationX(30).translationY(30)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(350);
    }

    private void showFeed() {
        feedContainer.setVisibility(View.VISIBLE);
        credContainer.setVisibility(View.GONE);
        profileContainer.setVisibility(View.GONE);
    }

    private void showCred() {
        feedContainer.setVisibility(View.GONE);
        credContainer.setVisibility(View.VISIBLE);
        profileContainer.setVisibility(View.GONE);
    }

    private void showProfile() {
        feedContainer.setVisibility(View.GONE);
        credContainer.setVisibility(View.GONE);
        profileContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only when the email field has text, and takes the address from the displayed text,
     * which LoadProfileAsyncTask may have replaced. The subject is post_title when set. Otherwise,
     * when a sharing template exists, it is a generic bid subject that includes companyName unless
     * that is the default or empty. Otherwise the subject is empty. The body is always
     * sharingTemplateText.
     */
    public void openEmail(View view) {

        if(txtEmailAddress.getText().toString() != null && txtEmailAddress.getText().toString().length() > 0) {
            String postTitle = "";
            if (post_title.length() > 0) {
                postTitle = post_title;
            } else {
                if (sharingTemplateText.trim().length() > 0) {
                    if (companyName.equals("Company Details") || companyName.equals("")) {
                        postTitle = "Acme Trades Bid Opportunity - Please Quote";
                    } else {
                        postTitle = "Acme Trades Bid Opportunity For " + companyName + " - Please Quote";
                    }
                }
            }

            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{txtEmailAddress.getText().toString()});
            email.putExtra(android.content.Intent.EXTRA_SUBJECT, postTitle);
            email.putExtra(android.content.Intent.EXTRA_TEXT, sharingTemplateText);

            // Wrapping in a chooser makes the system ask which app should send, each time, instead
            // of using a remembered default.
            startActivity(Intent.createChooser(email,""));
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call, so no call
     * permission is needed. The formatted "(555)-123-4567" style text goes into the tel: URI as it
     * is.
     */
    public void openPhone(View view) {
        if(txtPhoneNumber.getText().toString() != null && txtPhoneNumber.getText().toString().length() > 0) {

            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + txtPhoneNumber.getText().toString()));
            startActivity(intent);
        }
    }

    /**
     * SEND_SMS is checked only when Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI is on, because
     * only that path sends through SmsManager itself; the other path hands the text to a messaging
     * app.
     */
    public void openSMS(View view) {

        if(checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI) {
            Toast.makeText(this, "Please enable send SMS permission!", Toast.LENGTH_LONG).show();
        } else {

            // Strips the formatting back to digits and dots, so "(555)-123-4567" becomes
            // "5551234567".
            final String phoneNumber = txtPhoneNumber.getText().toString().replaceAll("[^\\d.]", "");

            if(Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog title reformats the bare digits with a space: "5551234567" shows as
                // "(555) 123-4567".
                builder.setTitle("Text Message to " + phoneNumber.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3"));

                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parms.setMargins(40, 0, 40, 0);

                final EditText input = new EditText(this);
                input.setText(sharingTemplateText);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setLayoutParams(parms);
                input.setGravity(Gravity.TOP | Gravity.LEFT);
                // Replaces the input type set a few lines up, adding sentence capitalization and
                // multi-line entry. With a minimum of one line and no maximum, the box grows with
                // the text.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                input.setMinLines(1);
                input.setMaxLines(Integer.MAX_VALUE);
                layout.addView(input);

                builder.setView(layout);

                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String textMessage = input.getText().toString();
                        SmsManager smsManager = SmsManager.getDefault();
                        if (!textMessage.isEmpty()) {
                            // calculateLength returns the number of SMS parts as its first
                            // element. More than one part is split with divideMessage and sent as
                            // a multipart message; for example, 200 plain GSM characters need two
                            // parts. Empty text sends nothing, and no sent or delivery intents are
                            // passed, so nothing reports the outcome.
                            if (SmsMessage.calculateLength(textMessage, false)[0] > 1) {
                                smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(textMessage), null, null);
                            } else {
                                smsManager.sendTextMessage(phoneNumber, null, textMessage, null, null);
                            }
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            } else {
                // The first attempt opens a messaging app by MIME type. If no activity handles it,
                // startActivity throws and the smsto: URI form is tried, and if that fails too a
                // toast is shown.
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.putExtra("address", phoneNumber);
                    sendIntent.putExtra("sms_body", sharingTemplateText);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    this.startActivity(sendIntent);
                } catch (Exception e1) {
                    try {
                        // Fall back to an SMSTO intent
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneNumber)));
                        sendIntent.putExtra("sms_body", sharingTemplateText);
                    this.startActivity(sendIntent);
                    } catch (Exception e2) {
                        Toast.makeText(this, "Unable to send text messages at this time!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * When this activity is the root of its task there is nothing to return to, so Dashboard is
     * started before finishing, which keeps the user inside the app.
     */
    public void backButton(View view) {
        //Check to see if there is a previous activity
        boolean hasPreviousActivity = !this.isTaskRoot();
        if(hasPreviousActivity) {
            this.finish();
        } else {
            Intent dashboardIntent=new Intent(this, Dashboard.class);
            startActivity(dashboardIntent);
            Company_DisplayAdvanced.this.finish();
        }
    }

    /**
     * Inflating with attachToRoot false gives the row the parent's layout params without attaching
     * it twice. The explicit addView at getChildCount appends it last, which the loaders rely on
     * when they fetch the new row by index. The review, qualification and insurance variants work
     * the same way.
     */
    private void AddTradeDetails() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View addView = layoutInflater.inflate(R.layout.layout_trade_row_display, parentLinearLayout, false);
        parentLinearLayout.addView(addView, parentLinearLayout.getChildCount());
    }

    public void AddReviewDetails() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View addView = layoutInflater.inflate(R.layout.layout_review_row_display, parentReviewsLinearLayout, false);
        parentReviewsLinearLayout.addView(addView, parentReviewsLinearLayout.getChildCount());
    }

    /**
     * Removes the clicked view's grandparent, which must be the row root that sits directly inside
     * parentReviewsLinearLayout, so the button has to be nested exactly two levels deep in the row
     * layout. The child-count check skips the removal on an empty container. The qualification and
     * insurance variants follow the same rule.
     */
    public void onReviewDelete(View v) {
        if (parentReviewsLinearLayout.getChildCount() > 0) {
            parentReviewsLinearLayout.removeView((View) v.getParent().getParent());
        }
    }

    public void AddQualificationDetails() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View addView = layoutInflater.inflate(R.layout.layout_qualification_row_display, parentQualificationLinearLayout, false);
        parentQualificationLinearLayout.addView(addView, parentQualificationLinearLayout.getChildCount());
    }

    public void onQualificationDelete(View v) {
        if (parentQualificationLinearLayout.getChildCount() > 0) {
            parentQualificationLinearLayout.removeView((View) v.getParent().getParent());
        }
    }

    public void AddInsuranceDetails() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View addView = layoutInflater.inflate(R.layout.layout_insurance_row_display, parentInsuranceLinearLayout, false);
        parentInsuranceLinearLayout.addView(addView, parentInsuranceLinearLayout.getChildCount());
    }

    public void onInsuranceDelete(View v) {
        if (parentInsuranceLinearLayout.getChildCount() > 0) {
            parentInsuranceLinearLayout.removeView((View) v.getParent().getParent());
        }
    }

    /**
     * Linear scan that returns the first key whose value matches, using Objects.equals so null
     * values compare safely. With duplicate values the key returned depends on the map's iteration
     * order, and no match returns null.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Each navigation method finishes this activity after starting its target, so this screen does
     * not stay on the back stack.
     */
    public void GoToDashboard(View v) {
        Intent goToIntent= new Intent(this, Dashboard.class);
        startActivity(goToIntent);
        Company_DisplayAdvanced.this.finish();
    }

    /**
     * Reads the roles fresh from preferences and overwrites isCustomer and isVendor. Customers,
     * with or without the vendor role, go to Post_AddNew, and vendor-only users go to
     * Bid_ViewMyBids. With neither role nothing starts and this activity stays open.
     */
    public void GoToNewPost(View v) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "AppData", Context.MODE_PRIVATE);

        isCustomer = sharedPreferences.getString("IsCustomer","");
        isVendor = sharedPreferences.getString("IsVendor","");

        if (isCustomer.equals("YES") && isVendor.equals("YES")) {
            Intent goToIntent = new Intent(this, Post_AddNew.class);
            startActivity(goToIntent);
            Company_DisplayAdvanced.this.finish();
        } else if (isCustomer.equals("YES")) {
            Intent goToIntent = new Intent(this, Post_AddNew.class);
            startActivity(goToIntent);
            Company_DisplayAdvanced.this.finish();
        } else if (isVendor.equals("YES")) {
            Intent goToIntent = new Intent(this, Bid_ViewMyBids.class);
            startActivity(goToIntent);
            Company_DisplayAdvanced.this.finish();
        }
    }

    /**
     * Users with the vendor role go to bid search: the live map when "DefaultSearchScreen" is
     * "MAP", and the list for any other value, including the "LIST" default. Customer-only users
     * go to their posts. With neither role nothing starts.
     */
    public void GoToPlaceBid(View v) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "AppData", Context.MODE_PRIVATE);

        isCustomer = sharedPreferences.getString("IsCustomer","");
        isVendor = sharedPreferences.getString("IsVendor","");

        if (isCustomer.equals("YES") && isVendor.equals("YES")) {
            String defaultScreen = sharedPreferences.getString("DefaultSearchScreen","LIST");

                if(defaultScreen.equals("MAP")) {
                    Intent goToIntent = new Intent(this, Bid_SearchBidsLiveMap.class);
                    startActivity(goToIntent);
                }
                else {
                    Intent goToIntent = new Intent(this, Bid_SearchBids.class);
                    startActivity(goToIntent);
                }

            Company_DisplayAdvanced.this.finish();
        } else if (isCustomer.equals("YES")) {
            Intent goToIntent = new Intent(this, Post_ViewAllPosts.class);
            startActivity(goToIntent);
            Company_DisplayAdvanced.this.finish();
        } else if (isVendor.equals("YES")) {
            String defaultScreen = sharedPreferences.getString("DefaultSearchScreen","LIST");

            if(defaultScreen.equals("MAP")) {
                Intent goToIntent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(goToIntent);
            }
            else {
                Intent goToIntent = new Intent(this, Bid_SearchBids.class);
                startActivity(goToIntent);
            }

            Company_DisplayAdvanced.this.finish();
        }
    }

    public void GoToMessaging(View v) {
        Intent goToIntent= new Intent(this, Message_Dashboard.class);
        startActivity(goToIntent);
        Company_DisplayAdvanced.this.finish();
    }

    public void GoToSettings(View v) {
        Intent goToIntent= new Intent(this, Settings_Menu.class);
        startActivity(goToIntent);
        Company_DisplayAdvanced.this.finish();
    }

    /**
     * Opens account settings only when the profile shown belongs to the signed-in user, compared
     * against the stored "UserID". This activity stays open underneath.
     */
    public void GoToAccountSettings(View v) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String userID = sharedPreferences.getString("UserID","");

        if(strUserID.equals(userID)) {
            Intent goToIntent= new Intent(this, Message_Account_Settings.class);
            startActivity(goToIntent);
        }
    }

    public void acceptBid(View v) {
        acceptBidAction();
    }

    /**
     * Needs a signed-in Firebase user, because getCurrentUser returns null when nobody is signed
     * in and getUid would then throw. "No" only closes the dialog. "Yes" runs Company_Display's
     * AcceptPostRequestsAsyncTask with this activity as its context.
     */
    public void acceptBidAction() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        // Despite its name, this holds the UID of the user accepting the bid. It goes in the sixth
        // argument slot, after the bidder ID.
        final String bidderFirebaseUser = firebaseUser.getUid();

        String strConfirmMessage = "Would you like to accept this Bid? This will result in you sharing the following information with the fixer's company: Full name, full site address, email address and phone number.";
        strConfirmMessage += "\n\n Note: Acme Trades does not verify the credentials of fixers that use this platform.";

        //Creating alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(Company_DisplayAdvanced.this);
        builder.setMessage(strConfirmMessage);
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Discard button, dismiss dialog
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Company_Display AcceptBidObj = new Company_Display();
                Company_Display.AcceptPostRequestsAsyncTask acceptPostRequestsAsyncTask = AcceptBidObj.new AcceptPostRequestsAsyncTask(context);
                // Arguments in order: bid ID, post ID, bidder Firebase ID, bidder name, bidder ID,
                // the current user's UID, poster ID.
                acceptPostRequestsAsyncTask.execute(bidID, postID, bidderFirebaseID, bidderName, bidderID, bidderFirebaseUser, posterID);
            }
        });
        builder.create().show();
    }

    /**
     * First stage of loading, used only when a Firebase ID arrived without a user ID. It posts the
     * encrypted Firebase ID and reads a user ID back into strUserID, which every later stage
     * sends.
     */
    public class GetUserIdAsyncTask extends AsyncTask<String,Void,String> {
        String GetUserId_URL;
        /**
         * flag starts at 1, and any exception in doInBackground sets it to 0, which makes
         * onPostExecute show the no-internet toast instead of parsing. AsyncTask makes fields
         * written in doInBackground visible in onPostExecute. flag 1 also means result is not
         * null, because doInBackground only returns null from its catch paths.
         */
        int flag = 1;
        Context context;

        public GetUserIdAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GetUserId_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USER_ID_FROM_FIREBASE_URL);

            // Not cancelable, so back presses and outside taps leave it up; only code dismisses
            // it.
            pd = new ProgressDialog(Company_DisplayAdvanced.this);
            pd.setMessage("Loading Company Details... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String result = "";
            String firebaseID = args[0];

            try {
                URL url = new URL(GetUserId_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // This second setRequestProperty replaces the first, so the request goes out with
                // Content-Type "application/json". The body is a JSON object with the encrypted ID
                // under "userDataEncrypted".
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                String firebaseIdEncrypted = Rijndael.encrypt(firebaseID);

                //SEND JSON
                JSONObject userDataSendObj = new JSONObject();
                userDataSendObj.put("userDataEncrypted", firebaseIdEncrypted);

                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.writeBytes(userDataSendObj.toString());
                outputStream.flush();
                outputStream.close();

                //CONVERT RESPONSE TO STRING
                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                // The body is read only for HTTP 200. Each line gets a "\n" appended, so the last
                // of the three characters trimmed below is that added newline.
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //JSON Stringfy Object has extra characters at the begining - Clean it up!
                sb.deleteCharAt(0);
                // Removes six characters from the start and three from the end of the reply. After
                // a non-200 reply sb is empty, so the first deleteCharAt throws
                // StringIndexOutOfBoundsException; the generic catch sets flag to 0 and the user
                // sees the no-internet toast. A body shorter than nine characters fails the same
                // way.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                result = sb.toString();

                // The Java literal "\\\\" is the regex \\, which matches one backslash, so every
                // backslash is removed. {\"status\":\"success\"} becomes {"status":"success"}, and
                // backslashes inside values are removed as well.
                result = result.replaceAll("\\\\","");

                return result;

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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String status = "";

            if(flag == 1){
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }

                    // strUserID is taken from the reply before the status is checked, so it is
                    // overwritten even on "invalid" or "failure".
                    if (jsonObject.has("userID")) {
                        strUserID = jsonObject.getString("userID");
                    }

                    if(status.equals("success")) {
                        // Dismissing here is needed because LoadProfileAsyncTask creates its own
                        // dialog in onPreExecute and overwrites pd, which would leave this one on
                        // screen.
                        pd.dismiss();

                        LoadProfileAsyncTask loadProfileAsyncTask = new LoadProfileAsyncTask(context);
                        loadProfileAsyncTask.execute(strUserID);
                        taskCanceler = new TaskCanceler(loadProfileAsyncTask, false, Company_DisplayAdvanced.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                    }
                    else if (status.equals("invalid"))
                    {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Invalid Company!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure")) {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Error getting company data!",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // A reply with a missing or unknown status only closes the dialog, with no
                        // message.
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }

            } else if(flag == 0){
                pd.dismiss();

                Toast.makeText(Company_DisplayAdvanced.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Second stage. It fetches the company profile for the given user ID, fills the header,
     * contact fields, folding list, star rating and reviews, and then starts
     * LoadTradeCategoriesAsyncTask while pd is still showing.
     */
    public class LoadProfileAsyncTask extends AsyncTask<String,Void,String> {
        String LoadProfile_URL;
        int flag = 1;
        Context context;
        private Company_DisplayAdvanced_AsyncTaskListener listener;

        public LoadProfileAsyncTask(Context context) {
            this.context = context;
            // The cast requires the context to implement
            // Company_DisplayAdvanced_AsyncTaskListener. Both callers pass this activity, either
            // directly or through GetUserIdAsyncTask's context.
            this.listener = (Company_DisplayAdvanced_AsyncTaskListener) context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProfile_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_COMPANY_DETAILS_URL);

            pd = new ProgressDialog(Company_DisplayAdvanced.this);
            pd.setMessage("Loading Company Details... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String result = "";

            String userID = args[0];

            try {
                URL url = new URL(LoadProfile_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                //SEND JSON
                JSONObject userDataObj = new JSONObject();

                String userIdEncrypted = Rijndael.encrypt(userID);

                userDataObj.put("userDataEncrypted", userIdEncrypted);

                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.writeBytes(userDataObj.toString());
                outputStream.flush();
                outputStream.close();

                //CONVERT RESPONSE TO STRING
                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //JSON Stringfy Object has extra characters at the begining - Clean it up!
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                result = sb.toString();
                // Unlike GetUserIdAsyncTask, this reply is itself encrypted. The wrapper
                // characters are trimmed first, the rest is decrypted, and only then are
                // backslashes removed from the decrypted JSON.
                result = Rijndael.decrypt(result);

                result = result.replaceAll("\\\\","");

                return result;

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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String status = "";
            String reason = "";

            if(flag == 1){
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // Logs the whole decrypted profile at debug level, indented four spaces per
                    // level.
                    Log.d(TAG, jsonObject.toString(4));

                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }
                    if (jsonObject.has("reason")) {
                        reason = jsonObject.getString("reason");
                    }

                    if(status.equals("success")) {
                        String firstName = "";
                        if (jsonObject.has("firstname")) {
                            firstName = jsonObject.getString("firstname");
                        }
                        String lastName = "";
                        if (jsonObject.has("lastname")) {
                            lastName = jsonObject.getString("lastname");
                        }
                        // Example: first name "A" with an empty last name gives "A". When both are
                        // blank the field keeps its previous text, and the "Loading.." test then
                        // swaps that exact placeholder for "Not Available".
                        String contactName = (firstName + " " + lastName).trim();
                        if(firstName.trim().length() > 0 || lastName.trim().length() > 0 ) {
                            txtContactName.setText(contactName);
                        }

                        if (txtContactName.getText().equals("Loading..")) {
                            txtContactName.setText("Not Available");
                        }

                        if (jsonObject.has("profilePicLink")) {
                            String profileImageURL = jsonObject.getString("profilePicLink");
                            // Picasso loads in the background into profilePicImage and shows the
                            // default picture until the download arrives.
                            Picasso.with(Company_DisplayAdvanced.this).load(profileImageURL).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
                        }

                        JSONArray qualifications = null;
                        if (jsonObject.has("qualifications")) {
                            qualifications = jsonObject.getJSONArray("qualifications");
                        }


                        Company_DisplayAdvanced_QualificationCategory_Enum qualificationCategory_enum;

                        if (qualifications != null) {
                            for (int i = 0; i < qualifications.length(); i++) {
                                JSONObject c = qualifications.getJSONObject(i);

                                String type = "";
                                if (c.has("type")) {
                                    type = c.getString("type");
                                }

                                // Unknown or missing types fall back to certification. "Insurance"
                                // maps to insurance, while "Award" or "" end up as certification.
                                qualificationCategory_enum = Company_DisplayAdvanced_QualificationCategory_Enum.certification;

                                if (type.equals("Experience")) {
                                    qualificationCategory_enum = Company_DisplayAdvanced_QualificationCategory_Enum.experience;
                                } else if (type.equals("License")) {
                                    qualificationCategory_enum = Company_DisplayAdvanced_QualificationCategory_Enum.license;
                                } else if (type.equals("Certification")) {
                                    qualificationCategory_enum = Company_DisplayAdvanced_QualificationCategory_Enum.certification;
                                } else if (type.equals("Insurance")) {
                                    qualificationCategory_enum = Company_DisplayAdvanced_QualificationCategory_Enum.insurance;
                                }

                                String issuer = "";
                                if (c.has("issuer")) {
                                    issuer = c.getString("issuer");
                                }
                                String description = "";
                                if (c.has("description")) {
                                    description = c.getString("description");
                                }
                                String limit = "";
                                if (c.has("limit")) {
                                    limit = c.getString("limit");
                                }
                                String expirationDate = "";
                                if (c.has("expirationDate")) {
                                    expirationDate = c.getString("expirationDate");
                                }

                                // The constructor takes limit before description. Each missing key
                                // becomes "".
                                Company_DisplayAdvanced_Qualification_Class qualification_class = new Company_DisplayAdvanced_Qualification_Class(qualificationCategory_enum, issuer, limit, description, expirationDate);

                                qualCatList.add(qualification_class);
                                // The adapter is notified after every append, so rows appear as
                                // the loop runs.
                                adapter.notifyDataSetChanged();
                            }
                        }

                        JSONArray tradeCategories = null;
                        if (jsonObject.has("tradeCats")) {
                            tradeCategories = jsonObject.getJSONArray("tradeCats");
                        }

                        if (tradeCategories != null) {
                            for (int i = 0; i < tradeCategories.length(); i++) {
                                JSONObject c = tradeCategories.getJSONObject(i);

                                String licenseNumber = "";
                                if (c.has("license")) {
                                    licenseNumber = c.getString("license");
                                }

                                String tradeCategory = "";
                                if (c.has("category")) {
                                    tradeCategory = c.getString("category");
                                }

                                // A missing categoryId stays 0. getInt throws JSONException for
                                // text it cannot read as a number, which ends this handler in the
                                // catch, dismisses pd and stops the chain.
                                int categoryID = 0;
                                if (c.has("categoryId")) {
                                    categoryID = c.getInt("categoryId");
                                }

                                Company_DisplayAdvanced_TradeCategory_Class category_class = new Company_DisplayAdvanced_TradeCategory_Class(categoryID, tradeCategory, licenseNumber);

                                qualCatList.add(category_class);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        JSONArray rooms = null;
                        if (jsonObject.has("rooms")) {
                            rooms = jsonObject.getJSONArray("rooms");
                        }

                        boolean canChatWithUser = canChatWithThisUser(rooms);

                        // The menu changes only when the rooms result disagrees with the menu
                        // onCreate picked. A match while the plain menu is bound switches to
                        // circle_menu_post, and no match while the post menu is bound switches
                        // back.
                        if (!canChatWithUser && canChatWithThisUserOnLoad) {
                            listener.setMenuView(R.id.circle_menu);
                        } else if (canChatWithUser && !canChatWithThisUserOnLoad){
                            listener.setMenuView(R.id.circle_menu_post);
                        }

                        String email = "";
                        if (jsonObject.has("email")) {
                            email = jsonObject.getString("email");
                        }

                        // The email field is overwritten only with non-blank text, and otherwise
                        // an exact "Loading.." placeholder becomes "Not Available".
                        if(email.trim().length() > 0) {
                            txtEmailAddress.setText(email);
                        }

                        if (txtEmailAddress.getText().equals("Loading..")) {
                            txtEmailAddress.setText("Not Available");
                        }

                        String phone = "";
                        if (jsonObject.has("phone")) {
                            phone = jsonObject.getString("phone");
                        }
                        // Same normalization as in onCreate: "1 (555) 123-4567" becomes
                        // "15551234567", then "5551234567", then "(555)-123-4567".
                        if(phone.trim().length() > 0) {
                            phone = phone.replaceAll("[^\\d.]", "");
                            if(phone.length() > 10) {
                                phone = phone.substring(1, phone.length());
                            }
                            phone = phone.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1)-$2-$3");
                            txtPhoneNumber.setText(phone);
                        }

                        String phone2 = "";
                        if (jsonObject.has("phone2")) {
                            phone2 = jsonObject.getString("phone2");
                        }

                        // The second number is used only when the first left txtPhoneNumber
                        // without text. For example, phone "" and phone2 "555-123-4567" give
                        // "(555)-123-4567".
                        if(txtPhoneNumber.getText().length() == 0 && phone2.trim().length() > 0) {
                            phone2 = phone2.replaceAll("[^\\d.]", "");
                            if(phone2.length() > 10) {
                                phone2 = phone2.substring(1, phone2.length());
                            }
                            phone2 = phone2.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1)-$2-$3");
                            txtPhoneNumber.setText(phone2);
                        }

                        String streetAddress = "";
                        if (jsonObject.has("streetAddress")) {
                            streetAddress = jsonObject.getString("streetAddress");
                        }

                        // Street Address 2 is optional
                        String streetAddress2 = "";
                        if (jsonObject.has("streetAddress2")) {
                            streetAddress2 = jsonObject.getString("streetAddress2");
                        }

                        String city = "";
                        if (jsonObject.has("addressCity")) {
                            city = jsonObject.getString("addressCity");
                        }

                        String state = "";
                        if (jsonObject.has("addressState")) {
                            state = jsonObject.getString("addressState");
                        }

                        String zip = "";
                        if (jsonObject.has("addressZIP")) {
                            zip = jsonObject.getString("addressZIP");
                        }

                        // City and state both present give "Austin, TX". With either missing, a
                        // non-blank ZIP such as "73301" is shown instead. With neither, the
                        // placeholder stays and is turned into "Not Available" below. These tests
                        // compare "Loading..." with three dots, while the name and email tests use
                        // two.
                        if(city.trim().length() > 0 && state.trim().length() > 0) {
                            txtLocation.setText(city + ", " + state);
                            lblLocation.setText(city + ", " + state);
                        } else if(zip.trim().length() > 0) {
                            txtLocation.setText(zip);
                            lblLocation.setText(zip);
                        }

                        if (txtLocation.getText().equals("Loading...")) {
                            txtLocation.setText("Not Available");
                        }

                        if (lblLocation.getText().equals("Loading...")) {
                            lblLocation.setText("Not Available");
                        }

                        String userName = "";
                        if (jsonObject.has("username")) {
                            userName = jsonObject.getString("username");
                        }

                        String vendorLat = "0.0";
                        if (jsonObject.has("lat")) {
                            vendorLat = jsonObject.getString("lat");
                        }

                        String vendorLon = "0.0";
                        if (jsonObject.has("lon")) {
                            vendorLon = jsonObject.getString("lon");
                        }

                        String numOfAcceptedBids = "0";
                        if (jsonObject.has("numOfAcceptedBids")) {
                            numOfAcceptedBids = jsonObject.getString("numOfAcceptedBids");
                        }

                        txtAcceptedBids.setText(numOfAcceptedBids);

                        String numOfReviews = "0";
                        if (jsonObject.has("review_count")) {
                            numOfReviews = jsonObject.getString("review_count");
                        }

                        txtNumOfReview.setText(numOfReviews);

                        double avgRating = 0;
                        if (jsonObject.has("rating")) {
                            avgRating = jsonObject.getDouble("rating");
                        }
                        // The reply's rating is halved for the star bar: 7.0 becomes 3.5, and a
                        // missing rating gives 0.
                        Float calculatedRating = Float.valueOf((float) (avgRating / 2.0));
                        topRating.setRating(calculatedRating);

                        JSONArray reviewsAsVendor = null;
                        if (jsonObject.has("reviews_as_vendor")) {
                            reviewsAsVendor = jsonObject.getJSONArray("reviews_as_vendor");
                        }

                        boolean hasReviewsAsVendor = false;
                        if (reviewsAsVendor != null) {
                            for (int i = 0; i < reviewsAsVendor.length(); i++) {
                                AddReviewDetails();
                                JSONObject c = reviewsAsVendor.getJSONObject(i);

                                // Each review first appends a row and then fills row i. "rating"
                                // and "description" are required, so a review missing either
                                // throws JSONException, the catch dismisses pd, and the later
                                // stages never start.
                                double rating = c.getDouble("rating");
                                String description = c.getString("description");

                                View reviewsLayout = parentReviewsLinearLayout.getChildAt(i);
                                TextView lblReviewDescription = (TextView) reviewsLayout.findViewById(R.id.txtDescription);
                                lblReviewDescription.setText(description);
                                RatingBar lblRatingBar = (RatingBar) reviewsLayout.findViewById(R.id.ratingBar);
                                lblRatingBar.setRating((float) rating / 2);

                                hasReviewsAsVendor = true;
                            }
                        }

                        if (hasReviewsAsVendor) {
                            txtReviewsLabelGroup.setVisibility(View.VISIBLE);
                        } else {
                            txtReviewsLabelGroup.setVisibility(View.GONE);
                        }

                        LoadTradeCategoriesAsyncTask loadTradeCategoriesAsyncTask = new LoadTradeCategoriesAsyncTask();
                        // Here TaskCanceler is built before execute. That makes no difference to
                        // pd, because this stage creates no dialog and pd is still the profile
                        // dialog. The "" argument is never read.
                        taskCanceler = new TaskCanceler(loadTradeCategoriesAsyncTask, false, Company_DisplayAdvanced.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        loadTradeCategoriesAsyncTask.execute("");
                    }
                    else if (status.equals("invalid"))
                    {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Invalid Company!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure")) {
                        pd.dismiss();

                        // "noaccess" gets its own message, and any other failure reason gets the
                        // generic one.
                        if (reason.equals("noaccess")) {
                            Toast.makeText(Company_DisplayAdvanced.this,"You are not allowed to get this data!",Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Company_DisplayAdvanced.this," Error getting company data!",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if(flag == 0){
                pd.dismiss();

                Toast.makeText(Company_DisplayAdvanced.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Third stage. It fetches the full trade category table, which does not depend on the user,
     * caches it in SharedPreferences, and then starts LoadUserTradeCategoriesAsyncTask.
     */
    public class LoadTradeCategoriesAsyncTask extends AsyncTask<String, Void, String> {
        String LoadCategories_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadCategories_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_TRADE_CATEGORIES_URL);
        }

        @Override
        protected String doInBackground(String... args) {
            String result= "";

            try {
                URL url = new URL(LoadCategories_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                //SEND JSON
                JSONObject userDataObj = new JSONObject();

                // The request carries an empty "userDataEncrypted", since the category table needs
                // no user ID.
                userDataObj.put("userDataEncrypted", "");

                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.writeBytes(userDataObj.toString());
                outputStream.flush();
                outputStream.close();

                //CONVERT RESPONSE TO STRING
                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //JSON Stringfy Object has extra characters at the begining - Clean it up!
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // After the same wrapper trimming, the text goes through
                // Utils_Main.sbToCleanString. This stage does not decrypt.
                result= Utils_Main.sbToCleanString(sb);

                return result;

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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String status = "";
            String reason = "";

            if(flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }
                    if (jsonObject.has("reason")) {
                        reason = jsonObject.getString("reason");
                    }

                    if(status.equals("success"))
                    {
                        Iterator<String> itr = jsonObject.keys();
                        String key = "";
                        String categoryValue = "";
                        CategoryArrayList= new ArrayList<String>();
                        CategoryHashMap= new HashMap<String, String>();

                        // Every top-level key except "status" is read as a category key with its
                        // name as the value. {"status":"success","3":"Plumbing","7":"Roofing"}
                        // gives the list ["Plumbing","Roofing"] in the order keys() returns and
                        // the map {"3":"Plumbing","7":"Roofing"}. getString turns non-string
                        // values into text.
                        while(itr.hasNext())
                        {
                            key = itr.next();

                            if(!key.equals("status")) {
                                categoryValue = jsonObject.getString(key);
                                CategoryArrayList.add(categoryValue);
                                CategoryHashMap.put(key, categoryValue);
                            }
                        }

                        Gson gsonCStringCategoryArrayList = new Gson();
                        String jsnoCategoryArrayList = gsonCStringCategoryArrayList.toJson(CategoryArrayList);

                        Gson gsonCStringCategoryHashMap = new Gson();
                        String jsonCategoryHashMap = gsonCStringCategoryHashMap.toJson(CategoryHashMap);

                        Calendar cal = Calendar.getInstance();
                        Date date = cal.getTime();
                        // Day, abbreviated month name and four-digit year, using the device's
                        // default locale and time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                        String formattedDate= dateFormat.format(date);

                        //Store the date and categories to SharedPreferences
                        String keyName = "AppData";

                        SharedPreferences sharedpreferences = Company_DisplayAdvanced.this.getSharedPreferences(keyName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("LastLoadedTradeCat", formattedDate);
                        editor.putString("CategoryArrayList", jsnoCategoryArrayList);
                        editor.putString("CategoryHashMap", jsonCategoryHashMap);

                        // commit writes synchronously on the main thread before the next stage
                        // starts, so the date and both category caches are saved together.
                        editor.commit();

                        LoadUserTradeCategoriesAsyncTask loadUserTradeCategoriesAsyncTask = new LoadUserTradeCategoriesAsyncTask();
                        taskCanceler = new TaskCanceler(loadUserTradeCategoriesAsyncTask, false, Company_DisplayAdvanced.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        // The argument is not read, because doInBackground encrypts the strUserID
                        // field itself.
                        loadUserTradeCategoriesAsyncTask.execute(strUserID);
                    }
                    else if (status.equals("invalid"))
                    {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Invalid user!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure")) {
                        pd.dismiss();

                        if (reason.equals("noaccess")) {
                            Toast.makeText(Company_DisplayAdvanced.this,"You can not access this data!",Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Company_DisplayAdvanced.this,"Can not load trade categories!",Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }

            } else if(flag == 0){
                pd.dismiss();

                Toast.makeText(Company_DisplayAdvanced.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Fourth stage. It lists the trade categories and license numbers this user holds as rows in
     * parentLinearLayout, and then starts the insurance stage.
     */
    public class LoadUserTradeCategoriesAsyncTask extends AsyncTask<String,Void,String> {
        String LoadUserCategories_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadUserCategories_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USER_TRADE_CATEGORIES_URL);
        }

        @Override
        protected String doInBackground(String... args) {
            String result = "";

            try {
                URL url = new URL(LoadUserCategories_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                //SEND JSON
                JSONObject userDataObj = new JSONObject();

                // The field is read on the background thread. Its last write happened on the main
                // thread before execute, and AsyncTask orders that before doInBackground.
                String userDataEncrypted = Rijndael.encrypt(strUserID);

                userDataObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.writeBytes(userDataObj.toString());
                outputStream.flush();
                outputStream.close();

                //CONVERT RESPONSE TO STRING
                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //JSON Stringfy Object has extra characters at the begining - Clean it up!
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                result = Utils_Main.sbToCleanString(sb);

                return result;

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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String status = "";

            if(flag == 1) {
                try {
                    boolean hasData = false;
                    JSONObject jsonObject = new JSONObject(result);

                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }

                    if(status.equals("success")) {
                        JSONArray tradeDetails = null;
                        if(jsonObject.has("results"))   {
                            tradeDetails = jsonObject.getJSONArray("results");
                        }

                        if (tradeDetails != null) {
                            for (int i = 0; i < tradeDetails.length(); i++) {
                                AddTradeDetails();

                                JSONObject c = tradeDetails.getJSONObject(i);

                                // "license" and "category" are both required; a missing key
                                // throws, the catch dismisses pd, and the chain stops before
                                // insurance.
                                String license = c.getString("license");
                                String category = c.getString("category");

                                View tradeLayout = parentLinearLayout.getChildAt(i);
                                TextView lblCategory = (TextView) tradeLayout.findViewById(R.id.txtTradeCat);
                                TextView lblLicense = (TextView) tradeLayout.findViewById(R.id.txtLicense);
                                lblCategory.setText(category);
                                lblLicense.setText(license);

                                hasData = true;
                            }
                        }
                        // The label group is shown only when at least one row was added. An empty
                        // or missing "results" hides it, and the chain still goes on to the next
                        // stage.
                        if (hasData) {
                            txtTradeLabelGroup.setVisibility(View.VISIBLE);
                        } else {
                            txtTradeLabelGroup.setVisibility(View.GONE);
                        }


                        LoadUserInsuranceAsyncTask loadUserInsuranceAsyncTask = new LoadUserInsuranceAsyncTask();
                        taskCanceler = new TaskCanceler(loadUserInsuranceAsyncTask, false, Company_DisplayAdvanced.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        loadUserInsuranceAsyncTask.execute(strUserID);
                    }
                    else if (status.equals("invalid"))
                    {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Invalid User!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure")) {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Could not get trade categories!",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }

            } else if(flag == 0){
                pd.dismiss();

                Toast.makeText(Company_DisplayAdvanced.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Fifth stage. It adds the user's insurance records as rows in parentInsuranceLinearLayout,
     * and then starts the qualifications stage.
     */
    public class LoadUserInsuranceAsyncTask extends AsyncTask<String,Void,String> {
        String LoadUserInsurance_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadUserInsurance_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USER_INSURANCE_URL);
        }

        @Override
        protected String doInBackground(String... args) {
            String result = "";

            try {
                URL url = new URL(LoadUserInsurance_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                //SEND JSON
                JSONObject userDataObj = new JSONObject();

                String userDataEncrypted = Rijndael.encrypt(strUserID);

                userDataObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.writeBytes(userDataObj.toString());
                outputStream.flush();
                outputStream.close();

                //CONVERT RESPONSE TO STRING
                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //JSON Stringfy Object has extra characters at the begining - Clean it up!
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                result = Utils_Main.sbToCleanString(sb);

                return result;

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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String status = "";

            if(flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }

                    if(status.equals("success")) {
                        JSONArray insuranceDetails = null;
                        if(jsonObject.has("results"))   {
                            insuranceDetails = jsonObject.getJSONArray("results");
                        }

                        boolean hasData = false;
                        if (insuranceDetails != null) {
                            for (int i = 0; i < insuranceDetails.length(); i++) {
                                AddInsuranceDetails();

                                JSONObject c = insuranceDetails.getJSONObject(i);

                                // All four keys are required, and a record missing one stops the
                                // chain in the catch.
                                String provider = c.getString("provider");
                                String plan = c.getString("plan");
                                String groupName = c.getString("groupName");
                                String groupNumber = c.getString("groupNumber");

                                View insuranceLayout = parentInsuranceLinearLayout.getChildAt(i);
                                TextView lblProviderName = (TextView) insuranceLayout.findViewById(R.id.txtProviderName);
                                TextView lblPlan = (TextView) insuranceLayout.findViewById(R.id.txtPlan);
                                TextView lblGroupName = (TextView) insuranceLayout.findViewById(R.id.txtGroupName);
                                TextView lblGroupNumber = (TextView) insuranceLayout.findViewById(R.id.txtGroupNumber);
                                lblProviderName.setText(provider);
                                lblPlan.setText(plan);
                                lblGroupName.setText(groupName);
                                lblGroupNumber.setText(groupNumber);

                                hasData = true;
                            }
                        }

                        if (hasData) {
                            txtInsuranceLabelGroup.setVisibility(View.VISIBLE);
                        } else {
                            txtInsuranceLabelGroup.setVisibility(View.GONE);
                        }


                        LoadUserQualificationsAsyncTask loadUserQualificationsAsyncTask = new LoadUserQualificationsAsyncTask();
                        taskCanceler = new TaskCanceler(loadUserQualificationsAsyncTask, false, Company_DisplayAdvanced.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        loadUserQualificationsAsyncTask.execute(strUserID);
                    }
                    else if (status.equals("invalid"))
                    {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Invalid User!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure")) {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Could not get insurance!",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }

            } else if(flag == 0){
                pd.dismiss();

                Toast.makeText(Company_DisplayAdvanced.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Last stage of the chain. It adds qualification records as rows in
     * parentQualificationLinearLayout. These come from their own endpoint, separate from the
     * "qualifications" array that LoadProfileAsyncTask put into the folding list.
     */
    public class LoadUserQualificationsAsyncTask extends AsyncTask<String,Void,String> {
        String LoadUserQualifications_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadUserQualifications_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USER_QUALIFICATIONS_URL);
        }

        @Override
        protected String doInBackground(String... args) {
            String result = "";

            try {
                URL url = new URL(LoadUserQualifications_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                //SEND JSON
                JSONObject userDataObj = new JSONObject();

                String userDataEncrypted = Rijndael.encrypt(strUserID);

                userDataObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.writeBytes(userDataObj.toString());
                outputStream.flush();
                outputStream.close();

                //CONVERT RESPONSE TO STRING
                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //JSON Stringfy Object has extra characters at the begining - Clean it up!
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                result = Utils_Main.sbToCleanString(sb);

                return result;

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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String status = "";

            if(flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }

                    if(status.equals("success")) {
                        JSONArray qualificationDetails = null;
                        if(jsonObject.has("results"))   {
                            qualificationDetails = jsonObject.getJSONArray("results");
                        }

                        boolean hasData = false;
                        if (qualificationDetails != null) {
                            for (int i = 0; i < qualificationDetails.length(); i++) {
                                AddQualificationDetails();

                                JSONObject c = qualificationDetails.getJSONObject(i);

                                // All five keys are required. Here the type is shown as raw text,
                                // unlike the enum mapping LoadProfileAsyncTask applies.
                                String type = c.getString("type");
                                String issuer = c.getString("issuer");
                                String limit = c.getString("limit");
                                String description = c.getString("description");
                                String expirationDate = c.getString("expirationDate");

                                View qualificationLayout = parentQualificationLinearLayout.getChildAt(i);
                                TextView lblType = (TextView) qualificationLayout.findViewById(R.id.txtType);
                                TextView lblIssuer = (TextView) qualificationLayout.findViewById(R.id.txtIssuer);
                                TextView lblLimit = (TextView) qualificationLayout.findViewById(R.id.txtLimit);
                                TextView lblExpirationDate = (TextView) qualificationLayout.findViewById(R.id.txtExpirationDate);
                                TextView lblDescription = (TextView) qualificationLayout.findViewById(R.id.txtDescription);
                                lblType.setText(type);
                                lblIssuer.setText(issuer);
                                lblLimit.setText(limit);
                                lblExpirationDate.setText(expirationDate);
                                lblDescription.setText(description);

                                hasData = true;
                            }
                        }

                        if (hasData) {
                            txtQualificationsLabelGroup.setVisibility(View.VISIBLE);
                        } else {
                            txtQualificationsLabelGroup.setVisibility(View.GONE);
                        }

                        // This is the end of the loading chain and the only success path that
                        // dismisses pd. The feed then loads on its own.
                        pd.dismiss();
                        // The feed task gets no dialog and no TaskCanceler, so the screen is
                        // usable while it runs.
                        new LoadFeedAsyncTask().execute(strUserID);
                    }
                    else if (status.equals("invalid"))
                    {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Invalid User!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure")) {
                        pd.dismiss();

                        Toast.makeText(Company_DisplayAdvanced.this," Could not get qualifications!",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }

            } else if(flag == 0){
                pd.dismiss();

                Toast.makeText(Company_DisplayAdvanced.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Accept-bid request that takes seven arguments in order: bid ID, post ID, bidder Firebase ID,
     * bidder name, bidder ID, poster Firebase ID, poster ID. A successful reply starts
     * Post_Description's GetVendorIDAsyncTask. acceptBidAction in this class runs
     * Company_Display's task of the same name rather than this one.
     */
    public class AcceptPostRequestsAsyncTask extends AsyncTask<String, Void, String[]> {
        String POST_BID_ACCEPT_URL;
        int flag = 1;
        Context context;

        public AcceptPostRequestsAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            POST_BID_ACCEPT_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_POST_BID_ACCEPT_URL);

            // The dialog is built on the given context but stored in the outer pd field.
            pd = new ProgressDialog(context);
            pd.setMessage("Accepting Bid... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String[] doInBackground(String... args) {
            String result = "";

            try {
                String bidID = args[0];
                String postID = args[1];
                String bidderFirebaseID = args[2];
                String bidderName = args[3];
                String bidderID = args[4];
                String posterFirebaseID = args[5];
                String posterID = args[6];

                URL url = new URL(POST_BID_ACCEPT_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                //SEND JSON
                JSONObject userDataObj = new JSONObject();

                // Five of the seven arguments are joined with "|" in this order and encrypted as
                // one string: bid ID, post ID, bidder ID, poster Firebase ID, bidder Firebase ID.
                // The bidder name and poster ID are not sent and only travel on in the returned
                // array.
                String requestData = bidID + "|" + postID + "|" + bidderID + "|" + posterFirebaseID + "|" + bidderFirebaseID;
                requestData = Rijndael.encrypt(requestData);

                userDataObj.put("userDataEncrypted", requestData);

                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.writeBytes(userDataObj.toString());
                outputStream.flush();
                outputStream.close();

                //CONVERT RESPONSE TO STRING
                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //JSON Stringfy Object has extra characters at the begining - Clean it up!
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                result= Utils_Main.sbToCleanString(sb);

                // Array layout read by onPostExecute: 0 reply, 1 bidder Firebase ID, 2 bidder
                // name, 3 post ID, 4 bidder ID, 5 poster ID.
                String[] returnArray = {result, bidderFirebaseID, bidderName, postID, bidderID, posterID};
                return returnArray;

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

        @Override
        protected void onPostExecute(String[] resultArray) {
            super.onPostExecute(resultArray);
            // pd is dismissed before the reply is examined, so the dialog closes on every outcome.
            // The later requests in this flow show no dialog.
            pd.dismiss();
            String status = "";

            if(flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(resultArray[0]);
                    // getString throws when "status" is missing, and the catch only logs it, so
                    // the user sees no message in that case.
                    status = jsonObject.getString("status");

                    if(status.equals("success")) {
                        Post_Description postDescriptionObj = new Post_Description();
                        Post_Description.GetVendorIDAsyncTask getVendorIDAsyncTask = postDescriptionObj.new GetVendorIDAsyncTask(context);
                        // Indexes 4, 3, 1, 2, 5 give bidder ID, post ID, bidder Firebase ID,
                        // bidder name, poster ID. That is the order this class's own
                        // GetVendorIDAsyncTask reads, but the task run here is Post_Description's.
                        getVendorIDAsyncTask.execute(resultArray[4], resultArray[3], resultArray[1], resultArray[2], resultArray[5]);
                    }
                    else if(status.equals("failure")) {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }

            } else if(flag == 0){
                Toast.makeText(context, R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Looks up the bidder's vendor ID and sends only the encrypted bidder ID. The other arguments
     * pass through untouched to the next step.
     */
    public class GetVendorIDAsyncTask extends AsyncTask<String,Void,String[]> {
        String GET_VENDOR_ID_URL;
        int flag = 1;
        Context context;

        public GetVendorIDAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GET_VENDOR_ID_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_GET_VENDOR_ID_URL);
        }

        @Override
        protected String[] doInBackground(String... args) {
            String result = "";

            try {
                String bidderID = args[0];
                String postID = args[1];
                String bidderFirebaseID = args[2];
                String bidderName = args[3];
                String posterID = args[4];

                URL url = new URL(GET_VENDOR_ID_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                //SEND JSON
                JSONObject userDataObj = new JSONObject();

                String requestData = bidderID;
                requestData = Rijndael.encrypt(requestData);

                userDataObj.put("userDataEncrypted", requestData);

                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.writeBytes(userDataObj.toString());
                outputStream.flush();
                outputStream.close();

                //CONVERT RESPONSE TO STRING
                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //JSON Stringfy Object has extra characters at the begining - Clean it up!
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                result= Utils_Main.sbToCleanString(sb);

                // Array layout: 0 reply, 1 bidder Firebase ID, 2 bidder name, 3 post ID, 4 poster
                // ID, 5 bidder ID. This differs from AcceptPostRequestsAsyncTask's layout, so
                // indexes cannot be copied between the two.
                String[] returnArray = {result, bidderFirebaseID, bidderName, postID, posterID, bidderID};
                return returnArray;

            } catch (MalformedURLException e) {
                // The toast goes through runOnUiThread because doInBackground runs off the main
                // thread. flag 0 then makes onPostExecute show the no-internet toast as well, so a
                // failure here shows two toasts.
                runOnUiThread(() -> Toast.makeText(Company_DisplayAdvanced.this , "Error Accepting Bid!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                runOnUiThread(() -> Toast.makeText(Company_DisplayAdvanced.this , "Error Accepting Bid!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                runOnUiThread(() -> Toast.makeText(Company_DisplayAdvanced.this , "Error Accepting Bid!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(Company_DisplayAdvanced.this , "Error Accepting Bid!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] resultArray) {
            super.onPostExecute(resultArray);
            String status = "";

            if(flag == 1) {
                String bidderVendorID = "";

                try {
                    JSONObject jsonObj = new JSONObject(resultArray[0]);
                    status = jsonObj.getString("status");

                    if(status.equals("success")) {
                        bidderVendorID = jsonObj.getString("vendorID");

                        // An empty vendorID ends the flow with no message. After the vendor ID
                        // come indexes 3, 1, 2, 4, 5: post ID, bidder Firebase ID, bidder name,
                        // poster ID, bidder ID. That matches this class's
                        // UpdateCustomerSharingAsyncTask, while the task run is
                        // Post_Description's.
                        if(bidderVendorID.length() > 0) {
                            Post_Description postDescriptionObj = new Post_Description();
                            Post_Description.UpdateCustomerSharingAsyncTask updateCustomerSharingAsyncTask = postDescriptionObj.new UpdateCustomerSharingAsyncTask(context);
                            updateCustomerSharingAsyncTask.execute(bidderVendorID, resultArray[3], resultArray[1], resultArray[2], resultArray[4], resultArray[5]);
                        }
                    }
                    else if(status.equals("failure")) {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }

            } else if(flag == 0){
                Toast.makeText(context, R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Last step of the accept flow. It sends the poster ID and vendor ID to the sharing-update
     * endpoint and, on success, opens the chat with the bidder.
     */
    public class UpdateCustomerSharingAsyncTask extends AsyncTask<String,Void,String[]> {
        String UPDATE_CUSTOMER_SHARING_URL;
        int flag = 1;
        Context context;

        public UpdateCustomerSharingAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UPDATE_CUSTOMER_SHARING_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_UPDATE_CUSTOMER_SHARING_URL);
        }

        @Override
        protected String[] doInBackground(String... args) {
            String result = "";

            try {
                String bidderVendorID = args[0];
                String postID = args[1];
                String bidderFirebaseID = args[2];
                String bidderName = args[3];
                String posterID = args[4];
                String bidderID = args[5];

                URL url = new URL(UPDATE_CUSTOMER_SHARING_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                //SEND JSON
                JSONObject userDataObj = new JSONObject();

                // The poster ID and vendor ID are followed by the fixed text "1|1|1", and the
                // whole string is encrypted as one value.
                String requestData = posterID + "|" + bidderVendorID + "|" + "1|1|1";
                requestData = Rijndael.encrypt(requestData);

                userDataObj.put("userDataEncrypted", requestData);

                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.writeBytes(userDataObj.toString());
                outputStream.flush();
                outputStream.close();

                //CONVERT RESPONSE TO STRING
                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //JSON Stringfy Object has extra characters at the begining - Clean it up!
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                result= Utils_Main.sbToCleanString(sb);

                // Array layout: 0 reply, 1 bidder Firebase ID, 2 bidder name, 3 post ID, 4 bidder
                // ID. The poster ID is not carried any further.
                String[] returnArray = {result, bidderFirebaseID, bidderName, postID, bidderID};
                return returnArray;

            } catch (MalformedURLException e) {
                runOnUiThread(() -> Toast.makeText(Company_DisplayAdvanced.this , "Error Accepting Bid!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                runOnUiThread(() -> Toast.makeText(Company_DisplayAdvanced.this , "Error Accepting Bid!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                runOnUiThread(() -> Toast.makeText(Company_DisplayAdvanced.this , "Error Accepting Bid!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(Company_DisplayAdvanced.this , "Error Accepting Bid!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] resultArray) {
            super.onPostExecute(resultArray);
            String status = "";

            if(flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(resultArray[0]);
                    status = jsonObject.getString("status");

                    if (status.equals("success")) {

                        Toast.makeText(context, "Bid Accepted!", Toast.LENGTH_SHORT).show();

                        Intent messageIntent = new Intent(context, Message_Chat_Activity.class);

                        // With Utils_Main.USE_FIREBASE the chat is keyed by the bidder's Firebase
                        // ID and named with the bidder name when that is not empty. Otherwise
                        // user_id is the bidder ID and user_name gets resultArray[1], the bidder
                        // Firebase ID. Both extra flags are passed as "YES".
                        if (Utils_Main.USE_FIREBASE) {
                            messageIntent.putExtra("user_id", resultArray[1]);
                            if(resultArray[2].length() > 0) {
                                messageIntent.putExtra("user_name", resultArray[2]);
                            }
                        } else {
                            messageIntent.putExtra("user_id", resultArray[4]);
                            messageIntent.putExtra("user_name", resultArray[1]);
                        }

                        messageIntent.putExtra("post_id", resultArray[3]);
                        messageIntent.putExtra("create_all_chats_node", "YES");
                        messageIntent.putExtra("back_button_goes_home", "YES");
                        context.startActivity(messageIntent);

                    } else if (status.equals("failure")) {
                        Toast.makeText(context, "Failed to Accept Bid!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Failed to Accept Bid!", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }

            } else if(flag == 0){
                Toast.makeText(context, R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Two-column grid with 5dp spacing that includes the outer edges, bound to feedList. The
     * RecyclerView is looked up inside feedContainer.
     */
    private void initFeed() {
        recyclerViewFeed = (RecyclerView) feedContainer.findViewById(R.id.recyclerViewFeed);
        feedAdapter = new Company_DisplayAdvanced_Feed_Adapter(this, feedList);
        recyclerViewFeed.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerViewFeed.addItemDecoration(new GridSpacingItemDecoration(2, (int) Utils_Main.dpToPx(this, 5), true));
        recyclerViewFeed.setAdapter(feedAdapter);
    }

    /**
     * The company's jobs (the posts whose accepted bid is the company's), shown on the Feed tab.
     */
    public class LoadFeedAsyncTask extends AsyncTask<String,Void,String> {
        String LoadFeed_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadFeed_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_COMPANY_FEED_URL);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Utils_Network.callServer gets the URL and the encrypted user ID. Any exception
                // sets flag to 0, and onPostExecute then shows the no-internet toast.
                return Utils_Network.callServer(LoadFeed_URL, Rijndael.encrypt(args[0]));
            } catch (Exception e) {
                Log.d(TAG, "CATCH", e);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (flag == 0) {
                Toast.makeText(Company_DisplayAdvanced.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A status other than "success" returns quietly and keeps the previous feed. A
                // missing "status" throws and is only logged.
                if (!jsonObject.getString("status").equals("success")) return;
                JSONArray jobs = jsonObject.getJSONArray("results");
                // Clearing before refilling keeps repeated loads from piling up duplicates. Every
                // field read below is required, so one incomplete job throws and ends the refill
                // before the adapter is notified.
                feedList.clear();
                for (int i = 0; i < jobs.length(); i++) {
                    JSONObject c = jobs.getJSONObject(i);
                    Company_DisplayAdvanced_Feed_Class feed = new Company_DisplayAdvanced_Feed_Class(c.getString("posterReviewText"),
                            (float) c.getDouble("posterReview"), "", c.getString("photo"), "", c.getString("city"),
                            c.getString("state"), c.getString("category"), c.getString("title"), c.getInt("numOfBids"),
                            (float) c.getDouble("estimate"), null);
                    // The post ID is set after construction because the constructor has no slot
                    // for it.
                    feed.postID = c.getString("postID");
                    feedList.add(feed);
                }
                feedAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives each grid item offsets so that every column ends up the same width while the gaps stay
     * equal.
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
            // The column comes from the adapter position: position 5 with 2 columns is column 1.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spanCount 2 and spacing 10px, column 0 gets left 10 and right 5, and column
                // 1 gets left 5 and right 10. Neighbours share 5 + 5 = 10px, the same as each
                // outer edge. The first row also gets 10px on top, and every item gets 10px below.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, column 0 gets left 0 and right 5, and column 1 gets left 5 and
                // right 0. The outer edges get nothing, the gap between columns is 10px, and top
                // spacing starts only from the second row.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

}

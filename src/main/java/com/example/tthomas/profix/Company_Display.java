/*
 * Shows one company's contact details, rating, reviews, trade categories, insurance and
 * qualifications, lets the viewer email, call or text the company, and lets a post owner accept
 * that company's bid. onCreate reads the launching Intent's extras and the "AppData" preferences,
 * then either resolves a Firebase ID to a user ID with GetUserIdAsyncTask or goes straight to
 * LoadProfileAsyncTask. On success each loader starts the next one: profile, all trade categories,
 * the company's trades, its insurance, then its qualifications. The shared progress dialog pd
 * stays up until the last step or the first failure dismisses it. Each request posts one JSON
 * field, userDataEncrypted, and any exception sets flag to 0, which makes onPostExecute show the
 * no-internet toast. Accepting a bid posts to the accept endpoint and then hands the results to
 * Post_Description's GetVendorIDAsyncTask.
 */
package com.example.tthomas.profix;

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
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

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
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold the Intent extras and screen state that the inner tasks read and write
 * directly. GetUserIdAsyncTask and MarkAsContactedAsyncTask replace strUserID whenever a response
 * carries userID, and the trade, insurance and qualification loaders read that field itself when
 * they run.
 */
public class Company_Display extends AppCompatActivity {

    //Variables
    private final String TAG = this.getClass().getName();
    private ImageView addPostImage;
    private TextView addPostText;
    private ImageView placeBidImage;
    private TextView placeBidText;
    TextView txtAcceptedBids;
    TextView txtEmailAddress;
    TextView txtPhoneNumber;
    TextView txtCellNumber;
    TextView titleText;
    /**
     * Shown only when a non-blank bid_id extra arrives and hidden when bid_id is present but
     * blank. Without any bid_id extra the layout's own visibility stands.
     */
    Button btnAcceptBid;
    /**
     * btnMarkAsCompleted and btnFindWork, together with cellRow, are shown or hidden only after
     * the profile response arrives, depending on viewAsAdmin.
     */
    Button btnMarkAsCompleted;
    Button btnFindWork;
    /**
     * email, phone and companyName start from Intent extras. onCreate rewrites phone to the
     * (###)-###-#### form, the profile response may replace it again, and openSMS strips it back
     * to digits.
     */
    String email = "";
    String phone = "";
    /**
     * The "Company Details" default doubles as the marker that no company name was given.
     * openEmail compares against it when it builds a subject.
     */
    String companyName = "Company Details";
    String postID = "";
    /**
     * bidderID and strUserID are both read from the "user_id" extra. bidderID goes into the
     * accept-bid request, while strUserID names the profile that is loaded and shown.
     */
    String bidderID = "";
    String bidID = "";
    String bidderFirebaseID = "";
    String bidderName = "";
    String posterID = "";
    String strUserID;
    /**
     * The signed-in user's ID from the "UserID" preference. It is sent as the first field of the
     * mark-as-contacted request.
     */
    String viewerUserID = "";
    RatingBar ratingBarBidder;
    TextView txtNumOfReview;
    /**
     * Set by the global layout listener registered in onCreate. It is true while the visible
     * window is more than 15% shorter than the root view.
     */
    Boolean keyboardIsOpen = false;
    LinearLayout cellRow;
    LinearLayout phoneRow;
    LinearLayout txtTradeLabelGroup;
    LinearLayout txtInsuranceLabelGroup;
    LinearLayout txtQualificationsLabelGroup;
    LinearLayout txtReviewsLabelGroup;
    /**
     * Holds the TaskCanceler for the most recently started request. Each new request overwrites
     * it, so this field refers only to the latest one.
     */
    private TaskCanceler taskCanceler;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it is bound to the main looper and every delayed TaskCanceler runs there.
     */
    private Handler handler = new Handler();
    //Admin Visibility
    Boolean viewAsAdmin = false;
    /**
     * adminSearchTradeCatCode and adminSearchTradeCatDesc come from extras and are forwarded by
     * btnFindWorkAsFixer. The description also fills one trade row when the company lists no
     * trades.
     */
    int adminSearchTradeCatCode = 0;
    String adminSearchTradeCatDesc = "";
    //Job Categories
    ArrayList<String> CategoryArrayList = new ArrayList<String>();
    /**
     * Filled by LoadTradeCategoriesAsyncTask from every non-"status" entry of the category
     * response and then stored as JSON in preferences. The map keeps the response key for each
     * name.
     */
    HashMap<String, String> CategoryHashMap = new HashMap<String, String>();
    //message notification dot
    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    //My own Post
    String isCustomer;
    //Make Bid
    String isVendor;
    //DEFAULT
    public static final String DEFAULT1="N/A";
    //PD
    ProgressDialog pd;
    //Bid Action
    Context context;
    //TABS FUNCTIONALITY
    String post_title;
    /**
     * Pre-fills the email body and the SMS text.
     */
    String sharingTemplateText = "";
    /**
     * When this is "email", "call" or "sms", the screen opens that channel by itself once the
     * profile has loaded. Any other value opens nothing.
     */
    String selectedMessageMethod = "";

    @Override
    public void onStop() {
        // Unregistering here balances the register in onStart, so unseen-message events reach this
        // screen only while it is started. EventBus throws if the same subscriber is registered
        // twice without an unregister in between.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registering in onStart rather than onCreate means a screen that comes back after onStop
        // registers again.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Called every time the number of unseen chat messages changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        // ThreadMode.MAIN delivers the event on the main thread, which the badge views require.
        // The count is trimmed so " 3 " parses like "3". It is then both shown and stored, so the
        // next screen's onCreate can draw it before any event arrives.
        String numOfUnseenMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(numOfUnseenMessages);
        storeNumOfUnseenMessages(numOfUnseenMessages);
    }

    //Store number of unread chat messages
    public void storeNumOfUnseenMessages(String numOfUnseenMessages) {
        // Writes to the same "AppData" file and key that onCreate reads. commit() returns only
        // after the write to storage has finished.
        SharedPreferences APP_Preferences = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor APP_Editor = APP_Preferences.edit();
        APP_Editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        APP_Editor.commit();
    }

    //Update number of unread chat messages
    public void setMessagesNotification(String numOfMessages) {
        // NUMBER ICON - check for messages
        if (numOfMessages.length() > 0 && !numOfMessages.equals("0") && !numOfMessages.equals(DEFAULT1)) {

            // Any value other than empty, "0" or DEFAULT1 shows the badge. The text is then parsed
            // with Integer.valueOf, so it must be a plain integer or a NumberFormatException
            // reaches the caller.
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            int intNumOfMessages = Integer.valueOf(numOfMessages);

            // Three size bands keep the count inside the dot. One digit gets 9dip text with a
            // 4.5dp left margin, two digits get 7dip, and three or more get 6dip, each with its
            // own margins. For example "7" uses the first band, "42" the second and "1234" the
            // last.
            if (intNumOfMessages < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfMessages);
            } else if (intNumOfMessages < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfMessages);
            } else {
                // Counts above 999 are displayed as "999", so 1234 shows as "999". Only the local
                // text changes; the value stored by storeNumOfUnseenMessages keeps the real
                // number.
                if (intNumOfMessages > 999) {
                    numOfMessages = "999";
                }

                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfMessages);
            }
        } else {
            imgMessageNotificationText.setText("");
            // INVISIBLE rather than GONE keeps the badge's space in the layout, so neighbouring
            // views do not shift when the count drops to zero.
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads user_id and post_title from the Intent the activity was started with. When an
        // extra is absent, the field keeps whatever onCreate or a task set.
        if(getIntent().hasExtra("user_id")) {
            strUserID = getIntent().getStringExtra("user_id");
        }

        if(getIntent().hasExtra("post_title")) {
            post_title = getIntent().getStringExtra("post_title");
        }

        if(getIntent().hasExtra("bidder_id")) { }

        if(getIntent().hasExtra("post_id")) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_details);

        context = this;

        // Looked up this early because the bid_id check below sets its visibility.
        btnAcceptBid = (Button)findViewById(R.id.btnAcceptBid);

        // Each extra is read only when present, so a missing one keeps the field's initial value,
        // such as "" for email or "Company Details" for companyName.
        if(getIntent().hasExtra("email")) {
            email = getIntent().getStringExtra("email");
        }
        if(getIntent().hasExtra("phone")) {
            phone = getIntent().getStringExtra("phone");
        }
        if(getIntent().hasExtra("companyName")) {
            companyName = getIntent().getStringExtra("companyName");
        }

        //BEGIN Accepting A Bid - Getting Post and Bid Data
        if(getIntent().hasExtra("post_id")) {
            postID = getIntent().getStringExtra("post_id");
        }
        if(getIntent().hasExtra("user_id")) {
            bidderID = getIntent().getStringExtra("user_id");
        }
        if(getIntent().hasExtra("bid_id")) {
            bidID = getIntent().getStringExtra("bid_id");
            if(bidID != null && bidID.trim().length() > 0) {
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
        //END Accepting A Bid - Getting Post and Bid Data

        //TABS FUNCTIONALITY
        if(getIntent().hasExtra("selectedMessageMethod")) {
            selectedMessageMethod = getIntent().getStringExtra("selectedMessageMethod");
        }
        if(getIntent().hasExtra("sharingTemplateText")) {
            sharingTemplateText = getIntent().getStringExtra("sharingTemplateText");
        }
        //TABS FUNCTIONALITY

        //message notification dot
        imgMessageNotificationText = (TextView)findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView)findViewById(R.id.imgMessageNotification);

        //ratings
        ratingBarBidder = (RatingBar)findViewById(R.id.ratingBarBidder);
        txtNumOfReview = (TextView)findViewById(R.id.txtNumOfReview);

        // NUMBER ICON - get number of unread messages
        //Storage for key-value pairs
        SharedPreferences APP_Preferences = getSharedPreferences("AppData", MODE_PRIVATE);
        // Draws the badge from the last stored count right away, before any EventBus event. A
        // missing key yields "", which hides the badge.
        if(APP_Preferences.getString("NumOfUnreadMessages","") != null){
            String numOfUnreadMessages = APP_Preferences.getString("NumOfUnreadMessages","");
            setMessagesNotification(numOfUnreadMessages);
        }

        //Check if signed in user is a vendor
        isCustomer = APP_Preferences.getString("IsCustomer", "");
        isVendor = APP_Preferences.getString("IsVendor", "");
        // The two "YES" flags choose the bottom bar labels. Customer-only users see "MY POSTS" in
        // the post slot, vendor-only users see "MY BIDS" in the bid slot, and users with both
        // flags or neither keep the layout's labels.
        if (isCustomer.equals("YES") && isVendor.equals("YES")) {
            //do nothing
        } else if (isCustomer.equals("YES")) {
            //my own post
            this.addPostImage = (ImageView) findViewById(R.id.imageView16);
            this.addPostImage.setImageResource(R.drawable.img_dashboard_post);
            this.addPostText = (TextView) findViewById(R.id.textView16);
            this.addPostText.setText("MY POSTS");
        } else if (isVendor.equals("YES")) {
            //make bid
            this.placeBidImage = (ImageView)findViewById(R.id.imageView15);
            this.placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
            this.placeBidText = (TextView)findViewById(R.id.textView15);
            this.placeBidText.setText("MY BIDS");
        }

        //Get logged in user id
        viewerUserID = APP_Preferences.getString("UserID", "");

        //View as Admin
        if(getIntent().hasExtra("viewAsAdmin")) {
            // The admin extras only affect which rows and buttons the profile step shows and what
            // btnFindWorkAsFixer forwards. Without them the defaults false, 0 and "" apply.
            viewAsAdmin = getIntent().getBooleanExtra("viewAsAdmin", false);
        }
        if(getIntent().hasExtra("adminSearchTradeCatCode")) {
            adminSearchTradeCatCode = getIntent().getIntExtra("adminSearchTradeCatCode", 0);
        }
        if(getIntent().hasExtra("adminSearchTradeCatDesc")) {
            adminSearchTradeCatDesc = getIntent().getStringExtra("adminSearchTradeCatDesc");
        }

        // These rows and label groups are shown or hidden only after the responses arrive, so
        // their layout visibility is what appears while loading.
        cellRow = (LinearLayout)findViewById(R.id.cellRow);
        phoneRow = (LinearLayout)findViewById(R.id.phoneRow);
        txtTradeLabelGroup = (LinearLayout)findViewById(R.id.txtTradeLabelGroup);
        txtInsuranceLabelGroup = (LinearLayout)findViewById(R.id.txtInsuranceLabelGroup);
        txtQualificationsLabelGroup = (LinearLayout)findViewById(R.id.txtQualificationsLabelGroup);
        txtReviewsLabelGroup = (LinearLayout)findViewById(R.id.txtReviewsLabelGroup);

        txtAcceptedBids = (TextView)findViewById(R.id.txtAcceptedBids);
        btnMarkAsCompleted = (Button)findViewById(R.id.btnMarkAsCompleted);
        btnFindWork = (Button)findViewById(R.id.btnFindWork);

        // Tracks whether the soft keyboard is open
        View activityRootView = findViewById(android.R.id.content);
        // The listener runs after every layout pass of the content view, so keyboardIsOpen follows
        // the keyboard as it opens and closes.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        //r will be populated with the coordinates of your view that area still visible.
                        findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);

                        // getWindowVisibleDisplayFrame gives the part of the window not covered by
                        // system UI such as the soft keyboard. Its bottom subtracted from the root
                        // height is the covered strip at the bottom.
                        int heightDiff = findViewById(android.R.id.content).getRootView().getHeight() - r.bottom;
                        // Worked example: a root height of 2000 px and a visible bottom of 1200 px
                        // give heightDiff 800, which is above 0.15 × 2000 = 300, so the keyboard
                        // counts as open. A 100 px strip for a navigation bar stays below the
                        // threshold.
                        if (heightDiff > findViewById(android.R.id.content).getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keyboard
                            keyboardIsOpen = true;
                        } else {
                            keyboardIsOpen = false;
                        }
                    }
                }
        );

        txtEmailAddress = (TextView)findViewById(R.id.txtEmailAddress);
        txtPhoneNumber = (TextView)findViewById(R.id.txtPhoneNumber);
        txtCellNumber = (TextView)findViewById(R.id.txtCellNumber);
        titleText = (TextView)findViewById(R.id.titleText);

        //Clean Phone Numbers
        String cleanPhone = phone.replaceAll("[^\\d.]", "");
        // Digits and dots are kept and everything else is dropped. A result longer than ten
        // characters loses its first character, so "+1 555 123 4567" becomes "15551234567" and
        // then "5551234567".
        if(cleanPhone.length() > 10) cleanPhone = cleanPhone.substring(1);
        phone = cleanPhone;
        // Format to (###)-###-####
        phone = String.valueOf(phone).replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1)-$2-$3");

        // After the replaceFirst above, "5551234567" reads "(555)-123-4567". Fewer than seven
        // digits do not match the pattern and stay unchanged. The same text goes into both the
        // phone and the cell rows.
        txtEmailAddress.setText(email);
        txtPhoneNumber.setText(phone);
        txtCellNumber.setText(phone);
        titleText.setText(companyName);

        // These four containers get one inflated row per list entry. The loaders read each row
        // back with getChildAt(i), so every container must start empty.
        parentLinearLayout = (LinearLayout)findViewById(R.id.parent_linear_layout);
        parentInsuranceLinearLayout = (LinearLayout)findViewById(R.id.parent_insurance_linear_layout);
        parentQualificationLinearLayout = (LinearLayout)findViewById(R.id.parent_qualification_linear_layout);
        parentReviewsLinearLayout = (LinearLayout)findViewById(R.id.parent_reviews_linear_layout);

        // Stays "" unless the extra is given, so the trim() check below has a string to work on.
        String firebaseID = "";
        if(getIntent().hasExtra("firebaseID")) {
            firebaseID = getIntent().getStringExtra("firebaseID");
        }

        // strUserID is set to "" when the extra is missing, so the length checks and the profile
        // request receive a string rather than null.
        if(getIntent().hasExtra("user_id")) {
            strUserID = getIntent().getStringExtra("user_id");
        } else {
            strUserID = "";
        }

        if(getIntent().hasExtra("post_title")) {
            post_title = getIntent().getStringExtra("post_title");
        } else {
            post_title = "";
        }

        //If using firebase IDs, then get user id based on firebase id
        if(firebaseID.trim().length() > 0 && strUserID.trim().length() == 0) {
            // The ID is resolved first only when a Firebase ID is given and no user ID is;
            // GetUserIdAsyncTask then starts the profile load itself. In every other case the
            // profile loads directly, even with an empty strUserID.
            GetUserIdAsyncTask getUserIdAsyncTask = new GetUserIdAsyncTask();
            getUserIdAsyncTask.execute(firebaseID);
            // execute() runs onPreExecute synchronously on this thread, so when the TaskCanceler
            // is built here pd already refers to the dialog the task just showed. Building it
            // before execute would hand over the earlier or null pd.
            taskCanceler = new TaskCanceler(getUserIdAsyncTask, false, Company_Display.this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }
        else {
            //Load the user's profile
            LoadProfileAsyncTask loadProfileAsyncTask = new LoadProfileAsyncTask();
            // Same order as above: execute first, so that LoadProfileAsyncTask's new dialog is in
            // pd when the TaskCanceler takes it.
            loadProfileAsyncTask.execute(strUserID);
            taskCanceler = new TaskCanceler(loadProfileAsyncTask, false, Company_Display.this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }
    }

    public void openEmail(View v) {
        // The View argument is never read, so LoadProfileAsyncTask can call this with null.
        // Nothing happens while the email row is empty.
        if(txtEmailAddress.getText().toString() != null && txtEmailAddress.getText().toString().length() > 0) {

            //Email Subject
            String emailSubject = "";
            // A non-empty post title becomes the subject. Otherwise, and only when template text
            // exists, a "Bid Opportunity ... Please Quote" subject is built that names the company
            // unless companyName is still the default or empty. With neither, the subject is "".
            // Example: no title, a template, and companyName "Example Roofing" give a subject that
            // names Example Roofing.
            if(post_title.length() > 0) {
                emailSubject = post_title;
            } else if (sharingTemplateText.trim().length() > 0) {
                if (!companyName.equals("Company Details") && !companyName.equals("")) {
                    emailSubject = "Pro-Fix Bid Opportunity For " + companyName + " - Please Quote";
                } else {
                    emailSubject = "Pro-Fix Bid Opportunity" + " - Please Quote";
                }
            }

            /* Create the Intent */
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            /* Fill it with Data */
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL expects a String array, hence the one-element array. The chooser lists
            // apps that accept ACTION_SEND with text/plain.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{txtEmailAddress.getText().toString()});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingTemplateText);
            /* Send it off to the Activity-Chooser */
            startActivity(Intent.createChooser(emailIntent, ""));
        }
    }

    public void openPhone(View v) {
        if(txtPhoneNumber.getText().toString() != null && txtPhoneNumber.getText().toString().length() > 0) {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no call
            // permission. The formatted text, such as "(555)-123-4567", is appended to "tel:" as
            // it is.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + txtPhoneNumber.getText().toString()));
            startActivity(callIntent);
        }
    }

    public void backButton(View view) {
        // When this screen is the only one in its task, the dashboard is started first so that
        // leaving does not close the app. Otherwise finishing returns to the previous screen.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Add Trade Category Layout
     */
    private LinearLayout parentLinearLayout;
    private void AddTradeDetails(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the parent but attachToRoot false gives the row the parent's LayoutParams
        // type without adding it. addView at getChildCount() then appends it, so the n-th call
        // creates child n-1.
        View rowView = inflater.inflate(R.layout.layout_trade_row_display, parentLinearLayout, false);
        parentLinearLayout.addView(rowView, parentLinearLayout.getChildCount());
    }

    /**
     * ADD LICENSES/QUALIFICATIONS LAYOUT
     */
    private LinearLayout parentQualificationLinearLayout;

    /**
     * ADD INSURANCE LAYOUT
     */
    private LinearLayout parentInsuranceLinearLayout;

    /**
     * Add Reviews Layout
     */
    private LinearLayout parentReviewsLinearLayout;
    /**
     * Uses the same append pattern as AddTradeDetails, for review rows that LoadProfileAsyncTask
     * then reads back by index.
     */
    public void AddReviewDetails(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_review_row_display, parentReviewsLinearLayout, false);
        parentReviewsLinearLayout.addView(rowView, parentReviewsLinearLayout.getChildCount());
    }

    public void onReviewDelete(View v) {
        if(parentReviewsLinearLayout.getChildCount() > 0) {
            // The clicked view's grandparent is removed as the row, so the delete control must sit
            // exactly two levels below the row's root. The count check makes the call a no-op on
            // an empty list.
            parentReviewsLinearLayout.removeView((View) v.getParent().getParent());
        }
    }

    public void AddQualificationDetails(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_qualification_row_display, parentQualificationLinearLayout, false);
        parentQualificationLinearLayout.addView(rowView, parentQualificationLinearLayout.getChildCount());
    }

    public void onQualificationDelete(View v) {
        if(parentQualificationLinearLayout.getChildCount() > 0) {
            // Uses the same two-level rule as onReviewDelete, applied to a qualification row.
            parentQualificationLinearLayout.removeView((View) v.getParent().getParent());
        }
    }

    public void AddInsuranceDetails(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_insurance_row_display, parentInsuranceLinearLayout, false);
        parentInsuranceLinearLayout.addView(rowView, parentInsuranceLinearLayout.getChildCount());
    }

    public void onInsuranceDelete(View v) {
        if(parentInsuranceLinearLayout.getChildCount() > 0) {
            // Uses the same two-level rule as onReviewDelete, applied to an insurance row.
            parentInsuranceLinearLayout.removeView((View) v.getParent().getParent());
        }
    }

    /**
     * Get Key From Value
     * RETURNS KEY IF SUCCESS, OTHERWISE NULL
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        // Scans in the map's iteration order and returns the first key whose value matches.
        // Objects.equals lets a null value be searched for. For a HashMap with duplicate values,
        // which key comes back is not fixed. A null result means either no match or a match stored
        // under the null key.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////NAVIGATION BAR ACTION BUTTONS//////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void GoToDashboard(View v){
        // Each navigation handler finishes this screen after starting its target, so these screens
        // do not pile up; GoToAccountSettings is the one that keeps it.
        Intent homeIntent = new Intent(Company_Display.this,Dashboard.class);
        startActivity(homeIntent);
        finish();
    }
    public void GoToNewPost(View v){
        //DETERMINE IF USER IS CUSTOMER OR VENDOR -- OPEN NEW OR UPDATED POST SCREENS
        SharedPreferences APP_Preferences = getSharedPreferences("AppData", MODE_PRIVATE);
        // The role flags are re-read here instead of reusing the fields. Customer alone or both
        // flags open Post_AddNew, and vendor alone opens Bid_ViewMyBids. With neither flag nothing
        // happens and the screen stays.
        isCustomer = APP_Preferences.getString("IsCustomer", "");
        isVendor = APP_Preferences.getString("IsVendor", "");
        if(isCustomer.equals("YES") && isVendor.equals("YES")) {
            // ADD NEW POST -- GO TO ADD NEW POST PAGE
            Intent PostIntent = new Intent(Company_Display.this,Post_AddNew.class);
            startActivity(PostIntent);
            finish();
        }
        else if(isCustomer.equals("YES")) {
            // ADD NEW POST -- GO TO ADD NEW POST PAGE
            Intent PostIntent = new Intent(Company_Display.this,Post_AddNew.class);
            startActivity(PostIntent);
            finish();
        }
        else if(isVendor.equals("YES")) {
            // SEE MY BIDS -- GO TO MY BIDS
            Intent PostIntent = new Intent(Company_Display.this,Bid_ViewMyBids.class);
            startActivity(PostIntent);
            finish();
        }
    }
    public void GoToPlaceBid(View v){
        //DETERMINE IF USER IS CUSTOMER OR VENDOR -- OPEN NEW OR UPDATED POST SCREENS
        SharedPreferences APP_Preferences = getSharedPreferences("AppData", MODE_PRIVATE);
        isCustomer = APP_Preferences.getString("IsCustomer", "");
        isVendor = APP_Preferences.getString("IsVendor", "");
        // With both flags or vendor alone, DefaultSearchScreen decides the target. Its default is
        // "LIST", and only the exact value "MAP" opens the live-map search. Customer-only users go
        // to Post_ViewAllPosts, and with neither flag nothing happens.
        if(isCustomer.equals("YES") && isVendor.equals("YES")) {
            // MAKE BID -- GO TO SEARCH NEW POSTS
            String searchTypePreference = APP_Preferences.getString("DefaultSearchScreen","LIST");
            if (searchTypePreference.equals("MAP")) {
                Intent bidIntent = new Intent(Company_Display.this,Bid_SearchBidsLiveMap.class);
                startActivity(bidIntent);
                finish();
            } else {
                Intent bidIntent = new Intent(Company_Display.this,Bid_SearchBids.class);
                startActivity(bidIntent);
                finish();
            }
        }
        else if(isCustomer.equals("YES")) {
            // MY POSTS -- GO TO MY POSTS
            Intent bidIntent = new Intent(Company_Display.this,Post_ViewAllPosts.class);
            startActivity(bidIntent);
            finish();
        }
        else if(isVendor.equals("YES")) {
            // MAKE BID -- GO TO SEARCH NEW POSTS
            String searchTypePreference = APP_Preferences.getString("DefaultSearchScreen","LIST");
            if (searchTypePreference.equals("MAP")) {
                Intent bidIntent = new Intent(Company_Display.this,Bid_SearchBidsLiveMap.class);
                startActivity(bidIntent);
                finish();
            } else {
                Intent bidIntent = new Intent(Company_Display.this,Bid_SearchBids.class);
                startActivity(bidIntent);
                finish();
            }
        }
    }
    public void GoToMessaging(View v){
        Intent chatIntent = new Intent(Company_Display.this,Message_Dashboard.class);
        startActivity(chatIntent);
        finish();
    }
    public void GoToSettings(View v){
        Intent settingsIntent = new Intent(Company_Display.this,Settings_Menu.class);
        startActivity(settingsIntent);
        finish();
    }
    public void GoToAccountSettings(View v){
        // Not finished, so Back from account settings returns to this screen.
        Intent chatIntent = new Intent(Company_Display.this,Message_Account_Settings.class);
        startActivity(chatIntent);
    }

    //Opens the full profile of this company, with what this screen was given
    public void openFullProfile(View v) {
        // Copying the launching Intent carries every original extra, such as the bid, admin and
        // sharing values, to the advanced screen. Only the class and user_id change, and user_id
        // takes strUserID so an ID resolved from a Firebase ID is passed on.
        Intent profileIntent = new Intent(getIntent());
        profileIntent.setClass(Company_Display.this, Company_DisplayAdvanced.class);
        profileIntent.putExtra("user_id", strUserID);
        startActivity(profileIntent);
    }

    public void acceptBid(View v) {
        acceptBidAction();
    }

    public void openSMS(View v) {
        // The permission matters only for the in-app sender. When
        // SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI is false the check is skipped and the messaging app
        // is opened instead.
        if(checkCallingOrSelfPermission(android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI) {
            Toast.makeText(this, "Please enable send SMS permission!", Toast.LENGTH_LONG).show();
            return;
        } else {
            //Message Recipient
            final String phoneNumber = phone.replaceAll("[^\\d.]", "");

            // phoneNumber is the digits-only form, so "(555)-123-4567" is sent as "5551234567" to
            // SmsManager or to the messaging app's address extra. With the custom UI flag set, the
            // user edits the text in a dialog before it is sent.
            if (Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI) {
                //Create alert dialog for user to enter custom message.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Text Message to " + phone.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3"));

                LinearLayout lay = new LinearLayout(this);
                lay.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                // These margins are raw pixels, not dp, so the 40-pixel inset looks narrower on
                // dense screens.
                layoutParams.setMargins(40, 0, 40, 0);
                final EditText inputMessageBox = new EditText(this);
                inputMessageBox.setText(sharingTemplateText);
                inputMessageBox.setInputType(InputType.TYPE_CLASS_TEXT);
                inputMessageBox.setLayoutParams(layoutParams);
                inputMessageBox.setGravity(Gravity.TOP | Gravity.LEFT);
                // The second setInputType replaces the first and adds multi-line input and
                // sentence capitals. Together with setMaxLines(Integer.MAX_VALUE), the box grows
                // with its text.
                inputMessageBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                inputMessageBox.setMinLines(1);
                inputMessageBox.setMaxLines(Integer.MAX_VALUE);
                lay.addView(inputMessageBox);

                alertDialogBuilder.setView(lay);
                alertDialogBuilder
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        //Get sms message from alert dialog text box
                                        String message = inputMessageBox.getText().toString();
                                        //send sms message immediately
                                        SmsManager smsManager = SmsManager.getDefault();
                                        // An empty message is dropped with no feedback.
                                        // calculateLength(...)[0] is the number of SMS parts the
                                        // text needs. Above one part, divideMessage splits the
                                        // text and sendMultipartTextMessage sends the parts, so a
                                        // 300-character plain-text message goes out as two.
                                        if (!message.isEmpty()) {
                                            if (SmsMessage.calculateLength(message, false)[0] > 1) {
                                                // No sent or delivery PendingIntents are passed, so
                                                // the outcome of the send is not reported back to
                                                // this screen.
                                                smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(message), null, null);
                                            } else {
                                                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
                                            }
                                        }
                                    }
                                }
                        )
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        );

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {

                try {
                    //send text message by opening default messenger app
                    Intent smsApp = new Intent(Intent.ACTION_VIEW);
                    // The "address" and "sms_body" extras with the vnd.android-dir/mms-sms type
                    // open the messaging app. If no activity handles that Intent, startActivity
                    // throws and the smsto: fallback below is tried. If that also fails, a toast
                    // is shown.
                    smsApp.putExtra("address", phoneNumber);
                    smsApp.putExtra("sms_body", sharingTemplateText);
                    smsApp.setType("vnd.android-dir/mms-sms");
                    startActivity(smsApp);
                } catch (Exception ex) {
                    try {
                        Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                        // Uri.encode escapes the number before it is placed into the smsto: URI.
                        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneNumber)));
                        smsIntent.putExtra("sms_body", sharingTemplateText);
                        startActivity(smsIntent);
                    } catch (Exception ex2) {
                        Toast.makeText(this, "Unable to send text messages at this time!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    //Finds Work as the fixer
    public void btnFindWorkAsFixer(View v) {
        // FIND WORK AS FIXER
        SharedPreferences APP_Preferences = getSharedPreferences("AppData", MODE_PRIVATE);
        String searchTypePreference = APP_Preferences.getString("DefaultSearchScreen","LIST");
        // Uses the same LIST/MAP preference as GoToPlaceBid. Either target receives searchAsAdmin
        // plus this company's user ID, the admin trade code and description, and the company name.
        if (searchTypePreference.equals("MAP")) {
            Intent bidIntent = new Intent(Company_Display.this,Bid_SearchBidsLiveMap.class);
            bidIntent.putExtra("searchAsAdmin",true);
            bidIntent.putExtra("searchAsAdminForUserID",strUserID);
            bidIntent.putExtra("adminSearchTradeCatCode",adminSearchTradeCatCode);
            bidIntent.putExtra("adminSearchTradeCatDesc",adminSearchTradeCatDesc);
            bidIntent.putExtra("adminSearchCompanyName",companyName);
            startActivity(bidIntent);
        } else {
            Intent bidIntent = new Intent(Company_Display.this,Bid_SearchBids.class);
            bidIntent.putExtra("searchAsAdmin",true);
            bidIntent.putExtra("searchAsAdminForUserID",strUserID);
            bidIntent.putExtra("adminSearchTradeCatCode",adminSearchTradeCatCode);
            bidIntent.putExtra("adminSearchTradeCatDesc",adminSearchTradeCatDesc);
            bidIntent.putExtra("adminSearchCompanyName",companyName);
            startActivity(bidIntent);
        }
        // Runs after either branch, so this screen closes once the search screen starts.
        finish();
    }

    //Marks the company as contacted by admin
    public void btnMarkAsContacted(View v) {
        // MARK AS CONTACTED
        MarkAsContactedAsyncTask markAsContactedAsyncTask = new MarkAsContactedAsyncTask();
        // Sends the viewer's ID and the shown company's ID in that order, which doInBackground
        // joins as operator_id|customer_id.
        markAsContactedAsyncTask.execute(viewerUserID, strUserID);
        // Built after execute, so pd is already the "Marking as Contacted" dialog.
        taskCanceler = new TaskCanceler(markAsContactedAsyncTask, false, Company_Display.this, null, pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    //Asks for confirmation, then accepts the bid
    public void acceptBidAction() {
        //ACCEPT BID ACTION
        //Firebase
        final String current_uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // A signed-in FirebaseAuth user is required: the uid above comes from getCurrentUser()
        // before the dialog is built, and it is captured as final for the Yes listener.
        String message = "Would you like to accept this Bid? This will result in you sharing the following information with the fixer's company: Full name, full site address, email address and phone number."
                + "\n\n Note: Pro-Fix does not verify the credentials of fixers that use this platform.";

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);

        // The "No" listener is empty because the dialog dismisses itself on any button press.
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Accept Bid
                Company_Display.AcceptPostRequestsAsyncTask post_request_accept_task = new Company_Display().new AcceptPostRequestsAsyncTask(context);
                // The argument order matters: doInBackground reads positions 0 to 6 as bidID,
                // postID, bidderFirebaseID, bidderName, bidderID, current_uid, posterID.
                post_request_accept_task.execute(bidID, postID, bidderFirebaseID, bidderName,
                        bidderID, current_uid, posterID);
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Accept Bid Request
     */
    public class AcceptPostRequestsAsyncTask extends AsyncTask<String, Void, String[]> {

        /**
         * Built in onPreExecute from two string resources, on the main thread, before
         * doInBackground reads it.
         */
        String POST_BID_ACCEPT_URL;
        Context context;
        /**
         * Stays 1 unless a catch in doInBackground sets it to 0. onPostExecute branches on it
         * instead of checking the result for null.
         */
        int flag = 1; //0 = No internet, 1 = Internet OK

        public AcceptPostRequestsAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            POST_BID_ACCEPT_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_POST_BID_ACCEPT_URL);

            pd = new ProgressDialog(context);
            pd.setMessage("Accepting Bid... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot close the spinner while the request runs.
            // onPostExecute dismisses it on both the flag 1 and flag 0 paths.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String[] doInBackground(String... param) {
            try {
                // Positions 0 to 6, in the order acceptBidAction passes them.
                String bidID = param[0];
                String postID = param[1];
                String bidderFirebaseID = param[2];
                String bidderName = param[3];
                String bidderID = param[4];
                String current_uid = param[5];
                String posterID = param[6];

                URL url = new URL(POST_BID_ACCEPT_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces any earlier value for the same key, so the header
                // actually sent is "application/json" from this call.
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //Encrypt data to send
                String userData = bidID + "|" + postID + "|" + bidderID + "|" + current_uid + "|" + bidderFirebaseID;
                // The IDs are joined with "|" in an order that differs from the parameter order:
                // bid, post, bidder user ID, current uid, then bidder Firebase ID. Only the output
                // of Rijndael.encrypt goes into the body.
                String encryptedUserData = Rijndael.encrypt(userData);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // writeBytes writes only the low byte of each char, so the JSON text must be
                // single-byte characters to arrive intact.
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                // Only a 200 response is read. Any other status leaves the builder empty, and the
                // first deleteCharAt below then throws StringIndexOutOfBoundsException, which the
                // generic catch turns into flag 0.
                if (statusCode ==  HttpURLConnection.HTTP_OK) { //Check status here
                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    // readLine drops line endings, so each line gets "\n" back. When anything was
                    // read, the builder therefore always ends with a newline.
                    while((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                // The first six and last three characters are removed unconditionally. For a
                // one-line body, the three trailing deletions take the appended "\n" and the
                // body's last two characters. A body shorter than nine characters including that
                // newline throws and ends as flag 0.
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                // Result layout: [0] the cleaned response, then bidderFirebaseID, bidderName,
                // postID, bidderID and posterID. onPostExecute picks these by index, so both
                // places must change together.
                return new String[]{Utils_Main.sbToCleanString(response), bidderFirebaseID, bidderName, postID, bidderID, posterID};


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
            // Reached only after a catch, when flag is already 0.
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // Dismissed before any branch, so neither a failure nor a parse error leaves the
            // spinner up.
            pd.dismiss();
            if (flag == 1) {
                try {
                    // With flag 1 the result is non-null. A body that is not JSON throws
                    // JSONException, which is only logged and produces no toast.
                    JSONObject jsonObject = new JSONObject(result[0]);
                    String status = jsonObject.getString("status");

                    // On "success", bidderID, postID, bidderFirebaseID, bidderName and posterID
                    // are passed in that order to Post_Description's GetVendorIDAsyncTask.
                    // "failure" and any other status show the same error toast.
                    if (status.equals("success")) {
                        // GET VENDOR ID
                        Post_Description.GetVendorIDAsyncTask vendor_id_task = new Post_Description().new GetVendorIDAsyncTask(context);
                        vendor_id_task.execute(result[4], result[3], result[1], result[2], result[5]);

                    } else if (status.equals("failure")) {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Get vendor ID
     */
    public class GetVendorIDAsyncTask extends AsyncTask<String, Void, String[]> {

        /**
         * Follows the same request pattern as the accept task but shows no progress dialog of its
         * own.
         */
        String GET_VENDOR_ID_URL;
        Context context;
        int flag = 1; //0 = No internet, 1 = Internet OK

        public GetVendorIDAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            GET_VENDOR_ID_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_GET_VENDOR_ID_URL);
        }

        @Override
        protected String[] doInBackground(String... param) {
            try {
                // Positions 0 to 4 are bidderID, postID, bidderFirebaseID, bidderName and
                // posterID. Only bidderID is sent; the rest are carried through into the result.
                String bidderID = param[0];
                String postID = param[1];
                String bidderFirebaseID = param[2];
                String bidderName = param[3];
                String posterID = param[4];

                URL url = new URL(GET_VENDOR_ID_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data
                String encryptedUserData = Rijndael.encrypt(bidderID);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode ==  HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                // The result order differs from the parameter order: [0] the response, then
                // bidderFirebaseID, bidderName, postID, posterID and bidderID.
                return new String[]{Utils_Main.sbToCleanString(response), bidderFirebaseID, bidderName, postID, posterID, bidderID};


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
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result[0]);
                    String status = jsonObject.getString("status");

                    if (status.equals("success")) {
                        String vendorID = jsonObject.getString("vendorID");
                        // With a non-empty vendorID, Post_Description's
                        // UpdateCustomerSharingAsyncTask receives vendorID, postID,
                        // bidderFirebaseID, bidderName, posterID and bidderID. An empty vendorID
                        // ends the chain without a message, and a missing key throws
                        // JSONException, which is only logged.
                        if(vendorID.length() > 0) {
                            //UPDATE CUSTOMER SHARING
                            Post_Description.UpdateCustomerSharingAsyncTask update_customer_task = new Post_Description().new UpdateCustomerSharingAsyncTask(context);
                            update_customer_task.execute(vendorID, result[3], result[1], result[2], result[4], result[5]);
                        }

                    } else if (status.equals("failure")) {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Update Customer Sharing, then go to chat
     */
    public class UpdateCustomerSharingAsyncTask extends AsyncTask<String, Void, String[]> {

        /**
         * Like GetVendorIDAsyncTask, this task shows no progress dialog; its result opens the chat
         * screen.
         */
        String UPDATE_CUSTOMER_SHARING_URL;
        Context context;
        int flag = 1; //0 = No internet, 1 = Internet OK

        public UpdateCustomerSharingAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            UPDATE_CUSTOMER_SHARING_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_UPDATE_CUSTOMER_SHARING_URL);
        }

        @Override
        protected String[] doInBackground(String... param) {
            try {
                // Positions 0 to 5 are read as bidID, postID, bidderFirebaseID, bidderName,
                // bidderID and current_uid.
                String bidID = param[0];
                String postID = param[1];
                String bidderFirebaseID = param[2];
                String bidderName = param[3];
                String bidderID = param[4];
                String current_uid = param[5];

                URL url = new URL(UPDATE_CUSTOMER_SHARING_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data
                String userData = bidderID + "|" + bidID + "|1|1|1";
                // The body joins bidderID, bidID and three fixed "1" fields with "|" before
                // Rijndael.encrypt.
                String encryptedUserData = Rijndael.encrypt(userData);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode ==  HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                // Result: [0] the response, [1] bidderFirebaseID, [2] bidderName, [3] postID and
                // [4] current_uid. bidderID is not included.
                return new String[]{Utils_Main.sbToCleanString(response), bidderFirebaseID, bidderName, postID, current_uid};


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
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result[0]);
                    String status = jsonObject.getString("status");

                    if (status.equals("success")) {

                        Toast.makeText(context, "Bid Accepted!", Toast.LENGTH_SHORT).show();

                        Intent chatIntent = new Intent(context, Message_Chat_Activity.class);

                        // With Utils_Main.USE_FIREBASE, the chat partner is the bidder's Firebase
                        // ID, and a name is added only when non-empty. Otherwise user_id takes
                        // current_uid and user_name takes the Firebase ID slot, as the inline
                        // notes say.
                        if(Utils_Main.USE_FIREBASE) {
                            chatIntent.putExtra("user_id", result[1]);
                            if(result[2].length() > 0) chatIntent.putExtra("user_name", result[2]);
                        } else {
                            chatIntent.putExtra("user_id", result[4]); //CURRENT UID
                            chatIntent.putExtra("user_name", result[1]); //BIDDER FIREBASE ID
                        }

                        chatIntent.putExtra("post_id", result[3]);
                        // Both are passed as the string "YES", not as booleans.
                        chatIntent.putExtra("create_all_chats_node","YES");
                        chatIntent.putExtra("back_button_goes_home","YES");
                        context.startActivity(chatIntent);

                    } else if (status.equals("failure")) {
                        Toast.makeText(context, "Failed to Accept Bid!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Failed to Accept Bid!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Load Users Profile Async Task
     */
    public class LoadProfileAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built in onPreExecute like the other URLs. This task also creates the dialog that the
         * rest of the loading chain keeps on screen.
         */
        String LoadProfile_URL;
        int flag = 1; //0 = No internet, 1 = Internet OK

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            LoadProfile_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_OTHER_PROFILE_LOAD_URL);

            //progressBar Show
            pd = new ProgressDialog(Company_Display.this);
            pd.setMessage("Loading Company Details... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // Read before the try, from the strUserID value the caller passed to execute.
            String structedDataID = param[0];

            try {
                URL url = new URL(LoadProfile_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data to be sent to API
                String encryptedUserData = Rijndael.encrypt(structedDataID);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode == HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while ((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                // Unlike the list loaders, the stripped body goes through Rijndael.decrypt. Every
                // backslash is then removed so escaped quotes become plain ones, for example
                // {\"status\":\"success\"} turns into {"status":"success"}. Backslashes inside
                // values are dropped as well.
                String decryptedUserData = Rijndael.decrypt(response.toString());
                String fixedBackSlashString = decryptedUserData.replaceAll("\\\\", "");

                return fixedBackSlashString;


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
            if (flag == 1) {
                try {
                    JSONObject json = new JSONObject(result);

                    // Missing keys default to "" here and to "" or "0" below, so a sparse response
                    // still fills the screen. Only the four status cases decide the branch.
                    String status = json.has("status") ? json.getString("status") : "";
                    String reason = json.has("reason") ? json.getString("reason") : "";
                    if (status.equals("success")) {

                        String firstname = json.has("firstname") ? json.getString("firstname") : "";
                        String lastname = json.has("lastname") ? json.getString("lastname") : "";
                        String fullname = firstname + " " + lastname;
                        fullname = fullname.trim();
                        String email = json.has("email") ? json.getString("email") : "";
                        // An email from the response replaces the Intent's email only when it is
                        // non-blank; otherwise what onCreate showed stays.
                        if(email.trim().length() > 0) {
                            txtEmailAddress.setText(email);
                        }
                        String rawPhoneNumber = json.has("phone") ? json.getString("phone") : "";
                        // "phone" gets the same cleaning as in onCreate. It also updates the phone
                        // field that openSMS and the empty-number check below read.
                        if(rawPhoneNumber.trim().length() > 0) {
                            //Clean Phone Numbers
                            String cleanPhone = rawPhoneNumber.replaceAll("[^\\d.]", "");
                            if(cleanPhone.length() > 10) cleanPhone = cleanPhone.substring(1);
                            rawPhoneNumber = cleanPhone;
                            // Format to (###)-###-####
                            rawPhoneNumber = String.valueOf(rawPhoneNumber).replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1)-$2-$3");
                            txtPhoneNumber.setText(rawPhoneNumber);
                            txtCellNumber.setText(rawPhoneNumber);
                            phone = rawPhoneNumber;
                        }
                        rawPhoneNumber = json.has("phone2") ? json.getString("phone2") : "";
                        // "phone2" is used only while the phone row is still empty, which means
                        // neither the Intent nor "phone" supplied a number. Example: no phone
                        // extra, an empty "phone" and a "phone2" of "555-123-4567" give
                        // "(555)-123-4567".
                        if(txtPhoneNumber.getText().length() == 0 && rawPhoneNumber.trim().length() > 0) {
                            //Clean Phone Numbers
                            String cleanPhone = rawPhoneNumber.replaceAll("[^\\d.]", "");
                            if(cleanPhone.length() > 10) cleanPhone = cleanPhone.substring(1);
                            rawPhoneNumber = cleanPhone;
                            // Format to (###)-###-####
                            rawPhoneNumber = String.valueOf(rawPhoneNumber).replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1)-$2-$3");
                            txtPhoneNumber.setText(rawPhoneNumber);
                            txtCellNumber.setText(rawPhoneNumber);
                            phone = rawPhoneNumber;
                        }
                        String streetAddress = json.has("streetAddress") ? json.getString("streetAddress") : "";
                        String streetAddress2 = json.has("streetAddress2") ? json.getString("streetAddress2") : "";
                        String city = json.has("addressCity") ? json.getString("addressCity") : "";
                        String state = json.has("addressState") ? json.getString("addressState") : "";
                        String postcode = json.has("addressZIP") ? json.getString("addressZIP") : "";
                        String userEmailAddress = json.has("username") ? json.getString("username") : "";

                        String latVar = json.has("lat") ? json.getString("lat") : "";
                        String longVar = json.has("lon") ? json.getString("lon") : "";

                        String numAcceptedBids = json.has("numOfAcceptedBids") ? json.getString("numOfAcceptedBids") : "0";
                        // Shown as received, or as "0" when the key is absent.
                        txtAcceptedBids.setText(numAcceptedBids);

                        String numReviews = json.has("review_count") ? json.getString("review_count") : "0";

                        txtNumOfReview.setText(numReviews);
                        double rating_val = json.has("rating") ? json.getDouble("rating") : 0.00;
                        // The rating is out of 10 and the bar shows half of it in stars, so 7.0
                        // becomes 3.5 stars and 10 becomes 5. getDouble also accepts a numeric
                        // string.
                        float ratingToStars = (float) (rating_val / 2);
                        ratingBarBidder.setRating(ratingToStars);

                        JSONArray reviewsJSON = null;
                        boolean reviewsInserted = false;
                        if (json.has("reviews_as_vendor"))
                            reviewsJSON = json.getJSONArray("reviews_as_vendor");

                        if (reviewsJSON != null) {
                            // Each review first appends a row, then reads it back with
                            // getChildAt(i). This matches only while the container held no rows
                            // before the loop. A review missing "rating" or "description" throws
                            // JSONException; the catch then dismisses the dialog and the later
                            // steps do not run.
                            for (int i = 0; i < reviewsJSON.length(); i++) {
                                //ADD REVIEW LAYOUT
                                AddReviewDetails();

                                JSONObject dataOfReviews = reviewsJSON.getJSONObject(i);
                                //Get Values From DB
                                double ratingDataLevel = dataOfReviews.getDouble("rating"); //out of 10
                                double ratingDataLevelToStars = ratingDataLevel / 2;
                                String ratingDataDescription = dataOfReviews.getString("description");
                                String ratingTextDescription = "";
                                // A blank description is shown as "No Review Description." instead
                                // of an empty line.
                                if (ratingDataDescription.trim().length() == 0) {
                                    ratingTextDescription = "No Review Description.";
                                }
                                else {
                                    ratingTextDescription = ratingDataDescription;
                                }

                                //ASSIGN VALUES
                                View view = parentReviewsLinearLayout.getChildAt(i);
                                TextView txtDescription = (TextView) view.findViewById(R.id.txtDescription);
                                RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

                                txtDescription.setText(ratingTextDescription);
                                ratingBar.setRating((float) ratingDataLevelToStars);

                                reviewsInserted = true;
                            }
                        }

                        //Insert Labels Only If There Are Reviews
                        if(reviewsInserted) {
                            // The reviews heading appears only when at least one review row was
                            // filled.
                            txtReviewsLabelGroup.setVisibility(View.VISIBLE);
                        } else {
                            txtReviewsLabelGroup.setVisibility(View.GONE);
                        }

                        // Admin viewers get the cell row and both admin buttons; everyone else has
                        // all three hidden.
                        if (viewAsAdmin) {
                            cellRow.setVisibility(View.VISIBLE);
                            btnFindWork.setVisibility(View.VISIBLE);
                            btnMarkAsCompleted.setVisibility(View.VISIBLE);
                        } else {
                            cellRow.setVisibility(View.GONE);
                            btnFindWork.setVisibility(View.GONE);
                            btnMarkAsCompleted.setVisibility(View.GONE);
                        }

                        //HIDE CELL IF NONE
                        if(phone.replaceAll("[^\\d.]", "").trim().length() == 0) {
                            // This runs after the admin block, so when phone has no digits both
                            // number rows are hidden, even for an admin.
                            cellRow.setVisibility(View.GONE);
                            phoneRow.setVisibility(View.GONE);
                        }

                        //TABS FUNCTIONALITY PROCESS SHARING BUTTON
                        if(selectedMessageMethod.trim().length() > 0) {

                            // The requested channel opens only now, after email and phone have
                            // their final values. Each handler ignores its View argument, so null
                            // is passed, and any other value opens nothing.
                            if(selectedMessageMethod.equals("email")) {
                                openEmail(null);
                            }
                            else if(selectedMessageMethod.equals("call")) {
                                openPhone(null);
                            }
                            else if(selectedMessageMethod.equals("sms")) {
                                openSMS(null);
                            }

                        }

                        //Load all job categories
                        LoadTradeCategoriesAsyncTask loadTradeCategoriesAsyncTask = new LoadTradeCategoriesAsyncTask();
                        // The TaskCanceler is built before execute here because
                        // LoadTradeCategoriesAsyncTask creates no dialog, so pd is still the one
                        // this task showed.
                        taskCanceler = new TaskCanceler(loadTradeCategoriesAsyncTask, false, Company_Display.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        loadTradeCategoriesAsyncTask.execute("");

                    } else if (status.equals("invalid")) {
                        // Each non-success path dismisses the dialog because no later step will
                        // run. Only the success path leaves the dialog for the next step.
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Invalid Company!", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        // A "noaccess" reason gets its own message; any other failure reason
                        // shares the generic one.
                        if(reason.equals("noaccess")) {
                            Toast.makeText(Company_Display.this, "You are not allowed to get this data!", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Company_Display.this, " Error getting company data!", Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        // No Section - Should Not Reach Here -- Unknown Error
                        pd.dismiss();
                    }

                } catch (JSONException e) {
                    // A parse error dismisses the dialog without a message and stops the chain.
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Company_Display.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Load All Trade Categories
     */
    public class LoadTradeCategoriesAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built from the site URL plus the trade-categories path resource.
         */
        String LoadCategories_URL;
        int flag = 1; //0 = No internet, 1 = Internet OK

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            LoadCategories_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_TRADE_CATEGORIES_URL);
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(LoadCategories_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                // An empty userDataEncrypted is sent, so this request carries no user ID.
                jsonObject.put("userDataEncrypted", "");

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode == HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while ((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                // Returned after sbToCleanString, without the decrypt step the profile loader
                // uses.
                return Utils_Main.sbToCleanString(response);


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
            if (flag == 1) {
                try {
                    JSONObject json = new JSONObject(result);

                    String status = json.has("status") ? json.getString("status") : "";
                    String reason = json.has("reason") ? json.getString("reason") : "";
                    if (status.equals("success")) {

                        // Every top-level key except "status" is treated as a category key whose
                        // string value is its name. For example,
                        // {"status":"success","12":"Plumbing"} yields the list ["Plumbing"] and
                        // the map {"12":"Plumbing"}. The list follows JSONObject's key order.
                        Iterator<String> keysItr = json.keys();
                        // Fresh collections replace the fields, so loading again does not append
                        // to the earlier results.
                        CategoryArrayList = new ArrayList<String>();
                        CategoryHashMap = new HashMap<String, String>();

                        while (keysItr.hasNext()) {
                            String key = keysItr.next();
                            if (!key.equals("status")) {
                                String value = json.getString(key);
                                CategoryArrayList.add(value);
                                CategoryHashMap.put(key, value);
                            }
                        }

                        Gson gson = new Gson();
                        // Gson writes the list as a JSON array and the map as a JSON object. Both
                        // strings are stored in preferences under the field names.
                        String json1 = gson.toJson(CategoryArrayList);
                        String json2 = gson.toJson(CategoryHashMap);

                        //Today's date
                        Date today = Calendar.getInstance().getTime();
                        //Format the date
                        SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy");
                        // The "dd-MMM-yyyy" pattern uses the default locale, so the month
                        // abbreviation follows the device language. The string is stored as
                        // LastLoadedTradeCat.
                        String todaysDateString = formatter1.format(today);

                        //Store them key-value pairs
                        SharedPreferences APP_Preferences = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor APP_Editor = APP_Preferences.edit();
                        APP_Editor.putString("LastLoadedTradeCat",todaysDateString);
                        APP_Editor.putString("CategoryArrayList",json1);
                        APP_Editor.putString("CategoryHashMap",json2);
                        // commit() writes all three values before the next request is started.
                        APP_Editor.commit();

                        //Load the trade categories of this company
                        LoadUserTradeCategoriesAsyncTask loadUserTradeCategoriesAsyncTask = new LoadUserTradeCategoriesAsyncTask();
                        taskCanceler = new TaskCanceler(loadUserTradeCategoriesAsyncTask, false, Company_Display.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        // The dialog stays up. The next task sends the strUserID field as it
                        // stands when its doInBackground runs.
                        loadUserTradeCategoriesAsyncTask.execute(strUserID);

                    } else if (status.equals("invalid")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Invalid user!", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        // A "noaccess" reason gets its own message; any other failure reason gets
                        // the generic one.
                        if(reason.equals("noaccess")) {
                            Toast.makeText(Company_Display.this, "You can not access this data!", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Company_Display.this, "Can not load trade categories!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // No section - Should not Reach Here -- Unknown Error
                        pd.dismiss();
                    }

                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Company_Display.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Load User's Trade Categories Async Task
     */
    public class LoadUserTradeCategoriesAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built from the site URL plus the user-trade-categories path resource.
         */
        String LoadUserCategories_URL;
        int flag = 1; //0 = No internet, 1 = Internet OK

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            LoadUserCategories_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USER_TRADE_CATEGORIES_URL);
        }


        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(LoadUserCategories_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data to be sent to API
                String encryptedUserData = Rijndael.encrypt(strUserID);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                // The ID sent is the strUserID field read at run time, passed through
                // Rijndael.encrypt.
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode == HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while ((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                return Utils_Main.sbToCleanString(response);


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
            if (flag == 1) {
                try {
                    JSONObject json = new JSONObject(result);

                    String status = json.has("status") ? json.getString("status") : "";
                    if (status.equals("success")) {

                        JSONArray tradeCategoriesJSON = null;
                        boolean entryFound = false;
                        if (json.has("results")) {
                            tradeCategoriesJSON = json.getJSONArray("results");
                        }
                        if (tradeCategoriesJSON != null) {
                            // Row i is appended and then read back at index i, so the trade
                            // container must be empty before the loop. Each result needs "license"
                            // and "category" strings, or the JSONException path stops the chain.
                            for (int i = 0; i < tradeCategoriesJSON.length(); i++) {
                                //ADD TRADE INFO LAYOUT
                                AddTradeDetails();

                                JSONObject dataOfCategories = tradeCategoriesJSON.getJSONObject(i);

                                String dataLicense = dataOfCategories.getString("license");
                                String dataCategory = dataOfCategories.getString("category");

                                //INSERT LAYOUT ROW(S)
                                View view = parentLinearLayout.getChildAt(i);
                                TextView txtTradeCat = (TextView)view.findViewById(R.id.txtTradeCat);
                                TextView txtLicense = (TextView)view.findViewById(R.id.txtLicense);

                                //ASSIGN VALUES
                                txtTradeCat.setText(dataCategory);
                                txtLicense.setText(dataLicense);

                                entryFound = true;
                            }
                        }

                        if(!entryFound) {
                            // When the company lists no trades but the screen came with an admin
                            // search description, one row shows that description with a blank
                            // license. entryFound stays false, so the trade heading remains
                            // hidden.
                            if (adminSearchTradeCatDesc.trim().length() > 0) {
                                //ADD TRADE INFO LAYOUT
                                AddTradeDetails();
                                //INSERT LAYOUT ROW(S)
                                View view = parentLinearLayout.getChildAt(0);
                                TextView txtTradeCat = (TextView) view.findViewById(R.id.txtTradeCat);
                                TextView txtLicense = (TextView) view.findViewById(R.id.txtLicense);
                                txtTradeCat.setText(adminSearchTradeCatDesc);
                                txtLicense.setText("");
                            }
                        }

                        if(entryFound) {
                            txtTradeLabelGroup.setVisibility(View.VISIBLE);
                        } else {
                            txtTradeLabelGroup.setVisibility(View.GONE);
                        }

                        //Show User's Insurance Policies
                        LoadUserInsuranceAsyncTask loadUserInsuranceAsyncTask = new LoadUserInsuranceAsyncTask();
                        taskCanceler = new TaskCanceler(loadUserInsuranceAsyncTask, false, Company_Display.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        // Moves on to insurance with the dialog still showing.
                        loadUserInsuranceAsyncTask.execute(strUserID);


                    } else if (status.equals("invalid")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Invalid User!", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Could not get trade categories!", Toast.LENGTH_SHORT).show();
                    } else {
                        // No Section - Unknown Error Should not reach here
                        pd.dismiss();
                    }

                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Company_Display.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Load User's Insurance Policies Async Task
     */
    public class LoadUserInsuranceAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built from the site URL plus the user-insurance path resource.
         */
        String LoadUserInsurance_URL;
        int flag = 1; //0 = No internet, 1 = Internet OK

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            LoadUserInsurance_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USER_INSURANCE_URL);
        }


        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(LoadUserInsurance_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data to be sent to API
                String encryptedUserData = Rijndael.encrypt(strUserID);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                // Sends the strUserID field as it stands when this runs, passed through
                // Rijndael.encrypt.
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode == HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while ((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                return Utils_Main.sbToCleanString(response);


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
            if (flag == 1) {
                try {
                    JSONObject json = new JSONObject(result);

                    String status = json.has("status") ? json.getString("status") : "";
                    if (status.equals("success")) {

                        JSONArray insuranceJSON = null;
                        boolean entryFound = false;
                        if (json.has("results")) {
                            insuranceJSON = json.getJSONArray("results");
                        }
                        if (insuranceJSON != null) {
                            // Uses the same append-then-index pattern as the trade rows. Each
                            // entry must have provider, plan, groupName and groupNumber strings.
                            for (int i = 0; i < insuranceJSON.length(); i++) {
                                //ADD INSURANCE INFO LAYOUT
                                AddInsuranceDetails();

                                JSONObject dataOfInsurance = insuranceJSON.getJSONObject(i);

                                String provider = dataOfInsurance.getString("provider");
                                String plan = dataOfInsurance.getString("plan");
                                String groupName = dataOfInsurance.getString("groupName");
                                String groupNumber = dataOfInsurance.getString("groupNumber");

                                //INSERT LAYOUT ROW(S)
                                View view = parentInsuranceLinearLayout.getChildAt(i);
                                TextView txtProviderName = (TextView)view.findViewById(R.id.txtProviderName);
                                TextView txtPlan = (TextView)view.findViewById(R.id.txtPlan);
                                TextView txtGroupName = (TextView)view.findViewById(R.id.txtGroupName);
                                TextView txtGroupNumber = (TextView)view.findViewById(R.id.txtGroupNumber);

                                //ASSIGN VALUES
                                txtProviderName.setText(provider);
                                txtPlan.setText(plan);
                                txtGroupName.setText(groupName);
                                txtGroupNumber.setText(groupNumber);

                                entryFound = true;
                            }
                        }

                        if(entryFound) {
                            txtInsuranceLabelGroup.setVisibility(View.VISIBLE);
                        } else {
                            txtInsuranceLabelGroup.setVisibility(View.GONE);
                        }

                        //Show User's Qualifications
                        LoadUserQualificationsAsyncTask loadUserQualificationsAsyncTask = new LoadUserQualificationsAsyncTask();
                        taskCanceler = new TaskCanceler(loadUserQualificationsAsyncTask, false, Company_Display.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        // Moves on to qualifications, which is the last step of the chain, with
                        // the dialog still showing.
                        loadUserQualificationsAsyncTask.execute(strUserID);


                    } else if (status.equals("invalid")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Invalid User!", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Could not get insurance!", Toast.LENGTH_SHORT).show();
                    } else {
                        // No Section - Unknown Error Should not reach here
                        pd.dismiss();
                    }

                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Company_Display.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Load User's Qualifications
     */
    public class LoadUserQualificationsAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built from the site URL plus the user-qualifications path resource.
         */
        String LoadUserQualifications_URL;
        int flag = 1; //0 = No internet, 1 = Internet OK

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            LoadUserQualifications_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USER_QUALIFICATIONS_URL);
        }


        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(LoadUserQualifications_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data to be sent to API
                String encryptedUserData = Rijndael.encrypt(strUserID);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                // Sends the encrypted strUserID field, like the trade and insurance loaders.
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode == HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while ((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                return Utils_Main.sbToCleanString(response);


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
            if (flag == 1) {
                try {
                    JSONObject json = new JSONObject(result);

                    String status = json.has("status") ? json.getString("status") : "";
                    if (status.equals("success")) {

                        JSONArray qualificationsJSON = null;
                        boolean entryFound = false;
                        if (json.has("results")) {
                            qualificationsJSON = json.getJSONArray("results");
                        }
                        if (qualificationsJSON != null) {
                            // Each entry must have type, issuer, limit, description and
                            // expirationDate, and each is shown as received text in its row.
                            for (int i = 0; i < qualificationsJSON.length(); i++) {
                                //ADD QUALIFICATION INFO LAYOUT
                                AddQualificationDetails();

                                JSONObject dataOfQualifications = qualificationsJSON.getJSONObject(i);

                                String type = dataOfQualifications.getString("type");
                                String issuer = dataOfQualifications.getString("issuer");
                                String limit = dataOfQualifications.getString("limit");
                                String description = dataOfQualifications.getString("description");
                                String expirationDate = dataOfQualifications.getString("expirationDate");

                                //INSERT LAYOUT ROW(S)
                                View view = parentQualificationLinearLayout.getChildAt(i);
                                TextView txtType = (TextView)view.findViewById(R.id.txtType);
                                TextView txtIssuer = (TextView)view.findViewById(R.id.txtIssuer);
                                TextView txtLimit = (TextView)view.findViewById(R.id.txtLimit);
                                TextView txtExpirationDate = (TextView)view.findViewById(R.id.txtExpirationDate);
                                TextView txtDescription = (TextView)view.findViewById(R.id.txtDescription);

                                //ASSIGN VALUES
                                txtType.setText(type);
                                txtIssuer.setText(issuer);
                                txtLimit.setText(limit);
                                txtExpirationDate.setText(expirationDate);
                                txtDescription.setText(description);

                                entryFound = true;
                            }
                        }

                        if(entryFound) {
                            txtQualificationsLabelGroup.setVisibility(View.VISIBLE);
                        } else {
                            txtQualificationsLabelGroup.setVisibility(View.GONE);
                        }

                        // The last step of the chain, so the dialog that LoadProfileAsyncTask
                        // showed is dismissed here on success.
                        pd.dismiss();


                    } else if (status.equals("invalid")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Invalid User!", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Could not get qualifications!", Toast.LENGTH_SHORT).show();
                    } else {
                        // No Section - Unknown Error Should not reach here
                        pd.dismiss();
                    }

                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Company_Display.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Get User ID Based on Firebase ID
     */
    public class GetUserIdAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built from the site URL plus the path resource for resolving a Firebase ID.
         */
        String GetUserId_URL;
        int flag = 1; //0 = No internet, 1 = Internet OK

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            GetUserId_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USER_ID_FROM_FIREBASE_URL);

            // This dialog is dismissed on success just before LoadProfileAsyncTask shows its own.
            pd = new ProgressDialog(Company_Display.this);
            pd.setMessage("Loading Company Details... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // The Firebase ID that onCreate passed in.
            String firebaseID = param[0];

            try {
                URL url = new URL(GetUserId_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data to be sent to API for verification
                String encryptedUserData = Rijndael.encrypt(firebaseID);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode == HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while ((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                // There is no decrypt step here: the stripped body only has its backslashes
                // removed before it is parsed.
                String result = response.toString().replaceAll("\\\\", "");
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
            if (flag == 1) {
                try {
                    JSONObject json = new JSONObject(result);

                    String status = json.has("status") ? json.getString("status") : "";
                    // strUserID takes "userID" whenever the key is present, before the status is
                    // checked, so even a non-success response can change it.
                    if(json.has("userID")) strUserID = json.getString("userID");
                    if (status.equals("success")) {
                        pd.dismiss();
                        //Load the user's profile
                        LoadProfileAsyncTask loadProfileAsyncTask = new LoadProfileAsyncTask();
                        loadProfileAsyncTask.execute(strUserID);
                        // As in onCreate, execute has already run LoadProfileAsyncTask's
                        // onPreExecute, so this TaskCanceler receives that task's new dialog.
                        taskCanceler = new TaskCanceler(loadProfileAsyncTask, false, Company_Display.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

                    } else if (status.equals("invalid")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Invalid Company!", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Error getting company data!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Unknown error should not reach here
                        pd.dismiss();
                    }

                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Company_Display.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tells the server that the viewer has contacted this company
     */
    public class MarkAsContactedAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built from the site URL plus the mark-as-contacted path resource.
         */
        String MarkAsContacted_URL;
        int flag = 1; //0 = No internet, 1 = Internet OK

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            MarkAsContacted_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_MARK_AS_CONTACTED_URL);

            // Created in onPreExecute, so pd already points to it when btnMarkAsContacted builds
            // the TaskCanceler.
            pd = new ProgressDialog(Company_Display.this);
            pd.setMessage("Marking as Contacted... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // operator_id is the viewer and customer_id is the shown company, in the order
            // btnMarkAsContacted passes them.
            String operator_id = param[0];
            String customer_id = param[1];

            try {
                URL url = new URL(MarkAsContacted_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data to be sent to API for verification
                String encryptedUserData = Rijndael.encrypt(operator_id + "|" + customer_id);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode == HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while ((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                String result = response.toString().replaceAll("\\\\", "");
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
            if (flag == 1) {
                try {
                    JSONObject json = new JSONObject(result);

                    String status = json.has("status") ? json.getString("status") : "";
                    // Follows the same rule as GetUserIdAsyncTask: a "userID" in the response
                    // replaces strUserID, which openFullProfile and later requests then use.
                    if(json.has("userID")) strUserID = json.getString("userID");
                    if (status.equals("success")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Marked as contacted!", Toast.LENGTH_SHORT).show();

                    } else if (status.equals("invalid")) {
                        // "invalid" and "failure" show the same message.
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Error marking as contacted!", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Company_Display.this, " Error marking as contacted!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Unknown error should not reach here
                        pd.dismiss();
                    }

                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Company_Display.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

}

/*
 * Runs the vendor dashboard screen. On creation it reads cached user state from the private
 * AppData preferences, relabels the tiles for users with a single role, shows at most one
 * first-run dialog and, when Firebase is in use, keeps the profile picture in step with the user's
 * Customers node. Each resume starts a chain of AsyncTasks that share the activity's progress
 * dialog pd: profile picture, then subscription status, then an optional cancel or renew, then
 * dashboard counts, then a once-a-day Play Store version check and a once-a-day trade category
 * cache. Every request posts a JSON body to a URL built from string resources, trims the reply and
 * branches on its status field; a failure ends the chain with a toast or a forced sign-in.
 * EventBus events keep the unread-message badge current while the screen is started, and the
 * toolbar handlers route to other screens by role.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DashboardVendor extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Shared progress dialog. GetProfilePictureAsyncTask creates and shows it on every resume,
     * every later task in the chain receives it through its TaskCanceler, and whichever task ends
     * the chain dismisses it.
     */
    ProgressDialog pd;
    TextView lblUserName;
    TextView lblUserLocation;
    TextView lblPostCount;
    TextView lblCreditsCount;
    TextView lblBidCount;
    /**
     * Badge views looked up in onCreate and updated only through setMessagesNotification.
     */
    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    /**
     * Holds the update dialog returned by AlertDialog.Builder.show in showUpdateDialog.
     */
    Dialog dialog;
    /**
     * True when the AppData SocialAuth flag was YES at creation. It suppresses the first-run
     * dialogs and selects the "Accounts linked" message whenever a sign-in is forced.
     */
    Boolean fromSocialAuth = false;

    /**
     * Installed versionName, read by DashAsyncTask just before the version check and compared as a
     * float in GetVersionCodeAsyncTask.
     */
    String currentVersion;
    /**
     * Pending deep-link values copied from AppData in onCreate. conditionallyGoToBid clears the
     * stored copies and keeps using these fields, so each saved link is followed at most once.
     */
    String savedPostID = "";
    String linkGoTo = "";
    String linkStatus = "";

    /**
     * getClass().getName() gives the fully qualified class name, which is used as the log tag.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Fallback for preferences that were never written. setMessagesNotification treats this value
     * like zero and hides the badge.
     */
    public static final String DEFAULT = "N/A";

    /**
     * Filled by CacheTradeCategoriesAsyncTask and also stored as JSON in AppData under these same
     * two names, which CheckIfTradeCatsNeedToBeCached reads back.
     */
    ArrayList<String> CategoryArrayList = new ArrayList<String>();
    HashMap<String, String> CategoryHashMap = new HashMap<String, String>();

    /**
     * Rebuilt on every onResume. It is queried for Google Play subscriptions in DashAsyncTask and
     * GetSubscriptionStatusAsyncTask and released in onDestroy.
     */
    BillingProcessor bp;

    /**
     * Created during construction on the main thread, so every TaskCanceler posted through it runs
     * on the main looper once Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS has elapsed.
     */
    private Handler handler = new Handler();
    /**
     * Only the most recently scheduled canceller is kept in this field; earlier ones stay posted
     * on handler.
     */
    private TaskCanceler taskCanceler;

    /**
     * Role flags from AppData (YES or anything else). onCreate uses them for tile labels; the
     * navigation handlers reread fresh copies.
     */
    String isCustomer = "";
    String isVendor = "";
    /**
     * Server user ID from AppData. Most tasks send it encrypted, and it is the suffix of per-user
     * keys such as isSubscribed_, subscriptionMethod_ and profilePicture_.
     */
    String strUserID;
    String strUserEmailID;

    /**
     * The node and the listener are kept together so onDestroy can detach exactly the listener
     * that onCreate added.
     */
    private DatabaseReference mUserDatabase;
    private ValueEventListener mUserListener;
    private FirebaseUser mCurrentUser;

    private CircleImageView profilePicImage;

    private ImageView addPostImage;
    private TextView addPostText;
    private ImageView placeBidImage;
    private TextView placeBidText;
    private TextView useMyAddressBtn;

    //<editor-fold desc="Notification Service and Messaging">
    public void onStop() {
        // Pairs with the register call in onStart, so UnseenMessagesEvent is delivered only while
        // the screen is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registration comes first so badge updates arrive on the main thread even while the
        // permission prompt below is showing.
        EventBus.getDefault().register(this);
        super.onStart();

        // Every permission the app uses is checked on each start, including ones that are granted
        // at install time such as INTERNET.
        final String[] PERMISSIONS = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS };
        // If any single permission is missing, the whole list is requested again under request
        // code 1.
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this,PERMISSIONS, 1);
        }
    }

    /**
     * EventBus calls this on the main thread. The count is trimmed, shown on the badge, and cached
     * so that onCreate can show it before the next event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        String numOfMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(numOfMessages);
        storeNumOfUnseenMessages(numOfMessages);
    }

    /**
     * commit writes synchronously, so the cached count is on disk before the event handler
     * returns; onCreate reads it back under the same key.
     */
    public void storeNumOfUnseenMessages(String numOfMessages) {

        // STORE AS SHARED PREFERENCE
        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = appData.edit();
        editor.putString("NumOfUnreadMessages", numOfMessages);
        editor.commit();
    }


    /**
     * Accepts an empty string, "0", "N/A" or a decimal integer. Any other text reaches
     * Integer.valueOf below, which throws NumberFormatException because nothing here catches it.
     */
    public void setMessagesNotification(String numOfMessages) {

        // An empty string, "0" and "N/A" all hide the badge. Anything else shows the red icon and
        // its number.
        if (numOfMessages.length() > 0 && !numOfMessages.equals("0") && !numOfMessages.equals("N/A")) {
            // Set red notification icon and text with number of messages
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            // Text size and margins depend on the digit count, so the number stays centred inside
            // the fixed icon. For "7" the text is 9sp with a 4.5dp left margin and no top margin.
            Integer numUnseenMessages = Integer.valueOf(numOfMessages);
            if (numUnseenMessages < 10) {

                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, (float) 4.5), (int) Utils_Main.dpToPx(this, 0), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfMessages);

            } else if (numUnseenMessages < 100) {

                // Two digits: "42" is drawn at 7sp with a 3dp left margin and a 2dp top margin.
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        imgMessageNotificationText.getLayoutParams();

                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfMessages);

            } else {

                // Three or more digits use 6sp with 2dp and 3dp margins. Only the displayed text
                // is capped: "1500" shows as "999".
                if (numUnseenMessages > 999) {
                    numOfMessages = "999";
                }

                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfMessages);
            }

        } else {

            // Hide red notification icon and text
            imgMessageNotificationText.setText("");
            // INVISIBLE rather than GONE keeps the icon's space in the RelativeLayout, so
            // neighbouring views do not shift when the badge toggles.
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Layout click handler. It opens Message_Account_Settings on top of the dashboard without
     * finishing it.
     */
    public void GoToAccountSettings(View view) {

        Intent intent = new Intent(DashboardVendor.this, Message_Account_Settings.class);
        startActivity(intent);

    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty list all return true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    //</editor-fold>


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_vendor);

        // Reset before the one-shot SocialAuth flag is read below, so this value reflects only the
        // current launch.
        fromSocialAuth = false;

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        profilePicImage = (CircleImageView)findViewById(R.id.profilePic);

        // All cached user state comes from the private AppData file, which other screens also
        // write.
        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        savedPostID = appData.getString("savedPostID", "");

        linkGoTo = appData.getString("linkGoTo", "");
        linkStatus = appData.getString("linkStatus", "");

        // SocialAuth is consumed as soon as it is read. Only the first dashboard shown after a
        // social sign-in skips the dialogs and uses the linked-accounts message.
        if (appData.getString("SocialAuth", "").equals("YES")) {
            fromSocialAuth = true;
            SharedPreferences.Editor editor = appData.edit();
            editor.putString("SocialAuth", "");
            editor.commit();
        }

        // getString returns the supplied default when the key is absent, so on a first launch
        // "N/A" reaches setMessagesNotification and the badge stays hidden.
        if(appData.getString("NumOfUnreadMessages", DEFAULT) != null){
            setMessagesNotification(appData.getString("NumOfUnreadMessages", DEFAULT));
        }

        isCustomer = appData.getString("IsCustomer", DEFAULT);
        isVendor = appData.getString("IsVendor", DEFAULT);

        // Users with both roles keep the layout's default tiles. Customer-only users get the MY
        // POSTS image and label on one tile; vendor-only users get MY BIDS on the other.
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
            // DO NOTHING
        }else{
            if(isCustomer.equals("YES")){
                addPostImage = (ImageView)findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);

                addPostText = (TextView)findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            }else if(isVendor.equals("YES")){
                placeBidImage = (ImageView)findViewById(R.id.imageView15);
                placeBidImage.setImageResource(R.drawable.img_dashboard_bid);

                placeBidText = (TextView)findViewById(R.id.textView15);
                placeBidText.setText("MY BIDS");
            }
        }

        // Falls back to "N/A" when no user is stored. That value is then sent encrypted by the
        // resume chain and used in key suffixes.
        strUserID = appData.getString("UserID", DEFAULT);
        strUserEmailID = appData.getString("UserEmail",DEFAULT);

        // Get Labels
        lblUserName = (TextView) findViewById(R.id.lblUserName);
        lblUserLocation = (TextView) findViewById(R.id.lblLocation);
        lblPostCount = (TextView) findViewById(R.id.lblPostCount);
        lblCreditsCount = (TextView) findViewById(R.id.lblFixItCreditCount);
        lblBidCount = (TextView) findViewById(R.id.lblBidCount);

        // Without Firebase, the link cached by GetProfilePictureAsyncTask is shown immediately,
        // before the network refresh started in onResume replaces it.
        if (!Utils_Main.USE_FIREBASE) {
            // Set profile picture from the cached link
            String profilePic = appData.getString("profilePicture_" + strUserID, DEFAULT);
            if (profilePic.length() > 0) {
                Picasso.with(this)
                        .load(profilePic)
                        .placeholder(R.drawable.img_default_profile_pic)
                        .into(profilePicImage);

            }
        }

        // At most one first-run dialog opens per creation, in priority order: the tutorial if it
        // has not been seen; otherwise the subscription reminder for a user who is not subscribed
        // and has not seen it; otherwise the ad reminder for a subscribed user who has not seen
        // it. When none is due, conditionallyGoToBid runs directly.
        String hasSeenTutorial = appData.getString("HasSeenTutorial",DEFAULT);
        String hasSeenSubscriptionReminder = appData.getString("HasSeenSubscriptionReminder",DEFAULT);
        String hasSeenAdReminder = appData.getString("HasSeenAdReminder",DEFAULT);
        String isMonSubscribed = appData.getString("isSubscribed_" + strUserID,DEFAULT);

        if (hasSeenTutorial != null && hasSeenTutorial.equals("YES")) {

            if ((isMonSubscribed != null && isMonSubscribed.equals("YES")) ||
                    (hasSeenSubscriptionReminder != null && hasSeenSubscriptionReminder.equals("YES"))) {

                // This branch is reached by subscribed users and by users who have seen the
                // subscription reminder. The ad reminder needs an actual subscription, so a user
                // who only saw the reminder falls through to conditionallyGoToBid.
                if (isMonSubscribed != null && isMonSubscribed.equals("YES")
                        && (hasSeenAdReminder == null || !hasSeenAdReminder.equals("YES"))) {

                    // They are subscribed but have not seen the ad reminder
                    if (!fromSocialAuth) {
                        ShowAdReminderDialogOverview();
                    }

                } else {
                    conditionallyGoToBid();
                }

            } else {
                // After a social sign-in, a due dialog is skipped without calling
                // conditionallyGoToBid. Its HasSeen flag also stays unset, so the dialog appears
                // on a later creation.
                if (!fromSocialAuth) {
                    ShowSubscriptionReminderDialogOverview();
                }
            }

        } else {
            if (!fromSocialAuth) {
                ShowTutorialDialogOverview();
            }
        }

        // With Firebase, a live listener on Customers/<uid> reloads the picture every time that
        // node changes. getCurrentUser must return a signed-in user here, because getUid is called
        // on the result directly.
        if (Utils_Main.USE_FIREBASE) {
            // Set profile picture
            mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
            String current_uid = mCurrentUser.getUid();

            mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Customers").child(current_uid);
            mUserListener = mUserDatabase.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Missing children become empty strings, so the equals checks below never
                    // operate on null.
                    String image = dataSnapshot.child("Image").getValue() != null ? dataSnapshot.child("Image").getValue().toString() : "";
                    String thumbImage = dataSnapshot.child("Thumb_Image").getValue() != null ? dataSnapshot.child("Thumb_Image").getValue().toString() : "";

                    // Any value other than the "default" marker, including an empty one, loads the
                    // thumbnail. Picasso rejects an empty path string, so an empty thumbnail is
                    // passed as null, and only the placeholder is shown.
                    if (!image.equals("default")) {

                        Picasso.with(DashboardVendor.this).load(thumbImage.length() > 0 ? thumbImage : null).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);


                    } else {

                        // For the "default" marker, the social-login photo cached in AppData under
                        // the user's e-mail is tried instead.
                        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                        String email = appData.getString("UserEmail", DEFAULT);
                        String SocialPhoto = appData.getString("SocialPhoto_" + email, DEFAULT);

                        if (Utils_Main.hasSocialPic(SocialPhoto)) {

                            Picasso.with(DashboardVendor.this).load(SocialPhoto).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);

                            // Writing the social photo to both Image and Thumb_Image replaces the
                            // "default" marker. The listener fires again and takes the thumbnail
                            // branch from then on.
                            Map updateMap = new HashMap();
                            updateMap.put("Image", SocialPhoto);
                            updateMap.put("Thumb_Image", SocialPhoto);

                            mUserDatabase.updateChildren(updateMap).addOnCompleteListener(new OnCompleteListener<Void>() {

                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                    task.isSuccessful();
                                }
                            });

                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        String base64EncodedPublicKey =
                "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // The processor is rebuilt on every resume with the application context and this activity
        // as its callback handler. initialize runs before the chain below reaches the subscription
        // checks that use it.
        bp = new BillingProcessor(getApplicationContext(), base64EncodedPublicKey, this);
        bp.initialize();

        // Stopping before starting restarts UnseenMessagesService each time the dashboard comes to
        // the front.
        stopService(new Intent(this, UnseenMessagesService.class));
        startService(new Intent(this, UnseenMessagesService.class));


        // These three keys are in the default SharedPreferences file, not AppData. Here they are
        // reset to no active chat user or post.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("chatIsActive",false).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatUserID","").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatPostID","").apply();

        // Update Labels
        GetProfilePictureAsyncTask getProfilePictureAsyncTask = new GetProfilePictureAsyncTask();
        // Starts the network chain. execute runs onPreExecute synchronously on this thread, so pd
        // has been created and shown before the next line hands it to TaskCanceler.
        getProfilePictureAsyncTask.execute(strUserID);
        taskCanceler = new TaskCanceler(getProfilePictureAsyncTask, false, this, null, pd);
        // The canceller is posted with this task and pd, to run once the timeout elapses.
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }


    //<editor-fold desc="Tutorials and Reminders">
    public void conditionallyGoToBid() {

        // The stored deep link is cleared first while the fields keep the values. A second call
        // from another dialog button still sees the fields, but the next creation finds nothing
        // stored.
        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = appData.edit();
        editor.putString("savedPostID", "");
        editor.putString("linkGoTo", "");
        editor.putString("linkStatus", "");
        editor.commit();

        // Only a non-empty saved post GUID starts the lookup. linkGoTo and linkStatus decide later
        // which screen opens.
        if (savedPostID.length() > 0) {
            // Get post ID from GUID then go there
            GetPostIDFromPostGUIDAsyncTask getPostIDFromPostGUIDAsyncTask = new GetPostIDFromPostGUIDAsyncTask();
            getPostIDFromPostGUIDAsyncTask.execute(savedPostID);
            // This reads the task's own pd, which exists because execute has already run its
            // onPreExecute; the activity-wide pd is not involved.
            taskCanceler = new TaskCanceler(getPostIDFromPostGUIDAsyncTask, false, this, null, getPostIDFromPostGUIDAsyncTask.pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

        }
    }

    /**
     * Opens Scheduling_Calendar on top of the dashboard.
     */
    public void goToCalendar(View view) {
        Intent intent = new Intent(DashboardVendor.this, Scheduling_Calendar.class);
        startActivity(intent);

    }
    /**
     * Manual entry to the tutorial starts at the bids step and, unlike the first-run overview,
     * writes no HasSeen flag.
     */
    public void showTutorial(View view) {

        ShowTutorialDialogBids();

    }
    /**
     * The seen flag is committed before the dialog is built, so the reminder counts as shown
     * however it is closed. Closing it with Back runs neither button, and then
     * conditionallyGoToBid is not reached.
     */
    public void ShowAdReminderDialogOverview() {

        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = appData.edit();
        editor.putString("HasSeenAdReminder", "YES");
        editor.commit();

        AlertDialog.Builder tutorialDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View tutorialView = inflater.inflate(R.layout.layout_fund_ads_reminder, null);

        final RelativeLayout rlTutorialDialog = (RelativeLayout) tutorialView.findViewById(R.id.tutorialDialog);
        final ImageView imgTutorialImage = (ImageView) tutorialView.findViewById(R.id.tutorialImage);
        final TextView lblTutorialText = (TextView) tutorialView.findViewById(R.id.tutorialText);

        tutorialDialog.setTitle("Tip: Generate Leads From Ads");
        tutorialDialog.setView(tutorialView);
        // Both buttons cancel the dialog and continue to conditionallyGoToBid, so any saved deep
        // link opens once the reminder closes.
        tutorialDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                conditionallyGoToBid();
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        conditionallyGoToBid();
                    }
                });
        tutorialDialog.create();
        tutorialDialog.show();
    }
    /**
     * Same pattern as the ad reminder, with its own layout and title: HasSeenSubscriptionReminder
     * is committed first, and both buttons then go on to conditionallyGoToBid.
     */
    public void ShowSubscriptionReminderDialogOverview() {

        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = appData.edit();
        editor.putString("HasSeenSubscriptionReminder", "YES");
        editor.commit();

        AlertDialog.Builder tutorialDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View tutorialView = inflater.inflate(R.layout.layout_subscription_reminder, null);

        final RelativeLayout rlTutorialDialog = (RelativeLayout) tutorialView.findViewById(R.id.tutorialDialog);
        final ImageView imgTutorialImage = (ImageView) tutorialView.findViewById(R.id.tutorialImage);
        final TextView lblTutorialText = (TextView) tutorialView.findViewById(R.id.tutorialText);

        tutorialDialog.setTitle("Get a Business Plan!");
        tutorialDialog.setView(tutorialView);
        tutorialDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
{

                dialog.cancel();
                conditionallyGoToBid();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        tutorialDialog.create();
        tutorialDialog.show();
    }
    /**
     * First of three chained tutorial dialogs: OK moves to bids and then to credits, while Cancel
     * at any step jumps straight to conditionallyGoToBid. Only this first step writes
     * HasSeenTutorial.
     */
    public void ShowTutorialDialogOverview() {

        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = appData.edit();
        editor.putString("HasSeenTutorial", "YES");
        editor.commit();

        AlertDialog.Builder tutorialDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View tutorialView = inflater.inflate(R.layout.layout_tutorial_overview, null);

        final RelativeLayout rlTutorialDialog = (RelativeLayout) tutorialView.findViewById(R.id.tutorialDialog);
        final ImageView imgTutorialImage = (ImageView) tutorialView.findViewById(R.id.tutorialImage);
        final TextView lblTutorialText = (TextView) tutorialView.findViewById(R.id.tutorialText);

        tutorialDialog.setTitle("Quick Overview");
        tutorialDialog.setView(tutorialView);
        tutorialDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            // dismiss rather than cancel is used when moving forward, so the next dialog in the
            // sequence opens next.
            public void onClick(DialogInterface dialog, int id)
            {
                // Continue with the bids tutorial
                dialog.dismiss();
                ShowTutorialDialogBids();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        tutorialDialog.create();
        tutorialDialog.show();
    }
    /**
     * Middle step, also reached directly from showTutorial. OK moves on to the credits dialog;
     * Cancel ends the tour.
     */
    public void ShowTutorialDialogBids() {

        AlertDialog.Builder tutorialDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View tutorialView = inflater.inflate(R.layout.layout_tutorial_bids, null);

        final RelativeLayout rlTutorialDialog = (RelativeLayout) tutorialView.findViewById(R.id.tutorialDialog);
        final ImageView imgTutorialImage = (ImageView) tutorialView.findViewById(R.id.tutorialImage);
        final TextView lblTutorialText = (TextView) tutorialView.findViewById(R.id.tutorialText);

        tutorialDialog.setTitle("Bids");
        tutorialDialog.setView(tutorialView);
        tutorialDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                ShowTutorialDialogCredits();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        tutorialDialog.create();
        tutorialDialog.show();
    }
    /**
     * Last step. Both buttons end the tour in conditionallyGoToBid.
     */
    public void ShowTutorialDialogCredits() {

        AlertDialog.Builder tutorialDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View tutorialView = inflater.inflate(R.layout.layout_tutorial_credits, null);

        final RelativeLayout rlTutorialDialog = (RelativeLayout) tutorialView.findViewById(R.id.tutorialDialog);
        final ImageView imgTutorialImage = (ImageView) tutorialView.findViewById(R.id.tutorialImage);
        final TextView lblTutorialText = (TextView) tutorialView.findViewById(R.id.tutorialText);

        tutorialDialog.setTitle("Credits and Subscriptions");
        tutorialDialog.setView(tutorialView);
        tutorialDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                conditionallyGoToBid();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        tutorialDialog.create();
        tutorialDialog.show();
    }
    //</editor-fold>


    //<editor-fold desc="Checking for App Updates">
    private void showUpdateDialog() {
        // Shown when the store version is newer than the installed one. Update opens the store
        // listing and does not continue to category caching; Cancel continues with
        // TradeCatsCacheingMain as if no update existed.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DashboardVendor.this);
        alertDialog.setTitle("A New Update is Available");

        alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.app_package))));
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // PROCEED ANYWAY
                TradeCatsCacheingMain();
            }
        });

        // Back and touches outside are ignored, so one of the two buttons always decides whether
        // category caching runs.
        alertDialog.setCancelable(false);
        dialog = alertDialog.show();
    }
    /**
     * Builds today's day string in the same dd-MMM-yyyy pattern that CacheTradeCategoriesAsyncTask
     * stores. The cache check therefore changes only when the calendar day changes.
     */
    public void TradeCatsCacheingMain() {

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        Date today = cal.getTime();
        String todayString = sdf.format(today);
        if (CheckIfTradeCatsNeedToBeCached(todayString)) {
            CacheTradeCats();
        }
    }
    /**
     * Returns true when no day is stored, when the stored day differs from todayString, or when
     * either cached collection is missing or empty. Only a same-day cache with both collections
     * non-empty returns false.
     */
    public boolean CheckIfTradeCatsNeedToBeCached(String todayString) {

        boolean result = false;

        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        String LastLoadedTradeCat = appData.getString("LastLoadedTradeCat", "");

        if (LastLoadedTradeCat == null || LastLoadedTradeCat.length() == 0) {
            // Need to cache
            result = true;
        } else if (!LastLoadedTradeCat.equals(todayString)) {
            // Need to cache
            result = true;
        } else {
            // Check for saved values
            String CategoryArrayListString = appData.getString("CategoryArrayList", "");
            String CategoryHashMapString = appData.getString("CategoryHashMap", "");

            // Gson returns null for an empty string, which is what the "" defaults produce when
            // nothing was cached; the checks below treat null as needing a refresh.
            Gson gson = new Gson();
            ArrayList<String> CACHED_CategoryArrayList = gson.fromJson(CategoryArrayListString, new TypeToken<ArrayList<String>>() {}.getType());
            HashMap <String, String> CACHED_CategoryHashMap = gson.fromJson(CategoryHashMapString, new TypeToken<HashMap<String, String>>() {}.getType());

            if (CACHED_CategoryArrayList == null || CACHED_CategoryArrayList.size() == 0) {
                // Need to cache
                result = true;
            } else if (CACHED_CategoryHashMap == null || CACHED_CategoryHashMap.size() == 0) {
                // Need to cache
                result = true;
            } else {
                // DO NOT NEED TO CACHE
                result = false;
            }
        }

        return result;
    }
    //</editor-fold>


    //<editor-fold desc="Payment Handling">
    @Override
    public void onBillingInitialized() {

        /*
         * Called when BillingProcessor was initialized and it's ready to purchase
         */
        Log.d(TAG, "onBillingInitialized");
    }

    /**
     * The billing callbacks only log. In this activity, bp is used to load owned purchases and to
     * check the "subscription" product during the status and dashboard tasks.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        /*
         * Called when requested PRODUCT ID was successfully purchased
         */
        Log.d(TAG, "onProductPurchased: " + productId);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

        /*
         * Called when some error occurred, including the user canceling the buy dialog
         */
        Log.d(TAG, "onBillingError", error);
    }

    @Override
    public void onPurchaseHistoryRestored() {

        /*
         * Called when purchase history was restored and the list of all owned PRODUCT ID's
         * was loaded from Google Play
         */
        Log.d(TAG, "onPurchaseHistoryRestored");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gives BillingProcessor the first chance at each activity result. Results it does not
        // consume go to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {

        // Releases the billing connection made in onResume and detaches the Firebase listener, so
        // no callbacks reach a destroyed activity.
        if (bp != null)
            bp.release();

        if (mUserDatabase != null && mUserListener != null)
            mUserDatabase.removeEventListener(mUserListener);

        super.onDestroy();
    }
    //</editor-fold>


    //<editor-fold desc="Asynctasks">
    public void CacheTradeCats() {

        // Load ALL cats
        CacheTradeCategoriesAsyncTask cacheTradeCategoriesAsyncTask = new CacheTradeCategoriesAsyncTask();
        // The canceller is posted before execute and receives the activity's pd, which
        // GetProfilePictureAsyncTask created earlier in the same chain.
        taskCanceler = new TaskCanceler(cacheTradeCategoriesAsyncTask, false, this, null, pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        cacheTradeCategoriesAsyncTask.execute("");
    }

    /**
     * Fetches all trade categories, keeps them in the two activity collections, saves them with
     * today's day string in AppData, and dismisses pd. It creates no dialog of its own.
     */
    public class CacheTradeCategoriesAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built on the main thread in onPreExecute and read later by doInBackground.
         */
        String LoadCategories_URL;
        /**
         * Starts at 1. doInBackground sets it to 0 on any exception, so onPostExecute can tell a
         * transport failure from a server reply.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadCategories_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_TRADE_CATEGORIES_URL);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                URL url = new URL(LoadCategories_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                // setRequestProperty replaces an earlier value for the same header, so the
                // Content-Type actually sent is application/json.
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                JSONObject inputDesiredObj = new JSONObject();
                // This request carries an empty userDataEncrypted value, while the other tasks
                // send an encrypted user ID.
                String userDataEncrypted = "";
                inputDesiredObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
                out.writeBytes(inputDesiredObj.toString());
                out.flush();
                out.close();

                StringBuilder sb = new StringBuilder();
                // On a non-200 reply nothing is appended and sb stays empty. The first
                // deleteCharAt below then throws StringIndexOutOfBoundsException, the catch-all
                // sets flag to 0, and the user sees the no-internet toast.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Success
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, httpURLConnection.getResponseMessage());
                    // Error
                }

                // Drops the first six and the last three characters before cleaning. The last
                // character removed is the newline that the read loop appends after the final
                // line. A reply shorter than nine characters throws here and takes the flag 0
                // path.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // Refine result
                String sbRefined = Utils_Main.sbToCleanString(sb);

                return sbRefined;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e) {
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // flag 1 means doInBackground returned a cleaned body, which is parsed as a JSON
            // object.
            if (flag == 1) {

                try {

                    JSONObject jsonObject = new JSONObject(s);

                    String STATUS = "";
                    if (jsonObject.has("status")) {
                        STATUS = jsonObject.getString("status");
                    }

                    String REASON = "";
                    if (jsonObject.has("reason")) {
                        REASON = jsonObject.getString("reason");
                    }

                    // Every key except status becomes one category: its value is appended to the
                    // list and stored under its key in the map. For the reply
                    // {"status":"success","7":"Roofing"}, the list is [Roofing] and the map is
                    // {7=Roofing}.
                    if (STATUS.equals("success")) {

                        Iterator<String> iter = jsonObject.keys();

                        // Fresh collections replace the earlier ones, so categories that the
                        // server no longer returns do not carry over from a previous load.
                        CategoryArrayList = new ArrayList<String>();
                        CategoryHashMap = new HashMap<String, String>();

                        while (iter.hasNext()) {

                            String key = iter.next();

                            if (!key.equals("status")) {
                                String value = jsonObject.getString(key);
                                CategoryArrayList.add(value);
                                CategoryHashMap.put(key, value);
                            }
                        }

                        Gson gson = new Gson();
                        String CategoryArrayListString = gson.toJson(CategoryArrayList);
                        String CategoryHashMapString = gson.toJson(CategoryHashMap);

                        // Save time date of cache
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                        Date today = cal.getTime();
                        String todayString = sdf.format(today);

                        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = appData.edit();
                        editor.putString("LastLoadedTradeCat", todayString);
                        editor.putString("CategoryArrayList", CategoryArrayListString);
                        editor.putString("CategoryHashMap", CategoryHashMapString);
                        editor.commit();

                        pd.dismiss();

                    } else if (STATUS.equals("invalid")) {
                        pd.dismiss();
                        Toast.makeText(DashboardVendor.this, " Invalid User!", Toast.LENGTH_SHORT).show();;
                    } else if (STATUS.equals("failure")) {
                        pd.dismiss();
                        if (REASON.equals("noaccess")) {
                            Toast.makeText(DashboardVendor.this, "You can not access this data!", Toast.LENGTH_SHORT).show();;
                        } else {
                            Toast.makeText(DashboardVendor.this, "Can not load trade categories!", Toast.LENGTH_SHORT).show();;
                        }
                    } else {
                        pd.dismiss();
                        // DO NOTHING
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(DashboardVendor.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the dashboard summary for the user ID passed to execute. It fills the name, location
     * and count labels, stores name, city, state and subscription data in AppData, and picks the
     * next step: cancel a lapsed Google Play subscription, force a sign-in, or go on to the
     * version check.
     */
    public class DashAsyncTask extends AsyncTask<String, Void, String> {

        String Dashboard_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Built in onPreExecute on the main thread from the two string resources.
            Dashboard_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_DASHBOARD_URL);
        }

        @Override
        protected String doInBackground(String... params) {

            String UserID = params[0];

            try {

                URL url = new URL(Dashboard_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                String testInput = UserID;
                // The user ID is encrypted with Rijndael.encrypt and sent as the only field of the
                // JSON body, the same shape the other user-specific tasks use.
                String userDataEncrypted = Rijndael.encrypt(testInput);
                JSONObject inputDesiredObj = new JSONObject();
                inputDesiredObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
                out.writeBytes(inputDesiredObj.toString());
                out.flush();
                out.close();

                StringBuilder sb = new StringBuilder();
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Success
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, httpURLConnection.getResponseMessage());
                    // Error
                }

                // Same trimming as the other tasks: six characters from the front and three from
                // the end, with short or empty replies ending up in the catch-all.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // Refine result
                String sbRefined = Utils_Main.sbToCleanString(sb);
                Log.d(TAG, sbRefined);
                Log.d(TAG, "TEST TEST");

                return sbRefined;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                pd.dismiss();
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                pd.dismiss();
                e.printStackTrace();
            }
            catch (JSONException e) {
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                pd.dismiss();
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                pd.dismiss();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (flag == 1) {

                try {

                    JSONObject jsonObject = new JSONObject(s);

                    String STATUS = "";
                    if (jsonObject.has("status")) {
                        STATUS = jsonObject.getString("status").trim();
                    }
                    String REASON = "";
                    if (jsonObject.has("reason")) {
                        REASON = jsonObject.getString("reason").trim();
                    }

                    // Every optional field has a default when absent: counts become "0", and names
                    // and places become empty strings.
                    String credits = "0";
                    if (jsonObject.has("credits")) {
                        credits = jsonObject.getString("credits").trim();
                    }

                    String bids = "0";
                    if (jsonObject.has("bids")) {
                        bids = jsonObject.getString("bids").trim();
                    }

                    String posts = "0";
                    if (jsonObject.has("posts")) {
                        posts = jsonObject.getString("posts").trim();
                    }

                    String numOtherUsersWhoBidForMyPost = "0";
                    if (jsonObject.has("others_bids")) {
                        numOtherUsersWhoBidForMyPost = jsonObject.getString("others_bids").trim();
                    }

                    String numOfMyBidsAcceptedByOtherUsers = "0";
                    if (jsonObject.has("your_accepted_bids")) {
                        numOfMyBidsAcceptedByOtherUsers = jsonObject.getString("your_accepted_bids").trim();
                    }

                    // A non-empty subscription_method alone marks the user as subscribed. That YES
                    // is committed at once, before the status is checked.
                    String subscribed = "NO";
                    String SUBSCRIPTION_METHOD = "";
                    Boolean isSubscribed = false;

                    if (jsonObject.has("subscription_method")) {
                        SUBSCRIPTION_METHOD = jsonObject.getString("subscription_method").trim();
                    }
                    if (SUBSCRIPTION_METHOD.trim().length() > 0) {
                        isSubscribed = true;
                        subscribed = "YES";

                        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = appData.edit();
                        editor.putString("isSubscribed_" + strUserID, subscribed);
                        editor.commit();
                    }

                    // Get user details
                    String firstname = "", lastname = "", city = "", state = "";
                    if (jsonObject.has("firstname")) {
                        firstname = jsonObject.getString("firstname").trim();
                    }
                    if (jsonObject.has("lastname")) {
                        lastname = jsonObject.getString("lastname").trim();
                    }

                    // Joined with a single space, so firstname "A" with no lastname gives "A "
                    // with a trailing space.
                    String name = firstname + " " + lastname;

                    if (jsonObject.has("city")) {
                        city = jsonObject.getString("city").trim();
                    }
                    if (jsonObject.has("state")) {
                        state = jsonObject.getString("state").trim();
                    }

                    // City and state are joined with a comma only when both are present: "Town"
                    // and "ST" give "Town, ST", city alone gives "Town", and neither leaves the
                    // label empty.
                    String location = "";
                    if (city.length() > 0 && state.length() > 0) {
                        location = city + ", " + state;
                    } else if (city.length() > 0) {
                        location = city;
                    } else if (state.length() > 0) {
                        location = state;
                    }

                    // Stays true only for a success reply that does not start
                    // CancelSubscriptionAsyncTask. It gates the version check and category caching
                    // at the end.
                    boolean proceedWithAutoLogin = true;

                    if (STATUS.equals("success")) {

                        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = appData.edit();
                        editor.putString("UserName", name);
                        editor.putString("UserID", strUserID);
                        editor.putString("UserCity", city);
                        editor.putString("UserState", state);
                        // Both subscription keys are rewritten, so when the server reports no
                        // method the cache becomes NO with an empty method.
                        if (isSubscribed) {
                            subscribed = "YES";
                        } else {
                            subscribed = "NO";
                            SUBSCRIPTION_METHOD = "";
                        }
                        editor.putString("isSubscribed_" + strUserID, subscribed);
                        editor.putString("subscriptionMethod_" + strUserID, SUBSCRIPTION_METHOD);
                        editor.commit();

                        // Set the values
                        lblUserName.setText(name);
                        lblUserLocation.setText(location);
                        // The post count label is filled from your_accepted_bids.
                        lblPostCount.setText(numOfMyBidsAcceptedByOtherUsers);
                        lblCreditsCount.setText(credits);
                        lblBidCount.setText(bids);

                        // For Google Play subscriptions the local billing state is checked too:
                        // loadOwnedPurchasesFromGoogle refreshes the owned list, then
                        // isSubscribed("subscription") decides. An inactive product starts
                        // CancelSubscriptionAsyncTask, which keeps pd showing and comes back
                        // through a new DashAsyncTask.
                        if (subscribed.equals("YES") && SUBSCRIPTION_METHOD.equals("ANDROID")) { //Subscription
                            //To download available or purchased products from Google Play:
                            bp.loadOwnedPurchasesFromGoogle();

                            //To check if there is an active subscription:
                            Boolean hasActiveSubscription = bp.isSubscribed("subscription");

                            if (!hasActiveSubscription) {

                                proceedWithAutoLogin = false;
                                CancelSubscriptionAsyncTask subscriptionAsyncTask = new CancelSubscriptionAsyncTask();
                                taskCanceler = new TaskCanceler(subscriptionAsyncTask, false, DashboardVendor.this, null, pd);
                                handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                                subscriptionAsyncTask.execute(strUserID);
                            } else {
                                proceedWithAutoLogin = true;
                                pd.dismiss();
                            }
                        } else {
                            proceedWithAutoLogin = true;
                            pd.dismiss();
                        }

                    } else if (STATUS.equals("failure")) {
                        pd.dismiss();
                        proceedWithAutoLogin = false;

                        // Force signin
                        Intent intent = new Intent(DashboardVendor.this, SignIn_Screen.class);
                        if (fromSocialAuth) {
                            intent.putExtra("toastOnLoad", "Accounts linked");
                        } else {
                            intent.putExtra("toastOnLoad", "Your session has expired");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        pd.dismiss();
                        proceedWithAutoLogin = false;

                        // Force signin
                        Intent intent = new Intent(DashboardVendor.this, SignIn_Screen.class);
                        if (fromSocialAuth) {
                            intent.putExtra("toastOnLoad", "Accounts linked");
                        } else {
                            intent.putExtra("toastOnLoad", "Your session has expired");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    }

                    // The Play Store check runs at most once per day. CheckAppVersionDay holds the
                    // last checked day, and GetVersionCodeAsyncTask writes today's value. On other
                    // days the chain goes straight to category caching.
                    if (proceedWithAutoLogin) {

                        try {
                            // Read here so that GetVersionCodeAsyncTask can compare it with the
                            // store's value.
                            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);

                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                        Date today = cal.getTime();
                        String todayString = sdf.format(today);
                        String lastCheckedString = appData.getString("CheckAppVersionDay", "N/A");

                        if (!todayString.equals(lastCheckedString)) {
                            GetVersionCodeAsyncTask getVersionCodeAsyncTask = new GetVersionCodeAsyncTask();
                            taskCanceler = new TaskCanceler(getVersionCodeAsyncTask, false, DashboardVendor.this, null, pd);
                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                            getVersionCodeAsyncTask.execute();
                        } else {
                            TradeCatsCacheingMain();
                        }
                    }

                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(DashboardVendor.this, "Could Not Get Dashboard Data!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(DashboardVendor.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            } else {
                pd.dismiss();
            }
        }
    }


    /**
     * Asks the server to end the user's subscription. On success it marks the user unsubscribed
     * with no method in AppData and reloads the dashboard through a new DashAsyncTask; any other
     * status forces a sign-in, as DashAsyncTask does.
     */
    public class CancelSubscriptionAsyncTask extends AsyncTask<String, Void, String> {

        String CanelSubscription_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CanelSubscription_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_CANCEL_SUBSCRIPTION_URL);
        }

        @Override
        protected String doInBackground(String... params) {

            String UserID = params[0];

            try {

                URL url = new URL(CanelSubscription_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                String testInput = UserID;
                // Same encrypted user ID body as DashAsyncTask.
                String userDataEncrypted = Rijndael.encrypt(testInput);
                JSONObject inputDesiredObj = new JSONObject();
                inputDesiredObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
                out.writeBytes(inputDesiredObj.toString());
                out.flush();
                out.close();

                StringBuilder sb = new StringBuilder();
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Success
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, httpURLConnection.getResponseMessage());
                    // Error
                }

                // Same six-front, three-back trimming as the other tasks.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // Refine result
                String sbRefined = Utils_Main.sbToCleanString(sb);

                return sbRefined;
            } catch (MalformedURLException e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (flag == 1) {

                try {

                    JSONObject jsonObject = new JSONObject(s);

                    String STATUS = "";
                    if (jsonObject.has("status")) {
                        STATUS = jsonObject.getString("status").trim();
                    }

                    // pd is not dismissed on success; the follow-up DashAsyncTask closes it when
                    // it finishes.
                    if (STATUS.equals("success")) {

                        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = appData.edit();
                        editor.putString("isSubscribed_" + strUserID, "NO");
                        editor.putString("subscriptionMethod_" + strUserID, "");
                        editor.commit();

                        DashAsyncTask dashAsyncTask = new DashAsyncTask();
                        taskCanceler = new TaskCanceler(dashAsyncTask, false, DashboardVendor.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        dashAsyncTask.execute(strUserID);

                    } else if (STATUS.equals("failure")) {

                        pd.dismiss();

                        // Force signin
                        Intent intent = new Intent(DashboardVendor.this, SignIn_Screen.class);
                        if (fromSocialAuth) {
                            intent.putExtra("toastOnLoad", "Accounts linked");
                        } else {
                            intent.putExtra("toastOnLoad", "Your session has expired");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        pd.dismiss();

                        // Force signin
                        Intent intent = new Intent(DashboardVendor.this, SignIn_Screen.class);
                        if (fromSocialAuth) {
                            intent.putExtra("toastOnLoad", "Accounts linked");
                        } else {
                            intent.putExtra("toastOnLoad", "Your session has expired");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    }

                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(DashboardVendor.this, "Could Not Get Dashboard Data!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(DashboardVendor.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            } else {
                pd.dismiss();
            }
        }
    }

    /**
     * Gets the published version by fetching this app's Google Play page with Jsoup and reading
     * the text next to the "Current Version" label, then chooses between the update dialog and
     * category caching. A null result means the page could not be fetched or had no matching
     * label.
     */
    public class GetVersionCodeAsyncTask extends AsyncTask<Void, String, String> {

        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            String newVersion = null;
            try {

                // Jsoup waits up to 30000 ms and sends a desktop browser user agent and referrer.
                // The hl=en parameter requests the English page so that the English label text
                // below can match.
                Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getString(R.string.app_package) + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                if (document != null) {
                    // For each element whose own text contains the label, the text of every
                    // sibling element is assigned in turn, so the last sibling of the last match
                    // wins.
                    Elements element = document.getElementsContainingOwnText("Current Version");
                    for (Element ele : element) {
                        if (ele.siblingElements() != null) {
                            Elements sibElemets = ele.siblingElements();
                            for (Element sibElemet : sibElemets) {
                                newVersion = sibElemet.text();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return newVersion;
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);

            // pd is closed first. Today is then recorded as checked whatever the outcome, so a
            // failed fetch is not retried until the day changes.
            pd.dismiss();

            SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
            SharedPreferences.Editor editor = appData.edit();
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            Date today = cal.getTime();
            String todayString = sdf.format(today);
            editor.putString("CheckAppVersionDay", todayString);
            editor.commit();

            // Versions are compared as floats: installed 1.4 against store 1.5 opens the update
            // dialog, installed 1.5 against store 1.4 shows the beta toast, and equal values go
            // straight to caching. Text that does not parse reaches the NumberFormatException
            // handler, which also continues with caching.
            if (onlineVersion != null && !onlineVersion.isEmpty()) {

                try {

                    if ((Float.valueOf(currentVersion)) < (Float.valueOf(onlineVersion))) {
                        // Warn user to download new version
                        showUpdateDialog();
                    } else if (Float.valueOf(currentVersion) > Float.valueOf(onlineVersion) &&
                            Float.valueOf(onlineVersion) > 0) {
                        // On beta version
                        Toast.makeText(DashboardVendor.this, "Please Note: Your are using a beta version of the app", Toast.LENGTH_SHORT).show();
                        TradeCatsCacheingMain();
                    } else {
                        TradeCatsCacheingMain();
                    }

                } catch (NumberFormatException exceptionReason) {
                    Log.d(TAG, "Either online version or current version is not a valid float", exceptionReason);

                    // PROCEED ANYWAY
                    TradeCatsCacheingMain();
                }
            } else {

                // PROCEED ANYWAY
                TradeCatsCacheingMain();
            }
            Log.d(TAG, "Current version " + currentVersion + "playstore version " + onlineVersion);

        }
    }

    /**
     * Resolves the saved post GUID to a post ID behind its own spinner. It then opens
     * Bid_Description when linkGoTo is "opp" or Post_Description when it is "post", passing
     * linkStatus as BidStatus or PostStatus.
     */
    public class GetPostIDFromPostGUIDAsyncTask extends AsyncTask<String, Void, String> {

        String PostID_URL;
        int flag = 1;
        /**
         * This pd shadows the activity's field, so creating or dismissing it never touches the
         * dashboard chain's dialog.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PostID_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_POST_ID_FROM_GUID);
            // Created and shown in onPreExecute, which runs inside execute, so
            // conditionallyGoToBid can hand this dialog to its TaskCanceler right after starting
            // the task.
            pd = new ProgressDialog(DashboardVendor.this);
            pd.setMessage("Going to post... Please wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                URL url = new URL(PostID_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                String testInput = params[0];
                // Unlike the other tasks, the GUID is encrypted through Rijndael.encryptUser
                // together with strUserID and the activity context.
                String userDataEncrypted = Rijndael.encryptUser(testInput, strUserID ,DashboardVendor.this);
                JSONObject inputDesiredObj = new JSONObject();
                inputDesiredObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
                out.writeBytes(inputDesiredObj.toString());
                out.flush();
                out.close();

                StringBuilder sb = new StringBuilder();
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Success
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, httpURLConnection.getResponseMessage());
                    // Error
                }

                // Same six-front, three-back trimming as the other tasks.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // Refine result
                String sbRefined = Utils_Main.sbToCleanString(sb);

                return sbRefined;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e) {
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (flag == 1) {

                try {

                    JSONObject jsonObject = new JSONObject(s);

                    String STATUS = "";
                    if (jsonObject.has("status")) {
                        STATUS = jsonObject.getString("status");
                    }
                    if (STATUS.equals("success")) {

                        String postID = "";

                        if (jsonObject.has("postID")) {
                            postID = jsonObject.getString("postID");

                            // Any other linkGoTo value, including an empty one, opens nothing but
                            // still closes the spinner below.
                            if (linkGoTo.equals("opp")) {
                                Intent intent = new Intent(DashboardVendor.this, Bid_Description.class);
                                intent.putExtra("ID", postID);
                                intent.putExtra("BidStatus", linkStatus);
                                startActivity(intent);
                            } else if (linkGoTo.equals("post")) {
                                Intent intent = new Intent(DashboardVendor.this, Post_Description.class);
                                intent.putExtra("ID", postID);
                                intent.putExtra("PostStatus", linkStatus);
                                startActivity(intent);
                            }
                        }

                        pd.dismiss();
                    } else if (STATUS.equals("invalid")) {
                        pd.dismiss();
                    } else if (STATUS.equals("failure")) {
                        pd.dismiss();
                    } else {
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(DashboardVendor.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First task of the resume chain. It creates and shows the shared, non-cancelable pd, fetches
     * the profile picture link, shows and caches it, and then hands pd on to
     * GetSubscriptionStatusAsyncTask.
     */
    public class GetProfilePictureAsyncTask extends AsyncTask<String, Void, String> {

        String GetProfilePic_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            GetProfilePic_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_PROFILE_PICTURE_URL);
            // Assigns the activity's pd field, replacing the dialog from any earlier resume. Later
            // tasks in the chain dismiss this instance.
            pd = new ProgressDialog(DashboardVendor.this);
            pd.setMessage(getString(R.string.DashboardAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String UserID = params[0];

            try {

                URL url = new URL(GetProfilePic_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                String testInput = UserID;
                // Same encrypted user ID body as the other user-specific tasks.
                String userDataEncrypted = Rijndael.encrypt(testInput);
                JSONObject inputDesiredObj = new JSONObject();
                inputDesiredObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
                out.writeBytes(inputDesiredObj.toString());
                out.flush();
                out.close();

                StringBuilder sb = new StringBuilder();
                // There is no else branch here. A non-200 reply leaves sb empty, fails in the
                // deletions below, and is reported as a connection problem.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Success
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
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

                // Refine result
                String sbRefined = Utils_Main.sbToCleanString(sb);

                return sbRefined;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e) {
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (flag == 1) {

                try {

                    JSONObject jsonObject = new JSONObject(s);

                    String STATUS = "";
                    if (jsonObject.has("status")) {
                        STATUS = jsonObject.getString("status").trim();
                    }

                    String LINK = "";
                    if (STATUS.equals("success")) {
                        // Success
                        if (jsonObject.has("link")) {
                            LINK = jsonObject.getString("link").trim();
                            // Pattern.quote makes the backslash a literal, so escaped slashes in
                            // the link are unescaped: "a\/b.jpg" becomes "a/b.jpg".
                            LINK = LINK.replaceAll(Pattern.quote("\\"), "");
                        }
                        if (LINK.length() > 0) {
                            Picasso.with(DashboardVendor.this)
                                    .load(LINK)
                                    .placeholder(R.drawable.img_default_profile_pic)
                                    .into(profilePicImage);
                        }
                        // The link is cached even when empty, replacing the previous one. onCreate
                        // shows a cached link only when its length is non-zero.
                        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = appData.edit();
                        editor.putString("profilePicture_" + strUserID, LINK);
                        editor.commit();

                        // Continues the chain while pd keeps showing.
                        GetSubscriptionStatusAsyncTask getSubscriptionStatusAsyncTask = new GetSubscriptionStatusAsyncTask();
                        taskCanceler = new TaskCanceler(getSubscriptionStatusAsyncTask, false, DashboardVendor.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        getSubscriptionStatusAsyncTask.execute(strUserID);

                    } else if (STATUS.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(DashboardVendor.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DashboardVendor.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();;
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(DashboardVendor.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();;
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(DashboardVendor.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the server's subscription record and caches its YES or NO flag and origin. For an
     * expired Google Play subscription it checks local billing and then cancels or renews on the
     * server; otherwise it loads the dashboard.
     */
    public class GetSubscriptionStatusAsyncTask extends AsyncTask<String, Void, String> {

        String GetSubscriptionStatus_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            GetSubscriptionStatus_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_SUBSCRIPTION_STATUS_URL);
        }

        @Override
        protected String doInBackground(String... params) {

            String userID = params[0];

            try {

                URL url = new URL(GetSubscriptionStatus_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                String testInput = userID;
                // Same encrypted user ID body as the other user-specific tasks.
                String userDataEncrypted = Rijndael.encrypt(testInput);
                JSONObject inputDesiredObj = new JSONObject();
                inputDesiredObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
                out.writeBytes(inputDesiredObj.toString());
                out.flush();
                out.close();

                StringBuilder sb = new StringBuilder();
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Success
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, httpURLConnection.getResponseMessage());
                    // Error
                }

                // Same six-front, three-back trimming as the other tasks.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // Refine result
                String sbRefined = Utils_Main.sbToCleanString(sb);
                Log.d(TAG, sbRefined);
                Log.d(TAG, "TEST TEST");

                return sbRefined;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e) {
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (flag == 1) {

                try {

                    // The spinner closes before parsing. Later tasks still receive and dismiss
                    // this same pd, and the null checks allow for it never having been created.
                    if (pd != null) {
                        pd.dismiss();
                    }

                    JSONObject jsonObject = new JSONObject(s);

                    String STATUS = "";
                    if (jsonObject.has("status")) {
                        STATUS = jsonObject.getString("status").trim();
                    }
                    String subscribed = "";
                    if (jsonObject.has("subscribed")) {
                        subscribed = jsonObject.getString("subscribed").trim();
                    }

                    // Only the exact text "true" counts as subscribed; "TRUE" or "1" give NO.
                    Boolean isSubscribed = subscribed.equals("true");

                    String subscribedString = isSubscribed ? "YES" : "NO";

                    String ExpireDate = "";
                    if (jsonObject.has("expiration_date")) {
                        ExpireDate = jsonObject.getString("expiration_date").trim();
                    }

                    Boolean hasExpired = false;

                    // The timestamp is converted by Utils_Main.dateTimeStampToDateString and
                    // parsed as MM/dd/yyyy, which yields midnight at the start of that day. The
                    // subscription therefore counts as expired from that midnight on, and an
                    // expired date overrides the flag to NO.
                    if (ExpireDate.length() > 0) {

                        SimpleDateFormat sdf;

                        String formattedDate = Utils_Main.dateTimeStampToDateString(ExpireDate);
                        sdf = new SimpleDateFormat("MM/dd/yyyy");
                        java.util.Date expireDate = sdf.parse(formattedDate);

                        Date currentDate = new Date();
                        if (currentDate.after(expireDate)) {
                            // Expired
                            subscribedString = "NO";
                            hasExpired = true;
                        }
                    }

                    String subscriptionMethod = "";

                    // origin is stored as the subscription method. The value ANDROID selects the
                    // Google Play checks below.
                    if (jsonObject.has("origin")) {
                        subscriptionMethod = jsonObject.getString("origin").trim();
                    }

                    SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                    SharedPreferences.Editor editor = appData.edit();
                    editor.putString("isSubscribed_" + strUserID, subscribedString);
                    editor.putString("subscriptionMethod_" + strUserID, subscriptionMethod);
                    editor.commit();

                    // Only an expired Google Play subscription consults bp. If Google no longer
                    // reports the "subscription" product as active, the server record is
                    // cancelled; if it does, the server is told to renew. Both paths end in
                    // DashAsyncTask on success.
                    if (hasExpired && subscriptionMethod.equals("ANDROID")) {
                        //To download available or purchased products from Google Play:
                        bp.loadOwnedPurchasesFromGoogle();

                        //To check if there is an active subscription:
                        Boolean hasActiveSubscription = bp.isSubscribed("subscription");

                        if (!hasActiveSubscription) {
                            CancelSubscriptionAsyncTask subscriptionAsyncTask = new CancelSubscriptionAsyncTask();
                            taskCanceler = new TaskCanceler(subscriptionAsyncTask, false, DashboardVendor.this, null, pd);
                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                            subscriptionAsyncTask.execute(strUserID);
                        } else {
                            BuySubscriptionAsyncTask buySubscriptionAsyncTask = new BuySubscriptionAsyncTask();
                            taskCanceler = new TaskCanceler(buySubscriptionAsyncTask, false, DashboardVendor.this, null, pd);
                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                            buySubscriptionAsyncTask.execute(strUserID);
                        }

                    } else {

                        // Every other case, including active and non-Google subscriptions, goes
                        // straight to the dashboard load.
                        DashAsyncTask dashAsyncTask = new DashAsyncTask();
                        taskCanceler = new TaskCanceler(dashAsyncTask, false, DashboardVendor.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        dashAsyncTask.execute(strUserID);
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "ERROR", e);
                    Toast.makeText(DashboardVendor.this, "Error!", Toast.LENGTH_SHORT).show();;
                    if (pd != null) {
                        pd.dismiss();
                    }
                    e.printStackTrace();
                } catch (ParseException e) {
                    Log.d(TAG, "ERROR", e);
                    if (pd != null) {
                        pd.dismiss();
                    }
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                if (pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(DashboardVendor.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tells the server that the Google Play subscription renewed. On success it records a next
     * check date one month ahead, marks the user subscribed through ANDROID, and reloads the
     * dashboard.
     */
    public class BuySubscriptionAsyncTask extends AsyncTask<String, Void, String> {

        String BuySubscription_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            BuySubscription_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_RENEW_SUBSCRIPTION_URL);
        }

        @Override
        protected String doInBackground(String... params) {

            String userID = params[0];

            try {

                URL url = new URL(BuySubscription_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                String testInput = userID;
                // Same encrypted user ID body as the other user-specific tasks.
                String userDataEncrypted = Rijndael.encrypt(testInput);
                JSONObject inputDesiredObj = new JSONObject();
                inputDesiredObj.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
                out.writeBytes(inputDesiredObj.toString());
                out.flush();
                out.close();

                StringBuilder sb = new StringBuilder();
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Success
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, httpURLConnection.getResponseMessage());
                    // Error
                }

                // Same six-front, three-back trimming as the other tasks.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // Refine result
                String sbRefined = Utils_Main.sbToCleanString(sb);
                Log.d(TAG, sbRefined);
                Log.d(TAG, "TEST TEST");

                return sbRefined;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e) {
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (flag == 1) {

                try {

                    JSONObject jsonObject = new JSONObject(s);

                    String STATUS = "";
                    if (jsonObject.has("status")) {
                        STATUS = jsonObject.getString("status").trim();
                    }

                    if (STATUS.equals("success")) {

                        //Success
                        Calendar cal = Calendar.getInstance();
                        // Calendar.add clamps the day when the next month is shorter, so the 31st
                        // becomes the last day of a 30-day month.
                        cal.add(Calendar.MONTH,1);
                        Date newDate = cal.getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                        String newDateString = sdf.format(newDate);

                        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = appData.edit();
                        editor.putString("subscriptionCheck_" + strUserID, newDateString);
                        editor.putString("isSubscribed_" + strUserID, "YES");
                        editor.putString("subscriptionMethod_" + strUserID, "ANDROID");
                        editor.commit();

                        DashAsyncTask dashAsyncTask = new DashAsyncTask();
                        taskCanceler = new TaskCanceler(dashAsyncTask, false, DashboardVendor.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        dashAsyncTask.execute(strUserID);

                    } else if (STATUS.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(DashboardVendor.this, "Error upgrading account", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DashboardVendor.this, "Error upgrading account", Toast.LENGTH_SHORT).show();;
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(DashboardVendor.this, "Error upgrading account", Toast.LENGTH_SHORT).show();;
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(DashboardVendor.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
//</editor-fold>


    //    <editor-fold desc="Toolbar buttons ">
    public void GoToMakePayment(View view) {
        // Layout click handlers. These open screens on top of the dashboard, while the role-based
        // handlers below finish it.
        Intent intent = new Intent(DashboardVendor.this, Payment_MakePayment.class);
        startActivity(intent);
    }

    public void GoToMyPosts(View view) {
        Intent intent = new Intent(DashboardVendor.this, Post_ViewAllPosts.class);
        startActivity(intent);
    }

    public void GoToMyBids(View view) {
        Intent intent = new Intent(DashboardVendor.this, Bid_ViewMyBids.class);
        startActivity(intent);
    }

    public void GoToMyWallet(View view) {

        Intent intent = new Intent(DashboardVendor.this, Wallet_Dashboard.class);

        // Passes the label text as currently shown, so before DashAsyncTask fills it the wallet
        // receives the layout's initial text.
        String credits = lblCreditsCount.getText().toString();

        intent.putExtra("CreditsRemaining", credits);

        startActivity(intent);
    }

    public void GoToDashboard(View view) {
        // Finishing and starting a fresh instance runs onCreate and onResume again, and with them
        // the whole network chain.
        finish();
        Intent intent = new Intent(DashboardVendor.this, DashboardVendor.class);
        startActivity(intent);
    }

    public void GoToNewPost(View view) {

        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        String isCustomer = appData.getString("IsCustomer",DEFAULT);
        String isVendor = appData.getString("IsVendor", DEFAULT);

        // Customers, with or without the vendor role, go to Post_AddNew, and vendor-only users go
        // to Bid_ViewMyBids; each route finishes the dashboard. A user with neither flag stays
        // here.
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
        //If both are yes then customers goes to post screen
            finish();
            Intent intent = new Intent(DashboardVendor.this, Post_AddNew.class);
            startActivity(intent);
        }else if(isCustomer.equals("YES")){
            finish();
            Intent intent = new Intent(DashboardVendor.this, Post_AddNew.class);
            startActivity(intent);
        }else if(isVendor.equals("YES")){
            Intent intent = new Intent(DashboardVendor.this, Bid_ViewMyBids.class);
            startActivity(intent);
            finish();
        }
    }

    public void GoToPlaceBid(View view) {
        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        String isCustomer = appData.getString("IsCustomer",DEFAULT);
        String isVendor = appData.getString("IsVendor", DEFAULT);
        // DefaultSearchScreen selects map or list search and defaults to LIST. Only the exact
        // value MAP opens the live map.
        String defaultSearchScreen = appData.getString("DefaultSearchScreen", "LIST");

        // Every vendor, including one who is also a customer, goes to bid search, and
        // customer-only users go to Post_ViewAllPosts; each route finishes the dashboard. A user
        // with neither flag stays here.
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
            if (defaultSearchScreen.equals("MAP")) {
                Intent intent = new Intent(DashboardVendor.this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(DashboardVendor.this, Bid_SearchBids.class);
                startActivity(intent);
            }
            finish();
        }else if(isCustomer.equals("YES")){
            Intent intent = new Intent(DashboardVendor.this, Post_ViewAllPosts.class);
            startActivity(intent);
            finish();
        }
        else if(isVendor.equals("YES")){

            if (defaultSearchScreen.equals("MAP")) {
                Intent intent = new Intent(DashboardVendor.this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(DashboardVendor.this, Bid_SearchBids.class);
                startActivity(intent);
            }
            finish();
        }
    }

    public void GoToMessaging(View view) {
        // Opens Message_Dashboard on top of the dashboard. When the dashboard resumes, onResume
        // clears the chat keys again.
        Intent intent = new Intent(DashboardVendor.this, Message_Dashboard.class);
        startActivity(intent);
    }

    public void GoToSettings(View view) {
        // Opens Settings_Menu on top of the dashboard without finishing it.
        Intent intent = new Intent(DashboardVendor.this, Settings_Menu.class);
        startActivity(intent);
    }
//</editor-fold>


}

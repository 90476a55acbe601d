/*
 * Runs the home screen for users flagged as both customer and vendor; onCreate forwards users
 * flagged as only one of the two to their own dashboards. Each onResume starts a chain of
 * background requests, each started from the previous one's onPostExecute: profile picture, then
 * subscription status (which may renew or cancel an expired store subscription on the server),
 * then dashboard counts, then a once-a-day store version check, then a once-a-day refresh of
 * cached trade categories. The steps share the progress dialog field pd, the taskCanceler field
 * and the "AppData" preferences file, and every task is paired with a TaskCanceler posted on
 * handler after Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS. Separately, onCreate picks a
 * tutorial or reminder dialog sequence whose buttons lead to conditionallyGoToBid, which follows a
 * saved post link once. An EventBus subscriber keeps the unread-message badge current while the
 * activity is started.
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

public class Dashboard extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    /**
     * strUserID comes from the "UserID" preference in onCreate and is the argument of most server
     * tasks here, as well as the suffix of per-user preference keys such as "isSubscribed_",
     * "subscriptionMethod_" and "profilePicture_"; strUserEmailID holds the "UserEmail"
     * preference.
     */
    String strUserEmailID, strUserID;
    private CircleImageView profilePicImage;
    /**
     * Holds the update dialog returned by builder.show() in showUpdateDialog.
     */
    Dialog dialog;
    /**
     * Filled by DashAsyncTask from the installed package's versionName and compared as a float
     * with the store version in GetVersionCodeAsyncTask.
     */
    String currentVersion;
    /**
     * Shared progress dialog for the resume chain: GetProfilePictureAsyncTask.onPreExecute creates
     * and shows it, each later TaskCanceler receives it, and whichever step ends the chain
     * (success, failure or error) dismisses it. Tasks without a dialog of their own dismiss this
     * one.
     */
    ProgressDialog pd;
    /**
     * True for a single onCreate when the "SocialAuth" preference was "YES"; it suppresses the
     * tutorial and reminder dialogs and makes the sign-in redirects show "Accounts linked" instead
     * of the session-expired text.
     */
    Boolean fromSocialAuth=false;
    private final String TAG = this.getClass().getName();
    TextView lblUserName, lblUserLocation, lblPostCount, lblCreditsCount, lblBidCount;
    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    /**
     * Holds only the most recently scheduled TaskCanceler; each new step in the chain overwrites
     * it.
     */
    private TaskCanceler taskCanceler;//Task
    /**
     * Recreated in every onResume, released in onDestroy, given first chance at activity results,
     * and queried for the store subscription when the server reports an expired one.
     */
    BillingProcessor bp;//Billing
    /**
     * Sentinel default for preference reads; setMessagesNotification treats it like "0", so the
     * badge stays hidden when no count was ever stored.
     */
    public static final String DEFAULT = "N/A";
    /**
     * Replaced on a successful category download: the list collects the category values and the
     * map keeps key to value; both are then saved as JSON under the same names in "AppData".
     */
    ArrayList<String> CategoryArrayList = new ArrayList<>();
    HashMap<String,String> CategoryHashMap = new HashMap<>();
    /**
     * Created while the activity is constructed on the main thread, so the TaskCanceler runnables
     * posted to it run on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Role flags read from "IsCustomer" and "IsVendor"; only the exact string "YES" counts, and
     * onCreate uses them to decide whether this screen stays open.
     */
    String isCustomer="", isVendor="";
    /**
     * Kept as fields so onDestroy can remove the profile listener from the same reference it was
     * added to.
     */
    private DatabaseReference mUserDatabase;
    private FirebaseUser mCurrentUser;
    private ValueEventListener mUserListener;
    /**
     * Copied from preferences in onCreate; conditionallyGoToBid clears the stored copies, but
     * these fields keep their values so GetPostIDFromPostGUIDAsyncTask can still read linkGoTo and
     * linkStatus when its response arrives.
     */
    String savedPostID="", linkGoTo="", linkStatus="";
    //Lifecycle
    @Override
    public void onStop() {
        // Ends event delivery when the activity is no longer started, matching the registration in
        // onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registers onUnseenMessagesEvent as a subscriber; keeping register in onStart and
        // unregister in onStop paired matters because EventBus throws when a subscriber that is
        // already registered is registered again.
        EventBus.getDefault().register(this);
        super.onStart();
        // Here, permission code is used to identify with which permission request the onRequestPermissionsResult() got called.
        String[] permissions = {Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS};
        // Requests the whole list with request code 1 when any entry is not yet granted; normal
        // permissions in the list such as INTERNET are granted at install, so the result of the
        // check hinges on the runtime ones.
        if(!hasPermissions(this, permissions))
        {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which is required because the handler
     * changes view visibility, size and text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        String numOfUnseen = event.numOfUnseenMessages;
        numOfUnseen = numOfUnseen.trim();
        // Shows the badge first and then persists the same trimmed string; the 999 cap in
        // setMessagesNotification only changes its own local copy, so "1500" is displayed as "999"
        // but stored as "1500".
        setMessagesNotification(numOfUnseen);
        storeNumOfUnseenMessages(numOfUnseen);
    }

    public void storeNumOfUnseenMessages(String numOfUnseenMessages){
        // Stored under "NumOfUnreadMessages" in "AppData" so onCreate can restore the badge before
        // the next event arrives; commit writes synchronously.
        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("NumOfUnreadMessages", numOfUnseenMessages);
        ed.commit();
    }
    public void setMessagesNotification(String messageText) {
        // The badge shows only for non-empty text that is neither "0" nor the "N/A" sentinel;
        // anything shown must be a decimal integer, because Integer.valueOf throws
        // NumberFormatException otherwise.
        if((messageText.length()) > 0 && !messageText.equals("0") && !messageText.equals("N/A")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer intNumOfMsgs = Integer.valueOf(messageText);
            // Three size tiers keep the number inside the circle: "7" gives 9dip text at margins
            // 4.5/0 dp, "42" gives 7dip at 3/2 dp, and "250" or anything above gives 6dip at 2/3
            // dp.
            if(intNumOfMsgs < 10) { //message display circle small (1 to 9)
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                rlp.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(rlp);
                imgMessageNotificationText.setText(messageText);
            } else{
                if(intNumOfMsgs < 100){ //message display circle medium (10 to 99)
                    imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                    rlp.setMargins((int) Utils_Main.dpToPx(this, 3.0f), (int) Utils_Main.dpToPx(this, 2.0f), 0, 0);
                    imgMessageNotificationText.setLayoutParams(rlp);
                    imgMessageNotificationText.setText(messageText);
                } else{
                    if(intNumOfMsgs > 999){
                        // Values above 999 are shown as "999", for example "1500"; the tier is
                        // already decided by the parsed number, so the large layout is used.
                        messageText = "999"; //cap at 999
                    }
                    //message display circle large (100 and up)
                    imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                    rlp.setMargins((int) Utils_Main.dpToPx(this, 2.0f), (int) Utils_Main.dpToPx(this, 3.0f), 0, 0);
                    imgMessageNotificationText.setLayoutParams(rlp);
                    imgMessageNotificationText.setText(messageText);
                }
            }
        } else{
            // Empty, "0" and "N/A" clear the text and hide both views; INVISIBLE keeps the views'
            // space in the layout, so nothing around them shifts.
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }
    public void GoToAccountSettings(View view){
        // Called from a layout click handler; opens account settings without finishing this
        // screen.
        Intent i = new Intent(this, Message_Account_Settings.class);
        startActivity(i);
    }

    //Check permissions
    public static boolean hasPermissions(Context context, String... permissions)
    {
        // A null context or null array skips the loop and returns true, and so does an empty
        // array; otherwise it returns false at the first permission not granted and true only when
        // every one is granted.
        if ((context != null) && (permissions != null))
        {
            for (String permission: permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order inside onCreate matters: the badge and one-shot flag are handled first, then
        // the role routing may finish the activity and return before any listener or dialog is set
        // up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        fromSocialAuth = false;
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        profilePicImage = (CircleImageView) findViewById(R.id.profilePic);
        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // Restores the last stored unread count so the badge appears without waiting for the
        // service; when nothing was stored the "N/A" default hides it.
        if(sp.getString("NumOfUnreadMessages", Dashboard.DEFAULT) != null){
            setMessagesNotification(sp.getString("NumOfUnreadMessages", Dashboard.DEFAULT));
        }
        // Consumes the one-shot "SocialAuth" marker: it sets fromSocialAuth and immediately clears
        // the stored value, so a later recreation of the activity does not treat the user as just
        // linked again.
        if(sp.getString("SocialAuth", "").equals("YES")) {
            fromSocialAuth = true;
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("SocialAuth", "");
            ed.commit();
        }
        isCustomer = sp.getString("IsCustomer", Dashboard.DEFAULT);
        isVendor = sp.getString("IsVendor", Dashboard.DEFAULT);
        strUserID = sp.getString("UserID", Dashboard.DEFAULT);
        // Routing: both flags "YES" stays here; only IsCustomer "YES" opens DashboardCustomer;
        // only IsVendor "YES" opens DashboardVendor; neither "YES" (including the "N/A" default)
        // falls through and also stays here.
        if(isCustomer.equals("YES") && isVendor.equals("YES")) {
            //stay here
        } else {
            if(isCustomer.equals("YES")) {
                startActivity(new Intent(Dashboard.this, DashboardCustomer.class));
                // finish followed by return stops the rest of onCreate, so no Firebase listener or
                // dialog is created for an activity that is closing.
                finish();
                return;
            } else if(isVendor.equals("YES")) {
                startActivity(new Intent(Dashboard.this, DashboardVendor.class));
                finish();
                return;
            }
        }
        // Saved link data read once here; conditionallyGoToBid uses savedPostID to decide whether
        // to open a post.
        savedPostID = sp.getString("savedPostID", "");
        linkGoTo = sp.getString("linkGoTo", "");
        linkStatus = sp.getString("linkStatus", "");
        // With Firebase enabled, getUid is called directly on getCurrentUser, so this path needs a
        // signed-in Firebase user when the screen opens.
        if(Utils_Main.USE_FIREBASE) {
            mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
            String userUID = mCurrentUser.getUid();

            mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Customers").child(userUID);
            // The listener fires once with the current data and again on every change under
            // Customers/<uid> until onDestroy removes it.
            mUserListener = mUserDatabase.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String image = "";
                    String thumb_image = "";
                    // Missing "Image" or "Thumb_Image" children leave the empty string, so a
                    // record without "Image" takes the first branch below rather than the
                    // social-photo branch.
                    if (dataSnapshot.child("Image").getValue() != null) {
                        image = dataSnapshot.child("Image").getValue().toString();
                    }
                    if (dataSnapshot.child("Thumb_Image").getValue() != null) {
                        thumb_image = dataSnapshot.child("Thumb_Image").getValue().toString();
                    }
                    if (!image.equals("default")) {
                        // An empty thumbnail is passed as null, and Picasso then makes no request
                        // and only shows the placeholder.
                        Picasso.with(Dashboard.this).load(thumb_image.length() > 0 ? thumb_image : null).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
                    } else {
                        //No image found, get from social account if user signed in using social auth
                        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                        String email = sp.getString("UserEmail", "N/A");
                        // The social photo is looked up per email under "SocialPhoto_<email>";
                        // Utils_Main.hasSocialPic decides whether the stored value is usable.
                        String SocialPhoto = sp.getString("SocialPhoto_" + email, "N/A");
                        if (Utils_Main.hasSocialPic(SocialPhoto)) {
                            Picasso.with(Dashboard.this).load(SocialPhoto).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
                            Map<String, Object> userMap = new HashMap<>();
                            userMap.put("Image", SocialPhoto);
                            userMap.put("Thumb_Image", SocialPhoto);
                            // Writing both children back triggers onDataChange again with "Image"
                            // set to the social URL, so the second call takes the first branch and
                            // loads that URL as the thumbnail; no further write follows.
                            mUserDatabase.updateChildren(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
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
        strUserEmailID = sp.getString("UserEmail", Dashboard.DEFAULT);
        lblUserName = (TextView) findViewById(R.id.lblUserName);
        lblUserLocation = (TextView) findViewById(R.id.lblLocation);
        lblPostCount = (TextView) findViewById(R.id.lblPostCount);
        lblCreditsCount = (TextView) findViewById(R.id.lblFixItCreditCount);
        lblBidCount = (TextView) findViewById(R.id.lblBidCount);
        if(!Utils_Main.USE_FIREBASE) {
            // Without Firebase the profile picture comes from the link cached by
            // GetProfilePictureAsyncTask under "profilePicture_<UserID>".
            String cachedProPic = sp.getString("profilePicture_" + strUserID, "N/A");
            if (cachedProPic.length() > 0) {
                Picasso.with(this).load(cachedProPic).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
            }
        }

        //Show Tutorials (or not)
        String hasSeenTutorial = sp.getString("HasSeenTutorial", "N/A");
        String hasSeenSubReminder = sp.getString("HasSeenSubscriptionReminder", "N/A");
        String hasSeenAdReminder = sp.getString("HasSeenAdReminder", "N/A");
        String isSubscribed = sp.getString("isSubscribed_" + strUserID, "N/A");
        // Decision trace: no tutorial seen shows the tutorial; tutorial seen but neither
        // subscribed nor subscription reminder seen shows that reminder; subscribed without the ad
        // reminder seen shows the ad reminder; every other combination goes straight to
        // conditionallyGoToBid.
        if(hasSeenTutorial != null && hasSeenTutorial.equals("YES")){
            if((isSubscribed != null && isSubscribed.equals("YES")) || (hasSeenSubReminder != null && hasSeenSubReminder.equals("YES"))){
                if(isSubscribed != null && isSubscribed.equals("YES")){
                    if(hasSeenAdReminder == null || !hasSeenAdReminder.equals("YES")) {
                        // When fromSocialAuth is set, no dialog is shown and conditionallyGoToBid
                        // is not called here, so any saved link stays stored for a later visit.
                        if(!fromSocialAuth) {
                            ShowAdReminderDialogOverview();//show dialog
                        }
                    } else{
                        //has seen all reminders, goto bid
                        conditionallyGoToBid();
                    }
                } else{
                    //has seen all reminders, goto bid
                    conditionallyGoToBid();
                }
            } else{
                if(!fromSocialAuth) {
                    ShowSubscriptionReminderDialogOverview();//show dialog
                }
            }
        } else{
            if(!fromSocialAuth) {
                ShowTutorialDialogOverview();//show dialog
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new BillingProcessor is built on every resume; initialization completes asynchronously
        // and reports through onBillingInitialized.
        bp = new BillingProcessor(getApplicationContext(), "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        bp.initialize();
        // Stopping before starting makes UnseenMessagesService start fresh each time the dashboard
        // resumes.
        stopService(new Intent(this, UnseenMessagesService.class));
        startService(new Intent(this, UnseenMessagesService.class));
        // These chat keys live in the default preferences, not in "AppData"; resetting them marks
        // that no chat screen is active while the dashboard is in front.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("chatIsActive", false).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatUserID", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatPostID", "").apply();
        // execute runs onPreExecute synchronously on this thread, which assigns this.pd, so the
        // canceler built on the next lines receives the newly shown dialog rather than an older
        // one.
        GetProfilePictureAsyncTask getProfilePictureTask = new GetProfilePictureAsyncTask();
        getProfilePictureTask.execute(new String[]{this.strUserID});
        TaskCanceler getProfilePictureTaskCanceler = new TaskCanceler(getProfilePictureTask, false, this, null, this.pd);
        this.taskCanceler = getProfilePictureTaskCanceler;
        // Starts the resume chain; the canceler runs on the main thread after
        // Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.
        this.handler.postDelayed(getProfilePictureTaskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
    }
    public void conditionallyGoToBid(){
        //clear the saved link so it is only followed once
        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // The stored link is cleared before the lookup starts, so it is followed at most once even
        // if the request fails or the app closes.
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("savedPostID", "");
        ed.putString("linkGoTo", "");
        ed.putString("linkStatus", "");
        ed.commit();
        // An empty savedPostID means there is no pending link and nothing else happens.
        if(savedPostID.length()>0) {
            GetPostIDFromPostGUIDAsyncTask getPostIDFromPostGUIDAsyncTask = new GetPostIDFromPostGUIDAsyncTask();
            getPostIDFromPostGUIDAsyncTask.execute(new String[]{savedPostID});
            // The task's own pd is already set because execute ran its onPreExecute just above;
            // this canceler gets that dialog, not the activity's.
            TaskCanceler getPostIDFromPostGUIDAsyncTaskCanceler = new TaskCanceler(getPostIDFromPostGUIDAsyncTask, false, this, null, getPostIDFromPostGUIDAsyncTask.pd);
            this.taskCanceler = getPostIDFromPostGUIDAsyncTaskCanceler;
            this.handler.postDelayed(getPostIDFromPostGUIDAsyncTaskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
        }
    }
    public void ShowAdReminderDialogOverview() {
        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // The seen flag is written before the dialog is shown, so closing it by any means,
        // including the back key, still counts as seen and it will not appear again.
        edit.putString("HasSeenAdReminder", "YES");
        edit.commit();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.layout_fund_ads_reminder, null);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.tutorialDialog);
        ImageView im = (ImageView) view.findViewById(R.id.tutorialImage);
        TextView tv = (TextView) view.findViewById(R.id.tutorialText);
        dialog.setTitle("Tip: Generate Leads From Ads");
        dialog.setView(view);
        // Both buttons close the reminder and continue to the saved-link step; closing it with the
        // back key calls neither.
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                conditionallyGoToBid();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        AlertDialog alert1 = dialog.create();
        alert1.show();
    }
    public void ShowSubscriptionReminderDialogOverview() {
        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Same pattern as the ad reminder: the flag is written first, and either button continues
        // to the saved-link step.
        edit.putString("HasSeenSubscriptionReminder", "YES");
        edit.commit();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.layout_subscription_reminder, null);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.tutorialDialog);
        ImageView im = (ImageView) view.findViewById(R.id.tutorialImage);
        TextView tv = (TextView) view.findViewById(R.id.tutorialText);
        dialog.setTitle("Get a Business Plan!");
        dialog.setView(view);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                conditionallyGoToBid();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        AlertDialog alert1 = dialog.create();
        alert1.show();
    }
    public void ShowTutorialDialogOverview() {
        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Only the first dialog of the tutorial writes "HasSeenTutorial"; OK then walks Posts,
        // Bids and Credits, each OK opening the next, while Cancel at any stage jumps to
        // conditionallyGoToBid.
        edit.putString("HasSeenTutorial", "YES");
        edit.commit();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.layout_tutorial_overview, null);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.tutorialDialog);
        ImageView im = (ImageView) view.findViewById(R.id.tutorialImage);
        TextView tv = (TextView) view.findViewById(R.id.tutorialText);
        dialog.setTitle("Quick Overview");
        dialog.setView(view);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // dismiss is used before moving forward and cancel on the Cancel path; no cancel
                // listener is set, so both close the dialog the same way.
                ShowTutorialDialogPosts();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        AlertDialog alert1 = dialog.create();
        alert1.show();
    }
    /**
     * Second tutorial page and the entry point used by showTutorial; it writes no seen flag, so
     * replaying it changes no stored state.
     */
    public void ShowTutorialDialogPosts() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.layout_tutorial_posts, null);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.tutorialDialog);
        ImageView im = (ImageView) view.findViewById(R.id.tutorialImage);
        TextView tv = (TextView) view.findViewById(R.id.tutorialText);
        dialog.setTitle("Posts");
        dialog.setView(view);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                ShowTutorialDialogBids();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        AlertDialog alert1 = dialog.create();
        alert1.show();
    }
    /**
     * Third tutorial page; OK continues to the credits page, Cancel ends the sequence.
     */
    public void ShowTutorialDialogBids() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.layout_tutorial_bids, null);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.tutorialDialog);
        ImageView im = (ImageView) view.findViewById(R.id.tutorialImage);
        TextView tv = (TextView) view.findViewById(R.id.tutorialText);
        dialog.setTitle("Bids");
        dialog.setView(view);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                ShowTutorialDialogCredits();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        AlertDialog alert1 = dialog.create();
        alert1.show();
    }
    /**
     * Last tutorial page; both buttons end the sequence at conditionallyGoToBid.
     */
    public void ShowTutorialDialogCredits() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.layout_tutorial_credits, null);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.tutorialDialog);
        ImageView im = (ImageView) view.findViewById(R.id.tutorialImage);
        TextView tv = (TextView) view.findViewById(R.id.tutorialText);
        dialog.setTitle("Credits and Subscriptions");
        dialog.setView(view);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                conditionallyGoToBid();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        AlertDialog alert1 = dialog.create();
        alert1.show();
    }
    public void showTutorial(View v){
        // Replays the tutorial from the Posts page, skipping the overview page and its seen-flag
        // write.
        ShowTutorialDialogPosts();
    }
    public void goToCalendar(View v){
        // Opens the scheduling calendar on top of this screen.
        Intent intent = new Intent(this, Scheduling_Calendar.class);
        startActivity(intent);
    }
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("A New Update is Available");
        // Update opens the store listing for R.string.app_package; this path does not continue to
        // the trade-category step.
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.app_package)));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Declining the update continues the resume chain with the daily trade-category
                // cache check.
                TradeCatsCacheingMain();
            }
        });
        // Not cancelable, so only the two buttons can close it and one of the two paths is always
        // taken.
        builder.setCancelable(false);
        //Creating dialog box
        dialog  = builder.show();
    }
    public void TradeCatsCacheingMain(){
        //Get todays Date
        Date resultdate = Calendar.getInstance().getTime();
        // Today's day is formatted with the same "dd-MMM-yyyy" pattern that
        // CacheTradeCategoriesAsyncTask stores, so plain string equality serves as a same-day
        // test; both use the default locale for the month name.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        String currentDate = sdf.format(resultdate);
        Boolean needsToBeCached = CheckIfTradeCatsNeedToBeCached(currentDate);
        if(needsToBeCached){
            CacheTradeCats();
        }
    }

    /**
     * Returns true, meaning download, when no last-load day is stored, when it differs from today,
     * or when either cached JSON value decodes to null or an empty collection; false only when
     * today's load exists with both collections non-empty.
     */
    public boolean CheckIfTradeCatsNeedToBeCached(String strCurrentDate){
        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String strLastLoadedTradeCatDate = sp.getString("LastLoadedTradeCat", "");
        if(strLastLoadedTradeCatDate != null && strLastLoadedTradeCatDate.length() != 0){
            if(!strLastLoadedTradeCatDate.equals(strCurrentDate)) {
                return true;
            } else{
                String strJsoncategoryArrayList = sp.getString("CategoryArrayList", "");
                String strJsonCategoriesHashMap = sp.getString("CategoryHashMap", "");
                Gson gson = new Gson();
                // Gson returns null for an empty string, which covers the case where the day was
                // stored but the JSON values were not.
                ArrayList<String> cats = gson.fromJson(strJsoncategoryArrayList, new TypeToken<ArrayList<String>>(){}.getType());
                HashMap<String,String> catsHashmap =
                        gson.fromJson(strJsonCategoriesHashMap, new TypeToken<HashMap<String,String>>(){}.getType());
                if(cats == null || cats.size() == 0 || catsHashmap == null || catsHashmap.size() == 0 ){
                    return true;
                } else{
                    return false;
                }
            }
        } else{
            return true;
        }
    }
    //Cache Trade Cats
    public void CacheTradeCats(){
        // The canceler is built before execute and so receives whatever pd currently holds; this
        // task shows no dialog of its own and dismisses that shared one when it finishes.
        CacheTradeCategoriesAsyncTask cacheTradeCategoriesAsyncTask = new CacheTradeCategoriesAsyncTask();
        TaskCanceler cacheTradeCategoriesAsyncTaskCanceler = new TaskCanceler(cacheTradeCategoriesAsyncTask, false, Dashboard.this,
                null, pd);
        taskCanceler = cacheTradeCategoriesAsyncTaskCanceler;
        handler.postDelayed(cacheTradeCategoriesAsyncTaskCanceler,
                Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        // The empty-string argument is ignored by doInBackground.
        cacheTradeCategoriesAsyncTask.execute("");
    }
    public void GoToMakePayment(View v){
        startActivity(new Intent(this, Payment_MakePayment.class));
    }
    public void GoToMyPosts(View v){
        startActivity(new Intent(this, Post_ViewAllPosts.class));
    }
    public void GoToMyBids(View v){
        startActivity(new Intent(this, Bid_ViewMyBids.class));
    }
    public void GoToMyWallet(View v){
        Intent i = new Intent(this, Wallet_Dashboard.class);
        // Passes the credit count as currently displayed, which is "0" or layout text until
        // DashAsyncTask has filled it.
        i.putExtra("CreditsRemaining", lblCreditsCount.getText().toString());
        startActivity(i);
    }
    public void GoToDashboard(View v){
        // Finishing and restarting this activity reruns onCreate, including role routing and the
        // tutorial decision, and onResume's request chain.
        this.finish();
        startActivity(new Intent(this, Dashboard.class));
    }
    public void GoToNewPost(View v){
        startActivity(new Intent(this, Post_AddNew.class));
    }
    public void GoToPlaceBid(View v) {
        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        //if default screen is list then go normal, if default screen is map then go live map
        String myDefaultScreenPref = sp.getString("DefaultSearchScreen", "LIST");
        // Only the exact stored value "MAP" opens the live map; the "LIST" default and any other
        // value open the list search.
        if (myDefaultScreenPref.equals("MAP")) {
            startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
        } else {
            startActivity(new Intent(this, Bid_SearchBids.class));
        }
    }
    public void GoToMessaging(View v){
        startActivity(new Intent(this, Message_Dashboard.class));
    }
    public void GoToSettings(View v) {
        startActivity(new Intent(this, Settings_Menu.class));
    }
    //Billing callbacks
    @Override
    public void onBillingInitialized() {
        // The billing callbacks only log; purchase state is read directly from bp in
        // GetSubscriptionStatusAsyncTask.
        Log.d(TAG, "onBillingInitialized");
    }
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d(TAG, "onProductPurchased: " + productId);
    }
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.d(TAG, "onBillingError", error);
    }
    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "onPurchaseHistoryRestored");
    }
    //Activity Result Handler
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the first chance at the result; only results it does not handle
        // reach the superclass.
        if(!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onDestroy() {
        // bp is null only if onResume never ran, for example when onCreate routed away and
        // finished.
        if (bp != null) {
            bp.release();
        }
        if (mUserDatabase != null && mUserListener != null) {
            // Removing the listener stops Firebase from calling back into a destroyed activity and
            // loading images into its views.
            mUserDatabase.removeEventListener(mUserListener);
        }
        super.onDestroy();
    }
    //Tasks
    /** Get post ID from post GUID async task **/
    public class GetPostIDFromPostGUIDAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * This task owns a separate progress dialog, unlike the chain tasks that share the
         * activity's pd.
         */
        ProgressDialog pd;
        String  PostID_URL;

        /**
         * 1 until a request step throws, then 0; onPostExecute uses it to choose between parsing
         * the result and showing the no-internet toast.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The endpoint is built from two string resources, the site base and the path for the
            // lookup.
            PostID_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_POST_ID_FROM_GUID);

            pd = new ProgressDialog(Dashboard.this);
            pd.setMessage("Going to post... Please wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected String doInBackground(String... args) {
            // args[0] is the saved post identifier from conditionallyGoToBid.
            String postGUID = new String(args[0]);
            String jsonString = "failure";
            try {
                URL url = new URL(PostID_URL);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                // setRequestProperty replaces an earlier value for the same header, so the
                // Content-Type sent is "application/json".
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();
                // The post identifier is passed through Rijndael.encryptUser together with
                // strUserID and this context, and the result is sent as the only JSON field,
                // "userDataEncrypted".
                String encryptedPostGuid = Rijndael.encryptUser(postGUID, strUserID, Dashboard.this);
                JSONObject postData = new JSONObject();
                postData.put("userDataEncrypted", encryptedPostGuid);
                DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                outStream.writeBytes(postData.toString());
                outStream.flush();
                outStream.close();
                StringBuilder sb = new StringBuilder();
                // Only a 200 response is read; any other status is logged and leaves sb empty.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, connection.getResponseMessage());
                }
                // Drops the first six and last three characters of the body; the read loop ends
                // every line with a newline, so the last character removed is that newline. With
                // an empty sb the first deleteCharAt throws StringIndexOutOfBoundsException,
                // caught below, which sets flag to 0. A 20-character body reaches sbToCleanString
                // as 11 characters.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                jsonString = Utils_Main.sbToCleanString(sb);
                return jsonString;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag=0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag=0;
                e.printStackTrace();
            } catch (JSONException e) {
                flag = 0;
                Log.d(TAG, "CATCH 3", e);
                e.printStackTrace();
            } catch (Exception e) {
                flag = 0;
                Log.d(TAG, "CATCH 4", e);
                e.printStackTrace();
            }
            // Reached only after one of the catches has set flag to 0, so onPostExecute never
            // parses this null.
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any parse error or missing postID still dismisses the dialog; only a "success"
            // status with a postID opens a screen.
            if(flag==1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String  status = "";
                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }
                    if(status.equals("success")){
                        if(jsonObject.has("postID")) {
                            String postID = jsonObject.getString("postID");
                            // "opp" opens the bid description with the link status as BidStatus,
                            // "post" opens the post description with it as PostStatus; any other
                            // linkGoTo value opens nothing.
                            if(linkGoTo.equals("opp")){
                                Intent intent = new Intent(Dashboard.this, Bid_Description.class);
                                intent.putExtra("ID", postID);
                                intent.putExtra("BidStatus", linkStatus);
                                startActivity(intent);
                            } else if(linkGoTo.equals("post")){
                                Intent intent = new Intent(Dashboard.this, Post_Description.class);
                                intent.putExtra("ID", postID);
                                intent.putExtra("PostStatus", linkStatus);
                                startActivity(intent);
                            }
                        }
                        pd.dismiss();
                    } else if(status.equals("invalid")){
                        pd.dismiss();
                    } else if(status.equals("failure")){
                        pd.dismiss();
                    } else{
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                }
            } else if(flag==0){
                pd.dismiss();
                // Network or encryption failures all end here with the same no-internet toast.
                Toast.makeText(Dashboard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /** Dashboard async task **/
    public class DashAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Unlike the first step, this task creates no dialog; it dismisses the activity's shared
         * pd.
         */
        String  Dashboard_URL;

        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Dashboard_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_DASHBOARD_URL);

        }
        @Override
        protected String doInBackground(String... args) {
            // args[0] is strUserID, passed by whichever subscription step ran before.
            String userID = new String(args[0]);
            String jsonString = "failure";
            try {
                URL url = new URL(Dashboard_URL);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();
                // Sent as the "userDataEncrypted" field; the same request pattern and body
                // trimming as the other tasks follow.
                String encryptedUserID = Rijndael.encrypt(userID);
                JSONObject postData = new JSONObject();
                postData.put("userDataEncrypted", encryptedUserID);
                DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                outStream.writeBytes(postData.toString());
                outStream.flush();
                outStream.close();
                StringBuilder sb = new StringBuilder();
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, connection.getResponseMessage());
                }
                // Same fixed trimming as the other requests: six characters from the front, three
                // from the end including the appended newline.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                jsonString = Utils_Main.sbToCleanString(sb);
                return jsonString;
            } catch (MalformedURLException e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 1", e);
                flag=0;
                e.printStackTrace();
            } catch (IOException e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 2", e);
                flag=0;
                e.printStackTrace();
            } catch (JSONException e) {
                pd.dismiss();
                flag = 0;
                Log.d(TAG, "CATCH 3", e);
                e.printStackTrace();
            } catch (Exception e) {
                pd.dismiss();
                flag = 0;
                Log.d(TAG, "CATCH 4", e);
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // flag is 1 or 0 here, so the last else branch only runs if flag were set to another
            // value.
            if(flag==1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String  status = "";
                    String  reason = "";
                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                        status = status.trim();
                    }
                    if(jsonObject.has("reason")) {
                        reason = jsonObject.getString("reason");
                        reason = reason.trim();
                    }
                    // Count fields default to "0" so the labels show zero when the server omits
                    // them.
                    String  credits = "0";
                    if(jsonObject.has("credits")) {
                        credits = jsonObject.getString("credits");
                        credits = credits.trim();
                    }
                    String  bids = "0";
                    if(jsonObject.has("bids")) {
                        bids = jsonObject.getString("bids");
                        bids = bids.trim();
                    }
                    String  posts = "0";
                    if(jsonObject.has("posts")) {
                        posts = jsonObject.getString("posts");
                        posts = posts.trim();
                    }
                    String  others_bids = "0";
                    if(jsonObject.has("others_bids")) {
                        others_bids = jsonObject.getString("others_bids");
                        others_bids = others_bids.trim();
                    }
                    String  your_accepted_bids = "0";
                    if(jsonObject.has("your_accepted_bids")) {
                        your_accepted_bids = jsonObject.getString("your_accepted_bids");
                        your_accepted_bids = your_accepted_bids.trim();
                    }
                    String  subscription_method = "";
                    if(jsonObject.has("subscription_method")) {
                        subscription_method = jsonObject.getString("subscription_method");
                        subscription_method = subscription_method.trim();
                    }
                    // Any non-empty subscription method marks the user subscribed in preferences,
                    // and this happens before the status check, so it is stored even on a failure
                    // response.
                    if(subscription_method.trim().length()>0){
                        //is subscribed
                        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("isSubscribed_" + strUserID, "YES");
                        ed.commit();
                    }
                    String firstname = "";
                    String lastname = "";
                    if(jsonObject.has("firstname")) {
                        firstname = jsonObject.getString("firstname");
                        firstname = firstname.trim();
                    }
                    if(jsonObject.has("lastname")) {
                        lastname = jsonObject.getString("lastname");
                        lastname = lastname.trim();
                    }
                    // First and last name joined with a space; when both are missing the result is
                    // a single space.
                    String fullName = firstname + " " + lastname;
                    String  city = "";
                    if(jsonObject.has("city")) {
                        city = jsonObject.getString("city");
                        city = city.trim();
                    }
                    String  state = "";
                    if(jsonObject.has("state")) {
                        state = jsonObject.getString("state");
                        state = state.trim();
                    }
                    String location;
                    // Location rules: city and state give "city, state", only one of them gives
                    // that one alone, neither gives an empty label.
                    if(city.length() > 0 && state.length() > 0) {
                        location = city + ", " + state;
                    } else{
                        if(city.length() > 0){
                            location = city;
                        } else if(state.length() > 0){
                            location = state;
                        } else{
                            location = "";
                        }
                    }
                    // On success the profile fields are cached in "AppData" for other screens and
                    // the five labels are filled; an empty subscription method is stored as "".
                    if(status.equals("success")){
                        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("UserName", fullName);
                        ed.putString("UserID", strUserID);
                        ed.putString("UserCity", city);
                        ed.putString("UserState", state);
                        String strSubMethod;
                        if(subscription_method == null || subscription_method.length() <= 0){
                            strSubMethod = "";
                        } else{
                            strSubMethod = subscription_method;
                        }
                        ed.putString("subscriptionMethod_" + strUserID, strSubMethod);
                        ed.commit();
                        lblUserName.setText(fullName);
                        lblUserLocation.setText(location);
                        lblPostCount.setText(posts);
                        lblCreditsCount.setText(credits);
                        lblBidCount.setText(bids);
                        pd.dismiss();
                    } else if(status.equals("failure")){
                        pd.dismiss();
                        Intent intent = new Intent(Dashboard.this, SignIn_Screen.class);
                        if(fromSocialAuth) {
                            intent.putExtra("toastOnLoad", "Accounts linked");
                        } else{
                            intent.putExtra("toastOnLoad", "Your session has expired");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        // return skips the version check and caching, which would otherwise
                        // continue on a finished activity.
                        return;
                    } else{
                        pd.dismiss();
                        Intent intent = new Intent(Dashboard.this, SignIn_Screen.class);
                        if(fromSocialAuth) {
                            intent.putExtra("toastOnLoad", "Accounts linked");
                        } else{
                            intent.putExtra("toastOnLoad", "Your session has expired");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    try {
                        // The installed versionName is read after the success branch; if the
                        // package lookup fails currentVersion keeps its previous value.
                        currentVersion = getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionName;
                    }catch (PackageManager.NameNotFoundException e){
                        e.printStackTrace();
                    }
                    SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                    Date resultdate = Calendar.getInstance().getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                    String sysDate = sdf.format(resultdate);
                    //check the store version at most once a day
                    if(!sysDate.equals(sp.getString("CheckAppVersionDay", "N/A"))) {
                        // The store version is checked at most once per calendar day, keyed by
                        // "CheckAppVersionDay"; on a day already checked the chain skips straight
                        // to the trade-category check.
                        GetVersionCodeAsyncTask getVersionCodeAsyncTask = new GetVersionCodeAsyncTask();
                        TaskCanceler getVersionCodeAsyncTaskCanceler = new TaskCanceler(getVersionCodeAsyncTask, false, Dashboard.this,
                                null, pd);
                        taskCanceler = getVersionCodeAsyncTaskCanceler;
                        handler.postDelayed(getVersionCodeAsyncTaskCanceler,
                                Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        getVersionCodeAsyncTask.execute();
                    } else{
                        TradeCatsCacheingMain();
                    }
                } catch (JSONException e) {
                    // A malformed response ends the chain here with the dialog dismissed and a
                    // toast.
                    pd.dismiss();
                    Toast.makeText(Dashboard.this, "Could Not Get Dashboard Data!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if(flag==0){
                pd.dismiss();
                Toast.makeText(Dashboard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            } else{
                pd.dismiss();
            }
        }
    }
    /** Get Profile Picture async task **/
    public class GetProfilePictureAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * First step of the resume chain, started from onResume with strUserID.
         */
        String  GetProfilePic_URL;

        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            GetProfilePic_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_PROFILE_PICTURE_URL);

            // Assigns the activity's pd, not a local one; every later step of the chain dismisses
            // this same dialog.
            pd = new ProgressDialog(Dashboard.this);
            pd.setMessage(getString(R.string.DashboardAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String userID = new String(args[0]);
            String jsonString = "failure";
            try {
                URL url = new URL(GetProfilePic_URL);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();

                String encyuserID  = Rijndael.encrypt(userID);

                JSONObject postData = new JSONObject();
                postData.put("userDataEncrypted", encyuserID);

                DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                outStream.writeBytes(postData.toString());
                outStream.flush();
                outStream.close();
                StringBuilder sb = new StringBuilder();
                // Unlike the other tasks, a non-200 response is not logged; sb stays empty and the
                // trimming below throws, so flag becomes 0.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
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
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                jsonString = Utils_Main.sbToCleanString(sb);
                return jsonString;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag=0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag=0;
                e.printStackTrace();
            } catch (JSONException e) {
                flag = 0;
                Log.d(TAG, "CATCH 3", e);
                e.printStackTrace();
            } catch (Exception e) {
                flag = 0;
                Log.d(TAG, "CATCH 4", e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(flag==1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String  status = "";
                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                        status = status.trim();
                    }
                    // Only a "success" status continues the chain; any other status or a parse
                    // error ends it with a toast and the dialog dismissed.
                    if(status.equals("success")){
                        String  link = "";
                        if(jsonObject.has("link")) {
                            link = jsonObject.getString("link");
                            link = link.trim();
                            // Removes every backslash from the link, so a link written with
                            // escaped slashes such as "\/" becomes "/".
                            link = link.replaceAll(Pattern.quote("\\"), "");
                        }
                        if(link.length()>0){
                            //set profile pic
                            Picasso.with(Dashboard.this).load(link).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
                        }
                        //save profile pic
                        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        // The link is cached even when empty, overwriting an older cached picture
                        // with the empty string.
                        ed.putString("profilePicture_" + strUserID, link);
                        ed.commit();
                        // Next step of the chain: the subscription status check, with the canceler
                        // holding the shared pd.
                        GetSubscriptionStatusAsyncTask getSubscriptionStatusAsyncTask = new GetSubscriptionStatusAsyncTask();
                        TaskCanceler getSubscriptionStatusAsyncTaskCanceler = new TaskCanceler(getSubscriptionStatusAsyncTask, false, Dashboard.this,
                                null, pd);
                        taskCanceler = getSubscriptionStatusAsyncTaskCanceler;
                        handler.postDelayed(getSubscriptionStatusAsyncTaskCanceler,
                                Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        getSubscriptionStatusAsyncTask.execute(new String[]{strUserID});
                    } else if(status.equals("failure")){
                        pd.dismiss();
                        Toast.makeText(Dashboard.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                    } else{
                        Toast.makeText(Dashboard.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(Dashboard.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if(flag==0){
                pd.dismiss();
                Toast.makeText(Dashboard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /** Cache Trade Categories **/
    public class CacheTradeCategoriesAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Downloads all trade categories; the request carries an empty "userDataEncrypted" field
         * and needs no user identifier.
         */
        String  LoadCategories_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadCategories_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_TRADE_CATEGORIES_URL);
        }
        @Override
        protected String doInBackground(String... args) {
            String jsonString = "failure";
            try {
                URL url = new URL(LoadCategories_URL);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();
                JSONObject postData = new JSONObject();
                // The endpoint takes the same body shape as the user-specific ones, with the field
                // left empty.
                postData.put("userDataEncrypted", "");
                DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                outStream.writeBytes(postData.toString());
                outStream.flush();
                outStream.close();
                StringBuilder sb = new StringBuilder();
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else{
                    Log.d(TAG, connection.getResponseMessage());
                }
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));

                jsonString = Utils_Main.sbToCleanString(sb);
                return jsonString;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag=0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag=0;
                e.printStackTrace();
            } catch (JSONException e) {
                flag = 0;
                Log.d(TAG, "CATCH 3", e);
                e.printStackTrace();
            } catch (Exception e) {
                flag = 0;
                Log.d(TAG, "CATCH 4", e);
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(flag==1){
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String  status = "";
                    String  reason = "";
                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }
                    if(jsonObject.has("reason")) {
                        reason  = jsonObject.getString("reason");
                    }
                    // On success every top-level key except "status" is taken as a category; a
                    // response with status plus two category keys yields a list of two values and
                    // a map of two entries.
                    if(status.equals("success")){
                        //get each cat in a loop
                        String key = "";
                        String value = "";
                        Iterator<?> keys = jsonObject.keys();
                        // Fresh collections replace the fields, so categories from an earlier
                        // download are not mixed in.
                        CategoryArrayList = new ArrayList<String>();
                        CategoryHashMap = new HashMap<String,String>();
                        while( keys.hasNext() ) {
                            key = (String) keys.next();
                            if(!key.equals("status")) {
                                value = jsonObject.getString(key);
                                CategoryArrayList.add(value);
                                CategoryHashMap.put(key, value);
                            }
                        }
                        Gson gson = new Gson();
                        String jsoncategoryArrayList = gson.toJson(CategoryArrayList);
                        String jsonCategoriesHashMap = gson.toJson(CategoryHashMap);
                        //save to sharedPreferences as json
                        Date resultdate = Calendar.getInstance().getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                        String currentDate = sdf.format(resultdate);
                        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        // The day is stored together with both JSON values so
                        // CheckIfTradeCatsNeedToBeCached treats today's load as complete.
                        ed.putString("LastLoadedTradeCat", currentDate);
                        ed.putString("CategoryArrayList", jsoncategoryArrayList);
                        ed.putString("CategoryHashMap", jsonCategoriesHashMap);
                        ed.commit();
                        pd.dismiss();
                    } else if(status.equals("invalid")){
                        pd.dismiss();
                        Toast.makeText(Dashboard.this, " Invalid User!", Toast.LENGTH_SHORT).show();
                    } else if(status.equals("failure")){
                        pd.dismiss();
                        // A "failure" with reason "noaccess" gets its own message; any other
                        // failure reason shows the generic one.
                        if(reason.equals("noaccess")) {
                            Toast.makeText(Dashboard.this, "You can not access this data!", Toast.LENGTH_SHORT).show();
                        } else{
                            Toast.makeText(Dashboard.this, "Can not load trade categories!", Toast.LENGTH_SHORT).show();
                        }
                    } else{
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                } catch (Exception e){
                    e.printStackTrace();
                    pd.dismiss();
                }
            }
            else if(flag==0){
                pd.dismiss();
                Toast.makeText(Dashboard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /** Get Subscription Status Async Task **/
    public class GetSubscriptionStatusAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Second step of the resume chain; it decides whether to renew, cancel or go straight to
         * the dashboard data.
         */
        String  GetSubscriptionStatus_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            GetSubscriptionStatus_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_SUBSCRIPTION_STATUS_URL);

        }

        @Override
        protected String doInBackground(String... args) {
            String userID = new String(args[0]);
            String jsonString = "failure";
            try {
                URL url = new URL(GetSubscriptionStatus_URL);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();

                String encUserID = Rijndael.encrypt(userID);

                JSONObject postData = new JSONObject();
                postData.put("userDataEncrypted", encUserID);

                DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                outStream.writeBytes(postData.toString());
                outStream.flush();
                outStream.close();
                StringBuilder sb = new StringBuilder();
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, connection.getResponseMessage());
                }
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                jsonString = Utils_Main.sbToCleanString(sb);
                return jsonString;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag=0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag=0;
                e.printStackTrace();
            } catch (JSONException e) {
                flag = 0;
                Log.d(TAG, "CATCH 3", e);
                e.printStackTrace();
            } catch (Exception e) {
                flag = 0;
                Log.d(TAG, "CATCH 4", e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(flag==1) {
                try {
                    // The shared dialog is dismissed as soon as the response arrives and only if
                    // set; later steps dismiss it again, which does nothing on a dialog that is no
                    // longer showing.
                    if(pd != null){
                        pd.dismiss();
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    String  status = "";
                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                        status = status.trim();
                    }
                    String  s_subscribed = "";
                    if(jsonObject.has("subscribed")) {
                        s_subscribed = jsonObject.getString("subscribed");
                        s_subscribed = s_subscribed.trim();
                    }
                    String  isSubscribed;
                    // Only the exact string "true" counts as subscribed; a missing or other value
                    // gives "NO".
                    if(s_subscribed.equals("true")){
                        isSubscribed = "YES";
                    } else{
                        isSubscribed = "NO";
                    }
                    String  subExpDate = "";
                    if(jsonObject.has("expiration_date")) {
                        subExpDate = jsonObject.getString("expiration_date");
                        subExpDate = subExpDate.trim();
                    }
                    boolean currentSubscriptionExpired = false;
                    if(subExpDate.length() > 0){
                        // The timestamp is converted by Utils_Main.dateTimeStampToDateString and
                        // parsed with "MM/dd/yyyy", which yields midnight at the start of that
                        // day; so from the first moment of the expiration day onward the
                        // subscription counts as expired.
                        subExpDate = Utils_Main.dateTimeStampToDateString(subExpDate);
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                        Date subscriptionDate = format.parse(subExpDate);
                        Date currentDate = new Date();
                        if(currentDate.after(subscriptionDate)) {
                            //if date expired
                            currentSubscriptionExpired = true;
                            isSubscribed = "NO";
                        }
                    }
                    String  subscription_method = "";
                    if(jsonObject.has("origin")) {
                        subscription_method = jsonObject.getString("origin");
                        subscription_method = subscription_method.trim();
                    }
                    SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    // The subscription flag and origin are stored before branching, so the next
                    // steps and other screens see "NO" for an expired subscription even if the
                    // renewal below succeeds later.
                    ed.putString("isSubscribed_" + strUserID, (isSubscribed));
                    ed.putString("subscriptionMethod_" + strUserID, subscription_method);
                    ed.commit();
                    //If found sub is old, get new
                    if(currentSubscriptionExpired && subscription_method.equals("ANDROID")){
                        //sub expired, check google if its still on, if yes do the purchase
                        bp.loadOwnedPurchasesFromGoogle();
                        //if google play will renew, then renew, otherwise cancel
                        if(!bp.isSubscribed("subscription")){
                            // For an expired subscription whose origin is "ANDROID", owned
                            // purchases are reloaded from the store; when the "subscription"
                            // product is no longer active, the server is told to cancel.
                            CancelSubscriptionAsyncTask cancelSubscriptionAsyncTask = new CancelSubscriptionAsyncTask();
                            TaskCanceler cancelSubscriptionAsyncTaskCanceler = new TaskCanceler(cancelSubscriptionAsyncTask, false, Dashboard.this,
                                    null, pd);
                            taskCanceler = cancelSubscriptionAsyncTaskCanceler;
                            handler.postDelayed(cancelSubscriptionAsyncTaskCanceler,
                                    Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                            cancelSubscriptionAsyncTask.execute(new String[]{strUserID});
                        } else{
                            // When the store still reports the "subscription" product as active,
                            // the server is asked to renew instead.
                            BuySubscriptionAsyncTask buySubscriptionAsyncTask = new BuySubscriptionAsyncTask();
                            TaskCanceler buySubscriptionAsyncTaskCanceler = new TaskCanceler(buySubscriptionAsyncTask, false, Dashboard.this,
                                    null, pd);
                            taskCanceler = buySubscriptionAsyncTaskCanceler;
                            handler.postDelayed(buySubscriptionAsyncTaskCanceler,
                                    Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                            buySubscriptionAsyncTask.execute(new String[]{strUserID});
                        }
                    } else{
                        // Any other case, including an unexpired subscription or a non-"ANDROID"
                        // origin, goes straight to the dashboard data.
                        DashAsyncTask dashAsyncTask = new DashAsyncTask();
                        TaskCanceler dashAsyncTaskCanceler = new TaskCanceler(dashAsyncTask, false, Dashboard.this,
                                null, pd);
                        taskCanceler = dashAsyncTaskCanceler;
                        handler.postDelayed(dashAsyncTaskCanceler,
                                Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        dashAsyncTask.execute(new String[]{strUserID});
                    }
                } catch (JSONException e) {
                    Toast.makeText(Dashboard.this, "Error!", Toast.LENGTH_SHORT).show();
                    if(pd != null){
                        pd.dismiss();
                    }
                    e.printStackTrace();
                } catch (ParseException e) {
                    // A date that cannot be parsed ends the chain silently, with only the dialog
                    // dismissed and no toast.
                    if(pd != null){
                        pd.dismiss();
                    }
                    e.printStackTrace();
                }
            } else if(flag==0){
                if(pd != null){
                    pd.dismiss();
                }
                Toast.makeText(Dashboard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /** Buy Subscription Async Task **/
    public class BuySubscriptionAsyncTask extends AsyncTask<String, Void, String> {

        String  BuySubscription_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            BuySubscription_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_RENEW_SUBSCRIPTION_URL);
        }
        @Override
        protected String doInBackground(String... args) {
            String userID = new String(args[0]);
            String jsonString = "failure";
            try {
                URL url = new URL(BuySubscription_URL);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();
                // args[0] is strUserID; the request has the same body shape as the status check.
                String encryptedStripeUserData = Rijndael.encrypt(userID);
                JSONObject postData = new JSONObject();
                postData.put("userDataEncrypted", encryptedStripeUserData);
                DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                outStream.writeBytes(postData.toString());
                outStream.flush();
                outStream.close();
                StringBuilder sb = new StringBuilder();
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else{
                    Log.d(TAG, connection.getResponseMessage());
                }
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));

                jsonString = Utils_Main.sbToCleanString(sb);
                Log.d(TAG, jsonString);
                Log.d(TAG, "TEST TEST");
                return jsonString;
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag=0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag=0;
                e.printStackTrace();
            } catch (JSONException e) {
                flag = 0;
                Log.d(TAG, "CATCH 3", e);
                e.printStackTrace();
            } catch (Exception e) {
                flag = 0;
                Log.d(TAG, "CATCH 4", e);
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(flag==1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String  status = "";
                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                        status = status.trim();
                    }
                    if(status.equals("success")){
                        //next check one month from now
                        Calendar cal = Calendar.getInstance();
                        // Calendar.add clamps the day of month when needed, so the 31st plus one
                        // month in a 30-day month gives the 30th.
                        cal.add(Calendar.MONTH, 1);
                        Date resultdate = cal.getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                        String expiredBySystemDate = sdf.format(resultdate);
                        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        // Records the next check day as "MM/dd/yyyy" and marks the user subscribed
                        // through "ANDROID", replacing the "NO" stored by the status check.
                        ed.putString("subscriptionCheck_" + strUserID, expiredBySystemDate);
                        ed.putString("isSubscribed_" + strUserID, "YES");
                        ed.putString("subscriptionMethod_" + strUserID, "ANDROID");
                        ed.commit();
                        // A successful renewal continues the chain with the dashboard data.
                        DashAsyncTask dashAsyncTask = new DashAsyncTask();
                        TaskCanceler dashAsyncTaskCanceler = new TaskCanceler(dashAsyncTask, false, Dashboard.this,
                                null, pd);
                        taskCanceler = dashAsyncTaskCanceler;
                        handler.postDelayed(dashAsyncTaskCanceler,
                                Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        dashAsyncTask.execute(new String[]{strUserID});
                    } else if(status.equals("failure")){
                        pd.dismiss();
                        // A failed renewal ends the chain with a toast; the "NO" stored by the
                        // status check stays.
                        Toast.makeText(Dashboard.this, "Error upgrading account", Toast.LENGTH_SHORT).show();
                    } else{
                        Toast.makeText(Dashboard.this, "Error upgrading account", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(Dashboard.this, "Error upgrading account", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if(flag==0){
                pd.dismiss();
                Toast.makeText(Dashboard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /** Cancel Subscription Async Task - After subscription period expires **/
    public class CancelSubscriptionAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Run when the store no longer reports the subscription active after the server's
         * expiration day.
         */
        String  CanelSubscription_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CanelSubscription_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_CANCEL_SUBSCRIPTION_URL);
        }
        @Override
        protected String doInBackground(String... args) {
            String userID = new String(args[0]);
            String jsonString = "failure";
            try {
                URL url = new URL(CanelSubscription_URL);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();

                String encyStkUsr = Rijndael.encrypt(userID);

                JSONObject postData = new JSONObject();
                postData.put("userDataEncrypted", encyStkUsr);

                DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                outStream.writeBytes(postData.toString());
                outStream.flush();
                outStream.close();
                StringBuilder sb = new StringBuilder();
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else{
                    Log.d(TAG, connection.getResponseMessage());
                }
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));
                sb.deleteCharAt((sb.length()-1));

                jsonString = Utils_Main.sbToCleanString(sb);
                return jsonString;
            } catch (MalformedURLException e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 1", e);
                flag=0;
                e.printStackTrace();
            } catch (IOException e) {
                pd.dismiss();
                Log.d(TAG, "CATCH 2", e);
                flag=0;
                e.printStackTrace();
            } catch (JSONException e) {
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(flag==1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String  status = "";
                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                        status = status.trim();
                    }
                    if(status.equals("success")){
                        //set shared preferences
                        SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        // A confirmed cancellation marks the user unsubscribed with no method,
                        // then continues with the dashboard data.
                        ed.putString("isSubscribed_" + strUserID, "NO");
                        ed.putString("subscriptionMethod_" + strUserID, "");
                        ed.commit();
                        DashAsyncTask dashAsyncTask = new DashAsyncTask();
                        TaskCanceler dashAsyncTaskCanceler = new TaskCanceler(dashAsyncTask, false, Dashboard.this,
                                null, pd);
                        taskCanceler = dashAsyncTaskCanceler;
                        handler.postDelayed(dashAsyncTaskCanceler,
                                Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        dashAsyncTask.execute(new String[]{strUserID});
                    } else if(status.equals("failure")){
                        // Any non-success status is handled like a dashboard failure: redirect to
                        // sign-in with a toast message and close this screen.
                        pd.dismiss();
                        Intent intent = new Intent(Dashboard.this, SignIn_Screen.class);
                        if(fromSocialAuth) {
                            intent.putExtra("toastOnLoad", "Accounts linked");
                        } else{
                            intent.putExtra("toastOnLoad", "Your session has expired");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else{
                        pd.dismiss();
                        Intent intent = new Intent(Dashboard.this, SignIn_Screen.class);
                        if(fromSocialAuth) {
                            intent.putExtra("toastOnLoad", "Accounts linked");
                        } else{
                            intent.putExtra("toastOnLoad", "Your session has expired");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(Dashboard.this, "Could Not Get Dashboard Data!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if(flag==0){
                pd.dismiss();
                Toast.makeText(Dashboard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the public store page for this package and reads the published version next to the
     * "Current Version" label; no request is sent to the app's own server.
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
                // The page is requested with a 30-second timeout, a desktop browser user agent and
                // a referrer, and "hl=en" asks for English text so the label search matches.
                Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getString(R.string.app_package) + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                if (document != null) {
                    // Matches elements whose own text contains the label and takes the text of
                    // their siblings; the loops overwrite newVersion, so the last sibling of the
                    // last match wins.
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
                pd.dismiss();
            }

            // Null when no element matched or the request threw IOException; onPostExecute then
            // skips the comparison.
            return newVersion;
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            // The version check is the step that ends the shared dialog before the optional update
            // dialog or category download.
            pd.dismiss();
            SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
            Date resultdate = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            String sysDate = sdf.format(resultdate);
            SharedPreferences.Editor ed = sp.edit();
            // The day is recorded whatever the outcome, so a failed or empty lookup is not retried
            // until the next day.
            ed.putString("CheckAppVersionDay", sysDate);
            ed.commit();
            if (onlineVersion != null && !onlineVersion.isEmpty()) {
                try {
                    // Both versions are compared as floats: installed "2.5" against store "2.6"
                    // shows the update dialog; "2.7" against "2.6" shows the beta toast and
                    // continues; equal values continue. In every path except the update dialog the
                    // chain continues with the category check.
                    if (Float.valueOf(currentVersion) < Float.valueOf(onlineVersion)) {
                        showUpdateDialog();
                    } else if(Float.valueOf(currentVersion) > Float.valueOf(onlineVersion) && Float.valueOf(onlineVersion) > 0) {
                        Toast.makeText(Dashboard.this, "Please Note: Your are using a beta version of the app", Toast.LENGTH_SHORT).show();
                        TradeCatsCacheingMain();
                    } else{
                        TradeCatsCacheingMain();
                    }
                } catch (NumberFormatException e){
                    // A version with two dots such as "1.2.3" is not a valid float, so the
                    // comparison is abandoned and the chain continues with the category check.
                    Log.d(TAG, "Either online version or current version is not a valid float", e);
                    TradeCatsCacheingMain();
                }
            } else{
                // With no store version found, the chain still moves on to the daily
                // trade-category check.
                TradeCatsCacheingMain();
            }
            Log.d(TAG, "Current version " + currentVersion + "playstore version " + onlineVersion);
        }
    }
}

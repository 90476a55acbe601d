/*
 * onResume shows a non-cancelable spinner and starts a chain of server calls, each started from
 * the previous one's reply: profile picture, subscription status, an optional cancel or renew,
 * dashboard figures, the once-a-day version check, then the trade category cache. Every step
 * shares the one ProgressDialog, Handler and TaskCanceler field, and any failure dismisses the
 * spinner and ends the chain. onCreate reads the one-time flags and a pending post link from
 * "AppData" and picks at most one dialog to show. Each dialog path ends in conditionallyGoToBid,
 * which follows that link. Unseen-message counts arrive through EventBus only between onStart and
 * onStop.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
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

/**
 * Dashboard for customer-only users, the counterpart of DashboardVendor: the same chain of calls
 * in onResume (profile picture, subscription status, cancel or renew a lapsed store subscription,
 * dashboard figures, the daily store version check and trade category cache), the same shortcuts
 * and bottom bar, a tutorial with the Posts page, and the ways to find a fixer (Vendor_Search) or
 * to become one (Profile_EditCustomer with becomeFixer).
 */
public class DashboardCustomer extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Created fresh in each onResume; the last step of the chain or any failing step dismisses it,
     * and every TaskCanceler is given it too.
     */
    ProgressDialog pd;
    TextView lblUserName, lblUserLocation, lblPostCount, lblCreditsCount, lblBidCount;
    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    private CircleImageView profilePicImage;
    /**
     * Set when onCreate consumes a "SocialAuth" flag of "YES"; it suppresses the first-run dialogs
     * and makes goToSignIn show "Accounts linked" instead of the session-expired message.
     */
    Boolean fromSocialAuth = false;
    String currentVersion;
    /**
     * A pending deep link read in onCreate; conditionallyGoToBid clears the prefs copies, but
     * these fields keep the values for GetPostIDFromPostGUIDAsyncTask.
     */
    String savedPostID = "", linkGoTo = "", linkStatus = "";
    String strUserID;
    BillingProcessor bp;
    private Handler handler = new Handler();
    /**
     * Replaced on each run() or version check, so it holds only the most recent canceler; earlier
     * ones stay posted on handler.
     */
    private TaskCanceler taskCanceler;
    private DatabaseReference mUserDatabase;
    private ValueEventListener mUserListener;
    private final String TAG = this.getClass().getName();
    /**
     * Fallback for missing prefs; setMessagesNotification treats this value like "0" and hides the
     * badge.
     */
    public static final String DEFAULT = "N/A";

    @Override
    public void onStop() {
        // Pairs with the register call in onStart, so count events are delivered only while the
        // dashboard is visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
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
        // All ten permissions are requested together whenever Dashboard.hasPermissions reports
        // false; this class never reads the result of request code 1.
        if (!Dashboard.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        // The trimmed value is both shown and saved; the saved copy is what onCreate shows on the
        // next creation, before any new event arrives.
        String numOfMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(numOfMessages);
        SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
        editor.putString("NumOfUnreadMessages", numOfMessages);
        editor.commit();
    }

    public void setMessagesNotification(String numOfMessages) {
        // An empty string, "0" and "N/A" all hide the badge and clear its text; anything else is
        // parsed as an integer.
        if (numOfMessages.length() > 0 && !numOfMessages.equals("0") && !numOfMessages.equals("N/A")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            int numUnseenMessages = Integer.valueOf(numOfMessages);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
            // The font size and margins step down with the number of digits so the count fits the
            // badge: 7 gives 9sp, 42 gives 7sp, and 1500 gives 6sp.
            if (numUnseenMessages < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 4.5f), 0, 0, 0);
            } else if (numUnseenMessages < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);
            } else {
                // Only the displayed text is capped, so 1500 shows as "999"; the bucket above was
                // already chosen from the full number.
                if (numUnseenMessages > 999) {
                    numOfMessages = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);
            }
            imgMessageNotificationText.setLayoutParams(layoutParams);
            imgMessageNotificationText.setText(numOfMessages);
        } else {
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboardcustomer);

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        profilePicImage = (CircleImageView) findViewById(R.id.profilePic);
        lblUserName = (TextView) findViewById(R.id.lblUserName);
        lblUserLocation = (TextView) findViewById(R.id.lblLocation);
        lblPostCount = (TextView) findViewById(R.id.lblPostCount);
        lblCreditsCount = (TextView) findViewById(R.id.lblFixItCreditCount);
        lblBidCount = (TextView) findViewById(R.id.lblBidCount);

        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        // These are read before conditionallyGoToBid blanks them in prefs, so the link survives in
        // the fields for this activity's lifetime.
        savedPostID = appData.getString("savedPostID", "");
        linkGoTo = appData.getString("linkGoTo", "");
        linkStatus = appData.getString("linkStatus", "");
        // The flag is one-shot: it is cleared as soon as it is read, so the next creation behaves
        // normally.
        if (appData.getString("SocialAuth", "").equals("YES")) {
            fromSocialAuth = true;
            SharedPreferences.Editor editor = appData.edit();
            editor.putString("SocialAuth", "");
            editor.commit();
        }
        // Shows the last saved count at once, before UnseenMessagesService reports a new one.
        setMessagesNotification(appData.getString("NumOfUnreadMessages", DEFAULT));
        strUserID = appData.getString("UserID", DEFAULT);

        // Customers only: the second footer slot opens their posts (see GoToPlaceBid)
        if (!appData.getString("IsVendor", DEFAULT).equals("YES")) {
            ((ImageView) findViewById(R.id.imageView16)).setImageResource(R.drawable.img_dashboard_post);
            ((TextView) findViewById(R.id.textView16)).setText("MY POSTS");
        }

        // Without Firebase, the picture is the URL that an earlier GetProfilePictureAsyncTask
        // cached under "profilePicture_<UserID>".
        if (!Utils_Main.USE_FIREBASE) {
            String profilePic = appData.getString("profilePicture_" + strUserID, DEFAULT);
            if (profilePic.length() > 0) {
                Picasso.with(this).load(profilePic).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
            }
        }

        String isSubscribed = appData.getString("isSubscribed_" + strUserID, DEFAULT);
        // Priority order: the tutorial first, then the business-plan reminder for unsubscribed
        // users, then the ad tip for subscribed users. Only when all of them have been seen is the
        // link followed directly. With fromSocialAuth set, a pending dialog is skipped and
        // conditionallyGoToBid is not called on this creation, so the saved link stays in prefs.
        if (!appData.getString("HasSeenTutorial", DEFAULT).equals("YES")) {
            if (!fromSocialAuth) {
                ShowTutorialDialogOverview();
            }
        } else if (!isSubscribed.equals("YES") && !appData.getString("HasSeenSubscriptionReminder", DEFAULT).equals("YES")) {
            if (!fromSocialAuth) {
                ShowReminderDialog("HasSeenSubscriptionReminder", R.layout.layout_subscription_reminder, "Get a Business Plan!");
            }
        } else if (isSubscribed.equals("YES") && !appData.getString("HasSeenAdReminder", DEFAULT).equals("YES")) {
            if (!fromSocialAuth) {
                ShowReminderDialog("HasSeenAdReminder", R.layout.layout_fund_ads_reminder, "Tip: Generate Leads From Ads");
            }
        } else {
            conditionallyGoToBid();
        }

        // The listener stays attached until onDestroy removes it and runs on every change to this
        // user's node.
        if (Utils_Main.USE_FIREBASE) {
            mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Customers")
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
            mUserListener = mUserDatabase.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String image = dataSnapshot.child("Image").getValue() != null ? dataSnapshot.child("Image").getValue().toString() : "";
                    String thumbImage = dataSnapshot.child("Thumb_Image").getValue() != null ? dataSnapshot.child("Thumb_Image").getValue().toString() : "";
                    // A "default" image is replaced by the stored social photo, which is written
                    // to both Image and Thumb_Image. The next change event therefore takes the
                    // thumbnail branch instead.
                    if (!image.equals("default")) {
                        // An empty thumbnail passes null to Picasso, which leaves the placeholder
                        // showing.
                        Picasso.with(DashboardCustomer.this).load(thumbImage.length() > 0 ? thumbImage : null).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
                    } else {
                        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                        String socialPhoto = appData.getString("SocialPhoto_" + appData.getString("UserEmail", DEFAULT), DEFAULT);
                        if (Utils_Main.hasSocialPic(socialPhoto)) {
                            Picasso.with(DashboardCustomer.this).load(socialPhoto).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
                            Map<String, Object> updateMap = new HashMap<>();
                            updateMap.put("Image", socialPhoto);
                            updateMap.put("Thumb_Image", socialPhoto);
                            mUserDatabase.updateChildren(updateMap);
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
        // bp must be set before the chain reaches hasActiveSubscription in a later reply.
        bp = new BillingProcessor(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY", this);
        bp.initialize();
        // Stopping and then starting the service makes every resume begin a fresh service run.
        stopService(new Intent(this, UnseenMessagesService.class));
        startService(new Intent(this, UnseenMessagesService.class));
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("chatIsActive", false).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatUserID", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatPostID", "").apply();

        // The spinner cannot be cancelled by the user; it stays up until a reply handler or the
        // version check dismisses it.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.DashboardAsynctaskMessage));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
        // First link of the resume chain; GetProfilePictureAsyncTask's reply starts the next step.
        run(new GetProfilePictureAsyncTask(), strUserID);
    }

    //<editor-fold desc="Tutorials and Reminders">
    public void conditionallyGoToBid() {
        // The link is cleared in prefs before it is followed, so it is acted on once. If
        // savedPostID is empty, nothing else happens.
        SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
        editor.putString("savedPostID", "");
        editor.putString("linkGoTo", "");
        editor.putString("linkStatus", "");
        editor.commit();
        if (savedPostID.length() > 0) {
            run(new GetPostIDFromPostGUIDAsyncTask(), savedPostID);
        }
    }

    /** One page of the tutorial: OK shows the next page (or, after the last, follows a saved link), Cancel stops. */
    private void ShowTutorialDialog(int layout, String title, final Runnable next) {
        // OK runs the next step and Cancel jumps straight to conditionallyGoToBid, so either
        // button ends in the saved link being followed.
        AlertDialog.Builder tutorialDialog = new AlertDialog.Builder(this);
        tutorialDialog.setTitle(title);
        tutorialDialog.setView(getLayoutInflater().inflate(layout, null));
        tutorialDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                next.run();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                conditionallyGoToBid();
            }
        });
        tutorialDialog.show();
    }

    public void ShowTutorialDialogOverview() {
        // The flag is stored before the dialog appears, so leaving mid-tutorial still counts as
        // seen and it will not be shown again.
        SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
        editor.putString("HasSeenTutorial", "YES");
        editor.commit();
        ShowTutorialDialog(R.layout.layout_tutorial_overview, "Quick Overview", new Runnable() {
            public void run() {
                ShowTutorialDialogPosts();
            }
        });
    }

    public void ShowTutorialDialogPosts() {
        // Chain of pages: Posts, then Credits and Subscriptions, then the saved link. The
        // showTutorial button enters here too, skipping the overview page.
        ShowTutorialDialog(R.layout.layout_tutorial_posts, "Posts", new Runnable() {
            public void run() {
                ShowTutorialDialog(R.layout.layout_tutorial_credits, "Credits and Subscriptions", new Runnable() {
                    public void run() {
                        conditionallyGoToBid();
                    }
                });
            }
        });
    }

    /** A reminder shown once (its pref is set first); either button then follows a saved link. */
    public void ShowReminderDialog(String hasSeenPref, int layout, String title) {
        // The seen flag is stored first, so each reminder appears at most once even if the app
        // closes while it is open.
        SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
        editor.putString(hasSeenPref, "YES");
        editor.commit();
        ShowTutorialDialog(layout, title, new Runnable() {
            public void run() {
                conditionallyGoToBid();
            }
        });
    }

    public void showTutorial(View view) {
        // Replays only the later pages and does not touch HasSeenTutorial.
        ShowTutorialDialogPosts();
    }
    //</editor-fold>

    //<editor-fold desc="Checking for App Updates">
    private void showUpdateDialog() {
        // The dialog can't be dismissed without a choice. Update opens the store listing and ends
        // the chain there, so the category cache is not refreshed. Cancel continues with
        // TradeCatsCacheingMain.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("A New Update is Available");
        alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.app_package))));
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TradeCatsCacheingMain();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void TradeCatsCacheingMain() {
        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        // The cache is refetched if the stored day differs from today or if either cached
        // structure is missing or empty. For example, a cache loaded yesterday is refetched, and
        // so is one loaded today whose map came back empty.
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime());
        Gson gson = new Gson();
        // Gson yields null for the empty-string default, which is why each structure is
        // null-checked before its size.
        ArrayList<String> cachedList = gson.fromJson(appData.getString("CategoryArrayList", ""), new TypeToken<ArrayList<String>>() {}.getType());
        HashMap<String, String> cachedMap = gson.fromJson(appData.getString("CategoryHashMap", ""), new TypeToken<HashMap<String, String>>() {}.getType());
        if (!today.equals(appData.getString("LastLoadedTradeCat", "")) || cachedList == null || cachedList.size() == 0
                || cachedMap == null || cachedMap.size() == 0) {
            // This task uses no encryption, so the empty string is sent as it is as the request
            // body.
            run(new CacheTradeCategoriesAsyncTask(), "");
        }
    }

    /** The store version, once a day: newer → update dialog, else the trade category cache. */
    public void checkAppVersion() {
        // Runs at most once per calendar day: CheckAppVersionDay is written in
        // GetVersionCodeAsyncTask.onPostExecute whatever the fetch returned, so a failed fetch is
        // not retried until the next day.
        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime());
        if (!today.equals(appData.getString("CheckAppVersionDay", DEFAULT))) {
            try {
                // If this lookup fails, currentVersion keeps its previous value, possibly null;
                // the float comparison later then throws and is caught, and the chain moves on to
                // the cache.
                currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            GetVersionCodeAsyncTask getVersionCodeAsyncTask = new GetVersionCodeAsyncTask();
            // Same timeout pattern as run(), written out because this task takes no String
            // argument.
            taskCanceler = new TaskCanceler(getVersionCodeAsyncTask, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
            getVersionCodeAsyncTask.execute();
        } else {
            TradeCatsCacheingMain();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Payment Handling">
    @Override
    public void onBillingInitialized() {
        // Each billing callback only logs; purchases are not acted on in this class.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first chance to consume the result of its purchase flow;
        // anything it does not handle goes to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // bp is released, and the Firebase listener is removed only if it was added, which happens
        // only when USE_FIREBASE is set.
        if (bp != null)
            bp.release();
        if (mUserDatabase != null && mUserListener != null)
            mUserDatabase.removeEventListener(mUserListener);
        super.onDestroy();
    }

    /** Whether the store still bills the "subscription" product (here it can't be reached: not billed). */
    private boolean hasActiveSubscription() {
        // The owned purchases are reloaded first so that isSubscribed answers from the store's
        // current list rather than an older cached one.
        bp.loadOwnedPurchasesFromGoogle();
        return bp.isSubscribed("subscription");
    }
    //</editor-fold>

    //<editor-fold desc="Asynctasks">
    private void run(ServerAsyncTask task, String text) {
        // Every server step goes through here: a TaskCanceler built from the task and the shared
        // pd is posted to run after ASYNC_TIMEOUT_AFTER_X_MILISECONDS, then the task executes with
        // text as its only argument.
        taskCanceler = new TaskCanceler(task, false, this, null, pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        task.execute(text);
    }

    private void goToSignIn() {
        // The dialog is dismissed before leaving; FLAG_ACTIVITY_CLEAR_TOP plus finish() leaves the
        // sign-in screen in this dashboard's place.
        pd.dismiss();
        Intent intent = new Intent(DashboardCustomer.this, SignIn_Screen.class);
        intent.putExtra("toastOnLoad", fromSocialAuth ? "Accounts linked" : "Your session has expired");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * One call to the server: the text (encrypted with the app's key, or for the user, or sent as
     * it is) in, the reply's JSON to onReply. No reply: the no-internet toast.
     */
    abstract class ServerAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * A string resource id whose value is appended to NEW_SITE_URL to form the endpoint.
         */
        final int urlId;
        final String encryption;
        /**
         * Stays 1 unless doInBackground throws, in which case onPostExecute shows the no-internet
         * toast.
         */
        int flag = 1;

        ServerAsyncTask(int urlId, String encryption) {
            this.urlId = urlId;
            this.encryption = encryption;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                String data = args[0];
                // "app" and "user" select the two Rijndael calls; any other value, such as "none",
                // sends the text unchanged.
                if (encryption.equals("app")) {
                    data = Rijndael.encrypt(args[0]);
                } else if (encryption.equals("user")) {
                    data = Rijndael.encryptUser(args[0], strUserID, DashboardCustomer.this);
                }
                return Utils_Network.callServer(getString(R.string.NEW_SITE_URL) + getString(urlId), data);
            } catch (Exception e) {
                Log.d(TAG, "CATCH", e);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A reply without a "status" key passes "", which each onReply treats as not a
                    // success. A body that is not JSON reaches the catch below for every task,
                    // including the category fetch.
                    onReply(jsonObject.has("status") ? jsonObject.getString("status").trim() : "", jsonObject);
                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(DashboardCustomer.this, "Could Not Get Dashboard Data!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                pd.dismiss();
                Toast.makeText(DashboardCustomer.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs on the main thread and either starts the next task or ends the chain. A
         * JSONException it throws lands in the same catch as a bad reply.
         */
        abstract void onReply(String status, JSONObject jsonObject) throws JSONException;
    }

    public class GetProfilePictureAsyncTask extends ServerAsyncTask {

        GetProfilePictureAsyncTask() {
            super(R.string.NEW_GET_PROFILE_PICTURE_URL, "app");
        }

        @Override
        void onReply(String status, JSONObject jsonObject) throws JSONException {
            if (status.equals("success")) {
                // Backslashes are stripped from the link, so an escaped "a\/b" becomes "a/b". An
                // empty link is still cached, which replaces any older picture URL.
                String link = jsonObject.has("link") ? jsonObject.getString("link").trim().replaceAll(Pattern.quote("\\"), "") : "";
                if (link.length() > 0) {
                    Picasso.with(DashboardCustomer.this).load(link).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
                }
                SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
                editor.putString("profilePicture_" + strUserID, link);
                editor.commit();
                run(new GetSubscriptionStatusAsyncTask(), strUserID);
            } else {
                pd.dismiss();
                Toast.makeText(DashboardCustomer.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class GetSubscriptionStatusAsyncTask extends ServerAsyncTask {

        GetSubscriptionStatusAsyncTask() {
            super(R.string.NEW_GET_SUBSCRIPTION_STATUS_URL, "app");
        }

        @Override
        void onReply(String status, JSONObject jsonObject) throws JSONException {
            // Only the literal "true" counts as subscribed; any other value, or a missing key,
            // gives "NO".
            String subscribedString = jsonObject.has("subscribed") && jsonObject.getString("subscribed").trim().equals("true") ? "YES" : "NO";
            String expireDate = jsonObject.has("expiration_date") ? jsonObject.getString("expiration_date").trim() : "";
            String subscriptionMethod = jsonObject.has("origin") ? jsonObject.getString("origin").trim() : "";
            boolean hasExpired = false;
            if (expireDate.length() > 0) {
                try {
                    // The timestamp is turned into "MM/dd/yyyy" by Utils_Main and compared with
                    // now. A date already past forces "NO", and a parse failure dismisses the
                    // spinner and stops the chain before the dashboard figures load.
                    Date expires = new SimpleDateFormat("MM/dd/yyyy").parse(Utils_Main.dateTimeStampToDateString(expireDate));
                    if (new Date().after(expires)) {
                        subscribedString = "NO";
                        hasExpired = true;
                    }
                } catch (java.text.ParseException e) {
                    pd.dismiss();
                    e.printStackTrace();
                    return;
                }
            }
            SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
            editor.putString("isSubscribed_" + strUserID, subscribedString);
            editor.putString("subscriptionMethod_" + strUserID, subscriptionMethod);
            editor.commit();
            // Only an expired subscription that came from "ANDROID" is checked against the store:
            // if the store no longer bills it, the server is told to cancel; if it still does, the
            // server is told to renew. Every other case goes straight to the dashboard figures.
            if (hasExpired && subscriptionMethod.equals("ANDROID")) {
                if (!hasActiveSubscription()) {
                    run(new CancelSubscriptionAsyncTask(), strUserID);
                } else {
                    run(new BuySubscriptionAsyncTask(), strUserID);
                }
            } else {
                run(new DashAsyncTask(), strUserID);
            }
        }
    }

    public class CancelSubscriptionAsyncTask extends ServerAsyncTask {

        CancelSubscriptionAsyncTask() {
            super(R.string.NEW_CANCEL_SUBSCRIPTION_URL, "app");
        }

        @Override
        void onReply(String status, JSONObject jsonObject) {
            // Success clears the local subscription flags and continues to the dashboard; any
            // other status is handled as an expired session.
            if (status.equals("success")) {
                SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
                editor.putString("isSubscribed_" + strUserID, "NO");
                editor.putString("subscriptionMethod_" + strUserID, "");
                editor.commit();
                run(new DashAsyncTask(), strUserID);
            } else {
                goToSignIn();
            }
        }
    }

    public class BuySubscriptionAsyncTask extends ServerAsyncTask {

        BuySubscriptionAsyncTask() {
            super(R.string.NEW_RENEW_SUBSCRIPTION_URL, "app");
        }

        @Override
        void onReply(String status, JSONObject jsonObject) {
            if (status.equals("success")) {
                // The check date is one month ahead; Calendar clamps the day, so a renewal on
                // 01/31 stores the last day of February.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, 1);
                SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
                editor.putString("subscriptionCheck_" + strUserID, new SimpleDateFormat("MM/dd/yyyy").format(cal.getTime()));
                editor.putString("isSubscribed_" + strUserID, "YES");
                editor.putString("subscriptionMethod_" + strUserID, "ANDROID");
                editor.commit();
                run(new DashAsyncTask(), strUserID);
            } else {
                // A failed renewal shows a toast and ends the chain without loading the dashboard
                // figures.
                pd.dismiss();
                Toast.makeText(DashboardCustomer.this, "Error upgrading account", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class DashAsyncTask extends ServerAsyncTask {

        DashAsyncTask() {
            super(R.string.NEW_DASHBOARD_URL, "app");
        }

        @Override
        void onReply(String status, JSONObject jsonObject) throws JSONException {
            // Any status other than success sends the user to sign in as if the session had
            // expired.
            if (!status.equals("success")) {
                goToSignIn();
                return;
            }
            String firstname = jsonObject.optString("firstname").trim();
            String lastname = jsonObject.optString("lastname").trim();
            String city = jsonObject.optString("city").trim();
            String state = jsonObject.optString("state").trim();
            String subscriptionMethod = jsonObject.optString("subscription_method").trim();
            // "Austin" and "TX" give "Austin, TX"; with only one part present it is used alone,
            // and with neither the label is empty.
            String location = city.length() > 0 && state.length() > 0 ? city + ", " + state : city + state;

            SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
            editor.putString("UserName", firstname + " " + lastname);
            editor.putString("UserID", strUserID);
            editor.putString("UserCity", city);
            editor.putString("UserState", state);
            // The subscribed flag is derived again from whether subscription_method is non-empty,
            // overwriting what GetSubscriptionStatusAsyncTask stored.
            editor.putString("isSubscribed_" + strUserID, subscriptionMethod.length() > 0 ? "YES" : "NO");
            editor.putString("subscriptionMethod_" + strUserID, subscriptionMethod);
            editor.commit();

            lblUserName.setText(firstname + " " + lastname);
            lblUserLocation.setText(location);
            lblPostCount.setText(jsonObject.optString("posts", "0").trim());
            lblCreditsCount.setText(jsonObject.optString("credits", "0").trim());
            // a customer's bids are the ones vendors placed on their posts (as DashboardVendor shows its
            // accepted bids as posts)
            lblBidCount.setText(jsonObject.optString("others_bids", "0").trim());

            // An Android store subscription that the store no longer bills is cancelled;
            // CancelSubscriptionAsyncTask then returns to this task. Otherwise the spinner closes
            // and the daily version check follows.
            if (subscriptionMethod.equals("ANDROID") && !hasActiveSubscription()) {
                run(new CancelSubscriptionAsyncTask(), strUserID);
            } else {
                pd.dismiss();
                checkAppVersion();
            }
        }
    }

    public class CacheTradeCategoriesAsyncTask extends ServerAsyncTask {

        CacheTradeCategoriesAsyncTask() {
            super(R.string.NEW_GET_TRADE_CATEGORIES_URL, "none");
        }

        @Override
        void onReply(String status, JSONObject jsonObject) throws JSONException {
            // Every key except "status" is one category. For example,
            // {"status":"success","12":"Plumbing"} gives the list ["Plumbing"] and the map
            // {"12":"Plumbing"}.
            pd.dismiss();
            if (status.equals("success")) {
                ArrayList<String> categoryArrayList = new ArrayList<>();
                HashMap<String, String> categoryHashMap = new HashMap<>();
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!key.equals("status")) {
                        categoryArrayList.add(jsonObject.getString(key));
                        categoryHashMap.put(key, jsonObject.getString(key));
                    }
                }
                Gson gson = new Gson();
                SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
                // Stamped in the same "dd-MMM-yyyy" form that TradeCatsCacheingMain compares
                // against today.
                editor.putString("LastLoadedTradeCat", new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime()));
                editor.putString("CategoryArrayList", gson.toJson(categoryArrayList));
                editor.putString("CategoryHashMap", gson.toJson(categoryHashMap));
                editor.commit();
            } else if (status.equals("invalid")) {
                Toast.makeText(DashboardCustomer.this, " Invalid User!", Toast.LENGTH_SHORT).show();
            } else if (status.equals("failure")) {
                Toast.makeText(DashboardCustomer.this, jsonObject.optString("reason").equals("noaccess")
                        ? "You can not access this data!" : "Can not load trade categories!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class GetPostIDFromPostGUIDAsyncTask extends ServerAsyncTask {

        GetPostIDFromPostGUIDAsyncTask() {
            super(R.string.NEW_GET_POST_ID_FROM_GUID, "user");
        }

        @Override
        void onReply(String status, JSONObject jsonObject) throws JSONException {
            // "opp" opens the bid view with BidStatus and "post" opens the post view with
            // PostStatus. Any other linkGoTo value, or a failed lookup, does nothing. This task
            // never touches the spinner, since onCreate can start it alongside the resume chain.
            if (status.equals("success") && jsonObject.has("postID")) {
                if (linkGoTo.equals("opp")) {
                    Intent intent = new Intent(DashboardCustomer.this, Bid_Description.class);
                    intent.putExtra("ID", jsonObject.getString("postID"));
                    intent.putExtra("BidStatus", linkStatus);
                    startActivity(intent);
                } else if (linkGoTo.equals("post")) {
                    Intent intent = new Intent(DashboardCustomer.this, Post_Description.class);
                    intent.putExtra("ID", jsonObject.getString("postID"));
                    intent.putExtra("PostStatus", linkStatus);
                    startActivity(intent);
                }
            }
        }
    }

    public class GetVersionCodeAsyncTask extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String newVersion = null;
            try {
                Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getString(R.string.app_package) + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                // For every element whose own text contains "Current Version", each sibling's text
                // is assigned in turn, so the last sibling seen wins. If no element matches, null
                // is returned.
                for (Element ele : document.getElementsContainingOwnText("Current Version")) {
                    for (Element sibling : ele.siblingElements()) {
                        newVersion = sibling.text();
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
            pd.dismiss();
            SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
            editor.putString("CheckAppVersionDay", new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime()));
            editor.commit();
            try {
                // Versions are compared as floats. Installed "2.0" against "2.1" shows the dialog,
                // but "1.5" against "1.10" does not, because 1.10 parses as 1.1. A null or
                // non-numeric version is logged and the chain continues with the cache.
                if (onlineVersion != null && Float.valueOf(currentVersion) < Float.valueOf(onlineVersion)) {
                    showUpdateDialog();
                    return;
                }
            } catch (NumberFormatException | NullPointerException e) {
                Log.d(TAG, "Either online version or current version is not a valid float", e);
            }
            TradeCatsCacheingMain();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Shortcuts and toolbar buttons">
    public void GoToAccountSettings(View view) {
        startActivity(new Intent(this, Message_Account_Settings.class));
    }

    public void goToCalendar(View view) {
        startActivity(new Intent(this, Scheduling_Calendar.class));
    }

    public void GoToMakePayment(View view) {
        startActivity(new Intent(this, Payment_MakePayment.class));
    }

    public void GoToMyPosts(View view) {
        startActivity(new Intent(this, Post_ViewAllPosts.class));
    }

    public void GoToMyBids(View view) {
        startActivity(new Intent(this, Bid_ViewMyBids.class));
    }

    public void GoToMyWallet(View view) {
        Intent intent = new Intent(this, Wallet_Dashboard.class);
        // The count is taken from the label text, so before DashAsyncTask fills it, the wallet
        // receives whatever the layout shows.
        intent.putExtra("CreditsRemaining", lblCreditsCount.getText().toString());
        startActivity(intent);
    }

    public void GoToFindFixer(View view) {
        startActivity(new Intent(this, Vendor_Search.class));
    }

    public void GoToBecomeFixer(View view) {
        // The becomeFixer extra opens the profile editor in its become-a-fixer form.
        startActivity(new Intent(this, Profile_EditCustomer.class).putExtra("becomeFixer", true));
    }

    public void GoToDashboard(View view) {
        // Finishing and starting a fresh instance reruns onCreate and onResume, so the dialog
        // checks and the whole server chain run again.
        finish();
        startActivity(new Intent(this, DashboardCustomer.class));
    }

    public void GoToNewPost(View view) {
        finish();
        startActivity(new Intent(this, Post_AddNew.class));
    }

    /**
     * Non-vendors go to their own posts, which matches the footer relabelled in onCreate. Vendors
     * get the map or the list search depending on DefaultSearchScreen, which defaults to "LIST".
     */
    public void GoToPlaceBid(View view) {
        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        if (!appData.getString("IsVendor", DEFAULT).equals("YES")) {
            startActivity(new Intent(this, Post_ViewAllPosts.class));
        } else if (appData.getString("DefaultSearchScreen", "LIST").equals("MAP")) {
            startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
        } else {
            startActivity(new Intent(this, Bid_SearchBids.class));
        }
        // Called after each branch, so this dashboard is closed whichever screen opens.
        finish();
    }

    public void GoToMessaging(View view) {
        startActivity(new Intent(this, Message_Dashboard.class));
    }

    public void GoToSettings(View view) {
        startActivity(new Intent(this, Settings_Menu.class));
    }
    //</editor-fold>
}

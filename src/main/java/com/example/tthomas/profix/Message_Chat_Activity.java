/*
 * Runs one chat between the current user and another user about one post, over Firebase or a JSON
 * POST server API as Utils_Main.USE_FIREBASE chooses. onCreate reads intent extras and AppData,
 * then GetPostAsyncTask sets isPoster, bidStatus, siteAddress and jobType before it builds the
 * canned-reply pills and loads messages. Sending applies the pre-bid checks, rewrites the text so
 * the Natty parser can find a date to offer as a calendar event, then writes the message to both
 * users' paths or to the server. The listeners and tasks share messagesList, keysUsed, the page
 * counters and the single pd progress dialog.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here. onCreate builds the receiver and the listeners, and onStart
 * registers the receiver. onResume records the chat in default preferences and attaches
 * messageRefListener again. onPause detaches both message listeners and clears those preferences,
 * onStop unregisters the receiver, and onDestroy detaches the profile listener.
 */
public class Message_Chat_Activity extends AppCompatActivity {

    /**
     * Id of the other participant, taken from the "user_id" extra. It is a segment of every
     * Firebase path here, and it is the chatUserID sent to the server when the current user is the
     * poster. It stays null when the extra is absent.
     */
    private String mChatUser;
    private ImageView mChatSendbtn;
    private EditText mChatMessageView;
    private RecyclerView mMessagesList;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Backing list shared with mAdapter, which receives this same instance when it is built. The
     * field is final so that link cannot break. Every add or clear in this class is followed by
     * notifyDataSetChanged.
     */
    private final List<Messages> messagesList = new ArrayList<>();
    private LinearLayoutManager mLinearLayout;
    private Message_Adapter mAdapter;
    /**
     * Page size for loadMessages. The query keeps the last mCurrentPage × 15 messages, so page 1
     * fetches 15. After one pull-to-refresh, a later re-attach in onResume fetches 30.
     */
    private static final int TOTAL_ITEMS_TO_LOAD = 15;
    private int mCurrentPage = 1;
    /**
     * Request code checked by onActivityResult. PICK_GALLERY_IMAGE below has the same value 1, so
     * a result under either name reaches the same branch.
     */
    private static final int GALLERY_PICK = 1;
    private ImageView mChatAddBtn;
    private StorageReference mImageStorage;

    TextView txtChatUserName;
    private CircleImageView profilePicImage;

    private CircleImageView mProfileImage;
    /**
     * Avatar of the other participant, filled from the "otherProfilePic" field of a
     * GetMessagesAsyncTask response. Messages from anyone other than strUserID take this link; the
     * user's own messages take myProfilePicLink.
     */
    private String toProfilePicLink = "";
    private String myProfilePicLink = "";
    private FirebaseAuth mAuth;
    private FirebaseUser mCurrentUser;
    private DatabaseReference mRootRef;

    private DatabaseReference mUserDatabase;
    /**
     * Returned by addValueEventListener and kept only so onDestroy can detach it. The profile
     * listener therefore stays live through pause and stop.
     */
    private ValueEventListener mUserDatabaseListener;
    private static final String SCHEME_CONTENT = "content";
    private static final String SCHEME_FILE = "file";
    private static final int PICK_GALLERY_IMAGE = 1;
    private static final int PICK_CAMERA_IMAGE = 2;

    public static final String IMAGE_DIRECTORY = "ImageScalling";
    /**
     * Pattern for dateFormatter, which names the PNG written by decodeFile as img_ plus the
     * formatted time. Two saves within the same second therefore get the same file name.
     */
    public static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

    private File sourceFile;
    private File destFile;
    private File file;

    /**
     * Pagination bookkeeping shared by loadMessages and loadMoreMessages. itemPos counts the
     * messages added in the current pass and also serves as the insert index for older pages.
     * mLastKey and mPrevKey record the first keys seen.
     */
    private String mPrevKey = "";
    private int itemPos = 0;
    private String mLastKey = "";
    /**
     * Covers only the profile load in onCreate. pd below is the one dialog shared by every
     * AsyncTask and by the image upload, and each of them dismisses it only when isShowing is
     * true.
     */
    private ProgressDialog progressDialog;
    ProgressDialog pd;

    /**
     * Stops openCreateEventDialog from stacking dialogs. It is cleared by Cancel, by a successful
     * Add and by the dismiss listener, so closing the dialog in any way lets it open again.
     */
    private boolean schedulingDialogIsOpen = false;
    private String mCurrentUserId;
    /**
     * Written by the global layout listener in onCreate. Sends and uploads read it afterwards to
     * decide whether to call Utils_Main.isKeyBoardShow.
     */
    Boolean keyboardIsOpen = false;
    /**
     * Keys of the Firebase messages already placed in messagesList. Both child listeners check it,
     * because re-attaching a listener or loading more messages delivers children that are already
     * shown.
     */
    private List<String> keysUsed = new ArrayList<String>();

    HorizontalScrollView cannedResponses;
    LinearLayout cannedResponseOptions;
    String post_id = "";
    String UserName = "";
    String post_title = "";
    String oppGUID = "";
    String jobType = "";
    /**
     * Only the exact string "YES" from the back_button_goes_home extra sends back navigation to
     * Dashboard.
     */
    String backButtonGoesHome = "";

    String strUserID;
    String strMyFullName = "";
    String strMyCompanyName = "";
    String strMyEmailAddress = "";
    String strMyPhoneNumber = "";
    String strMyAddressLineOne = "";
    String isSubscribed = "";

    /**
     * Becomes false when a push arrives in server mode. While it is false, every back path reloads
     * the messages with loadOption "YES". GetMessagesAsyncTask then sets it to true and calls
     * goBack, which now takes the normal route.
     */
    Boolean canGoBack = true;

    private SimpleDateFormat dateFormatter;

    /**
     * Set by the buttons of the share dialog. Once either flag is true, each later successful
     * Firebase send restarts this activity.
     */
    private Boolean sharedByEmail = false;
    private Boolean sharedByText = false;

    ChildEventListener messageRefListener;
    DatabaseReference messageRef;
    BroadcastReceiver receiver;

    ChildEventListener messageRefMoreListener;
    DatabaseReference messageRefMore;

    ArrayList<String> CategoryArrayList = new ArrayList<>();
    HashMap<String, String> CategoryHashMap = new HashMap<String, String>();

    /**
     * Post status from the post summary. The values "1" and "2" unlock the contact and address
     * canned replies, skip the pre-bid checks in sendMessage and change the calendar titles. Any
     * other value, including "", is treated as pre-bid.
     */
    String bidStatus = "";
    /**
     * False until GetPostAsyncTask reads "isPoster". It decides which id and flag go to the
     * server: a poster sends mChatUser with "0", and a non-poster sends strUserID with "1".
     */
    Boolean isPoster = false;
    /**
     * Job site address from the post summary. It is used in the canned replies, in the pre-bid
     * site check and in calendar titles, descriptions and share links.
     */
    String siteAddress = "";

    private final String TAG = getClass().getName();

    /**
     * Reached through GetMessagesAsyncTask when loadOption is "YES". With canGoBack true it runs
     * the default back action. Otherwise it starts a reload, whose completion sets canGoBack to
     * true and calls this method again.
     */
    public void goBack() {
        if (canGoBack) {
            super.onBackPressed();
        } else {
            String tempUserId = "";
            String isPoster = "0";
            if (this.isPoster) {
                tempUserId = mChatUser;
                isPoster = "0";
            } else {
                tempUserId = strUserID;
                isPoster = "1";
            }
            GetMessagesAsyncTask loadGetMessages = new GetMessagesAsyncTask();
            // The order matches f_url in GetMessagesAsyncTask: user id, oppGUID, chat user id,
            // chat post id "0", poster flag, post id, load option, other user's id. The load
            // option "YES" is what makes the task call goBack when it finishes.
            String[] paramsGetMessages = {strUserID, oppGUID, tempUserId, "0", isPoster, post_id, "YES", mChatUser};
            loadGetMessages.execute(paramsGetMessages);
            // Clears the refresh spinner at once, before the task completes. The task shows pd
            // while it runs.
            mRefreshLayout.setRefreshing(false);
        }
    }

    //region OnBackPressed
    @Override
    public void onBackPressed() {
        // Dashboard is started without finish(), so this chat stays below it in the back stack.
        // The other cases behave as in goBack.
        if (backButtonGoesHome.equals("YES")) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
        } else {
            if (canGoBack) {
                super.onBackPressed();
            } else {
                String tempUserId = "";
                String isPoster = "0";
                if (this.isPoster) {
                    tempUserId = mChatUser;
                    isPoster = "0";
                } else {
                    tempUserId = strUserID;
                    isPoster = "1";
                }
                GetMessagesAsyncTask loadGetMessages = new GetMessagesAsyncTask();
                String[] paramsGetMessages = {strUserID, oppGUID, tempUserId, "0", isPoster, post_id, "YES", mChatUser};
                loadGetMessages.execute(paramsGetMessages);
                mRefreshLayout.setRefreshing(false);
            }
        }
    }

    //region GoToAccountSettings
    public void GoToAccountSettings(View view) {
        Intent intent = new Intent(this, Message_Account_Settings.class);
        startActivity(intent);
    }

    //region OnPause
    @Override
    public void onPause() {
        super.onPause();

        // Each key is written by its own edit().apply(). Together they reset what onResume stored,
        // so the stored values describe a chat only between onResume and onPause.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("chatIsActive", false).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatUserID", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatPostID", "").apply();

        // The listener object is kept rather than set to null, so onResume can attach it again
        // with the current page limit.
        if (messageRef != null && messageRefListener != null) {
            messageRef.removeEventListener(messageRefListener);
        }

        // onResume does not attach this listener again. After a pause, the older page stops
        // receiving new children until the next pull-to-refresh.
        if (messageRefMore != null && messageRefMoreListener != null) {
            messageRefMore.removeEventListener(messageRefMoreListener);
        }
    }

    //region OnDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removed here rather than in onPause, so the avatar listener survives pause and stop and
        // ends only with the activity.
        if (mUserDatabase != null && mUserDatabaseListener != null) {
            mUserDatabase.removeEventListener(mUserDatabaseListener);
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("chatIsActive", false).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatUserID", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatPostID", "").apply();
    }

    //region OnStart
    @Override
    public void onStart() {
        super.onStart();
        // receiver is built in onCreate, which always runs before onStart, so it is non-null here.
        // It listens for the REQUEST_ACCEPT action through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                new IntentFilter(FirebaseMessagingService.REQUEST_ACCEPT)
        );
    }

    //region OnStop
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    //region OnResume
    @Override
    public void onResume() {
        super.onResume();

        // Both values default to "" when the extra is missing. onCreate has already turned an
        // empty post_id into "0".
        String tempUserID = "";
        String tempPostID = "";

        if (getIntent().hasExtra("user_id")) {
            tempUserID = getIntent().getStringExtra("user_id");
        }

        if (getIntent().hasExtra("post_id")) {
            tempPostID = getIntent().getStringExtra("post_id");
        }

        // Records the chat now in front under the default preferences. onPause and onDestroy clear
        // the same three keys.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("chatIsActive", true).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatUserID", tempUserID).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chatPostID", tempPostID).apply();

        if (getIntent().hasExtra("back_button_goes_home")) {
            backButtonGoesHome = getIntent().getStringExtra("back_button_goes_home");
        }

        // Messages are marked seen only when a ChatsByUser entry exists for this user, the other
        // user and this post. A chat that was never started therefore writes nothing.
        if (Utils_Main.USE_FIREBASE) {

            final String finalPost_id = tempPostID;

            DatabaseReference refChats = mRootRef.child("ChatsByUser").child(mCurrentUserId).child(mChatUser).child(tempPostID);
            refChats.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {

                        // Mark every message of this chat as seen
                        DatabaseReference refChatMessages = mRootRef.child("ChatMessages").child(mCurrentUserId).child(finalPost_id).child(mChatUser);
                        refChatMessages.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                for (DataSnapshot data : dataSnapshot.getChildren()) {
                                    // Makes two writes per stored message, so opening a chat with
                                    // N messages issues 2N single-field writes.
                                    mRootRef.child("ChatMessages").child(mCurrentUserId).child(finalPost_id).child(mChatUser).child(data.getKey()).child("seen").setValue(true);
                                    mRootRef.child("ChatMessages").child(mCurrentUserId).child(finalPost_id).child(mChatUser).child(data.getKey()).child("updatedBy").setValue("android");
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        // On the first resume messageRef is still null, because loadMessages runs only after the
        // post summary returns. On later resumes, Firebase delivers the existing children again;
        // each one has its seen flag rewritten and is then skipped through keysUsed.
        if (messageRef != null && messageRefListener != null) {
            messageRef.limitToLast(mCurrentPage * TOTAL_ITEMS_TO_LOAD).orderByChild("time").addChildEventListener(messageRefListener);
        }
    }

    /**
     * Fills cannedResponseOptions with one tappable pill per suggested reply, chosen from
     * isPoster, bidStatus, jobType and post_title. It adds views without clearing the container.
     * It must therefore run once per activity instance, after GetPostAsyncTask has set those
     * fields.
     */
    private void buildCannedResponses() {

        List<String> cannedResponses = new ArrayList<String>();

        // Posters get three fixed scheduling prompts. All the category-specific prompts below are
        // for the other side.
        if (isPoster) {

            cannedResponses.add("When can you come over?");
            cannedResponses.add("Can you come over today?");
            cannedResponses.add("How long will the fix take?");

        } else {

            // Asked only while bidStatus is neither "1" nor "2".
            if (!bidStatus.equals("2") && !bidStatus.equals("1")) {
                cannedResponses.add("Is this job still available?");
            }

            cannedResponses.add("Do you want this fixed today?");
            cannedResponses.add("When would you prefer us to visit?");
            cannedResponses.add("When can we send over a technician to give a quote?");

            // Lower-casing makes the keyword tests case-insensitive. jobType was upper-cased in
            // GetPostAsyncTask, so it is compared with upper-case names. An empty jobType matches
            // no branch and adds nothing here.
            String tempPostTitle = post_title.toLowerCase();

            if (jobType.equals("PAPER AND PRINTING")) {
                if (tempPostTitle.contains("printer")) {
                    cannedResponses.add("Is your printer jammed?");
                }
            } else if (jobType.equals("AGRICULTURE SERVICES")) {
                if (tempPostTitle.contains("engine") || tempPostTitle.contains("tractor")
                        || tempPostTitle.contains("vehicle") || tempPostTitle.contains("machine")) {
                    cannedResponses.add("When did you last check your engine oil?");
                    cannedResponses.add("Are any of your warning lights on?");
                }
            } else if (jobType.equals("PLUMBING")) {
                // Example: the title "Toilet clogged" adds "Is your toilet running?" and the
                // septic question. The title "Toilet keeps running" adds only the septic question.
                if (tempPostTitle.contains("toilet") && !tempPostTitle.contains("running")) {
                    cannedResponses.add("Is your toilet running?");
                }
                cannedResponses.add("Do you have a septic tank?");
            } else if (jobType.equals("FURNISHING SERVICES")) {
                if (tempPostTitle.contains("leg") || tempPostTitle.contains("desk") ||
                        tempPostTitle.contains("table") || tempPostTitle.contains("chair") || tempPostTitle.contains("bed")) {
                    cannedResponses.add("Are the legs unstable?");
                }
            } else if (jobType.equals("CARPENTRY")) {
                if (tempPostTitle.contains("floor") || tempPostTitle.contains("termite")) {
                    cannedResponses.add("Are the floors bucking or sagging?");
                }
            } else if (jobType.equals("COMPUTER REPAIR")) {
                cannedResponses.add("What kind of device do you have? Please be as specific as possible");
                cannedResponses.add("Have you tried turning it off and on again?");
            } else if (jobType.equals("LAUNDRY SERVICES")) {
                cannedResponses.add("When you ran the machine, did you smell an electrical burn?");
            } else if (jobType.equals("CONSTRUCTION")) {
                cannedResponses.add("Is the area properly ventilated?");
                cannedResponses.add("Will a mask be required on site?");
                cannedResponses.add("What safety hazards can be found at the site?");
            } else if (jobType.equals("SAFETY AND PROTECTION SERVICES")) {
                cannedResponses.add("What licenses and/or certifications are required for this job?");
                cannedResponses.add("Will we be required to be armed?");
                cannedResponses.add("Will protective gear be required?");
                cannedResponses.add("What equipment is required?");
                cannedResponses.add("What safety hazards can be found at the site?");
            } else if (jobType.equals("ELECTRICAL SERVICES")) {
                cannedResponses.add("Have you recently added the electrical load (plugged in a toaster, etc.)?");
            } else if (jobType.equals("HIGHWAY AND ROAD SERVICES")) {
                if (tempPostTitle.contains("pot") || tempPostTitle.contains("hole")) {
                    cannedResponses.add("How deep is the pot hole?");
                }
                cannedResponses.add("Is the pavement asphalt or concrete?");
            } else if (jobType.equals("LABORATORY EQUIPMENT")) {
                cannedResponses.add("Do you smell an electrical burn?");
            } else if (jobType.equals("HVAC")) {
                cannedResponses.add("Do you have hot and cold spots in your rooms?");
                cannedResponses.add("Do your doors slam shut by themselves?");
                cannedResponses.add("Is there any air coming out of your vents?");
                cannedResponses.add("Is the airflow coming out of your vents weak or strong?");
            } else if (jobType.equals("JANITORIAL SERVICES")) {
                cannedResponses.add("Are there stains on the floor?");
                cannedResponses.add("What should we not touch?");
                cannedResponses.add("Would you like us to organize items found on desks?");
                cannedResponses.add("Would you like clean the outside of the building?");
                cannedResponses.add("We will be cleaning the following:");
            } else if (jobType.equals("VEHICLE REPAIR")) {
                cannedResponses.add("What is the make, model and year of your vehicle?");
                cannedResponses.add("When did you last check your engine oil?");
                cannedResponses.add("Are any of your warning lights on?");
            } else if (jobType.equals("OFFICE SERVICES")) {
                if (tempPostTitle.contains("printer")) {
                    cannedResponses.add("Is your printer jammed?");
                }
                if (tempPostTitle.contains("leg") || tempPostTitle.contains("desk") ||
                        tempPostTitle.contains("table") || tempPostTitle.contains("chair"))
                    cannedResponses.add("Are the legs unstable?");
            } else if (jobType.equals("FOOD SERVICES")) {
                // These tests are substring matches, so "deep fryer" matches both "fryer" and
                // "fry". Any one match adds all three questions.
                if (tempPostTitle.contains("pos") || tempPostTitle.contains("register") || tempPostTitle.contains("machine") ||
                        tempPostTitle.contains("grill") || tempPostTitle.contains("frialator") ||
                        tempPostTitle.contains("fryer") || tempPostTitle.contains("fry") || tempPostTitle.contains("ice cream")) {
                    cannedResponses.add("What is the name of the machine that you are having an issue with?");
                    cannedResponses.add("What error code are you getting?");
                    cannedResponses.add("Please describe the duration and number of beeps you are hearing.");
                }
            } else if (jobType.equals("WELDING")) {
                cannedResponses.add("Are there any cracks in the existing welding?");
                cannedResponses.add("Is the item that you want welded made out of stainless steel?");
                cannedResponses.add("What is the item that you want welded made out of?");
            }
        } // end inner else

        //region Always add option
        cannedResponses.add("See you then!");

        // Contact details, the site address and the self-introduction are offered only once
        // bidStatus is "1" or "2".
        if (bidStatus.equals("2") || bidStatus.equals("1")) {

            if (strMyEmailAddress.trim().length() > 0 && strMyPhoneNumber.trim().length() > 0) {
                // Needs both an email address and a phone number. replaceFirst formats a run of
                // ten or more digits, so "1234567890" becomes "(123) 456-7890". A number already
                // written as "123-456-7890" has no six-digit run and is shown unchanged.
                cannedResponses.add("You can contact me at " + strMyEmailAddress + " or "
                        + strMyPhoneNumber.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3"));
            }

            if (isPoster) {
                if (siteAddress.trim().length() > 0) {
                    cannedResponses.add("The job site is located at " + siteAddress);
                }
            } else {
                if (strMyFullName.trim().length() > 0 && strMyCompanyName.trim().length() > 0) {
                    cannedResponses.add("Hey, I'm " + strMyFullName + " with " + strMyCompanyName + "!");
                }
            }
        }

        // These two always close the list. Unlike the others, they stay visible after a tap.
        cannedResponses.add("Thank you!");
        cannedResponses.add("You're welcome!");
        //endregion

        //region cannedResponses.size();
        // create the canned responses dynamically
        TextView[] CRTextView = new TextView[cannedResponses.size()];
        // One layout per pill, built below. CRLayoutParams1 serves only until each pill receives
        // its own params at the end of the loop.
        LinearLayout.LayoutParams[] CRLayoutParams = new LinearLayout.LayoutParams[cannedResponses.size()];

        LinearLayout.LayoutParams CRLayoutParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        CRLayoutParams1.setMargins(15, 10, 15, 10);

        // Screen width in pixels. Above 1000 it selects the smaller 10.5 sp text and a pill 40 px
        // wider.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        //endregion

        for (int x = 0; x < cannedResponses.size(); x++) {

            // Captured as final so that each click listener appends its own text.
            final String cannedText = cannedResponses.get(x);

            CRTextView[x] = new TextView(this);
            // Add the text view to layout dynamically
            CRTextView[x].setBackground(ContextCompat.getDrawable(this, R.drawable.pill_bg_chat));
            CRTextView[x].setTextColor(Color.parseColor("#ffffff"));
            CRTextView[x].setClickable(true);
            CRTextView[x].setFocusable(false);
            CRTextView[x].setGravity(Gravity.CENTER);
            CRTextView[x].setText(cannedText);
            CRTextView[x].setLayoutParams(CRLayoutParams1);
            CRTextView[x].setTag(Integer.valueOf(x));
            CRTextView[x].setSingleLine();
            if (screenWidth > 1000) {
                CRTextView[x].setTextSize(10.5f);
            } else {
                CRTextView[x].setTextSize(12.5f);
            }
            CRTextView[x].setSingleLine(true);
            CRTextView[x].setMaxLines(1);
            CRTextView[x].setLines(1);

            CRTextView[x].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    String tempMessageText = mChatMessageView.getText().toString();

                    String separator = "";

                    // A single space is inserted only when the field is non-empty and does not
                    // already end in whitespace. For example, "Hi" plus "Thank you!" yields "Hi
                    // Thank you! ". The trailing space prepares the field for the next pill.
                    if (tempMessageText.length() > 0) {
                        if (!Character.isWhitespace(tempMessageText.charAt(tempMessageText.length() - 1))) {
                            separator = " ";
                        }
                    }

                    tempMessageText = separator + cannedText + " ";

                    mChatMessageView.append(tempMessageText);

                    // Other pills are set to GONE, which removes them from the row so they take no
                    // space. They come back only when the activity is rebuilt.
                    if (!cannedText.equals("Thank you!") && !cannedText.equals("You're welcome!")) {
                        v.setVisibility(View.GONE);
                    }
                }
            });

            CRLayoutParams[x] = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextPaint textPaint = new TextPaint();
            // The width comes from a default TextPaint, not from the pill's own text size:
            // measured width × 2.2, plus 7 (46 / 6 in integer arithmetic). Example: a measured 100
            // px gives 227. Add 10 when the text is under 20 chars and 40 on wide screens, for 277
            // in all.
            CRLayoutParams[x].width = (int) (textPaint.measureText(cannedResponses.get(x)) * 2.2) + 46 / 6;
            if (cannedResponses.get(x).length() < 20) {
                CRLayoutParams[x].width += 60 / 6;
            }

            if (screenWidth > 1000) {
                CRLayoutParams[x].width += 240 / 6;
            }

            // Edge pills get 14 px on their outer side and 7 px inside, and middle pills get 7 px
            // on both sides. With a single pill the x == 0 branch applies, giving 14 left and 7
            // right.
            int leftMargin = 7, rightMargin = 14;
            if (x == 0) {
                leftMargin = 14;
                rightMargin = 7;
            } else if (x != cannedResponses.size() - 1) {
                leftMargin = 7;
                rightMargin = 7;
            }
            CRLayoutParams[x].setMargins(leftMargin, 5, rightMargin, 5);
            CRTextView[x].setLayoutParams(CRLayoutParams[x]);

            //Add the text view to the layout
            cannedResponseOptions.addView(CRTextView[x]);

        }
    }
    //endregion

    //region OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_chat_activity);
        // a chat begun without a post (a request's or a profile's "Send Message") is kept under the post key "0"
        if (getIntent().getStringExtra("post_id") == null || getIntent().getStringExtra("post_id").isEmpty()) {
            // putExtra changes the activity's own intent. onResume, and the getIntent restarts
            // after an upload or a share, therefore also see "0".
            getIntent().putExtra("post_id", "0");
        }
        // Every AsyncTask uses pd, so it must exist before GetPostAsyncTask starts a few lines
        // below.
        pd = new ProgressDialog(this);
        keysUsed = new ArrayList<String>();

        canGoBack = true;
        sharedByText = sharedByEmail = false;
        schedulingDialogIsOpen = false;

        // Profile fields are stored per user under keys suffixed with the user id. With no
        // "UserID" stored, the suffix is "N/A", and the lookups return their "" defaults unless
        // such keys exist.
        final SharedPreferences appData = this.getSharedPreferences("AppData", MODE_PRIVATE);
        strUserID = appData.getString("UserID", "N/A");

        // isSubscribed is compared only with "YES", in sendMessage.
        isSubscribed = appData.getString("isSubscribed_" + strUserID, "");

        strMyFullName = appData.getString("fullName_" + strUserID, "");
        strMyCompanyName = appData.getString("companyName_" + strUserID, "");
        strMyEmailAddress = appData.getString("emailAddress_" + strUserID, "");
        strMyPhoneNumber = appData.getString("phoneNumber_" + strUserID, "");
        strMyAddressLineOne = appData.getString("addressLineOne_" + strUserID, "");
        myProfilePicLink = appData.getString("profilePicture_" + strUserID, "");

        if (getIntent().hasExtra("user_id")) {
            mChatUser = getIntent().getStringExtra("user_id");
        }

        if (getIntent().hasExtra("user_name")) {
            UserName = getIntent().getStringExtra("user_name");
        }

        if (getIntent().hasExtra("post_id")) {
            post_id = getIntent().getStringExtra("post_id");
        }

        if (getIntent().hasExtra("post_title")) {
            post_title = getIntent().getStringExtra("post_title");
        }

        if (getIntent().hasExtra("oppGUID")) {
            oppGUID = getIntent().getStringExtra("oppGUID");
        }

        // getStringExtra returns null when the extra is absent or is not a String, and later code
        // lower-cases and concatenates post_title.
        if (post_title == null) {
            post_title = "";
        }

        //region getPost()
        GetPostAsyncTask getPost = new GetPostAsyncTask();
        // onPostExecute runs on the main thread, so it cannot start until onCreate returns. The
        // views and listeners set up below are therefore in place before buildCannedResponses and
        // loadMessages use them.
        String[] paramsGetPost = {post_id};
        getPost.execute(paramsGetPost);
        //endregion

        cannedResponses = (HorizontalScrollView) findViewById(R.id.cannedResponses);
        // Container that buildCannedResponses appends its pills to.
        cannedResponseOptions = (LinearLayout) findViewById(R.id.cannedResponseOptions);

        if (getIntent().hasExtra("create_all_chats_node")) {
            final String createAllChatsNode = getIntent().getStringExtra("create_all_chats_node");
        }

        dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        findViewById(android.R.id.content).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
                        // The keyboard counts as open when the hidden part of the root view
                        // exceeds 15% of its height. With a 2000 px root, a visible bottom of 1200
                        // gives 800 > 300, so open; a bottom of 1900 gives 100, so closed. This is
                        // re-evaluated on every layout pass.
                        int heightDiff = findViewById(android.R.id.content).getRootView().getHeight() - r.bottom;

                        if (heightDiff > findViewById(android.R.id.content).getRootView().getHeight() * 0.15) {
                            keyboardIsOpen = true;
                        } else {
                            keyboardIsOpen = false;
                        }

                    }

                });

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Dismissed by the first onDataChange of the profile listener in Firebase mode, or at once
        // in server mode.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Retrieving Data...");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        profilePicImage = (CircleImageView) findViewById(R.id.custom_bar_image);

        if (Utils_Main.USE_FIREBASE) {
            // Firebase mode requires a signed-in user, because getUid is called without a null
            // check.
            String current_uid = mCurrentUser.getUid();

            mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Customers").child(current_uid);

            mUserDatabaseListener = mUserDatabase.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    String profilePicUrl = "";
                    String profileThumbUrl = "";

                    if (dataSnapshot.child("Image").getValue() != null) {
                        profilePicUrl = dataSnapshot.child("Image").getValue().toString();
                    }

                    if (dataSnapshot.child("Thumb_Image").getValue() != null) {
                        profileThumbUrl = dataSnapshot.child("Thumb_Image").getValue().toString();
                    }

                    // The thumbnail is used when Image is not "default" and Thumb_Image is
                    // non-empty. Otherwise the cached social photo for the stored email is tried.
                    // If Utils_Main.hasSocialPic accepts it, it is written as both Image and
                    // Thumb_Image. That write fires this listener again, and the first branch then
                    // loads it.
                    if (!profilePicUrl.equals("default") && profileThumbUrl.length() > 0) {
                        Picasso.with(Message_Chat_Activity.this).load(profileThumbUrl)
                                .placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
                    } else {

                        SharedPreferences appData = Message_Chat_Activity.this.getSharedPreferences("AppData", MODE_PRIVATE);
                        String currentUserEmail = appData.getString("UserEmail", "");

                        profilePicUrl = appData.getString("SocialPhoto_" + currentUserEmail, "");

                        if (Utils_Main.hasSocialPic(profilePicUrl)) {
                            Picasso.with(Message_Chat_Activity.this).load(profilePicUrl)
                                    .placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);

                            Map userMap = new HashMap();
                            userMap.put("Image", profilePicUrl);
                            userMap.put("Thumb_Image", profilePicUrl);

                            mUserDatabase.updateChildren(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                    }
                                }
                            });
                        }

                    }

                    // Runs on every profile change. Dismissing a dialog that is no longer shown
                    // has no effect.
                    progressDialog.dismiss();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // mRootRef and mCurrentUserId are assigned only in Firebase mode, so every method that
            // uses them must stay behind a USE_FIREBASE check.
            mRootRef = FirebaseDatabase.getInstance().getReference();
            mCurrentUserId = mAuth.getCurrentUser().getUid();
        }

        if (!Utils_Main.USE_FIREBASE) {

            progressDialog.dismiss();

            if (myProfilePicLink.length() > 0) {
                Picasso.with(Message_Chat_Activity.this).load(myProfilePicLink).placeholder(R.drawable.img_default_profile_pic).into(profilePicImage);
            }
        }

        txtChatUserName = (TextView) findViewById(R.id.txtChatUserName);
        mProfileImage = (CircleImageView) findViewById(R.id.custom_bar_image);
        mChatAddBtn = (ImageView) findViewById(R.id.chat_add_button);
        mChatSendbtn = (ImageView) findViewById(R.id.chat_send_button);
        mChatMessageView = (EditText) findViewById(R.id.chat_message_view);

        // UserName and post_id are passed as they are now. Later reassignments of these fields do
        // not reach the adapter.
        mAdapter = new Message_Adapter(messagesList, UserName, post_id, Message_Chat_Activity.this);

        mMessagesList = (RecyclerView) findViewById(R.id.messages_list);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_message_swipelayout);

        mLinearLayout = new LinearLayoutManager(this);

        mMessagesList.setHasFixedSize(true);
        mMessagesList.setLayoutManager(mLinearLayout);

        mMessagesList.setAdapter(mAdapter);

        if (Utils_Main.USE_FIREBASE) {
            mImageStorage = FirebaseStorage.getInstance().getReference();
        }

        // Provisional header built from the extras. GetPostAsyncTask replaces it with the server's
        // title when the status is "success".
        String chatTitle = UserName + " - " + post_title;
        txtChatUserName.setText(chatTitle);

        //-------------------LOADING THE IMAGE-----------------------------//
        if (Utils_Main.USE_FIREBASE) {
            DatabaseReference chatUserRef = mRootRef.child("Customers").child(mChatUser);
            chatUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {

                    String thumbImage = "default";
                    if (dataSnapshot.child("Thumb_Image").getValue() != null) {
                        thumbImage = dataSnapshot.child("Thumb_Image").getValue().toString();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        //----------------------------------------------------------------//

        mChatSendbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        mChatAddBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

                // The picked image comes back to onActivityResult under GALLERY_PICK.
                startActivityForResult(Intent.createChooser(galleryIntent, "SELECT IMAGE"), GALLERY_PICK);
            }
        });

        //----Pull Down and Reload Messages to load more messages----------//
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Raising the page and resetting itemPos to 0 makes loadMoreMessages insert older
                // messages from the top of the list downward.
                mCurrentPage++;
                itemPos = 0;
                loadMoreMessages();
            }
        });

        // Handles REQUEST_ACCEPT broadcasts only in server mode and only with a non-empty message
        // type. A missing extra throws on a null reference and the catch logs it. If the type was
        // present, canGoBack may already be false by then.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                try {

                    // Get extra data included in the Intent
                    String pushNotificationMessageType = intent.getStringExtra("pushNotificationMessageType");
                    String pushNotificationFromUserID = intent.getStringExtra("pushNotificationFromUserID");
                    String pushNotificationFromUserName = intent.getStringExtra("pushNotificationFromUserName");
                    String pushNotificationFromCanCreateEventInCalendar = intent.getStringExtra("pushNotificationFromCanCreateEventInCalendar");
                    String pushNotificationEventStartTime = intent.getStringExtra("pushNotificationEventStartTime");
                    String pushNotificationEventEndTime = intent.getStringExtra("pushNotificationEventEndTime");
                    String pushNotificationText = intent.getStringExtra("pushNotificationText");

                    if (!Utils_Main.USE_FIREBASE && pushNotificationMessageType.length() > 0) {

                        // From here on the list no longer matches the server, so the next back
                        // action reloads it first.
                        canGoBack = false;

                        String tempUserId = strUserID;
                        String isPoster = "1";
                        if (Message_Chat_Activity.this.isPoster) {
                            tempUserId = mChatUser;
                            isPoster = "0";
                        } else {
                            isPoster = "1";
                        }

                        // Utils_Main.RELOAD_CHAT_ON_NEW_MESSAGE chooses between a full reload with
                        // loadOption "NO" and a local append built from the broadcast extras.
                        if (Utils_Main.RELOAD_CHAT_ON_NEW_MESSAGE) {

                            GetMessagesAsyncTask loadGetMessages = new GetMessagesAsyncTask();
                            String[] paramsGetMessages = {strUserID, oppGUID, tempUserId, "0", isPoster, post_id, "NO", mChatUser};
                            loadGetMessages.execute(paramsGetMessages);
                            mRefreshLayout.setRefreshing(false);

                        } else {

                            // Only "1" enables the calendar action. The time extras are parsed as
                            // longs, and empty strings leave them at 0.
                            Boolean tempCanCreateEventInCalendar = pushNotificationFromCanCreateEventInCalendar.equals("1") ? true : false;
                            // Seconds since the epoch, the unit used for the locally built
                            // Messages here and in ChatSendMsgAsyncTask.
                            long tempTimestamp = System.currentTimeMillis() / 1000L;

                            long tempEventStartTime = 0L;
                            long tempEventEndTime = 0L;

                            if (pushNotificationEventStartTime.length() > 0) {
                                tempEventStartTime = Long.parseLong(pushNotificationEventStartTime);
                            }

                            if (pushNotificationEventEndTime.length() > 0) {
                                tempEventEndTime = Long.parseLong(pushNotificationEventEndTime);
                            }

                            // A sender id equal to strUserID marks the user's own message, which
                            // takes myProfilePicLink.
                            String tempProfilePicLink = toProfilePicLink;
                            if (pushNotificationFromUserID.equals(strUserID)) {
                                tempProfilePicLink = myProfilePicLink;
                            }

                            Messages messages = new Messages(pushNotificationText, pushNotificationMessageType, tempTimestamp, true,
                                    tempCanCreateEventInCalendar, tempEventStartTime, tempEventEndTime,
                                    pushNotificationFromUserID, strUserID, pushNotificationFromUserName, tempProfilePicLink);
                            // Pushed messages carry no id, so the entry gets "" until a reload
                            // replaces it.
                            messages.setMessageID("");
                            messagesList.add(messages);
                            mAdapter.notifyDataSetChanged();
                            mMessagesList.scrollToPosition(messagesList.size() - 1);

                            mRefreshLayout.setRefreshing(false);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Catch Push", e);
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Letters, digits and space characters pass. Punctuation such as "," or "?" does not.
     */
    private static boolean isCharAllowed(char c) {
        return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
    }

    /**
     * Input filter. Any character whose Character.getType is 19 (SURROGATE) or 28 (OTHER_SYMBOL)
     * rejects the whole insertion with a toast. Otherwise disallowed characters are dropped and
     * the rest are kept, so inserting "a,b" yields "ab".
     */
    public InputFilter EMOJI_FILTER = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder newVal = new StringBuilder(end - start);
            boolean isCharAllowed = true;

            for (int i = start; i < end; i++) {
                String type = String.valueOf(Character.getType(source.charAt(i)));
                if (type.equals("19") || type.equals("28")) {
                    isCharAllowed = false;
                    Toast.makeText(Message_Chat_Activity.this, "Emojis are banned!", Toast.LENGTH_SHORT).show();

                    return "";
                } else {
                    char c = source.charAt(i);
                    if (isCharAllowed(c))
                        newVal.append(c);
                    else
                        isCharAllowed = false;
                }
            }

            // isCharAllowed stays true only when every character passed. Returning null tells the
            // framework to keep the source as typed.
            if (isCharAllowed)
                return null;
            else if (source instanceof Spanned) {
                // For styled input, the kept characters are wrapped in a SpannableString so spans
                // from the source carry over.
                SpannableString sp = new SpannableString(newVal);
                TextUtils.copySpansFrom((Spanned) source, start, newVal.length(), null, sp, 0);
                return sp;
            } else {
                return newVal;
            }
        }

    };

    /**
     * Keeps the per-pair index nodes in step with a new message. It reads this user's ChatsByPost
     * entry once. If it is absent, it creates AllChats, ChatsByPost and ChatsByUser entries for
     * both users. If it exists, it marks this side seen, marks the other side unseen and refreshes
     * their timestamps.
     */
    public void updateChatNodes() {

        final String finalPost_id = post_id;
        DatabaseReference refAllChats = mRootRef.child("ChatsByPost").child(mCurrentUserId).child(finalPost_id).child(mChatUser);
        refAllChats.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // No ChatsByPost entry exists for this pair yet. This branch creates an AllChats
                // entry on each side under a fresh push key, then the two ChatsByPost and
                // ChatsByUser entries.
                if (!dataSnapshot.exists()) {

                    if (!dataSnapshot.exists()) {

                        Map userMap = new HashMap();
                        userMap.put("Post_ID", post_id);
                        userMap.put("Customer_ID", mChatUser);
                        userMap.put("timestamp", ServerValue.TIMESTAMP);
                        userMap.put("seen", false);
                        userMap.put("createdBy", "android");
                        userMap.put("updatedBy", "android");

                        // push().getKey() only generates a unique key on the client. Nothing is
                        // written under ChatsByUser by this call; the key names the AllChats entry
                        // instead.
                        String push_id = mRootRef.child("ChatsByUser").child(mCurrentUserId).push().getKey();
                        Map userMap2 = new HashMap();
                        userMap2.put("AllChats/" + mCurrentUserId + "/" + push_id, userMap);

                        mRootRef.updateChildren(userMap2, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError != null) {

                                    Log.d("CHAT LOG", databaseError.getMessage());

                                }
                            }
                        });


                        // Mirror entry in the other user's AllChats, pointing back at the current
                        // user.
                        Map userMap5 = new HashMap();
                        userMap5.put("Post_ID", post_id);
                        userMap5.put("Customer_ID", mCurrentUserId);
                        userMap5.put("timestamp", ServerValue.TIMESTAMP);
                        userMap5.put("seen", false);
                        userMap5.put("createdBy", "android");
                        userMap5.put("updatedBy", "android");

                        String push_id5 = mRootRef.child("ChatsByUser").child(mCurrentUserId).push().getKey();
                        Map userMap6 = new HashMap();
                        userMap6.put("AllChats/" + mChatUser + "/" + push_id5, userMap5);

                        mRootRef.updateChildren(userMap6, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError != null) {

                                    Log.d("CHAT LOG", databaseError.getMessage());

                                }
                            }
                        });

                    }

                    Map chatAddMap = new HashMap();
                    chatAddMap.put("seen", false);
                    chatAddMap.put("timestamp", ServerValue.TIMESTAMP);
                    chatAddMap.put("createdBy", "android");
                    chatAddMap.put("updatedBy", "android");

                    // One updateChildren call carries both paths, so the two index entries are
                    // written together or not at all.
                    Map chatUserMap = new HashMap();
                    chatUserMap.put("ChatsByPost/" + mCurrentUserId + "/" + finalPost_id + "/" + mChatUser, chatAddMap);
                    chatUserMap.put("ChatsByUser/" + mCurrentUserId + "/" + mChatUser + "/" + finalPost_id, chatAddMap);

                    mRootRef.updateChildren(chatUserMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError != null) {

                                Log.d("CHAT LOG", databaseError.getMessage());

                            }
                        }
                    });


                    // Same map for the other user's side. On creation, both sides start with seen
                    // false.
                    Map userMap2 = new HashMap();
                    userMap2.put("ChatsByPost/" + mChatUser + "/" + finalPost_id + "/" + mCurrentUserId, chatAddMap);
                    userMap2.put("ChatsByUser/" + mChatUser + "/" + mCurrentUserId + "/" + finalPost_id, chatAddMap);

                    mRootRef.updateChildren(userMap2, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError != null) {

                                Log.d("CHAT LOG", databaseError.getMessage());

                            }
                        }
                    });

                } else {

                    // Update the ChatsByPost nodes
                    mRootRef.child("ChatsByPost").child(mCurrentUserId).child(post_id).child(mChatUser).child("seen").setValue(true);
                    // The sender's own entry becomes seen. The recipient's entries below become
                    // unseen, so the chat shows as unread to them.
                    mRootRef.child("ChatsByPost").child(mCurrentUserId).child(post_id).child(mChatUser).child("timestamp").setValue(ServerValue.TIMESTAMP);
                    mRootRef.child("ChatsByPost").child(mCurrentUserId).child(post_id).child(mChatUser).child("updatedBy").setValue("android");

                    mRootRef.child("ChatsByPost").child(mChatUser).child(post_id).child(mCurrentUserId).child("seen").setValue(false);
                    mRootRef.child("ChatsByPost").child(mChatUser).child(post_id).child(mCurrentUserId).child("timestamp").setValue(ServerValue.TIMESTAMP);
                    mRootRef.child("ChatsByPost").child(mChatUser).child(post_id).child(mCurrentUserId).child("updatedBy").setValue("android");

                    // Reset Users seen and timestamp
                    DatabaseReference allChatsRef = mRootRef.child("AllChats").child(mCurrentUserId);
                    // Post_ID alone also matches this user's chats with other people about the
                    // same post. Each hit is therefore filtered on Customer_ID before any write.
                    Query queryRef1 = allChatsRef.orderByChild("Post_ID").equalTo(post_id);
                    queryRef1.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                if (data.child("Customer_ID").getValue() != null && data.child("Customer_ID").getValue().toString().equals(mChatUser)) {
                                    mRootRef.child("AllChats").child(mCurrentUserId).child(data.getKey()).child("seen").setValue(true);
                                    mRootRef.child("AllChats").child(mCurrentUserId).child(data.getKey()).child("timestamp").setValue(ServerValue.TIMESTAMP);
                                    mRootRef.child("AllChats").child(mCurrentUserId).child(data.getKey()).child("updatedBy").setValue("android");
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                    // Reset Users seen and timestamp
                    DatabaseReference allChatsRef2 = mRootRef.child("AllChats").child(mChatUser);
                    // Mirror query in the other user's AllChats, matching entries whose
                    // Customer_ID is the current user.
                    Query queryRef2 = allChatsRef2.orderByChild("Post_ID").equalTo(post_id);
                    queryRef2.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                if (data.child("Customer_ID").getValue() != null && data.child("Customer_ID").getValue().toString().equals(mCurrentUserId)) {
                                    mRootRef.child("AllChats").child(mChatUser).child(data.getKey()).child("seen").setValue(false);
                                    mRootRef.child("AllChats").child(mChatUser).child(data.getKey()).child("timestamp").setValue(ServerValue.TIMESTAMP);
                                    mRootRef.child("AllChats").child(mChatUser).child(data.getKey()).child("updatedBy").setValue("android");
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                    // Update ChatsByUser
                    mRootRef.child("ChatsByUser").child(mCurrentUserId).child(mChatUser).child(post_id).child("seen").setValue(true);
                    mRootRef.child("ChatsByUser").child(mCurrentUserId).child(mChatUser).child(post_id).child("timestamp").setValue(ServerValue.TIMESTAMP);
                    mRootRef.child("ChatsByUser").child(mCurrentUserId).child(mChatUser).child(post_id).child("updatedBy").setValue("android");

                    mRootRef.child("ChatsByUser").child(mChatUser).child(mCurrentUserId).child(post_id).child("seen").setValue(false);
                    mRootRef.child("ChatsByUser").child(mChatUser).child(mCurrentUserId).child(post_id).child("timestamp").setValue(ServerValue.TIMESTAMP);
                    mRootRef.child("ChatsByUser").child(mChatUser).child(mCurrentUserId).child(post_id).child("updatedBy").setValue("android");
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Toolbar back handler. With canGoBack false it reloads and returns. Otherwise "YES" starts
     * Dashboard. A chat that is the task root starts Dashboard and finishes, so leaving it does
     * not exit the app. Any other case just finishes.
     */
    public void backButton(View view) {

        if (!canGoBack) {

            // If a notification came in we are not going to track the position of the chats so we need to reload the chat
            String tempUserId = "";
            String isPoster = "0";
            if (this.isPoster) {
                tempUserId = mChatUser;
                isPoster = "0";
            } else {
                tempUserId = strUserID;
                isPoster = "1";
            }
            GetMessagesAsyncTask loadGetMessages = new GetMessagesAsyncTask();
            String[] paramsGetMessages = {strUserID, oppGUID, tempUserId, "0", isPoster, post_id, "YES", mChatUser};
            loadGetMessages.execute(paramsGetMessages);
            mRefreshLayout.setRefreshing(false);
            return;
        }

        if (backButtonGoesHome.equals("YES")) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
        } else {
            if (isTaskRoot()) {
                Intent dashboard = new Intent(this, Dashboard.class);
                startActivity(dashboard);
                finish();
            } else {
                finish();
            }
        }
    }

    //region getPathFromUri
    public String getPathFromUri(final Uri uri) {
        // Returns the filesystem path for a file URI, or the DATA column for a content URI; for
        // the gallery3d authority it reads DISPLAY_NAME instead. It returns null for a null URI,
        // other schemes, no row, a missing column or an empty value.
        try {
            String result = null;
            if (uri == null) {
                return result;
            }

            if (SCHEME_FILE.equals(uri.getScheme())) {
                return uri.getPath();
            } else if (SCHEME_CONTENT.equals(uri.getScheme())) {
                Cursor c = null;
                String[] PROJECTION = new String[]{
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME
                };

                try {
                    // Query errors from the provider are caught and logged, leaving result null.
                    // The cursor is closed in finally on every path.
                    c = getContentResolver().query(uri, PROJECTION, null, null, null);

                    if (c != null && c.moveToFirst()) {
                        int columnIndex;
                        if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                            columnIndex = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                        } else {
                            columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                        }

                        if (columnIndex != -1) {
                            String data = c.getString(columnIndex);
                            if (!TextUtils.isEmpty(data)) {
                                result = data;
                            }
                        }

                    }
                } catch (IllegalArgumentException iae) {
                    Log.d(TAG, "IllegalArgumentException");
                    iae.printStackTrace();
                } catch (SecurityException se) {
                    Log.d(TAG, "SecurityException");
                    se.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return result;
        } catch (Throwable localThrowable) {
            throw localThrowable;
        }
    }

    /**
     * Copies the content behind the URI into a new cache file in 4096-byte chunks and returns that
     * file's path. It returns null for a null URI, or when opening or copying throws an
     * IOException. Both streams are closed quietly either way.
     */
    public String getPathFromGooglePhotosUri(Uri uriGooglePhotos) {
        try {
            if (uriGooglePhotos == null)
                return null;

            FileInputStream input = null;
            FileOutputStream output = null;
            try {
                ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uriGooglePhotos, "r");
                FileDescriptor fd = pfd.getFileDescriptor();
                input = new FileInputStream(fd);

                // The temporary file is not deleted here, so the caller owns it.
                String tempFilename = getTempFilename(this);
                output = new FileOutputStream(tempFilename);

                int read;
                byte[] bytes = new byte[4096];
                while ((read = input.read(bytes)) != -1) {
                    output.write(bytes, 0, read);
                }
                return tempFilename;
            } catch (IOException ignored) {
                // Nothing we can do
            } finally {
                closeSilently(input);
                closeSilently(output);
            }
        } catch (Throwable localThrowable) {
            throw localThrowable;
        }
        return null;
    }

    //region closeSilently
    public static void closeSilently(Closeable c) {
        // Swallows any failure, including one from close itself, so callers in finally blocks
        // cannot throw from here.
        try {
            if (c == null)
                return;

            c.close();
        } catch (Throwable t) {
        }
    }

    private static String getTempFilename(Context context) throws IOException {
        File outputDir = context.getCacheDir();
        // createTempFile puts a random part between the prefix and the suffix. The suffix has no
        // dot, so names look like image12345tmp inside getCacheDir().
        File outputFile = File.createTempFile("image", "tmp", outputDir);
        return outputFile.getAbsolutePath();
    }

    //region copyFile
    private void copyFile(File sourceFile, File destFile) throws IOException {
        // A missing source is a silent no-op. Otherwise transferFrom copies source.size() bytes,
        // starting at offset 0 of the destination.
        if (!sourceFile.exists()) {
            return;
        }
        FileChannel source = null;
        FileChannel destination = null;
        source = new FileInputStream(sourceFile).getChannel();
        destination = new FileOutputStream(destFile).getChannel();
        if (destination != null && source != null) {
            destination.transferFrom(source, 0, source.size());
        }
        if (source != null) {
            source.close();
        }
        if (destination != null) {
            destination.close();
        }
    }

    /**
     * Decodes an image file to at most about 1024 px on its longer side. A bounds-only pass reads
     * the size and a power-of-two sample size is derived from it. The real decode follows, and the
     * result is also written as a PNG to destFile in the file directory.
     */
    private Bitmap decodeFile(File f) {
        Bitmap b = null;

        int IMAGE_MAX_SIZE = 1024;

        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only fills in outWidth and outHeight; no pixels are allocated in this pass.
        o.inJustDecodeBounds = true;

        try {
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
        } catch (FileNotFoundException e) {
            //Error
            e.printStackTrace();
        } catch (IOException e) {
            //Error
            e.printStackTrace();
        }

        // scale is the smallest power of two that brings the longer side to 1024 or below. For
        // 3000 × 2000, log(1024/3000)/log(0.5) ≈ 1.55, the ceiling is 2, scale is 4, and the image
        // decodes at 750 × 500. A side of exactly 2048 px gives scale 2.
        int scale = 1;
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            scale = (int) Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;

        try {
            FileInputStream fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (FileNotFoundException e) {
            //Error
            e.printStackTrace();
        } catch (IOException e) {
            //Error
            e.printStackTrace();
        }

        // create an image file name
        String timeStamp = dateFormatter.format(new Date()).toString();
        // dateFormatter uses Locale.US, so the digits in the name are ASCII whatever the device
        // locale.
        String imageFileName = "img_" + timeStamp + ".png";

        try {
            destFile = new File(file, imageFileName);
            FileOutputStream out = new FileOutputStream(destFile);
            // If decoding failed, b is null and this line throws. The catch logs it, and the
            // method still returns null.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }
    //------------------------------------------------------------------------------//

    public static String getPath(Context context, Uri uri) {
        // Returns the DATA column for the URI, or the string "Not found", never null, when there
        // is no cursor, no row or no such column.
        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(proj[0]);
                if (column_index != -1) {
                    result = cursor.getString(column_index);
                }
            }
            cursor.close();
        }
        if (result == null) {
            result = "Not found";
        }
        return result;
    }

    //region copyStream
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here.
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    // region OnActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful gallery pick is handled. Cancelled picks and other request codes fall
        // through.
        if (requestCode == GALLERY_PICK && resultCode == RESULT_OK) {

            if (Utils_Main.USE_FIREBASE) {
                pd.setMessage("Uploading Image... Please Wait...");
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
                pd.show();
            }

            Uri imageUri = data.getData();
            String filePath = getPath(this, imageUri);

            if (!Utils_Main.USE_FIREBASE) {

                String tempUserId = "";
                String isPoster = "0";
                if (this.isPoster) {
                    tempUserId = mChatUser;
                    isPoster = "0";
                } else {
                    tempUserId = strUserID;
                    isPoster = "1";
                }

                Bitmap bitmap = null;
                try {

                    if (imageUri != null) {
                        // getBitmap loads the full-size image before compression.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Server mode re-encodes the bitmap as a JPEG at quality 20 and sends it
                        // as Base64 text. Base64.DEFAULT inserts line breaks into that text.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
                        byte[] byte_arr = stream.toByteArray();
                        String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);

                        //region send messages
                        ChatSendMsgAsyncTask loadChatSendMsg = new ChatSendMsgAsyncTask();
                        // Same order as for text in sendMessage. The message slot holds the Base64
                        // data, "1" is the image flag, and the three calendar fields are "0".
                        String[] paramsChatSendMsg = {strUserID, oppGUID, tempUserId, image_str, "1", isPoster, "0", "0", "0", post_id};
                        loadChatSendMsg.execute(paramsChatSendMsg);
                        //endregion
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (Utils_Main.USE_FIREBASE) {
                final String current_user_ref = "ChatMessages/" + mCurrentUserId + "/" + post_id + "/" + mChatUser;
                final String chat_user_ref = "ChatMessages/" + mChatUser + "/" + post_id + "/" + mCurrentUserId;

                // The key is generated once on this user's path and reused for the other user's
                // copy and for the Storage file name, so all three share one id.
                DatabaseReference user_message_push = mRootRef.child("ChatMessages").child(mCurrentUserId).child(post_id).child(mChatUser).push();
                final String push_id = user_message_push.getKey();

                StorageReference filePath2 = mImageStorage.child("message_images").child(push_id + ".jpg");

                filePath2.putFile(imageUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                        // Only a successful upload writes the message; a failed one just closes
                        // pd.
                        if (task.isSuccessful()) {

                            // The stored message text is the download URL, typed "image", with no
                            // calendar data.
                            String download_url = task.getResult().getDownloadUrl().toString();
                            Map messageMap = new HashMap();
                            messageMap.put("message", download_url);
                            messageMap.put("seen", false);
                            messageMap.put("type", "image");
                            messageMap.put("canCreateEventInCalendar", false);
                            messageMap.put("eventStartTime", 0);
                            messageMap.put("eventEndTime", 0);
                            messageMap.put("time", ServerValue.TIMESTAMP);
                            messageMap.put("from", mCurrentUserId);
                            messageMap.put("createdBy", "android");
                            messageMap.put("updatedBy", "android");

                            Map messageUserMap = new HashMap();
                            messageUserMap.put(current_user_ref + "/" + push_id, messageMap);
                            messageUserMap.put(chat_user_ref + "/" + push_id, messageMap);

                            mRootRef.updateChildren(messageUserMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError != null) {

                                        Log.d("CHAT LOG", databaseError.getMessage());

                                        if (pd != null && pd.isShowing()) {
                                            pd.dismiss();
                                        }

                                    } else {
                                        // Index nodes are updated only after both message copies
                                        // are written.
                                        updateChatNodes();

                                        if (pd != null && pd.isShowing()) {
                                            pd.dismiss();
                                        }

                                        // Text typed during the upload is sent before the restart,
                                        // because sendMessage reads the field directly.
                                        if (mChatMessageView.getText().toString().length() > 0) {
                                            sendMessage();

                                            if (keyboardIsOpen) {
                                                Utils_Main.isKeyBoardShow(Message_Chat_Activity.this);
                                            }
                                        }

                                        // Need to do below to refresh the ListView in context
                                        Intent intent = getIntent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        // Calling finish and then startActivity with the same
                                        // intent runs onCreate again, so the list, the keys and
                                        // the listeners are rebuilt from the database.
                                        finish();
                                        startActivity(intent);
                                    }

                                }
                            });

                        } else if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
            }
        }

    }

    // region loadMoreMessages
    private void loadMoreMessages() {

        // Firebase branch. It replaces any earlier load-more listener with one over the whole
        // chat, ordered by time, so every message arrives oldest first, not only the next page.
        // Keys already shown are skipped and new ones are inserted at itemPos. With 30 messages
        // and the newest 15 shown, the older 15 land at positions 0 to 14, still in time order.
        if (Utils_Main.USE_FIREBASE) {
            if (messageRefMore != null && messageRefMoreListener != null) {
                messageRefMore.removeEventListener(messageRefMoreListener);
            }
            messageRefMore = mRootRef.child("ChatMessages").child(mCurrentUserId).child(post_id).child(mChatUser);

            messageRefMoreListener = messageRefMore.orderByChild("time").addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                    Messages messages = dataSnapshot.getValue(Messages.class);
                    String key = dataSnapshot.getKey();

                    if (messages != null) {
                        messages.setMessageID(key);
                        messages.setIsCurrentUserPoster(isPoster);
                    }

                    //Update status
                    mRootRef.child("ChatMessages").child(mCurrentUserId).child(post_id).child(mChatUser).child(key).child("seen").setValue(true);
                    // The seen write happens for every delivered child, including those already
                    // displayed.
                    mRootRef.child("ChatMessages").child(mCurrentUserId).child(post_id).child(mChatUser).child(key).child("updatedBy").setValue("android");

                    //Fix the duplicate issue
                    if (!keysUsed.contains(key)) {
                        messagesList.add(itemPos++, messages);
                        keysUsed.add(key);

                        if (mPrevKey.equals(key))
                            mPrevKey = mLastKey;

                        // mLastKey takes the first older message inserted in this pass.
                        if (itemPos == 1) {
                            mLastKey = key;
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                    mRefreshLayout.setRefreshing(false);
                    // Leaves row 10 at the top of the view after each insertion.
                    mLinearLayout.scrollToPositionWithOffset(10, 0);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        if (!Utils_Main.USE_FIREBASE) {

            String tempUserId = "";
            String isPoster = "0";
            if (this.isPoster) {
                tempUserId = mChatUser;
                isPoster = "0";
            } else {
                tempUserId = strUserID;
                isPoster = "1";
            }

            GetMessagesAsyncTask loadGetMessages = new GetMessagesAsyncTask();
            // Server mode has no paging: it reloads the whole chat with loadOption "NO".
            String[] paramsGetMessages = {strUserID, oppGUID, tempUserId, "0", isPoster, post_id, "NO", mChatUser};
            loadGetMessages.execute(paramsGetMessages);
            mRefreshLayout.setRefreshing(false);
        }

    }

    //region loadMessages()
    private void loadMessages() {

        // Firebase branch. It resets keysUsed and listens to the last mCurrentPage × 15 messages
        // ordered by time. Each new key is appended to the end of the list, and the view scrolls
        // to it.
        if (Utils_Main.USE_FIREBASE) {
            keysUsed = new ArrayList<String>();

            messageRef = mRootRef.child("ChatMessages").child(mCurrentUserId).child(post_id).child(mChatUser);

            // The returned listener is kept in messageRefListener so onPause can detach it and
            // onResume can attach it again.
            messageRefListener = messageRef.limitToLast(mCurrentPage * TOTAL_ITEMS_TO_LOAD).orderByChild("time").addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                    Messages messages = dataSnapshot.getValue(Messages.class);
                    String key = dataSnapshot.getKey();

                    if (messages != null) {
                        messages.setMessageID(key);
                    }

                    //Update status
                    mRootRef.child("ChatMessages").child(mCurrentUserId).child(post_id).child(mChatUser).child(key).child("seen").setValue(true);
                    mRootRef.child("ChatMessages").child(mCurrentUserId).child(post_id).child(mChatUser).child(key).child("updatedBy").setValue("android");

                    // Seen is written first, then duplicates stop here. They occur when onResume
                    // attaches the listener again and Firebase delivers the existing children once
                    // more.
                    if (keysUsed.contains(key)) {
                        return;
                    }

                    itemPos++;

                    // The first key added in this pass becomes both mLastKey and mPrevKey.
                    if (itemPos == 1) {
                        mLastKey = key;
                        mPrevKey = key;
                    }

                    keysUsed.add(key);
                    messages.setIsCurrentUserPoster(isPoster);

                    messagesList.add(messages);
                    mAdapter.notifyDataSetChanged();
                    mMessagesList.scrollToPosition(messagesList.size() - 1);

                    mRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        if (!Utils_Main.USE_FIREBASE) {
            String tempUserId = "";
            String isPoster = "0";
            if (this.isPoster) {
                tempUserId = mChatUser;
                isPoster = "0";
            } else {
                tempUserId = strUserID;
                isPoster = "1";
            }

            GetMessagesAsyncTask loadGetMessages = new GetMessagesAsyncTask();
            String[] paramsGetMessages = {strUserID, oppGUID, tempUserId, "0", isPoster, post_id, "NO", mChatUser};
            loadGetMessages.execute(paramsGetMessages);
        }

    }

    /**
     * Finds a date in a message and, if one is found, shows the "Event detected!" snackbar. It
     * always returns two millis values, start then end. A 0 means no date, a parse failure or
     * missing calendar permission. The do/while(false) runs once and only groups the early return.
     */
    private List<Long> conditionallyCreatePathToEventDialogForMessage(String messageText, String messageID) {

        List<Long> calendarReturnData = new ArrayList<Long>();

        do {
            String eventTitle = "";
            String eventDesc = "";
            String startDateTimeString = "";
            String endDateTimeString = "";

            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals GRANTED only
            // when both the read and the write calendar permissions are held.
            final int permissionState =
                    checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR)
                            + checkCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR);

            boolean writeCalAccessAllowed = (permissionState == PackageManager.PERMISSION_GRANTED);

            if (writeCalAccessAllowed == true) {

                String messageTextNew = messageText.toLowerCase();

                // The title and description are built from the lower-cased text before it is
                // rewritten for date parsing.
                eventTitle = getCalendarTitle(post_title, messageTextNew);
                eventDesc = getCalendarDesc(post_title, messageTextNew);

                //region Check for Dates
                String messageText2 = prepareMessageForDate(messageTextNew);
                List<Date> dates = getDatesInMessage(messageText2);

                // Times are matched on the rewritten text, after words such as "at" and "noon"
                // have been normalised.
                List<String> times = findTimes(messageText2);

                // The first parsed date is the start, and a second one, if any, is the end. Both
                // use M/d/y h:mm a, the one pattern that every later step parses back.
                if (dates.size() > 0) {
                    startDateTimeString = new SimpleDateFormat("M/d/y h:mm a").format(dates.get(0).getTime());
                }

                if (dates.size() > 1) {
                    endDateTimeString = new SimpleDateFormat("M/d/y h:mm a").format(dates.get(1).getTime());
                }

                // If the parser gave only one date but two times were found, the end is re-parsed
                // from the first date's day plus the second time, for example that day plus "5
                // pm".
                if (endDateTimeString.equals("") && times.size() > 1 && dates.size() > 0) {
                    String dateString3 = new SimpleDateFormat("M/d/y").format(dates.get(0).getTime());
                    String dateTimeString = dateString3 + " " + times.get(1);

                    List<Date> dates3 = Collections.<Date>emptyList();

                    Parser parser3 = new Parser();
                    List<DateGroup> groups3 = parser3.parse(dateTimeString);

                    if (groups3.size() > 0) {
                        DateGroup group3 = groups3.get(0);

                        // these are all the dates parsed from the given text
                        dates3 = group3.getDates();
                    }

                    if (dates3.size() > 0) {
                        endDateTimeString = new SimpleDateFormat("M/d/y h:mm a").format(dates3.get(0));
                    }
                }

                //Default finish time to an hour after if finish time is empty and start time is datestring
                if (startDateTimeString.length() > 0 && endDateTimeString.equals("")) {
                    // 3600000 ms is one hour, so a start of 3:00 PM gets an end of 4:00 PM.
                    endDateTimeString = new SimpleDateFormat("M/d/y h:mm a").format(dates.get(0).getTime() + 3600000L);
                }
                //endregion

                if (startDateTimeString.length() > 0) {

                    // if there is a date, offer to add it to the calendar
                    createCalendarSnackbar(eventTitle, eventDesc, startDateTimeString, endDateTimeString, messageID);

                    SimpleDateFormat df = new SimpleDateFormat("M/d/y h:mm a");

                    try {
                        // The strings are parsed back to millis, so seconds are lost and the
                        // values are whole minutes.
                        calendarReturnData.add(Utils_Calendar.toCalendar(df.parse(startDateTimeString)).getTimeInMillis());

                        if (endDateTimeString.length() > 0) {
                            calendarReturnData.add(Utils_Calendar.toCalendar(df.parse(endDateTimeString)).getTimeInMillis());
                        } else {
                            calendarReturnData.add(0L);
                        }
                    } catch (ParseException error) {
                        // On a parse failure both slots are 0, even though the snackbar was
                        // already shown.
                        calendarReturnData.add(0L);
                        calendarReturnData.add(0L);
                        error.printStackTrace();
                    }

                    return calendarReturnData;

                }
            }
        } while (false);

        // Reached when permission is missing or no date was found.
        calendarReturnData.add(0L);
        calendarReturnData.add(0L);
        return calendarReturnData;
    }

    /**
     * Rewrites a message into text the Natty parser can read. It lower-cases the text, turns noon
     * and midnight into clock times, removes phone numbers and prices, and turns quarter and half
     * phrases into h:mm. Day words become MM/dd/yyyy dates and filler words are stripped. Order
     * matters: "next X" is replaced before plain weekday names.
     */
    public String prepareMessageForDate(String messageText) {

        messageText = messageText.trim().toLowerCase();

        // The inserted "12:00 PM" stays upper case. findTimes matches case-insensitively, so it is
        // still found.
        messageText = messageText.replaceAll("noon", "12:00 PM");
        messageText = messageText.replaceAll("midnight", "12:00 AM");

        //Check for phone numbers and eliminate dates
        List<String> phoneList = Utils_PreventBannedText.getPhones(messageText);

        // Each phone string from Utils_PreventBannedText.getPhones is removed, so its digits are
        // not read as dates or times.
        if (phoneList != null && phoneList.size() > 0) {
            for (int x = 0; x < phoneList.size(); x++) {

                messageText = messageText.replace(phoneList.get(x), "");
            }
        }

        String[] words = messageText.split(" ");

        for (int i = 0; i < words.length; i++) {

            // drop prices and words with an inner dot
            if (words[i].contains("$") || (words[i].contains(".") && !words[i].endsWith(".") && !words[i].startsWith("."))) {
                // Example: "$80" and "3.5" become empty words, while "done." and ".5" are kept.
                words[i] = "";
            }
        }

        messageText = TextUtils.join(" ", words);
        // Both are plain substring removals, so "15th of may" becomes "15th  may".
        messageText = messageText.replaceAll("of", "");
        messageText = messageText.replaceAll("the", "");

        String word = "";
        String[] dateComponents = new String[]{};

        //Handle "Quarter To" or "Quarter Before"
        if (messageText.contains("quarter to")) {
            int quarterIndex = messageText.indexOf("quarter to");
            messageText.substring(0, quarterIndex);

            word = messageText.substring(quarterIndex + 10); //Text after the phrase

            String[] wordList = word.split(" ");

            if (wordList.length > 0) {
                String dt = wordList[0];
                dt = dt.replaceAll("(?<=[A-Z])(?=[A-Z])|(?<=[a-z])(?=[A-Z])|(?<=\\D)$", "1");
                dateComponents = dt.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

                String[] timeList = new String[dateComponents.length / 2];
                int[] timeIntList = new int[dateComponents.length / 2];

                for (int x = 0; x < timeList.length; x++) {
                    timeList[x] = dateComponents[x * 2];
                    timeIntList[x] = Integer.parseInt(dateComponents[(x * 2) + 1]);
                }


                //Now deduct an hour and add 45 minutes
                if (timeIntList.length > 0) {
                    // Example of the arithmetic: hour 5 gives "4:45", and hour 1 gives "12:45"
                    // because 0 is mapped to 12. The first "quarter to 5" is then rewritten as
                    // "quarter to 4:45".
                    int hour = timeIntList[0];

                    //always deduct an hour
                    hour -= 1;

                    if (hour == 0) {
                        hour = 12;
                    }

                    String hourString = String.valueOf(hour);
                    String minuteString = "45";

                    String time = hourString + ":" + minuteString;

                    messageText = messageText.replaceFirst("quarter to " + timeIntList[0], "quarter to " + time);
                }
            }
        }

        if (messageText.contains("quarter before")) {
            int quarterIndex = messageText.indexOf("quarter before");
            messageText.substring(0, quarterIndex);

            word = messageText.substring(quarterIndex + 14); //Text after the phrase

            String[] wordList = word.split(" ");

            if (wordList.length > 0) {
                String dt = wordList[0];
                dt = dt.replaceAll("(?<=[A-Z])(?=[A-Z])|(?<=[a-z])(?=[A-Z])|(?<=\\D)$", "1");
                dateComponents = dt.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

                String[] timeList = new String[dateComponents.length / 2];
                int[] timeIntList = new int[dateComponents.length / 2];

                for (int x = 0; x < timeList.length; x++) {
                    timeList[x] = dateComponents[x * 2];
                    timeIntList[x] = Integer.parseInt(dateComponents[(x * 2) + 1]);
                }


                //Now deduct an hour and add 45 minutes
                if (timeIntList.length > 0) {
                    // Same arithmetic as for "quarter to", so hour 3 becomes "2:45".
                    int hour = timeIntList[0];

                    //always deduct an hour
                    hour -= 1;

                    if (hour == 0) {
                        hour = 12;
                    }

                    String hourString = String.valueOf(hour);
                    String minuteString = "45";

                    String time = hourString + ":" + minuteString;

                    messageText = messageText.replaceFirst("quarter before " + timeIntList[0], "quarter before " + time);
                }
            }
        }

        if (messageText.contains("quarter past")) {
            int quarterIndex = messageText.indexOf("quarter past");
            messageText.substring(0, quarterIndex);

            word = messageText.substring(quarterIndex + 12); //Text after the phrase

            String[] wordList = word.split(" ");

            if (wordList.length > 0) {
                String dt = wordList[0];
                dt = dt.replaceAll("(?<=[A-Z])(?=[A-Z])|(?<=[a-z])(?=[A-Z])|(?<=\\D)$", "1");
                dateComponents = dt.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

                String[] timeList = new String[dateComponents.length / 2];
                int[] timeIntList = new int[dateComponents.length / 2];

                for (int x = 0; x < timeList.length; x++) {
                    timeList[x] = dateComponents[x * 2];
                    timeIntList[x] = Integer.parseInt(dateComponents[(x * 2) + 1]);
                }


                //Keep the hour and add 15 minutes
                if (timeIntList.length > 0) {
                    // The hour is kept and "15" is appended, so "quarter past 3" becomes "quarter
                    // past 3:15".
                    int hour = timeIntList[0];

                    String hourString = String.valueOf(hour);
                    String minuteString = "15";

                    String time = hourString + ":" + minuteString;

                    messageText = messageText.replaceFirst("quarter past " + timeIntList[0], "quarter past " + time);
                }
            }
        }

        if (messageText.contains("half past")) {
            int quarterIndex = messageText.indexOf("half past");
            messageText.substring(0, quarterIndex);

            word = messageText.substring(quarterIndex + 9); //Text after the phrase

            String[] wordList = word.split(" ");

            if (wordList.length > 0) {
                String dt = wordList[0];
                dt = dt.replaceAll("(?<=[A-Z])(?=[A-Z])|(?<=[a-z])(?=[A-Z])|(?<=\\D)$", "1");
                dateComponents = dt.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

                String[] timeList = new String[dateComponents.length / 2];
                int[] timeIntList = new int[dateComponents.length / 2];

                for (int x = 0; x < timeList.length; x++) {
                    timeList[x] = dateComponents[x * 2];
                    timeIntList[x] = Integer.parseInt(dateComponents[(x * 2) + 1]);
                }


                //Keep the hour and add 30 minutes
                if (timeIntList.length > 0) {
                    // Same shape with "30", so "half past 7" becomes "half past 7:30".
                    int hour = timeIntList[0];

                    String hourString = String.valueOf(hour);
                    String minuteString = "30";

                    String time = hourString + ":" + minuteString;

                    messageText = messageText.replaceFirst("half past " + timeIntList[0], "half past " + time);
                }
            }
        }

        //Replace Days text of the week so the parser can recognize them.
        messageText = messageText.replaceAll(" mon\\b", " monday");
        // The \b anchor leaves longer words alone: " wed" is expanded but " wedding" is not.
        messageText = messageText.replaceAll(" tues\\b", " tuesday");
        messageText = messageText.replaceAll(" wed\\b", " wednesday");
        messageText = messageText.replaceAll(" thur\\b", " thursday");

        //Replace Days text of the week so the parser can recognize them.
        messageText = messageText.replaceAll("\\bmon ", "monday ");
        // Catches an abbreviation at the start of the text or before a space, which the previous
        // group misses.
        messageText = messageText.replaceAll("\\btues ", "tuesday ");
        messageText = messageText.replaceAll("\\bwed ", "wednesday ");
        messageText = messageText.replaceAll("\\bthur ", "thursday ");

        DateFormat dateFormat2 = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

        Date todayDateObject = new Date();
        String todayDateString = dateFormat2.format(todayDateObject);

        // Each phrase has a leading-space form and a trailing-space form, so it is caught at both
        // the end and the start of the text. The time-of-day meaning of "tonight" or "this
        // morning" is dropped and only the date stays. A message that is exactly "today" has
        // neither space and is left as it is.
        messageText = messageText.replaceAll(" today", " " + todayDateString);
        messageText = messageText.replaceAll("today ", todayDateString + " ");
        messageText = messageText.replaceAll(" tonight", " " + todayDateString);
        messageText = messageText.replaceAll("tonight ", todayDateString + " ");
        messageText = messageText.replaceAll(" this morning", " " + todayDateString);
        messageText = messageText.replaceAll("this morning ", todayDateString + " ");
        messageText = messageText.replaceAll(" in the morning", " " + todayDateString);
        messageText = messageText.replaceAll("in the morning ", todayDateString + " ");

        Calendar tomorrowDateObject = Calendar.getInstance();
        tomorrowDateObject.add(Calendar.DATE, 1);
        DateFormat tomorrowDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // Tomorrow is today plus one calendar day, formatted like today's date.
        String tomorrowDateString = tomorrowDateFormat.format(tomorrowDateObject.getTime());

        messageText = messageText.replaceAll(" tomorrow", " " + tomorrowDateString);
        messageText = messageText.replaceAll("tomorrow ", tomorrowDateString + " ");
        messageText = messageText.replaceAll(" next morning", " " + tomorrowDateString);
        messageText = messageText.replaceAll("next morning ", tomorrowDateString + " ");

        //region Next Monday : NEXT_M
        int mondayDaysLeft = 0;

        Calendar mondayCalendar = Calendar.getInstance();
        int dayOfWeek = mondayCalendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            mondayDaysLeft = 0;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            mondayDaysLeft = 1;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            mondayDaysLeft = 2;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            mondayDaysLeft = 3;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            mondayDaysLeft = 4;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            mondayDaysLeft = 5;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            mondayDaysLeft = 6;
        }

        // mondayDaysLeft counts the days since Monday, so adding 7 minus it lands on Monday of the
        // following week. On Wednesday, 2 gives +5; on Monday the step is +7; on Sunday, 6 gives
        // +1.
        mondayCalendar.add(Calendar.DATE, 7 - mondayDaysLeft); //Same weekday of the next week
        DateFormat newMondayDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String newMondayDateString = newMondayDateFormat.format(mondayCalendar.getTime());

        messageText = messageText.replaceAll(" next monday", " " + newMondayDateString);
        messageText = messageText.replaceAll("next monday ", newMondayDateString + " ");
        //endregion

        //region Next Tuesday : NEXT_T
        int tuesDaysLeft = 0;

        Calendar tuesCalendar = Calendar.getInstance();
        dayOfWeek = tuesCalendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            tuesDaysLeft = -1;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            tuesDaysLeft = 0;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            tuesDaysLeft = 1;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            tuesDaysLeft = 2;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            tuesDaysLeft = 3;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            tuesDaysLeft = 4;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            tuesDaysLeft = 5;
        }

        // Same rule with Tuesday as day 0. On Monday, -1 gives +8; on Wednesday, 1 gives +6; on
        // Tuesday the step is +7. Each "next" weekday falls in the Monday-started week after the
        // current one.
        tuesCalendar.add(Calendar.DATE, 7 - tuesDaysLeft); //Same weekday of the next week
        DateFormat newTuesdayDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String newTuesdayDateString = newTuesdayDateFormat.format(tuesCalendar.getTime());

        messageText = messageText.replaceAll(" next tuesday", " " + newTuesdayDateString);
        messageText = messageText.replaceAll("next tuesday ", newTuesdayDateString + " ");
        //endregion

        //region Next Wednesday : NEXT_W
        int wedsDaysLeft = 0;

        Calendar wedsCalendar = Calendar.getInstance();
        dayOfWeek = wedsCalendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            wedsDaysLeft = -2;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            wedsDaysLeft = -1;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            wedsDaysLeft = 0;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            wedsDaysLeft = 1;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            wedsDaysLeft = 2;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            wedsDaysLeft = 3;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            wedsDaysLeft = 4;
        }

        wedsCalendar.add(Calendar.DATE, 7 - wedsDaysLeft); //Same weekday of the next week
        DateFormat newWedsDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String newWedsDateString = newWedsDateFormat.format(wedsCalendar.getTime());

        messageText = messageText.replaceAll(" next wednesday", " " + newWedsDateString);
        messageText = messageText.replaceAll("next wednesday ", newWedsDateString + " ");
        //endregion

        //region Next Thursday : NEXT_H
        int thursDaysLeft = 0;

        Calendar thursCalendar = Calendar.getInstance();
        dayOfWeek = thursCalendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            thursDaysLeft = -3;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            thursDaysLeft = -2;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            thursDaysLeft = -1;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            thursDaysLeft = 0;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            thursDaysLeft = 1;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            thursDaysLeft = 2;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            thursDaysLeft = 3;
        }

        thursCalendar.add(Calendar.DATE, 7 - thursDaysLeft); //Same weekday of the next week
        DateFormat newThursDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String newThursDateString = newThursDateFormat.format(thursCalendar.getTime());

        messageText = messageText.replaceAll(" next thursday", " " + newThursDateString);
        messageText = messageText.replaceAll("next thursday ", newThursDateString + " ");
        //endregion

        //region Next Friday : NEXT_F
        int friDaysLeft = 0;

        Calendar friCalendar = Calendar.getInstance();
        dayOfWeek = friCalendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            friDaysLeft = -4;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            friDaysLeft = -3;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            friDaysLeft = -2;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            friDaysLeft = -1;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            friDaysLeft = 0;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            friDaysLeft = 1;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            friDaysLeft = 2;
        }

        friCalendar.add(Calendar.DATE, 7 - friDaysLeft); //Same weekday of the next week
        DateFormat newFriDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String newFriDateString = newFriDateFormat.format(friCalendar.getTime());

        messageText = messageText.replaceAll(" next friday", " " + newFriDateString);
        messageText = messageText.replaceAll("next friday ", newFriDateString + " ");
        //endregion

        //region Next Satuday : NEXT_S
        int satDaysLeft = 0;

        Calendar satCalendar = Calendar.getInstance();
        dayOfWeek = satCalendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            satDaysLeft = -5;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            satDaysLeft = -4;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            satDaysLeft = -3;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            satDaysLeft = -2;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            satDaysLeft = -1;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            satDaysLeft = 0;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            satDaysLeft = 1;
        }

        satCalendar.add(Calendar.DATE, 7 - satDaysLeft); //Same weekday of the next week
        DateFormat newSatDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String newSatDateString = newSatDateFormat.format(satCalendar.getTime());

        messageText = messageText.replaceAll(" next saturday", " " + newSatDateString);
        messageText = messageText.replaceAll("next saturday ", newSatDateString + " ");
        //endregion

        //region Next Sunday : NEXT_SU
        int sunDaysLeft = 0;

        Calendar sunCalendar = Calendar.getInstance();
        dayOfWeek = sunCalendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            sunDaysLeft = -6;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            sunDaysLeft = -5;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            sunDaysLeft = -4;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            sunDaysLeft = -3;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            sunDaysLeft = -2;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            sunDaysLeft = -1;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            sunDaysLeft = 0;
        }

        // Example: on Monday, -6 gives +13, the Sunday that ends next week. On Sunday the step is
        // +7.
        sunCalendar.add(Calendar.DATE, 7 - sunDaysLeft); //Same weekday of the next week
        DateFormat newSundayDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String newSundayDateString = newSundayDateFormat.format(sunCalendar.getTime());

        messageText = messageText.replaceAll(" next sunday", " " + newSundayDateString);
        messageText = messageText.replaceAll("next sunday ", newSundayDateString + " ");
        //endregion

        //region Upcoming weekday : MON
        int daysLeft = 0;

        Calendar calendar = Calendar.getInstance();
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            daysLeft = 7;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            daysLeft = 6;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            daysLeft = 5;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            daysLeft = 4;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            daysLeft = 3;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            daysLeft = 2;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            daysLeft = 1;
        }

        // daysLeft is the number of days until the next Monday, and 7 when today is Monday; on
        // Thursday it is 4. These upcoming-day rules run after the "next" rules, which have
        // already consumed "next monday".
        calendar.add(Calendar.DATE, daysLeft); //Days from today until that weekday
        DateFormat newDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String newDateString = newDateFormat.format(calendar.getTime());

        // Abbreviations were expanded earlier, so only full day names need replacing.
        messageText = messageText.replaceAll(" monday", " " + newDateString);
        messageText = messageText.replaceAll("monday ", newDateString + " ");
        //endregion

        //region Upcoming weekday : TUES
        daysLeft = 0;

        calendar = Calendar.getInstance();
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            daysLeft = 1;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            daysLeft = 7;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            daysLeft = 6;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            daysLeft = 5;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            daysLeft = 4;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            daysLeft = 3;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            daysLeft = 2;
        }

        calendar.add(Calendar.DATE, daysLeft); //Days from today until that weekday
        newDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        newDateString = newDateFormat.format(calendar.getTime());

        messageText = messageText.replaceAll(" tuesday", " " + newDateString);
        messageText = messageText.replaceAll("tuesday ", newDateString + " ");
        //endregion

        //region Upcoming weekday : WEDS
        daysLeft = 0;

        calendar = Calendar.getInstance();
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            daysLeft = 2;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            daysLeft = 1;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            daysLeft = 7;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            daysLeft = 6;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            daysLeft = 5;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            daysLeft = 4;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            daysLeft = 3;
        }

        calendar.add(Calendar.DATE, daysLeft); //Days from today until that weekday
        newDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        newDateString = newDateFormat.format(calendar.getTime());

        messageText = messageText.replaceAll(" wednesday", " " + newDateString);
        messageText = messageText.replaceAll("wednesday ", newDateString + " ");
        //endregion

        //region Upcoming weekday : THURS
        daysLeft = 0;

        calendar = Calendar.getInstance();
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            daysLeft = 3;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            daysLeft = 2;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            daysLeft = 1;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            daysLeft = 7;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            daysLeft = 6;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            daysLeft = 5;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            daysLeft = 4;
        }

        calendar.add(Calendar.DATE, daysLeft); //Days from today until that weekday
        newDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        newDateString = newDateFormat.format(calendar.getTime());

        messageText = messageText.replaceAll(" thursday", " " + newDateString);
        messageText = messageText.replaceAll("thursday ", newDateString + " ");
        //endregion

        //region Upcoming weekday : FRI
        daysLeft = 0;

        calendar = Calendar.getInstance();
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            daysLeft = 4;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            daysLeft = 3;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            daysLeft = 2;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            daysLeft = 1;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            daysLeft = 7;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            daysLeft = 6;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            daysLeft = 5;
        }

        calendar.add(Calendar.DATE, daysLeft); //Days from today until that weekday
        newDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        newDateString = newDateFormat.format(calendar.getTime());

        messageText = messageText.replaceAll(" friday", " " + newDateString);
        messageText = messageText.replaceAll("friday ", newDateString + " ");
        //endregion

        //region Upcoming weekday : SAT
        daysLeft = 0;

        calendar = Calendar.getInstance();
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            daysLeft = 5;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            daysLeft = 4;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            daysLeft = 3;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            daysLeft = 2;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            daysLeft = 1;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            daysLeft = 7;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            daysLeft = 6;
        }

        calendar.add(Calendar.DATE, daysLeft); //Days from today until that weekday
        newDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        newDateString = newDateFormat.format(calendar.getTime());

        messageText = messageText.replaceAll(" saturday", " " + newDateString);
        messageText = messageText.replaceAll("saturday ", newDateString + " ");
        //endregion

        //region Upcoming weekday : SUN
        daysLeft = 0;

        calendar = Calendar.getInstance();
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            daysLeft = 6;
        } else if (Calendar.TUESDAY == dayOfWeek) {
            daysLeft = 5;
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            daysLeft = 4;
        } else if (Calendar.THURSDAY == dayOfWeek) {
            daysLeft = 3;
        } else if (Calendar.FRIDAY == dayOfWeek) {
            daysLeft = 2;
        } else if (Calendar.SATURDAY == dayOfWeek) {
            daysLeft = 1;
        } else if (Calendar.SUNDAY == dayOfWeek) {
            daysLeft = 7;
        }

        calendar.add(Calendar.DATE, daysLeft); //Days from today until that weekday
        newDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        newDateString = newDateFormat.format(calendar.getTime());

        messageText = messageText.replaceAll(" sunday", " " + newDateString);
        messageText = messageText.replaceAll("sunday ", newDateString + " ");
        //endregion

        //Strip filler words the parser would trip on
        messageText = messageText.replaceAll("at ", "");
        // Filler removal continues here. The question mark is escaped because replaceAll treats
        // its first argument as a regex.
        messageText = messageText.replaceAll("\\?", "");
        messageText = messageText.replaceAll("how is ", "");
        messageText = messageText.replaceAll("about ", "");
        messageText = messageText.replaceAll("around ", "");
        messageText = messageText.replaceAll("near ", "");
        messageText = messageText.replaceAll("close to ", "");
        messageText = messageText.replaceAll("after ", "");
        messageText = messageText.replaceAll("before ", "");
        // Dotted meridiems become am and pm, the forms findTimes matches.
        messageText = messageText.replaceAll("a.m.", "am");
        messageText = messageText.replaceAll("p.m.", "pm");

        //Keep "may" only when it is followed by a day number
        String nextWord = getNextWord(messageText, "may");
        // Only the word after the first standalone "may" is checked. If that word is missing or is
        // not in Utils_Main.numDateNames, every "may" substring is removed.
        if (nextWord.equals("") || !Utils_Main.numDateNames.contains(nextWord)) {
            messageText = messageText.replaceAll("may", "");
        }

        // Unit words are removed, so a duration such as "2 hours" reaches the parser without its
        // unit. "hours" is removed before "hour", so no stray "s" is left, and the same holds for
        // the minute pair.
        messageText = messageText.replaceAll("hours", "");
        messageText = messageText.replaceAll("hour", "");
        messageText = messageText.replaceAll("minutes", "");
        messageText = messageText.replaceAll("minute", "");
        messageText = messageText.replaceAll("seconds", "");

        return messageText;
    }

    /**
     * Returns the word after the first occurrence of value in text, or "" when value is absent or
     * is the last word. Words are split on single spaces, and a multi-word value is located by its
     * last word. For example, ("see you may 12", "may") gives "12" and ("in may", "may") gives "".
     */
    public static String getNextWord(String text, String value) {
        String[] textWords = text.split(" ");
        String[] valueWords = value.split(" ");
        int index = 0;

        if (valueWords.length > 1) {
            index = Arrays.asList(textWords).indexOf(valueWords[valueWords.length - 1]);
        } else {
            index = Arrays.asList(textWords).indexOf(valueWords[0]);
        }

        String nextWord = "";

        if (index != -1 && index + 1 != textWords.length)
            nextWord = textWords[index + 1];

        return nextWord;
    }

    public List<String> findTimes(String str) {

        // Three forms, tried in order: h:mm am/pm, and h am/pm, both with hours 0 to 12, then
        // 24-hour H:mm not followed by am/pm.
        Pattern timePattern = Pattern.compile(
                "\\b(?:0?[0-9]|1[0-2]):[0-5][0-9] ?[ap]m\\b"
                        + "|\\b(?:0?[0-9]|1[0-2]) ?[ap]m\\b"
                        + "|\\b(?:[01]?[0-9]|2[0-3]):[0-5][0-9](?! ?[ap]m)\\b"
                , Pattern.CASE_INSENSITIVE);

        // Matches are returned in text order. A match that already has am or pm is kept exactly as
        // found.
        Matcher matcher = timePattern.matcher(str);

        List<String> times = new ArrayList<>();

        while (matcher.find()) {
            String logicSentince = matcher.group();

            if (!logicSentince.toLowerCase().contains("am") && !logicSentince.toLowerCase().contains("pm")) {
                if (logicSentince.contains(":")) {

                    String[] logicSentinceList = logicSentince.split(":");

                    if (logicSentinceList.length > 0) {
                        // The hour before the colon decides the guess described above.
                        int number = Integer.parseInt(logicSentinceList[0]);

                        // A bare H:mm gets a meridiem guessed from the hour. Above 12 stays
                        // 24-hour, 7 to 11 gets " AM", and 0 to 6 and 12 get " PM". "3:30" becomes
                        // "3:30 PM", "9:15" becomes "9:15 AM", "12:30" becomes "12:30 PM", and "14:00" stays.
                        if (number > 12) {
                            times.add(matcher.group());
                        } else if (number > 6 && number < 12) {
                            times.add(matcher.group() + " AM");
                        } else {
                            times.add(matcher.group() + " PM");
                        }
                    } else {
                        times.add(matcher.group());
                    }
                } else {
                    times.add(matcher.group());
                }
            } else {
                times.add(matcher.group());
            }
        }

        return times;
    }

    /**
     * Returns the dates of the first DateGroup Natty finds, or an empty list when there is none.
     * The empty list is immutable, and callers only read it.
     */
    public List<Date> getDatesInMessage(String messageText) {

        List<Date> dates = Collections.<Date>emptyList();

        Parser parser = new Parser();
        List<DateGroup> groups = parser.parse(messageText);

        if (groups.size() > 0) {
            DateGroup group = groups.get(0);

            // These are all the dates parsed from the given text
            dates = group.getDates();
        }

        return dates;
    }


    /**
     * Builds the calendar title. Later keyword tests override earlier ones, so the priority is
     * appraisal, proposal, quote, survey, estimate, then the default "Job". A non-poster with
     * bidStatus "1" and a message mentioning a quote gets "Quote at " plus siteAddress. Before a
     * bid, the same message gives "Potential Quote".
     */
    public String getCalendarTitle(String aPostTitle, String message) {

        String tempTitle = aPostTitle.trim();

        //First letter is uppercase, all the rest are lowercase
        if (tempTitle.length() > 0) {
            // Sentence case: "LEAKY SINK" becomes "Leaky sink".
            tempTitle = tempTitle.substring(0, 1).toUpperCase() + tempTitle.substring(1).toLowerCase();
        }

        String eventType = "Job";

        if (message.toLowerCase().contains("estimate")) {
            eventType = "Estimate";
        }
        if (message.toLowerCase().contains("survey")) {
            eventType = "Survey";
        }
        if (message.toLowerCase().contains("quote")) {
            eventType = "Quote";
        }
        if (message.toLowerCase().contains("proposal")) {
            eventType = "Proposal";
        }
        if (message.toLowerCase().contains("appraisal")) {
            eventType = "Appraisal";
        }

        String result;
        if (isPoster) {
            result = tempTitle;
        } else {
            if (bidStatus.equals("2") || bidStatus.equals("1")) {
                result = eventType + " at " + siteAddress;
            } else {
                result = "Potential " + eventType;
            }
        }

        return result;
    }

    /**
     * Builds the calendar description with the same keyword priority as the title; eventType2
     * differs only in its default, "Fix". For a poster with the title "leaky sink" and no keyword,
     * the result is "Fix for: Leaky sink. Location: " plus siteAddress.
     */
    public String getCalendarDesc(String aPostTitle, String message) {
        String tempPT = aPostTitle.trim();

        if (tempPT.length() > 0) {
            tempPT = tempPT.substring(0, 1).toUpperCase() + tempPT.substring(1).toLowerCase();
        }

        String eventType = "Job";

        String eventType2 = "Fix";

        if (message.toLowerCase().contains("estimate")) {
            eventType = "Estimate";
            eventType2 = "Estimate";
        }
        if (message.toLowerCase().contains("survey")) {
            eventType = "Survey";
            eventType2 = "Survey";
        }
        if (message.toLowerCase().contains("quote")) {
            eventType = "Quote";
            eventType2= "Quote";
        }
        if (message.toLowerCase().contains("proposal")) {
            eventType = "Proposal";
            eventType2= "Proposal";
        }
        if (message.toLowerCase().contains("appraisal")) {
            eventType = "Appraisal";
            eventType2 = "Appraisal";
        }

        // Adds a period unless the title already ends with one or is empty.
        String periodEnd = tempPT.length() > 0 && !tempPT.substring(tempPT.length() - 1).equals(".") ? "." : "";

        String result = "";
        if (isPoster) {
            result = eventType2 + " for: " + tempPT + periodEnd;
            result += " Location: " + siteAddress;
        } else {
            if (bidStatus.equals("2") || bidStatus.equals("1")) {
                result = eventType + ": " + tempPT + periodEnd;
                result += " Location: " + siteAddress;
            } else {
                // Pre-bid descriptions leave out the period and the location.
                result = "Potential " + eventType.toLowerCase() + " for: " + tempPT;
            }
        }

        return result;
    }

    //region CalendarSnackBar
    private void createCalendarSnackbar(final String aTitle, final String aDescription, final String aStartDateTime, final String aEndDateTime, final String messageID) {

        // LENGTH_INDEFINITE is overridden by setDuration(7000), so the snackbar stays for seven
        // seconds. Its action opens the event dialog with the detected values and the message's
        // id.
        TSnackbar calendarSnackbar = TSnackbar.make(findViewById(R.id.coordinatorLayout), "Event detected!", TSnackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.WHITE)
                .setDuration(7000)
                .setAction("Add to Calendar", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCreateEventDialog(aTitle, aDescription, aStartDateTime, aEndDateTime, null, messageID);
                    }
                });

        View snackbarView = calendarSnackbar.getView();

        int colorGreen = Color.parseColor("#28a745");

        snackbarView.setBackgroundColor(colorGreen);
        calendarSnackbar.show();

    }
    //endregion

    public void openCreateEventDialog(String aTitle, String aDescription, String aStartDateTime, String aEndDateTime, View aView, final String messageID) {

        // Returns at once while another scheduling dialog is open.
        if (schedulingDialogIsOpen) {
            return;
        } else {
            schedulingDialogIsOpen = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_schedule_on_calendar_dialog, null);
        final FrameLayout coordinatorLayout = (FrameLayout) view.findViewById(R.id.schedule_on_calendar_frame_layout);

        String calendarName = Utils_Calendar.getDefaultCalendarName(this);

        // set title here
        builder.setTitle("Add to Calendar");

        // inflate modal dialog xml layout here
        final AutoCompleteTextView calendarTitle = (AutoCompleteTextView) view.findViewById(R.id.calendar_title);
        final AutoCompleteTextView calendarDescription = (AutoCompleteTextView) view.findViewById(R.id.calendar_description);
        final AutoCompleteTextView calendarStartDateTime = (AutoCompleteTextView) view.findViewById(R.id.calendar_start_datetime);
        final AutoCompleteTextView calendarEndDateTime = (AutoCompleteTextView) view.findViewById(R.id.calendar_end_datetime);

        calendarTitle.setText(aTitle);
        calendarDescription.setText(aDescription);
        calendarStartDateTime.setText(aStartDateTime);
        calendarEndDateTime.setText(aEndDateTime);

        // set the dialog xml layout
        builder.setView(view);

        // Prefilled times are parsed so the pickers open at them. An empty or unparsable field
        // leaves null, and the picker then opens at the current time.
        Calendar startInputTime;
        DateFormat formatter = new SimpleDateFormat("M/d/y h:mm a");

        if (calendarStartDateTime.getText().toString().trim().length() > 0) {
            String startInputDateTimeString = calendarStartDateTime.getText().toString();

            try {
                startInputTime = Utils_Calendar.toCalendar(formatter.parse(startInputDateTimeString));
            } catch (ParseException error) {
                startInputTime = null;
                error.printStackTrace();
            }
        } else {
            startInputTime = null;
        }

        // The same Calendar object is handed to every opening of the picker and is changed in
        // place by it, so reopening starts from the last picked value.
        final Calendar finalStartInputTime = startInputTime;

        calendarStartDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDateTimePicker(Message_Chat_Activity.this, (AutoCompleteTextView) view, finalStartInputTime);
            }
        });

        Calendar endInputTime;

        if (calendarEndDateTime.getText().toString().trim().length() > 0) {
            String endInputDateTimeString = calendarEndDateTime.getText().toString();

            try {
                endInputTime = Utils_Calendar.toCalendar(formatter.parse(endInputDateTimeString));
            } catch (ParseException error) {
                endInputTime = null;
                error.printStackTrace();
            }
        } else {
            endInputTime = null;
        }

        final Calendar finalEndInputTime = endInputTime;

        calendarEndDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDateTimePicker(Message_Chat_Activity.this, (AutoCompleteTextView) view, finalEndInputTime);
            }
        });

        // add action buttons
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // replaced after show() so the input can be validated
            }
        });

        builder.setNeutralButton("View", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // open Calendar app at the current time
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                // Builds CalendarContract.CONTENT_URI/time/<millis> for the current moment and
                // views it. The neutral button then closes the dialog, which fires the dismiss
                // listener.
                builder.appendPath("time");
                ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                startActivity(intent);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                schedulingDialogIsOpen = false;
            }
        });

        // create the modal dialog
        final AlertDialog dialogPopup = builder.create();

        // show it
        dialogPopup.show();

        // override action buttons for data validation
        Button positiveButton = dialogPopup.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the listener on the shown dialog's button keeps the dialog open after a
        // validation failure, since only an explicit cancel() closes it.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Dismiss once everything is OK.
                final String title = calendarTitle.getText().toString();
                final String description = calendarDescription.getText().toString();
                final String startDateTime = calendarStartDateTime.getText().toString();
                final String endDateTime = calendarEndDateTime.getText().toString();

                // Checks run in order: end present, start present, a duration of at least 30
                // minutes, a title under 250 chars and a description under 8000 chars. For
                // example, 3:00 PM to 3:20 PM fails the duration check.
                if (endDateTime.trim().length() == 0) {
                    Toast.makeText(Message_Chat_Activity.this, "End time is required!", Toast.LENGTH_SHORT).show();
                } else if (startDateTime.trim().length() == 0) {
                    Toast.makeText(Message_Chat_Activity.this, "Start time is required!", Toast.LENGTH_SHORT).show();
                } else {

                    SimpleDateFormat sdf = new SimpleDateFormat("M/d/y h:mm a");

                    try {
                        final Date startDate = sdf.parse(startDateTime);

                        final long calendarStartDateTimeLong = Utils_Calendar.toCalendar(startDate).getTimeInMillis();

                        final Date endDate = sdf.parse(endDateTime);

                        final long calendarEndDateTimeLong = Utils_Calendar.toCalendar(endDate).getTimeInMillis();

                        // 30 × 60 × 1000 = 1,800,000 ms.
                        final long thirtyMins = 30L * 60 * 1000;

                        if (calendarStartDateTimeLong + thirtyMins > calendarEndDateTimeLong) {
                            Toast.makeText(Message_Chat_Activity.this, "Duration must be 30 minutes or more!", Toast.LENGTH_SHORT).show();
                        } else if (title.length() >= 250) {
                            Toast.makeText(Message_Chat_Activity.this, "Title is too long!", Toast.LENGTH_SHORT).show();
                        } else if (description.length() >= 8000) {
                            Toast.makeText(Message_Chat_Activity.this, "Description is too long!", Toast.LENGTH_SHORT).show();
                        } else if (calendarStartDateTimeLong > calendarEndDateTimeLong) {
                            Toast.makeText(Message_Chat_Activity.this, "Start time must be before end time!", Toast.LENGTH_SHORT).show();
                        } else {

                            dialogPopup.cancel();
                            schedulingDialogIsOpen = false;

                            // The device calendar event is created first, and its id is sent to
                            // the server with the event.
                            final String eventID = String.valueOf(Utils_Calendar.addCalendarEvent(calendarStartDateTimeLong, calendarEndDateTimeLong, title, description, Message_Chat_Activity.this));

                            openShareEventDialog(title, description, startDate, endDate);

                            CreateCalendarEventAsyncTask loadCreateCalendarEvent = new CreateCalendarEventAsyncTask();
                            // The order matches f_url in CreateCalendarEventAsyncTask: user id,
                            // title, description, start, event id, end, message id. Only the
                            // server copy passes through Utils_Calendar.localToGMT.
                            String[] paramsCreateCalendarEvent = {strUserID, title, description, String.valueOf(Utils_Calendar.localToGMT(startDate).getTime()), eventID, String.valueOf(Utils_Calendar.localToGMT(endDate).getTime()), messageID};
                            loadCreateCalendarEvent.execute(paramsCreateCalendarEvent);
                        }
                    } catch (ParseException error) {
                        // An unparsable date closes the dialog with a toast instead of asking
                        // again.
                        dialogPopup.cancel();

                        Toast.makeText(Message_Chat_Activity.this, "Failed to update calendar", Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }
                }
            }
        });

        dialogPopup.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dia) {
            }
        });

        // Covers every way the dialog can close, including back, so the flag cannot stay set.
        dialogPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dia) {
                schedulingDialogIsOpen = false;
            }
        });
    }

    /**
     * Asks whether to share an event by email or by text. Readable times use EEEE, MMMM d, yyyy
     * h:mm a, while the calendar template link uses UTC yyyyMMdd'T'HHmmss'Z'. The body holds the
     * readable range, the description, a fixed note and the link.
     */
    public void shareEventMethodDialog(final String actualTitle, final String description, final Date aStartDateTime, final Date aEndDateTime) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Share Event");

        TextView content = new TextView(this);
        content.setText("Good idea! How would you like to share this: by email or text?");
        content.setPadding(40, 0, 40, 0);
        alertDialog.setView(content);

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a");
        final String eventStartDateTimeLong = sdf.format(aStartDateTime.getTime());
        final String eventEndDateTimeLong = sdf.format(aEndDateTime.getTime());
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // The literal 'Z' in the pattern marks the time as UTC, so the formatter's zone is set to
        // UTC to match it.
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        String eventStartDateTimeLong2 = sdf2.format(aStartDateTime.getTime());
        String eventEndDateTimeLong2 = sdf2.format(aEndDateTime.getTime());

        String location = "";
        // The location is shared for bidStatus "2" or for a poster; bidStatus "1" alone does not
        // include it.
        if (bidStatus.equals("2")) {
            location = siteAddress;
        } else {
            if (isPoster) {
                location = siteAddress;
            }
        }

        String linkURL = "";
        try {
            // Title, description and location are URL-encoded. If encoding fails, the link stays
            // "" and the body ends with an empty link.
            linkURL = "http://www.google.com/calendar/render?action=TEMPLATE&text=" + URLEncoder.encode(actualTitle, "utf-8") + "&dates=" + eventStartDateTimeLong2 + "/" + eventEndDateTimeLong2 + "&details=" + URLEncoder.encode(description, "utf-8") + "&location=" + URLEncoder.encode(location, "utf-8") + "&trp=false&sprop=&sprop=name:";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String bodyMessage = eventStartDateTimeLong + " to " + eventEndDateTimeLong + "\n\n" +
                description + "\n\nThe primary point of contact is through the Pro-Fix mobile app and ProBids website.";

        final String bodyMessage2 = bodyMessage + "\n\nAdd Event To Google Calendar: \n" + linkURL;


        alertDialog.setPositiveButton("By Email", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sharedByEmail = true;

                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setType("text/plain");
                // An empty recipient leaves the address for the user to fill in the chosen mail
                // app.
                Email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                Email.putExtra(android.content.Intent.EXTRA_SUBJECT, actualTitle);
                Email.putExtra(android.content.Intent.EXTRA_TEXT, bodyMessage2);
                startActivity(Intent.createChooser(Email, ""));

            }
        });

        alertDialog.setNegativeButton("By Text", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sharedByText = true;

                // Text sharing goes through Contact_SelectPhoneContacts, with the body as the
                // template text and "Messages" as the target.
                Intent nextScreen = new Intent(Message_Chat_Activity.this, Contact_SelectPhoneContacts.class);
                nextScreen.putExtra("goToProgram", "Messages");
                nextScreen.putExtra("passedTemplateText", bodyMessage2);

                startActivity(nextScreen);
            }
        });

        alertDialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * First step of sharing. Yes opens shareEventMethodDialog with the same values, and No just
     * closes the dialog.
     */
    public void openShareEventDialog(final String actualTitle, final String actualDesc, final Date startDate, final Date endDate) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Want to share this?");

        TextView content = new TextView(this);
        content.setText("Now would be a good time to share this calendar event if there are relevant people that can't view your calendar.");
        content.setPadding(40, 0, 40, 0);
        alertDialog.setView(content);

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                shareEventMethodDialog(actualTitle, actualDesc, startDate, endDate);
            }
        });

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    //region OpenDateTimePicker
    private void openDateTimePicker(final Context context, final AutoCompleteTextView input, Calendar _dateAfter) {
        // When a Calendar is given, date and currentDate are the same object, so the chosen values
        // are written back into the caller's Calendar. With null, each gets its own current-time
        // instance.
        final Calendar date = (_dateAfter != null) ? _dateAfter : Calendar.getInstance();
        final Calendar currentDate = (_dateAfter != null) ? _dateAfter : Calendar.getInstance();

        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // DatePicker months are zero-based, as are those of Calendar.set, so month passes
                // straight through.
                date.set(year, month, day);
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {

                        // HOUR_OF_DAY takes the 0–23 hour the picker reports, even though the
                        // picker shows 12-hour time because of the false argument.
                        date.set(Calendar.HOUR_OF_DAY, hour);
                        date.set(Calendar.MINUTE, minute);

                        // Written in M/d/y h:mm a, the pattern openCreateEventDialog parses back
                        // when Add is pressed.
                        SimpleDateFormat sdf = new SimpleDateFormat("M/d/y h:mm a");
                        String dateTimeString = sdf.format(date.getTime());
                        input.setText(dateTimeString);
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false).show();

            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE)).show();
    }
    //endregion

    // ---- sendMessage() method begins here -------------//
    private void sendMessage() {

        // The content checks run before the emptiness check. Any failed check returns with a toast
        // and leaves the text in the field.
        String message = mChatMessageView.getText().toString();
        String siteArea = "";

        // The checks apply only before bidStatus reaches "1" or "2", and only when isSubscribed is
        // not "YES".
        if (!bidStatus.equals("2") && !bidStatus.equals("1")) {

            // Check Site Address and Personal Info
            if (isPoster) {
                if (siteAddress.length() > 0) {
                    // siteArea is the address up to the first comma, for example the street part
                    // of "<street>, <city>".
                    siteArea = siteAddress.split(",")[0].trim();
                }
            }

            if (!isSubscribed.equals("YES")) {

                if (isPoster) {
                    if (siteArea.length() > 0) {
                        if (Utils_PreventBannedText.hasPersonalInfo(message, siteArea)) {
                            Toast.makeText(this, "Site address and personal info is not allowed in pre-bids messages!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // The user's own first address line is checked for posters and non-posters alike.
                if (strMyAddressLineOne.length() > 0) {
                    if (Utils_PreventBannedText.hasPersonalInfo(message, strMyAddressLineOne)) {
                        Toast.makeText(this, "No personal info allowed in pre-bids messages!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Check Communication References
                if (Utils_PreventBannedText.hasCommunicationRef(message)) {
                    Toast.makeText(this, "No mention of chat apps or email domains allowed in pre-bid messages!", Toast.LENGTH_SHORT).show();
                    return;
                }

            }
        }

        // Whitespace-only input fails the trim test and gets the empty-text toast.
        if (!TextUtils.isEmpty(message) && mChatMessageView.getText().toString().trim().length() > 0) {
            String current_user_ref = "";
            String chat_user_ref = "";
            String push_id = "";

            if (Utils_Main.USE_FIREBASE) {
                current_user_ref = "ChatMessages/" + mCurrentUserId + "/" + post_id + "/" + mChatUser;
                chat_user_ref = "ChatMessages/" + mChatUser + "/" + post_id + "/" + mCurrentUserId;
                // In server mode push_id stays "", and that is what the calendar step records as
                // the message id.
                push_id = mRootRef.child("ChatMessages").child(mCurrentUserId).child(post_id).child(mChatUser).push().getKey();
            }

            // Date detection runs before the write, so the snackbar can appear while the message
            // is still being sent.
            List<Long> calendarReturnData = conditionallyCreatePathToEventDialogForMessage(mChatMessageView.getText().toString(), push_id);
            long eventStartTime = calendarReturnData.get(0);
            long eventEndTime = calendarReturnData.get(1);

            // A start of 0 means no event, so the flag follows the start time only.
            Boolean canCreateEventInCalendar = (eventStartTime != 0L);

            Map messageMap = new HashMap();
            Map messageUserMap = new HashMap();

            // Local string flag that shadows the boolean field. It is set only in the server
            // branch.
            String isPoster = "1";
            if (Utils_Main.USE_FIREBASE) {

                messageMap.put("message", message);
                messageMap.put("seen", false);
                messageMap.put("type", "text");
                messageMap.put("canCreateEventInCalendar", canCreateEventInCalendar);
                messageMap.put("eventStartTime", eventStartTime);
                messageMap.put("eventEndTime", eventEndTime);
                messageMap.put("time", ServerValue.TIMESTAMP);
                messageMap.put("from", mCurrentUserId);
                messageMap.put("createdBy", "android");
                messageMap.put("updatedBy", "android");

                messageUserMap.put(current_user_ref + "/" + push_id, messageMap);
                messageUserMap.put(chat_user_ref + "/" + push_id, messageMap);
            }

            if (!Utils_Main.USE_FIREBASE) {

                String tempUserId = strUserID;
                isPoster = "1";
                if (this.isPoster) {
                    tempUserId = mChatUser;
                    isPoster = "0";
                } else {
                    isPoster = "1";
                }

                String canCreateEventInCalendarPHP = "1";
                if (!canCreateEventInCalendar) {
                    canCreateEventInCalendarPHP = "0";
                }

                //region send messages
                ChatSendMsgAsyncTask loadChatSendMsg = new ChatSendMsgAsyncTask();
                // The order matches f_url in ChatSendMsgAsyncTask: user id, oppGUID, chat user id,
                // message, image flag "0", poster flag, calendar flag, start, end, post id.
                String[] paramsChatSendMsg = {strUserID, oppGUID, tempUserId, mChatMessageView.getText().toString(),
                        "0", isPoster, canCreateEventInCalendarPHP, String.valueOf(eventStartTime), String.valueOf(eventEndTime),
                        post_id};
                loadChatSendMsg.execute(paramsChatSendMsg);
                //endregion
            }

            // The field is cleared before the write completes. A failed Firebase write is only
            // logged, so the text is not restored.
            mChatMessageView.setText("");

            if (Utils_Main.USE_FIREBASE) {

                // updateChatNodes is started before the message write, and the two run
                // independently.
                updateChatNodes();
                mRootRef.updateChildren(messageUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError != null) {

                            Log.d("CHAT LOG", databaseError.getMessage());

                        } else {

                            if (keyboardIsOpen) {
                                Utils_Main.isKeyBoardShow(Message_Chat_Activity.this);
                            }

                            // A share earlier in this session makes the next successful send
                            // restart the activity, so the list is rebuilt.
                            if (sharedByEmail || sharedByText) {

                                // Need to do below to refresh the ListView in context
                                Intent intent = getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                finish();
                                startActivity(intent);

                            }
                        }

                    }
                });
            }
        } else {
            Toast.makeText(this, "The Textbox is Empty!", Toast.LENGTH_SHORT).show();

            if (keyboardIsOpen) {
                Utils_Main.isKeyBoardShow(this);
            }
        }
    }
    // ----sendMessage() method ends here -------------//

    class ChatSendMsgAsyncTask extends AsyncTask<String, Void, String[]> {

        /**
         * Built in onPreExecute from two string resources.
         */
        String SendMessage_URL;
        /**
         * Stays 1 until any exception in doInBackground sets it to 0. onPostExecute then shows the
         * no-connection toast instead of parsing.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SendMessage_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SEND_CHAT_MESSAGE_URL);

            // Every task reuses pd. A later task's message replaces the current one, and whichever
            // task finishes first dismisses the shared dialog.
            pd.setMessage("Sending Message... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected String[] doInBackground(String... f_url) {

            Utils_DbValidation utilDbVal = new Utils_DbValidation();

            String userID;
            String oppGuid;
            String chatUserID;
            String message;
            String isImage;
            String isPoster;
            String canCreateEventInCalendarString;
            String eventStartTimeString;
            String eventEndTimeString;
            String postID;

            StringBuilder sb = null;

            // All parameters except the message pass through cleanString. The message, whether
            // text or a Base64 image, is used as given.
            userID = utilDbVal.cleanString(f_url[0], true);
            oppGuid = utilDbVal.cleanString(f_url[1], true);
            chatUserID = utilDbVal.cleanString(f_url[2], true);
            message = f_url[3];
            isImage = utilDbVal.cleanString(f_url[4], true);
            isPoster = utilDbVal.cleanString(f_url[5], true);
            canCreateEventInCalendarString = utilDbVal.cleanString(f_url[6], true);
            eventStartTimeString = utilDbVal.cleanString(f_url[7], true);
            eventEndTimeString = utilDbVal.cleanString(f_url[8], true);
            postID = utilDbVal.cleanString(f_url[9], true);

            try {

                URL url = new URL(SendMessage_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces an earlier value for the same header, so the request
                // is sent with "application/json" only.
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                // The eight metadata fields are joined with "|" and passed through
                // Rijndael.encrypt as one string. A "|" and then the message part follow.
                String encrypted = Rijndael.encrypt(userID + "|" + oppGuid + "|" + chatUserID + "|" + isImage + "|" + isPoster + "|"
                        + canCreateEventInCalendarString + "|" + eventStartTimeString + "|" + eventEndTimeString) + "|";

                // Image data is sent as is, text is encrypted
                if (isImage.equals("1")) {
                    encrypted += message;
                } else {
                    encrypted += Rijndael.encrypt(message);
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encrypted);

                //Writing the post data in the request
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

                StringBuilder sbParams;
                String paramsString = "";

                sbParams = new StringBuilder();
                sbParams.append(jsonObject.toString());

                paramsString = sbParams.toString();

                dos.writeBytes(paramsString);
                dos.flush();
                dos.close();

                //Getting the Status Code from the HttpWebResponse
                sb = new StringBuilder();
                // On a non-200 reply nothing is read and sb stays empty. The first deleteCharAt
                // below then throws, the catch sets flag to 0, and the user sees the no-connection
                // toast.
                int HttpResult = urlConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }

                // Strip the wrapping characters of the response
                sb.deleteCharAt(0);
                // Six characters come off the front and three off the end. The read loop adds "\n"
                // after every line, so the last of those three is that added newline.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);

                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // Element 0 is the trimmed body. Elements 1 to 10 echo the inputs, so
                // onPostExecute can rebuild the message without reading shared state.
                return new String[]{Utils_Main.sbToCleanString(sb), userID, oppGuid, chatUserID, isPoster, postID,
                        isImage, canCreateEventInCalendarString, eventStartTimeString, eventEndTimeString, message};
            } catch (MalformedURLException err) {
                Log.d(TAG, "CATCH 1", err);
                flag = 0;
                err.printStackTrace();
            } catch (IOException err2) {
                Log.d(TAG, "CATCH 2", err2);
                flag = 0;
                err2.printStackTrace();
            } catch (JSONException err3) {
                Log.d(TAG, "CATCH 3", err3);
                flag = 0;
                err3.printStackTrace();
            } catch (Exception err4) {
                Log.d(TAG, "CATCH 4", err4);
                flag = 0;
                err4.printStackTrace();
            }

            return null;
        }

        /**
         * On "success" it either reloads the chat or appends the sent text locally. Any other
         * status, or a JSON error, dismisses pd and shows "Failed to send message".
         */
        protected void onPostExecute(final String[] res) {
            super.onPostExecute(res);

            if (flag == 1) {
                try {
                    //region Variables
                    JSONObject json = new JSONObject(res[0]);

                    String userID = res[1];
                    String oppGuid = res[2];
                    String chatUserID = res[3];
                    String isPoster = res[4];
                    String postID = res[5];
                    String isImage = res[6];
                    String canCreateEventInCalendarString = res[7];
                    String eventStartTimeString = res[8];
                    String eventEndTimeString = res[9];
                    String message = res[10];

                    String status = (json.has("status") ? json.getString("status") : "");
                    //endregion

                    //region Message Section
                    if (status.equals("success")) {

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        // Images always reload, because the local append below builds a "text"
                        // entry.
                        if (Utils_Main.RELOAD_CHAT_ON_NEW_MESSAGE || !isImage.equals("0")) {

                            GetMessagesAsyncTask loadGetMessages = new GetMessagesAsyncTask();
                            String[] paramsGetMessages = {userID, oppGuid, chatUserID, "0", isPoster, postID, "NO", mChatUser};
                            loadGetMessages.execute(paramsGetMessages);
                            mRefreshLayout.setRefreshing(false);

                        } else {

                            Boolean canCreateEventInCalendar = (canCreateEventInCalendarString.equals("1"));
                            // Local timestamp in seconds. The list is replaced by server values on
                            // the next reload.
                            long timestamp = System.currentTimeMillis() / 1000L;
                            long eventStartTime = 0L;
                            long eventEndTime = 0L;

                            if (eventStartTimeString.length() > 0) {
                                eventStartTime = Long.parseLong(eventStartTimeString);
                            }

                            if (eventEndTimeString.length() > 0) {
                                eventEndTime = Long.parseLong(eventEndTimeString);
                            }

                            String tempProfilePicLink = myProfilePicLink;

                            // Shown as "Me", with the user's own avatar and an empty id.
                            Messages messages = new Messages(message, "text", timestamp, true,
                                    canCreateEventInCalendar, eventStartTime, eventEndTime,
                                    userID, userID, "Me", tempProfilePicLink);
                            messages.setMessageID("");
                            messagesList.add(messages);
                            mAdapter.notifyDataSetChanged();
                            mMessagesList.scrollToPosition(messagesList.size() - 1);

                            mRefreshLayout.setRefreshing(false);
                        }

                    } else {

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        Toast.makeText(Message_Chat_Activity.this, "Failed to send message", Toast.LENGTH_SHORT).show();

                    }
                    //endregion
                } catch (JSONException err) {
                    Log.d(TAG, "CATCH 1", err);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(Message_Chat_Activity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
                    err.printStackTrace();
                } catch (Exception err2) {
                    Log.d(TAG, "CATCH 2", err2);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(Message_Chat_Activity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
                    err2.printStackTrace();
                }
            } else if (flag == 0) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Toast.makeText(Message_Chat_Activity.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the whole chat and rebuilds messagesList. With loadOption "YES" it first restores
     * canGoBack and calls goBack; this is how the back paths leave after a push.
     */
    class GetMessagesAsyncTask extends AsyncTask<String, Void, String[]> {

        String Get_Messages_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Get_Messages_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_CHAT_MESSAGES_URL);

            pd.setMessage("Getting Chat Messages... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected String[] doInBackground(String... f_url) {

            Utils_DbValidation utilDbVal = new Utils_DbValidation();

            String userID;
            String oppGuid;
            String chatUserID;
            String chatPostID;
            String isPoster;
            String postID;
            String loadOption;
            String chatUser;

            StringBuilder sb = null;

            userID = utilDbVal.cleanString(f_url[0], true);
            oppGuid = utilDbVal.cleanString(f_url[1], true);
            chatUserID = utilDbVal.cleanString(f_url[2], true);
            chatPostID = utilDbVal.cleanString(f_url[3], true);
            isPoster = utilDbVal.cleanString(f_url[4], true);
            postID = utilDbVal.cleanString(f_url[5], true);
            // The load option only comes back in the result and is never sent. The other user's id
            // is sent without cleanString.
            loadOption = f_url[6];
            chatUser = f_url[7];

            try {

                URL url = new URL(Get_Messages_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                // The fields, including the constant "1|1" pair, are joined with "|" and passed to
                // Rijndael.encryptUser together with the user id and this activity.
                String encrypted = Rijndael.encryptUser(oppGuid + "|" + chatUserID + "|" + chatPostID + "|" + isPoster + "|1|1|" + postID +
                        "|" + chatUser, userID, Message_Chat_Activity.this);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encrypted);

                //Writing the post data in the request
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

                StringBuilder sbParams;
                String paramsString = "";

                sbParams = new StringBuilder();
                sbParams.append(jsonObject.toString());

                paramsString = sbParams.toString();

                dos.writeBytes(paramsString);
                dos.flush();
                dos.close();

                //Getting the Status Code from the HttpWebResponse
                sb = new StringBuilder();
                int HttpResult = urlConnection.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }


                // Strip the wrapping characters of the response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);

                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // Result layout: body, user id, chat user id, load option, poster flag.
                return new String[]{Utils_Main.sbToCleanString(sb), userID, chatUserID, loadOption, isPoster};
            } catch (MalformedURLException err) {
                Log.d(TAG, "CATCH 1", err);
                flag = 0;
                err.printStackTrace();
            } catch (IOException err2) {
                Log.d(TAG, "CATCH 2", err2);
                flag = 0;
                err2.printStackTrace();
            } catch (JSONException err3) {
                Log.d(TAG, "CATCH 3", err3);
                flag = 0;
                err3.printStackTrace();
            } catch (Exception err4) {
                Log.d(TAG, "CATCH 4", err4);
                flag = 0;
                err4.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String[] res) {
            super.onPostExecute(res);

            if (flag == 1) {
                try {
                    //region Variables
                    JSONObject json = new JSONObject(res[0]);

                    String userID = res[1];
                    String chatUserID = res[2];
                    String loadOption = res[3];
                    String isPoster = res[4];

                    // goBack now takes the default back action. The code below still runs and
                    // fills the list of the activity being left.
                    if (loadOption.equals("YES")) {

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        canGoBack = true;
                        goBack();
                    }

                    String status = (json.has("status") ? json.getString("status") : "");

                    // A returned oppGUID replaces the field, so later requests send the new value.
                    if (json.has("oppGUID"))
                        oppGUID = json.getString("oppGUID");
                    //endregion

                    //Message Section
                    if (status.equals("success")) {

                        JSONArray allMessagesJSONArray = null;

                        // The chat array and the other user's avatar are read from the "messages"
                        // object. Without "msgs" the array stays null.
                        if (json.has("messages") && json.getJSONObject("messages").has("msgs"))
                        {
                            if (json.getJSONObject("messages").has("otherProfilePic")) {
                                toProfilePicLink = json.getJSONObject("messages").getString("otherProfilePic");
                            }

                            allMessagesJSONArray = json.getJSONObject("messages").getJSONArray("msgs");
                        }

                        // The list is cleared even when the response holds no msgs array, which
                        // leaves the chat empty.
                        messagesList.clear();

                        if (allMessagesJSONArray != null) {

                            for (int i = 0; i < allMessagesJSONArray.length(); i++) {

                                JSONObject messagesJSONObject = allMessagesJSONArray.getJSONObject(i);

                                String canCreateEventInCalendarString = "NO";
                                if (messagesJSONObject.has("canCreateEventInCalendar"))
                                    canCreateEventInCalendarString = messagesJSONObject.getString("canCreateEventInCalendar");
                                // This API marks calendar-capable messages with "YES", unlike the
                                // "1" used by sends and pushes.
                                Boolean canCreateEventInCalendar = (canCreateEventInCalendarString.equals("YES") ? true : false);
                                long eventStartTime = 0L;

                                if (messagesJSONObject.has("eventStartTime")) {
                                    eventStartTime = messagesJSONObject.getLong("eventStartTime");
                                }

                                long eventEndTime = 0L;
                                if (messagesJSONObject.has("eventEndTime")) {
                                    eventEndTime = messagesJSONObject.getLong("eventEndTime");
                                }

                                // Missing fields fall back to "", false, 0 and id 0.
                                String tempMessage = "";
                                if (messagesJSONObject.has("text"))
                                    tempMessage = messagesJSONObject.getString("text");
                                Boolean fromFixer = false;
                                if (messagesJSONObject.has("fromFixer"))
                                    fromFixer = messagesJSONObject.getBoolean("fromFixer");
                                String tempMessageType = "";
                                if (messagesJSONObject.has("type"))
                                    tempMessageType = messagesJSONObject.getString("type");
                                long tempTimestamp = 0L;
                                if (messagesJSONObject.has("time"))
                                    tempTimestamp = messagesJSONObject.getLong("time");
                                int messageID = 0;
                                if (messagesJSONObject.has("id"))
                                    messageID = messagesJSONObject.getInt("id");

                                // Sender resolution. As poster (flag "0", chatUserID is
                                // mChatUser), a fixer message shows UserName from mChatUser and
                                // other messages show "Me". As non-poster (flag "1", chatUserID is
                                // strUserID), a fixer message shows "Me" from the user's own id,
                                // and other messages show UserName from mChatUser.
                                String from_user = "Me";
                                String fromUserID;
                                if (fromFixer) {
                                    if (!chatUserID.equals(userID)) {
                                        from_user = UserName;
                                    }

                                    fromUserID = chatUserID;
                                } else if (isPoster.equals("1")) {
                                    from_user = UserName;
                                    fromUserID = mChatUser;
                                } else {
                                    fromUserID = userID;
                                }

                                // Html.fromHtml turns markup and entities in the stored text into
                                // plain characters. Android N and later need the mode argument.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    tempMessage = String.valueOf(Html.fromHtml(tempMessage, Html.FROM_HTML_MODE_LEGACY));
                                } else {
                                    tempMessage = String.valueOf(Html.fromHtml(tempMessage));
                                }

                                tempMessage = tempMessage.replaceAll("<br />", "\n");

                                String tempProfilePicLink = toProfilePicLink;
                                if (fromUserID.equals(strUserID)) {
                                    tempProfilePicLink = myProfilePicLink;
                                }

                                Messages messages = new Messages(tempMessage, tempMessageType, tempTimestamp, false,
                                        canCreateEventInCalendar, eventStartTime, eventEndTime,
                                        fromUserID, userID, from_user, tempProfilePicLink);
                                messages.setMessageID(String.valueOf(messageID));
                                messages.setIsCurrentUserPoster(Message_Chat_Activity.this.isPoster);
                                messagesList.add(messages);
                                // The adapter is notified and the view scrolled once per message,
                                // so the last message ends up in view.
                                mAdapter.notifyDataSetChanged();
                                mMessagesList.scrollToPosition(messagesList.size() - 1);

                                mRefreshLayout.setRefreshing(false);

                            }
                        }

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                    } else {

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        Toast.makeText(Message_Chat_Activity.this, "Could not get messages", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException err) {
                    Log.d(TAG, "CATCH 1", err);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(Message_Chat_Activity.this, "Could not get messages", Toast.LENGTH_SHORT).show();
                    err.printStackTrace();
                } catch (Exception err2) {
                    Log.d(TAG, "CATCH 2", err2);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(Message_Chat_Activity.this, "Could not get messages", Toast.LENGTH_SHORT).show();
                    err2.printStackTrace();
                }
            } else if (flag == 0) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Toast.makeText(Message_Chat_Activity.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Loads the post summary for post_id. Its onPostExecute assigns the fields that shape the
     * chat, then builds the canned replies and starts loadMessages, even when the status is not
     * "success".
     */
    class GetPostAsyncTask extends AsyncTask<String, Void, String> {

        String Post_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Post_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_POST_SUMMARY);

            pd.setMessage("Getting Post Data... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected String doInBackground(String... f_url) {

            Utils_DbValidation utilDbVal = new Utils_DbValidation();

            String postID;
            String encrypted = "";

            StringBuilder sb = null;

            postID = utilDbVal.cleanString(f_url[0], true);

            try {

                URL url = new URL(Post_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                // The payload is the current user id and the post id, joined with "|".
                encrypted = Rijndael.encrypt(strUserID + "|" + postID);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encrypted);

                //Writing the post data in the request
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

                StringBuilder sbParams;
                String paramsString = "";

                sbParams = new StringBuilder();
                sbParams.append(jsonObject.toString());

                paramsString = sbParams.toString();

                dos.writeBytes(paramsString);
                dos.flush();
                dos.close();

                //Getting the Status Code from the HttpWebResponse
                sb = new StringBuilder();
                int HttpResult = urlConnection.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }

                // Strip the wrapping characters of the response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);

                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                return Utils_Main.sbToCleanString(sb);
            } catch (MalformedURLException err) {
                Log.d(TAG, "CATCH 1", err);
                flag = 0;
                err.printStackTrace();
            } catch (IOException err2) {
                Log.d(TAG, "CATCH 2", err2);
                flag = 0;
                err2.printStackTrace();
            } catch (JSONException err3) {
                Log.d(TAG, "CATCH 3", err3);
                flag = 0;
                err3.printStackTrace();
            } catch (Exception err4) {
                Log.d(TAG, "CATCH 4", err4);
                flag = 0;
                err4.printStackTrace();
            }

            return null;
        }

        /**
         * Parses the summary on the main thread. Any exception dismisses pd and shows "Could not
         * get post data", and in that case buildCannedResponses and loadMessages do not run.
         */
        protected void onPostExecute(final String res) {
            super.onPostExecute(res);

            if (flag == 1) {
                try {
                    //region Variables
                    JSONObject json = new JSONObject(res);

                    // json.toString(4) logs the summary indented by four spaces.
                    Log.d(TAG, "Calling GetPostAsyncTask");
                    Log.d(TAG, json.toString(4));

                    String status = (json.has("status") ? json.getString("status") : "");
                    String image_url = (json.has("image") ? json.getString("image") : "");

                    image_url = image_url.replaceAll("u0026", "&").replaceAll(" ", "");

                    // post_title takes "No Title" when the field is missing, whatever the status.
                    String title = "No Title";
                    if (json.has("title")) {
                        title = json.getString("title");
                    }

                    //Setting the title variable
                    post_title = title;

                    bidStatus = "";
                    if (json.has("bidStatus")) {
                        bidStatus = json.getString("bidStatus");
                    }

                    // yourBidStatus is read only when bidStatus is missing or blank.
                    if (bidStatus.trim().length() == 0 && json.has("yourBidStatus")) {
                        bidStatus = json.getString("yourBidStatus");
                    }

                    isPoster = false;
                    if (json.has("isPoster")) {
                        isPoster = json.getBoolean("isPoster");
                    }

                    siteAddress = "";
                    if (json.has("address")) {
                        siteAddress = json.getString("address");
                    }

                    SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
                    String tempCategoryArrayList;
                    String tempCategoryHashMap;

                    tempCategoryArrayList = appData.getString("CategoryArrayList", "");
                    tempCategoryHashMap = appData.getString("CategoryHashMap", "");

                    // The category list and map are cached in AppData as JSON strings. A missing
                    // or empty cache can give a null map, which the lookup below treats as no
                    // category.
                    Gson gson = new Gson();
                    ArrayList<String> categoryArrayList = gson.fromJson(tempCategoryArrayList, new TypeToken<ArrayList<String>>() {
                    }.getType());
                    HashMap<String, String> categoryHashMap = gson.fromJson(tempCategoryHashMap, new TypeToken<HashMap<String, String>>() {
                    }.getType());

                    jobType = "";
                    if (json.has("tradeCategory")) {
                        int tradeCategoryID = json.getInt("tradeCategory");

                        // tradeCategory is an id looked up in the category map cached in AppData
                        // as JSON. An id missing from the map, or no map, leaves jobType empty.
                        jobType = categoryHashMap != null && categoryHashMap.get(String.valueOf(tradeCategoryID)) != null ? categoryHashMap.get(String.valueOf(tradeCategoryID)) : "";

                        // Upper-casing matches jobType to the upper-case names
                        // buildCannedResponses compares against.
                        if (jobType != null) {
                            jobType = jobType.toUpperCase();
                        }
                    }
                    //endregion

                    // Runs after isPoster, bidStatus, siteAddress and jobType from this response are assigned above.
                    buildCannedResponses();

                    // Starts only after isPoster is known, because loadMessages marks each message
                    // with it and the server branch chooses ids from it.
                    loadMessages();

                    if (status.equals("success")) {

                        // Replaces the provisional header from onCreate with the server's title.
                        String chatTitle = UserName + " - " + title;
                        txtChatUserName.setText(chatTitle);

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                    } else {

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        Toast.makeText(Message_Chat_Activity.this, "Could not get post data", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException err) {
                    Log.d(TAG, "CATCH 1", err);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(Message_Chat_Activity.this, "Could not get post data", Toast.LENGTH_SHORT).show();
                    err.printStackTrace();
                } catch (Exception err2) {
                    Log.d(TAG, "CATCH 2", err2);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(Message_Chat_Activity.this, "Could not get post data", Toast.LENGTH_SHORT).show();
                    err2.printStackTrace();
                }
            } else if (flag == 0) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Toast.makeText(Message_Chat_Activity.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records a created calendar event on the server. post_id is read from the field during
     * doInBackground rather than passed in the parameters.
     */
    class CreateCalendarEventAsyncTask extends AsyncTask<String, Void, String> {

        String Calendar_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Calendar_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_CREATE_CALENDAR_EVENT_URL);

            pd.setMessage("Creating Calendar Event... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected String doInBackground(String... f_url) {

            Utils_DbValidation utilDbVal = new Utils_DbValidation();

            String userID;
            String title;
            String desc;
            String startEventMillis;
            String eventID;
            String endEventMillis;
            String messageID;
            String encrypted = "";

            StringBuilder sb = null;

            userID = utilDbVal.cleanString(f_url[0], true);
            title = utilDbVal.cleanString(f_url[1], true);
            desc = utilDbVal.cleanString(f_url[2], true);
            startEventMillis = utilDbVal.cleanString(f_url[3], true);
            eventID = utilDbVal.cleanString(f_url[4], true);
            endEventMillis = utilDbVal.cleanString(f_url[5], true);
            messageID = utilDbVal.cleanString(f_url[6], true);

            try {

                URL url = new URL(Calendar_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                // The fields are joined with "|" in the order title, description, start, event id,
                // post id, end, message id. They are then passed to Rijndael.encryptUser with the
                // user id.
                encrypted = Rijndael.encryptUser(title + "|" + desc + "|" + startEventMillis + "|" + eventID + "|" +
                        post_id + "|" + endEventMillis + "|" + messageID, userID, Message_Chat_Activity.this);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encrypted);

                //Writing the post data in the request
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

                StringBuilder sbParams;
                String paramsString = "";

                sbParams = new StringBuilder();
                sbParams.append(jsonObject.toString());

                paramsString = sbParams.toString();

                dos.writeBytes(paramsString);
                dos.flush();
                dos.close();

                //Getting the Status Code from the HttpWebResponse
                sb = new StringBuilder();
                int HttpResult = urlConnection.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }

                // Strip the wrapping characters of the response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);

                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                return Utils_Main.sbToCleanString(sb);
            } catch (MalformedURLException err) {
                Log.d(TAG, "CATCH 1", err);
                flag = 0;
                err.printStackTrace();
            } catch (IOException err2) {
                Log.d(TAG, "CATCH 2", err2);
                flag = 0;
                err2.printStackTrace();
            } catch (JSONException err3) {
                Log.d(TAG, "CATCH 3", err3);
                flag = 0;
                err3.printStackTrace();
            } catch (Exception err4) {
                Log.d(TAG, "CATCH 4", err4);
                flag = 0;
                err4.printStackTrace();
            }

            return null;
        }

        /**
         * Each outcome dismisses pd and shows a toast. flag 0 means the request itself failed.
         */
        protected void onPostExecute(final String res) {
            super.onPostExecute(res);

            if (flag == 1) {
                try {
                    //region Variables
                    JSONObject json = new JSONObject(res);

                    // Only "success" shows "Updated calendar". The device event already exists
                    // either way.
                    String status = (json.has("status") ? json.getString("status") : "");
                    //endregion

                    if (status.equals("success")) {

                        Toast.makeText(Message_Chat_Activity.this, "Updated calendar", Toast.LENGTH_SHORT).show();

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                    } else {

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        Toast.makeText(Message_Chat_Activity.this, "Could not create calendar event", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException err) {
                    Log.d(TAG, "CATCH 1", err);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(Message_Chat_Activity.this, "Could not create calendar event", Toast.LENGTH_SHORT).show();
                    err.printStackTrace();
                } catch (Exception err2) {
                    Log.d(TAG, "CATCH 2", err2);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(Message_Chat_Activity.this, "Could not create calendar event", Toast.LENGTH_SHORT).show();
                    err2.printStackTrace();
                }
            } else if (flag == 0) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Toast.makeText(Message_Chat_Activity.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

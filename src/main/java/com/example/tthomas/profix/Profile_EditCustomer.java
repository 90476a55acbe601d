/*
 * Android screen where a user views and edits their profile, their trade categories with licences,
 * their qualifications and their health insurance, on up to four tabs. onCreate restores the
 * unread-message badge from the "AppData" preferences and loads the profile picture from Firebase
 * or from a cached URL. It then starts a chain of AsyncTasks, each started from the previous one's
 * onPostExecute: profile, then the category list, then, unless the user is a customer but not a
 * vendor, the user's categories, insurance and qualifications. Every task POSTs a JSON object with
 * the single field userDataEncrypted. The save buttons join the inflated rows into pipe-separated
 * strings and post them the same way. The shared field pd holds the progress dialog, and every
 * task is paired with a TaskCanceler that handler runs after
 * Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.
 */
package com.example.tthomas.profix;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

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
import com.redmadrobot.inputmask.MaskedTextChangedListener;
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

public class Profile_EditCustomer extends AppCompatActivity
{
    /**
     * Post button of the bottom bar. It is looked up and relabelled only in onCreate, and only
     * when the user is a customer but not also a vendor, so otherwise it stays null.
     */
    private ImageView addPostImage;
    private TextView addPostText;
    /**
     * Bid button of the bottom bar. It is looked up and relabelled only when the user is a vendor
     * and not a customer, so it stays null for every other combination of flags.
     */
    private ImageView placeBidImage;
    private TextView placeBidText;
    /**
     * getClass().getName() gives the fully qualified name of the runtime class, which every Log.d
     * call in the tasks below uses as its tag.
     */
    private final String TAG = this.getClass().getName();
    /**
     * Profile form fields bound in onCreate. LoadProfileAsyncTask fills them and UpdateProfile
     * reads them back. This txtLicense is looked up in the activity layout and is separate from
     * the per-row licence fields that UpdateTrade reads.
     */
    EditText txtUserName, txtCustEmail, txtCustName, txtCustMobile, txtCustAddressLine1, txtCustAddressLine2, txtCustCity, txtCustState, txtCustZIP, txtCustPhone2,txtLicense,txtCompanyName;
    /**
     * Read-only twins of the username and email fields. Which twin is visible depends on the
     * Utils_Main.CAN_EDIT_* flags, and LoadProfileAsyncTask writes the same value into both.
     */
    TextView txtUsernameViewOnly, txtCustEmailViewOnly, txtLocationDetailsLabel, txtItemDetailsHeading;
    /**
     * Reassigned to the spinner of the most recently added row by AddTradeDetails and
     * AddQualificationDetails. The save and load code finds each row's own spinner by id instead
     * of using these fields.
     */
    Spinner SpinnerTradeType,SpinnerType;
    /**
     * Containers for the inflated rows. A row's child index is both the position the load tasks
     * fill and the order in which the save methods join the rows, so rows must only be added at
     * the end.
     */
    private LinearLayout parentLinearLayout,parentInsuranceLinearLayout,parentQualificationsLinearLayout;
    /**
     * Row holding the company name field. onCreate first sets its visibility from the company-name
     * flag and later sets it again from isVendor alone.
     */
    LinearLayout companyNameLayout;
    /**
     * User id read from the preference UserID, or DEFAULT1 when that key is missing. It is the
     * first parameter of every save task, and the load tasks read the field directly instead of
     * their params.
     */
    String strUserID;
    RatingBar rating;
    /**
     * Dialog shared across tasks. Tasks with their own onPreExecute dialog store a new one here.
     * The later load tasks and the upgrade and company-name tasks create none and dismiss whatever
     * this field holds, so the whole load chain ends by closing the dialog LoadProfileAsyncTask
     * created.
     */
    ProgressDialog pd;
    /**
     * Fallback when the UserID preference is missing. setMessagesNotification also treats this
     * text, like "0" or an empty string, as no unread messages.
     */
    public static final String DEFAULT1 = "N/A";
    /**
     * Taken from the intent extra becomeFixer. When it is true, a customer who is not a vendor is
     * moved to the second tab with a prompt once the categories have loaded.
     */
    Boolean becomeFixer = false;
    /**
     * Category name from the intent extra addTradeCat. A non-blank value switches to the trades
     * tab and names the category in a toast after the categories load; the empty default skips
     * that step.
     */
    String addTradeCat = "";
    /**
     * Adapter of the last trade or qualification row added. LoadUserTradeCategoriesAsyncTask calls
     * getPosition on it right after AddTradeDetails, so at that moment it is the category adapter
     * of the new row.
     */
    ArrayAdapter<String> loadSpinnerValues;
    /**
     * Role flags that hold "YES" or something else, read from IsCustomer and IsVendor in onCreate
     * and read again by the navigation methods. strFilledTradeCats keeps the last pipe-joined
     * trade list so the vendor upgrade can pass it on.
     */
    String isCustomer, isVendor, strFilledTradeCats;
    /**
     * Tab container. onCreate calls setup() and adds the tabs in order, and
     * LoadTradeCategoriesAsyncTask switches to index 1, the trades tab, when prompted.
     */
    TabHost tabHost;
    /**
     * Kept up to date by the global layout listener in onCreate and read only when the tab
     * changes.
     */
    Boolean keyboardIsOpen = false;
    /**
     * Category names in the order json.keys() returned them. LoadTradeCategoriesAsyncTask replaces
     * this with a new list, so an adapter built earlier keeps pointing at the old list.
     */
    ArrayList<String> CategoryArrayList = new ArrayList<String>();
    /**
     * Maps a category id to its name. getKeyByValue reverses it to find the id of the first trade
     * row's category for the vendor upgrade.
     */
    HashMap<String, String> CategoryHashMap = new HashMap<String, String>();
    /**
     * Fixed choices for the qualification spinner, filled in onCreate. The load task turns a
     * stored type back into an index with indexOf, which gives -1 for a type that is not in the
     * list.
     */
    ArrayList<String> QualificationTypeArrayList = new ArrayList<String>();
    private CircleImageView profilePicImage;
    /**
     * Holds only the newest TaskCanceler. Assigning a new one does not remove the earlier ones
     * already posted on handler.
     */
    private TaskCanceler taskCanceler;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, the
     * main thread, so the posted cancelers run there.
     */
    private Handler handler = new Handler();
    /**
     * Separate dialog for the profile-picture lookup. The Firebase listener dismisses it, or
     * onCreate dismisses it at once when Firebase is off.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null unless Utils_Main.USE_FIREBASE is true, in which case onCreate calls getUid() on
     * it directly.
     */
    private FirebaseUser mCurrentUser;
    /**
     * Reference and listener are kept as fields so onDestroy can detach the listener; both stay
     * null when Firebase is off.
     */
    private DatabaseReference mUserDatabase;
    private ValueEventListener mUserListener;
    /**
     * Unread-message badge views, bound first in onCreate so setMessagesNotification can run
     * before the rest of the layout is looked up.
     */
    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;

    /**
     * Unregistering here pairs with registering in onStart, so unread-count events reach this
     * activity only while it is started.
     */
    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister (this);
        super.onStop ();
    }

    /**
     * Detaches the Firebase listener that onCreate added. Otherwise it would keep calling
     * onDataChange for this node and updating views of a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        // Both are null when Firebase is off, and the check skips the removal in that case.
        if (mUserDatabase != null && mUserListener != null)
        {
            mUserDatabase.removeEventListener (mUserListener);
        }
        super.onDestroy ();
    }

    @Override
    protected void onStart()
    {
        EventBus.getDefault().register (this);
        super.onStart ();
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which the view changes in
     * setMessagesNotification require. The trimmed count is both shown and stored, so a later
     * onCreate can restore it.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent (UnseenMessagesEvent event)
    {
        String numOfUnseenMessages = event.numOfUnseenMessages;
        numOfUnseenMessages = numOfUnseenMessages.trim ();
        setMessagesNotification (numOfUnseenMessages);

        storeNumOfUnseenMessages (numOfUnseenMessages);
    }

    /**
     * Writes the count to the preference NumOfUnreadMessages in "AppData", the key onCreate reads
     * back. commit() writes synchronously on the calling thread.
     */
    public void storeNumOfUnseenMessages (String numOfUnseenMessages)
    {
        SharedPreferences sharedPreferences = getSharedPreferences ("AppData",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit ();

        editor.putString ("NumOfUnreadMessages", numOfUnseenMessages);
        editor.commit ();
    }

    /**
     * Shows the badge with a count for any text other than empty, "0" or "N/A", and hides it for
     * those three. Integer.valueOf throws NumberFormatException for other non-numeric text, and
     * nothing in this method catches it.
     */
    public void setMessagesNotification (String numOfMessages)
    {
        // A value of "00" is not equal to "0", so it passes this check and shows a badge reading
        // 00.
        if (numOfMessages.length () > 0 && !numOfMessages.equals ("0") && !numOfMessages.equals ("N/A"))
        {
            // SHOW CIRCLE NOTIFICATION AND MESSAGE COUNT
            imgMessageNotification.setVisibility (View.VISIBLE);
            imgMessageNotificationText.setVisibility (View.VISIBLE);
            String displayText = null;
            Integer numOfMessagesInt = Integer.valueOf (numOfMessages);

            // Text size and offset shrink as the digit count grows: a count of 7 uses 9dip, a
            // count of 42 uses 7dip, and a count of 150 uses 6dip.
            if (numOfMessagesInt < 10)
            {
                imgMessageNotificationText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 9);

                RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams ();
                // Only the left and top margins change. They are given in dp and converted by
                // Utils_Main.dpToPx before being set on the RelativeLayout params.
                relativeLayout.setMargins ((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0), 0, 0);

                imgMessageNotificationText.setLayoutParams (relativeLayout);

                imgMessageNotificationText.setText (numOfMessages);
            }
            else if (numOfMessagesInt < 100)
            {
                imgMessageNotificationText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 7);

                RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams ();
                relativeLayout.setMargins ((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);

                imgMessageNotificationText.setLayoutParams (relativeLayout);

                imgMessageNotificationText.setText (numOfMessages);
            }
            else
            {
                // Counts of 100 to 999 show as they are, and larger counts are capped, so 1500
                // shows as 999.
                if (numOfMessagesInt > 999)
                {
                    displayText = "999";
                }
                else
                {
                    displayText = numOfMessages;
                }

                imgMessageNotificationText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 6);

                RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams ();
                relativeLayout.setMargins ((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);

                imgMessageNotificationText.setLayoutParams (relativeLayout);

                imgMessageNotificationText.setText (displayText);
            }
        }
        else
        {
            // INVISIBLE rather than GONE keeps the badge's space in the layout, and clearing the
            // text leaves no old count behind.
            imgMessageNotificationText.setText ("");
            imgMessageNotification.setVisibility (View.INVISIBLE);
            imgMessageNotificationText.setVisibility (View.INVISIBLE);
        }
    }

    /**
     * Binds the views, chooses labels and tabs by role, starts the picture lookup, and finally
     * starts LoadProfileAsyncTask, which runs the rest of the load chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // The layout must be set before any findViewById below, otherwise each lookup returns
        // null.
        setContentView (R.layout.activity_profile_edit_customer);

        imgMessageNotificationText = findViewById (R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById (R.id.imgMessageNotification);

        // With the default "", the value is either the stored count or empty, and an empty value
        // hides the badge.
        SharedPreferences sharedPreferences = getSharedPreferences ("AppData",MODE_PRIVATE);
        if (sharedPreferences.getString ("NumOfUnreadMessages","") != null)
        {
            setMessagesNotification (sharedPreferences.getString ("NumOfUnreadMessages",""));
        }

        // Missing flags become "", which the equals("YES") checks below treat as not a customer
        // and not a vendor.
        isCustomer = sharedPreferences.getString ("IsCustomer","");
        isVendor = sharedPreferences.getString ("IsVendor","");

        // Runs unless both flags are YES. A customer's post button becomes MY POSTS; otherwise a
        // vendor's bid button becomes MY BIDS. A user with both roles, or with neither, keeps the
        // labels from the layout.
        if(!isCustomer.equals("YES") || !isVendor.equals("YES"))
        {
            if(isCustomer.equals("YES"))
            {
                addPostImage = (ImageView) findViewById (R.id.imageView16);
                addPostImage.setImageResource (R.drawable.img_dashboard_post);
                addPostText = (TextView) findViewById (R.id.textView16);
                addPostText.setText ("MY POSTS");
            }
            else if(isVendor.equals("YES"))
            {
                placeBidImage = (ImageView) findViewById (R.id.imageView15);
                placeBidImage.setImageResource (R.drawable.img_dashboard_bid);
                placeBidText = (TextView) findViewById (R.id.textView15);
                placeBidText.setText ("MY BIDS");
            }
        }

        // Rating bar filled by LoadProfileAsyncTask with half the server's rating value.
        rating = (RatingBar) findViewById( R.id.ratingBar );

        txtItemDetailsHeading = findViewById (R.id.txtItemDetailsHeading);
        txtLocationDetailsLabel = findViewById (R.id.txtLocationDetailsLabel);
        companyNameLayout = findViewById (R.id.companyNameLayout);

        // With the company-name flag on, vendors get short headings and the company row, and
        // others get longer headings and no company row. The later isVendor check sets the row's
        // visibility again in either case.
        if (Utils_Main.COMPANY_NAME_IN_PROFILE_EDIT)
        {
            if (isVendor.equals ("YES"))
            {
                txtItemDetailsHeading.setText ("DETAILS");
                txtLocationDetailsLabel.setText ("LOCATION");

                companyNameLayout.setVisibility (View.VISIBLE);
            }
            else
            {
                txtItemDetailsHeading.setText ("PERSONAL DETAILS");
                txtLocationDetailsLabel.setText ("LOCATION DETAILS");

                companyNameLayout.setVisibility (View.GONE);
            }
        }

        // Order here is the order of the qualification spinner, and the load task selects a row's
        // type by its index in this list.
        QualificationTypeArrayList.add("Insurance");
        QualificationTypeArrayList.add("Certification");
        QualificationTypeArrayList.add("License");
        QualificationTypeArrayList.add("Experience");

        // Root view whose visible frame is compared with its full height each time the layout
        // changes, to tell whether the soft keyboard is up.
        final View activityRootView = findViewById (android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                // Height of the whole window root. The visible frame's bottom is subtracted from
                // it below.
                int screenHeight = activityRootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // The keyboard counts as open once it covers more than 15% of the screen. For
                // example, a height of 2000 px with a visible bottom of 1400 gives 600 px, above
                // 300, so keyboardIsOpen becomes true.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    keyboardIsOpen = true;
                }
                else {
                    // keyboard is closed
                    keyboardIsOpen = false;
                }
            }
        });

        //Get Data from SharedPreferences
        strUserID = sharedPreferences.getString ("UserID", DEFAULT1);

        // Used only in the Firebase branch, where getUid() is called on it without a null check.
        mCurrentUser = FirebaseAuth.getInstance ().getCurrentUser ();

        // Shown at once and cancelable only through dismiss(), not by touching outside. The
        // Firebase callbacks or the non-Firebase branch close it.
        progressDialog = new ProgressDialog (this);
        progressDialog.setTitle ("Retrieving Data...");
        progressDialog.setMessage ("Please wait...");
        progressDialog.setCanceledOnTouchOutside (false);
        progressDialog.show ();

        profilePicImage = (CircleImageView) findViewById (R.id.profilePic);

        // The picture comes from the node Customers/<uid>. Each change to that node reloads it
        // through the listener below.
        if (Utils_Main.USE_FIREBASE)
        {
            String currentUID = mCurrentUser.getUid ();

            // The node is keyed by the Firebase auth uid, not by strUserID from the preferences.
            mUserDatabase = FirebaseDatabase.getInstance ().getReference ().child ("Customers").child (currentUID);
            // addValueEventListener fires now and again on every change to this node, and
            // onDestroy removes it.
            mUserListener = mUserDatabase.addValueEventListener (new ValueEventListener ()
            {
                // Runs on the main thread for the first read and again after every change,
                // including the write-back made below.
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot)
                {
                    // A missing Image or Thumb_Image child becomes an empty string rather than
                    // null.
                    String image = "";
                    if (dataSnapshot.child ("Image").getValue () != null)
                        image = dataSnapshot.child ("Image").getValue ().toString ();
                    else
                        image = "";

                    String thumb_image = "";
                    if (dataSnapshot.child ("Thumb_Image").getValue () != null)
                        thumb_image = dataSnapshot.child ("Thumb_Image").getValue ().toString ();
                    else
                        thumb_image = "";

                    // Any Image value other than "default" loads Thumb_Image. "default" falls back
                    // to the photo stored under SocialPhoto_ plus the saved UserEmail.
                    if (!image.equals ("default"))
                    {
                        Picasso.with (Profile_EditCustomer.this).load (thumb_image).placeholder (R.drawable.img_default_profile_pic).into (profilePicImage);
                    }
                    else
                    {
                        SharedPreferences sharedPreferences = getSharedPreferences ("AppData",MODE_PRIVATE);
                        String socialPhotoURL = sharedPreferences.getString ("SocialPhoto_" + sharedPreferences.getString ("UserEmail",""), "");

                        // When Utils_Main.hasSocialPic accepts that URL, it is shown and saved as
                        // both Image and Thumb_Image. That write fires onDataChange again with a
                        // non-default Image, which then takes the thumbnail path.
                        if (Utils_Main.hasSocialPic (socialPhotoURL))
                        {
                            Picasso.with (Profile_EditCustomer.this).load (socialPhotoURL).placeholder (R.drawable.img_default_profile_pic).into (profilePicImage);

                            // Raw Map because updateChildren accepts a Map<String, Object>, and
                            // these two keys replace only those children of the node.
                            Map userMap = new HashMap ();
                            userMap.put ("Image", socialPhotoURL);
                            userMap.put ("Thumb_Image", socialPhotoURL);

                            mUserDatabase.updateChildren (userMap).addOnCompleteListener (new OnCompleteListener<Void> ()
                            {
                                @Override
                                public void onComplete(Task<Void> task)
                                {
                                    if (task.isSuccessful ())
                                    {

                                    }
                                }
                            });
                        }
                    }

                    // Dismissed on every data change. Dismissing a dialog that is no longer
                    // showing has no effect.
                    progressDialog.dismiss ();
                }

                // If the read is denied or cancelled, the dialog still closes and the placeholder
                // image stays.
                @Override
                public void onCancelled(DatabaseError databaseError) { progressDialog.dismiss (); }
            });
        }

        // Without Firebase, the picture comes only from the cached URL in profilePicture_<UserID>,
        // and an empty value leaves the layout's own image.
        if(!Utils_Main.USE_FIREBASE)
        {
            progressDialog.dismiss ( );

            // Key built from strUserID, so with no UserID preference it becomes
            // profilePicture_N/A.
            String profilePictureUrl = sharedPreferences.getString ("profilePicture_" + strUserID, "");
            if (profilePictureUrl.length () > 0)
            {
                Picasso.with (this).load (profilePictureUrl).placeholder (R.drawable.img_default_profile_pic).into (profilePicImage);
            }
        }

        //Tab controls
        tabHost = (TabHost)findViewById (R.id.tabHost);
        // setup() must run before addTab when the TabHost is found with findViewById rather than
        // hosted by a TabActivity.
        tabHost.setup();
        // TAB 1
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Tab One");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator("Details");
        tabHost.addTab(tab1);
        // TAB 2
        TabHost.TabSpec tab2 = tabHost.newTabSpec("Tab Two");
        tab2.setContent(R.id.tab2);

        // The second tab is labelled "Become a Fixer" only for a customer who is not a vendor;
        // everyone else sees "Categories".
        if(isCustomer.equals("YES") && !isVendor.equals("YES"))
            tab2.setIndicator ("Become a Fixer");
        else
            tab2.setIndicator ("Categories");

        tabHost.addTab(tab2);

        //Qualification and insurance tabs are not shown to customers who are not vendors
        if(isCustomer.equals("YES") && !isVendor.equals("YES"))
        {
        }
        else
        {
            // TAB 3
            TabHost.TabSpec tab3 = tabHost.newTabSpec("Tab Three");
            // Qualifications and insurance tabs are added only for vendors, or users who are not
            // customers. For a customer who is not a vendor the tab widget holds two tabs.
            tab3.setContent(R.id.tab3);
            tab3.setIndicator("Qualifications");
            tabHost.addTab(tab3);

            // Indexes 2 and 3 are the third and fourth indicators just added, which holds only
            // because tabs one and two were added first.
            tabHost.getTabWidget().getChildAt(2).setVisibility( View.VISIBLE );

            // TAB 4
            TabHost.TabSpec tab4 = tabHost.newTabSpec("Tab Four");
            tab4.setContent(R.id.tab4);
            tab4.setIndicator("Health Ins");
            tabHost.addTab(tab4);

            tabHost.getTabWidget().getChildAt(3).setVisibility( View.VISIBLE );
        }

        // Overrides onTabChanged of Animation_Tab without calling super. When the keyboard was
        // open at the switch, Utils_Main.isKeyBoardShow is called with this activity.
        tabHost.setOnTabChangedListener(new Animation_Tab(this,tabHost) {
            @Override
            public void onTabChanged(String tabId) {
                if(keyboardIsOpen)
                {
                    Utils_Main.isKeyBoardShow (Profile_EditCustomer.this);
                }
            }
        });

        // Get User Values
        txtUserName = (EditText) findViewById (R.id.txtUserName);
        txtCustEmail = (EditText) findViewById (R.id.txtCustEmail);
        txtCustName = (EditText) findViewById (R.id.txtCustName);
        txtCustMobile = (EditText) findViewById (R.id.txtCustMobile);

        txtCustAddressLine1 = (EditText) findViewById (R.id.txtAddressLine1);
        txtCustAddressLine2 = (EditText) findViewById (R.id.txtAddressLine2);
        txtCustCity = (EditText) findViewById (R.id.txtAddressCity);
        txtCustState = (EditText) findViewById (R.id.txtAddressState);
        txtCustZIP = (EditText) findViewById (R.id.txtAddressZIP);
        txtCustPhone2 = (EditText) findViewById (R.id.txtPhone);
        txtCompanyName = (EditText) findViewById (R.id.txtCompanyName);
        // Looked up again and then shown for vendors or hidden otherwise, which overrides the
        // choice made earlier under the company-name flag.
        companyNameLayout = findViewById (R.id.companyNameLayout);

        if (isVendor.equals("YES"))
        {
            companyNameLayout.setVisibility (View.VISIBLE);
        }
        else
        {
            companyNameLayout.setVisibility (View.GONE);
        }

        txtUsernameViewOnly = (TextView) findViewById (R.id.txtUsernameViewOnly);
        // Exactly one of the editable field and its read-only twin is visible.
        // LoadProfileAsyncTask writes both, and UpdateProfile reads only the EditText.
        if (Utils_Main.CAN_EDIT_USERNAME == true)
        {
            txtUsernameViewOnly.setVisibility (View.GONE);
            txtUserName.setVisibility (View.VISIBLE);
        }
        else
        {
            txtUsernameViewOnly.setVisibility (View.VISIBLE);
            txtUserName.setVisibility (View.GONE);
        }

        txtCustEmailViewOnly = (TextView) findViewById (R.id.txtCustEmailViewOnly);
        // Same rule as the username: the editable email or its read-only twin is shown, and the
        // save still reads txtCustEmail even when it is hidden.
        if (Utils_Main.CAN_EDIT_EMAIL_ADDRESS == true)
        {
            txtCustEmailViewOnly.setVisibility (View.GONE);
            txtCustEmail.setVisibility (View.VISIBLE);
        }
        else
        {
            txtCustEmailViewOnly.setVisibility (View.VISIBLE);
            txtCustEmail.setVisibility (View.GONE);
        }

        //Get Trade Category Values
        txtLicense = (EditText) findViewById (R.id.txtLicense);
        // Activity-level lookups. Any trade or qualification rows added later replace
        // SpinnerTradeType and SpinnerType with their own spinners.
        SpinnerTradeType = (Spinner)findViewById(R.id.SpinnerTradeType);
        parentLinearLayout = (LinearLayout) findViewById(R.id.parent_linear_layout);

        //Get Qualification Values
        parentQualificationsLinearLayout = (LinearLayout) findViewById(R.id.parent_qualification_linear_layout);
        SpinnerType = (Spinner)findViewById(R.id.SpinnerType);

        //Get Insurance Values
        parentInsuranceLinearLayout = (LinearLayout) findViewById(R.id.parent_insurance_linear_layout);

        // The extras are read before the load starts, because LoadTradeCategoriesAsyncTask uses
        // becomeFixer and addTradeCat when it finishes.
        if (getIntent().hasExtra("becomeFixer"))
        {
            Bundle bundle = getIntent().getExtras();
            becomeFixer = bundle.getBoolean("becomeFixer");
        }

        if (getIntent().hasExtra("addTradeCat"))
        {
            Bundle bundle = getIntent().getExtras();
            addTradeCat = bundle.getString("addTradeCat");
        }

        // Starts the load chain with strUserID. Each later load task is started from the previous
        // task's onPostExecute, so this is the only load started here.
        LoadProfileAsyncTask loadProfileAsyncTask = new LoadProfileAsyncTask();
        loadProfileAsyncTask.execute (strUserID);
        // execute() has run onPreExecute, so TaskCanceler gets the dialog it put in pd.
        taskCanceler = new TaskCanceler(loadProfileAsyncTask, false, this, null, pd);
        // The canceler gets the task, false, this activity, null and the dialog, and handler runs
        // it once on the main thread after Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

        //Phone1
        MaskedTextChangedListener listener = new MaskedTextChangedListener("+1 ([000]) [000]-[0000]", txtCustMobile);
        txtCustMobile.addTextChangedListener (listener);
        txtCustMobile.setOnFocusChangeListener (listener);

        //Phone2
        MaskedTextChangedListener listener2 = new MaskedTextChangedListener("+1 ([000]) [000]-[0000]", txtCustPhone2);
        txtCustPhone2.addTextChangedListener (listener2);
        txtCustPhone2.setOnFocusChangeListener (listener2);

        // Clears both phone fields once the masks are attached. LoadProfileAsyncTask later sets
        // the stored numbers, which then pass through the mask listeners.
        txtCustMobile.setText ("");
        txtCustPhone2.setText ("");
    }

    /**
     * When this activity is the root of its task, finishing alone would leave the task empty, so
     * the dashboard is started first.
     */
    public void backButton(View view)
    {
        if (isTaskRoot())
        {
            startActivity (new Intent (Profile_EditCustomer.this, Dashboard.class));
            finish ();
        }
        else
        {
            finish ();
        }
    }

    //UPDATE PROFILE ASYNC TASK
    public void UpdateProfile(View view)
    {
        // Values read here feed only the required-field check. The request itself re-reads the
        // fields.
        String userName = txtUserName.getText ().toString ();
        String email = txtCustEmail.getText ().toString ();
        String name = txtCustName.getText ().toString ();
        String phone = txtCustMobile.getText ().toString ();
        String address1 = txtCustAddressLine1.getText ().toString ();
        String city = txtCustCity.getText ().toString ();
        String state = txtCustState.getText ().toString ();
        String zipcode = txtCustZIP.getText ().toString ();

        if(userName.equals ("") || email.equals ("") ||
                (!Utils_Main.MINIMAL_PROFILE_REQUIREMENTS && name.equals ("")) ||
                phone.equals ("") ||
                (!Utils_Main.MINIMAL_PROFILE_REQUIREMENTS && address1.equals ("")) ||
                (!Utils_Main.MINIMAL_PROFILE_REQUIREMENTS && city.equals ("")) ||
                (!Utils_Main.MINIMAL_PROFILE_REQUIREMENTS && state.equals ("")) ||
                zipcode.equals (""))
        {
            // The toast names the fields that are always required when minimal requirements are
            // on, and asks for all details otherwise.
            if (Utils_Main.MINIMAL_PROFILE_REQUIREMENTS)
            {
                Toast.makeText (Profile_EditCustomer.this, " Please fill in email, username, phone number and ZIP Code/Postal Code!", Toast.LENGTH_SHORT).show ();
            }
            else
            {
                Toast.makeText (Profile_EditCustomer.this, " Please fill all Details!", Toast.LENGTH_SHORT).show ();
            }
        }
        else
        {
            // The validator is built with "USE_STATES" for the state check and the name split.
            // UpdateProfileAsyncTask builds its own with no argument.
            Utils_DbValidation utilsDbValidation = new Utils_DbValidation("USE_STATES");

            name = txtCustName.getText ().toString ();
            address1 = txtCustAddressLine1.getText ().toString ();
            city = txtCustCity.getText ().toString ();
            state = txtCustState.getText ().toString ();

            // The full name is split by the validator, and the two parts decide both the
            // isFullUser flag and the last-name warning below.
            String firstName = utilsDbValidation.getFirstName(name);
            String lastName = utilsDbValidation.getLastName(name);

            //Validate State Value
            if(state.trim().length() == 0 || utilsDbValidation.isValidState(state) == false)
            {
                Toast.makeText(this,"Please enter a valid state!",Toast.LENGTH_SHORT).show();
                return;
            }

            //If all details have been added then set isFullUser value to 1
            if (firstName.trim().length() <= 0 || lastName.trim().length() <= 0 ||
                    address1.trim().length() <= 0 || city.trim().length() <= 0 ||
                    state.trim().length() <= 0)
            {
                // An incomplete profile only warns here; the save still goes ahead.
                Toast.makeText (this,"Warning: Profile is not complete",Toast.LENGTH_SHORT).show ();
            }
            else
            {
                // This branch only ever writes "1". An incomplete profile leaves any earlier local
                // isFullUser value unchanged, while the server gets its own flag computed in
                // UpdateProfileAsyncTask.
                SharedPreferences sharedPreferences = getSharedPreferences ("AppData",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit ();
                editor.putString ("isFullUser","1");
                editor.commit ();
            }

            // This warning and the incomplete-profile warning can both show for one save, and
            // neither stops it.
            if(lastName.trim().length() == 0)
            {
                Toast.makeText (this,"Warning: Last name is missing",Toast.LENGTH_SHORT).show ();
            }

            phone = txtCustMobile.getText ().toString ();
            // Keeps only digits and dots, so the masked text +1 (555) 123-4567 becomes
            // 15551234567, which is 11 characters.
            phone = phone.replaceAll("[^\\d.]", "");
            // Fewer than ten digits stops the save with a toast and sends nothing.
            if(phone.length() < 10)
            {
                Toast.makeText(this,"Mobile number is too short",Toast.LENGTH_SHORT).show();
                return;
            }
            // Only lengths 10 and 11 pass. An 11-digit value then loses its first digit whatever
            // it is, so 15551234567 is sent as 5551234567.
            if(phone.length() > 11)
            {
                Toast.makeText(this,"Mobile number is too long",Toast.LENGTH_SHORT).show();
                return;
            }

            //Remove 1 from number if needed
            if(phone.length() > 10)
                phone = phone.substring(1);

            // Argument order must match params[0] to params[10] in
            // UpdateProfileAsyncTask.doInBackground. Only the phone is the cleaned local; the
            // other values are read again from the fields, and the second phone goes as typed,
            // mask characters included.
            UpdateProfileAsyncTask updateProfileAsyncTask = new UpdateProfileAsyncTask();
            updateProfileAsyncTask.execute (strUserID,
                    txtUserName.getText().toString(),
                    txtCustName.getText().toString(),
                    phone,
                    txtCustAddressLine1.getText().toString(),
                    txtCustAddressLine2.getText().toString(),
                    txtCustCity.getText().toString(),
                    txtCustState.getText().toString(),
                    txtCustZIP.getText().toString(),
                    txtCustPhone2.getText().toString(),
                    txtCustEmail.getText().toString());
            // Created after execute, so pd is already the dialog from
            // UpdateProfileAsyncTask.onPreExecute.
            taskCanceler = new TaskCanceler(updateProfileAsyncTask, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }
    }

    /**
     * Click handler bound from the layout. It adds one empty trade row.
     */
    public void onAddField(View v)
    {
        AddTradeDetails();
    }

    /**
     * Appends a trade row whose spinner lists CategoryArrayList and preselects "Other". It is used
     * both by the add button and by LoadUserTradeCategoriesAsyncTask for each stored trade.
     */
    private void AddTradeDetails()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot false returns the row itself, so it can be added explicitly at the end of
        // the container.
        View rowView = inflater.inflate(R.layout.layout_trade_row_add, parentLinearLayout, false);

        // Append the new row
        parentLinearLayout.addView (rowView, parentLinearLayout.getChildCount());

        // Each row gets its own adapter over the shared CategoryArrayList, and the field is left
        // pointing at this row's spinner and adapter.
        SpinnerTradeType = (Spinner) rowView.findViewById(R.id.SpinnerTradeType);

        loadSpinnerValues  = new ArrayAdapter<String>(this, R.layout.layout_spinner_item_text, CategoryArrayList);
        loadSpinnerValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerTradeType.setAdapter(loadSpinnerValues);
        // indexOf gives -1 when no category is named "Other". setSelection is passed true so the
        // change is animated.
        SpinnerTradeType.setSelection (CategoryArrayList.indexOf( "Other" ), true);
    }

    /**
     * v is the delete button, and its parent's parent is removed as the row, so the row layout
     * must keep the button exactly two levels below the row's root.
     */
    public void onDelete(View v)
    {
        if (parentLinearLayout.getChildCount() > 0)
            parentLinearLayout.removeView((View) v.getParent().getParent());
    }

    public void onAddInsuranceField(View v)
    {
        AddInsuranceDetails();
    }

    /**
     * Insurance rows hold four text fields and no spinner. They are used by the add button and by
     * LoadUserInsuranceAsyncTask for each stored entry.
     */
    public void AddInsuranceDetails()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated against the container for layout params, then appended as the last child so
        // index order matches the load results.
        View rowView = inflater.inflate(R.layout.layout_insurance_row_add, parentInsuranceLinearLayout, false);

        // Append the new row
        parentInsuranceLinearLayout.addView(rowView, parentInsuranceLinearLayout.getChildCount());
    }

    public void onInsuranceDelete(View v)
    {
        if (parentInsuranceLinearLayout.getChildCount() > 0)
            parentInsuranceLinearLayout.removeView((View) v.getParent().getParent());
    }

    public void onAddQualificationField(View v)
    {
        AddQualificationDetails();
    }

    /**
     * Appends a qualification row with a type spinner over QualificationTypeArrayList and a
     * click-to-pick expiration date field.
     */
    public void AddQualificationDetails()
    {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.layout_qualification_row_add, parentQualificationsLinearLayout, false);

        // Append the new row
        parentQualificationsLinearLayout.addView(rowView, parentQualificationsLinearLayout.getChildCount());

        // A fresh adapter per row, also left in loadSpinnerValues, which changes which adapter
        // that field holds after a qualification row is added.
        SpinnerType = (Spinner) rowView.findViewById(R.id.SpinnerType);

        loadSpinnerValues  = new ArrayAdapter<String>(this, R.layout.layout_spinner_item_text, QualificationTypeArrayList);
        loadSpinnerValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerType.setAdapter(loadSpinnerValues);

        // The expiration field opens a date picker on click, and the chosen date is written back
        // into this same field.
        EditText datePicker = (EditText) rowView.findViewById(R.id.txtExpirationDate);

        datePicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDatePicker (Profile_EditCustomer.this, (EditText)v);
            }
        });
    }

    /**
     * Opens on today's date and writes the picked date into input as text; nothing else reads the
     * Calendar objects.
     */
    private void openDatePicker (Context context, final EditText input)
    {
        Calendar now = Calendar.getInstance();
        final Calendar selectedDate = Calendar.getInstance();
        final DatePickerDialog datePickerDialog =
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker v, int year, int month, int day) {
                        // DatePicker months start at 0, as Calendar.set expects, so the month
                        // needs no adjustment.
                        selectedDate.set(year, month, day);
                        // Month and day are written without leading zeros, followed by the full
                        // year.
                        String myFormat = "M/d/y";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                        input.setText(sdf.format(selectedDate.getTime()));
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Same two-levels-up rule as onDelete, applied to the qualification container.
     */
    public void onQualificationDelete(View v)
    {
        if (parentQualificationsLinearLayout.getChildCount() > 0)
            parentQualificationsLinearLayout.removeView((View) v.getParent().getParent());
    }

    /**
     * Linear scan returning the first key whose value equals value, or null if none does.
     * Objects.equals lets a null value match a null entry. With duplicate names, which key is
     * returned depends on the map's iteration order.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value)
    {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Joins every trade row as category|licence, with rows separated by the same bar. Rows (A, 12)
     * and (B, empty) give "A|12|B|". The list is saved directly for vendors, or through the vendor
     * upgrade for everyone else.
     */
    public void UpdateTrade(View view)
    {
        // Zero rows is allowed and sends an empty string, so every stored category is replaced by
        // nothing.
        int rowsCount = parentLinearLayout.getChildCount();
        int i;
        String TradeCategoryList = "";
        List<String> AllAddedCatList = new ArrayList<>();

        //Get Selected Items in Trades Category
        for (i = 0; i < rowsCount; i++)
        {
            View row = parentLinearLayout.getChildAt(i);
            Spinner cat_spinner = (Spinner)row.findViewById(R.id.SpinnerTradeType);
            String catName = cat_spinner.getSelectedItem ().toString ();

            AllAddedCatList.add (catName);
        }

        String primaryTradeCategory = "";
        for (i=0; i < rowsCount; i++)
        {
            View row = parentLinearLayout.getChildAt(i);

            Spinner cat_spinner = (Spinner)row.findViewById(R.id.SpinnerTradeType);
            EditText txtLicense = (EditText)row.findViewById (R.id.txtLicense);

            // The first row's category becomes the primary trade whose id the upgrade sends; later
            // rows cannot replace it once it is set.
            if(primaryTradeCategory.trim().length() == 0)
            {
                primaryTradeCategory = cat_spinner.getSelectedItem ().toString ();
            }

            //Don't add "|" for the last pair
            if(i != rowsCount-1)
            {
                // Every row but the last ends with a bar, so two rows make four values with no
                // trailing bar.
                TradeCategoryList += cat_spinner.getSelectedItem().toString() + "|" +
                        txtLicense.getText().toString() + "|";
            }
            else
            {
                TradeCategoryList += cat_spinner.getSelectedItem().toString() + "|" +
                        txtLicense.getText().toString();
            }
        }

        // Kept in a field because the upgrade task starts the category save later from
        // onPostExecute and needs the same list.
        strFilledTradeCats = TradeCategoryList;

        // With no rows the list is saved directly even for a non-vendor, so removing all rows
        // never upgrades anyone.
        if(rowsCount == 0)
        {
            UpdateTradeCategoriesAsyncTask updateTradeCategoriesAsyncTask = new UpdateTradeCategoriesAsyncTask();
            updateTradeCategoriesAsyncTask.execute (strUserID, TradeCategoryList);
            taskCanceler = new TaskCanceler(updateTradeCategoriesAsyncTask, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }
        else
        {
            if(!isVendor.equals ("YES"))
            {
                // UpgradeToVendorAsyncTask shows no dialog of its own, and the canceler is built
                // before execute, so both get whatever dialog pd held from an earlier task.
                UpgradeToVendorAsyncTask upgradeToVendorAsyncTask = new UpgradeToVendorAsyncTask();
                taskCanceler = new TaskCanceler(upgradeToVendorAsyncTask, false, this, null, pd);
                handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                // Sends an empty company name, "1" for the email and SMS settings, and the id of
                // the primary category, or null when its name is not in CategoryHashMap.
                upgradeToVendorAsyncTask.execute (strUserID, "", "1", "1", getKeyByValue (CategoryHashMap, primaryTradeCategory));
            }
            else
            {
                // For vendors only. For non-vendors the upgrade task above starts the category
                // update with strFilledTradeCats when it completes.
                UpdateTradeCategoriesAsyncTask updateTradeCategoriesAsyncTask = new UpdateTradeCategoriesAsyncTask();
                updateTradeCategoriesAsyncTask.execute (strUserID, TradeCategoryList);
                taskCanceler = new TaskCanceler(updateTradeCategoriesAsyncTask, false, this, null, pd);
                handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
            }
        }
    }

    /**
     * Joins every insurance row as provider|plan|group name|group number. Rows use the same bar as
     * fields, so two rows give eight values in one string, such as "p1|a|g1|1|p2|b|g2|2".
     */
    public void UpdateInsurance(View view)
    {
        int rowsCount = parentInsuranceLinearLayout.getChildCount();
        int i;
        String InsuranceList = "";

        // No rows sends an empty string, which the task posts like any other list.
        for (i=0; i < rowsCount;i++)
        {
            View row = parentInsuranceLinearLayout.getChildAt(i);
            EditText txtProviderName = (EditText)row.findViewById(R.id.txtProviderName);
            EditText txtPlan = (EditText)row.findViewById(R.id.txtPlan);
            EditText txtGroupName = (EditText)row.findViewById(R.id.txtGroupName);
            EditText txtGroupNumber = (EditText)row.findViewById(R.id.txtGroupNumber);

            String pName = txtProviderName.getText().toString();
            String plan = txtPlan.getText().toString();
            String gName = txtGroupName.getText().toString();
            String gNumber = txtGroupNumber.getText().toString();

            //Don't add "|" for the first pair
            if(InsuranceList.length() > 0)
                InsuranceList+="|";

            // A bar goes before each row but the first, so the string never starts or ends with
            // one.
            InsuranceList += pName + "|" +
                    plan + "|" +
                    gName + "|" +
                    gNumber;
        }

        //UPDATE INSURANCE ASYNC TASK
        UpdateInsuranceAsyncTask updateInsuranceAsyncTask = new UpdateInsuranceAsyncTask();
        updateInsuranceAsyncTask.execute (strUserID, InsuranceList);
        taskCanceler = new TaskCanceler(updateInsuranceAsyncTask, false, this, null, pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    /**
     * Joins every qualification row as type|issuer|description|limit|date, with the date text sent
     * as it appears in the field. The list is posted by UpdateQualificationsAsyncTask, which
     * closes the screen on success.
     */
    public void UpdateQualification(View view)
    {
        int rowsCount = parentQualificationsLinearLayout.getChildCount();
        int i;
        String QualificationList = "";

        for (i = 0; i < rowsCount; i++)
        {
            View row = parentQualificationsLinearLayout.getChildAt(i);
            Spinner type_spinner = (Spinner)row.findViewById(R.id.SpinnerType);
            EditText txtIssuer = (EditText)row.findViewById(R.id.txtIssuer);
            EditText txtLimit = (EditText)row.findViewById(R.id.txtLimit);
            EditText txtExpirationDate = (EditText)row.findViewById(R.id.txtExpirationDate);
            EditText txtDescription = (EditText)row.findViewById(R.id.txtDescription);

            // The type is the spinner's selected name from QualificationTypeArrayList, not its
            // index.
            String type = type_spinner.getSelectedItem().toString();
            String issuer = txtIssuer.getText().toString();
            String Limit = txtLimit.getText().toString();
            String description = txtDescription.getText().toString();
            String strDate = txtExpirationDate.getText().toString();

            // Parsing uses dd/MM/yyyy, and a failed parse is only printed, so the row is still
            // added.
            String timestampEpoch = null;
            try
            {
                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
                timestampEpoch = String.valueOf(f.parse(strDate).getTime());
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            //Don't add "|" for the first pair
            if(QualificationList.length() > 0)
                QualificationList += "|";

            // The order here (description before limit) must match what the server expects for
            // each group of five values.
            QualificationList += type + "|" +
                    issuer + "|" +
                    description + "|" +
                    Limit + "|" +
                    strDate;
        }

        //UPDATE QUALIFICATION ASYNC TASK
        UpdateQualificationsAsyncTask updateQualificationsAsyncTask = new UpdateQualificationsAsyncTask();
        // The canceler is built after execute, so pd is already the dialog from this task's
        // onPreExecute.
        updateQualificationsAsyncTask.execute (strUserID, QualificationList);
        taskCanceler = new TaskCanceler(updateQualificationsAsyncTask, false, this, null, pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    //GO TO DASHBOARD
    public void GoToDashboard(View view)
    {
        // Starts the dashboard and closes this screen without saving any unsaved edits.
        startActivity (new Intent (Profile_EditCustomer.this, Dashboard.class));
        finish ();
    }

    //GO TO ADD POST
    public void GoToNewPost(View view)
    {
        // Re-reads both flags from preferences into the fields. Customers, including those who are
        // also vendors, go to Post_AddNew, vendor-only users go to Bid_ViewMyBids, and with
        // neither flag YES nothing happens.
        SharedPreferences sharedPreferences = getSharedPreferences ("AppData",MODE_PRIVATE);

        isCustomer = sharedPreferences.getString ("IsCustomer","");
        isVendor = sharedPreferences.getString ("IsVendor","");

        if(isCustomer.equals ("YES") && isVendor.equals ("YES"))
        {
            startActivity (new Intent (Profile_EditCustomer.this, Post_AddNew.class));
            finish ();
        }
        else if(isCustomer.equals ("YES"))
        {
            startActivity (new Intent (Profile_EditCustomer.this, Post_AddNew.class));
            finish ();
        }
        else if(isVendor.equals ("YES"))
        {
            startActivity (new Intent (Profile_EditCustomer.this, Bid_ViewMyBids.class));
            finish ();
        }
    }

    //GO TO PLACE BID
    public void GoToPlaceBid(View view)
    {
        // Customer-and-vendor and vendor-only users go to the bid search, as a map when
        // DefaultSearchScreen is "MAP" and as a list otherwise. Customer-only users go to
        // Post_ViewAllPosts, and with neither flag nothing happens.
        SharedPreferences sharedPreferences = getSharedPreferences ("AppData",MODE_PRIVATE);

        isCustomer = sharedPreferences.getString ("IsCustomer","");
        isVendor = sharedPreferences.getString ("IsVendor","");

        if(isCustomer.equals ("YES") && isVendor.equals ("YES"))
        {
            if (sharedPreferences.getString ("DefaultSearchScreen", "LIST").equals ("MAP"))
            {
                startActivity (new Intent (Profile_EditCustomer.this, Bid_SearchBidsLiveMap.class));
            }
            else
            {
                startActivity (new Intent (Profile_EditCustomer.this, Bid_SearchBids.class));
            }

            finish ();
        }
        else if(isCustomer.equals ("YES"))
        {
            startActivity (new Intent (Profile_EditCustomer.this, Post_ViewAllPosts.class));
            finish ();
        }
        else if(isVendor.equals ("YES"))
        {
            if (sharedPreferences.getString ("DefaultSearchScreen", "LIST").equals ("MAP"))
            {
                startActivity (new Intent (Profile_EditCustomer.this, Bid_SearchBidsLiveMap.class));
            }
            else
            {
                startActivity (new Intent (Profile_EditCustomer.this, Bid_SearchBids.class));
            }

            finish ();
        }
    }

    //GO TO MESSAGING
    public void GoToMessaging(View view)
    {
        // Opens the message dashboard and finishes this screen.
        startActivity (new Intent (Profile_EditCustomer.this, Message_Dashboard.class));
        finish ();
    }

    //GO TO SETTINGS
    public void GoToSettings(View view)
    {
        // Opens the settings menu and finishes this screen.
        startActivity (new Intent (Profile_EditCustomer.this, Settings_Menu.class));
        finish ();
    }

    //GO TO ACCOUNT SETTINGS
    public void GoToAccountSettings(View view)
    {
        // Unlike the other navigation methods this one does not finish, so Back returns to this
        // screen with its edits intact.
        startActivity (new Intent (Profile_EditCustomer.this, Message_Account_Settings.class));
    }

    /**
     * Sends company|email setting|SMS setting|primary category id. A reply with status "success"
     * starts UpdateTradeCategoriesAsyncTask with strFilledTradeCats; any other reply ends the save
     * with a toast.
     */
    public class UpgradeToVendorAsyncTask extends AsyncTask<String, Void, String>
    {
        String UpdateVendor_URL = "";
        /**
         * 1 until any exception in doInBackground sets it to 0. onPostExecute reads it on the main
         * thread after doInBackground has returned.
         */
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The endpoint is two string resources joined, read on the main thread before
            // doInBackground runs.
            UpdateVendor_URL = getString (R.string.NEW_SITE_URL) + getString (R.string.NEW_UPDATE_TO_VENDOR_URL);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Indexes follow the execute call in UpdateTrade: user id, company, email setting, SMS
            // setting, category id.
            String strUserID = params[0];
            String companyName = params[1];
            String allowEMail = params[2];
            String allowSMS = params[3];
            String primaryTradeCategory = params[4];
            int responseCode = 0;

            Log.d (TAG, "UserID: " + strUserID);
            Log.d (TAG, "CompanyName: " + companyName);
            Log.d (TAG, "AllowEmail: " + allowEMail);
            Log.d (TAG, "AllowSMS: " + allowSMS);
            Log.d (TAG, "PrimaryTradeCategory: " + primaryTradeCategory);

            try
            {
                URL url = new URL(UpdateVendor_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                // setRequestProperty replaces an earlier value for the same key, so the header
                // sent is the second one, application/json without a charset.
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                // With the arguments from UpdateTrade and a category id of 12, this is "|1|1|12":
                // an empty company, then the two settings and the id. A null id becomes the text
                // "null".
                String userData = companyName+"|"+allowEMail+"|"+allowSMS+"|"+primaryTradeCategory;
                // Rijndael.encryptUser receives the joined string, the user id and this activity,
                // and its result is the only value sent.
                String userDataEncrypted = Rijndael.encryptUser (userData, strUserID, Profile_EditCustomer.this);

                Log.d(TAG,userData);
                Log.d(TAG,userDataEncrypted);

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();

                // The single key userDataEncrypted is what every task in this class sends.
                jsonParam.put("userDataEncrypted", userDataEncrypted);

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                // writeBytes keeps only the low eight bits of each char, so the JSON goes out as
                // one byte per character.
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }
                else
                {
                    Log.d(TAG,httpURLConnection.getResponseMessage ());
                }

                // Removes the first six characters and the last three, the last of which is the
                // newline appended after the final line. A one-line body of 20 characters becomes
                // 21 with the newline and leaves 12. An empty sb makes deleteCharAt throw, which
                // the final catch turns into flag 0.
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                // Each deletion recomputes sb.length(), so three calls remove the last three
                // characters of what is left.
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                Log.d(TAG,sb.toString ().replaceAll("\\\\",""));

                // Utils_Main.sbToCleanString turns the trimmed buffer into the string that
                // onPostExecute parses as JSON.
                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                // Every catch below logs the exception and sets flag to 0, so onPostExecute shows
                // the no-internet message whatever the cause.
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }

            // Reached only after an exception, and always together with flag 0.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // With flag 1, result came from the return in the try block, so it is not null here.
            if (flag == 1)
            {
                //Success
                try
                {
                    // A body that is not a JSON object throws, and the catch below dismisses pd
                    // and shows the failure toast.
                    JSONObject json = new JSONObject(result);
                    String status = "";

                    if(json.has("status")) status = json.getString ("status");

                    // Only a "success" status continues to the category update.
                    pd.dismiss();

                    // Without a success status the chain stops here, and the trade categories are
                    // not saved.
                    if(!status.equals("success"))
                    {
                        Toast.makeText(Profile_EditCustomer.this,"Failed to update account",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //Start process to complete adding trades categories
                    UpdateTradeCategoriesAsyncTask updateTradeCategoriesAsyncTask = new UpdateTradeCategoriesAsyncTask();
                    // The category save gets a new dialog in its own onPreExecute, and the
                    // canceler is built after execute so it receives that dialog.
                    updateTradeCategoriesAsyncTask.execute (strUserID, strFilledTradeCats);
                    taskCanceler = new TaskCanceler(updateTradeCategoriesAsyncTask, false, Profile_EditCustomer.this, null, pd);
                    handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                }
                catch (JSONException e)
                {
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this,"Failed to update account",Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the pipe-joined qualification list. A success reply shows a toast and closes the
     * screen; a failure or any other reply shows the server's reason or a fixed message and stays
     * open.
     */
    public class UpdateQualificationsAsyncTask extends AsyncTask<String, Void, String>
    {
        String UpdateQualifications_URL = "";
        /**
         * Same 1-or-0 exception marker as the other tasks, set only from doInBackground.
         */
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Endpoint from NEW_SITE_URL plus NEW_UPDATE_USER_QUALIFICATIONS_URL, read on the main
            // thread.
            UpdateQualifications_URL = getString (R.string.NEW_SITE_URL)+getString (R.string.NEW_UPDATE_USER_QUALIFICATIONS_URL);

            //Show progress dialog and prevent user from doing anything else
            pd = new ProgressDialog(Profile_EditCustomer.this);
            pd.setMessage(getString(R.string.UpdateProfileAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String strUserID = params[0];
            // params[1] is the list UpdateQualification built, which may be empty.
            String QualificationList = params[1];
            int responseCode = 0;

            try
            {
                URL url = new URL(UpdateQualifications_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();

                // The whole list is passed to Rijndael.encryptUser with the user id and sent as
                // the one JSON value.
                String userDataEncrypted = Rijndael.encryptUser (QualificationList, strUserID, Profile_EditCustomer.this);

                jsonParam.put("userDataEncrypted", userDataEncrypted);

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                // Unlike UpgradeToVendorAsyncTask, a non-200 reply is not logged here; sb simply
                // stays empty.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                // Same six-front, three-back trim as the other tasks, with the same throw on an
                // empty buffer.
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                Log.d (TAG, Utils_Main.sbToCleanString (sb));

                // sbToCleanString runs twice, once for the log and once for the result.
                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                // The four catches differ only in their log label, and all mark the task as
                // failed.
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // flag 0 shows the no-internet message, and any other outcome goes through the status
            // checks.
            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    String status = "";
                    String reason = "";

                    if(json.has("status")) status = json.getString ("status");
                    if(json.has("reason")) reason = json.getString ("reason");

                    // Only the status "success" saves and closes. Fields are read with has()
                    // first, so a missing status or reason becomes an empty string rather than an
                    // exception.
                    if(status.equals("success"))
                    {
                        Toast.makeText(Profile_EditCustomer.this,"Profile was updated!",Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                        // finish() closes the whole screen, so edits on other tabs that were not
                        // saved are dropped.
                        finish();
                    }
                    else if(status.equals("failure"))
                    {
                        // A non-empty reason from the server takes the place of the generic text.
                        pd.dismiss();
                        if(reason.length() > 0) {
                            Toast.makeText(Profile_EditCustomer.this, reason, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Profile_EditCustomer.this, "Error!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        //INVALID
                        pd.dismiss();
                        // Any status other than success or failure is treated as invalid and shows
                        // the reason, or a fixed message when there is none.
                        if(reason.length() > 0) {
                            Toast.makeText(Profile_EditCustomer.this, reason, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Profile_EditCustomer.this, "Failed to update qualifications", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (JSONException e)
                {
                    // Raised when result is not a JSON object; the dialog is still dismissed so
                    // the screen does not stay blocked.
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this, "Failed to update qualifications", Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                // The dialog was created by this task's onPreExecute, so this dismiss closes the
                // task's own dialog.
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Last step of the load chain. It fetches stored qualifications, adds one row per entry, fills
     * it, and then dismisses the shared dialog.
     */
    public class LoadUserQualificationsAsyncTask extends AsyncTask<String, Void, String>
    {
        String LoadUserQualifications_URL = "";
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // No dialog is created here; the task reuses the one LoadProfileAsyncTask stored in
            // pd.
            LoadUserQualifications_URL = getString (R.string.NEW_SITE_URL)+getString (R.string.NEW_GET_USER_QUALIFICATIONS_URL);
        }

        @Override
        protected String doInBackground(String... params)
        {

            // params is ignored; the body uses the field strUserID.
            int responseCode = 0;

            try
            {
                URL url = new URL(LoadUserQualifications_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();
                // Uses the one-argument Rijndael.encrypt on the user id, unlike the save tasks,
                // which call encryptUser with data and id.
                jsonParam.put("userDataEncrypted", Rijndael.encrypt (strUserID));

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                // The trimmed body is returned as it is; only LoadProfileAsyncTask passes its
                // reply through decryptUser.
                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // All outcomes below dismiss pd, which ends the dialog shared by the whole load chain.
            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    String status = "";

                    if(json.has("status")) status = json.getString ("status");

                    // Only "success" fills rows. "invalid" and "failure" have their own toasts,
                    // and any other status just closes the dialog.
                    if(status.equals("success"))
                    {
                        JSONArray jsonArrayQualification = null;
                        // A reply without "results" leaves the array null and adds no rows.
                        if(json.has("results")) jsonArrayQualification = json.getJSONArray("results");

                        if(jsonArrayQualification != null)
                        {
                            // Each entry adds a row and then fills child i. That child is the new
                            // row only while the container started empty.
                            for(int i=0;i<jsonArrayQualification.length ();i++)
                            {
                                // AddQualificationDetails also replaces loadSpinnerValues with
                                // this row's qualification adapter.
                                AddQualificationDetails();

                                JSONObject qualification = jsonArrayQualification.getJSONObject (i);

                                // getString throws for a missing key. The JSONException catch then
                                // dismisses pd, and rows already filled stay.
                                String type = qualification.getString ("type");
                                String issuer = qualification.getString ("issuer");
                                String limit = qualification.getString ("limit");
                                String description = qualification.getString ("description");
                                String expirationDate = qualification.getString ("expirationDate");

                                // These checks only warn: the first limit exceeded shows one
                                // toast, and the row is still filled with the full values.
                                if(description.length () >= 8000)
                                {
                                    Toast.makeText (Profile_EditCustomer.this, "Description is too long!", Toast.LENGTH_SHORT).show ();
                                }
                                else if(type.length () >= 250)
                                {
                                    Toast.makeText (Profile_EditCustomer.this, "Type is too long!", Toast.LENGTH_SHORT).show ();
                                }
                                else if(issuer.length () >= 250)
                                {
                                    Toast.makeText (Profile_EditCustomer.this, "Issuer is too long!", Toast.LENGTH_SHORT).show ();
                                }
                                else if(limit.length () >= 250)
                                {
                                    Toast.makeText (Profile_EditCustomer.this, "Limit is too long!", Toast.LENGTH_SHORT).show ();
                                }
                                else if(expirationDate.length () >= 250)
                                {
                                    Toast.makeText (Profile_EditCustomer.this, "Expiration date is too long!", Toast.LENGTH_SHORT).show ();
                                }

                                //Finds the correct row
                                View row = parentQualificationsLinearLayout.getChildAt(i);
                                // Controls are looked up by id inside the row, so each row's
                                // fields stay separate even though every row uses the same ids.
                                Spinner spinnerType = (Spinner)row.findViewById(R.id.SpinnerType);
                                EditText txtIssuer = (EditText)row.findViewById(R.id.txtIssuer);
                                EditText txtLimit = (EditText)row.findViewById(R.id.txtLimit);
                                EditText txtExpirationDate = (EditText)row.findViewById(R.id.txtExpirationDate);
                                EditText txtDescription = (EditText)row.findViewById(R.id.txtDescription);

                                // A type not in QualificationTypeArrayList gives index -1.
                                spinnerType.setSelection (QualificationTypeArrayList.indexOf (type), true);
                                txtIssuer.setText (issuer);
                                txtLimit.setText (limit);
                                txtExpirationDate.setText (expirationDate);
                                txtDescription.setText (description);
                            }
                        }

                        // Dismissed once, after all rows are filled, whether or not there were
                        // results.
                        pd.dismiss();
                    }
                    else if(status.equals("invalid"))
                    {
                        // "invalid" means the server rejected the user. The rows stay as they are
                        // and the dialog closes.
                        pd.dismiss();
                        Toast.makeText(Profile_EditCustomer.this," Invalid User!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure"))
                    {
                        pd.dismiss();
                        Toast.makeText(Profile_EditCustomer.this," Could not get qualifications!",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //FAILURE
                        pd.dismiss();
                    }
                }
                catch (JSONException e)
                {
                    // Two catches handle malformed JSON and any other runtime error, such as a
                    // missing child row, with the same toast.
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this," Could not get qualifications!",Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
                catch (Exception f)
                {
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this," Could not get qualifications!",Toast.LENGTH_SHORT).show();
                    f.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                // A network or parse failure in doInBackground ends the chain with the shared
                // dialog closed.
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the pipe-joined insurance list. Success shows a toast and closes the screen; a failure
     * shows the server reason or a fallback.
     */
    public class UpdateInsuranceAsyncTask extends AsyncTask<String, Void, String>
    {
        String UpdateInsurance_URL = "";
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Endpoint from NEW_SITE_URL plus NEW_UPDATE_USER_INSURANCE_URL, read on the main
            // thread.
            UpdateInsurance_URL = getString (R.string.NEW_SITE_URL)+getString (R.string.NEW_UPDATE_USER_INSURANCE_URL);

            //Show progress dialog and prevent user from doing anything else
            pd = new ProgressDialog(Profile_EditCustomer.this);
            pd.setMessage(getString(R.string.UpdateProfileAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String strUserID = params[0];
            // params[1] is the four-values-per-row string from UpdateInsurance.
            String InsuranceList = params[1];
            int responseCode = 0;

            try
            {
                URL url = new URL(UpdateInsurance_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                // The list goes to Rijndael.encryptUser with the user id before the connection
                // output is opened.
                String userDataEncrypted = Rijndael.encryptUser (InsuranceList, strUserID, Profile_EditCustomer.this);

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", userDataEncrypted);

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                // A non-200 reply leaves the buffer empty, so the trim below fails and the task
                // reports no internet.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                // Six leading and three trailing characters are dropped, as in every task in this
                // class.
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                // The cleaned string is parsed in onPostExecute on the main thread.
                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // A flag of 0 skips parsing entirely and shows the no-internet text.
            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    String status = "";
                    String reason = "";

                    if(json.has("status")) status = json.getString ("status");
                    if(json.has("reason")) reason = json.getString ("reason");

                    // Success is the only outcome that closes the screen; the other branches leave
                    // the rows for another try.
                    if(status.equals("success"))
                    {
                        Toast.makeText(Profile_EditCustomer.this,"Profile was updated!",Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                        // Closes the screen after dismissing this task's own dialog, so unsaved
                        // edits on other tabs are dropped.
                        finish();
                    }
                    else if(status.equals("failure"))
                    {
                        pd.dismiss();
                        if(reason.length() > 0) {
                            Toast.makeText(Profile_EditCustomer.this, reason, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Profile_EditCustomer.this, "Error!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        //INVALID
                        pd.dismiss();
                        if(reason.length() > 0) {
                            Toast.makeText(Profile_EditCustomer.this, reason, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Profile_EditCustomer.this, "Failed to update insurance", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (JSONException e)
                {
                    // Non-JSON replies land here and show the same insurance failure text as an
                    // invalid reply without a reason.
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this,"Failed to update insurance",Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches stored insurance, adds and fills one row per entry, and then starts
     * LoadUserQualificationsAsyncTask; any other outcome ends the chain here.
     */
    public class LoadUserInsuranceAsyncTask extends AsyncTask<String, Void, String>
    {
        String LoadUserInsurance_URL = "";
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Endpoint from NEW_SITE_URL plus NEW_GET_USER_INSURANCE_URL. No dialog is made; pd is
            // the one shared by the load chain.
            LoadUserInsurance_URL = getString (R.string.NEW_SITE_URL)+getString (R.string.NEW_GET_USER_INSURANCE_URL);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // params is unused; the request is built from the field strUserID.
            int responseCode = 0;

            try
            {
                URL url = new URL(LoadUserInsurance_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();
                // The one-argument encrypt of the user id is the whole request value, as in the
                // other load tasks.
                jsonParam.put("userDataEncrypted", Rijndael.encrypt (strUserID));

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                // Only a 200 reply is read; any other code leads to flag 0 through the failed
                // trim.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                // Returns the cleaned body; the parse and the row filling happen on the main
                // thread in onPostExecute.
                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    String status = "";

                    if(json.has("status")) status = json.getString ("status");

                    // Only "success" fills rows and moves on to qualifications; every other
                    // outcome dismisses pd and stops.
                    if(status.equals("success"))
                    {
                        JSONArray jsonArrayInsurance = null;
                        // A missing "results" key leaves the array null, so no rows are added but
                        // the chain still continues.
                        if(json.has("results")) jsonArrayInsurance = json.getJSONArray("results");
                        String provider;
                        String plan;
                        String groupName;
                        String groupNumber;

                        if(jsonArrayInsurance != null)
                        {
                            // Child i is filled right after its row is added, which matches only
                            // when the insurance container started empty.
                            for(int i=0;i<jsonArrayInsurance.length ();i++)
                            {
                                // Adds a blank row at the end, which the lookups below then fill.
                                AddInsuranceDetails();

                                JSONObject insurance = jsonArrayInsurance.getJSONObject (i);

                                // Each of the four keys must be present; a missing one throws and
                                // is handled by the catch, which stops the chain.
                                provider = insurance.getString ("provider");
                                plan = insurance.getString ("plan");
                                groupName = insurance.getString ("groupName");
                                groupNumber = insurance.getString ("groupNumber");

                                //Finds the correct row
                                View row = parentInsuranceLinearLayout.getChildAt(i);
                                // Fields are found by id inside the row, so each row's controls
                                // are separate.
                                EditText txtProviderName = (EditText)row.findViewById(R.id.txtProviderName);
                                EditText txtPlan = (EditText)row.findViewById(R.id.txtPlan);
                                EditText txtGroupName = (EditText)row.findViewById(R.id.txtGroupName);
                                EditText txtGroupNumber = (EditText)row.findViewById(R.id.txtGroupNumber);

                                txtProviderName.setText (provider);
                                txtPlan.setText (plan);
                                txtGroupName.setText (groupName);
                                txtGroupNumber.setText (groupNumber);
                            }
                        }

                        //Pull User Qualifications
                        LoadUserQualificationsAsyncTask loadUserQualificationsAsyncTask = new LoadUserQualificationsAsyncTask();
                        // The canceler is posted before execute. That makes no difference here,
                        // because this task creates no dialog and pd stays the shared one.
                        taskCanceler = new TaskCanceler(loadUserQualificationsAsyncTask, false, Profile_EditCustomer.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        // The next task reads strUserID itself, so the argument only satisfies
                        // execute.
                        loadUserQualificationsAsyncTask.execute (strUserID);
                    }
                    else if(status.equals("invalid"))
                    {
                        // "invalid" stops the chain with its own toast, and qualifications are not
                        // loaded.
                        pd.dismiss();
                        Toast.makeText(Profile_EditCustomer.this," Invalid User!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure"))
                    {
                        pd.dismiss();
                        Toast.makeText(Profile_EditCustomer.this," Could not get insurance!",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //FAILURE
                        pd.dismiss();
                    }
                }
                catch (JSONException e)
                {
                    // JSON or other runtime errors stop the chain before qualifications load.
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this," Could not get insurance!",Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
                catch (Exception f)
                {
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this," Could not get insurance!",Toast.LENGTH_SHORT).show();
                    f.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                // A network failure in this task stops the chain and shows the no-internet text.
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves the pipe-joined trade list. On success it marks the user as a vendor locally when the
     * list is not empty, and closes the activity.
     */
    public class UpdateTradeCategoriesAsyncTask extends AsyncTask<String, Void, String>
    {
        /**
         * Endpoint string filled in onPreExecute, which runs on the main thread before
         * doInBackground reads it.
         */
        String UpdateTradeCategories_URL = "";
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Endpoint from NEW_SITE_URL plus NEW_UPDATE_TRADE_CATEGORIES.
            UpdateTradeCategories_URL = getString (R.string.NEW_SITE_URL)+getString (R.string.NEW_UPDATE_TRADE_CATEGORIES);

            //Show progress dialog and prevent user from doing anything else
            pd = new ProgressDialog(Profile_EditCustomer.this);
            // Replaces pd, so after the vendor upgrade the earlier dialog is no longer held here
            // and this new one is dismissed in onPostExecute.
            pd.setMessage(getString(R.string.UpdateProfileAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String strUserID = params[0];
            // Either the list from UpdateTrade or strFilledTradeCats passed on by the upgrade
            // task, both of which are the same string.
            String TradeCategoryList = params[1];
            int responseCode = 0;

            try
            {
                URL url = new URL(UpdateTradeCategories_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                // The trade list, possibly empty, goes to Rijndael.encryptUser together with the
                // user id.
                String userDataEncrypted = Rijndael.encryptUser (TradeCategoryList, strUserID, Profile_EditCustomer.this);

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", userDataEncrypted);

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                // Reads the body only on 200, and anything else fails in the trim and reports no
                // internet.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                // The trim removes six characters from the start and three from the end, the same
                // as in every other task here.
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            // Only the catches reach this line, and each has already set flag to 0.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // The outcome depends on flag first, then on the parsed status.
            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    String status = "";
                    String reason = "";

                    if(json.has("status")) status = json.getString ("status");
                    if(json.has("reason")) reason = json.getString ("reason");

                    if(status.equals("success"))
                    {
                        // A success for a non-empty list writes IsVendor "YES". The
                        // isVendor field is not updated, because the activity finishes right
                        // after.
                        if (strFilledTradeCats.length () > 0)
                        {
                            SharedPreferences sharedPreferences = getSharedPreferences ("AppData",MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit ();
                            editor.putString ("IsVendor","YES");
                            editor.commit ();
                        }

                        // Even on success, a non-empty reason from the server is shown instead of
                        // the generic message.
                        if(reason.length() > 0) {
                            Toast.makeText(Profile_EditCustomer.this, reason, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Profile_EditCustomer.this, "Profile was updated!", Toast.LENGTH_SHORT).show();
                        }

                        // Closes this task's dialog and the screen.
                        pd.dismiss();
                        finish();
                    }
                    else if(status.equals("failure"))
                    {
                        // The fallback text comes from the string resource
                        // ProfileEditFailedToUpdateTradeCategories, while the invalid branch uses
                        // a fixed text.
                        pd.dismiss();
                        if(reason.length() > 0) {
                            Toast.makeText(Profile_EditCustomer.this, reason, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Profile_EditCustomer.this, getString(R.string.ProfileEditFailedToUpdateTradeCategories), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        //INVALID
                        pd.dismiss();
                        if(reason.length() > 0) {
                            Toast.makeText(Profile_EditCustomer.this, reason, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Profile_EditCustomer.this, "Failed to update trade categories", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A reply that is not JSON shows the same message as an invalid status without
                    // a reason.
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this, "Failed to update trade categories", Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the user's stored trades, adds one row per entry with its category and licence, and
     * then starts LoadUserInsuranceAsyncTask.
     */
    public class LoadUserTradeCategoriesAsyncTask extends AsyncTask<String, Void, String>
    {
        String LoadUserCategories_URL = "";
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Endpoint from NEW_SITE_URL plus NEW_GET_USER_TRADE_CATEGORIES_URL. No dialog is
            // made; pd stays the shared load dialog.
            LoadUserCategories_URL = getString(R.string.NEW_SITE_URL)+getString(R.string.NEW_GET_USER_TRADE_CATEGORIES_URL);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // params is unused; the user id comes from the field.
            int responseCode = 0;

            try
            {
                URL url = new URL(LoadUserCategories_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();
                // Sends only the result of the one-argument encrypt on strUserID.
                jsonParam.put("userDataEncrypted", Rijndael.encrypt (strUserID));

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                // The cleaned body is parsed on the main thread, where the rows are built.
                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    String status = "";

                    if(json.has("status")) status = json.getString ("status");

                    // Only "success" fills rows and continues to insurance; any other status ends
                    // the chain with the dialog closed.
                    if(status.equals("success"))
                    {
                        JSONArray jsonArrayTrades = null;
                        // Without "results" the array stays null, no rows are added, and the
                        // insurance load still starts.
                        if(json.has("results")) jsonArrayTrades = json.getJSONArray("results");
                        String license;
                        String category;

                        if(jsonArrayTrades != null)
                        {
                            // Child i is taken to be the row just added, which holds only when the
                            // trade container started empty.
                            for(int i=0;i<jsonArrayTrades.length ();i++)
                            {
                                // AddTradeDetails builds the row's adapter over CategoryArrayList,
                                // filled shortly before by LoadTradeCategoriesAsyncTask.
                                AddTradeDetails();

                                JSONObject cat = jsonArrayTrades.getJSONObject (i);

                                // Both keys must exist; a missing one throws and the catch stops
                                // the chain.
                                license = cat.getString ("license");
                                category = cat.getString ("category");

                                //Finds the correct row
                                View row = parentLinearLayout.getChildAt(i);
                                // Controls are looked up in this row only, so each licence goes
                                // with its own category.
                                Spinner spinnerTradeType = (Spinner)row.findViewById(R.id.SpinnerTradeType);
                                EditText txtLicense = (EditText)row.findViewById(R.id.txtLicense);

                                // getPosition returns -1 for a category name that is not in the
                                // list.
                                spinnerTradeType.setSelection (loadSpinnerValues.getPosition (category));
                                txtLicense.setText (license);
                            }
                        }

                        //Pull user Insurance
                        LoadUserInsuranceAsyncTask loadUserInsuranceAsyncTask = new LoadUserInsuranceAsyncTask();
                        // The canceler is posted before execute, and since the next task makes no
                        // dialog, pd is still the shared one either way.
                        taskCanceler = new TaskCanceler(loadUserInsuranceAsyncTask, false, Profile_EditCustomer.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        // LoadUserInsuranceAsyncTask ignores this argument and reads strUserID
                        // itself.
                        loadUserInsuranceAsyncTask.execute (strUserID);
                    }
                    else if(status.equals("invalid"))
                    {
                        // An invalid user stops the chain before insurance and qualifications
                        // load.
                        pd.dismiss();
                        Toast.makeText(Profile_EditCustomer.this," Invalid User!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure"))
                    {
                        pd.dismiss();
                        Toast.makeText(Profile_EditCustomer.this," Could not get trade categories!",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //FAILURE
                        pd.dismiss();
                    }
                }
                catch (JSONException e)
                {
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this," Could not get trade categories!",Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
                catch (Exception f)
                {
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this," Could not get trade categories!",Toast.LENGTH_SHORT).show();
                    f.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches every trade category, caches them in preferences, applies the intent prompts, and
     * then either ends the load or starts LoadUserTradeCategoriesAsyncTask.
     */
    public class LoadTradeCategoriesAsyncTask extends AsyncTask<String, Void, String>
    {
        String LoadCategories_URL = "";
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Endpoint from NEW_SITE_URL plus NEW_GET_TRADE_CATEGORIES_URL. No dialog is made; the
            // load chain's pd is used.
            LoadCategories_URL = getString (R.string.NEW_SITE_URL)+getString (R.string.NEW_GET_TRADE_CATEGORIES_URL);
        }

        @Override
        protected String doInBackground(String... params)
        {
            int responseCode = 0;

            try
            {
                URL url = new URL(LoadCategories_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();
                // The value is an empty string; this request carries no user data.
                jsonParam.put("userDataEncrypted", "");

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                // The cleaned body is expected to be a JSON object whose keys are category ids.
                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    String status = "";
                    String reason = "";

                    if(json.has("status")) status = json.getString ("status");
                    if(json.has("reason")) reason = json.getString ("reason");

                    // Only "success" rebuilds the category lists; other statuses close the dialog
                    // and end the chain.
                    if(status.equals("success"))
                    {
                        String categoryID;
                        Iterator<String> iter = json.keys();

                        // New collections replace the old ones. Adapters built before this point
                        // keep the previous list, and rows added afterwards see the new one.
                        CategoryArrayList = new ArrayList<String>();
                        CategoryHashMap = new HashMap<String, String>();

                        //Every key except "status" is a category id mapped to its name
                        while (iter.hasNext())
                        {
                            // Every key is taken in the order keys() returns it, which sets the
                            // order of the spinner.
                            categoryID = iter.next();
                            if(!categoryID.equals("status"))
                            {
                                // Each id's value is read as a string and stored both in the list
                                // and in the id-to-name map.
                                String cat = json.getString (categoryID);
                                CategoryArrayList.add(cat);
                                CategoryHashMap.put(categoryID,cat);
                            }
                        }

                        // Gson writes the list as a JSON array and the map as a JSON object, and
                        // these strings are what the preferences store.
                        Gson gson = new Gson();
                        String cat, catHash;
                        cat = gson.toJson(CategoryArrayList);
                        catHash = gson.toJson(CategoryHashMap);

                        // The load date is stored as dd-MMM-yyyy text, so its month part depends
                        // on the default locale.
                        Calendar c = Calendar.getInstance ();
                        SimpleDateFormat df = new SimpleDateFormat ("dd-MMM-yyyy");
                        String formattedDate = df.format (c.getTime ());

                        SharedPreferences sharedPreferences = getSharedPreferences ("AppData",MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit ();

                        //Cache trade categories with the date they were loaded
                        editor.putString ("LastLoadedTradeCat", formattedDate);
                        // commit() writes all three keys together, synchronously on the main
                        // thread.
                        editor.putString ("CategoryArrayList", cat);
                        editor.putString ("CategoryHashMap", catHash);
                        editor.commit ();

                        //Bring to trades tab
                        if(addTradeCat.trim().length() > 0)
                        {
                            // Index 1 is the second tab, the trade categories, which exists for
                            // every user.
                            tabHost.setCurrentTab(1);
                            Toast.makeText (Profile_EditCustomer.this,"Add the following trade category to show up in find fixers: " + addTradeCat,Toast.LENGTH_LONG).show();
                        }

                        // For a customer who is not a vendor the chain ends here, since such a
                        // user has no stored trades, insurance or qualifications tabs to fill.
                        if(isCustomer.equals("YES") && !isVendor.equals ("YES"))
                        {
                            pd.dismiss();
                            // becomeFixer comes from the intent extra and only matters in this
                            // customer-only branch.
                            if (becomeFixer)
                            {
                                tabHost.setCurrentTab(1);
                                Toast.makeText (Profile_EditCustomer.this,"Add a trade a category to become a fixer!",Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // Everyone else goes on to the user's own trades; the canceler is
                            // posted before execute and gets the shared pd.
                            LoadUserTradeCategoriesAsyncTask loadUserTradeCategoriesAsyncTask = new LoadUserTradeCategoriesAsyncTask();
                            taskCanceler = new TaskCanceler(loadUserTradeCategoriesAsyncTask, false, Profile_EditCustomer.this, null, pd);
                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                            loadUserTradeCategoriesAsyncTask.execute (strUserID);
                        }
                    }
                    else if(status.equals("invalid"))
                    {
                        pd.dismiss();
                        Toast.makeText(Profile_EditCustomer.this," Invalid User!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure"))
                    {
                        pd.dismiss();
                        // "noaccess" gets a specific message; any other failure reason shows the
                        // generic one.
                        if(reason.equals("noaccess")) {
                            Toast.makeText(Profile_EditCustomer.this, "You can not access this data!", Toast.LENGTH_SHORT).show ();
                        }
                        else {
                            Toast.makeText(Profile_EditCustomer.this, "Can not load trade categories!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        //FAILURE
                        pd.dismiss();
                    }
                }
                catch (JSONException e)
                {
                    // JSON errors and other runtime errors both end the chain with the same
                    // message.
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this,"Can not load trade categories!",Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
                catch (Exception f)
                {
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this,"Can not load trade categories!",Toast.LENGTH_SHORT).show();
                    f.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First task of the load chain. It shows the dialog the whole chain shares, fills the profile
     * fields, stores the home location, and then starts LoadTradeCategoriesAsyncTask.
     */
    public class LoadProfileAsyncTask extends AsyncTask<String, Void, String>
    {
        String LoadProfile_URL = "";
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Endpoint from NEW_SITE_URL plus NEW_PROFILE_LOAD_URL.
            LoadProfile_URL = getString (R.string.NEW_SITE_URL)+getString (R.string.NEW_PROFILE_LOAD_URL);

            //Show progress dialog and prevent user from doing anything else
            pd = new ProgressDialog(Profile_EditCustomer.this);
            // This dialog stays open through every load task after this one, until one of them
            // dismisses it.
            pd.setMessage(getString(R.string.LoadProfileAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Unlike the later load tasks, this one uses params[0], the strUserID passed by
            // onCreate.
            String strUserID = params[0];

            int responseCode = 0;
            // Declared outside the try so the finally block can close the reader and disconnect
            // after a return or an exception.
            HttpURLConnection httpURLConnection = null;
            BufferedReader br = null;

            try
            {
                URL url = new URL(LoadProfile_URL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                // The one-argument encrypt of the user id is the whole request value.
                String userDataEncrypted = Rijndael.encrypt (strUserID);

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", userDataEncrypted);

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                // Only a 200 reply is read; anything else leaves the buffer empty, and the trim
                // below then throws.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                // Same six-front, three-back trim as the other tasks, applied before the body is
                // passed to decryptUser.
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                // Rijndael.decryptUser's result has every backslash removed, so an escaped slash
                // written as a backslash followed by / becomes a plain /.
                return Rijndael.decryptUser (sb.toString (), Profile_EditCustomer.this).replaceAll("\\\\","");

            }
            catch (MalformedURLException e)
            {
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            finally
            {
                // Closing the reader again after the close above has no further effect on a
                // BufferedReader.
                if (br != null)
                {
                    try
                    {
                        br.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // The finally block runs after the return value is computed and before it reaches
                // onPostExecute.
                if (httpURLConnection != null)
                {
                    httpURLConnection.disconnect();
                }
            }
            // Reached only after an exception, and always together with flag 0.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // flag 0 shows the no-internet text and leaves the form empty.
            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    String status = "";
                    String reason = "";
                    String email = "";
                    String phone = "";
                    String phone2 = "";
                    String addressOne = "";
                    String addressTwo = "";
                    String addressCity = "";
                    String addressState = "";
                    String addressZIP = "";
                    String username="";
                    String lat ="";
                    String lon ="";
                    String company ="";
                    String firstname ="";
                    String lastname ="";
                    float ratingValue = 0;

                    // Each value is read only if its key exists, so a missing field fills the form
                    // with an empty string.
                    if(json.has("status")) status = json.getString ("status");
                    if(json.has("reason")) reason = json.getString ("reason");

                    // Only "success" fills the form and continues the chain; "invalid", "failure"
                    // and any other status dismiss pd and stop.
                    if(status.equals("success"))
                    {
                        if(json.has("firstname")) firstname = json.getString("firstname");
                        if(json.has("lastname")) lastname = json.getString("lastname");

                        //Combine name
                        String compiledName = firstname + " " + lastname;
                        // First and last name are joined with a space and trimmed, so a first name
                        // "Jo" with no last name shows as "Jo".
                        compiledName = compiledName.trim();

                        // The form shows one name field, and UpdateProfile splits it again into
                        // first and last name.
                        txtCustName.setText (compiledName);

                        if(json.has("email")) email = json.getString ("email");
                        txtCustEmail.setText (email);
                        // Both the editable and the read-only email get the value, whichever of
                        // them is visible.
                        txtCustEmailViewOnly.setText (email);

                        if(json.has("phone")) phone = json.getString ("phone");
                        // Setting the text passes it through the mask listener attached in
                        // onCreate.
                        txtCustMobile.setText (phone);

                        if(json.has("phone2")) phone2 = json.getString ("phone2");
                        txtCustPhone2.setText (phone2);

                        if(json.has("streetAddress")) addressOne = json.getString ("streetAddress");
                        txtCustAddressLine1.setText (addressOne);

                        if(json.has("streetAddress2")) addressTwo = json.getString ("streetAddress2");
                        txtCustAddressLine2.setText (addressTwo);

                        if(json.has("addressCity")) addressCity = json.getString ("addressCity");
                        txtCustCity.setText (addressCity);

                        if(json.has("addressState")) addressState = json.getString ("addressState");
                        txtCustState.setText (addressState);

                        if(json.has("addressZIP")) addressZIP = json.getString ("addressZIP");
                        txtCustZIP.setText (addressZIP);

                        if(json.has("username")) username = json.getString ("username");
                        txtUserName.setText (username);
                        txtUsernameViewOnly.setText (username);

                        // Missing coordinates default to "0" and are stored under homeOfficeLat_
                        // and homeOfficeLon_ plus the user id.
                        if(json.has("lat")) lat = json.getString ("lat"); else lat = "0";
                        if(json.has("lon")) lon = json.getString ("lon"); else lon = "0";

                        if(json.has("company")) company = json.getString ("company"); else company = "";
                        txtCompanyName.setText (company);

                        // The stars show half the server's value, so a rating of 7 becomes 3.5.
                        if(json.has("rating")) ratingValue = (float)json.getDouble("rating"); else ratingValue = 0;
                        rating.setRating(ratingValue/2);

                        SharedPreferences sharedPreferences = getSharedPreferences ("AppData",MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit ();

                        // The key suffix is re-read from preferences with default "", whereas
                        // strUserID falls back to "N/A".
                        String userID = sharedPreferences.getString ("UserID","");

                        editor.putString("homeOfficeLat_"+userID, lat);
                        editor.putString("homeOfficeLon_"+userID, lon);

                        editor.commit ();

                        //LOAD TRADE CATEGORIES AFTER
                        LoadTradeCategoriesAsyncTask loadTradeCategoriesAsyncTask = new LoadTradeCategoriesAsyncTask();
                        // The canceler is posted before execute; the next task makes no dialog, so
                        // it gets this task's dialog.
                        taskCanceler = new TaskCanceler(loadTradeCategoriesAsyncTask, false, Profile_EditCustomer.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        // LoadTradeCategoriesAsyncTask ignores its parameters, so the empty string
                        // only satisfies execute.
                        loadTradeCategoriesAsyncTask.execute ("");
                    }
                    else if(status.equals("invalid"))
                    {
                        // "invalid" stops the chain with the form left empty.
                        pd.dismiss();
                        Toast.makeText(Profile_EditCustomer.this," Invalid User!",Toast.LENGTH_SHORT).show();
                    }
                    else if(status.equals("failure"))
                    {
                        pd.dismiss();
                        // "noaccess" gets its own message; every other failure reason shows the
                        // generic error.
                        if(reason.equals("noaccess")) {
                            Toast.makeText(Profile_EditCustomer.this, "You are not allowed to get this data!", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(Profile_EditCustomer.this, " Error getting profile data!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        //FAILURE
                        pd.dismiss();
                    }
                }
                catch (JSONException e)
                {
                    // A body that is not a JSON object, including a failed decryptUser result,
                    // shows the profile error and stops the chain.
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this, " Error getting profile data!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
                catch (Exception f)
                {
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this, " Error getting profile data!", Toast.LENGTH_SHORT).show();
                    f.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the edited profile as one pipe-joined string with a computed isFullUser flag. On
     * success it stores the returned contact details and either saves the company name for vendors
     * or closes the screen.
     */
    public class UpdateProfileAsyncTask extends AsyncTask<String, Void, String>
    {
        String UpdateProfile_URL = "";
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Endpoint from NEW_SITE_URL plus NEW_PROFILE_UPDATE_URL.
            UpdateProfile_URL = getString (R.string.NEW_SITE_URL)+getString (R.string.NEW_PROFILE_UPDATE_URL);

            //Show progress dialog and prevent user from doing anything else
            pd = new ProgressDialog(Profile_EditCustomer.this);
            pd.setMessage (getString(R.string.UpdateProfileAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Every parameter passes through the validator's cleanString with true before it is
            // used.
            Utils_DbValidation utilsDbValidation = new Utils_DbValidation();
            // Index order follows the execute call in UpdateProfile: id, username, name, phone,
            // address lines, city, state, ZIP, second phone, email.
            String strUserID = utilsDbValidation.cleanString(params[0], true);
            String username = utilsDbValidation.cleanString(params[1], true);
            String name = utilsDbValidation.cleanString(params[2], true);
            String phone = utilsDbValidation.cleanString(params[3], true);
            String address1 = utilsDbValidation.cleanString(params[4], true);
            String address2 = utilsDbValidation.cleanString(params[5], true);
            String city = utilsDbValidation.cleanString(params[6], true);
            String state = utilsDbValidation.cleanString(params[7], true);
            String zip = utilsDbValidation.cleanString(params[8], true);
            String homeworkPhone = utilsDbValidation.cleanString(params[9], true);
            String email = utilsDbValidation.cleanString(params[10], true);
            int responseCode = 0;

            //Title case some data
            address1 = Utils_Main.upperCaseWords(address1);
            // Both address lines and the city go through Utils_Main.upperCaseWords; state and ZIP
            // are sent as cleaned.
            address2 = Utils_Main.upperCaseWords(address2);
            city = Utils_Main.upperCaseWords(city);

            try
            {
                URL url = new URL(UpdateProfile_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                // The payload below is built after connect(); connect() does not send a body.
                httpURLConnection.connect();

                // The name is split again here, so the server gets first and last name as separate
                // values.
                String firstName = utilsDbValidation.getFirstName(name);
                String lastName = utilsDbValidation.getLastName(name);
                String isFullUser = "0";
                // isFullUser is "1" only when all nine fields are non-blank after trimming; the
                // second address line and the second phone are optional.
                if(username.trim().length() > 0 && firstName.trim().length() > 0 &&
                        lastName.trim().length() > 0 && email.trim().length() > 0 &&
                        phone.trim().length() > 0 && address1.trim().length() > 0 &&
                        city.trim().length() > 0 && state.trim().length() > 0 &&
                        zip.trim().length() > 0)
                {
                    isFullUser = "1";
                }

                // Twelve values in a fixed order that the server must split the same way:
                // username, first, last, email, phone, second phone, address 1, address 2, city,
                // state, ZIP, flag.
                String userData = username+"|"+firstName+"|"+lastName+"|"+email+"|"+
                        phone+"|"+homeworkPhone+"|"+address1+"|"+address2+"|"+
                        city+"|"+state+"|"+zip+"|"+isFullUser;

                // Rijndael.encryptUser receives the joined string, the id and this activity, and
                // its result is the only value sent.
                String userDataEncrypted = Rijndael.encryptUser (userData, strUserID, Profile_EditCustomer.this);

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", userDataEncrypted);

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                // A non-200 reply leaves the buffer empty, and the trim then marks the task as
                // failed.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                // The cleaned string becomes result for onPostExecute.
                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            // Reached only after an exception, and always together with flag 0.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // flag 0 means doInBackground hit an exception and returned null, so result is never
            // parsed in that case.
            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    // A reply without "status" throws here. That goes to the JSONException catch,
                    // which dismisses pd and shows the failure toast.
                    String status = json.getString ("status");

                    // Only "success" saves anything locally; the other two branches only close the
                    // dialog.
                    if(status.equals("success"))
                    {
                        //Save MyHome with lat/lon in SharedPreferences
                        String lat ="";
                        String lon ="";
                        String fullName ="";
                        String emailAddress ="";
                        String homeNumber="";
                        String shareLat;
                        String shareLon;

                        // Missing coordinates become "0" here but are stored only when both keys
                        // exist.
                        if(json.has("lat")) lat = json.getString ("lat"); else lat = "0";
                        if(json.has("lon")) lon = json.getString ("lon"); else lon = "0";

                        //Set preferences for location sharing
                        shareLat = lat;
                        shareLon = lon;

                        // The reply's firstName and lastName are trimmed and joined with a space,
                        // so a reply with only a last name gives " Last", trimmed below to "Last".
                        if(json.has("firstName")) fullName = json.getString ("firstName").trim(); else fullName = "";
                        if(json.has("lastName")) fullName += " " + json.getString ("lastName").trim(); else fullName += "";
                        if(json.has("emailAddress")) emailAddress = json.getString ("emailAddress").trim(); else emailAddress = "";

                        if(json.has("phoneNumber")) homeNumber = json.getString ("phoneNumber").trim(); else homeNumber = "";

                        fullName = fullName.trim();

                        // Nothing is stored unless the reply has both lat and lon, in which case
                        // the name, email, phone and address line are stored too, all under keys
                        // ending in the user id.
                        if(json.has("lat") && json.has("lon"))
                        {
                            SharedPreferences sharedPreferences = getSharedPreferences ("AppData", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit ();

                            // Key suffix from the UserID preference with default "", matching
                            // LoadProfileAsyncTask.
                            String userID = sharedPreferences.getString ("UserID", "");

                            editor.putString ("homeOfficeLat_" + userID, shareLat);
                            editor.putString ("homeOfficeLon_" + userID, shareLon);

                            editor.putString("fullName_"+userID, fullName);
                            editor.putString("emailAddress_"+userID, emailAddress);
                            editor.putString("phoneNumber_"+userID, homeNumber);
                            // The first address line is taken from the form, untrimmed and not
                            // title-cased, rather than from the reply.
                            editor.putString("addressLineOne_"+userID, txtCustAddressLine1.getText ().toString ());

                            editor.commit ();
                        }

                        //If vendor then update Company Name
                        if(isVendor.equals("YES"))
                        {
                            // For vendors the dialog stays open: UpdateCompanyNameAsyncTask
                            // creates none, gets this task's pd, and dismisses it and closes the
                            // screen when it finishes.
                            UpdateCompanyNameAsyncTask updateCompanyNameAsyncTask = new UpdateCompanyNameAsyncTask();
                            taskCanceler = new TaskCanceler(updateCompanyNameAsyncTask, false, Profile_EditCustomer.this, null, pd);
                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                            updateCompanyNameAsyncTask.execute (strUserID, txtCompanyName.getText().toString());
                        }
                        else
                        {
                            // A non-vendor's save ends here: the toast is shown, the dialog closed
                            // and the screen finished.
                            Toast.makeText(Profile_EditCustomer.this,"Profile Updated!",Toast.LENGTH_SHORT).show();
                            pd.dismiss();
                            finish();
                        }
                    }
                    else if(status.equals("failure"))
                    {
                        // Only the status "failure" shows the failure toast. Any other
                        // non-success status just dismisses pd.
                        pd.dismiss();
                        Toast.makeText(Profile_EditCustomer.this,"Profile Updated Failed!",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //FAILURE
                        pd.dismiss();
                    }
                }
                catch (JSONException e)
                {
                    // Logged with the label "CATCH" before the dialog is closed.
                    Log.d(TAG,"CATCH",e);
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this,"Profile Updated Failed!",Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts only the company name for a vendor after a successful profile update, then closes the
     * screen whether or not the server accepted it.
     */
    public class UpdateCompanyNameAsyncTask extends AsyncTask<String, Void, String>
    {
        String UpdateCompanyName_URL = "";
        /**
         * 1 unless doInBackground catches an exception.
         */
        int flag = 1;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Endpoint from NEW_SITE_URL plus NEW_UPDATE_COMPANY_NAME_URL. No dialog is created;
            // pd is still UpdateProfileAsyncTask's.
            UpdateCompanyName_URL = getString (R.string.NEW_SITE_URL)+getString (R.string.NEW_UPDATE_COMPANY_NAME_URL);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // params follow the call in UpdateProfileAsyncTask: id, then the company field's text,
            // which may be empty.
            String strUserID = params[0];
            String companyName = params[1];
            int responseCode = 0;

            try
            {
                URL url = new URL(UpdateCompanyName_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                httpURLConnection.connect();

                // The company name goes to Rijndael.encryptUser with the id, and its result is the
                // only value sent.
                String userDataEncrypted = Rijndael.encryptUser (companyName, strUserID, Profile_EditCustomer.this);

                //Create the params to send as json
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", userDataEncrypted);

                //Send the server the params
                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder ();
                // Check the connection status.
                responseCode = httpURLConnection.getResponseCode ();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader (httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = br.readLine ()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();
                }

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);

                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);
                sb.deleteCharAt (sb.length ()-1);

                // The cleaned body is parsed in onPostExecute.
                return Utils_Main.sbToCleanString (sb);

            }
            catch (MalformedURLException e)
            {
                Log.d(TAG,"CATCH 1",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d(TAG,"CATCH 2",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Log.d(TAG,"CATCH 3",e);
                flag = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.d(TAG,"CATCH 4",e);
                flag = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (flag == 1)
            {
                //Success
                try
                {
                    //FIND OUT IF IS INVALID, FAILURE, OR SUCCESS
                    JSONObject json = new JSONObject(result);
                    String status = "";

                    if(json.has("status")) status = json.getString ("status");

                    // Success and every other status both close the dialog and the screen; only
                    // the toast text differs.
                    if(status.equals("success"))
                    {
                        Toast.makeText(Profile_EditCustomer.this,"Profile Updated!",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //FAILURE
                        Toast.makeText(Profile_EditCustomer.this,"Error Updating Profile!",Toast.LENGTH_SHORT).show();
                    }

                    // The profile itself was already saved by UpdateProfileAsyncTask, so the
                    // screen closes even when the company name failed.
                    pd.dismiss();
                    finish();
                }
                catch (JSONException e)
                {
                    // A reply that is not JSON closes the dialog but keeps the screen open.
                    pd.dismiss();
                    Toast.makeText(Profile_EditCustomer.this,"Failed to update profile",Toast.LENGTH_SHORT).show();
                    e.printStackTrace ();
                }
            }
            else if (flag == 0)
            {
                //Fail
                pd.dismiss();
                // A network failure keeps the screen open with the no-internet message, although
                // the profile was saved.
                Toast.makeText(Profile_EditCustomer.this,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Shows a swipe-refreshable list of job posts near the user's location, narrowed by typed text or
 * by criteria that the advanced search screen saves in the AppData shared preferences. onCreate
 * reads those criteria, the admin extras and any saved link data. It then starts a full-user check
 * that can chain into a profile load for home office coordinates, and may start a lookup that
 * opens a linked post. onResume then looks for a location, trying the fused client first and
 * LocationManager second; onLocationChanged geocodes it and starts GetPostsAsyncTask. That task
 * posts a pipe-joined, encrypted query, and its onPostExecute turns the JSON array into Post_Class
 * rows in albumList, which initViews replaces with a fresh list and adapter before each search.
 * The search, full-user and post-link tasks are each paired with a TaskCanceler on the shared
 * handler, and unseen-message counts arrive through EventBus only between onStart and onStop.
 */
package com.example.tthomas.profix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bid_SearchBids extends AppCompatActivity implements LocationListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Sentinel used as the default for missing preferences. setMessagesNotification, OpenMap and
     * CheckIfFullUserAsyncTask treat it like an empty value.
     */
    public static final String DEFAULT1 = "N/A";

    SegmentedGroup segmentedControl;
    RadioButton segmentedTabList;
    RadioButton segmentedTabMap;

    private RecyclerView recyclerView;
    private Bid_Adapter adapter;
    private List<Post_Class> albumList;
    EditText txtLocation;
    Geocoder geocoder;
    List<Address> addresses;
    TextView txtGPSLocation;
    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    ImageButton imgGearSearch;
    ImageButton imgMapIcon;
    SwipeRefreshLayout swipeLayout;
    LocationManager locationManager;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The admin-search values come from intent extras in onCreate and are passed on unchanged to
     * the map, the advanced search screen and the list adapter. For a normal search they keep
     * these defaults.
     */
    Boolean searchAsAdmin = false;
    int adminSearchTradeCatCode = 0;
    String adminSearchTradeCatDesc = "";
    String searchAsAdminForUserID = "";
    String adminSearchCompanyName = "";
    /**
     * Link data read from preferences in onCreate. conditionallyGoToBid clears the preferences but
     * empties only savedPostID in memory, so linkGoTo and linkStatus still hold their values when
     * GetPostIDFromPostGUIDAsyncTask picks which screen to open.
     */
    String savedPostID = "";
    String linkGoTo = "";
    String linkStatus = "";
    String isVendor = "";
    String isCustomer = "";
    /**
     * Maps trade category codes, held as text, to display names. Here it only names the category
     * in the no-posts toast, and it is never null after onCreate.
     */
    HashMap<String,String> categoryMap = new HashMap<String, String>();
    /**
     * True when the SocialAuth preference was YES at creation. It suppresses the tutorial and
     * turns the toast after an invalidKey response into Accounts linked instead of a
     * session-expired message.
     */
    Boolean fromSocialAuth = false;

    /**
     * Set in onCreate before the global layout listener that calls it is added, so the first
     * layout pass already finds it.
     */
    private RecyclerViewReadyCallback recyclerViewReadyCallback;

    private final String TAG = this.getClass().getName();

    Map<String, String> states = new HashMap<>();

    /**
     * Set by the 15% visible-frame check, which runs both in the global layout listener and in
     * LocationSearch.
     */
    Boolean keyboardIsOpen = false;
    /**
     * Keeps initViews from adding a second spacing decoration. The same RecyclerView is reused for
     * every search, and decorations on it would add up.
     */
    Boolean spacingAddedToList = false;
    /**
     * Set by checkIfGpsEnabled. When true, refreshBtn opens the location settings instead of
     * restarting the screen.
     */
    Boolean gpsDisabled = false;

    /**
     * Criteria saved by the advanced search screen under the bidSearch preference keys. An empty
     * string means the criterion is not set, and 0f for both coordinates means no search point was
     * chosen.
     */
    String advancedBidSearchTitle = "";
    String advancedBidSearchDesc = "";
    String advancedBidSearchTradeCat = "";
    String advancedBidSearchAddressLine1 = "";
    String advancedBidSearchAddressLine2 = "";
    String advancedBidSearchAddressCity = "";
    String advancedBidSearchAddressState = "";
    String advancedBidSearchAddressZIP = "";
    Float advancedBidSearchLat = 0f;
    Float advancedBidSearchLon = 0f;
    /**
     * From the advancedSearchMade extra. While true, an empty saved category is not replaced by
     * the admin trade category in onCreate.
     */
    Boolean advancedSearchMade = false;
    /**
     * Sent as the limit field of every GetPostsAsyncTask request.
     */
    int limit = 50;
    /**
     * Main-thread handler on which each TaskCanceler is posted with the
     * Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS delay.
     */
    private Handler handler = new Handler();
    private TaskCanceler taskCanceler;
    String strUserID;
    String strLocation;
    /**
     * Last fix taken in onLocationChanged. Both stay 0.0 until a fix arrives, and OpenMap forwards
     * them as myLat and myLon either way.
     */
    double GPSLatitude;
    double GPSLongtitude;
    /**
     * Selects the fused path in findLocation. The LocationManager path is still reached when the
     * fused client has no last location.
     */
    boolean useFusedLocationClient = true;
    /**
     * Holds 1 or 0. It is set by CheckIfFullUserAsyncTask and mirrored to the isFullUser
     * preference.
     */
    String isFullUser = "0";
    /**
     * Read once in onCreate from the per-user keys. LoadProfileAsyncTask later updates the
     * preferences but not these fields, while OpenMap rereads the preferences on every call.
     */
    String homeOfficeLat = "";
    String homeOfficeLon = "";
    /**
     * defaultSearchScreen is read from preferences in onCreate. goToDefaultScreen starts true and
     * is cleared only by a goToMaps extra of NO.
     */
    String defaultSearchScreen = "";
    Boolean goToDefaultScreen = true;

    /**
     * Bottom-bar views. They are looked up only for a user who is a customer only or a vendor
     * only, so otherwise they stay null.
     */
    private TextView addPostText;
    private ImageView addPostImage;
    private TextView placeBidText;
    private ImageView placeBidImage;
    /**
     * Activity-level progress dialog. onResume, initViews and LoadProfileAsyncTask each replace
     * it, so a dismiss reaches only the dialog held at that moment.
     */
    ProgressDialog pd;
    /**
     * Kept so onDestroy can dismiss the dialog this task shows. The task's onPostExecute returns
     * early once the activity is destroyed and leaves its dialog alone.
     */
    CheckIfFullUserAsyncTask checkIfFullUserAsyncTask;

    private void dismissProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the activity dialog and the full-user check dialog before the window goes
        // away. It also stops LocationManager updates so no location callback reaches a destroyed
        // activity.
        dismissProgressDialog();
        if (checkIfFullUserAsyncTask != null && checkIfFullUserAsyncTask.pd != null) {
            checkIfFullUserAsyncTask.pd.dismiss();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }


    /***********************************
     *   Notification service
     **********************************/


    @Override
    public void onStop() {
        // Registration follows onStart and onStop, so unseen-message events update the badge only
        // while the screen is visible. Keeping the pair symmetric matters, because EventBus
        // rejects registering the same subscriber twice.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Delivered on the main thread because it changes views. The trimmed count updates the badge
     * and is stored, so onCreate can restore the badge before the next event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(com.example.tthomas.profix.UnseenMessagesEvent event){
        String numOfUnseenMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(numOfUnseenMessages);
        storeNumOfUnseenMessages(numOfUnseenMessages);
    }

    /**
     * commit writes synchronously, so the count is saved before this returns.
     */
    public void storeNumOfUnseenMessages(String numOfUnseenMessages){
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        editor.commit();
    }

    /**
     * The badge shows for any count other than empty, N/A or 0, and the count must parse as a
     * decimal integer. Text size and margins shrink as the digits grow: 7 gives 9dip text with a
     * 4.5dp left margin, 42 gives 7dip with 3dp left and 2dp top, and 1500 is shown as 999 at 6dip
     * with 2dp left and 3dp top.
     */
    public void setMessagesNotification(String numOfUnseenMessages){
        if (numOfUnseenMessages.length() > 0 && !numOfUnseenMessages.equals(DEFAULT1) && !numOfUnseenMessages.equals("0")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer numOfUnseenMessagesInt = Integer.valueOf(numOfUnseenMessages);
            if(numOfUnseenMessagesInt < 10){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 4.5F),(int) Utils_Main.dpToPx(this, 0F),0,0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            }
            else if(numOfUnseenMessagesInt < 100){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 3F),(int) Utils_Main.dpToPx(this, 2F),0,0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            }
            else {
                String displayText = numOfUnseenMessages;
                // Counts above 999 are capped for display so the badge text stays at three digits.
                if(numOfUnseenMessagesInt > 999){
                    displayText = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 2F),(int) Utils_Main.dpToPx(this, 3F),0,0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(displayText);
            }
        } else {
            imgMessageNotificationText.setText("");
            // INVISIBLE rather than GONE keeps the icon's space in the layout, so nearby views do
            // not shift when the badge disappears.
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onResume(){
        super.onResume();
        // A new dialog on each resume replaces the one made in onCreate; initViews replaces it
        // again when a search starts.
        pd = new ProgressDialog(this);
        gpsDisabled = false;
        // Stopping before starting restarts UnseenMessagesService on every resume instead of
        // keeping an instance left from earlier.
        stopService(new Intent(this, UnseenMessagesService.class));
        startService(new Intent(this, UnseenMessagesService.class));
        txtGPSLocation = (TextView) findViewById(R.id.txtGPSLocation);

        // The GPS check runs first so the label reads Loading... or the disabled notice before a
        // location result overwrites it. A location is sought on every resume, so each return to
        // this screen starts a new search.
        checkIfGpsEnabled();
        findLocation();
        if (getIntent().hasExtra("advancedSearchMade")) {
            Bundle extras = getIntent().getExtras();
            advancedSearchMade = extras.getBoolean("advancedSearchMade");
        }

    }

    /**
     * Chooses the location path. Both paths pass any location they find to onLocationChanged.
     */
    public void findLocation(){
        if(pd != null && pd.isShowing()){
        }
        else{
        }
        if(useFusedLocationClient){
            getLocationFused();
        }
        else {
            getLocationStandard();
        }
    }

    /**
     * Needs both fine and coarse permission. If either is missing, a dialog either finishes the
     * activity or requests both under request code 1. locationManager is assigned first because
     * onLocationChanged calls removeUpdates on it.
     */
    private void getLocationFused(){
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Check if the location permissions were granted
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS is granted, we can go ahead
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // getLastLocation returns a cached fix without waiting. A null result falls back to
            // getLocationStandard, which can request fresh updates.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                // onLocationChanged also geocodes the fix and starts the post
                                // search.
                                onLocationChanged(location);
                            } else {
                                getLocationStandard();
                            }
                        }
                    });
        } else {
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            // Setting Dialog Title
            alertDialog.setTitle(getString(R.string.BidSearchAlertTitle));

            // Setting Dialog Message
            alertDialog.setMessage(getString(R.string.BidSearchAlertMessage));

            // Setting Negative "NO" Button
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BidSearchAlertButtonNegative),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            // Setting Positive "YES" Button
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BidSearchAlertButtonPositive),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // onRequestPermissionsResult does not check this request code, and it
                            // sends the user to Dashboard whatever the outcome.
                            ActivityCompat.requestPermissions(Bid_SearchBids.this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                        }
                    });

            // Showing Alert Message
            alertDialog.show();
        }
    }

    /**
     * Asks for permission only when neither permission is granted, whereas getLocationFused asks
     * when either is missing. With permission it acts only if the GPS provider exists and is
     * enabled: a cached GPS fix goes straight to onLocationChanged, otherwise network updates are
     * requested. If GPS is off, this path starts no search; checkIfGpsEnabled has already shown
     * the disabled notice.
     */
    private void getLocationStandard(){
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Ask for permission only if neither location permission was granted
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            // Setting Dialog Title
            alertDialog.setTitle(getString(R.string.BidSearchAlertTitle));

            // Setting Dialog Message
            alertDialog.setMessage(getString(R.string.BidSearchAlertMessage));

            // Setting Negative "NO" Button
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BidSearchAlertButtonNegative),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            // Setting Positive "YES" Button
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BidSearchAlertButtonPositive),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(Bid_SearchBids.this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                        }
                    });

            // Showing Alert Message
            alertDialog.show();
            return;
        } else{
            // GPS is granted, we can go ahead
            if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(pd != null){
                    pd.dismiss();
                }
                if (location == null) {
                    // Asks the network provider for updates every 1000 ms with no minimum
                    // distance. onLocationChanged removes the updates on its first callback, so in
                    // practice only one fix is used.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
                } else {
                    onLocationChanged(location);
                }
            }
        }
    }

    /**
     * Every outcome returns to Dashboard and finishes this screen, so a newly granted permission
     * takes effect on the next visit; only the toast differs. An empty result array, which the
     * platform sends when the request is interrupted, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length == 0) {
            Toast.makeText(this, "All permissions are required for finding work!", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Bid_SearchBids.this, Dashboard.class);
            startActivity(intent);
            finish();
        }
        else {
            boolean allPermissionsGranted = true;
            // Stops at the first refusal, so only one toast and one Dashboard start happen.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    Toast.makeText(this, "All permissions are required for finding work!", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Bid_SearchBids.this, Dashboard.class);
                    startActivity(intent);
                    finish();
                    break;
                }
            }

            if (allPermissionsGranted) {
                Toast.makeText(this, "You can now find work!", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(Bid_SearchBids.this, Dashboard.class);
                startActivity(intent);
                finish();

            }
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_bid_search);

        // Reset before the SocialAuth preference is read below. Both the tutorial check and the
        // invalidKey handling in GetPostsAsyncTask depend on it.
        fromSocialAuth = false;
        // Check to display Toast
        if (getIntent().hasExtra("toastOnLoadMessage")) {
            String toastMessage = getIntent().getExtras().getString("toastOnLoadMessage");
            // An empty toast text is skipped rather than shown as a blank toast.
            if(toastMessage.length() > 0) {
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            }
        }
        pd = new ProgressDialog(this);

        goToDefaultScreen = true;
        imgMessageNotificationText = (TextView)findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        imgGearSearch = (ImageButton) findViewById(R.id.imgGearSearch);
        imgMapIcon = (ImageButton)findViewById(R.id.imgMapIcon);

        // Extras passed when an admin searches on behalf of another user
        if (getIntent().hasExtra("searchAsAdmin")) {
            searchAsAdmin = getIntent().getBooleanExtra("searchAsAdmin", false);
        }
        if (getIntent().hasExtra("searchAsAdminForUserID")) {
            searchAsAdminForUserID = getIntent().getStringExtra("searchAsAdminForUserID");
        }
        if (getIntent().hasExtra("adminSearchTradeCatCode")) {
            adminSearchTradeCatCode = getIntent().getIntExtra("adminSearchTradeCatCode", 0);
        }
        if (getIntent().hasExtra("adminSearchTradeCatDesc")) {
            adminSearchTradeCatDesc = getIntent().getStringExtra("adminSearchTradeCatDesc");
        }
        if (getIntent().hasExtra("adminSearchCompanyName")) {
            adminSearchCompanyName = getIntent().getStringExtra("adminSearchCompanyName");
        }
        if (getIntent().hasExtra("advancedSearchMade")) {
            Bundle extras = getIntent().getExtras();
            advancedSearchMade = extras.getBoolean("advancedSearchMade");
        }

        // All persisted state comes from the AppData preference file, the same file the other
        // methods and tasks here write to.
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        String categoryHashMap = data.getString("CategoryHashMap", "");
        Type categoryHashMapType = new TypeToken<HashMap<String,String>>(){}.getType();
        // A missing or empty CategoryHashMap makes Gson return null. The map is then replaced with
        // an empty one, so later containsKey calls work.
        categoryMap = new Gson().fromJson(categoryHashMap, categoryHashMapType);
        if (categoryMap == null) {
            categoryMap = new HashMap<String, String>();
        }
        savedPostID = data.getString("savedPostID", "");
        linkGoTo = data.getString("linkGoTo", "");
        linkStatus = data.getString("linkStatus", "");
        // The SocialAuth marker is consumed and reset, so only the first creation after it was set
        // sees it.
        String checkSocialAuth = data.getString("SocialAuth", "");
        if(checkSocialAuth.equals("YES")){
            fromSocialAuth = true; // this is used later
            SharedPreferences.Editor editor = data.edit();
            editor.putString("SocialAuth", "");
            editor.commit();
        }


        defaultSearchScreen = data.getString("DefaultSearchScreen", DEFAULT1);
        strUserID = data.getString("UserID", "N/A");
        // Home office coordinates are stored per user, under keys ending in the user ID. When no
        // user is stored the ID reads N/A, and so do the key endings.
        homeOfficeLat = data.getString("homeOfficeLat_"+strUserID, DEFAULT1);
        homeOfficeLon = data.getString("homeOfficeLon_"+strUserID, DEFAULT1);

        advancedBidSearchTitle = data.getString("bidSearchTitle", "");
        advancedBidSearchDesc = data.getString("bidSearchDesc", "");
        advancedBidSearchTradeCat = data.getString("bidSearchTradeCat", "");
        // Falls back to the admin's trade category only when no category is saved, the admin code
        // is nonzero and no advanced search was made. For example, admin code 12 with an empty
        // saved category searches category "12".
        if (advancedBidSearchTradeCat.trim().length() == 0 && adminSearchTradeCatCode != 0  && advancedSearchMade.equals(false)){
            advancedBidSearchTradeCat = String.valueOf(adminSearchTradeCatCode);
        }
        advancedBidSearchAddressLine1 = data.getString("bidSearchAddressLine1", "");
        advancedBidSearchAddressLine2 = data.getString("bidSearchAddressLine2", "");
        advancedBidSearchAddressCity = data.getString("bidSearchAddressCity", "");
        advancedBidSearchAddressState = data.getString("bidSearchAddressState", "");
        advancedBidSearchAddressZIP = data.getString("bidSearchAddressZIP", "");
        advancedBidSearchLat = data.getFloat("bidSearchLat", 0f);
        advancedBidSearchLon = data.getFloat("bidSearchLon", 0f);



        // The gear is tinted active when any of the eight text criteria is set. Saved coordinates
        // alone leave it inactive.
        if (advancedBidSearchTitle.length() <= 0 && advancedBidSearchDesc.length() <= 0 && advancedBidSearchTradeCat.length() <= 0 && advancedBidSearchAddressLine1.length() <= 0 && advancedBidSearchAddressLine2.length() <= 0 && advancedBidSearchAddressCity.length() <= 0 && advancedBidSearchAddressState.length() <= 0 && advancedBidSearchAddressZIP.length() <= 0) {
            ImageViewCompat.setImageTintList(imgGearSearch, ColorStateList.valueOf(this.getResources().getColor(R.color.inactiveGearIcon)));

        } else {
            ImageViewCompat.setImageTintList(imgGearSearch, ColorStateList.valueOf(this.getResources().getColor(R.color.activeGearIcon)));
        }
        // Only the exact value NO clears goToDefaultScreen.
        if (getIntent().hasExtra("goToMaps")) {
            if (getIntent().getExtras().getString("goToMaps").equals("NO")){
                goToDefaultScreen = false;
            }
        }

        // Restores the badge from the last stored count, because EventBus events arrive only after
        // onStart.
        if(data.getString("NumOfUnreadMessages", "") != null){
            setMessagesNotification(data.getString("NumOfUnreadMessages", ""));
        }

        isCustomer = data.getString("IsCustomer", "");
        isVendor = data.getString("IsVendor", "");

        // A customer-only user gets the MY POSTS label in the textView16 slot, and a vendor-only
        // user gets MY BIDS in the textView15 slot. Users who are both, or neither, keep the
        // labels from the layout.
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
            // don't do anything here
        }
        else if(isCustomer.equals("YES")){
            addPostImage = (ImageView) findViewById(R.id.imageView16);
            addPostImage.setImageResource(R.drawable.img_dashboard_post);
            addPostText = (TextView) findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");
        }
        else if(isVendor.equals("YES")){
            placeBidImage = (ImageView) findViewById(R.id.imageView15); // this is the image next to "Find Work"
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
            placeBidText = (TextView) findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");
        }

        // Opens the linked post or opportunity if a link was saved
        conditionallyGoToBid();

        // set callback
        recyclerViewReadyCallback = new RecyclerViewReadyCallback() {
            @Override
            public void onLayoutReady() {
                // Runs on every global layout pass. The scroll listener set up in initViews turns
                // refresh off again once the list is scrolled past its first row.
                swipeLayout.setEnabled(true);
            }
        };
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeLayout.setOnRefreshListener(this);
        // Configure the refreshing colors
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The keyboard flag is recomputed from the visible window frame on every global layout
        // pass.
        final View activityRootView = findViewById(android.R.id.content);
        final ViewTreeObserver vto = activityRootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (recyclerViewReadyCallback != null) {
                    recyclerViewReadyCallback.onLayoutReady();
                }
                if(recyclerView != null) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);
                // heightDiff is the part of the screen hidden below the visible frame. With a 2000
                // px root and a visible bottom of 1200 px the difference is 800, above the 300 px
                // threshold, so the keyboard counts as open. A visible bottom of 1900 px gives 100
                // and counts as closed.
                int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
                if (heightDiff > activityRootView.getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keypad...
                    keyboardIsOpen = true;
                }
                else{
                    keyboardIsOpen = false;
                }
            }
        });
        txtLocation = (EditText) findViewById(R.id.txtLocation);
        txtLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs LocationSearch and is reported as
                // handled. Any other action returns false, so its default handling still happens.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    LocationSearch(v);
                    handled = true;
                }
                return handled;
            }
        });
        txtGPSLocation = (TextView) findViewById(R.id.txtGPSLocation);
        // strUserID is read again from the same key used above. strLocation starts as the stored
        // city and is replaced by a geocoded postal code once a location is found.
        SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
        strUserID = prefs.getString("UserID", "N/A");
        strLocation = prefs.getString("UserCity", "N/A");
        // must execute check user to figure out if we need to call load profile for home office coords
        checkIfFullUserAsyncTask = new CheckIfFullUserAsyncTask();
        // The full-user check starts at creation with the stored user ID. Its result decides
        // whether LoadProfileAsyncTask must fetch the home office coordinates.
        checkIfFullUserAsyncTask.execute(strUserID);
        // add it to the handler list
        taskCanceler = new TaskCanceler(checkIfFullUserAsyncTask, false, Bid_SearchBids.this, null, checkIfFullUserAsyncTask.pd);
        // Posted after execute so it gets the dialog the task shows. Each new task replaces the
        // taskCanceler field, but cancelers already posted stay queued on the handler.
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        segmentedControl = (SegmentedGroup) findViewById(R.id.segmentedControl);
        segmentedTabList = (RadioButton) findViewById(R.id.segmentedTabList);
        segmentedTabMap = (RadioButton) findViewById(R.id.segmentedTabMap);

        // When the segmented list/map control is in use, the map icon is hidden and the location
        // field is widened to weight 0.8. Otherwise the segmented control is hidden and the icon
        // stays.
        if (Utils_Main.USES_MAP_LIST_SEG) {
            imgMapIcon.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) txtLocation.getLayoutParams();
            layoutParams.weight = .8f;
            txtLocation.setLayoutParams(layoutParams);
        }
        else{
            segmentedControl.setVisibility(View.GONE);
        }
        // The list tab is checked before the change listener is attached, so this first selection
        // does not open the map.
        segmentedTabList.toggle();
        segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // This will get the radiobutton in the radiogroup that is checked
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton segButton = (RadioButton) findViewById(checkedId);
                // Matches the button's visible text, so the tab must stay labelled exactly Map.
                // OpenMap ignores its view argument, which is why null is passed.
                if(segButton.getText().toString().equals("Map")){
                    OpenMap(null);
                }

            }
        });

        String hasSeenTutorial = data.getString("HasSeenTutorial", "");
        // The tutorial runs for users who have not seen it, except right after a social sign-in.
        if( (hasSeenTutorial == null || !hasSeenTutorial.equals("YES") ) && !fromSocialAuth){
            ShowTutorialDialogOverview();
        }

    }

    /**
     * First of four chained dialogs: OK on each opens the next (overview, posts, bids, credits),
     * and Cancel on any of them ends the chain with conditionallyGoToBid. The seen flag is written
     * before the dialog shows, so cancelling or leaving partway still counts as seen.
     */
    public void ShowTutorialDialogOverview() {
        // Mark the tutorial as seen
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString("HasSeenTutorial", "YES");
        editor.commit();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View promptsView = getLayoutInflater().inflate(R.layout.layout_tutorial_overview, null);

        RelativeLayout tutorialDialog = (RelativeLayout) promptsView.findViewById(R.id.tutorialDialog);
        ImageView tutorialImage = (ImageView) promptsView.findViewById(R.id.tutorialImage);
        TextView tutorialText = (TextView) promptsView.findViewById(R.id.tutorialText);


        // set the tutorial layout on the dialog builder
        alertDialogBuilder.setTitle("Quick Overview");
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        ShowTutorialDialogPosts();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        // Ending the chain here does work only if savedPostID is still set, which
                        // is not the case once onCreate has started the lookup.
                        conditionallyGoToBid();

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Second step of the tutorial chain: OK moves to the bids page, and Cancel ends the chain.
     */
    public void ShowTutorialDialogPosts() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View promptsView = getLayoutInflater().inflate(R.layout.layout_tutorial_posts, null);

        RelativeLayout tutorialDialog = (RelativeLayout) promptsView.findViewById(R.id.tutorialDialog);
        ImageView tutorialImage = (ImageView) promptsView.findViewById(R.id.tutorialImage);
        TextView tutorialText = (TextView) promptsView.findViewById(R.id.tutorialText);


        // set the tutorial layout on the dialog builder
        alertDialogBuilder.setTitle("Posts");
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        ShowTutorialDialogBids();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        conditionallyGoToBid();

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Third step: OK moves to the credits page, and Cancel ends the chain.
     */
    public void ShowTutorialDialogBids() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View promptsView = getLayoutInflater().inflate(R.layout.layout_tutorial_bids, null);

        RelativeLayout tutorialDialog = (RelativeLayout) promptsView.findViewById(R.id.tutorialDialog);
        ImageView tutorialImage = (ImageView) promptsView.findViewById(R.id.tutorialImage);
        TextView tutorialText = (TextView) promptsView.findViewById(R.id.tutorialText);


        // set the tutorial layout on the dialog builder
        alertDialogBuilder.setTitle("Bids");
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        ShowTutorialDialogCredits();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        conditionallyGoToBid();

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Last step, so both buttons end the chain the same way.
     */
    public void ShowTutorialDialogCredits() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View promptsView = getLayoutInflater().inflate(R.layout.layout_tutorial_credits, null);

        RelativeLayout tutorialDialog = (RelativeLayout) promptsView.findViewById(R.id.tutorialDialog);
        ImageView tutorialImage = (ImageView) promptsView.findViewById(R.id.tutorialImage);
        TextView tutorialText = (TextView) promptsView.findViewById(R.id.tutorialText);


        // set the tutorial layout on the dialog builder
        alertDialogBuilder.setTitle("Credits and Subscriptions");
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        conditionallyGoToBid();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        conditionallyGoToBid();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Link prefs are cleared first so a later launch does not reopen the same link, and the field
     * once its lookup has started, so the calls from the tutorial dialogs don't open it again.
     */
    public void conditionallyGoToBid() {
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString("savedPostID", "");
        editor.putString("linkGoTo", "");
        editor.putString("linkStatus", "");
        editor.commit();
        // A non-empty ID starts the lookup. GetPostIDFromPostGUIDAsyncTask then opens the
        // opportunity or the post detail, depending on linkGoTo.
        if(savedPostID.length() > 0){ // we are coming in from a link that has a postid we need to use as a param...
            GetPostIDFromPostGUIDAsyncTask getPostIDFromPostGUIDAsyncTask = new GetPostIDFromPostGUIDAsyncTask();
            getPostIDFromPostGUIDAsyncTask.execute(savedPostID);
            // add it to the handler list
            taskCanceler = new TaskCanceler(getPostIDFromPostGUIDAsyncTask, false, Bid_SearchBids.this, null, getPostIDFromPostGUIDAsyncTask.pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
            savedPostID = "";
        }
    }

    /**
     * Opens the live map only when this user's home office coordinates are stored. Missing, N/A,
     * empty, or both equal to "0" counts as unset, and "0" is what LoadProfileAsyncTask stores
     * when the profile has no coordinates. The values are reread from preferences here, so
     * coordinates saved by LoadProfileAsyncTask after onCreate are seen.
     */
    public void OpenMap(View view)
    {

        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        String officeLat = data.getString("homeOfficeLat_" + strUserID, DEFAULT1);
        String officeLon = data.getString("homeOfficeLon_" + strUserID, DEFAULT1);
        if(officeLat == null || officeLon == null || officeLat.equals(DEFAULT1) || officeLon.equals(DEFAULT1) || officeLat.length() == 0 || officeLon.length() == 0 || (officeLat.equals("0") && officeLon.equals("0")) ){
            Toast.makeText(this, "Failed to load office coordinates, please update your address", Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
            intent.putExtra("officeLat", officeLat);
            intent.putExtra("officeLon", officeLon);
            // These are still 0.0 if no location fix has arrived yet.
            intent.putExtra("myLat", GPSLatitude);
            intent.putExtra("myLon", GPSLongtitude);
            intent.putExtra("searchAsAdminForUserID", searchAsAdminForUserID);
            intent.putExtra("searchAsAdmin", searchAsAdmin);
            intent.putExtra("adminSearchTradeCatCode", adminSearchTradeCatCode);
            intent.putExtra("adminSearchTradeCatDesc", adminSearchTradeCatDesc);
            intent.putExtra("adminSearchCompanyName", adminSearchCompanyName);
            startActivity(intent);
        }
    }
    /**
     * The gear: the advanced list search, which comes back here with its criteria saved.
     */
    public void OpenAdvancedSearch(View view)
    {
        Intent intent = new Intent(this, Bid_SearchBids_Advanced.class);
        intent.putExtra("searchAsAdminForUserID", searchAsAdminForUserID);
        intent.putExtra("searchAsAdmin", searchAsAdmin);
        intent.putExtra("adminSearchTradeCatCode", adminSearchTradeCatCode);
        intent.putExtra("adminSearchTradeCatDesc", adminSearchTradeCatDesc);
        intent.putExtra("adminSearchCompanyName", adminSearchCompanyName);
        startActivity(intent);
    }
    /**
     * Runs a text search from the location field. initViews empties the list first. The advanced
     * coordinates are sent only when either one is nonzero, and city, state and zip are always
     * sent empty here, unlike in onLocationChanged, which fills them.
     */
    public void LocationSearch(View view)
    {
        swipeLayout.setEnabled(true);
        initViews();
        String strLocationText = txtLocation.getText().toString();
        String strLat = "";
        String strLon = "";
        if(advancedBidSearchLon != 0f || advancedBidSearchLat != 0f) {
            strLat = String.valueOf(advancedBidSearchLat);
            strLon = String.valueOf(advancedBidSearchLon);
        }

        // An empty field falls back to the saved advanced title, then to its description. For
        // example, an empty field with the title "roof" searches for "roof".
        if(strLocationText.length() == 0){
            if(advancedBidSearchTitle.length() > 0){
                strLocationText = advancedBidSearchTitle;
            }
            else if(advancedBidSearchDesc.length() > 0){
                strLocationText = advancedBidSearchDesc;
            }
        }
        GetPostsAsyncTask getPostsAsyncTask = new GetPostsAsyncTask();
        if(advancedBidSearchTradeCat.length() > 0){
            // The argument order must match GetPostsAsyncTask.doInBackground: user ID, city,
            // state, zip, lat, lon, search text, limit, trade category.
            getPostsAsyncTask.execute(strUserID, "", "", "", strLat, strLon, strLocationText, String.valueOf(limit), advancedBidSearchTradeCat); // get posts at location we give
        }
        else{
            getPostsAsyncTask.execute(strUserID, "", "", "", strLat, strLon, strLocationText, String.valueOf(limit), ""); // get posts at location we give
        }
        // add it to the handler list
        taskCanceler = new TaskCanceler(getPostsAsyncTask, false, Bid_SearchBids.this, null, getPostsAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

        // Rechecked here so the flag reflects the moment search is pressed rather than the last
        // layout pass.
        Rect r = new Rect();
        //r will be populated with the coordinates of your view that area still visible.
        findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
        int heightDiff = findViewById(android.R.id.content).getRootView().getHeight() - r.bottom;
        if (heightDiff > findViewById(android.R.id.content).getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keypad...
            keyboardIsOpen = true;
        }
        else{
            keyboardIsOpen = false;
        }
        // Utils_Main.isKeyBoardShow is called only when the height check says the keyboard is
        // showing.
        if(keyboardIsOpen) {
            Utils_Main.isKeyBoardShow(Bid_SearchBids.this);
        }
    }

    /**
     * When this screen is the task root, finishing alone would leave the task empty, so Dashboard
     * is started first. Otherwise finishing returns to the previous screen.
     */
    public void backButton(View view){
        if (isTaskRoot()) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }
    public void GoToDashboard(View view){
        Intent intent = new Intent(this, Dashboard.class);
        startActivity(intent);
    }
    /**
     * Roles are read fresh from preferences. Customers, including users who are also vendors, go
     * to Post_AddNew; vendor-only users go to Bid_ViewMyBids; a user with neither flag stays here.
     */
    public void GoToNewPost(View view) {
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        String isCustomer = data.getString("IsCustomer", "");
        String isVendor = data.getString("IsVendor", "");
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
        }
        else if(isCustomer.equals("YES")){
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
        }
        else if(isVendor.equals("YES")){
            Intent intent = new Intent(this, Bid_ViewMyBids.class);
            startActivity(intent);
        }
    }

    /**
     * Finishes this screen and opens the user's search screen. For vendors, with or without the
     * customer flag, that is the live map when DefaultSearchScreen is MAP, and otherwise a new
     * instance of this list (LIST when the preference is unset). Customer-only users go to
     * Post_ViewAllPosts, and a user with neither flag stays here.
     */
    public void GoToPlaceBid(View view) {
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        String isCustomer = data.getString("IsCustomer", "");
        String isVendor = data.getString("IsVendor", "");
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
            finish();
            if(data.getString("DefaultSearchScreen", "LIST").equals("MAP")){
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
            }
        }
        else if(isCustomer.equals("YES")){
            finish();
            Intent intent = new Intent(this, Post_ViewAllPosts.class);
            startActivity(intent);
        }
        else if(isVendor.equals("YES")){
            finish();
            if(data.getString("DefaultSearchScreen", "LIST").equals("MAP")){
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
            }
        }
    }

    public void GoToMessaging(View v){
        Intent intent = new Intent(this, Message_Dashboard.class);
        startActivity(intent);
    }

    public void GoToSettings(View view) {
        Intent intent = new Intent(this, Settings_Menu.class);
        startActivity(intent);
    }

    /**
     * Fetches the posts for one search and fills albumList. doInBackground expects string
     * arguments in the order used by LocationSearch and onLocationChanged, cleans and normalises
     * them, and returns the trimmed response. onPostExecute builds one Post_Class per array entry,
     * or handles the short-body, session and error cases.
     */
    public class GetPostsAsyncTask extends AsyncTask<String,Void,String> {
        /**
         * This field hides the activity's pd. The dialog shown in onPreExecute and every dismiss
         * in this task refer to this one, and TaskCanceler is handed this one too.
         */
        ProgressDialog pd;
        String BIDS_GETALL_URL;
        /**
         * Stays 1 unless doInBackground catches an exception. onPostExecute chooses between the
         * result and no-internet paths by its value.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built in onPreExecute, which runs on the main thread before doInBackground reads it.
            BIDS_GETALL_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_BID_SEARCH_URL);

            // A task instance runs only once and starts with no dialog, so one is built here. It
            // is shown only while the activity is not finishing.
            if (pd == null || !pd.isShowing()) {
                pd = new ProgressDialog(Bid_SearchBids.this);
                pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
                if(!isFinishing())
                {
                    pd.show();
                }
            }
        }
        @Override
        protected String doInBackground(String... params) {
            // Every input is passed through this validator's cleanString before use.
            Utils_DbValidation dbValidation = new Utils_DbValidation("USE_STATES");

            String UserID = dbValidation.cleanString(params[0], true);

            String Address = "";

            String City = dbValidation.cleanString(params[1], true);
            // Address is filled only when convertState returns non-empty text for the cleaned city
            // value; otherwise it stays empty.
            if(City != null && dbValidation.convertState(City) != null && dbValidation.convertState(City).length() > 0){
                Address = dbValidation.convertState(City);
                if(Address == null || Address.length() == 0){
                    Address = "";
                }
            }
            String State = dbValidation.cleanString(params[2], true);
            String Zip = dbValidation.cleanString(params[3], true);
            String Lat = dbValidation.cleanString(params[4], true);
            String Lon = dbValidation.cleanString(params[5], true);
            // The search text is cleaned and trimmed before the alias checks. Those compare
            // lowercase text, so NYC and nyc are treated alike.
            String BidSearchString = dbValidation.cleanString(params[6],true).trim();
            // City shorthands are rewritten only on a whole-text match. nyc or new york city
            // becomes New York; followed by , ny or , new york it becomes New York, New York; la
            // or l.a. becomes Los Angeles. So nyc pizza is left as typed.
            if(BidSearchString.toLowerCase().equals("nyc") || BidSearchString.toLowerCase().equals("new york city")){
                BidSearchString = "New York";
            }
            if(BidSearchString.toLowerCase().equals("nyc, ny") || BidSearchString.toLowerCase().equals("new york city, ny")){
                BidSearchString = "New York, New York";
            }
            if(BidSearchString.toLowerCase().equals("nyc, new york") || BidSearchString.toLowerCase().equals("new york city, new york")){
                BidSearchString = "New York, New York";
            }
            if(BidSearchString.toLowerCase().equals("la")){
                BidSearchString = "Los Angeles";
            }

            if(BidSearchString.toLowerCase().equals("l.a.")){
                BidSearchString = "Los Angeles";
            }
            Boolean doBreak = false;
            // Comma input is normalised to a comma plus a space, and a trailing space is added
            // before the state-abbreviation pass; Austin,TX becomes Austin, TX with a trailing
            // space. If that pass changes the text, a state was found, and the softer conversion
            // below is skipped.
            if(BidSearchString.contains(",")){
                BidSearchString = BidSearchString + " ";
                if(!BidSearchString.contains(", ")) { //input looks like New York,NY
                    BidSearchString = BidSearchString.replaceAll(",", ", ");
                }
                String checker = dbValidation.convertStateAbbreviationsInString(BidSearchString);
                if(!checker.equals(BidSearchString)){ // we found a state
                    doBreak = true;
                    BidSearchString = checker;
                }
            }
            // Without a state match from the comma pass, convertStateSoft runs only when
            // convertState recognises the whole search text.
            if(doBreak.equals(false)){
                if(BidSearchString != null && dbValidation.convertState(BidSearchString) != null && dbValidation.convertState(BidSearchString).length() > 0){
                    BidSearchString = dbValidation.convertStateSoft(BidSearchString); // convert state to correct state if it does not match
                }
            }




            String limit = dbValidation.cleanString(params[7], true);
            try
            {
                // The connection is opened and connected before the body is written;
                // getOutputStream below sends the POST body on that connection.
                URL url = new URL(BIDS_GETALL_URL);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // setRequestProperty replaces the earlier value, so the header actually sent is
                // application/json without a charset.
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                urlConnection.connect();

                // parameters are joined with "|"
                String strGetParams = Address
                        + "|" + State
                        + "|" + Zip
                        + "|" + Lat
                        + "|" + Lon
                        + "|" + BidSearchString
                        + "|" + limit
                        + "|0|0";

                // The field order is address, state, zip, lat, lon, search text, limit, two fixed
                // zeros, then the trade category when one is given. For example, zip 10001, lat
                // 40.7, lon -74.0, empty text, limit 50 and category 12 give
                // ||10001|40.7|-74.0||50|0|0|12.
                if(params.length > 8 && params[8] != null && params[8].length() > 0){ // has tradecat
                    String tradeCat = params[8];
                    strGetParams = strGetParams + "|" + tradeCat;
                }



                // encrypt
                String encryptedStringOfGetParams = Rijndael.encryptUser(strGetParams, UserID, Bid_SearchBids.this);

                // The joined string goes through Rijndael.encryptUser together with the user ID,
                // and only that result is sent, as the userDataEncrypted member of a JSON object.
                JSONObject jsonObj  = new JSONObject();
                jsonObj.put("userDataEncrypted", encryptedStringOfGetParams);
                DataOutputStream printout = new DataOutputStream (urlConnection.getOutputStream ());

                // DataOutputStream.writeBytes writes only the low byte of each char, which matches
                // the text only for characters below 256.
                printout.writeBytes(jsonObj.toString());
                printout.flush ();
                printout.close ();

                StringBuilder urlResponse = new StringBuilder();
                // On a non-OK status nothing is read, so the builder stays empty and the first
                // deleteCharAt below throws. The catch then sets flag to 0, and the user sees the
                // no-internet message.
                int status = urlConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;     while ((line = bufferedReader.readLine()) != null){
                        urlResponse.append(line + "\n");
                    }
                    bufferedReader.close();
                } else{
                    Log.d(TAG, urlConnection.getResponseMessage());
                }

                // The first six and the last three characters are dropped before parsing. A body
                // shorter than nine characters throws here and takes the same flag 0 path.
                urlResponse.deleteCharAt(0); // remove some front gibberish to make json readable
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable
                urlResponse.deleteCharAt(urlResponse.length() - 1);
                urlResponse.deleteCharAt(urlResponse.length() - 1);

                // Each backslash gets a space on either side before parsing; for example a\b
                // becomes a \ b.
                return Utils_Main.sbToCleanString(urlResponse).replaceAll("\\\\", " \\\\ ");
            }
            catch (MalformedURLException ex)
            {
                Log.d(TAG, "CATCH 1", ex );
                flag =0;
                ex.printStackTrace();
            }
            catch (IOException ex)
            {
                Log.d(TAG, "CATCH 2", ex );
                flag =0;
                ex.printStackTrace();
            }
            catch (JSONException ex)
            {
                Log.d(TAG, "CATCH 3", ex );
                flag =0;
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                Log.d(TAG, "CATCH 4", ex );
                flag =0;
                ex.printStackTrace();
            }
            // Reached only after an exception, with flag already set to 0.
            return null ;
        }
        @Override
        protected void onPostExecute(String result) {
            // Once the activity is gone nothing is touched, not even the dialog: its window went
            // with the activity.
            if (!isDestroyed()) {
                super.onPostExecute(result);

                if (flag == 1) {
                    Post_Class post;
                    try {
                        // albumList is the list initViews gave the adapter, so clearing it and
                        // adding to it changes the rows shown on screen.
                        albumList.clear();
                        // If the label still reads Loading..., no geocoded label was set, so it
                        // becomes Location Not Found.
                        if (txtGPSLocation.getText().toString().equals("Loading...")) {
                            txtGPSLocation.setText("Location Not Found");
                        }

                        // Short bodies are read as a status object. A bare [] cannot be parsed as
                        // a JSONObject, so it jumps to the catch below; the nested parse there
                        // fails as well and the No Posts Found toast is shown. A short object such
                        // as {} shows the no-posts toast from this branch.
                        if(result == null || result.isEmpty() || result == "[]" || result.length() <= 4) {
                            pd.dismiss();
                            JSONObject jsonObjTest = new JSONObject(result);
                            String status = "";
                            if (jsonObjTest.has("status")) {
                                status = jsonObjTest.getString("status").trim();
                            }
                            // invalidKey ends the session: the sign-in screen opens with CLEAR_TOP
                            // and a session-expired toast.
                            if (status.equals("invalidKey")) {
                                finish();
                                // will redirect to signin if invalid key...
                                Intent intent = new Intent(Bid_SearchBids.this, SignIn_Screen.class);
                                intent.putExtra("toastOnLoad", "Your session has expired");
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                Log.d(TAG, "NO BIDS WERE FOUND");
                                Toast.makeText(Bid_SearchBids.this, R.string.SearchBidsNoPostsFound, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        else {
                            pd.dismiss();
                            JSONArray jsonArray = new JSONArray(result);
                            // cropTitle is fixed at true here, so titles are held to the
                            // 30-character limit.
                            Boolean cropTitle = true;

                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject bidJson = jsonArray.getJSONObject(j);

                                post = null;
                                String external = "false";
                                if(bidJson.has("external")){
                                    external = bidJson.getString("external");
                                }
                                String title = "No Title";
                                if (bidJson.has("title")) {
                                    title = bidJson.getString("title");
                                    if(cropTitle) {
                                        // Titles over 30 characters keep their first 30 plus an
                                        // ellipsis, so a 45-character title shows as 33
                                        // characters.
                                        if (bidJson.getString("title").length() > 30) {
                                            title = bidJson.getString("title").substring(0, 30) + "...";
                                        }
                                    }
                                    else if (bidJson.getString("title").length() > 40) {
                                        title = bidJson.getString("title").substring(0, 40) + "...";
                                    }
                                    // After cropping, the literal texts u0027 and u0026 become an
                                    // apostrophe and an ampersand and ampnbsp is removed, so the
                                    // shown length can differ from the cropped length.
                                    title = title.replaceAll("u0027", "'").replaceAll("u0026", "&").replaceAll("ampnbsp", "");
                                }
                                String start_date = "";
                                if (bidJson.has("open_date")) {
                                    start_date = bidJson.getString("open_date");
                                }
                                String end_date = "";
                                if (bidJson.has("close_date")) {
                                    end_date = bidJson.getString("close_date");
                                }

                                // An entry without postid keeps an empty ID, and its row is still
                                // added.
                                String PostID = "";
                                if(bidJson.has("postid")) {
                                    PostID = bidJson.getString("postid");
                                }

                                String address = "";
                                if (bidJson.has("city")) {
                                    address = bidJson.getString("city");
                                }
                                String state = "";
                                if (bidJson.has("state")) {
                                    state = bidJson.getString("state");
                                }
                                String zip = "";
                                if (bidJson.has("zip")) {
                                    zip = bidJson.getString("zip");
                                }
                                String PostAddress = "";
                                if (bidJson.has("address")) {
                                    PostAddress = bidJson.getString("address");
                                }

                                // The location text prefers city, state; then state zip; then
                                // city; zip; state; the free-form address; and finally No Address
                                // Given. City Austin with state TX gives Austin, TX; state TX with
                                // zip 78701 and no city gives TX 78701.
                                if (address.length() > 0 && state.length() > 0) {
                                    address = address + ", " + state;
                                } else if (state.length() > 0 && zip.length() > 0) {
                                    address = state + " " + zip;
                                } else if (address.length() > 0) {
                                    // address already holds the city
                                } else if (zip.length() > 0) {
                                    address = zip;
                                } else if (state.length() > 0) {
                                    address = state;
                                } else if (PostAddress.length() > 0) {
                                    address = PostAddress;
                                } else {
                                    address = "No Address Given";
                                }
                                // Did Not Supply as the whole text becomes No Address Given.
                                // Inside a longer text it is deleted, so city Did Not Supply with
                                // state TX shows , TX.
                                if(address.equals("Did Not Supply")){
                                    address = "No Address Given";
                                }
                                if (address.contains("Did Not Supply")) {
                                    address = address.replaceAll("Did Not Supply", "");
                                }

                                String ShowPostStartDate = "No date";
                                // Both dates give a start - end range and a start alone gives a
                                // single date. An end date alone, or no dates, leaves No date.
                                if (end_date.length() > 0 && start_date.length() > 0) {
                                    ShowPostStartDate = Utils_Main.dateTimeStampToDateStringThree(start_date) + " - " + Utils_Main.dateTimeStampToDateStringThree(end_date);
                                } else if (start_date.length() > 0) {
                                    ShowPostStartDate = Utils_Main.dateTimeStampToDateStringThree(start_date);
                                }

                                // The external marker is appended to whatever date text was
                                // chosen, No date included.
                                if(external.equals("true")){
                                    ShowPostStartDate += " (External Opportunity)";
                                }

                                String thumbnail = "";
                                if (bidJson.has("image")) {
                                    thumbnail = bidJson.getString("image");
                                    // In the image URL the literal u0026 becomes & and every space
                                    // is removed.
                                    thumbnail = thumbnail.replaceAll("u0026", "&");
                                    thumbnail = thumbnail.replaceAll(" ", "");
                                }

                                post = new Post_Class(title, ShowPostStartDate, thumbnail, PostID, address, false);
                                albumList.add(post);
                                // notifyDataSetChanged runs once per row rather than once after
                                // the loop, so the list redraws after each addition.
                                adapter.notifyDataSetChanged();

                            }
                        }
                    } catch (JSONException e) {
                        // Reached when the body is not a JSON array. It is parsed again as an
                        // object to look for invalidKey; fromSocialAuth turns the sign-in toast
                        // into Accounts linked.
                        pd.dismiss();
                        try {
                            JSONObject jsonObjTest = new JSONObject(result);

                            e.printStackTrace();
                            String status = "";
                            if (jsonObjTest.has("status")) {
                                status = jsonObjTest.getString("status").trim();
                            }
                            if (status.equals("invalidKey")) {
                                Intent intent = new Intent(Bid_SearchBids.this, SignIn_Screen.class);
                                if (fromSocialAuth) { // this is the case where they got an invalid key, but it is because we just did an accounts link...
                                    intent.putExtra("toastOnLoad", "Accounts linked");
                                } else {
                                    intent.putExtra("toastOnLoad", "Your session has expired");
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                Log.d(TAG, "CATCH JSONException", e);
                                Toast.makeText(Bid_SearchBids.this, "Error getting Posts!", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        } catch (JSONException e1) {
                            // The body is neither an array nor an object. The toast names the
                            // trade category when categoryMap knows the saved code, as in No Posts
                            // Found For followed by the category's name.
                            Log.d(TAG, "CATCH JSONException", e1);
                            if (advancedBidSearchTradeCat.trim().length() > 0 && categoryMap.containsKey(advancedBidSearchTradeCat)) {
                                Toast.makeText(Bid_SearchBids.this, "No Posts Found For " + categoryMap.get(advancedBidSearchTradeCat), Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(Bid_SearchBids.this, "No Posts Found", Toast.LENGTH_LONG).show();
                            }
                            e1.printStackTrace();
                        }
                    }
                } else if (flag == 0) {
                    // Any exception in doInBackground ends here, a non-OK status included. The
                    // label fallback matches the result path, so Loading... does not remain after
                    // a failure.
                    pd.dismiss();
                    if (txtGPSLocation.getText().toString().equals("Loading...")) {
                        txtGPSLocation.setText("Location Not Found");
                    }
                    Toast.makeText(Bid_SearchBids.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                } else {
                    pd.dismiss();
                }
            }

        }
    }

    /**
     * With GPS off, the button opens the location settings, and onResume checks GPS again on
     * return. Otherwise the activity restarts with the same intent, which runs onCreate again and
     * reloads everything.
     */
    public void refreshBtn(View view){
        if(gpsDisabled){
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        else{
            finish();
            startActivity(getIntent());
            finish();
        }
    }


    /**
     * The spinner is stopped at once because the restart replaces this screen. Restarting with the
     * same intent keeps its extras, such as the admin search values.
     */
    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(false);
        finish();
        startActivity(getIntent());
        finish();
    }


    /**
     * Shared end point for every location source: a fix from the fused client, a cached GPS fix,
     * or a network update. Updates are removed first, so network requests deliver only one fix;
     * both location paths assign locationManager before this can run. With a geocoded address it
     * labels the screen with city and postal code, rebuilds the list and starts GetPostsAsyncTask.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(pd!= null && pd.isShowing()){
        }
        else{
        }
        locationManager.removeUpdates(this);
        if( location != null )
        {
            GPSLongtitude = location.getLongitude();
            GPSLatitude = location.getLatitude();

            // Geocoder.getFromLocation blocks until it answers and can throw IOException when no
            // geocoding backend is reachable. That case shows Could not get location!.
            geocoder = new Geocoder(this, Locale.getDefault());

            try {
                addresses = geocoder.getFromLocation(GPSLatitude, GPSLongtitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    String address = addresses.get(0).getAddressLine(0);
                    String city = addresses.get(0).getLocality();
                    String state = addresses.get(0).getAdminArea();
                    String country = addresses.get(0).getCountryName();
                    String postalCode = addresses.get(0).getPostalCode();
                    // A missing locality or postal code is joined into the label as the text null.
                    String combined = city + ", " + postalCode;
                    txtGPSLocation.setText(combined);
                    // strLocation becomes the postal code. The toast shows it, and it is sent as
                    // the zip unless an advanced ZIP is saved.
                    strLocation = postalCode;
                    if(pd != null) {
                        pd.dismiss();
                    }

                    Toast.makeText(this, getString(R.string.BidSearchSearchingForPostsInTheArea) + " " +
                            strLocation, Toast.LENGTH_SHORT).show();
                    initViews();
                    String localLat = String.valueOf(GPSLatitude);
                    String localLon = String.valueOf(GPSLongtitude);
                    // The search point is the device position unless advanced coordinates are
                    // saved; if either saved coordinate is nonzero, the saved pair replaces both.
                    if(advancedBidSearchLon != 0f || advancedBidSearchLat != 0f) {
                        localLat = String.valueOf(advancedBidSearchLat);
                        localLon = String.valueOf(advancedBidSearchLon);
                    }

                    String advCity = "";
                    if(advancedBidSearchAddressCity.length() > 0){
                        advCity = advancedBidSearchAddressCity;
                    }
                    String advState = "";
                    if(advancedBidSearchAddressState.length() > 0){
                        advState = advancedBidSearchAddressState;
                    }
                    // The zip defaults to the geocoded postal code, so a search without advanced
                    // criteria still sends the device's postal code along with its coordinates.
                    String advZip = postalCode;
                    if(advancedBidSearchAddressZIP.length() > 0){
                        advZip = advancedBidSearchAddressZIP;
                    }
                    // The advanced title wins over the description as search text, the same order
                    // LocationSearch uses.
                    String advTitle = "";
                    if(advancedBidSearchTitle.length() > 0){
                        advTitle = advancedBidSearchTitle;
                    }
                    else if(advancedBidSearchDesc.length() > 0){
                        advTitle = advancedBidSearchDesc;
                    }
                    GetPostsAsyncTask getPostsAsyncTask = new GetPostsAsyncTask();
                    if(advancedBidSearchTradeCat.length() > 0){
                        getPostsAsyncTask.execute(strUserID, advCity, advState, advZip, localLat, localLon, advTitle, String.valueOf(limit), advancedBidSearchTradeCat);
                    }
                    else{
                        getPostsAsyncTask.execute(strUserID, advCity, advState, advZip, localLat, localLon, advTitle, String.valueOf(limit), ""); // get posts at local location
                    }
                    // add it to the handler list
                    taskCanceler = new TaskCanceler(getPostsAsyncTask, false, Bid_SearchBids.this, null, getPostsAsyncTask.pd);
                    handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                }
                else{
                    // display something went wrong
                    if(pd != null) {
                        pd.dismiss();
                    }
                    Toast.makeText(this, "Could not get location!",Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                if(pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(this, "Could not get location!",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else{
            // display something went wrong
            if(pd != null) {
                pd.dismiss();
            }
            Toast.makeText(this, "Could not get location!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Provider status changes are ignored here; GPS availability is checked again in onResume
     * through checkIfGpsEnabled.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    /**
     * Prepares an empty list for a new search. A new albumList and Bid_Adapter replace the old
     * ones, so earlier results are dropped and GetPostsAsyncTask fills the new list. The dialog
     * shown at the start is dismissed at the end of this method, so it covers only the setup; the
     * task shows its own dialog.
     */
    private void initViews() {
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.ViewPostsFetchingPostAsyncTaskMessage));
        pd.setCancelable(false);
        try {
            // BadTokenException is swallowed, so a call while the window is not attached does not
            // crash the activity.
            pd.show();
        } catch (WindowManager.BadTokenException e) {
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        albumList = new ArrayList<>();
        // The adapter gets the admin user ID and flag, the same values OpenMap and
        // OpenAdvancedSearch pass on.
        adapter = new Bid_Adapter(this, albumList, "Search", searchAsAdminForUserID, searchAsAdmin);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(Bid_SearchBids.this, 1);
        recyclerView.setLayoutManager(mLayoutManager);

        // Pull-to-refresh is allowed only while the first row is fully visible. Position 3 at the
        // top disables it, position 0 enables it, and NO_POSITION, as with an empty list, leaves
        // it unchanged.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                Log.d(TAG, String.valueOf(((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition()));
                if(((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                    if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        swipeLayout.setEnabled(false);
                    } else {
                        swipeLayout.setEnabled(true);
                    }
                }
            }

        });

        if (!spacingAddedToList) {
            spacingAddedToList = true;
            // One column with 5dp spacing on every side, including the outer edges.
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
        }

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        if (isDestroyed()) {
            if (pd != null) {
                pd.dismiss();
            }
            return;
        }

        pd.dismiss();

        if(txtGPSLocation.getText().toString().equals("Loading...")){
            txtGPSLocation.setText("Location Not Found");
        }
    }

    /**
     * Only the GPS provider is checked, so network-only location still counts as disabled. The
     * label text set here is what onLocationChanged replaces and what the Loading... checks
     * elsewhere look for.
     */
    private void checkIfGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            txtGPSLocation.setText("Your GPS is disabled. Touch here to enable.");
            Toast.makeText(this, "Your GPS is disabled!", Toast.LENGTH_LONG).show();
            gpsDisabled = true;
        } else {
            txtGPSLocation.setText("Loading...");
            gpsDisabled = false;
        }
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

        /**
         * Splits the spacing so that each gap between columns adds up to one spacing. With
         * includeEdge, 3 columns and spacing 12, columns 0, 1 and 2 get left/right 12/4, 8/8 and
         * 4/12; without it they get 0/8, 4/4 and 8/0. With edges, top spacing goes to the first
         * row only; without edges, it goes to every row after the first.
         */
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
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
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
        // The result is rounded, so 5dp is 10px at density 2, and 7.5px at density 1.5 rounds to
        // 8px.
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Resolves the saved link ID into a post ID and opens that post. It sends params[0] encrypted
     * with strUserID, trims the reply and parses it as an object. linkGoTo opp opens
     * Bid_Description and post opens Post_Description, each with linkStatus. Any other linkGoTo or
     * status, or a parse error, only closes the dialog.
     */
    public class GetPostIDFromPostGUIDAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        String PostID_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PostID_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_POST_ID_FROM_GUID);

            // Shown without the isFinishing check used in GetPostsAsyncTask. This task's own pd
            // field is the dialog that conditionallyGoToBid hands to TaskCanceler.
            pd = new ProgressDialog(Bid_SearchBids.this);
            pd.setMessage("Going to post... Please wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(PostID_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                urlConnection.connect();

                // Unlike the profile and full-user tasks, this request uses encryptUser with the
                // current user ID.
                String encryptedGet = Rijndael.encryptUser(params[0], strUserID, Bid_SearchBids.this);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("userDataEncrypted", encryptedGet);
                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());

                printout.writeBytes(jsonObj.toString());
                printout.flush();
                printout.close();

                StringBuilder urlResponse = new StringBuilder();
                int status = urlConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        urlResponse.append(line + "\n");
                    }
                    bufferedReader.close();
                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }

                urlResponse.deleteCharAt(0); // remove some front gibberish to make json readable
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable
                urlResponse.deleteCharAt(urlResponse.length() - 1);
                urlResponse.deleteCharAt(urlResponse.length() - 1);

                return Utils_Main.sbToCleanString(urlResponse);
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
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // flag stays 1 only when doInBackground returned a string, so result is not null in
            // this branch.
            if (flag == 1) {
                try {
                    JSONObject jsonObjTest = new JSONObject(result);
                    String status = "";
                    if (jsonObjTest.has("status")) {
                        status = jsonObjTest.getString("status");
                    }
                    if (status.equals("success")) {
                        String localPostID = "";
                        if(jsonObjTest.has("postID")){
                            localPostID = jsonObjTest.getString("postID");
                            // opp opens the opportunity detail with BidStatus, and post opens the
                            // post detail with PostStatus; any other value opens nothing.
                            if(linkGoTo.equals("opp")){
                                Intent intent = new Intent(Bid_SearchBids.this, Bid_Description.class);
                                intent.putExtra("ID", localPostID);
                                intent.putExtra("BidStatus", linkStatus);
                                startActivity(intent);
                            }
                            else if (linkGoTo.equals("post")){
                                Intent intent = new Intent(Bid_SearchBids.this, Post_Description.class);
                                intent.putExtra("ID", localPostID);
                                intent.putExtra("PostStatus", linkStatus);
                                startActivity(intent);
                            }
                        }

                        pd.dismiss();
                    } else if (status.equals("invalid")) {
                        pd.dismiss();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                    } else {
                        pd.dismiss();
                    }
                }


                catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                }
            } else if (flag == 0) {
                // A non-OK status, a short body and a failed connection all end here with the
                // no-internet message.
                pd.dismiss();
                Toast.makeText(Bid_SearchBids.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the user's profile and stores the home office coordinates under the per-user keys
     * that OpenMap reads. This task has no pd field, so it replaces and dismisses the activity's
     * pd. A missing lat or lon is stored as "0", and both being "0" is what OpenMap and
     * CheckIfFullUserAsyncTask treat as unset, so such a profile is fetched again on the next
     * creation.
     */
    public class LoadProfileAsyncTask extends AsyncTask<String, Void, String> {
        String LoadProfile_URL;
        int flag = 1;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProfile_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_PROFILE_LOAD_URL);

            pd = new ProgressDialog(Bid_SearchBids.this);
            pd.setMessage("Loading Posts... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String line = "";
            String result = "";
            StringBuilder urlResponse = new StringBuilder();
            String userID = params[0];

            try {
                URL url = new URL(LoadProfile_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                urlConnection.connect();

                String toEncrypt = userID;
                // Encrypted with Rijndael.encrypt without the user ID; the reply goes through
                // Rijndael.decryptUser before parsing.
                String encryptedStringOfUserID = Rijndael.encrypt(toEncrypt);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("userDataEncrypted", encryptedStringOfUserID);
                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());

                printout.writeBytes(jsonObj.toString());
                printout.flush();
                printout.close();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    while ((line = bufferedReader.readLine()) != null) {
                        urlResponse.append(line + "\n");
                    }
                    bufferedReader.close();

                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }


                urlResponse.deleteCharAt(0); // remove some front gibberish to make json readable
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable

                result = urlResponse + "";
                result = Rijndael.decryptUser(result, Bid_SearchBids.this);
                // Every backslash is removed after decryption, whereas the search task pads
                // backslashes with spaces instead.
                result = result.replaceAll("\\\\", "");  // first param is regex which needs to be escaped, second is what to replace with
                return result;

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
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Once the activity is gone, only the dialog is dismissed and the reply is ignored.
            if (isDestroyed()) {
                if (pd != null) {
                    pd.dismiss();
                }
            } else {
                super.onPostExecute(result);
                if (flag == 1) {
                    try {
                        JSONObject json = new JSONObject(result);
                        pd.dismiss();
                        String status = "";
                        String reason = "";
                        if (json.has("status")) {
                            status = json.getString("status");
                        }
                        if (json.has("reason")) {
                            reason = json.getString("reason");
                        }

                        if (status.equals("success")) {
                            // Store the home office coordinates for this user
                            String lat = "0";
                            if(json.has("lat")){
                                lat = json.getString("lat");
                            }
                            String lon = "0";
                            if(json.has("lon")){
                                lon = json.getString("lon");
                            }

                            SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
                            SharedPreferences.Editor editor = data.edit();
                            // The key suffix comes from the UserID preference, the same suffix
                            // onCreate and OpenMap use when they read these keys.
                            String UserID = data.getString("UserID", "");
                            editor.putString("homeOfficeLat_" + UserID, lat);
                            editor.putString("homeOfficeLon_" + UserID, lon);
                            editor.commit();
                            pd.dismiss();
                        } else if (status.equals("invalid")) {
                            pd.dismiss();
                            Toast.makeText(Bid_SearchBids.this, " Invalid User!", Toast.LENGTH_SHORT).show();
                        } else if (status.equals("failure")) {
                            pd.dismiss();
                            if (reason.equals("noaccess")) {
                                Toast.makeText(Bid_SearchBids.this, "You are not allowed to get this data!", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Bid_SearchBids.this, " Error getting profile data! 6", Toast.LENGTH_SHORT).show();
                            }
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
                    Toast.makeText(Bid_SearchBids.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                } else {
                    pd.dismiss();
                }
            }
        }
    }

    /**
     * Asks the server whether the stored user is a full user and stores 1 or 0 under isFullUser.
     * The value is 1 only for status success with fullUser true; every other reply gives 0.
     * Afterwards it starts LoadProfileAsyncTask when onCreate found no usable home office
     * coordinates, which is the only place in this screen where a profile load begins.
     */
    public class CheckIfFullUserAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        String CheckUser_URL;
        int flag = 1;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CheckUser_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_CHECK_IF_FULLUSER_URL);

            // Kept in this task's own field so that TaskCanceler and onDestroy can reach this
            // dialog.
            pd = new ProgressDialog(Bid_SearchBids.this);
            pd.setMessage("Checking User Permissions... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation dbValidation = new Utils_DbValidation();
            String line = "";
            StringBuilder urlResponse = new StringBuilder();
            String userID = params[0];

            try {
                URL url = new URL(CheckUser_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                urlConnection.connect();

                String toEncrypt = userID;
                String encryptedStringOfUserID = Rijndael.encrypt(toEncrypt);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("userDataEncrypted", encryptedStringOfUserID);
                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());

                printout.writeBytes(jsonObj.toString());
                printout.flush();
                printout.close();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    while ((line = bufferedReader.readLine()) != null) {
                        urlResponse.append(line + "\n");
                    }
                    bufferedReader.close();

                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }


                urlResponse.deleteCharAt(0); // remove some front gibberish to make json readable
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable

                return Utils_Main.sbToCleanString(urlResponse);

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
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Returns without touching the dialog; onDestroy has already dismissed it through
            // checkIfFullUserAsyncTask.
            if (isDestroyed()) {
                return;
            }
            super.onPostExecute(result);
            if (flag == 1) {
                try {
                    pd.dismiss();
                    JSONObject jsonObjTest = new JSONObject(result);
                    String status = "";
                    if (jsonObjTest.has("status")) {
                        status = jsonObjTest.getString("status").trim();
                    }
                    // Reset to 0 before the status is checked, so a non-success reply stores 0.
                    isFullUser = "0";
                    if (status.equals("success")) {
                        String localfullUser = "";
                        if(jsonObjTest.has("fullUser")){
                            localfullUser = jsonObjTest.getString("fullUser").trim();
                        }
                        if(localfullUser.equals("true")){
                            isFullUser = "1";
                        }
                    }

                    // Load the profile when no home office coordinates are stored
                    if (homeOfficeLat == null || homeOfficeLon == null || homeOfficeLat.equals(DEFAULT1) || homeOfficeLon.equals(DEFAULT1) || homeOfficeLat.length() == 0 || homeOfficeLon.length() == 0 || (homeOfficeLat.equals("0") && homeOfficeLon.equals("0")) ){
                        // The condition matches the one in OpenMap but uses the values read in
                        // onCreate rather than rereading preferences.
                        LoadProfileAsyncTask loadProfileAsyncTask = new LoadProfileAsyncTask();
                        loadProfileAsyncTask.execute(strUserID);
                    }
                    else{
                        if (pd != null) {
                            pd.dismiss();
                        }
                    }
                    SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("isFullUser", isFullUser);
                    editor.commit();


                } catch (JSONException ex) {
                    // Only JSONException is caught here, and a parse failure shows the generic
                    // error toast.
                    Log.d(TAG, "CATCH JSONException", ex);
                    ex.printStackTrace();
                    if (pd != null) {
                        pd.dismiss();
                    }
                    Toast.makeText(Bid_SearchBids.this, getString(R.string.BidDescriptionSomethingWentWrong), Toast.LENGTH_SHORT).show();
                }
            } else if (flag == 0) {
                if (pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(Bid_SearchBids.this, getString(R.string.NoInternetWarningMessage), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the encrypted params[0] and checks the reply status; any result other than success
     * finishes this screen with an error toast. doInBackground runs off the main thread, so its
     * failure toasts are posted through runOnUiThread.
     */
    public class GetPostImageAsyncTask extends AsyncTask<String, Void, String> {
        String GetPostImage_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GetPostImage_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_POST_IMAGES_URL);
        }

        @Override
        protected String doInBackground(String... params) {

            String line = "";
            StringBuilder urlResponse = new StringBuilder();
            String userID = params[0];

            try {
                URL url = new URL(GetPostImage_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                urlConnection.connect();

                String encryptedStringOfUserIDToGetPicsForUser = Rijndael.encrypt(userID);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("userDataEncrypted", encryptedStringOfUserIDToGetPicsForUser);
                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());

                printout.writeBytes(jsonObj.toString());
                printout.flush();
                printout.close();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    while ((line = bufferedReader.readLine()) != null) {
                        urlResponse.append(line + "\n");
                    }
                    bufferedReader.close();

                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());

                }

                urlResponse.deleteCharAt(0); // remove some front gibberish to make json readable
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);
                urlResponse.deleteCharAt(0);

                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable
                urlResponse.deleteCharAt(urlResponse.length() - 1); //remove some end gibberish to make json readable

                return Utils_Main.sbToCleanString(urlResponse);

            } catch (MalformedURLException ex) {
                // Each failure shows this toast from the background thread and then sets flag to
                // 0, which in onPostExecute finishes the screen with the no-internet message.
                runOnUiThread(() -> Toast.makeText(Bid_SearchBids.this, "Error getting Posts!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 1", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (IOException ex) {
                runOnUiThread(() -> Toast.makeText(Bid_SearchBids.this, "Error getting Posts!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 2", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (JSONException ex) {
                runOnUiThread(() -> Toast.makeText(Bid_SearchBids.this, "Error getting Posts!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 3", ex);
                flag = 0;
                ex.printStackTrace();
            } catch (Exception ex) {
                runOnUiThread(() -> Toast.makeText(Bid_SearchBids.this, "Error getting Posts!", Toast.LENGTH_LONG).show());
                Log.d(TAG, "CATCH 4", ex);
                flag = 0;
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // This task has no dialog of its own, so the destroyed branch dismisses the activity's
            // pd.
            if (isDestroyed()) {
                if (pd != null) {
                    pd.dismiss();
                }
            } else {
                super.onPostExecute(result);
                if (flag == 1) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);

                        String status = "";

                        if (jsonObj.has("status")) {
                            status = jsonObj.getString("status").trim();
                        }

                        if (status.equals("success")) {
                            // nothing to do on success
                        } else if (status.equals("failure")) {
                            finish();
                            Toast.makeText(Bid_SearchBids.this, "Error uploading post", Toast.LENGTH_SHORT).show();
                        } else {
                            finish();
                            Toast.makeText(Bid_SearchBids.this, "Error uploading post", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                        Toast.makeText(Bid_SearchBids.this, "Error uploading post", Toast.LENGTH_SHORT).show();
                    }
                } else if (flag == 0) {
                    finish();
                    Toast.makeText(Bid_SearchBids.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}

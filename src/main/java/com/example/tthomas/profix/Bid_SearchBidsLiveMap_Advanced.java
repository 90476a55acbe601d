/*
 * Lets a user set the filters for a live-map search of bids and sends them on to the map screen.
 * On creation the activity fills the form from the "AppData" shared preferences, and from a server
 * request for trade categories when none are stored locally. doSearch reads the form and turns
 * durations into seconds and clock times into seconds since midnight. It geocodes the start and
 * destination addresses, checks the values, writes them back to the same preference keys and
 * starts Bid_SearchBidsLiveMap with the extras it received, while doReset blanks those keys
 * instead. An unread-message badge is kept in step through EventBus events received between
 * onStart and onStop and through a stored count.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Spinner, EditText and CheckBox fields are bound once in onCreate and read again by doSearch,
 * so any widget used by doSearch must be looked up in onCreate first.
 */
public class Bid_SearchBidsLiveMap_Advanced extends AppCompatActivity {

    /**
     * Log tag taken from the runtime class name; used by the debug logs in doSearch,
     * getLocationFromAddress and the category task.
     */
    private final String TAG = this.getClass().getName();

    private ImageView placeBidImage;
    private TextView placeBidText;
    private ImageView addPostImage;
    private TextView addPostText;

    /**
     * Read from the "UserID" preference in onCreate; the methods shown here do not read it again.
     */
    String strUserID;

    /**
     * Shared by getLocationFromAddress and LoadCategoriesAsyncTask, and each of them replaces it
     * with a new dialog, so whichever ran last owns the reference that dismiss calls use.
     */
    ProgressDialog pd;

    EditText txtJobTitle;
    EditText txtDescription;
    EditText txtAddressCity;
    EditText txtAddressState;
    EditText txtAddressZIP;
    EditText txtDestinationAddressCity;
    EditText txtDestinationAddressState;
    EditText txtDestinationAddressZIP;

    EditText txtAddressLine1;
    EditText txtAddressLine2;
    EditText txtDestinationAddressLine1;
    EditText txtDestinationAddressLine2;

    EditText txtMaxNumOfStops;
    EditText txtStopDuration;
    EditText txtBreakDuration;
    EditText txtEarliestBreak;
    EditText txtLatestBreak;
    EditText txtEndAt;
    EditText txtStartAt;

    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;

    Spinner SpinnerPricePriority;
    Spinner SpinnerTradeType;
    Spinner SpinnerVehicleType;

    CheckBox CheckBoxExcludeExternalPosts;
    CheckBox CheckBoxDisableSuggestRoute;

    /**
     * Admin search settings default to off, zero or empty, are overwritten from the launching
     * intent's extras in onCreate, and are passed unchanged to the map screen by doSearch and
     * doReset.
     */
    Boolean searchAsAdmin = false;
    int adminSearchTradeCatCode = 0;
    String adminSearchTradeCatDesc = "";
    String searchAsAdminForUserID = "";
    String adminSearchCompanyName = "";

    /**
     * Fallback for every saved-search preference read, so a key that was never written loads as
     * empty and its field is left untouched.
     */
    public static final String DEFAULT = "";


    /**
     * Stopping before starting means startService creates the service again on each resume,
     * instead of only delivering another start request to a running instance.
     */
    public void onResume() {
        super.onResume();

        //get unread messages
        stopService(new Intent(this, UnseenMessagesService.class));
        startService(new Intent(this, UnseenMessagesService.class));
    }

    public void onStop() {
        // Unregistering before super.onStop pairs with the registration in onStart, so
        // onUnseenMessagesEvent only runs while the activity is started.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registering in onStart happens before onResume restarts the message service, so the
        // subscriber is already in place when the service begins.
        EventBus.getDefault().register(this);

        super.onStart();
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, which setMessagesNotification requires
     * because it changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent e)
    {
        // The count is trimmed before use, so the badge check and the stored value both see it
        // without surrounding whitespace.
        String numOfUnseenMessages_IN = e.numOfUnseenMessages;
        numOfUnseenMessages_IN = numOfUnseenMessages_IN.trim();
        setMessagesNotification(numOfUnseenMessages_IN);

        //save in shared prefs
        storeNumOfUnseenMessages(numOfUnseenMessages_IN);
    }

    /**
     * Saves the count under "NumOfUnreadMessages" so the next onCreate can show the badge at once,
     * before any new event arrives.
     */
    public void storeNumOfUnseenMessages (String numOfUnseenMessages)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
    }

    /**
     * Shows the badge only for a non-empty count other than "0" or "N/A", and picks a text size
     * and margins by the number of digits so the number fits inside the image.
     */
    public void setMessagesNotification(String numOfUnseenMessages)
    {
        if (numOfUnseenMessages.length() > 0 && !numOfUnseenMessages.equals("0") && !numOfUnseenMessages.equals("N/A"))
        {
            //show
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            //set
            Integer numOfUnseenMessages_Num = Integer.valueOf(numOfUnseenMessages);

            // One digit uses 9dp text with a 4.5dp left margin, two digits use 7dp text, and three
            // or more use 6dp text, each nudged down further.
            if (numOfUnseenMessages_Num < 10)
            {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);

                //define margins
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                rlp.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(rlp);

                //set text
                imgMessageNotificationText.setText(numOfUnseenMessages);
            }
            else
            if (numOfUnseenMessages_Num < 100)
            {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);

                //define margins
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                rlp.setMargins((int) Utils_Main.dpToPx(this, 3f), (int) Utils_Main.dpToPx(this, 2f), 0, 0);
                imgMessageNotificationText.setLayoutParams(rlp);

                //set text
                imgMessageNotificationText.setText(numOfUnseenMessages);
            }
            else
            {
                // Larger counts are capped for display, so 1500 is shown as "999"; the uncapped
                // value is what gets stored.
                if (numOfUnseenMessages_Num > 999)
                {
                    numOfUnseenMessages = "999";
                }

                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);

                //define margins
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                rlp.setMargins((int) Utils_Main.dpToPx(this, 2f), (int) Utils_Main.dpToPx(this, 3f), 0, 0);
                imgMessageNotificationText.setLayoutParams(rlp);

                //set text
                imgMessageNotificationText.setText(numOfUnseenMessages);
            }
        }
        else
        {
            // Blanking the text as well as hiding both views means an old number cannot reappear
            // if the badge is later shown again.
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Display texts for the trade spinner, with "All" at index 0 once it is loaded; it must stay
     * in step with categoryMap.
     */
    ArrayList<String> CategoryArrayList = new ArrayList<>();
    /**
     * Maps a category key to its display text; doSearch searches it by value to turn the selected
     * text back into the key it saves.
     */
    HashMap<String, String> categoryMap = new HashMap<String, String>();
    /**
     * Priority labels in spinner order; PriorityTypeHashMap maps each label to the value that is
     * saved.
     */
    ArrayList<String> PriorityTypeArrayList = new ArrayList<>();
    HashMap<String, String> PriorityTypeHashMap = new HashMap<String, String>();
    /**
     * Vehicle labels in spinner order; VehicleTypeHashMap maps each label to the value that is
     * saved.
     */
    ArrayList<String> VehicleTypeArrayList = new ArrayList<>();
    HashMap<String, String> VehicleTypeHashMap = new HashMap<String, String>();

    /**
     * Builds the spinner data before binding views because the adapters made later in this method
     * need those lists, then reads the intent extras and restores every saved filter from
     * "AppData" into the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advanced_live_map);

        // Both value lists must exist before the spinners restore their saved selection further
        // down, because that restore searches the lists.
        setPriorityValues();
        setVehicleValues();

        imgMessageNotificationText = (TextView)findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView)findViewById(R.id.imgMessageNotification);

        txtMaxNumOfStops = (EditText)findViewById(R.id.txtMaxNumOfStops);
        txtStopDuration = (EditText)findViewById(R.id.txtStopDuration);
        txtBreakDuration = (EditText)findViewById(R.id.txtBreakDuration);
        txtEarliestBreak = (EditText)findViewById(R.id.txtEarliestBreak);
        txtLatestBreak = (EditText)findViewById(R.id.txtLatestBreak);
        txtEndAt = (EditText)findViewById(R.id.txtEndAt);
        txtStartAt = (EditText)findViewById(R.id.txtStartAt);
        txtJobTitle = (EditText)findViewById(R.id.txtJobTitle);
        txtDescription = (EditText)findViewById(R.id.txtDescription);
        SpinnerTradeType = (Spinner)findViewById(R.id.SpinnerTradeType);
        txtAddressLine1 = (EditText)findViewById(R.id.txtAddressLine1);
        txtAddressLine2 = (EditText)findViewById(R.id.txtAddressLine2);
        txtAddressCity = (EditText)findViewById(R.id.txtAddressCity);
        txtAddressState = (EditText)findViewById(R.id.txtAddressState);
        txtAddressZIP = (EditText)findViewById(R.id.txtAddressZIP);
        txtDestinationAddressLine1 = (EditText)findViewById(R.id.txtDestinationAddressLine1);
        txtDestinationAddressLine2 = (EditText)findViewById(R.id.txtDestinationAddressLine2);
        txtDestinationAddressCity = (EditText)findViewById(R.id.txtDestinationAddressCity);
        txtDestinationAddressState = (EditText)findViewById(R.id.txtDestinationAddressState);
        txtDestinationAddressZIP = (EditText)findViewById(R.id.txtDestinationAddressZIP);
        SpinnerPricePriority = (Spinner)findViewById(R.id.SpinnerPricePriority);
        SpinnerVehicleType = (Spinner)findViewById(R.id.SpinnerVehicleType);
        CheckBoxExcludeExternalPosts = (CheckBox)findViewById(R.id.CheckBoxExcludeExternalPosts);
        CheckBoxDisableSuggestRoute = (CheckBox)findViewById(R.id.CheckBoxDisableSuggestRoute);

        // Each time field opens the same picker and passes its own label, which is appended to the
        // chosen time and later removed again by cleanDateInput.
        txtEarliestBreak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                EditText selectedTime = (EditText)v;
                Bid_SearchBidsLiveMap_Advanced.this.openTimePicker(Bid_SearchBidsLiveMap_Advanced.this, selectedTime, "Earliest Break");
            }
        });

        txtLatestBreak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText selectedTime = (EditText)v;
                Bid_SearchBidsLiveMap_Advanced.this.openTimePicker(Bid_SearchBidsLiveMap_Advanced.this, selectedTime, "Latest Break");
            }
        });

        txtStartAt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText selectedTime = (EditText)v;
                Bid_SearchBidsLiveMap_Advanced.this.openTimePicker(Bid_SearchBidsLiveMap_Advanced.this, selectedTime, "Start At");
            }
        });

        txtEndAt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText selectedTime = (EditText)v;
                Bid_SearchBidsLiveMap_Advanced.this.openTimePicker(Bid_SearchBidsLiveMap_Advanced.this, selectedTime, "End At");
            }
        });

        //get boolean variables
        if (getIntent().hasExtra("searchAsAdmin")) {
            // Each extra is read only when present, so a missing one keeps the field's default
            // rather than the getter's fallback.
            searchAsAdmin = getIntent().getBooleanExtra("searchAsAdmin", false);
        }

        //get string variables
        if (getIntent().hasExtra("searchAsAdminForUserID")) {
            searchAsAdminForUserID = getIntent().getStringExtra("searchAsAdminForUserID");
        }

        //get int variables
        if (getIntent().hasExtra("adminSearchTradeCatCode")) {
            adminSearchTradeCatCode = getIntent().getIntExtra("adminSearchTradeCatCode", 0);
        }

        if (getIntent().hasExtra("adminSearchTradeCatDesc")) {
            adminSearchTradeCatDesc = getIntent().getStringExtra("adminSearchTradeCatDesc");
        }

        if (getIntent().hasExtra("adminSearchCompanyName")) {
            adminSearchCompanyName = getIntent().getStringExtra("adminSearchCompanyName");
        }



        //check if messages count available locally
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);

        String numOfUnseenMessages = sharedPreferences.getString("NumOfUnreadMessages", "");
        if (numOfUnseenMessages != null) {
            // Restores the badge from the last stored count, so the number shows before the
            // service reports a new one; an empty stored value hides it.
            setMessagesNotification(sharedPreferences.getString("NumOfUnreadMessages", ""));
        }

        //get locally stored category data
        String userCategoryList_json = sharedPreferences.getString("CategoryArrayList", "");
        String userCategoryMap_json = sharedPreferences.getString("CategoryHashMap", "");
        Gson gson = new Gson();
        //check if data exists
        CategoryArrayList = gson.fromJson(userCategoryList_json, new TypeToken<ArrayList<String>>(){}.getType());
        if (CategoryArrayList != null)
        {
            CategoryArrayList.add(0, "All");
        }
        // A missing map is replaced with an empty one, so the containsKey calls below and the loop
        // in doSearch never see null.
        categoryMap = gson.fromJson(userCategoryMap_json, new TypeToken<HashMap<String, String>>(){}.getType());
        if (categoryMap == null) {
            categoryMap = new HashMap<String, String>();
        }

        // Either an absent or an empty list or map triggers a fresh load from the server, whose
        // onPostExecute rebuilds both and fills the spinner.
        if (CategoryArrayList == null || CategoryArrayList.size() == 0 || categoryMap == null || categoryMap.size() == 0)
        {
            //load spinners from server
            LoadCategoriesAsyncTask loadCategoriesAsync = new LoadCategoriesAsyncTask();
            loadCategoriesAsync.execute();
            // execute runs onPreExecute at once, so pd is already the task's dialog here, and
            // TaskCanceler can dismiss it for a request that never returns.
            this.taskCanceler = new TaskCanceler(loadCategoriesAsync, false, this, null, pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }
        else
        {
            // Cached categories fill the spinner at once and select "All", which restoring the
            // saved category below may then change.
            ArrayAdapter<String> adapterTradeType = new ArrayAdapter<String>(this, R.layout.layout_spinner_item_text, CategoryArrayList);
            adapterTradeType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            SpinnerTradeType.setAdapter(adapterTradeType);
            SpinnerTradeType.setSelection(CategoryArrayList.indexOf("All"), true);
        }

        // The priority and vehicle spinners are filled in label order, which is why the restore
        // code can turn a label into a position with indexOf.
        ArrayAdapter<String> adapterPriority = new ArrayAdapter<String>(this, R.layout.layout_spinner_item_text, PriorityTypeArrayList);
        adapterPriority.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerPricePriority.setAdapter(adapterPriority);

        ArrayAdapter<String> adapterVehicleType = new ArrayAdapter<String>(this, R.layout.layout_spinner_item_text, VehicleTypeArrayList);
        adapterVehicleType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerVehicleType.setAdapter(adapterVehicleType);



        //get stored advanced search data
        String searchTitle = sharedPreferences.getString("bidSearchTitle", DEFAULT);
        // Every key read here is written by doSearch and blanked by doReset, so the names must
        // match in all three places.
        String searchDesc = sharedPreferences.getString("bidSearchDesc", DEFAULT);
        String searchTradeCat = sharedPreferences.getString("bidSearchTradeCat", DEFAULT);

        String searchAddressLine1 = sharedPreferences.getString("bidSearchAddressLine1", DEFAULT);
        String searchAddressLine2 = sharedPreferences.getString("bidSearchAddressLine2", DEFAULT);
        String searchAddressCity = sharedPreferences.getString("bidSearchAddressCity", DEFAULT);
        String searchAddressState = sharedPreferences.getString("bidSearchAddressState", DEFAULT);
        String searchAddressZIP = sharedPreferences.getString("bidSearchAddressZIP", DEFAULT);

        String liveMapAddressLine1 = sharedPreferences.getString("liveMapAddressLine1", DEFAULT);
        String liveMapAddressLine2 = sharedPreferences.getString("liveMapAddressLine2", DEFAULT);
        String liveMapAddressCity = sharedPreferences.getString("liveMapAddressCity", DEFAULT);
        String liveMapAddressState = sharedPreferences.getString("liveMapAddressState", DEFAULT);
        String liveMapAddressZIP = sharedPreferences.getString("liveMapAddressZIP", DEFAULT);

        String liveMapMaxNumOfStops = sharedPreferences.getString("liveMapMaxNumOfStops", DEFAULT);
        String liveMapStopDuration = sharedPreferences.getString("liveMapStopDuration", DEFAULT);
        String liveMapBreakDuration = sharedPreferences.getString("liveMapBreakDuration", DEFAULT);
        String liveMapEarliestBreak = sharedPreferences.getString("liveMapEarliestBreak", DEFAULT);
        String liveMapLatestBreak = sharedPreferences.getString("liveMapLatestBreak", DEFAULT);
        String liveMapEndAt = sharedPreferences.getString("liveMapEndAt", DEFAULT);
        String liveMapStartAt = sharedPreferences.getString("liveMapStartAt", DEFAULT);
        String liveMapSpinnerPricePriority = sharedPreferences.getString("liveMapSpinnerPricePriority", DEFAULT);
        String liveMapSpinnerVehicleType = sharedPreferences.getString("liveMapSpinnerVehicleType", DEFAULT);
        String liveMapCheckBoxExcludeExternalPosts = sharedPreferences.getString("liveMapCheckBoxExcludeExternalPosts", DEFAULT);
        String liveMapCheckBoxDisableSuggestRoute = sharedPreferences.getString("liveMapCheckBoxDisableSuggestRoute", DEFAULT);

        //set advanced search fields
        if (searchTitle != null && searchTitle.length() > 0)
        {
            txtJobTitle.setText(searchTitle);
        }

        if (searchDesc != null && searchDesc.length() > 0)
        {
            txtDescription.setText(searchDesc);
        }

        // Restores the category only when its saved key is still in categoryMap; a saved empty
        // key, which doSearch stores for "All", leaves the current selection.
        if (searchTradeCat != null && searchTradeCat.length() > 0 && CategoryArrayList != null && categoryMap.containsKey(searchTradeCat))
        {
            String category = categoryMap.get(searchTradeCat);
            SpinnerTradeType.setSelection(CategoryArrayList.indexOf(category), true);
        }

        if (searchAddressLine1 != null && searchAddressLine1.length() > 0)
        {
            txtAddressLine1.setText(searchAddressLine1);
        }

        if (searchAddressLine2 != null && searchAddressLine2.length() > 0)
        {
            txtAddressLine2.setText(searchAddressLine2);
        }

        if (searchAddressCity != null && searchAddressCity.length() > 0)
        {
            txtAddressCity.setText(searchAddressCity);
        }

        if (searchAddressState != null && searchAddressState.length() > 0)
        {
            txtAddressState.setText(searchAddressState);
        }

        if (searchAddressZIP != null && searchAddressZIP.length() > 0)
        {
            txtAddressZIP.setText(searchAddressZIP);
        }

        if (liveMapAddressLine1 != null && liveMapAddressLine1.length() > 0)
        {
            txtDestinationAddressLine1.setText(liveMapAddressLine1);
        }

        if (liveMapAddressLine2 != null && liveMapAddressLine2.length() > 0)
        {
            txtDestinationAddressLine2.setText(liveMapAddressLine2);
        }

        if (liveMapAddressCity != null && liveMapAddressCity.length() > 0)
        {
            txtDestinationAddressCity.setText(liveMapAddressCity);
        }

        if (liveMapAddressState != null && liveMapAddressState.length() > 0)
        {
            txtDestinationAddressState.setText(liveMapAddressState);
        }

        if (liveMapAddressZIP != null && liveMapAddressZIP.length() > 0)
        {
            txtDestinationAddressZIP.setText(liveMapAddressZIP);
        }

        if (liveMapMaxNumOfStops != null && liveMapMaxNumOfStops.length() > 0)
        {
            txtMaxNumOfStops.setText(liveMapMaxNumOfStops);
        }

        if (liveMapStopDuration != null && liveMapStopDuration.length() > 0)
        {
            //check if interger
            if (isInteger(liveMapStopDuration))
            {
                //set minutes
                String minutes = String.valueOf(Integer.parseInt(liveMapStopDuration) / 60);
                // Durations are saved in seconds and shown in minutes, so a stored "900" displays
                // as "15"; a value that is not an integer leaves the field empty.
                txtStopDuration.setText(minutes);
            }
        }

        if (liveMapBreakDuration != null && liveMapBreakDuration.length() > 0)
        {
            //check if interger
            if (isInteger(liveMapBreakDuration))
            {
                //set minutes
                String minutes = String.valueOf(Integer.parseInt(liveMapBreakDuration) / 60);
                txtBreakDuration.setText(minutes);
            }
        }

        if (liveMapEarliestBreak != null && liveMapEarliestBreak.length() > 0)
        {
            //stored value is seconds since midnight - read it in UTC
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Reading the seconds as a time on 1 January 1970 in UTC turns them into a clock time
            // on that day regardless of the device zone; for example 52200 becomes 2:30 PM.
            c.setTimeInMillis(Integer.parseInt(liveMapEarliestBreak)*1000l);

            // getCalendarHour maps hour 0 to "12", so a stored 2700 shows as "12:45 AM".
            String hour = getCalendarHour(c);
            String minute = getCalendarMinute(c);

            //set time
            String selectedTime = hour + ":" + minute + " " + getAmPm(c);
            // The suffix must be one that cleanDateInput removes, because doSearch and
            // openTimePicker strip it before parsing the field.
            selectedTime += " (Earliest Break)";
            txtEarliestBreak.setText(selectedTime);
        }

        if (liveMapLatestBreak != null && liveMapLatestBreak.length() > 0)
        {
            //stored value is seconds since midnight - read it in UTC
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(Integer.parseInt(liveMapLatestBreak)*1000l);

            String hour = getCalendarHour(c);
            String minute = getCalendarMinute(c);

            //set time
            String selectedTime = hour + ":" + minute + " " + getAmPm(c);
            selectedTime += " (Latest Break)";
            txtLatestBreak.setText(selectedTime);
        }

        if (liveMapEndAt != null && liveMapEndAt.length() > 0)
        {
            //stored value is seconds since midnight - read it in UTC
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(Integer.parseInt(liveMapEndAt)*1000l);

            String hour = getCalendarHour(c);
            String minute = getCalendarMinute(c);

            //set time
            String selectedTime = hour + ":" + minute + " " + getAmPm(c);
            selectedTime += " (End At)";
            txtEndAt.setText(selectedTime);
        }

        if (liveMapStartAt != null && liveMapStartAt.length() > 0)
        {
            //stored value is seconds since midnight - read it in UTC
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(Integer.parseInt(liveMapStartAt)*1000l);

            String hour = getCalendarHour(c);
            String minute = getCalendarMinute(c);

            //set time
            String selectedTime = hour + ":" + minute + " " + getAmPm(c);
            selectedTime += " (Start At)";
            txtStartAt.setText(selectedTime);
        }

        if (liveMapSpinnerPricePriority != null && liveMapSpinnerPricePriority.length() > 0)
        {
            //get the key
            String priorityString = "";
            // The saved value is the mapped value such as "SOMEWHAT", so the label is found by
            // searching the map's values; "SOMEWHAT" gives "Somewhat" at index 1.
            for (Map.Entry<String, String> PriorityTypeHashEntry : PriorityTypeHashMap.entrySet())
            {
                if (liveMapSpinnerPricePriority.equals(PriorityTypeHashEntry.getValue()))
                {
                    priorityString = PriorityTypeHashEntry.getKey();
                    break;
                }
            }

            // When no entry matches, priorityString stays empty and indexOf returns -1.
            SpinnerPricePriority.setSelection(PriorityTypeArrayList.indexOf(priorityString), true);
        }

        if (liveMapSpinnerVehicleType != null && liveMapSpinnerVehicleType.length() > 0)
        {
            //get the key
            String vehicleTypeString = "";
            // Same reverse lookup for the vehicle: a saved "small_truck" gives "Cargo Van", which
            // is index 2 in VehicleTypeArrayList.
            for (Map.Entry<String, String> VehicleTypeHashEntry : VehicleTypeHashMap.entrySet())
            {
                if (liveMapSpinnerVehicleType.equals(VehicleTypeHashEntry.getValue()))
                {
                    vehicleTypeString = VehicleTypeHashEntry.getKey();
                    break;
                }
            }

            SpinnerVehicleType.setSelection(VehicleTypeArrayList.indexOf(vehicleTypeString), true);
        }

        if (liveMapCheckBoxExcludeExternalPosts != null && liveMapCheckBoxExcludeExternalPosts.length() > 0)
        {
            // Only the exact text "YES", as written by doSearch, checks the box; an empty value
            // leaves it unchecked.
            if (liveMapCheckBoxExcludeExternalPosts.equals("YES"))
            {
                CheckBoxExcludeExternalPosts.setChecked(true);
            }
        }

        if (liveMapCheckBoxDisableSuggestRoute != null && liveMapCheckBoxDisableSuggestRoute.length() > 0)
        {
            if (liveMapCheckBoxDisableSuggestRoute.equals("YES"))
            {
                CheckBoxDisableSuggestRoute.setChecked(true);
            }
        }

        //get user actions add bid or add post
        String customer = sharedPreferences.getString("IsCustomer", "");
        String vendor = sharedPreferences.getString("IsVendor", "");

        // Stored in the strUserID field.
        strUserID = sharedPreferences.getString("UserID", "");

        // A user who is both customer and vendor keeps the layout's default bottom bar; a
        // single-role user has one of the two buttons given a role-specific icon and label.
        if (customer.equals("YES") && vendor.equals("YES"))
        {

        }
        else
        if (customer.equals("YES"))
        {
            //shows own posts
            addPostImage = (ImageView)findViewById(R.id.imageView16);
            addPostImage.setImageResource(R.drawable.img_dashboard_post);
            addPostText = (TextView)findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");
        }
        else
        if (vendor.equals("YES"))
        {
            //shows own bids
            placeBidImage = (ImageView)findViewById(R.id.imageView15);
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
            placeBidText = (TextView)findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");
        }
    }

    /**
     * Pads the minute to two digits, so 5 becomes "05" and times read like "9:05".
     */
    public String getCalendarMinute (Calendar calendar)
    {
        String minute_IN = String.format("%02d", calendar.get(Calendar.MINUTE));
        return minute_IN;
    }

    /**
     * Calendar.HOUR runs from 0 to 11, so 0 (midnight or noon) is shown as "12" to match 12-hour
     * clock text.
     */
    public String getCalendarHour (Calendar calendar)
    {
        String hour_IN = "";

        if (calendar.get(Calendar.HOUR) == 0)
        {
            hour_IN = "12";
        }
        else
        {
            hour_IN = String.valueOf(calendar.get(Calendar.HOUR) );
        }

        return hour_IN;
    }

    public String getAmPm (Calendar calendar)
    {
        String amPM_IN = "AM";

        // AM_PM is 0 for AM and 1 for PM (Calendar.AM and Calendar.PM).
        if (calendar.get(Calendar.AM_PM) == 1)
        {
            amPM_IN = "PM";
        }

        return amPM_IN;
    }

    /**
     * Checks a decimal integer text; used before the stored durations are divided, so non-numeric
     * text is skipped rather than thrown on.
     */
    public static boolean isInteger(String str) {
        return isInteger(str, 10);
    }

    /**
     * Accepts one optional leading minus followed by digits of the given radix: "-12" passes,
     * while "", "-" and "1-2" fail. Length is not checked, so a long digit string passes even if
     * it would overflow int.
     */
    public static boolean isInteger(String s, int radix) {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
            if(i == 0 && s.charAt(i) == '-') {
                if(s.length() == 1) return false;
                else continue;
            }
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        return true;
    }

    /**
     * Rebuilds both collections from scratch, so calling it again does not add duplicates; list
     * order sets the spinner order, and the map gives the value that is saved.
     */
    public void setPriorityValues() {
        PriorityTypeArrayList = new ArrayList<String>();
        PriorityTypeHashMap = new HashMap<String, String>();

        PriorityTypeArrayList.add("Absolutely");
        PriorityTypeArrayList.add("Somewhat");
        PriorityTypeArrayList.add("Not at all");

        PriorityTypeHashMap.put("Absolutely", "ABSOLUTELY");
        PriorityTypeHashMap.put("Somewhat", "SOMEWHAT");
        PriorityTypeHashMap.put("Not at all", "NOT_AT_ALL");
    }

    /**
     * The labels are what the user sees, and the mapped values ("car", "truck", "small_truck",
     * "racingbike", "foot") are what gets saved and searched by the restore code.
     */
    public void setVehicleValues() {
        VehicleTypeArrayList = new ArrayList<String>();
        VehicleTypeHashMap = new HashMap<String, String>();

        VehicleTypeArrayList.add("Car/Pickup Truck");
        VehicleTypeArrayList.add("Commercial Truck");
        VehicleTypeArrayList.add("Cargo Van");
        VehicleTypeArrayList.add("Bicycle");
        VehicleTypeArrayList.add("Walking");

        VehicleTypeHashMap.put("Car/Pickup Truck", "car");
        VehicleTypeHashMap.put("Commercial Truck", "truck");
        VehicleTypeHashMap.put("Cargo Van", "small_truck");
        VehicleTypeHashMap.put("Bicycle", "racingbike");
        VehicleTypeHashMap.put("Walking", "foot");
    }

    /**
     * Opens a 12-hour picker that starts at the time already in the field, or at the current time
     * when the field is empty or does not parse, and writes the choice back with the field's
     * label.
     */
    public void openTimePicker(Context context, final EditText input, final String inputDesc) {
        //default current time
        Calendar mcurrentTime = Calendar.getInstance();
        // Two calendars are kept: mcurrentTime gives the picker's starting hour and minute, while
        // selectedTime is captured by the listener and receives the picked values.
        final Calendar selectedTime = Calendar.getInstance();

        //check if input is empty
        String currentInputValue = input.getText().toString();
        // The label suffix is removed first so "h:mm a" parsing sees text like "11:10 AM".
        currentInputValue = cleanDateInput(currentInputValue);

        if (currentInputValue.length() > 0)
        {
            //expecting input value to be formated like "11:10 AM" - convert to date format
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
            try {
                // On ParseException both calendars keep the current time, so the picker simply
                // opens at now.
                Date date = sdf.parse(currentInputValue);
                selectedTime.setTime(date);
                mcurrentTime.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // HOUR_OF_DAY takes the 0 to 23 hour the picker reports, so picking 2:30 PM sets
                // 14:30 and formats back as "2:30 PM".
                selectedTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                selectedTime.set(Calendar.MINUTE, selectedMinute);

                //set time
                SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.US);
                // Formatting with Locale.US keeps "AM"/"PM" in English, which the Locale.US parser
                // in doSearch expects.
                String selectedTime_Text = dateFormat.format(selectedTime.getTime());
                selectedTime_Text += " (" + inputDesc + ")";
                input.setText(selectedTime_Text);
            }
        }, mcurrentTime.get(Calendar.HOUR_OF_DAY), mcurrentTime.get(Calendar.MINUTE), false);//12 hour time

        //set CLEAR button
        mTimePicker.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing leaves the field empty, so doSearch cannot parse it and saves an empty
                // value for that time.
                input.setText("");
            }
        });

        mTimePicker.show();
    }


    /**
     * When this screen is the only one in its task, the Dashboard is started first so that going
     * back does not leave the app.
     */
    public void backButton(View view) {
        if(isTaskRoot())
        {
            startActivity(new Intent(this, Dashboard.class));
            finish();
        }
        else
        {
            finish();
        }
    }

    /**
     * Click handler that runs doSearch.
     */
    public void searchAction(View v) {
        doSearch();
    }

    /**
     * Reads the whole form, converts and maps the values, geocodes both addresses, checks them,
     * then saves every filter to "AppData" and opens the live map. Any failed check shows a toast
     * and returns before anything is saved or started.
     */
    public void doSearch() {
        //vars
        String txtJobTitle_IN = "";
        String txtDescription_IN = "";
        String AddressLine1 = "";
        String AddressLine2 = "";
        String AddressCity_IN = "";
        String AddressState_IN = "";
        String AddressZIP_IN = "";

        String DestinationAddressLine1 = "";
        String DestinationAddressLine2 = "";
        String DestinationAddressCity_IN = "";
        String DestinationAddressState_IN = "";
        String DestinationAddressZIP_IN = "";

        String Address_Full = "";
        String DestinationAddress_Full = "";

        String TradeType_IN = "";

        String PricePriority = "";

        String MaxNumOfStops_IN = "";
        String StopDuration_IN = "";
        String BreakDuration_IN = "";
        String EarliestBreak_IN = "";
        String LatestBreak_IN = "";
        String EndAt_IN = "";
        String StartAt_IN = "";
        String VehicleType_IN = "";
        String ExcludeExternalPosts_IN = "";
        String DisableSuggestRoute_IN = "";

        //data
        txtJobTitle_IN = txtJobTitle.getText().toString();
        txtDescription_IN = txtDescription.getText().toString();
        AddressLine1 = txtAddressLine1.getText().toString();
        AddressLine2 = txtAddressLine2.getText().toString();
        AddressCity_IN = txtAddressCity.getText().toString();
        AddressState_IN = txtAddressState.getText().toString();
        AddressZIP_IN = txtAddressZIP.getText().toString();

        DestinationAddressLine1 = txtDestinationAddressLine1.getText().toString();
        DestinationAddressLine2 = txtDestinationAddressLine2.getText().toString();
        DestinationAddressCity_IN = txtDestinationAddressCity.getText().toString();
        DestinationAddressState_IN = txtDestinationAddressState.getText().toString();
        DestinationAddressZIP_IN = txtDestinationAddressZIP.getText().toString();

        //trade value
        Iterator it = categoryMap.entrySet().iterator();
        // Searches categoryMap for the entry whose text equals the spinner's selection and keeps
        // its key; "All" has no entry, so TradeType_IN stays empty for it.
        while (it.hasNext())
        {
            Map.Entry<String, String> pairs = (Map.Entry)it.next();
            String CategoryValue = pairs.getValue();

            if (SpinnerTradeType.getSelectedItem().toString().equals(CategoryValue))
            {
                TradeType_IN = pairs.getKey();
                break;
            }
        }

        // Max stops is kept as typed and only checked after both geocoding calls.
        MaxNumOfStops_IN = txtMaxNumOfStops.getText().toString();

        String StopDuration_String = txtStopDuration.getText().toString();
        String BreakDuration_String = txtBreakDuration.getText().toString();
        String EarliestBreak_String = txtEarliestBreak.getText().toString();
        String LatestBreak_String = txtLatestBreak.getText().toString();
        String EndAt_String = txtEndAt.getText().toString();
        String StartAt_String = txtStartAt.getText().toString();

        try {
            // Minutes typed by the user become seconds, so "15" is saved as "900"; empty or
            // non-numeric text throws, is caught, and saves an empty value.
            StopDuration_IN = String.valueOf( Integer.parseInt(StopDuration_String) * 60);
        } catch (Exception e) {
            StopDuration_IN = "";
            Log.d(TAG, "Exception", e);
        }

        try {
            BreakDuration_IN = String.valueOf( Integer.parseInt(BreakDuration_String) * 60);
        } catch (Exception e) {
            BreakDuration_IN = "";
            Log.d(TAG, "Exception", e);
        }

        // One Locale.US "h:mm a" parser serves all four time fields, each in its own try, so one
        // field failing to parse does not affect the others.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        try {
            //set date text to midnight
            Date dateBreak = sdf.parse("12:00 AM");

            //remove label text
            EarliestBreak_String = cleanDateInput(EarliestBreak_String);

            //get seconds since midnight
            Date date = sdf.parse(EarliestBreak_String);
            // Both texts parse to times on the same day in the default zone, so the difference is
            // the time since midnight: "2:30 PM" minus "12:00 AM" is 52,200,000 ms, saved as
            // "52200". Only 0 to 86340 seconds are reachable.
            long millis_breakDate = date.getTime() - dateBreak.getTime();
            String secondsSinceMidnight_breakDate = String.valueOf(millis_breakDate / 1000);
            EarliestBreak_IN = secondsSinceMidnight_breakDate;
        } catch (ParseException e) {
            e.printStackTrace();
            EarliestBreak_IN = "";
        }
        try {
            //set date text to midnight
            Date dateBreak = sdf.parse("12:00 AM");

            //remove label text
            LatestBreak_String = cleanDateInput(LatestBreak_String);

            //get seconds since midnight
            Date date = sdf.parse(LatestBreak_String);
            long millis_breakDate = date.getTime() - dateBreak.getTime();
            String secondsSinceMidnight_breakDate = String.valueOf(millis_breakDate / 1000);
            LatestBreak_IN = secondsSinceMidnight_breakDate;
        } catch (ParseException e) {
            e.printStackTrace();
            LatestBreak_IN = "";
        }
        try {
            //set date text to midnight
            Date dateBreak = sdf.parse("12:00 AM");

            //remove label text
            EndAt_String = cleanDateInput(EndAt_String);

            //get seconds since midnight
            Date date = sdf.parse(EndAt_String);
            long millis_breakDate = date.getTime() - dateBreak.getTime();
            String secondsSinceMidnight_breakDate = String.valueOf(millis_breakDate / 1000);
            EndAt_IN = secondsSinceMidnight_breakDate;
        } catch (ParseException e) {
            e.printStackTrace();
            EndAt_IN = "";
        }
        try {
            //set date text to midnight
            Date dateBreak = sdf.parse("12:00 AM");

            //remove label text
            StartAt_String = cleanDateInput(StartAt_String);

            //get seconds since midnight
            Date date = sdf.parse(StartAt_String);
            long millis_breakDate = date.getTime() - dateBreak.getTime();
            String secondsSinceMidnight_breakDate = String.valueOf(millis_breakDate / 1000);
            StartAt_IN = secondsSinceMidnight_breakDate;
        } catch (ParseException e) {
            e.printStackTrace();
            StartAt_IN = "";
        }

        //get selected priority
        String PriorityIdentifier = SpinnerPricePriority.getSelectedItem().toString();

        // The label always comes from PriorityTypeArrayList, so the lookup finds its mapped value,
        // for example "Not at all" gives "NOT_AT_ALL".
        PricePriority = PriorityTypeHashMap.get(PriorityIdentifier);

        //get selected vehicle type
        String VehicleIdentifier = SpinnerVehicleType.getSelectedItem().toString();

        // Same label-to-value step for the vehicle, for example "Bicycle" gives "racingbike".
        VehicleType_IN = VehicleTypeHashMap.get(VehicleIdentifier);

        //excluded external posts
        if (CheckBoxExcludeExternalPosts.isChecked())
        {
            // Checkbox states are saved as "YES" or empty, the two values onCreate understands.
            ExcludeExternalPosts_IN = "YES";
        }
        else
        {
            ExcludeExternalPosts_IN = "";
        }

        //disable route suggest
        if (CheckBoxDisableSuggestRoute.isChecked())
        {
            DisableSuggestRoute_IN = "YES";
        }
        else
        {
            DisableSuggestRoute_IN = "";
        }

        //make address string
        if (AddressLine1.length() > 0)
        {
            Address_Full += AddressLine1;

            if (AddressLine2.length() > 0)
            {
                Address_Full += ", " + AddressLine2;
            }
        }

        // A separator is added only when something came before, so a city alone gives "C" with no
        // leading comma.
        if (AddressCity_IN.length() > 0)
        {
            if (Address_Full.length() > 0)
            {
                Address_Full += ", ";
            }

            Address_Full += AddressCity_IN;
        }

        if (AddressState_IN.length() > 0)
        {
            if (Address_Full.length() > 0)
            {
                Address_Full += ", ";
            }

            Address_Full += AddressState_IN;
        }

        // The ZIP is joined with a space instead of a comma, following the usual "state ZIP" form.
        if (AddressZIP_IN.length() > 0)
        {
            if (Address_Full.length() > 0)
            {
                Address_Full += " ";
            }

            Address_Full += AddressZIP_IN;
        }

        //get location coordinates
        LatLng location_IN = null;

        // Geocoding is done even for an empty address; the empty case is handled when the
        // coordinates are saved.
        location_IN = getLocationFromAddress(this, Address_Full);

        //make destination address string
        if (DestinationAddressLine1.length() > 0)
        {
            DestinationAddress_Full += DestinationAddressLine1;

            if (DestinationAddressLine2.length() > 0)
            {
                DestinationAddress_Full += ", " + DestinationAddressLine2;
            }
        }

        if (DestinationAddressCity_IN.length() > 0)
        {
            if (DestinationAddress_Full.length() > 0)
            {
                DestinationAddress_Full += ", ";
            }

            DestinationAddress_Full += DestinationAddressCity_IN;
        }

        if (DestinationAddressState_IN.length() > 0)
        {
            if (DestinationAddress_Full.length() > 0)
            {
                DestinationAddress_Full += ", ";
            }

            DestinationAddress_Full += DestinationAddressState_IN;
        }

        if (DestinationAddressZIP_IN.length() > 0)
        {
            if (DestinationAddress_Full.length() > 0)
            {
                DestinationAddress_Full += " ";
            }

            DestinationAddress_Full += DestinationAddressZIP_IN;
        }

        //get destination location coordinates
        LatLng destinationLocation_IN = null;

        // The destination is built and geocoded the same way as the start address.
        destinationLocation_IN = getLocationFromAddress(this, DestinationAddress_Full);

        //validate
        Utils_DbValidation utils_dbValidation = new Utils_DbValidation("USE_STATES");

        // The checks come after both geocoding calls, so a rejected search still performs both
        // lookups. The state is checked only when one is entered.
        if (AddressState_IN.length() > 0 && !utils_dbValidation.isValidState(AddressState_IN)) {
            Toast.makeText(this, "Invalid State!", Toast.LENGTH_SHORT).show();
            return;
        }

        // isDigitsOnly rejects signs and decimals, so "-3" and "2.5" both show this toast.
        if (MaxNumOfStops_IN.length() > 0 && !TextUtils.isDigitsOnly(MaxNumOfStops_IN)) {
            Toast.makeText(this, "Max stops must be a positive whole number!", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Digit-only text can still be too large for int, for example "99999999999", which
            // throws NumberFormatException and is caught below with the same message.
            if (MaxNumOfStops_IN.length() > 0 && Integer.parseInt(MaxNumOfStops_IN) < 0) {
                Toast.makeText(this, "Max stops must be a positive whole number!", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Max stops must be a positive whole number!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Times are seconds from midnight on the same day, so a break window cannot cross
        // midnight: earliest 12:00 PM (43200) with latest 11:00 AM (39600) is rejected, while
        // equal times pass.
        if (EarliestBreak_IN.length() > 0 && LatestBreak_IN.length() > 0 && Integer.parseInt(EarliestBreak_IN) > Integer.parseInt(LatestBreak_IN)) {
            Toast.makeText(this, "Latest break must be after earliest break!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The same same-day rule applies to the working window: start 10:00 PM (79200) with end
        // 2:00 AM (7200) is rejected.
        if (StartAt_IN.length() > 0 && EndAt_IN.length() > 0 && Integer.parseInt(StartAt_IN) > Integer.parseInt(EndAt_IN)) {
            Toast.makeText(this, "End at must be after start at!", Toast.LENGTH_SHORT).show();
            return;
        }

        //save data
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // Every key written here is read back by onCreate, and doReset writes the same set, so all
        // three lists of keys have to stay matched.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bidSearchTitle", txtJobTitle_IN);
        editor.putString("bidSearchDesc", txtDescription_IN);
        editor.putString("bidSearchAddressLine1", AddressLine1);
        editor.putString("bidSearchAddressLine2", AddressLine2);
        editor.putString("bidSearchAddressCity", AddressCity_IN);
        editor.putString("bidSearchAddressState", AddressState_IN);
        editor.putString("bidSearchAddressZIP", AddressZIP_IN);

        editor.putString("liveMapAddressLine1", DestinationAddressLine1);
        editor.putString("liveMapAddressLine2", DestinationAddressLine2);
        editor.putString("liveMapAddressCity", DestinationAddressCity_IN);
        editor.putString("liveMapAddressState", DestinationAddressState_IN);
        editor.putString("liveMapAddressZIP", DestinationAddressZIP_IN);

        editor.putString("bidSearchTradeCat", TradeType_IN);

        editor.putString("liveMapMaxNumOfStops", MaxNumOfStops_IN);
        editor.putString("liveMapStopDuration", StopDuration_IN);
        editor.putString("liveMapBreakDuration", BreakDuration_IN);
        editor.putString("liveMapEarliestBreak", EarliestBreak_IN);
        editor.putString("liveMapLatestBreak", LatestBreak_IN);
        editor.putString("liveMapEndAt", EndAt_IN);
        editor.putString("liveMapStartAt", StartAt_IN);
        editor.putString("liveMapSpinnerPricePriority", PricePriority);
        editor.putString("liveMapSpinnerVehicleType", VehicleType_IN);
        editor.putString("liveMapCheckBoxExcludeExternalPosts", ExcludeExternalPosts_IN);
        editor.putString("liveMapCheckBoxDisableSuggestRoute", DisableSuggestRoute_IN);

        // An empty address stores 0,0, meaning no location. When an address is given but geocoding
        // returns null or exactly 0,0, 0,0 is stored as well, so no earlier location is reused.
        if (Address_Full.trim().length() == 0)
        {
            editor.putFloat("bidSearchLat", 0);
            editor.putFloat("bidSearchLon", 0);
        }
        else
        {
            if (location_IN != null && (location_IN.longitude != 0 || location_IN.latitude != 0))
            {
                //found coordinates
                editor.putFloat("bidSearchLat", (float) location_IN.latitude);
                editor.putFloat("bidSearchLon", (float) location_IN.longitude);
            }
            else
            {
                editor.putFloat("bidSearchLat", 0);
                editor.putFloat("bidSearchLon", 0);
            }
        }

        if (DestinationAddress_Full.trim().length() == 0)
        {
            editor.putFloat("liveMapLat", 0);
            editor.putFloat("liveMapLon", 0);
        }
        else
        {
            if (destinationLocation_IN != null && (destinationLocation_IN.longitude != 0 || destinationLocation_IN.latitude != 0))
            {
                //found coordinates
                editor.putFloat("liveMapLat", (float) destinationLocation_IN.latitude);
                editor.putFloat("liveMapLon", (float) destinationLocation_IN.longitude);
            }
            else
            {
                editor.putFloat("liveMapLat", 0);
                editor.putFloat("liveMapLon", 0);
            }
        }

        // Saved before the map screen starts, so that screen and the next visit here read the new
        // values.
        editor.commit();

        //get office coordinates passed extras
        String officeLatitude = getIntent().getExtras().getString("officeLat");
        // getExtras is used directly, so this screen must be opened with extras present. A missing
        // officeLat or officeLon gives null, and a missing myLat or myLon gives 0.0.
        String officeLongitude = getIntent().getExtras().getString("officeLon");
        Double myLat_Double = getIntent().getExtras().getDouble("myLat");
        Double myLon_Double = getIntent().getExtras().getDouble("myLon");

        //send to bid search map
        Intent theIntent = new Intent(this, Bid_SearchBidsLiveMap.class);

        //set office coordinates
        theIntent.putExtra("officeLat", officeLatitude);
        theIntent.putExtra("officeLon", officeLongitude);
        theIntent.putExtra("myLat", myLat_Double);
        theIntent.putExtra("myLon", myLon_Double);

        //identifier for search made on map
        theIntent.putExtra("advancedSearchMade", true);

        //place bids as admin
        theIntent.putExtra("searchAsAdminForUserID", searchAsAdminForUserID);
        theIntent.putExtra("searchAsAdmin", searchAsAdmin);
        theIntent.putExtra("adminSearchTradeCatCode", adminSearchTradeCatCode);
        theIntent.putExtra("adminSearchTradeCatDesc", adminSearchTradeCatDesc);
        theIntent.putExtra("adminSearchCompanyName", adminSearchCompanyName);

        // The map screen is started fresh with all the forwarded extras, and this screen finishes
        // so it is not left on the back stack.
        startActivity(theIntent);
        finish();
    }

    /**
     * Removes the four label suffixes that the time fields add, so "7:15 AM (Start At)" becomes
     * "7:15 AM"; other text is returned unchanged.
     */
    public String cleanDateInput(String dateText)
    {
        dateText = dateText.replace(" (Earliest Break)", "");
        dateText = dateText.replace(" (Latest Break)", "");
        dateText = dateText.replace(" (Start At)", "");
        dateText = dateText.replace(" (End At)", "");

        return dateText;
    }

    /**
     * Click handler that runs doReset.
     */
    public void resetAction(View v) {
        doReset();
    }

    /**
     * Blanks the same preference keys that doSearch writes and zeroes both coordinate pairs, then
     * opens the live map with a message extra and the same forwarded values as doSearch.
     */
    public void doReset() {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // An empty value makes onCreate skip the field, so after a reset the form opens blank,
        // with spinners on their first item or on "All" when the categories are cached.
        editor.putString("bidSearchTitle", "");
        editor.putString("bidSearchDesc", "");
        editor.putString("bidSearchAddressLine1", "");
        editor.putString("bidSearchAddressLine2", "");
        editor.putString("bidSearchAddressCity", "");
        editor.putString("bidSearchAddressState", "");
        editor.putString("bidSearchAddressZIP", "");

        editor.putString("liveMapAddressLine1", "");
        editor.putString("liveMapAddressLine2", "");
        editor.putString("liveMapAddressCity", "");
        editor.putString("liveMapAddressState", "");
        editor.putString("liveMapAddressZIP", "");

        editor.putString("bidSearchTradeCat", "");

        editor.putString("liveMapMaxNumOfStops", "");
        editor.putString("liveMapStopDuration", "");
        editor.putString("liveMapBreakDuration", "");
        editor.putString("liveMapEarliestBreak", "");
        editor.putString("liveMapLatestBreak", "");
        editor.putString("liveMapEndAt", "");
        editor.putString("liveMapStartAt", "");

        editor.putString("liveMapSpinnerPricePriority", "");
        editor.putString("liveMapSpinnerVehicleType", "");
        editor.putString("liveMapCheckBoxExcludeExternalPosts", "");
        editor.putString("liveMapCheckBoxDisableSuggestRoute", "");

        // Zero coordinates are the same "no location" value that doSearch stores for an empty or
        // unresolved address.
        editor.putFloat("bidSearchLat", 0);
        editor.putFloat("bidSearchLon", 0);
        editor.putFloat("liveMapLat", 0);
        editor.putFloat("liveMapLon", 0);
        editor.commit();

        //get office coordinates passed extras
        String officeLatitude = getIntent().getExtras().getString("officeLat");
        String officeLongitude = getIntent().getExtras().getString("officeLon");
        Double myLat_Double = getIntent().getExtras().getDouble("myLat");
        Double myLon_Double = getIntent().getExtras().getDouble("myLon");

        //send to bid search map
        Intent theIntent = new Intent(this, Bid_SearchBidsLiveMap.class);

        //set office coordinates
        theIntent.putExtra("officeLat", officeLatitude);
        theIntent.putExtra("officeLon", officeLongitude);
        theIntent.putExtra("myLat", myLat_Double);
        theIntent.putExtra("myLon", myLon_Double);

        //set message
        theIntent.putExtra("toastOnLoadMessage", "Reset to default search settings");

        //identifier for search made on map
        theIntent.putExtra("advancedSearchMade", true);

        //place bids as admin
        theIntent.putExtra("searchAsAdminForUserID", searchAsAdminForUserID);
        theIntent.putExtra("searchAsAdmin", searchAsAdmin);
        theIntent.putExtra("adminSearchTradeCatCode", adminSearchTradeCatCode);
        theIntent.putExtra("adminSearchTradeCatDesc", adminSearchTradeCatDesc);
        theIntent.putExtra("adminSearchCompanyName", adminSearchCompanyName);

        // Forwards the admin settings read in onCreate unchanged, the same as doSearch.
        startActivity(theIntent);
        finish();
    }

    /**
     * Shows a non-cancelable progress dialog, asks Geocoder for up to five matches and returns the
     * first one's coordinates. It returns null for no matches or an IOException, and the dialog is
     * dismissed on each of these paths.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {

        //show progress dialog
        pd = new ProgressDialog(Bid_SearchBidsLiveMap_Advanced.this);
        pd.setMessage("Loading address data... Please wait...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();

        // The Geocoder call runs on the calling thread; from doSearch that is the UI thread, which
        // waits for the lookup to finish.
        Geocoder coder = new Geocoder(context);

        List<Address> address;
        LatLng p1 = null;

        try {
            // May throw an IOException
            address = coder.getFromLocationName(strAddress, 5);
            // A null list and an empty list are treated alike: the dialog is closed and null is
            // returned, which doSearch saves as 0,0.
            if (address == null) {
                pd.dismiss();
                return null;
            }

            if (address.size() == 0)
            {
                pd.dismiss();
                return null;
            }

            // Only the first of up to five matches is used; the other results are ignored.
            Address location = address.get(0);

            p1 = new LatLng(location.getLatitude(), location.getLongitude() );
        } catch (IOException ex) {
            Log.d(TAG, "getLocationFromAddress IOException", ex);
            ex.printStackTrace();
        }

        // Reached both after success and after an IOException, so the dialog is closed either way
        // and p1 stays null on failure.
        pd.dismiss();

        return p1;
    }

    /**
     * Leaves this screen for the Dashboard and finishes it, so back does not return here.
     */
    public void GoToDashboard (View v)
    {
        startActivity(new Intent(this, Dashboard.class));
        finish();
    }

    /**
     * Routes by role: customers, including users who are also vendors, go to Post_AddNew, a vendor
     * only goes to Bid_ViewMyBids, and a user with neither flag set to "YES" stays here.
     */
    public void GoToNewPost (View v)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String customer = sharedPreferences.getString("IsCustomer", "");
        String vendor = sharedPreferences.getString("IsVendor", "");

        if (customer.equals("YES") && vendor.equals("YES"))
        {
            startActivity(new Intent(this, Post_AddNew.class));
            finish();
        }
        else
        if (customer.equals("YES"))
        {
            startActivity(new Intent(this, Post_AddNew.class));
            finish();
        }
        else
        if (vendor.equals("YES"))
        {
            startActivity(new Intent(this, Bid_ViewMyBids.class));
            finish();
        }
    }

    //Task Timeout Method
    private TaskCanceler taskCanceler;
    /**
     * Created with the activity on the UI thread, so runnables posted to it, such as the category
     * timeout, run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Fetches trade categories when none are stored: onPreExecute shows the dialog, doInBackground
     * posts the request and returns the body, and onPostExecute rebuilds the category list, map
     * and spinner.
     */
    public class LoadCategoriesAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Filled in onPreExecute from two string resources joined together.
         */
        String LoadCategories_URL = "";
        /**
         * Starts at 1 and is set to 0 by any exception in doInBackground; onPostExecute uses it to
         * tell a failed request from a response it can parse.
         */
        int flag = 1;

        /**
         * Runs on the UI thread when execute is called, so pd already points at this dialog by the
         * time onCreate creates the TaskCanceler.
         */
        protected void onPreExecute(){
            super.onPreExecute();

            LoadCategories_URL = getString(R.string.NEW_SITE_URL);
            LoadCategories_URL += getString(R.string.NEW_GET_TRADE_CATEGORIES_URL);

            pd = new ProgressDialog(Bid_SearchBidsLiveMap_Advanced.this);
            pd.setMessage(getString(R.string.LoadCategoriesAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpURLConnection urlConnection = null;
            try{
                URL url = new URL(LoadCategories_URL);
                urlConnection = (HttpURLConnection)url.openConnection();
                // POST with both input and output enabled, so a JSON body can be written and a
                // response read on one connection.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

                // setRequestProperty replaces a header of the same name, so the Content-Type sent
                // is "application/json" without the charset.
                urlConnection.setRequestProperty("Content-Type", "application/json");

                urlConnection.connect();
                // The body is a JSON object with the single field "userDataEncrypted".
                JSONObject jsonObject = new JSONObject();

                String encrypted_UserData = "";
                jsonObject.put("userDataEncrypted", encrypted_UserData);

                // writeBytes writes only the low byte of each character, which keeps ASCII text as
                // it is.
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                StringBuilder sb = new StringBuilder();
                // Only a 200 response is read; any other code leaves sb empty.
                int HttpResult =urlConnection.getResponseCode();
                if(HttpResult ==HttpURLConnection.HTTP_OK){
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Each line gets a "\n", so the body always ends in a newline that the
                        // trailing removals below count.
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                //clean result
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                // Along with the six removals at the front, this drops three characters from the
                // end, the last being the newline added above. For an empty sb (non-200 response)
                // the first deleteCharAt throws and is caught below, so flag becomes 0 and the
                // no-connection toast is shown.
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);

                // The return value reaches onPostExecute only on this path, with flag still 1.
                String sbString = Utils_Main.sbToCleanString(sb);
                return sbString;
            } catch (MalformedURLException e) {
                // Every catch sets flag to 0 before the method returns null, so onPostExecute
                // never receives a null result with flag 1.
                Log.d(TAG, "CATCH 1",e);
                flag=0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2",e);
                flag=0;
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d(TAG, "CATCH 3",e);
                flag=0;
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "CATCH 4",e);
                flag=0;
                e.printStackTrace();
            } finally {
                // The connection is released on success and on failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread, so it can replace the category collections and the spinner
         * adapter directly.
         */
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            // The status field decides the branch: "success" rebuilds the categories, while
            // "invalid", "failure" and any other value only dismiss the dialog and maybe show a
            // toast.
            if (flag == 1)
            {
                try {
                    // A body that is not valid JSON throws JSONException and is caught below,
                    // which only dismisses the dialog.
                    JSONObject jsonObject = new JSONObject(result);
                    String status = "";
                    String reason = "";

                    //get status
                    if(jsonObject.has("status")){
                        status = jsonObject.getString("status");
                    }

                    if (jsonObject.has("reason"))
                    {
                        reason = jsonObject.getString("reason");
                    }

                    // Fields other than "status" are taken as categories, each field name being
                    // the key and its value the display text, as in
                    // {"status":"success","12":"Plumbing"}.
                    if (status.equals("success"))
                    {
                        //put in arraylist
                        Iterator<String> i = jsonObject.keys();
                        // New collections replace the old fields, so the spinner never mixes
                        // cached and fetched entries.
                        CategoryArrayList = new ArrayList<String>();
                        categoryMap = new HashMap<String, String>();

                        while (i.hasNext()){
                            String key = i.next();

                            //leave out status key
                            if (!key.equals("status"))
                            {
                                // Each key and text is added to both the list and the map, keeping
                                // them in step for the reverse lookup in doSearch.
                                String categoryText = jsonObject.getString(key);

                                CategoryArrayList.add(categoryText);
                                categoryMap.put(key, categoryText);
                            }
                        }

                        // "All" is inserted at position 0 after the loop so it is always the first
                        // item, matching the cached path in onCreate.
                        CategoryArrayList.add(0, "All");

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Bid_SearchBidsLiveMap_Advanced.this, R.layout.layout_spinner_item_text, CategoryArrayList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        SpinnerTradeType.setAdapter(adapter);
                        // the saved category, if any, once the list has come from the server
                        String savedTradeCat = getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("bidSearchTradeCat", "");
                        SpinnerTradeType.setSelection(CategoryArrayList.indexOf(categoryMap.containsKey(savedTradeCat) ? categoryMap.get(savedTradeCat) : "All"), true);

                        //dismiss dialog
                        pd.dismiss();
                    }
                    else
                    if (status.equals("invalid"))
                    {
                        //dismiss dialog
                        pd.dismiss();

                        // Each non-success branch dismisses the dialog before any toast, so a
                        // failed load never leaves the non-cancelable dialog on screen.
                        Toast.makeText(Bid_SearchBidsLiveMap_Advanced.this, " Invalid User!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    if (status.equals("failure"))
                    {
                        //dismiss dialog
                        pd.dismiss();

                        // "noaccess" is the only reason with its own message; any other reason, or
                        // none, shows the general failure text.
                        if (reason.equals("noaccess"))
                        {
                            Toast.makeText(Bid_SearchBidsLiveMap_Advanced.this, "You can not access this data!", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(Bid_SearchBidsLiveMap_Advanced.this, "Can not load trade categories!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        //dismiss dialog
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    // Both catch blocks only dismiss the dialog, so a malformed success body
                    // leaves the spinner without categories and shows no message.
                    e.printStackTrace();
                    pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                }
            }
            else
            if (flag == 0)
            {
                //dismiss dialog
                pd.dismiss();
                // Any exception in doInBackground, including a non-200 reply, ends here with the
                // no-connection message.
                Toast.makeText(Bid_SearchBidsLiveMap_Advanced.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Routes by role: a vendor, alone or also a customer, goes to the map or list search chosen by
     * "DefaultSearchScreen" (list when unset), while a customer only goes to Post_ViewAllPosts.
     * None of these intents carry the office or location extras that doSearch forwards.
     */
    public void GoToPlaceBid (View v)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String customer = sharedPreferences.getString("IsCustomer", "");
        String vendor = sharedPreferences.getString("IsVendor", "");

        if (customer.equals("YES") && vendor.equals("YES"))
        {
            //check map or list screen
            String defaultSearchScreen = sharedPreferences.getString("DefaultSearchScreen", "LIST");

            // Only the exact value "MAP" opens the live map; any other stored value opens the
            // list.
            if (defaultSearchScreen.equals("MAP"))
            {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            }
            else
            {
                startActivity(new Intent(this, Bid_SearchBids.class));
            }

            finish();
        }
        else
        if (customer.equals("YES"))
        {
            startActivity(new Intent(this, Post_ViewAllPosts.class));
            finish();
        }
        else
        if (vendor.equals("YES"))
        {
            //check map or list screen
            String defaultSearchScreen = sharedPreferences.getString("DefaultSearchScreen", "LIST");

            if (defaultSearchScreen.equals("MAP"))
            {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            }
            else
            {
                startActivity(new Intent(this, Bid_SearchBids.class));
            }

            finish();
        }
    }


    /**
     * Opens the messaging dashboard and finishes this screen.
     */
    public void GoToMessaging (View v)
    {
        startActivity(new Intent(this, Message_Dashboard.class));
        finish();
    }

    /**
     * Opens the settings menu and finishes this screen.
     */
    public void GoToSettings (View v)
    {
        startActivity(new Intent(this, Settings_Menu.class));
        finish();
    }
}

/*
 * Lets the user pick contacts from two tabbed lists and opens Contact_SelectMethod with the picks
 * stored as JSON in the AppData preferences under serializedSelectedContacts. The two lists are
 * the device's phone contacts and in-app fixer contacts fetched from the server. onCreate clears
 * any stored picks, sets up the badge, the role-specific nav bar, the search box and the tabs,
 * builds the lists and adapters through initViews, and then starts
 * GetPreviousContractorsAsyncTask. That task's onPostExecute fills the fixer lists from the reply
 * and then calls setContactsList, so device contacts load only after the network step ends,
 * whether it succeeded or failed. Each tab keeps a total list and a displayed list shared with its
 * adapter; filtering rebuilds the displayed list from the total one, and btnNext reads the total
 * ones.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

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

public class Contact_SelectContactsTabbed extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * User ID read from AppData in onCreate and passed as the only parameter to the fixer-contacts
     * task.
     */
    String strUserID = "";
    /**
     * Set by ContactFilter from the visible-frame height check and reset to false in onCreate.
     */
    Boolean keyboardIsOpen = false;
    /**
     * Runtime class name, used as the log tag here and inside the inner task.
     */
    private final String TAG = this.getClass().getName();
    /**
     * Holds the dialog created by the task's onPreExecute, so onDestroy and the TaskCanceler can
     * reach it; it is null until the task starts.
     */
    ProgressDialog pd;
    /**
     * Keeps initViews from adding the spacing decoration to each list more than once per activity
     * instance.
     */
    Boolean spacingAddedToList = false;
    /**
     * Taken from the launching intent's postID extra and left empty if it is absent; it is sent,
     * encrypted with the user ID, in the fixer-contacts request.
     */
    String postID = "";
    EditText txtContactSearch;
    List<String> usedPhoneList;
    /**
     * Phone-tab rows the adapter shows; each filter pass rebuilds it from phoneTotalContactList.
     */
    private List<Contact> phoneContactList;
    /**
     * btnNext refills it with the checked contacts from both total lists just before serializing
     * it.
     */
    List<Contact> selectedContacts;
    /**
     * Only the name and number columns are read from each phone data row.
     */
    private final static String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    private final static String DEFAULT1 = "";
    private RecyclerView fixerRecyclerView;
    private RecyclerView phoneRecyclerView;
    /**
     * Fixer-tab rows the adapter shows, a filtered view over fixerTotalContactList.
     */
    private List<Contact> fixerContactList;
    /**
     * Every fixer contact built from the server reply, in reply order; filtering reads from it and
     * never changes it.
     */
    private List<Contact> fixerTotalContactList;
    private Contact_Adapter fixerAdapter;
    /**
     * Every device contact with a distinct name, in display-name order.
     */
    private List<Contact> phoneTotalContactList;
    private Contact_Adapter phoneAdapter;
    SwipeRefreshLayout swipeLayout;
    /**
     * Turns swipe refresh on when the global layout listener set in onCreate fires.
     */
    private RecyclerViewReadyCallback recyclerViewReadyCallback;
    /**
     * Main-thread handler that runs taskCanceler after the timeout.
     */
    private Handler handler = new Handler();
    private TaskCanceler taskCanceler;
    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;
    /**
     * These four are looked up only for single-role users in onCreate and stay null otherwise.
     */
    private ImageView placeBidImage;
    private TextView placeBidText;
    private ImageView addPostImage;
    private TextView addPostText;

    /**
     * The null and isShowing checks mean a call before the task has started, or after the dialog
     * is gone, does nothing.
     */
    private void dismissProgressDialog() {
        if(pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Dismissing here keeps a dialog that is still up mid-request from staying attached to a
     * destroyed window.
     */
    @Override
    protected void onDestroy() {
        //Dismiss the progress dialog
        dismissProgressDialog();

        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Pairs with the register in onStart, so onUnseenMessagesEvent is delivered only while the
        // activity is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registration lets this activity receive UnseenMessagesEvent while it is visible; onStop
        // undoes it.
        EventBus.getDefault().register(this);

        super.onStart();
    }

    /**
     * Creates the six lists and two adapters. Each adapter gets its tab's displayed list and total
     * list as the same objects the rest of the class mutates, so later clear, addAll and
     * notifyDataSetChanged calls update the screen.
     */
    private void initViews(){
        fixerRecyclerView = (RecyclerView) findViewById(R.id.fixer_recycler_view);
        phoneRecyclerView = (RecyclerView) findViewById(R.id.phone_recycler_view);

        fixerContactList = new ArrayList<>();
        phoneContactList = new ArrayList<>();
        phoneTotalContactList = new ArrayList<>();
        fixerTotalContactList = new ArrayList<>();
        usedPhoneList = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        fixerAdapter = new Contact_Adapter(this, fixerContactList, fixerTotalContactList);
        phoneAdapter = new Contact_Adapter(this, phoneContactList, phoneTotalContactList);

        final RecyclerView.LayoutManager mFixerLayoutManager = new GridLayoutManager(this, 1);
        final RecyclerView.LayoutManager mPhoneLayoutManager = new GridLayoutManager(this, 1);
        fixerRecyclerView.setLayoutManager(mFixerLayoutManager);
        phoneRecyclerView.setLayoutManager(mPhoneLayoutManager);
        // Swipe refresh is allowed only while the list is scrolled to the top: a first fully
        // visible item past position 0 disables it and position 0 enables it. NO_POSITION, when no
        // item is fully visible such as in an empty list, leaves it unchanged.
        fixerRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.d(TAG, String.valueOf(((GridLayoutManager)mFixerLayoutManager).findFirstCompletelyVisibleItemPosition()));
                if(((GridLayoutManager)mFixerLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION){
                    if(((GridLayoutManager)mFixerLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        swipeLayout.setEnabled(false);
                    } else {
                        swipeLayout.setEnabled(true);
                    }
                }
            }
        });

        // Same rule for the phone list; both listeners toggle the one shared swipeLayout, so the
        // list scrolled last decides.
        phoneRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.d(TAG, String.valueOf(((GridLayoutManager) mPhoneLayoutManager).findFirstCompletelyVisibleItemPosition()));
                if(((GridLayoutManager)mPhoneLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION){
                    if(((GridLayoutManager)mPhoneLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        swipeLayout.setEnabled(false);
                    } else {
                        swipeLayout.setEnabled(true);
                    }
                }
            }
        });

        // Decorations stack when added twice, so this flag keeps a repeated initViews from
        // doubling the 5dp gaps. The decoration used is the one nested in
        // Contact_SelectFixerContacts, with one span and edges included.
        if(!spacingAddedToList) {
            spacingAddedToList = true;

            // White spacing between grids in the recyclerview
            fixerRecyclerView.addItemDecoration(new Contact_SelectFixerContacts.GridSpacingItemDecoration(1, dpToPx(5), true));
            phoneRecyclerView.addItemDecoration(new Contact_SelectFixerContacts.GridSpacingItemDecoration(1, dpToPx(5), true));
        }

        fixerRecyclerView.setItemAnimator(new DefaultItemAnimator());
        fixerRecyclerView.setAdapter(fixerAdapter);

        phoneRecyclerView.setItemAnimator(new DefaultItemAnimator());
        phoneRecyclerView.setAdapter(phoneAdapter);
    }

    /**
     * MAIN thread mode makes EventBus deliver this on the UI thread, as the badge views require;
     * the trimmed count is shown and also saved so onCreate can restore it later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        String strNumOfUnreadMessages = event.numOfUnseenMessages.trim();

        setMessagesNotification(strNumOfUnreadMessages);
        storeNumOfUnseenMessages(strNumOfUnreadMessages);
    }

    //Updates notification icon badge
    public void storeNumOfUnseenMessages(String numOfUnseenMessages) {
        // commit writes synchronously; the raw string is stored and later passed back unchanged to
        // setMessagesNotification.
        SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        editor.commit();
    }

    //Sets message notification icon number
    public void setMessagesNotification(String strNumOfUnseenMessages) {
        // The badge is hidden for an empty string, "0" or "N/A"; any other value is parsed with
        // Integer.valueOf, so it has to be an integer string. Under 10 uses 9dip text, under 100
        // uses 7dip, and larger values use 6dip with a smaller left and larger top margin so wider
        // text fits. Example: "1500" reaches the last branch and is shown as "999".
        if (strNumOfUnseenMessages.length() > 0 && !strNumOfUnseenMessages.equals("0") && !strNumOfUnseenMessages.equals("N/A")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            Integer intNumOfUnseenMessages = Integer.valueOf(strNumOfUnseenMessages);
            if (intNumOfUnseenMessages < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams());
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(strNumOfUnseenMessages);
            } else if (intNumOfUnseenMessages < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams());
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(strNumOfUnseenMessages);
            } else {
                // Only the shown text is capped at three digits; the parsed number is not changed.
                if (intNumOfUnseenMessages > 999) {
                    strNumOfUnseenMessages = "999";
                }

                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams());
                layoutParams.setMargins((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(strNumOfUnseenMessages);
            }
        } else {
            imgMessageNotificationText.setText("");
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // Clears any stored selection each time the activity comes back to the foreground, so a
        // selection written by btnNext does not survive a return here; btnNext has already reset
        // the contacts' selected flags.
        super.onResume();

        SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("serializedSelectedContacts","");
        editor.commit();

        //Stop current service
        Intent stopIntent = new Intent(this, UnseenMessagesService.class);
        // Stopping before starting gives a fresh UnseenMessagesService instance; startService
        // alone on a running service would only deliver a new start command.
        stopService(stopIntent);

        //Start new service
        Intent startIntent = new Intent(this, UnseenMessagesService.class);
        startService(startIntent);
    }

    public void backButton(View v) {
        //If this activity is the root of its task then go to Dashboard.
        //Otherwise just finish()
        if (this.isTaskRoot()) {
            // Opening Dashboard first keeps a back press from leaving the app when nothing is
            // below this activity.
            Intent dashboardIntent = new Intent(this, Dashboard.class);
            startActivity(dashboardIntent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_tabbed_contacts);

        txtContactSearch = (EditText)findViewById(R.id.txtContactSearch);

        //Set the postID for later
        if (getIntent().hasExtra("postID")) {
            postID = getIntent().getExtras().getString("postID");
        }

        keyboardIsOpen = false;

        // The request is asynchronous. The contacts query runs only after the network task ends,
        // and if the grant is missing it throws a SecurityException that setContactsList catches.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, 1);

        //Reset stored serialized contacts in case user comes back to this activity from further down the chain.
        SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("serializedSelectedContacts","");
        editor.commit();

        imgMessageNotificationText = findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = findViewById(R.id.imgMessageNotification);
        // With a "" default, getString returns "" when no user is stored, and that value is passed
        // to the task as is.
        strUserID = settings.getString("UserID", "");

        // With a non-null default, this getString always returns a string; an empty one hides the
        // badge.
        if (settings.getString("NumOfUnreadMessages", "") != null) {
            setMessagesNotification(settings.getString("NumOfUnreadMessages", ""));
        }

        // The layout defaults stay when the user is both customer and vendor, or neither. A
        // customer-only user gets the imageView16/textView16 slot switched to posts, and a
        // vendor-only user gets the imageView15/textView15 slot switched to bids; only the exact
        // value "YES" counts.
        String strIsCustomer = settings.getString("IsCustomer","");
        String strIsVendor = settings.getString("IsVendor","");
        if (strIsCustomer.equals("YES") && strIsVendor.equals("YES")) {
            //Keep default
        } else if (strIsCustomer.equals("YES")) {
            addPostImage = (ImageView)findViewById(R.id.imageView16);
            addPostImage.setImageResource(R.drawable.img_dashboard_post);
            addPostText = (TextView)findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");
        } else if (strIsVendor.equals("YES")) {
            placeBidImage = (ImageView)findViewById(R.id.imageView15);
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
            placeBidText = (TextView)findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");
        }

        recyclerViewReadyCallback = new RecyclerViewReadyCallback() {
            @Override
            public void onLayoutReady() {
                swipeLayout.setEnabled(true);
            }
        };

        // SwipeRefreshLayout
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // This activity's onRefresh restarts it.
        swipeLayout.setOnRefreshListener(this);

        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Each global layout pass of the content view runs the ready callback, which turns swipe
        // refresh on; the listener is then removed through each recycler's own observer.
        final View rootView = findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (recyclerViewReadyCallback != null) {
                    recyclerViewReadyCallback.onLayoutReady();
                }
                if (fixerRecyclerView != null) {
                    fixerRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                if (phoneRecyclerView != null) {
                    phoneRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Filters on every keystroke, rebuilding both tabs from their total lists by a
        // case-insensitive substring match on the name; for example "jo" keeps "John" and "Major
        // Jones". An empty box restores both full lists. Unlike ContactFilter, no keyboard check
        // runs here.
        txtContactSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = txtContactSearch.getText().toString();
                if (text.length() > 0) {
                    List<Contact> filterdNames = new ArrayList<Contact>();

                    //loop through existing list
                    for (int k = 0; k < fixerTotalContactList.size(); k++) {
                        String name = fixerTotalContactList.get(k).getName();
                        if (name.toLowerCase().contains(text.toLowerCase())) {
                            filterdNames.add(fixerTotalContactList.get(k));
                        }
                    }

                    // clear then addAll changes the list the adapter holds instead of replacing
                    // the field, which is what lets notifyDataSetChanged show the result.
                    fixerContactList.clear();
                    fixerContactList.addAll(filterdNames);

                    List<Contact> filteredPhoneNames = new ArrayList<Contact>();

                    //loop through existing list
                    for (int k = 0; k < phoneTotalContactList.size(); k++) {
                        String name = phoneTotalContactList.get(k).getName();
                        if (name.toLowerCase().contains(text.toLowerCase())) {
                            filteredPhoneNames.add(phoneTotalContactList.get(k));
                        }
                    }

                    phoneContactList.clear();
                    phoneContactList.addAll(filteredPhoneNames);
                } else {
                    //set list to all the data you want to display in the list
                    fixerContactList.clear();
                    fixerContactList.addAll(fixerTotalContactList);
                    phoneContactList.clear();
                    phoneContactList.addAll(phoneTotalContactList);
                }

                fixerAdapter.notifyDataSetChanged();
                phoneAdapter.notifyDataSetChanged();
            }
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        });

        // Only the IME search action is consumed; returning false for other actions leaves their
        // default handling in place.
        txtContactSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ContactFilter(v);
                    handled = true;
                }
                return handled;
            }
        });

        // Runs before the task is executed so the lists exist when onPostExecute adds to them.
        initViews();

        // Tab position 0 shows the phone list and 1 the fixer list. The listener is attached after
        // both tabs exist, and TabLayout selects the first tab as it is added, so the starting
        // visibility of the lists comes from the layout, not from this listener.
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("Phone Contacts"));
        tabLayout.addTab(tabLayout.newTab().setText("Fixer Contacts"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tabLayout.getSelectedTabPosition() == 0) {
                    //Phone Contacts
                    phoneRecyclerView.setVisibility(View.VISIBLE);
                    fixerRecyclerView.setVisibility(View.GONE);
                } else if (tabLayout.getSelectedTabPosition() == 1) {
                    //Fixer Contacts
                    phoneRecyclerView.setVisibility(View.GONE);
                    fixerRecyclerView.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // The task takes the user ID as its single parameter.
        String params[] = new String[1];
        params[0] = strUserID;
        GetPreviousContractorsAsyncTask getPreviousContractorsAsyncTask = new GetPreviousContractorsAsyncTask();
        getPreviousContractorsAsyncTask.execute(params);
        // execute runs onPreExecute at once, so pd already holds the task's dialog here, and the
        // ASYNC_TIMEOUT_AFTER_X_MILISECONDS delay starts as the request begins.
        taskCanceler = new TaskCanceler(getPreviousContractorsAsyncTask, false, Contact_SelectContactsTabbed.this, null, pd);
        // taskCanceler runs once on the main thread after the timeout, holding the task and the
        // dialog.
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    public void ContactFilter(View v){
        // Same filter as the search watcher, followed by a keyboard check. The gap between the
        // root view height and the visible frame's bottom counts as keyboard when it is above 15%
        // of the height. Example: a root of 2000px with r.bottom 1200 gives 800, which is more
        // than 300, so the keyboard counts as open; r.bottom 1900 gives 100, so it counts as
        // closed.
        String text = txtContactSearch.getText().toString();
        if (text.length() > 0) {
            List<Contact> filterdNames = new ArrayList<Contact>();

            //loop through existing list
            for (int k = 0; k < fixerTotalContactList.size(); k++) {
                String name = fixerTotalContactList.get(k).getName();
                if (name.toLowerCase().contains(text.toLowerCase())) {
                    filterdNames.add(fixerTotalContactList.get(k));
                }
            }

            fixerContactList.clear();
            fixerContactList.addAll(filterdNames);

            List<Contact> filteredPhoneNames = new ArrayList<Contact>();

            //loop through existing list
            for (int k = 0; k < phoneTotalContactList.size(); k++) {
                String name = phoneTotalContactList.get(k).getName();
                if (name.toLowerCase().contains(text.toLowerCase())) {
                    filteredPhoneNames.add(phoneTotalContactList.get(k));
                }
            }

            phoneContactList.clear();
            phoneContactList.addAll(filteredPhoneNames);
        } else {
            //set list to all the data you want to display in the list
            fixerContactList.clear();
            fixerContactList.addAll(fixerTotalContactList);
            phoneContactList.clear();
            phoneContactList.addAll(phoneTotalContactList);
        }

        fixerAdapter.notifyDataSetChanged();
        phoneAdapter.notifyDataSetChanged();

        //below code is used for getting the visible useable screen height whenever keyboard is open or close
        Rect r = new Rect();
        findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
        int screenHeight = findViewById(android.R.id.content).getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - r.bottom;

        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
            // keyboard is opened
            keyboardIsOpen = true;
        } else {
            // keyboard is closed
            keyboardIsOpen = false;
        }

        if (keyboardIsOpen) {
            //Used to set limits on visible size of list.
            Utils_Main.isKeyBoardShow(Contact_SelectContactsTabbed.this);
        }
    }

    public void setContactsList() {
        // Reads every phone data row sorted by display_name ascending and keeps only the first row
        // seen for each distinct name. A person with several numbers therefore gets one entry,
        // with whichever number the cursor returns first. Rows are appended without clearing, and
        // position counts only kept rows, starting at 0.
        ContentResolver cr = getContentResolver();
        Cursor cur;
        try {
            cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null, "display_name ASC");
        } catch (SecurityException e) {
            Log.d(TAG, "Contacts permission not granted", e);
            cur = null;
        }

        if (cur != null) {
            try {
                final int nameIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                final int phoneIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // List.contains is a linear scan, so this dedupe costs time quadratic in the row
                // count.
                List<String> usedNames = new ArrayList<>();
                int position = 0;

                while(cur.moveToNext()) {
                    String name = cur.getString(nameIndex);
                    String phoneNumber = cur.getString(phoneIndex);

                    //Makes list unique
                    if (!usedNames.contains(name)) {
                        //Check for formatting
                        if (phoneNumber.contains("(")) {
                            Contact p = new Contact(name, phoneNumber, "", false, position);
                            phoneContactList.add(p);
                            phoneTotalContactList.add(p);
                        } else {
                            Contact p = new Contact(name, phoneNumber, "", false, position);
                            phoneContactList.add(p);
                            phoneTotalContactList.add(p);
                        }

                        position++;
                        usedNames.add(name);
                    }
                }
            } finally {
                // finally closes the cursor even if reading a row throws.
                cur.close();
            }
        }

        // Sits outside the null check so the phone list redraws in both cases.
        phoneAdapter.notifyDataSetChanged();
    }

    /**
     * Each chosen contact is unmarked before serializing, so the stored JSON has isSelected false.
     * selectedContacts is cleared first, so contacts from earlier presses do not remain in it.
     */
    public void btnNext(View v) {
        //Store selected contacts
        selectedContacts.clear();
        // Walks the total lists, not the filtered ones, so contacts checked and then hidden by the
        // search are still included; fixer picks come before phone picks.
        List<Contact> tempFixerContacts = fixerTotalContactList;
        for (int i = 0; i < tempFixerContacts.size(); i++) {
            Contact con = tempFixerContacts.get(i);
            if (con.getIsSelected()) {
                con.setIsSelected(false);
                selectedContacts.add(con);
            }
        }

        List<Contact> tempPhoneContacts = phoneTotalContactList;
        for (int i = 0; i < tempPhoneContacts.size(); i++) {
            Contact con = tempPhoneContacts.get(i);
            if (con.getIsSelected()) {
                con.setIsSelected(false);
                selectedContacts.add(con);
            }
        }

        // Gson serializes the Contact objects' fields; an empty selection is written as "[]".
        Gson gson = new Gson();
        String listData = gson.toJson(selectedContacts);

        //Set the serialized text
        SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("serializedSelectedContacts", listData);
        editor.commit();

        //Go to select method
        goToSelectPhoneContacts();
    }

    public void goToSelectPhoneContacts() {
        // getIntent().getExtras() is dereferenced three times, so the launching intent must carry
        // extras; a missing key is forwarded as null.
        Intent selectIntent = new Intent(this, Contact_SelectMethod.class);
        selectIntent.putExtra("postID", getIntent().getExtras().getString("postID"));
        selectIntent.putExtra("postStatus", getIntent().getExtras().getString("postStatus"));
        selectIntent.putExtra("postLink", getIntent().getExtras().getString("postLink"));
        startActivity(selectIntent);
    }

    public void GoToMakePayment(View v) {
        Intent myIntent = new Intent(this, Payment_MakePayment.class);
        startActivity(myIntent);
    }

    public void GoToMyPosts(View v) {
        Intent myIntent = new Intent(this, Post_ViewAllPosts.class);
        startActivity(myIntent);
    }

    public void GoToMyBids(View v) {
        Intent myIntent = new Intent(this, Bid_ViewMyBids.class);
        startActivity(myIntent);
    }

    public void GoToDashboard(View v) {
        //Kill current activity so there is only 1 activity instance on stack. This prevents user from hitting back button and seeing an outdated dashboard view (their mode may have changed since they left it).
        finish();

        Intent myIntent = new Intent(this, Dashboard.class);
        startActivity(myIntent);
    }

    public void GoToNewPost(View v) {
        Intent myIntent = new Intent(this, Post_AddNew.class);
        startActivity(myIntent);
    }

    public void GoToPlaceBid(View v) {
        SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
        // Only the exact value "MAP" opens the live map; a missing setting defaults to "LIST",
        // which opens the list search.
        String strDefaultSearchScreen = settings.getString("DefaultSearchScreen", "LIST");

        if (strDefaultSearchScreen.equals("MAP")) {
            Intent myIntent = new Intent(this, Bid_SearchBidsLiveMap.class);
            startActivity(myIntent);
        } else {
            Intent myIntent = new Intent(this, Bid_SearchBids.class);
            startActivity(myIntent);
        }
    }

    public void GoToMessaging(View v) {
        Intent myIntent = new Intent(this, Message_Dashboard.class);
        startActivity(myIntent);
    }

    public void GoToSettings(View v) {
        Intent myIntent = new Intent(this, Settings_Menu.class);
        startActivity(myIntent);
    }

    /**
     * Posts the encrypted user and post IDs in the background, then builds fixer contacts from the
     * JSON reply on the UI thread. flag starts at 1, and any exception in doInBackground sets it
     * to 0, which sends onPostExecute down the network-error path.
     */
    public class GetPreviousContractorsAsyncTask extends AsyncTask<String, Void, String> {
        String GetPreviousContractors_URL;
        ProgressDialog pd;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so it stays up until code dismisses it.
            GetPreviousContractors_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_PREVIOUS_CONTRACTORS_URL);

            // Instantiate a ProgressDialog
            pd = new ProgressDialog(Contact_SelectContactsTabbed.this);
            // Shared with the activity so onDestroy and the TaskCanceler built right after execute
            // can dismiss the same dialog.
            Contact_SelectContactsTabbed.this.pd = pd;
            pd.setMessage("Checking for in app fixer contacts... Please wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            new Utils_DbValidation();
            // The user ID comes from the execute parameter, while postID is read from the activity
            // field.
            String strUserID = strings[0];

            int responseCode = 0;
            StringBuilder builder = new StringBuilder();

            try {
                URL url = new URL(GetPreviousContractors_URL);
                HttpURLConnection conn = null;
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces an existing value for the same key, so the header
                // sent is the plain application/json value.
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                // Before we write the data object, we use rijndael to encrypt it
                String encryptedString = Rijndael.encryptUser(postID, strUserID, Contact_SelectContactsTabbed.this);

                // Create json object and add our encrypted data
                JSONObject confirminfo = new JSONObject();
                // The body is a JSON object with the single key userDataEncrypted.
                confirminfo.put("userDataEncrypted", encryptedString);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(confirminfo.toString());

                os.flush();
                os.close();

                // getResponseCode completes the request. On anything but 200 the builder stays
                // empty, so the first deleteCharAt below throws StringIndexOutOfBoundsException,
                // which the last catch turns into flag 0 and a null result.
                responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        // A newline is appended after every line read, so a non-empty body always
                        // ends with one.
                        builder.append(line + "\n");
                    }
                    in.close();
                } else {
                    Log.d(TAG, conn.getResponseMessage());
                }

                //Strip the wrapping characters around the response
                builder.deleteCharAt(0);
                builder.deleteCharAt(0);
                builder.deleteCharAt(0);
                builder.deleteCharAt(0);
                builder.deleteCharAt(0);
                builder.deleteCharAt(0);

                // The last three characters removed include the trailing newline added by the read
                // loop. A body under nine characters makes one of these calls throw, which ends in
                // the catch-all.
                builder.deleteCharAt(builder.length() - 1);
                builder.deleteCharAt(builder.length() - 1);
                builder.deleteCharAt(builder.length() - 1);

                String strBuilder = Utils_Main.sbToCleanString(builder);

                return strBuilder;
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

            // Reached only after an exception, with flag already 0.
            return null;
        }

        /**
         * This pd is the task's own field and hides the activity's pd. The dialog shown in
         * onPreExecute is also stored in the activity's pd, so dismissProgressDialog() can dismiss it.
         */
        @Override
        protected void onPostExecute(String s) {
            //If activity is destroyed then cancel dialog
            if (isDestroyed()) {
                // The dialog is still dismissed so it does not stay attached to the destroyed
                // activity's window, and no list work is done.
                if (pd != null) {
                    pd.dismiss();
                }
                return;
            }

            super.onPostExecute(s);

            // With flag 1, s came from the normal return path; with flag 0 it is null.
            if (flag == 1) {
                try {
                    pd.dismiss();

                    //Get things ready to bind to recyclerview
                    JSONObject jsonObj = null;
                    JSONArray jsonArray = null;

                    jsonObj = new JSONObject(s);
                    Log.d(TAG, "CHECKING JSON RESPONSE");
                    Log.d(TAG, jsonObj.toString(4));

                    // A missing status counts as "", so it takes the not-found toast like any
                    // value other than "success".
                    String success = jsonObj.has("status") ? jsonObj.getString("status").trim() : "";

                    if (success.equals("success")) {
                        if (jsonObj.has("results")) {
                            jsonArray = jsonObj.getJSONArray("results");
                        }

                        if (jsonArray != null) {
                            if (jsonArray.length() > 0) {
                                int position = 0;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);

                                    // getString throws JSONException when a key is absent. That
                                    // drops into the catch below and skips the remaining entries,
                                    // while entries already added stay in the lists.
                                    String companyName = json.getString("companyName");
                                    String personalName = json.getString("personalName");
                                    String Phone = json.getString("phone");
                                    String UserID = json.getString("userID");

                                    String Name = "";

                                    // Example: companyName "Acme" with personalName "Jo" gives
                                    // "Acme (Jo)". Only one of the two gives that one alone, and
                                    // neither gives "", which skips the entry.
                                    if (companyName.length() > 0 && personalName.length() > 0) {
                                        Name = companyName + " (" + personalName + ")";
                                    } else if (companyName.length() > 0) {
                                        Name = companyName;
                                    } else {
                                        if (personalName.length() > 0) {
                                            Name = personalName;
                                        } else {
                                            Name = "";
                                        }
                                    }

                                    String finalPhone = "";
                                    if (Phone.length() > 0) {
                                        //Format digits as (xxx) xxx-xxxx
                                        finalPhone = Phone.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
                                    }

                                    // Only entries with both a name and a phone are added, and
                                    // position counts only those, so it stays contiguous; the
                                    // adapter is notified once per added row.
                                    if (Name.length() > 0 && finalPhone.length() > 0) {
                                        Contact p = new Contact(Name, finalPhone, UserID, false, position);
                                        fixerContactList.add(p);
                                        fixerTotalContactList.add(p);
                                        fixerAdapter.notifyDataSetChanged();
                                        position++;
                                    }
                                }
                            } else {
                                Toast.makeText(Contact_SelectContactsTabbed.this, "Could not find any in app fixer contacts", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(Contact_SelectContactsTabbed.this, "Could not find any in app fixer contacts", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(Contact_SelectContactsTabbed.this, "Could not find any in app fixer contacts", Toast.LENGTH_SHORT).show();
                    }

                    // This runs after every non-exception branch, so the phone tab is filled from
                    // the device contacts in all of them (with no fixers the user stays on it).
                    setContactsList();
                } catch (JSONException e) {
                    // A parse error still loads the device contacts, so the phone tab can be used.
                    Log.d(TAG, "CATCH JSONException", e);

                    e.printStackTrace();
                    pd.dismiss();
                    setContactsList();
                    Toast.makeText(Contact_SelectContactsTabbed.this, "Error while trying to find any in app fixer contacts", Toast.LENGTH_SHORT).show();
                }
            } else if (flag == 0) {
                pd.dismiss();
                setContactsList();
                Toast.makeText(Contact_SelectContactsTabbed.this, getString(R.string.NoInternetWarningMessage), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Splits the spacing across columns so each gap has the same width. With includeEdge,
     * spanCount 2 and spacing 10, column 0 gets left 10 and right 5, and column 1 gets left 5 and
     * right 10. The first row also gets top 10, and every item gets bottom 10. Without
     * includeEdge, column 0 gets left 0 and right 5, column 1 gets left 5 and right 0, and only
     * rows after the first get a top gap.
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
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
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
        // applyDimension multiplies by the display density and Math.round gives whole pixels; at
        // density 2.0, 5dp becomes 10px.
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public void onRefresh() {
        // Stops the spinner, then relaunches with the same intent so postID and the other extras
        // carry over and the fixer request runs again in a fresh instance.
        swipeLayout.setRefreshing(false);

        //Kill then start new instance
        finish();
        startActivity(getIntent());

        finish();
    }
}

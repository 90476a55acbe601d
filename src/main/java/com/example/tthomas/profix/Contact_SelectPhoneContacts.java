/*
 * Shows the device's phone contacts in a single-column list, filters them by a search box, and
 * saves the ones the user ticks to shared preferences before opening Contact_SelectMethod.
 * onCreate reads stored user flags and the unread count, wires the search box, swipe refresh and a
 * one-off layout callback, then calls initViews before setContactsList, which fills the two lists
 * the adapter was built with. Filtering never assigns a new list: it clears and refills
 * contactList from totalContactList. An EventBus subscription, live between onStart and onStop,
 * keeps the unread-messages badge and its stored copy current.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Contact_SelectPhoneContacts extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    ProgressDialog pd;
    private RecyclerView recyclerView;
    private Contact_Adapter adapter;
    /**
     * The subset currently shown; search rebuilds it in place from totalContactList.
     */
    private List<Contact> contactList;
    /**
     * Every contact loaded from the device, in display-name order; the source that each search
     * filters.
     */
    private List<Contact> totalContactList;
    /**
     * Rebuilt from scratch on each btnNext call.
     */
    List<Contact> selectedContacts;
    List<String> usedPhoneList;

    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;
    EditText txtContactSearch;

    String strUserID = "";
    private final String TAG = getClass().getName();
    /**
     * Set by ContactFilter from the measured keyboard gap.
     */
    Boolean keyboardIsOpen = false;
    private RecyclerViewReadyCallback recyclerViewReadyCallback;

    private ImageView placeBidImage;
    private ImageView addPostImage;
    private TextView placeBidText;
    private TextView addPostText;

    SwipeRefreshLayout swipeLayout;
    Contact_SelectPhoneContacts mContext;

    private TaskCanceler taskCanceler;
    /**
     * Guards the item decoration so spacing is added only once even if initViews runs again.
     */
    Boolean spacingAddedToList = false;
    /**
     * Taken from the launching intent; when non-empty, btnNext keeps previously stored selections.
     */
    String postID = "";

    private static final String DEFAULT1 = "";

    private Handler handler = new Handler();
    /**
     * Only name and number are queried, so the cursor columns used in setContactsList must come
     * from this list.
     */
    private static final String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};
    private static final int CONTACTS_LOADER_ID = 1;

    /**
     * Null check covers the case where no dialog was ever created; a dialog that is still showing
     * is closed before the activity is destroyed.
     */
    private void dismissProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Paired with the register call in onStart, so unread-count events only arrive while the
        // activity is visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Must run before setContactsList, which adds to contactList and notifies the adapter created
     * here.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        contactList = new ArrayList<>();
        totalContactList = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        usedPhoneList = new ArrayList<>();
        adapter = new Contact_Adapter(this, contactList, totalContactList);

        // A span count of 1 gives one column, matching the span count of 1 passed to the spacing
        // decoration below.
        final RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.d(TAG, String.valueOf(((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition()));
                // pull-to-refresh only while the first item is fully visible
                if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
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
            // dpToPx(5) turns 5dp into pixels, e.g. 10px on a screen with density 2.0.
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs when the keyboard's search action is pressed. The match is a case-insensitive substring
     * test on the name, so "ann" matches "Joanna"; an empty search restores the full list.
     */
    public void ContactFilter(View view) {
        String strSearchString = txtContactSearch.getText().toString();
        if (strSearchString.length() > 0) {
            List<Contact> newList = new ArrayList<Contact>();
            for (int i = 0; i < totalContactList.size(); i++) {
                if (totalContactList.get(i).getName().toLowerCase().contains(strSearchString.toLowerCase())) {
                    newList.add(totalContactList.get(i));
                }

            }
            contactList.clear();
            contactList.addAll(newList);
        } else {
            contactList.clear();
            contactList.addAll(totalContactList);
        }

        adapter.notifyDataSetChanged();
        // The keyboard counts as open when the gap below the visible frame exceeds 15% of the root
        // height: root 2000px with visible bottom 1200 gives 800 > 300, open; bottom 1900 gives
        // 100, closed.
        Rect r = new Rect();
        View rootView = this.findViewById(android.R.id.content);
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = findViewById(android.R.id.content).getRootView().getHeight();

        int keypadHeight = screenHeight - r.bottom;
        if (keypadHeight > screenHeight * 0.15) {
            keyboardIsOpen = true;
        } else {
            keyboardIsOpen = false;
        }
        if (keyboardIsOpen) {
            Utils_Main.isKeyBoardShow(this);
        }
    }

    /**
     * Delivered on the main thread because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent unseenMessagesEvent) {
        // The trimmed value is used both for display and for storage, so " 5" and "5" behave
        // alike.
        String newMessageNotificationNumber = unseenMessagesEvent.numOfUnseenMessages.trim();
        setMessagesNotification(newMessageNotificationNumber);
        storeNumOfUnseenMessages(newMessageNotificationNumber);
    }

    /**
     * commit writes synchronously; onCreate reads this same key to show the badge when the screen
     * is next built.
     */
    public void storeNumOfUnseenMessages(String newMessageNotificationNumber) {
        SharedPreferences pref = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("NumOfUnreadMessages", newMessageNotificationNumber);
        editor.commit(); // commit changes
    }

    /**
     * Empty, "0" and "N/A" hide the badge; any other value must be a decimal integer because it is
     * passed to Integer.valueOf.
     */
    public void setMessagesNotification(String newMessageNotificationNumber) {
        if ((newMessageNotificationNumber.length() > 0) && (newMessageNotificationNumber.length() > 0) && (!(newMessageNotificationNumber.equals("0"))) && (!(newMessageNotificationNumber.equals("N/A")))) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer intMessageNumber = Integer.valueOf(newMessageNotificationNumber);
            // Three size tiers keep the number inside the badge: 1 to 9 uses 9dp text, 10 to 99
            // uses 7dp with a 3dp/2dp offset (e.g. 42), and 100 and up uses 6dp.
            if (intMessageNumber < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();

                params.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(newMessageNotificationNumber);
            } else if (intMessageNumber < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();

                params.setMargins((int) Utils_Main.dpToPx(this, 3.0f), (int) Utils_Main.dpToPx(this, 2f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(newMessageNotificationNumber);
            } else {
                // Counts above 999 are capped for display, so 1500 shows as "999".
                if (intMessageNumber > 999) {
                    newMessageNotificationNumber = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();

                params.setMargins((int) Utils_Main.dpToPx(this, 2f), (int) Utils_Main.dpToPx(this, 3f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(newMessageNotificationNumber);
            }
        } else {
            // Clearing the text keeps a stale count from reappearing if the badge is shown again.
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stopping first means each resume ends a running service and starts it anew instead of
        // only sending another start command.
        stopService(new Intent(this, UnseenMessagesService.class));
        startService(new Intent(this, UnseenMessagesService.class));
    }

    /**
     * When this is the only activity in its task, Dashboard is opened first so closing this screen
     * still leaves the user inside the app.
     */
    public void backButton(View view) {
        if (isTaskRoot()) {
            startActivity(new Intent(this, Dashboard.class));
            this.finish();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_phone_contacts);
        keyboardIsOpen = false;
        mContext = this;
        // The launching intent must carry extras; an absent postID leaves the field null, which
        // btnNext allows for.
        postID = getIntent().getExtras().getString("postID");
        SharedPreferences pref = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        txtContactSearch = (EditText) findViewById(R.id.txtContactSearch);

        strUserID = pref.getString("UserID", "");
        if (pref.getString("NumOfUnreadMessages", "") != null) {
            setMessagesNotification(pref.getString("NumOfUnreadMessages", ""));
        }
        String strIsCustomer = pref.getString("IsCustomer", "");
        String strIsVendor = pref.getString("IsVendor", "");
        // True unless the user is both customer and vendor, so dual users keep the default tab
        // labels; customer-only users get the post tab relabelled, vendor-only users the bid tab.
        if (!(strIsCustomer.equals("YES")) || !(strIsVendor.equals("YES"))) {
            if (strIsCustomer.equals("YES")) {
                addPostImage = (ImageView) findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);
                addPostText = findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            } else if (strIsVendor.equals("YES")) {
                placeBidImage = (ImageView) findViewById(R.id.imageView15);
                placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
                placeBidText = findViewById(R.id.textView15);
                placeBidText.setText("MY BIDS");
            }
        }

        // Re-enables pull-to-refresh once the first global layout has happened.
        recyclerViewReadyCallback = new RecyclerViewReadyCallback() {
            @Override
            public void onLayoutReady() {
                swipeLayout.setEnabled(true);
            }
        };

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (recyclerViewReadyCallback != null) {
                    recyclerViewReadyCallback.onLayoutReady();
                }
                if (recyclerView != null) {
                    recyclerView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Filters on every keystroke with the same rules as ContactFilter but without the keyboard
        // check.
        txtContactSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String strSearchString = txtContactSearch.getText().toString();
                if (strSearchString.length() > 0) {
                    List<Contact> newList2 = new ArrayList<>();
                    for (int i = 0; i < totalContactList.size(); i++) {
                        if (totalContactList.get(i).getName().toLowerCase().contains(strSearchString.toLowerCase())) {
                            newList2.add(totalContactList.get(i));
                        }
                    }
                    contactList.clear();
                    contactList.addAll(newList2);
                } else {
                    contactList.clear();
                    contactList.addAll(totalContactList);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Only the search action is handled; returning false for other actions lets the editor
        // apply its default handling.
        txtContactSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ContactFilter(view);
                    handled = true;
                }
                return handled;
            }
        });
        // initViews creates the lists and adapter that setContactsList fills, so this order is
        // required.
        initViews();
        setContactsList();
    }

    /**
     * Queries phone-number rows sorted by display name, keeps the first row per name, and adds
     * each kept contact to both lists as the same object, so selection state set through one list
     * is seen through the other. The last constructor argument is the running count of kept
     * contacts: rows Ann 111, Ann 222, Bob 333 give Ann with 111 and 0, then Bob with 333 and 1.
     * Two different people sharing a display name also collapse to one entry.
     */
    public void setContactsList() {
        Cursor phones;
        try {
            phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        } catch (SecurityException e) {
            // A missing contacts permission surfaces here as SecurityException; treating it like a
            // null cursor lets the screen open with an empty list.
            Log.d(TAG, "Contacts permission not granted", e);
            phones = null;
        }

        if (phones != null) {
            try {
                final int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                final int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int i = 0;

                ArrayList<String> namesAlreadyInserted = new ArrayList<String>();
                while (phones.moveToNext()) {
                    final String name = phones.getString(nameIndex);
                    final String number = phones.getString(numberIndex);
                    if (!namesAlreadyInserted.contains(name)) {

                        if (number.contains("(")) {

                            Contact newContact = new Contact(name, number, "", false, i);
                            contactList.add(newContact);
                            totalContactList.add(newContact);
                        } else {

                            Contact newContact = new Contact(name, number, "", false, i);
                            contactList.add(newContact);
                            totalContactList.add(newContact);
                        }
                        i += 1;
                        namesAlreadyInserted.add(name);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if reading a row throws.
                phones.close();
            }
        }
        // If the query returns null or contacts permission is missing, the list stays empty and
        // the adapter still refreshes.
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects the ticked contacts from the adapter's list and clears their flags, then stores new
     * picks followed by any earlier stored picks. With picks A,B and stored [C]: postID "17" and
     * no goToProgram stores [A,B,C]; with goToProgram set, or an empty postID, it stores [A,B].
     * Duplicates are not removed.
     */
    public void btnNext(View view) {
        List<Contact> contactsMasterList = adapter.getContactList();
        selectedContacts.clear();
        for (int i = 0; i < contactsMasterList.size(); i++) {
            Contact contact = contactsMasterList.get(i);
            if (contact.getIsSelected()) {
                contact.setIsSelected(false);
                selectedContacts.add(contact);
            }
        }
        SharedPreferences pref = getSharedPreferences("AppData", MODE_PRIVATE);
        String serializedSelectedContacts = pref.getString("serializedSelectedContacts", "");
        String strReturnLocation = "";
        Gson gson = new Gson();
        if (getIntent().hasExtra("goToProgram")) {
            // A goToProgram extra, even an untrimmed one, makes any earlier stored list be
            // ignored.
            strReturnLocation = getIntent().getExtras().getString("goToProgram").trim();
        }
        List<Contact> listOldContacts = gson.fromJson(serializedSelectedContacts, new TypeToken<ArrayList<Contact>>() {
        }.getType());

        // An empty stored string is replaced by an empty list rather than relying on what fromJson
        // returns for it.
        if ((serializedSelectedContacts == null) || (serializedSelectedContacts.length() == 0) || (!(strReturnLocation.isEmpty()))) {
            listOldContacts = new ArrayList<Contact>();
        }
        List<Contact> combinedSelectedContactsList = new ArrayList<>();
        for (int i = 0; i < selectedContacts.size(); i++) {
            Contact contact = selectedContacts.get(i);
            contact.setIsSelected(false);
            combinedSelectedContactsList.add(contact);
        }
        if (postID != null && postID.length() > 0) {
            for (int i = 0; i < listOldContacts.size(); i++) {
                Contact contact = listOldContacts.get(i);
                contact.setIsSelected(false);
                combinedSelectedContactsList.add(contact);
            }
        }

        String newSerializedSelectedContactsList = gson.toJson(combinedSelectedContactsList);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("serializedSelectedContacts", newSerializedSelectedContactsList); // Storing string
        // Written synchronously, before goToPickContactMethod starts the next activity.
        editor.commit();

        goToPickContactMethod();
    }

    /**
     * Forwards five extras from the incoming intent unchanged; any that are absent are forwarded
     * as null.
     */
    public void goToPickContactMethod() {
        Intent i = new Intent(this, Contact_SelectMethod.class);
        i.putExtra("postID", getIntent().getExtras().getString("postID"));
        i.putExtra("postStatus", getIntent().getExtras().getString("postStatus"));
        i.putExtra("postLink", getIntent().getExtras().getString("postLink"));
        i.putExtra("goToProgram", getIntent().getExtras().getString("goToProgram"));
        i.putExtra("passedTemplateText", getIntent().getExtras().getString("passedTemplateText"));
        startActivity(i);
    }

    /**
     * Rounds to the nearest pixel, e.g. 5dp at density 1.5 is 7.5, stored as 8.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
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

    public void GoToDashboard(View view) {
        this.finish();
        startActivity(new Intent(this, Dashboard.class));
    }

    public void GoToNewPost(View view) {
        startActivity(new Intent(this, Post_AddNew.class));
    }

    /**
     * Falls back to "LIST" when nothing is stored; only the exact value "MAP" opens the map
     * screen.
     */
    public void GoToPlaceBid(View view) {
        SharedPreferences pref = getSharedPreferences("AppData", MODE_PRIVATE);
        String strDefaultSearchScreen = pref.getString("DefaultSearchScreen", "LIST");
        if (strDefaultSearchScreen.equals("MAP")) {
            startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
        } else {
            startActivity(new Intent(this, Bid_SearchBids.class));
        }
    }

    public void GoToMessaging(View view) {
        startActivity(new Intent(this, Message_Dashboard.class));
    }

    public void GoToSettings(View view) {
        startActivity(new Intent(this, Settings_Menu.class));
    }

    /**
     * Stops the spinner and relaunches this activity with the same intent, which reloads the
     * contacts from scratch and drops current ticks and search text.
     */
    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(false);

        this.finish();
        startActivity(getIntent());
        this.finish();
    }

    /**
     * Sets item offsets so gaps between columns equal the outer gaps. With includeEdge, spanCount
     * 3 and spacing 12, columns 0, 1 and 2 get left 12, 8, 4 and right 4, 8, 12, so every gap is
     * 12. Without it, left is 0, 4, 8 and right 8, 4, 0, giving inner gaps of 12 and no outer
     * ones.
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
            // Integer division truncates, so spacing not divisible by spanCount gives gaps off by
            // a pixel, e.g. spacing 10 and span 3 give column 1 a left offset of 7.
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing here; every row gets bottom spacing, so gaps
                // between rows equal the outer ones.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                // Without edges the first row gets no top offset, and each later row gets its gap
                // as a top offset.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}

/*
 * Listens for UnseenMessagesEvent between onStart and onStop, shows the count in a badge, and
 * stores it under NumOfUnreadMessages. onCreate reads that stored value to show the last known
 * count at once. The IsCustomer and IsVendor strings in AppData decide which bottom-bar labels
 * change and where the post and bid buttons lead, and isAdmin decides whether the match maker
 * button shows. Two spinners keep the start-up and default search screens as text in AppData, and
 * GoToPlaceBid reads the search choice. Logout clears the stored sign-in and key values, stops the
 * message service, signs out of Firebase and starts sign-in in a fresh task.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.UUID;

import com.google.firebase.auth.FirebaseAuth;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The settings menu: starts the profile, picture, notification, NAICS, password, wallet, payment account and
 * (for admins) match maker screens, keeps the start-up and default search screen choices, and logs out.
 */
public class Settings_Menu extends AppCompatActivity {

    /**
     * Stands for a missing AppData string. setMessagesNotification treats it like "0" and hides
     * the badge.
     */
    public static final String DEFAULT = "N/A";
    // payment account onboarding: the page returns to WebView's redirect page with the state sent (see WebView)
    static final String PAYMENT_ACCOUNT_ONBOARDING_URL = "https://connect.stripe.com/express/oauth/authorize";
    /**
     * Sent as the client_id query parameter of the onboarding address.
     */
    static final String PAYMENT_ACCOUNT_CLIENT_ID = "ca_placeholder";
    /**
     * Sent URL-encoded as the redirect_uri query parameter.
     */
    static final String PAYMENT_ACCOUNT_REDIRECT_URL = "https://bidsite.example/StripeAccountCreated.aspx";
    /**
     * The entry text itself is saved under StartUpScreen and found again by exact match. Renaming
     * an entry therefore makes a saved choice fall back to the first entry.
     */
    static final String[] START_UP_SCREENS = {"Dashboard", "Add Post Screen", "Find Work Screen", "My Posts Screen", "Messages Screen"};
    /**
     * Saved under DefaultSearchScreen; GoToPlaceBid opens the map search only for the exact text
     * "MAP".
     */
    static final String[] SEARCH_SCREENS = {"LIST", "MAP"};

    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    private ImageView addPostImage;
    private TextView addPostText;
    private ImageView placeBidImage;
    private TextView placeBidText;
    Spinner spinnerStartUpScreen;
    Spinner spinnerDefaultSearchScreen;

    @Override
    public void onStop() {
        // The screen is registered only while started, so events arrive only then. Register and
        // unregister must stay paired across onStart and onStop.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * MAIN delivers the event on the UI thread, so the badge views can be changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        // The trimmed count is both shown and stored, e.g. " 5 " becomes "5".
        String numOfUnseenMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(numOfUnseenMessages);
        SharedPreferences.Editor editor = getSharedPreferences("AppData", Context.MODE_PRIVATE).edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        editor.commit();
    }

    public void setMessagesNotification(String numOfUnreaded) {
        // The badge shows only for a non-empty count other than "0" and DEFAULT. Otherwise its
        // text is cleared and both views are hidden.
        if (numOfUnreaded.length() > 0 && !numOfUnreaded.equals("0") && !numOfUnreaded.equals(DEFAULT)) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer numOfUnseenInt = Integer.valueOf(numOfUnreaded);
            // Counts above 999 show as "999", but the text size still comes from the real number.
            if (numOfUnseenInt > 999) {
                numOfUnreaded = "999";
            }
            // More digits get smaller text: 1 to 9 uses 9 dip, 10 to 99 uses 7, and 100 and up
            // uses 6. For example, 42 gives 7 dip, and 1500 shows "999" at 6 dip.
            imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numOfUnseenInt < 10 ? 9 : numOfUnseenInt < 100 ? 7 : 6);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
            // Sets margins of 3 dp left and 2 dp top, converted to pixels for this device.
            params.setMargins((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);
            imgMessageNotificationText.setLayoutParams(params);
            imgMessageNotificationText.setText(numOfUnreaded);
        } else {
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_menu);

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        final SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // Shows the last stored count before any event arrives. With nothing stored, DEFAULT hides
        // the badge.
        setMessagesNotification(sharedpreferences.getString("NumOfUnreadMessages", DEFAULT));

        String strIsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String strIsVendor = sharedpreferences.getString("IsVendor", DEFAULT);
        // With both roles the bar stays as laid out. With only one role, one button is relabelled
        // (customer: MY POSTS, vendor: MY BIDS), and with neither role nothing changes.
        if (strIsCustomer.equals("YES") && strIsVendor.equals("YES")) {
        } else if (strIsCustomer.equals("YES")) {
            addPostImage = (ImageView) findViewById(R.id.imageView16);
            addPostImage.setImageResource(R.drawable.img_dashboard_post);
            addPostText = (TextView) findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");
        } else if (strIsVendor.equals("YES")) {
            placeBidImage = (ImageView) findViewById(R.id.imageView15);
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
            placeBidText = (TextView) findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");
        }

        // payouts are for fixers; the match maker is for admins
        findViewById(R.id.btnAcceptPayments).setVisibility(strIsVendor.equals("YES") ? View.VISIBLE : View.GONE);
        // isAdmin is read as an int, and only the value 1 shows the match maker.
        findViewById(R.id.btnMatchMaker).setVisibility(sharedpreferences.getInt("isAdmin", 0) == 1 ? View.VISIBLE : View.GONE);

        spinnerStartUpScreen = (Spinner) findViewById(R.id.SpinnerStartUpScreen);
        spinnerDefaultSearchScreen = (Spinner) findViewById(R.id.SpinnerDefaultSearchScreen);
        // "Dashboard" and "LIST" are the defaults used when nothing has been saved yet.
        bindChoice(spinnerStartUpScreen, START_UP_SCREENS, "StartUpScreen", "Dashboard");
        bindChoice(spinnerDefaultSearchScreen, SEARCH_SCREENS, "DefaultSearchScreen", "LIST");
    }

    /** Shows the choices with the saved one selected; a new selection is saved under the key. */
    private void bindChoice(Spinner spinner, final String[] choices, final String key, String defaultChoice) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_spinner_item_text, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The saved text is looked up among the choices. An unknown value gives -1, and the first
        // entry is selected instead.
        int saved = java.util.Arrays.asList(choices).indexOf(getSharedPreferences("AppData", MODE_PRIVATE).getString(key, defaultChoice));
        // The selection is set, without animation, before the listener is attached.
        spinner.setSelection(saved < 0 ? 0 : saved, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
                // Stores the entry text, not its position, because the text is what bindChoice and
                // GoToPlaceBid read back.
                editor.putString(key, choices[position]);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * These settings screens open on top without finishing this one, so back returns here.
     */
    public void GoToEditProfile(View view) {
        startActivity(new Intent(this, Profile_EditCustomer.class));
    }

    public void GoToAccountSettings(View view) {
        startActivity(new Intent(this, Message_Account_Settings.class));
    }

    public void GoToNotifications(View view) {
        startActivity(new Intent(this, Settings_Notifications.class));
    }

    public void GoToNaicCodes(View view) {
        startActivity(new Intent(this, Settings_Naic_Codes.class));
    }

    public void GoToChangePassword(View view) {
        startActivity(new Intent(this, Password_Reset.class));
    }

    public void GoToMyWallet(View view) {
        startActivity(new Intent(this, Wallet_Dashboard.class));
    }

    public void GoToMatchMaker(View view) {
        startActivity(new Intent(this, Admin_MatchMaker.class));
    }

    /** Opens the payment service's account sign-up; WebView takes the code it returns with and comes back here. */
    public void GoToAcceptPayments(View view) {
        // Each tap makes a new random state. It goes both into the address and into the StateValue
        // extra, so WebView gets the same value the address carries.
        String state = UUID.randomUUID().toString();
        Intent intent = new Intent(this, WebView.class);
        intent.putExtra("PageHeading", "Accept Payments");
        intent.putExtra("StateValue", state);
        // Only the redirect address is encoded; the client ID and the UUID state are added as they
        // are.
        intent.putExtra("URLData", PAYMENT_ACCOUNT_ONBOARDING_URL + "?client_id=" + PAYMENT_ACCOUNT_CLIENT_ID
                + "&redirect_uri=" + Uri.encode(PAYMENT_ACCOUNT_REDIRECT_URL) + "&state=" + state);
        startActivity(intent);
    }

    /** Ends the session: the saved sign-in is cleared, so the sign-in screen does not log in again. */
    public void Logout(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
        // Emptying RandomKey and AppKey also empties the per-user key that Rijndael builds from
        // them.
        editor.putString("UserID", "");
        editor.putString("UserEmail", "");
        editor.putString("UserPassword", "");
        editor.putString("RandomKey", "");
        editor.putString("AppKey", "");
        editor.commit();

        // Stops UnseenMessagesService and ends the Firebase session before leaving.
        stopService(new Intent(getBaseContext(), UnseenMessagesService.class));
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(this, SignIn_Screen.class);
        intent.putExtra("attemptLogin", "NO");
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so back cannot reach a
        // signed-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void backButton(View view) {
        // If this is the task's only activity, the dashboard is started first so that closing this
        // screen doesn't leave the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, Dashboard.class));
        }
        finish();
    }

    public void GoToDashboard(View view) {
        startActivity(new Intent(this, Dashboard.class));
        finish();
    }

    public void GoToNewPost(View view) {
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String strIsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String strIsVendor = sharedpreferences.getString("IsVendor", DEFAULT);
        // Customers go to adding a post, and a vendor-only user goes to their bids. With neither
        // role the tap does nothing.
        if (strIsCustomer.equals("YES")) {
            startActivity(new Intent(this, Post_AddNew.class));
            finish();
        } else if (strIsVendor.equals("YES")) {
            startActivity(new Intent(this, Bid_ViewMyBids.class));
            finish();
        }
    }

    public void GoToPlaceBid(View view) {
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String strIsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String strIsVendor = sharedpreferences.getString("IsVendor", DEFAULT);
        // Vendors are checked first and get the map search when DefaultSearchScreen is "MAP",
        // otherwise the list search (also when the value is unset). A customer-only user gets
        // their posts, and with neither role the tap does nothing.
        if (strIsVendor.equals("YES")) {
            if (sharedpreferences.getString("DefaultSearchScreen", "LIST").equals("MAP")) {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            } else {
                startActivity(new Intent(this, Bid_SearchBids.class));
            }
            finish();
        } else if (strIsCustomer.equals("YES")) {
            startActivity(new Intent(this, Post_ViewAllPosts.class));
            finish();
        }
    }

    public void GoToMessaging(View view) {
        startActivity(new Intent(this, Message_Dashboard.class));
        finish();
    }

    /**
     * Left empty because the user is already on the settings screen.
     */
    public void GoToSettings(View view) {
    }
}

/*
 * Wallet landing screen. It shows the credits figure passed in the launching Intent's
 * CreditsRemaining extra, an unread-messages badge, a bottom bar whose labels depend on the user's
 * customer or vendor role, and buttons to the payment history, saved cards and other sections. The
 * badge is first drawn from NumOfUnreadMessages in the AppData preferences, then redrawn and
 * stored again whenever an UnseenMessagesEvent arrives while the screen is started. The navigation
 * handlers read IsCustomer and IsVendor from the same preferences on each tap.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The wallet: the credits left (as the dashboard passes them) and the payment history and saved cards screens.
 */
public class Wallet_Dashboard extends AppCompatActivity {

    /**
     * Fallback for missing preference values; setMessagesNotification treats it like zero unread.
     */
    public static final String DEFAULT = "N/A";

    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    private ImageView addPostImage;
    private TextView addPostText;
    private ImageView placeBidImage;
    private TextView placeBidText;

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registering here and unregistering in onStop limits delivery to while the screen is
        // started. A count posted while it is stopped is not handled by this screen.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * MAIN thread mode delivers on the UI thread, which the badge views require. The trimmed count
     * is committed synchronously, so screens created later start from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        String numOfUnseenMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(numOfUnseenMessages);
        SharedPreferences.Editor editor = getSharedPreferences("AppData", Context.MODE_PRIVATE).edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        editor.commit();
    }

    /**
     * Hides the badge for "", "0" or N/A; any other text must parse as an integer, or
     * Integer.valueOf throws. The shown text is capped at 999, while the font size follows the
     * real count: "5" gets 9dp, "42" gets 7dp, and "1500" shows "999" at 6dp.
     */
    public void setMessagesNotification(String numOfUnreaded) {
        if (numOfUnreaded.length() > 0 && !numOfUnreaded.equals("0") && !numOfUnreaded.equals(DEFAULT)) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer numOfUnseenInt = Integer.valueOf(numOfUnreaded);
            if (numOfUnseenInt > 999) {
                numOfUnreaded = "999";
            }
            imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numOfUnseenInt < 10 ? 9 : numOfUnseenInt < 100 ? 7 : 6);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
            // Fixed offsets of 3dp left and 2dp top, converted to pixels for this display.
            params.setMargins((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);
            imgMessageNotificationText.setLayoutParams(params);
            imgMessageNotificationText.setText(numOfUnreaded);
        } else {
            imgMessageNotificationText.setText("");
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_dashboard);

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        final SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // Draws the last stored count. Until that preference is written, the default N/A keeps the
        // badge hidden.
        setMessagesNotification(sharedpreferences.getString("NumOfUnreadMessages", DEFAULT));

        String strIsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String strIsVendor = sharedpreferences.getString("IsVendor", DEFAULT);
        // With both roles the layout's own labels stay. A single role relabels one slot: customers
        // see MY POSTS on imageView16/textView16, and vendors see MY BIDS on
        // imageView15/textView15. With neither role nothing changes.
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

        // A missing extra becomes "", and a blank value leaves the layout's own label text in
        // place.
        String credits = getIntent().hasExtra("CreditsRemaining") ? getIntent().getStringExtra("CreditsRemaining") : "";
        if (credits.trim().length() > 0) {
            ((TextView) findViewById(R.id.lblCreditsRemaining)).setText("Credits remaining: " + credits.trim());
        }
    }

    /**
     * This screen is not finished here, so Back returns to the wallet; the section buttons below
     * finish it instead.
     */
    public void GoToPaymentHistory(View view) {
        startActivity(new Intent(this, Wallet_PaymentHistory.class));
    }

    public void GoToManagePayments(View view) {
        startActivity(new Intent(this, Wallet_ManagePayments.class));
    }

    public void backButton(View view) {
        // When this is the only activity in the task, opening Dashboard first keeps Back from
        // leaving the app.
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
        // The customer role wins when both are set. A vendor-only user goes to their bids, and
        // with neither role the tap does nothing.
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
        // Here the vendor role wins. Search opens as a live map only when DefaultSearchScreen is
        // MAP, with LIST as the default.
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

    public void GoToSettings(View view) {
        startActivity(new Intent(this, Settings_Menu.class));
        finish();
    }
}

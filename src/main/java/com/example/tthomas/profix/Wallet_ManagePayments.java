/*
 * Screen that lists the user's saved cards in a RecyclerView backed by cardList, with the same
 * unread badge, role-based bottom bar and navigation as the wallet dashboard. Each onResume starts
 * LoadCardsAsyncTask. It posts the UserID, run through Rijndael.encrypt, to the get-cards URL and,
 * on a success status, refills cardList and refreshes the adapter. Deleting goes through the
 * static triggerUpdateCards, whose DeleteCardAsyncTask posts to the delete URL and then asks a
 * still-live instance of this screen to load again. Both tasks reach the server only through post
 * and Utils_Network.callServer, and both report failures as toasts.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved payment cards (Wallet_CreditCard_Adapter rows, whose delete icon calls triggerUpdateCards); adds cards
 * through Wallet_AddPaymentCard. The list is loaded again each time the screen shows.
 */
public class Wallet_ManagePayments extends AppCompatActivity {

    /**
     * Fallback for missing preference values; it is also the UserID sent when none is stored.
     */
    public static final String DEFAULT = "N/A";

    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    private ImageView addPostImage;
    private TextView addPostText;
    private ImageView placeBidImage;
    private TextView placeBidText;
    private static final String TAG = "Wallet_ManagePayments";
    /**
     * Created on the main thread, so posted TaskCancelers run there.
     */
    private Handler handler = new Handler();
    /**
     * Replaced on each load, so it refers to the latest load's canceler.
     */
    private TaskCanceler taskCanceler;
    /**
     * Set by LoadCardsAsyncTask.onPreExecute and shared with that load's TaskCanceler and
     * onPostExecute.
     */
    ProgressDialog pd;
    /**
     * Read once in onCreate and reused by every load.
     */
    String strUserID;
    /**
     * The same list instance the adapter was built with. Loads therefore clear and refill it in
     * place and then notify the adapter, rather than assigning a new list.
     */
    private List<Wallet_CreditCards_Class> cardList = new ArrayList<>();
    private Wallet_CreditCard_Adapter adapter;

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        // Runs on the UI thread by its thread mode. The trimmed count is redrawn and committed
        // synchronously to AppData, so later screens start from it.
        String numOfUnseenMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(numOfUnseenMessages);
        SharedPreferences.Editor editor = getSharedPreferences("AppData", Context.MODE_PRIVATE).edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        editor.commit();
    }

    /**
     * "", "0" and N/A hide the badge; anything else must be an integer or Integer.valueOf throws.
     * For example, "7" shows at 9dp, "250" at 6dp, and "2000" shows "999" at 6dp, since the size
     * uses the uncapped count.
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
        setContentView(R.layout.activity_wallet_managepayments);

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        final SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // Until NumOfUnreadMessages is first stored, the default N/A keeps the badge hidden.
        setMessagesNotification(sharedpreferences.getString("NumOfUnreadMessages", DEFAULT));

        String strIsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String strIsVendor = sharedpreferences.getString("IsVendor", DEFAULT);
        // Both roles keep the layout's labels. Customer-only relabels slot 16 as MY POSTS,
        // vendor-only relabels slot 15 as MY BIDS, and no role changes nothing.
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

        strUserID = sharedpreferences.getString("UserID", DEFAULT);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps cardList itself, which is why loads change that list rather than
        // replace it.
        adapter = new Wallet_CreditCard_Adapter(this, cardList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return, for example after Wallet_AddPaymentCard, so the
        // list is fetched again each time.
        loadCards();
    }

    void loadCards() {
        LoadCardsAsyncTask loadCardsAsyncTask = new LoadCardsAsyncTask();
        // execute runs onPreExecute synchronously on this thread before returning, so pd already
        // holds this load's dialog when it is handed to TaskCanceler.
        loadCardsAsyncTask.execute(strUserID);
        taskCanceler = new TaskCanceler(loadCardsAsyncTask, false, this, null, pd);
        // The canceler is scheduled on handler to run after
        // Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    public void GoToAddPaymentCard(View view) {
        // This screen is not finished, so coming back resumes it, and onResume reloads the list
        // with the new card.
        startActivity(new Intent(this, Wallet_AddPaymentCard.class));
    }

    /**
     * Called by Wallet_CreditCard_Adapter's delete icon: deletes the card, then shows the calling screen's list again.
     */
    public static void triggerUpdateCards(String cardID, Context context) {
        String strUserID = context.getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("UserID", DEFAULT);
        // Static, so the adapter can call it with only a Context; it reads UserID from preferences
        // rather than from an instance field. The arguments go as (userID, cardID), the order in
        // which DeleteCardAsyncTask reads them.
        new DeleteCardAsyncTask(context).execute(strUserID, cardID);
    }

    /** Posts userDataEncrypted to NEW_SITE_URL + the named path; gives the reply's payload, cleaned. */
    static String post(Context context, int urlName, String userDataEncrypted) throws Exception {
        // Joins two string resources into the URL, for example NEW_SITE_URL followed by
        // NEW_GET_CARDS_URL. Any exception from callServer, a non-200 reply included, reaches the
        // caller.
        return Utils_Network.callServer(context.getString(R.string.NEW_SITE_URL) + context.getString(urlName), userDataEncrypted);
    }

    /**
     * Inner rather than static, so it uses this activity's pd, cardList and adapter.
     */
    public class LoadCardsAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Set to 0 when doInBackground catches any exception and returns null; onPostExecute
         * checks it before parsing.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Wallet_ManagePayments.this);
            pd.setMessage("Loading cards... Please wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // strings[0] is the strUserID passed by loadCards.
                return post(Wallet_ManagePayments.this, R.string.NEW_GET_CARDS_URL, Rijndael.encrypt(strings[0]));
            } catch (Exception e) {
                Log.d(TAG, "CATCH", e);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A task that finishes after the activity is destroyed touches neither the dialog nor
            // the list.
            if (isDestroyed()) {
                return;
            }
            pd.dismiss();
            if (flag == 0) {
                Toast.makeText(Wallet_ManagePayments.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A reply without status throws into the catch below. Any status but success
                // leaves the previous list on screen.
                if (!jsonObject.getString("status").equals("success")) {
                    Toast.makeText(Wallet_ManagePayments.this, "Unable to get your cards", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Cleared only after a success status, then rebuilt from each element of cards in
                // order. Each card needs all six string fields; a missing one throws into the
                // catch.
                cardList.clear();
                JSONArray cards = jsonObject.getJSONArray("cards");
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    cardList.add(new Wallet_CreditCards_Class(card.getString("cardNumber"), card.getString("cardHolder"),
                            card.getString("expiryMonth"), card.getString("expiryYear"), card.getString("cardType"),
                            card.getString("cardID")));
                }
                adapter.notifyDataSetChanged();
                // An empty cards array still clears and refreshes the list, then tells the user
                // there are no saved cards.
                if (cardList.size() == 0) {
                    Toast.makeText(Wallet_ManagePayments.this, "No saved cards", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(Wallet_ManagePayments.this, "Unable to get your cards", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Static nested, holding only the Context it was given, because triggerUpdateCards has no
     * instance; it shows no progress dialog.
     */
    public static class DeleteCardAsyncTask extends AsyncTask<String, Void, String> {
        int flag = 1;
        private final Context context;

        DeleteCardAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // strings[1] is the card ID and strings[0] the user ID, passed to
                // Rijndael.encryptUser in that order.
                return post(context, R.string.NEW_DELETE_CARD_URL, Rijndael.encryptUser(strings[1], strings[0], context));
            } catch (Exception e) {
                Log.d(TAG, "CATCH", e);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // When the call fails it returns here without reloading the list.
            if (flag == 0) {
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                if (!new JSONObject(result).getString("status").equals("success")) {
                    Toast.makeText(context, "Unable to delete the card", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(context, "Unable to delete the card", Toast.LENGTH_SHORT).show();
            }
            // After any reply, success or not, a still-live Wallet_ManagePayments loads its cards
            // again. Any other context only sees the toasts.
            if (context instanceof Wallet_ManagePayments && !((Wallet_ManagePayments) context).isDestroyed()) {
                ((Wallet_ManagePayments) context).loadCards();
            }
        }
    }

    public void backButton(View view) {
        // With nothing below this screen in the task, Dashboard is opened first so Back does not
        // leave the app.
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
        // The customer role takes precedence when both roles are set; with neither role the tap
        // does nothing.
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
        // The vendor role takes precedence here. The map search opens only when
        // DefaultSearchScreen is MAP, and LIST is assumed when it is unset.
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

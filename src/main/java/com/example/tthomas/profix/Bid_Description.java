/*
 * Shows one post to a vendor and lets them bid on it. onCreate reads the intent extras and the
 * signed-in UserID, stores the post id for the image slider, and starts
 * GetBidDescriptionAsyncTask. That task's reply fills the text views, the poster fields and the
 * external flag, and either shows an existing bid or opens the bid form. placeBid sends the form
 * through PlaceBidAsyncTask, which reads the same poster fields and external flag to choose the
 * next screen. Both tasks send their text through postToServer and call sessionExpired when the
 * server answers "invalidKey", and adminForUserField adds the admin's chosen user to both
 * requests.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post as a vendor sees it: its photos and details, and a form to bid on it ("Search"), or the
 * bid already placed (BidStatus "Pending", "Approved" or "Rejected"). An admin searching for a
 * user (searchAsAdmin, searchAsAdminForUserID) bids on that user's behalf.
 */
public class Bid_Description extends AppCompatActivity {

    /**
     * Fallback for a missing UserID in the prefs; the user id read with it is what postToServer
     * passes to Rijndael.encryptUser.
     */
    public static final String DEFAULT1 = "N/A";
    private final String TAG = this.getClass().getName();
    /**
     * Main-thread handler that runs each TaskCanceler after the timeout.
     */
    private Handler handler = new Handler();
    private TaskCanceler taskCanceler;
    ProgressDialog pd;

    /**
     * bidStatus stays "Search" unless the intent gives BidStatus, and only "Search" lets the bid
     * form open when the server reports no bid yet.
     */
    String strUserID, postID, bidStatus = "Search";
    String searchAsAdminForUserID = "";
    Boolean searchAsAdmin = false;
    /**
     * Filled by a successful description load and read later by messagePoster and
     * PlaceBidAsyncTask; until then they keep these empty values and external stays false.
     */
    String postTitle = "", posterID = "", posterFirebaseID = "", posterName = "", postUrl = "";
    Boolean external = false;

    ViewPager viewPager;
    TextView txtTitle, txtDate, txtLocation, txtCategory, txtDescription, txtBidStatus;
    LinearLayout bidSection;
    EditText txtBidAmount, txtBidMessage;
    Button btnMessagePoster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_description);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtLocation = (TextView) findViewById(R.id.txtLocation);
        txtCategory = (TextView) findViewById(R.id.txtCategory);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtBidStatus = (TextView) findViewById(R.id.txtBidStatus);
        bidSection = (LinearLayout) findViewById(R.id.bidSection);
        txtBidAmount = (EditText) findViewById(R.id.txtBidAmount);
        txtBidMessage = (EditText) findViewById(R.id.txtBidMessage);
        btnMessagePoster = (Button) findViewById(R.id.btnMessagePoster);

        postID = getIntent().getStringExtra("ID");
        if (getIntent().getStringExtra("BidStatus") != null) {
            bidStatus = getIntent().getStringExtra("BidStatus");
        }
        if (getIntent().getStringExtra("searchAsAdminForUserID") != null) {
            searchAsAdminForUserID = getIntent().getStringExtra("searchAsAdminForUserID");
        }
        searchAsAdmin = getIntent().getBooleanExtra("searchAsAdmin", false);

        // The image slider reads the post from PostID, and not every starter stores it
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        strUserID = data.getString("UserID", DEFAULT1);
        SharedPreferences.Editor editor = data.edit();
        editor.putString("PostID", postID);
        editor.commit();
        viewPager.setAdapter(new Post_ImageSlider_Adapter(this));

        // Only on a first creation: a recreated activity has a saved state, so the messaging app
        // is not opened a second time.
        if (savedInstanceState == null) {
            sendTextsIfAsked();
        }

        GetBidDescriptionAsyncTask getBidDescriptionAsyncTask = new GetBidDescriptionAsyncTask();
        getBidDescriptionAsyncTask.execute(postID);
        // execute runs onPreExecute on this thread before it returns, so the task's pd is already
        // set when it is handed to TaskCanceler, which is posted to run after
        // Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.
        taskCanceler = new TaskCanceler(getBidDescriptionAsyncTask, false, Bid_Description.this, null, getBidDescriptionAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    /**
     * Opened from Contact_SendTexts (goToProgram "Bid"): the messaging app with the phones and
     * the template text.
     */
    private void sendTextsIfAsked() {
        String strPhones = getIntent().getStringExtra("sendSMStoPhones");
        // Nothing is sent when the extra is missing or empty.
        if (strPhones != null && strPhones.length() > 0) {
            String strSMSText = getIntent().getStringExtra("templateText") != null ? getIntent().getStringExtra("templateText") : "";
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                // Uri.encode escapes the whole phone list, separators included, so the list fits
                // into one smsto: URI.
                sendIntent.setData(Uri.parse("smsto:" + Uri.encode(strPhones)));
                sendIntent.putExtra("sms_body", strSMSText);
                startActivity(sendIntent);
            } catch (Exception ex) {
                Toast.makeText(this, "Unable to send text messages at this time!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The bidder: the user an admin searches for, else the signed-in user.
     */
    private String adminForUserField() {
        // The extra field is added only when both hold, searchAsAdmin true and a non-empty user
        // id; for user "7" it gives "|7", so a description request for "42" becomes "42|7".
        if (searchAsAdmin && searchAsAdminForUserID.length() > 0) {
            return "|" + searchAsAdminForUserID;
        }
        return "";
    }

    public void placeBid(View view) {
        Utils_DbValidation dbValidation = new Utils_DbValidation();
        // An amount that is empty after cleanString stops here with a toast, and nothing is sent.
        String amount = dbValidation.cleanString(txtBidAmount.getText().toString(), true);
        if (amount.length() == 0) {
            Toast.makeText(this, "Please enter your bid amount!", Toast.LENGTH_SHORT).show();
            return;
        }
        String message = dbValidation.cleanString(txtBidMessage.getText().toString(), true);
        PlaceBidAsyncTask placeBidAsyncTask = new PlaceBidAsyncTask();
        // With post "42", amount "150", message "Fix it" and an admin bidding for user "7", the
        // task gets "42|150|Fix it|7" if cleaning leaves those values unchanged; an empty message
        // still keeps its field, as in "42|150|".
        placeBidAsyncTask.execute(postID + "|" + amount + "|" + message + adminForUserField());
        taskCanceler = new TaskCanceler(placeBidAsyncTask, false, Bid_Description.this, null, placeBidAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    public void messagePoster(View view) {
        Intent intent = new Intent(this, Message_Chat_Activity.class);
        // Utils_Main.USE_FIREBASE picks which of the two poster ids the chat opens with; both come
        // from the description reply, so before it loads they are empty.
        intent.putExtra("user_id", Utils_Main.USE_FIREBASE ? posterFirebaseID : posterID);
        intent.putExtra("user_name", posterName);
        intent.putExtra("post_id", postID);
        intent.putExtra("post_title", postTitle);
        intent.putExtra("create_all_chats_node", "YES");
        startActivity(intent);
    }

    /**
     * POSTs the text, encrypted for the user, and gives the reply's payload as JSON text.
     */
    private String postToServer(String urlString, String text) throws Exception {
        return Utils_Network.callServer(urlString, Rijndael.encryptUser(text, strUserID, Bid_Description.this));
    }

    /**
     * A session the server no longer knows: back to sign-in.
     */
    private void sessionExpired() {
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing SignIn_Screen in the task and closes the
        // activities above it, and finish closes this one too.
        Intent intent = new Intent(Bid_Description.this, SignIn_Screen.class);
        intent.putExtra("toastOnLoad", "Your session has expired");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Hides the bid form and shows the placed bid in its place.
     */
    private void showBid(String amount, String status) {
        bidSection.setVisibility(View.GONE);
        txtBidStatus.setVisibility(View.VISIBLE);
        // With amount "1234.5" and status "Pending" this reads "Your bid: $1,234.50 (Pending)" in
        // an English locale; the format uses the default locale's grouping and decimal marks.
        txtBidStatus.setText("Your bid: $" + String.format("%,.2f", Double.parseDouble(amount)) + " (" + status + ")");
    }

    public class GetBidDescriptionAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        /**
         * Stays 1 unless doInBackground catches an exception; then it is 0 and the result is null,
         * so onPostExecute stops before parsing.
         */
        int flag = 1;
        String BID_DESCRIPTION_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built from string resources here, on the main thread, before doInBackground needs
            // it.
            BID_DESCRIPTION_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_BID_DESCRIPTION_URL);
            pd = new ProgressDialog(Bid_Description.this);
            pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user cannot cancel the dialog; it is dismissed in onPostExecute.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The post id, plus "|userID" when an admin bids for someone.
                return postToServer(BID_DESCRIPTION_URL, params[0] + adminForUserField());
            } catch (Exception ex) {
                Log.d(TAG, "CATCH", ex);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The activity ended while the request ran, so its views and dialog are left alone.
            if (isDestroyed()) {
                return;
            }
            pd.dismiss();
            if (flag == 0) {
                Toast.makeText(Bid_Description.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                String status = json.optString("status");
                // "invalidKey" ends the session; any status other than "success" leaves the post
                // unshown.
                if (status.equals("invalidKey")) {
                    sessionExpired();
                } else if (!status.equals("success")) {
                    Toast.makeText(Bid_Description.this, "This post is no longer available!", Toast.LENGTH_SHORT).show();
                } else {
                    postTitle = json.getString("title");
                    posterID = json.getString("posterID");
                    posterFirebaseID = json.getString("posterFirebaseID");
                    posterName = json.getString("posterName");
                    postUrl = json.getString("url");
                    // Only the exact text "true" marks an external post; this flag later decides
                    // both the message button and the screen placeBid leads to.
                    external = json.getString("external").equals("true");

                    txtTitle.setText(postTitle + (external ? " (External Opportunity)" : ""));
                    txtDate.setText("Posted " + Utils_Main.dateTimeStampToDateStringThree(json.getString("date")));
                    String location = json.getString("city");
                    // City and state join with ", " only when both are there: "Austin", "TX" and
                    // "78701" give "Austin, TX 78701", an empty city gives "TX 78701", and with
                    // all three empty trim leaves "".
                    if (json.getString("state").length() > 0) {
                        location = location.length() > 0 ? location + ", " + json.getString("state") : json.getString("state");
                    }
                    txtLocation.setText((location + " " + json.getString("zip")).trim());
                    txtCategory.setText(json.getString("category"));
                    txtDescription.setText(json.getString("description"));
                    // External posts have no poster to message here, so the button is hidden for
                    // them.
                    btnMessagePoster.setVisibility(external ? View.GONE : View.VISIBLE);

                    String bidAmount = json.getString("bidAmount");
                    // A non-empty bidAmount means a bid exists, and its status is shown with the
                    // first letter raised, "pending" becoming "Pending"; with no bid the form
                    // opens only when bidStatus is "Search", and otherwise neither is made visible
                    // here.
                    if (bidAmount.length() > 0) {
                        String bidState = json.getString("bidStatus");
                        showBid(bidAmount, bidState.substring(0, 1).toUpperCase() + bidState.substring(1));
                    } else if (bidStatus.equals("Search")) {
                        bidSection.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object, or lacks any field read with getString, ends
                // here.
                Log.d(TAG, "CATCH JSONException", e);
                Toast.makeText(Bid_Description.this, R.string.BidDescriptionSomethingWentWrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Places the bid, "postID|amount|message[|userID the admin bids for]". A bid on an external
     * post leads to the poster's contact, any other to the bid-placed screen.
     */
    public class PlaceBidAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        int flag = 1;
        String BID_PLACE_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BID_PLACE_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_BID_PLACE_URL);
            pd = new ProgressDialog(Bid_Description.this);
            pd.setMessage("Placing your bid... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The pipe text was built in placeBid, admin field included, so nothing is added
                // here.
                return postToServer(BID_PLACE_URL, params[0]);
            } catch (Exception ex) {
                Log.d(TAG, "CATCH", ex);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isDestroyed()) {
                return;
            }
            pd.dismiss();
            if (flag == 0) {
                Toast.makeText(Bid_Description.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                String status = json.optString("status");
                String reason = json.optString("reason");
                // Order matters: success is checked first, then the session, then the reason; a
                // reason not listed, or none, ends on "no longer available".
                if (status.equals("success")) {
                    Intent intent;
                    // external comes from the last description load; if that never succeeded it is
                    // still false and the bid leads to Bid_NewBidCompleted.
                    if (external) {
                        intent = new Intent(Bid_Description.this, Bid_NewBidCompletedProbids.class);
                        intent.putExtra("url", postUrl);
                        intent.putExtra("post_id", postID);
                        intent.putExtra("title", postTitle);
                    } else {
                        intent = new Intent(Bid_Description.this, Bid_NewBidCompleted.class);
                        intent.putExtra("user_id", Utils_Main.USE_FIREBASE ? posterFirebaseID : posterID);
                        intent.putExtra("user_name", posterName);
                        intent.putExtra("post_id", postID);
                        intent.putExtra("back_button_goes_home", "YES");
                    }
                    startActivity(intent);
                    // Closing this screen keeps back from the next one from returning to the bid
                    // form.
                    finish();
                } else if (status.equals("invalidKey")) {
                    sessionExpired();
                } else if (reason.equals("amount")) {
                    Toast.makeText(Bid_Description.this, "Please enter a valid bid amount!", Toast.LENGTH_SHORT).show();
                } else if (reason.equals("alreadybid")) {
                    Toast.makeText(Bid_Description.this, "You already bid on this post!", Toast.LENGTH_SHORT).show();
                } else if (reason.equals("ownpost")) {
                    Toast.makeText(Bid_Description.this, "You can't bid on your own post!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Bid_Description.this, "This post is no longer available!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.d(TAG, "CATCH JSONException", e);
                Toast.makeText(Bid_Description.this, R.string.BidDescriptionSomethingWentWrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void backButton(View view) {
        // As the only activity in its task, going back would leave the app, so the dashboard is
        // opened first.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    public void GoToDashboard(View view) {
        startActivity(new Intent(this, Dashboard.class));
    }

    public void GoToNewPost(View view) {
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        // Customer is checked first, so a user who is both goes to Post_AddNew; a user who is
        // neither stays here.
        if (data.getString("IsCustomer", "").equals("YES")) {
            startActivity(new Intent(this, Post_AddNew.class));
        } else if (data.getString("IsVendor", "").equals("YES")) {
            startActivity(new Intent(this, Bid_ViewMyBids.class));
        }
    }

    public void GoToPlaceBid(View view) {
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        // Vendor wins over customer here; DefaultSearchScreen picks the map only when it is
        // exactly "MAP", and any other value or none gives the list.
        if (data.getString("IsVendor", "").equals("YES")) {
            if (data.getString("DefaultSearchScreen", "LIST").equals("MAP")) {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            } else {
                startActivity(new Intent(this, Bid_SearchBids.class));
            }
        } else if (data.getString("IsCustomer", "").equals("YES")) {
            startActivity(new Intent(this, Post_ViewAllPosts.class));
        }
    }

    public void GoToMessaging(View view) {
        startActivity(new Intent(this, Message_Dashboard.class));
    }

    public void GoToSettings(View view) {
        startActivity(new Intent(this, Settings_Menu.class));
    }
}

/*
 * Shows one post to its poster and lets them act on its bids. onCreate saves the post ID to
 * AppData for the image slider, opens the SMS app when phone numbers are passed in, sets up the
 * slider and bid list and starts GetPostDescriptionAsyncTask, which fills the text, link and
 * location fields and refills bidList. Bid rows call the static triggerAcceptBid and
 * triggerRejectBid, which run tasks on newly created instances using only the passed Context; a
 * successful reject recreates the calling activity to reload it. The other methods pass the loaded
 * post's ID, link, title, category and coordinates to other screens.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post as its poster sees it: its photos, text and place, and the bids received, which can be
 * accepted (then the chat with the fixer opens) or rejected. From here the poster edits the post,
 * shares it with contacts or looks for a fixer. The bid tasks below are also used by
 * Company_Display on a detached instance, so they use only the Context they are given.
 */
public class Post_Description extends AppCompatActivity {

    private final String TAG = this.getClass().getName();

    /**
     * strPostGUID, strPostTitle and strPostCategory stay "" until the description task succeeds;
     * getPostLink and findFixer use whatever is set when tapped.
     */
    String strPostID = "", strPostGUID = "", strPostStatus = "", strUserID, strPostTitle = "", strPostCategory = "";
    /**
     * 0 until the post loads, and also when the server omits them, through optDouble's default.
     */
    double postLat, postLon;
    TextView txtPostTitle, txtPostCategory, txtPostDate, txtPostLocation, txtPostDescription, txtNoBids;
    ViewPager imageSlider;
    Post_ImageSlider_Adapter imageSliderAdapter;
    RecyclerView recyclerBids;
    Bid_Description_Adapter bidAdapter;
    /**
     * The same list the adapter shows; the description task clears and refills it in place, then
     * notifies.
     */
    List<Post_Class> bidList = new ArrayList<>();
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_description);

        // Both hasExtra and a non-null value are required; otherwise the "" default stays.
        if (getIntent().hasExtra("ID") && getIntent().getStringExtra("ID") != null) {
            strPostID = getIntent().getStringExtra("ID");
        }
        if (getIntent().hasExtra("PostStatus") && getIntent().getStringExtra("PostStatus") != null) {
            strPostStatus = getIntent().getStringExtra("PostStatus");
        }

        // the image slider reads the post from AppData
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        strUserID = sharedpreferences.getString("UserID", "");
        // commit writes synchronously, so the ID is stored before the slider adapter created below
        // reads it.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("PostID", strPostID);
        editor.commit();

        // Open the SMS app for the passed phone numbers with the passed template text
        if (savedInstanceState == null && getIntent().hasExtra("sendSMStoPhones")) {
            // Runs only on a first creation (savedInstanceState null), so a recreate, such as the
            // one after a bid is rejected, or a rotation, does not open the SMS app again.
            String strPhones = getIntent().getStringExtra("sendSMStoPhones");
            String strSMSText = "";
            if (strPhones != null && strPhones.length() > 0) {
                if (getIntent().getStringExtra("templateText") != null) {
                    strSMSText = getIntent().getStringExtra("templateText");
                }
                try {
                    // The view intent with the mms-sms type is tried first; if no app takes it,
                    // startActivity throws and the smsto: form is tried, with Uri.encode escaping
                    // the number list inside the URI.
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.putExtra("address", strPhones);
                    smsIntent.putExtra("sms_body", strSMSText);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(smsIntent);
                } catch (Exception ex) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("smsto:" + Uri.encode(strPhones)));
                        sendIntent.putExtra("sms_body", strSMSText);
                        startActivity(sendIntent);
                    } catch (Exception excep) {
                        // Shown only when neither intent finds an app.
                        Toast.makeText(this, "Unable to send text messages at this time!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        txtPostTitle = (TextView) findViewById(R.id.txtPostTitle);
        txtPostCategory = (TextView) findViewById(R.id.txtPostCategory);
        txtPostDate = (TextView) findViewById(R.id.txtPostDate);
        txtPostLocation = (TextView) findViewById(R.id.txtPostLocation);
        txtPostDescription = (TextView) findViewById(R.id.txtPostDescription);
        txtNoBids = (TextView) findViewById(R.id.txtNoBids);

        // only a post without bids is edited (as on the "Posted" tab of My Posts)
        if (!strPostStatus.equals("Posted")) {
            ((Button) findViewById(R.id.btnEditPost)).setVisibility(View.GONE);
        }

        // PHOTOS: a tap on a page shows it full screen
        imageSlider = (ViewPager) findViewById(R.id.imageSlider);
        // Created after the PostID commit above, because the adapter reads the post from AppData.
        imageSliderAdapter = new Post_ImageSlider_Adapter(this);
        imageSlider.setAdapter(imageSliderAdapter);
        // Opens the full-screen viewer for the page showing at the tap, passing that page's image
        // path; with no images a tap does nothing.
        final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (imageSliderAdapter.getCount() > 0) {
                    Intent intent = new Intent(Post_Description.this, Post_ImageFullScreenViewer.class);
                    intent.putExtra("ImageBitmapData", imageSliderAdapter.getImagePathByIndex(imageSlider.getCurrentItem()));
                    startActivity(intent);
                }
                // Returning false does not consume the tap.
                return false;
            }
        });
        imageSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapDetector.onTouchEvent(event);
                // The detector only watches; returning false leaves the event to the ViewPager, so
                // swiping between photos still works.
                return false;
            }
        });

        // BIDS RECEIVED
        recyclerBids = (RecyclerView) findViewById(R.id.recycler_bids);
        recyclerBids.setLayoutManager(new LinearLayoutManager(this));
        // The poster's user ID is passed along with the shared bidList.
        bidAdapter = new Bid_Description_Adapter(this, bidList, strUserID);
        recyclerBids.setAdapter(bidAdapter);

        // userID and postID arrive as param[0] and param[1].
        new GetPostDescriptionAsyncTask().execute(strUserID, strPostID);
    }

    /**
     * The post's link as it is shared ("?ID=<post GUID>").
     */
    public String getPostLink() {
        // Uses the GUID from the description task, so before it loads the link carries an empty
        // ID.
        return "https://app-host.example/Post.aspx?ID=" + strPostGUID + "&V=pub";
    }

    public void editPost(View view) {
        Intent intent = new Intent(this, Post_Description_Edit.class);
        intent.putExtra("ID", strPostID);
        startActivity(intent);
    }

    /**
     * Share the post by text: with the phone's contacts when they may be read, else with the
     * fixers the user knows.
     */
    public void shareWithContacts(View view) {
        Intent intent;
        // With contacts permission granted the phone's contacts are offered; otherwise only the
        // fixer list, without asking for the permission here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            intent = new Intent(this, Contact_SelectContactsTabbed.class);
        } else {
            intent = new Intent(this, Contact_SelectFixerContacts.class);
        }
        // The sharing screens get the post's ID, status and public link.
        intent.putExtra("postID", strPostID);
        intent.putExtra("postStatus", strPostStatus);
        intent.putExtra("postLink", getPostLink());
        startActivity(intent);
    }

    public void findFixer(View view) {
        Intent intent = new Intent(this, Vendor_Search.class);
        intent.putExtra("searchCat", strPostCategory);
        intent.putExtra("postLink", getPostLink());
        intent.putExtra("post_title", strPostTitle);
        intent.putExtra("postID", strPostID);
        // 0 and 0 when tapped before the post loads or when the server sent no coordinates.
        intent.putExtra("lat", postLat);
        intent.putExtra("lon", postLon);
        startActivity(intent);
    }

    public void backButton(View view) {
        // With nothing under this screen in the task, My Posts is opened so going back does not
        // leave the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, Post_ViewAllPosts.class));
        }
        finish();
    }

    /**
     * Each GoTo method opens its screen and finishes this one.
     */
    public void GoToDashboard(View view) {
        startActivity(new Intent(this, Dashboard.class));
        finish();
    }

    public void GoToMyPosts(View view) {
        startActivity(new Intent(this, Post_ViewAllPosts.class));
        finish();
    }

    public void GoToMessaging(View view) {
        startActivity(new Intent(this, Message_Dashboard.class));
        finish();
    }

    public void GoToSettings(View view) {
        startActivity(new Intent(this, Settings_Menu.class));
        finish();
    }

    /**
     * The post and the bids waiting on it: execute(userID, postID)
     */
    public class GetPostDescriptionAsyncTask extends AsyncTask<String, Void, String> {

        String POST_DESCRIPTION_URL;
        int flag = 1; //0 = No internet, 1 = Internet OK

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The URL is built from two string resources.
            POST_DESCRIPTION_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_POST_DESCRIPTION_URL);
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                // The post ID is passed to Rijndael.encryptUser with the user ID, and the result
                // is the request body.
                return Utils_Network.callServer(POST_DESCRIPTION_URL, Rijndael.encryptUser(param[1], param[0], Post_Description.this));
            } catch (Exception e) {
                Log.d(TAG, "CATCH", e);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The screen can be closed while the request runs; then no views are touched.
            if (isDestroyed()) return;
            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Any status other than success shows the toast and leaves the screen as it
                    // was.
                    if (!jsonObject.getString("status").equals("success")) {
                        Toast.makeText(Post_Description.this, "This post is no longer available", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    strPostTitle = jsonObject.getString("title");
                    strPostGUID = jsonObject.getString("guid");
                    strPostCategory = jsonObject.getString("category");
                    // Missing coordinates fall back to 0.
                    postLat = jsonObject.optDouble("lat", 0);
                    postLon = jsonObject.optDouble("lon", 0);
                    txtPostTitle.setText(strPostTitle);
                    txtPostCategory.setText(strPostCategory);
                    txtPostDate.setText(Utils_Main.dateTimeStampToDateStringThree(jsonObject.getString("date")));
                    txtPostLocation.setText(jsonObject.getString("address") + ", " + jsonObject.getString("city") + ", "
                            + jsonObject.getString("state") + " " + jsonObject.getString("zip"));
                    txtPostDescription.setText(jsonObject.getString("description"));

                    // Cleared first so a second run does not add the bids twice.
                    bidList.clear();
                    JSONArray bids = jsonObject.getJSONArray("bids");
                    for (int i = 0; i < bids.length(); i++) {
                        JSONObject bid = bids.getJSONObject(i);
                        // The viewer is the poster, so strUserID is the posterID; the license is
                        // true only for the text "true", and the rating is halved, so 7 from the
                        // server becomes 3.5.
                        bidList.add(new Post_Class(bid.getString("name"), bid.getString("amount"), strPostID,
                                bid.getString("license").equals("true"), bid.getString("bidID"), bid.getString("bidderID"),
                                bid.getString("bidderFirebaseID"), bid.getString("company"), strUserID,
                                (float) bid.getDouble("rating") / 2));
                    }
                    bidAdapter.notifyDataSetChanged();
                    // The "no bids" text shows only when the list came back empty.
                    txtNoBids.setVisibility(bidList.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    Toast.makeText(Post_Description.this, "Error getting the post", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(Post_Description.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Accepts a bid (Bid_Description_Adapter), as Company_Display does: the server marks it
     * accepted, then the bidder's vendor ID and the sharing with the fixer follow, then the chat.
     */
    public static void triggerAcceptBid(String postID, String bidID, String bidderID, String bidderFirebaseID, String bidderName, String posterID, Context context) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // "" when nobody is signed in.
        String current_uid = currentUser != null ? currentUser.getUid() : "";
        // new Company_Display() only gives the inner task its required enclosing instance; the
        // task does its work with the passed context. Arguments go in the order bidID, postID,
        // bidderFirebaseID, bidderName, bidderID, current uid, posterID.
        new Company_Display().new AcceptPostRequestsAsyncTask(context).execute(bidID, postID, bidderFirebaseID, bidderName, bidderID, current_uid, posterID);
    }

    /**
     * Rejects a bid (Bid_Description_Adapter); the calling screen then reloads.
     */
    public static void triggerRejectBid(String postID, String bidID, String bidderID, String bidderFirebaseID, String bidderName, String posterID, String userID, Context context) {
        // A new Post_Description is only the enclosing instance for the inner task; the server
        // receives userID, bidID and postID.
        new Post_Description().new RejectBidAsyncTask(context).execute(userID, bidID, postID);
    }

    /**
     * execute(userID, bidID, postID)
     */
    public class RejectBidAsyncTask extends AsyncTask<String, Void, String> {

        String POST_BID_REJECT_URL;
        /**
         * Resources and toasts go through this context, not through the enclosing instance, which
         * may be an activity that was never started.
         */
        Context context;
        int flag = 1; //0 = No internet, 1 = Internet OK

        public RejectBidAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // context.getString is used because the enclosing instance may not be a running
            // activity.
            POST_BID_REJECT_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_POST_BID_REJECT_URL);
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                // The bid and post IDs are joined as "bidID|postID" and passed to
                // Rijndael.encryptUser with the user ID.
                return Utils_Network.callServer(POST_BID_REJECT_URL, Rijndael.encryptUser(param[1] + "|" + param[2], param[0], context));
            } catch (Exception e) {
                Log.d(TAG, "CATCH", e);
                // Any exception is reported as no internet.
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (flag == 1) {
                try {
                    String status = new JSONObject(result).getString("status");
                    if (status.equals("success")) {
                        // recreate reloads the calling screen with fresh bids; with a context that
                        // is not an Activity only the toast appears.
                        Toast.makeText(context, "Bid Rejected", Toast.LENGTH_SHORT).show();
                        // RELOAD THE CALLING SCREEN
                        if (context instanceof Activity) {
                            ((Activity) context).recreate();
                        }
                    } else {
                        Toast.makeText(context, "Error Rejecting Bid!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Also covers a response without a status field.
                    Log.d(TAG, "JSON EXCEPTION", e);
                    Toast.makeText(context, "Error Rejecting Bid!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Company_Display's tasks, run for the post's poster (callers create them on a detached Post_Description):
     * get the bidder's vendor ID, then update customer sharing and open the chat.
     * execute(bidderID, postID, bidderFirebaseID, bidderName, posterID)
     */
    public class GetVendorIDAsyncTask extends Company_Display.GetVendorIDAsyncTask {
        /**
         * Company_Display.GetVendorIDAsyncTask is an inner class, so its constructor needs an
         * enclosing Company_Display; the qualified super call supplies a new one, which lets code
         * holding a Post_Description create the task.
         */
        public GetVendorIDAsyncTask(Context context) {
            new Company_Display().super(context);
        }
    }

    /** execute(vendorID, postID, bidderFirebaseID, bidderName, posterID, bidderID) */
    public class UpdateCustomerSharingAsyncTask extends Company_Display.UpdateCustomerSharingAsyncTask {
        /**
         * Same qualified super call as above, giving Company_Display's sharing task a new
         * enclosing Company_Display.
         */
        public UpdateCustomerSharingAsyncTask(Context context) {
            new Company_Display().super(context);
        }
    }
}

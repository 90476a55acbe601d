package com.example.tthomas.profix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment_SelectPost extends AppCompatActivity {

    private ImageView addPostImage,placeBidImage;
    private RecyclerView recyclerView1;
    private List<Post_Class> albumList1;
    private Post_Adapter adapter1;
    String strUserID;
    ProgressDialog pd;

    TextView txtLoadingMessage1;


    private TextView addPostText, placeBidText;

    private TaskCanceler taskCanceler;
    private Handler handler = new Handler();

    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registration in onStart is paired with unregistration in onStop, so events arrive only
        // while the activity is visible. The subscriber runs on MAIN because it changes views.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event){
        String numOfUnseenMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(numOfUnseenMessages);
        // The count is persisted so that onCreate of the next screen can show the badge before any
        // new event arrives.
        storeNumOfUnseenMessages(numOfUnseenMessages);
    }

    public void storeNumOfUnseenMessages(String numOfUnseenMessages){

        SharedPreferences prefs = getSharedPreferences(
                "AppData", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        // commit writes synchronously on the calling thread, which is the main thread here.
        editor.commit();
    }

    public void setMessagesNotification(String numOfUnseenMessages){
        // "N/A" is the same sentinel as DEFAULT1. Empty is the default used in onCreate when
        // nothing has been stored yet.
        if(numOfUnseenMessages.length() > 0 && !numOfUnseenMessages.equals("0") && !numOfUnseenMessages.equals("N/A")){

            // Unread messages exist
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            // Empty, "0" and "N/A" have already been excluded, so any other value must be a
            // decimal integer or valueOf throws NumberFormatException.
            Integer messages = Integer.valueOf(numOfUnseenMessages);

            if(messages < 10){ // unseen messages less than 10
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int)Utils_Main.dpToPx(this, 4.5f), (int)Utils_Main.dpToPx(this, 0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            }else if(messages < 100){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,7);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int)Utils_Main.dpToPx(this, 3f), (int)Utils_Main.dpToPx(this, 2f), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            }else{
                String messagesToBeShown = numOfUnseenMessages;
                // Counts above 999 are capped at "999" so the badge never shows more than three
                // digits. Each digit range uses a smaller text size and a different margin to keep
                // the number inside the icon.
                if(messages > 999){
                    messagesToBeShown = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,6);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                layoutParams.setMargins((int)Utils_Main.dpToPx(this, 2f), (int)Utils_Main.dpToPx(this, 3f), 0, 0);
                imgMessageNotificationText.setLayoutParams(layoutParams);
                imgMessageNotificationText.setText(messagesToBeShown);
            }
        }else{
            // No unread messages
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }



    public static final String DEFAULT1 = "N/A";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_select_post);


/* Set Notification Count on messages icon in footer */
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView)findViewById(R.id.imgMessageNotification);

        SharedPreferences prefs = getSharedPreferences(
                "AppData", Context.MODE_PRIVATE);

        String numOfUnreadMessages = prefs.getString("NumOfUnreadMessages","");

        if(numOfUnreadMessages != null){
            numOfUnreadMessages = prefs.getString("NumOfUnreadMessages", "");
            setMessagesNotification(numOfUnreadMessages);
        }

        String smIsCustomer = prefs.getString("IsCustomer","");
        String smIsVendor= prefs.getString("IsVendor","");

        // When the user is both a customer and a vendor, the layout's default images and labels
        // are kept.
        if(smIsCustomer.equals("YES") && smIsVendor.equals("YES")) {
            //both cus and ven
        }else {
            if (smIsCustomer.equals("YES")) {
                //only customer
                addPostImage = (ImageView) findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);

                addPostText = (TextView) findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            } else if (smIsVendor.equals("YES")) {
                //only vendor
                placeBidImage = (ImageView) findViewById(R.id.imageView15);
                placeBidImage.setImageResource(R.drawable.img_dashboard_bid);

                placeBidText = (TextView) findViewById(R.id.textView15);
                placeBidText.setText("MY BIDS");
            }
        }


        strUserID = prefs.getString("UserID", DEFAULT1);

        txtLoadingMessage1 = (TextView) findViewById(R.id.txtLoadingMessage1);

        initViews1();

        //Asyntask get all posts
        GetPostsApprovedAsyncTask asyncTask = new GetPostsApprovedAsyncTask();
        // doInBackground reads this value as strings[0].
        asyncTask.execute(strUserID);
        // After execute, so that the canceler holds the dialog the task shows.
        taskCanceler = new TaskCanceler(asyncTask,false,this,null,asyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }



    /**
     * Each navigation finishes this activity, so Back does not return here.
     */
    public void GoToDashboard(View v){
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
    }
    public void GoToNewPost(View v){

        SharedPreferences prefs = getSharedPreferences(
                "AppData", Context.MODE_PRIVATE);

        String smIsCustomer = prefs.getString("IsCustomer","");
        String smIsVendor= prefs.getString("IsVendor","");

        if(smIsCustomer.equals("YES") && smIsVendor.equals("YES")){
            //both cus and ven
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        }else{
            if(smIsCustomer.equals("YES")){
                //only customer
                Intent intent = new Intent(this, Post_AddNew.class);
                startActivity(intent);
                finish();
            }else if(smIsVendor.equals("YES")){
                //only vendor
                Intent intent = new Intent(this, Bid_ViewMyBids.class);
                startActivity(intent);
                finish();
            }
        }
    }
    public void GoToPlaceBid(View v){
        SharedPreferences prefs = getSharedPreferences(
                "AppData", Context.MODE_PRIVATE);
        String smIsCustomer = prefs.getString("IsCustomer","");
        String smIsVendor= prefs.getString("IsVendor","");

        if(smIsCustomer.equals("YES") && smIsVendor.equals("YES")){
            //both cus and ven
            String defaultSearchScreen = prefs.getString("DefaultSearchScreen","LIST");
            Intent intent;
            if(defaultSearchScreen.equals("MAP")){
                intent = new Intent(this, Bid_SearchBidsLiveMap.class);
            }else {
                intent = new Intent(this, Bid_SearchBids.class);
            }
            startActivity(intent);
            finish();
        }else{
            if(smIsCustomer.equals("YES")){
                //only customer
                Intent intent = new Intent(this, Post_ViewAllPosts.class);
                startActivity(intent);
                finish();
            }else if(smIsVendor.equals("YES")){
                //only vendor
                String defaultSearchScreen = prefs.getString("DefaultSearchScreen","LIST");
                Intent intent;
                if(defaultSearchScreen.equals("MAP")){
                    intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                }else{
                    intent = new Intent(this, Bid_SearchBids.class);
                }
                startActivity(intent);
                finish();
            }
        }

    }
    public void GoToMessaging(View v){
        Intent intent = new Intent(this, Message_Dashboard.class);
        startActivity(intent);
        finish();
    }
    public void GoToSettings(View v){
        Intent intent = new Intent(this, Settings_Menu.class);
        startActivity(intent);
        finish();
    }




    private void initViews1(){

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.ViewPostsFetchingPostAsyncTaskMessage));
        pd.setCancelable(false);
        if (pd != null && !pd.isShowing())
            pd.show();

        recyclerView1 = (RecyclerView) findViewById(R.id.recycler_view1);
        albumList1 = new ArrayList<>();
        // The adapter keeps this list instance. onPostExecute changes it in place and then
        // notifies, so the field must not be reassigned.
        adapter1 = new Post_Adapter(this, albumList1, "Approved");

        // The span count 2 here must match the spanCount passed to GridSpacingItemDecoration, or
        // the offsets are computed for the wrong columns.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        recyclerView1.setLayoutManager(mLayoutManager);
        recyclerView1.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(5), true));
        recyclerView1.setItemAnimator(new DefaultItemAnimator());
        recyclerView1.setAdapter(adapter1);
        pd.dismiss();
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

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // This treats every item as one span wide and assigns columns left to right in adapter
            // order.
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With includeEdge, each item in a row gets spacing*(spanCount+1)/spanCount pixels
                // in total, so the outer edges and the gaps between items match. For example, with
                // spanCount 2 and spacing 10, column 0 gets left 10 and right 5, and column 1 gets
                // left 5 and right 10. The gaps are then 10 | item | 5+5 | item | 10. Integer
                // division truncates when spacing is not a multiple of spanCount.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top offset. Every later row is separated from the one
                // above by that row's bottom offset.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without the edge, the outer sides get 0 and the inner gap still adds up to
                // spacing. For example, with spanCount 2 and spacing 10, column 0 gets left 0 and
                // right 5, and column 1 gets left 5 and right 0.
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
        Resources r = getResources();
        // The result is rounded to whole pixels. For example, 5dp is 10px at density 2.0, and
        // 7.5px is rounded to 8 at density 1.5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    public static final void recreateActivityCompat(final Activity a) {
        // Before HONEYCOMB, recreate is emulated by restarting the same intent with all
        // transitions disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            a.recreate();
        } else {
            final Intent intent = a.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            a.finish();
            a.overridePendingTransition(0, 0);
            a.startActivity(intent);
            a.overridePendingTransition(0, 0);
        }
    }




    public class GetPostsApprovedAsyncTask extends AsyncTask<String, Void, String> {


        String POST_GETALL_APPROVED_URL;
        /**
         * This dialog is separate from the activity's pd field, which it shadows here. The methods
         * of this task dismiss only this one.
         */
        ProgressDialog pd;
        /**
         * This is 1 while the request succeeds and 0 after a MalformedURLException or IOException.
         * It is written on the background thread and read in onPostExecute.
         */
        int flag = 1; //!NO INTERNET

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            POST_GETALL_APPROVED_URL = getString(R.string.SITE_URL) + getString(R.string.POST_GETALL_APPROVED_URL);
            pd = new ProgressDialog(Payment_SelectPost.this);
            pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            if (pd != null && !pd.isShowing())
                pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            String data = "";


            String strUserID = strings[0];

            try {
                URL url = new URL(POST_GETALL_APPROVED_URL);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");

                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));

                // The request body is form-encoded as UserID=<id>. The id is "N/A" when no user is
                // stored.
                String strOutputSET = URLEncoder.encode("UserID", "UTF-8")+"="+URLEncoder.encode(strUserID, "UTF-8");

                bufferedWriter.write(strOutputSET);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream, "ISO-8859-1")
                );
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line terminators, so a multi-line response is joined with no
                    // separators.
                    data += line;
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                return data;

            } catch (MalformedURLException e) {
                flag=0; //!NO INTERNET
                e.printStackTrace();
            } catch (IOException e) {
                flag=0; //!NO INTERNET
                e.printStackTrace();
            }

            // On failure the result is null, and onPostExecute uses flag rather than the null to
            // choose the error branch.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(flag == 1){ //GO //!NO INTERNET
                try {


                    // The list is cleared before it is refilled, so a repeated fetch does not
                    // duplicate posts.
                    albumList1.clear();
                    int noData = 1;


                    pd.dismiss();


                    // A response of four characters or fewer, such as "{}", skips parsing and
                    // falls through to the no-posts message.
                    if (s != null && !s.isEmpty() && s != "[]" && s.length() > 4) {

                        // This keeps everything from the first "{" to the last "}" inclusive, so
                        // text around the object is dropped. For example, 'ab{"Data":[]}cd'
                        // becomes '{"Data":[]}'.
                        s = s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1);

                        JSONObject jsonObject = new JSONObject(s);

                        JSONArray jsonArray = jsonObject.optJSONArray("Data");


                        int i = 0;
                        for (i = 0; i < jsonArray.length(); i++) {

                            JSONObject object = jsonArray.getJSONObject(i);

                            // Every field is read with getString, so a missing key throws
                            // JSONException and ends the loop. Items added before that point stay
                            // in the list and remain displayed.
                            Post_Class posts = new Post_Class(object.getString("PostTitle"),
                                    object.getString("PostDate"),
                                    object.getString("Image"),
                                    object.getString("PostID"),
                                    object.getString("PostCity") + ", " + object.getString("PostState"),
                                    false);


                            albumList1.add(posts);

                            adapter1.notifyDataSetChanged();
                            recyclerView1.setVisibility(View.VISIBLE);
                            txtLoadingMessage1.setVisibility(View.GONE);
                            // This is cleared only after at least one item has been added. An
                            // empty "Data" array therefore still shows the no-posts message.
                            noData = 0;
                        }
                    }

                    if (noData == 1){
                        recyclerView1.setVisibility(View.GONE);
                        txtLoadingMessage1.setVisibility(View.VISIBLE);
                        txtLoadingMessage1.setText(R.string.Posts_ViewAllPostAccepted_NoPostsMessage);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            else if (flag==0){ //!NO INTERNET
                pd.dismiss();
                Toast.makeText(Payment_SelectPost.this,R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }






    /**
     * strings[0] must be the id of the post to delete.
     */
    public class DeleteSelectedPostAsyncTask extends AsyncTask<String, Void, String> {

        String DeletePost_URL;
        Context context;
        int flag = 1; //!NO INTERNET

        public DeleteSelectedPostAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DeletePost_URL = context.getString(R.string.SITE_URL) + context.getString(R.string.POST_DELETE_URL);
        }

        @Override
        protected String doInBackground(String... strings) {      // info = [ClickedPostID]

            String data = "";

            String strClickedPostID = strings[0];

            try {
                URL url = new URL(DeletePost_URL);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");

                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);


                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));

                String strOutputSET = URLEncoder.encode("PostID", "UTF-8")+"="+URLEncoder.encode(strClickedPostID, "UTF-8");


                bufferedWriter.write(strOutputSET);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();


                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream, "ISO-8859-1")
                );


                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    data += line;
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                return data;

            } catch (MalformedURLException e) {
                flag=0; //!NO INTERNET
                e.printStackTrace();
            } catch (IOException e) {
                flag=0; //!NO INTERNET
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(flag == 1){ //!NO INTERNET

                try {

                    // The response must be a single JSON object with a "Status" field. Only the
                    // exact values "True" and "False" show a toast; any other value shows nothing.
                    JSONObject aJsonObject = new JSONObject(s);

                    String status = aJsonObject.getString("Status");


                    if (status.equals("True")) {

                        Toast.makeText(context, "Post Deleted", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("False")) {
                        Toast.makeText(context, " Something went wrong Deleting the post...Please try again later", Toast.LENGTH_SHORT).show();
                    }



                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if (flag == 0){ //!NO INTERNET
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }




}

/*
 * Lets a user view, add and remove the NAICS codes tied to their account, and keeps an
 * unread-message badge and a role-dependent bottom bar in sync. onCreate wires the views, reads
 * the user ID and roles from the "AppData" preferences, and starts GetUserNaicCodesAsyncTask,
 * which posts the encrypted user ID and fills albumList from the JSON reply. Each add
 * (addNaicCode) or delete (deleteNaicsCode) edits albumList in place and then calls
 * saveNaicsCodes, which sends the whole list, joined with "|", through
 * UpdateUserNaicCodesAsyncTask. Both tasks show a non-cancelable progress dialog and are paired
 * with a TaskCanceler posted on the shared handler after
 * Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS. Unread counts arrive as EventBus events only
 * between onStart and onStop.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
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

public class Settings_Naic_Codes extends AppCompatActivity implements  SwipeRefreshLayout.OnRefreshListener {

    /**
     * Badge icon and its count text; both are shown or hidden together by setMessagesNotification.
     */
    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;

    /**
     * Backing list of the recycler's Naics_Adapter; every change here must be followed by
     * adapter.notifyDataSetChanged() and is what saveNaicsCodes serialises.
     */
    private List<NAICS> albumList;
    private AppCompatAutoCompleteTextView autoTextView;
    private Naics_Adapter adapter;
    private RecyclerView recyclerView;
    SwipeRefreshLayout swipeLayout;
    private RecyclerViewReadyCallback recyclerViewReadyCallback;
    private ImageView addPostImage;
    private TextView addPostText;
    private ImageView placeBidImage;
    private TextView placeBidText;
    ProgressDialog pd;
    public static final String DEFAULT ="";
    /**
     * Suggestion strings for the auto-complete field, in "code:description" form, which
     * addNaicCode splits on ":".
     */
    private String[] naicsCodes;
    /**
     * Overwritten by each fetch or save, so it only refers to the most recently started request;
     * earlier cancelers stay queued on handler.
     */
    private TaskCanceler taskCanceler;
    private final String TAG = this.getClass().getName();
    public boolean keyboardIsOpen = false;
    String strUserID = "";
    /**
     * Created with the activity, so it posts to the thread that constructed it; the TaskCanceler
     * runnables are delayed through it.
     */
    private Handler handler = new Handler();

    @Override
    public void onStop() {
        // Unregistering here pairs with registration in onStart, so badge events are delivered
        // only while the screen is visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent messagesEvent) {
        // Trimmed before use, because setMessagesNotification compares against "0" and "N/A" and
        // parses the value as an integer.
        String messageString = messagesEvent.numOfUnseenMessages.trim();
        setMessagesNotification(messageString);
        // Persisted so that a later onCreate can show the same count before any new event arrives.
        storeNumOfUnseenMessages(messageString);
    }

    public void storeNumOfUnseenMessages(String numOfUnseenMessages) {
        SharedPreferences appData = getSharedPreferences("AppData",MODE_PRIVATE);
        SharedPreferences.Editor editor = appData.edit();
        editor.putString("NumOfUnreadMessages",numOfUnseenMessages);
        // commit writes synchronously on the calling thread, which is the main thread under
        // ThreadMode.MAIN.
        editor.commit();
    }


    public void setMessagesNotification(String messageString) {
        // Empty, "0" and "N/A" hide the badge; any other value must be a parsable integer, or
        // Integer.valueOf throws NumberFormatException.
        if (messageString.length() > 0 && !messageString.equals("0") && !messageString.equals("N/A")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer numOfMesages = Integer.valueOf(messageString);

            // Text size and margins shrink as digits are added: "7" gets 9dp text with a 4.5dp
            // left margin, "42" gets 7dp with 3dp/2dp margins, and 100 or more gets 6dp with
            // 2dp/3dp margins.
            if (numOfMesages < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                lp.setMargins((int) Utils_Main.dpToPx(this,4.5F), (int) Utils_Main.dpToPx(this,0), 0,0);
                imgMessageNotificationText.setLayoutParams(lp);
                imgMessageNotificationText.setText(messageString);


            } else if (numOfMesages < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,7);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                lp.setMargins((int) Utils_Main.dpToPx(this,3), (int) Utils_Main.dpToPx(this,2), 0,0);
                imgMessageNotificationText.setLayoutParams(lp);
                imgMessageNotificationText.setText(messageString);

            } else {
                // Caps the displayed text at three digits: a count of 1500 is shown as "999",
                // while the stored value keeps the full number.
                if (numOfMesages > 999)
                    messageString = "999";
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                lp.setMargins((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);
                imgMessageNotificationText.setLayoutParams(lp);
                imgMessageNotificationText.setText(messageString);

            }
        } else {
            // Clears the text as well as hiding it, so a stale count cannot reappear when the
            // badge is made visible again.
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_naic_codes_screen);

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        SharedPreferences appData = getSharedPreferences("AppData",MODE_PRIVATE);
        // Restores the last count saved by storeNumOfUnseenMessages; with no saved value the
        // default "" hides the badge.
        if(appData.getString("NumOfUnreadMessages",DEFAULT) != null) {
            setMessagesNotification(appData.getString("NumOfUnreadMessages", DEFAULT));
        }
        strUserID = appData.getString("UserID", DEFAULT);

        String isCustomer = appData.getString("IsCustomer", DEFAULT);
        String isVendor = appData.getString("IsVendor", DEFAULT);

        // The bar is only relabelled when exactly one role is "YES": a customer-only user gets "MY
        // POSTS" on one tab, a vendor-only user gets "MY BIDS" on the other, and users with both
        // or neither keep the layout defaults.
        if(!(isCustomer.equals("YES") && isVendor.equals("YES"))) {
            if (isCustomer.equals("YES")) {
                addPostImage = (ImageView) findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);
                addPostText = (TextView) findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            } else if (isVendor.equals("YES")) {
                placeBidImage = (ImageView) findViewById(R.id.imageView15);
                placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
                placeBidText = (TextView) findViewById(R.id.textView15);
                placeBidText.setText("MY BIDS");
            }
        }

        //creates list for NAICS CODES e.i.:(11117:Chicken Egg Production)
        naicsCodes = Utils_Naic.NAIC_CODES_AND_DESCRIPTIONS;

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        albumList = new ArrayList<>();
        adapter = new Naics_Adapter(this, albumList, strUserID);
        // A GridLayoutManager with span count 1 lays the codes out as a single vertical column.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The scroll listener captures this local manager, which is why it can cast it
                // back instead of asking the recycler.
                Log.d(TAG, String.valueOf(((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition()));
                // Pull-to-refresh is allowed only while item 0 is the first fully visible row;
                // NO_POSITION, for example while the list is empty, leaves the current enabled
                // state unchanged.
                if(((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition()!= RecyclerView.NO_POSITION ) {
                    if (((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        swipeLayout.setEnabled(false);
                    } else {
                        swipeLayout.setEnabled(true);
                    }
                }

            }
        });
        keyboardIsOpen = false;
        // Both this callback and the scroll listener use swipeLayout, which is assigned a few
        // lines later; they only run after onCreate has finished, so the field is set by then.
        recyclerViewReadyCallback = new RecyclerViewReadyCallback() {
            @Override
            public void onLayoutReady() {
                swipeLayout.setEnabled(true);
            }
        };

        // Pull to Refresh
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        autoTextView = (AppCompatAutoCompleteTextView) findViewById(R.id.txtNaicCodeInput);
        // Pressing the keyboard's Done action submits the typed code through the same path as the
        // on-screen button.
        autoTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    EnterNaicCode(textView);
                    handled = true;
                }
                return handled;
            }
        });
        // This local ArrayAdapter shadows the adapter field only inside onCreate; the recycler
        // keeps the Naics_Adapter, which addNaicCode and the fetch task update.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, naicsCodes);
        // A threshold of 1 starts showing suggestions after the first typed character.
        autoTextView.setThreshold(1);
        autoTextView.setAdapter(adapter);

        // Called last so the recycler, adapter and albumList exist before the fetch task appends
        // to them.
        getNaicsCodes();
    }

    /**
     * Refreshes activity on refresh of feed
     */
    @Override
    public void onRefresh() {
        // Stops the spinner and then restarts this activity with its own intent, so onCreate runs
        // again and refetches the codes into a fresh, empty list.
        swipeLayout.setRefreshing(false);
        finish();
        startActivity(getIntent());
        finish();
    }

    /**
     * Closes this screen; opens the dashboard first if this is the root of the task
     *
     * @param view View object passed by onClick
     */
    public void backButton(View view) {
        if (isTaskRoot()) {
            startActivity(new Intent(this, Dashboard.class));
            finish();
        } else {
            finish();
        }
    }

    public void GoToDashboard(View view) {
        startActivity(new Intent(this, Dashboard.class));
        finish();
    }

    public void GoToNewPost(View view) {

        SharedPreferences appData = getSharedPreferences("AppData",MODE_PRIVATE);

        String isCustomer = appData.getString("IsCustomer",DEFAULT);
        String isVendor = appData.getString("IsVendor",DEFAULT);

        // Users with both roles or only the customer role go to the new-post screen, vendor-only
        // users go to their bids, and a user with neither role stays here.
        if (isCustomer.equals("YES") && isVendor.equals("YES")) {
            startActivity(new Intent(this, Post_AddNew.class));
            finish();
        }else if(isCustomer.equals("YES")){
            startActivity(new Intent(this, Post_AddNew.class));
            finish();
        }else if(isVendor.equals("YES")) {
            startActivity(new Intent(this, Bid_ViewMyBids.class));
            finish();
        }
    }

    public void GoToPlaceBid(View view) {
        SharedPreferences appData = getSharedPreferences("AppData",MODE_PRIVATE);

        String isCustomer = appData.getString("IsCustomer",DEFAULT);
        String isVendor = appData.getString("IsVendor",DEFAULT);

        // Any user with the vendor role, including one who also has the customer role, goes to bid
        // search; the "DefaultSearchScreen" preference chooses the map ("MAP") or the list (the
        // default "LIST"). Customer-only users go to all posts; with neither role nothing happens.
        if(isCustomer.equals("YES") && isVendor.equals("YES")){
            String defaultSearchScreen = appData.getString("DefaultSearchScreen","LIST");
            if(defaultSearchScreen.equals("MAP")) {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            }else {
                startActivity(new Intent(this, Bid_SearchBids.class));
            }
            finish();
        }else if(isCustomer.equals("YES")){
            startActivity(new Intent(this, Post_ViewAllPosts.class));
            finish();
        }else if (isVendor.equals("YES")) {
            String defaultSearchScreen = appData.getString("DefaultSearchScreen","LIST");
            if(defaultSearchScreen.equals("MAP")) {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            }else{
                startActivity(new Intent(this, Bid_SearchBids.class));
            }
            finish();
        }
    }

    public void GoToMessaging(View view) {
        startActivity(new Intent(this,Message_Dashboard.class));
        finish();
    }

    public void GoToSettings(View view) {
        finish();
        startActivity(new Intent(this,Settings_Menu.class));

    }

    public void EnterNaicCode(View view) {
        // Guesses whether the soft keyboard is open by comparing the visible window frame with the
        // root view's height.
        Rect r = new Rect();
        View contentView = findViewById(android.R.id.content);
        contentView.getWindowVisibleDisplayFrame(r);
        int screenHeight = contentView.getRootView().getHeight();

        // The part of the screen below the visible frame is taken as the keyboard: on a 2000px
        // root with the visible frame ending at 1200, keypadHeight is 800, above 0.15 × 2000 =
        // 300, so the keyboard counts as open.
        int keypadHeight = screenHeight - r.bottom;

        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
            keyboardIsOpen = true;
        } else {
            keyboardIsOpen = false;
        }

        // Utils_Main.isKeyBoardShow is only called when the keyboard was judged open; adding the
        // code happens either way.
        if (keyboardIsOpen) {
            Utils_Main.isKeyBoardShow(this);
        }
        addNaicCode();
    }

    public void addNaicCode() {
        // Reads the field text, trimmed; an empty entry only shows a toast and leaves the list and
        // the field untouched.
        String strNaiccode = autoTextView.getText().toString().trim();
        if (strNaiccode.length() == 0) {
            Toast.makeText(this, "No value was entered", Toast.LENGTH_LONG).show();
        } else {
            // The field is cleared before validation, so an invalid entry is discarded as well as
            // rejected.
            autoTextView.setText("");
            // Keeps only the part before the first ":", so a chosen suggestion such as
            // "11117:Chicken Egg Production" becomes "11117"; typed digits without ":" pass
            // through as they are.
            String[] scode = strNaiccode.split(":");
            if (scode != null && scode.length > 0) {
                strNaiccode = scode[0];
            }
            // Accepts only strings of three or more digits: "11" and "11a7" are rejected, "111" is
            // accepted. Codes already in the list are not checked, so adding one twice gives two
            // rows.
            if(strNaiccode.matches("^[0-9]*$") && strNaiccode.length() > 2) {
                if (strNaiccode.trim().length() > 0) {
                    NAICS naics = new NAICS(strNaiccode);
                    albumList.add(naics);
                    adapter.notifyDataSetChanged();
                }
                // Each accepted code triggers a save of the full list, not only of the new code.
                saveNaicsCodes();
            }else{
                Toast.makeText(this, "Please enter a valid NAICS code", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void getNaicsCodes(){
        // The user ID read in onCreate is the task's only parameter; it is "" if "UserID" was
        // never stored.
        String[] naicRequestParams = {strUserID};
        GetUserNaicCodesAsyncTask getUserNaicCodesAsyncTask = new GetUserNaicCodesAsyncTask();
        getUserNaicCodesAsyncTask.execute(naicRequestParams);
        // AsyncTask.execute runs onPreExecute on the calling thread before it returns, so the
        // task's pd has already been created and shown when it is handed to the canceler here.
        taskCanceler = new TaskCanceler(getUserNaicCodesAsyncTask,false,this,null, getUserNaicCodesAsyncTask.pd);
        // The canceler is posted right after execute, so its delay counts from the moment the
        // request starts.
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }
    /**
     * Fetches the user's saved codes; flag stays 1 only when doInBackground returns a string, and
     * is set to 0 by any caught exception, in which case the result is null.
     */
    public class GetUserNaicCodesAsyncTask extends AsyncTask<String, Void, String> {

        String GetNaic_URL;
        int flag = 1;
        /**
         * Created in onPreExecute and dismissed only in onPostExecute, and there only while the
         * activity is not destroyed.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GetNaic_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USER_NAIC_URL);
            pd = new ProgressDialog(Settings_Naic_Codes.this);
            pd.setMessage("Getting NAICS codes... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            new Utils_DbValidation();
            String strUserID = params[0];
            HttpURLConnection conn = null;
            DataOutputStream os = null;
            BufferedReader br = null;
            try {
                URL url = new URL(GetNaic_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                //Create JSONObject here
                String strUserEncrypted = Rijndael.encrypt(strUserID);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", strUserEncrypted);

                os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                // Closing the request stream before getResponseCode makes sure the whole body has
                // been sent before the reply is read.
                os.close();
                StringBuilder sb = new StringBuilder();
                int HttpResult = conn.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line breaks, so each line is re-terminated with "\n"; the
                        // body therefore always ends in a newline.
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG,conn.getResponseMessage());
                }
                // Removes the first six and last three characters, the last of them the newline
                // added above; with an empty sb the first deleteCharAt throws
                // StringIndexOutOfBoundsException, which the final catch turns into flag 0 and the
                // no-connection toast.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);

                // The trimmed text is passed through Utils_Main.sbToCleanString before
                // onPostExecute parses it as a JSON object.
                return Utils_Main.sbToCleanString(sb);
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
            } finally {
                // Closing again is harmless for streams already closed in the try block, and these
                // calls also cover the paths where an exception skipped those closes.
                closeQuietly(os);
                closeQuietly(br);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Checked before any view or toast is touched, because the request can finish after
            // the screen has closed. The dialog's window went with a destroyed activity, so it is
            // not dismissed then (that would throw).
            if(!isDestroyed()){
                super.onPostExecute(result);
                if (flag == 1) {
                    try {
                        pd.dismiss();

                        // The reply is expected to look like
                        // {"status":"success","results":[{"naic":"..."}]}; a missing or non-object
                        // result lands in the JSONException branch.
                        JSONObject myJsonObj = new JSONObject(result);

                        String status = "";
                        if (myJsonObj.has("status")) {
                            status = myJsonObj.getString("status").trim();
                        }

                        // Any status other than "success", including a missing one, shows the
                        // failure toast and leaves the list unchanged.
                        if (status.equals("success")) {
                            JSONArray queryResult = null;

                            if (myJsonObj.has("results")) {
                                queryResult = myJsonObj.getJSONArray("results");
                            }

                            // Rows are appended to the existing albumList without clearing it;
                            // blank "naic" values are skipped, and an entry without "naic" throws
                            // JSONException from getString.
                            if (queryResult != null && queryResult.length() > 0) {
                                // looping through results
                                for (int i = 0; i < queryResult.length(); i++) {
                                    JSONObject c = queryResult.getJSONObject(i);

                                    String strNaicCode = c.getString("naic");

                                    if (strNaicCode.trim().length() > 0) {
                                        NAICS naic = new NAICS(strNaicCode);

                                        albumList.add(naic);

                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(Settings_Naic_Codes.this, "Unable to get NAICS codes", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "CATCH JSONException", e);
                        e.printStackTrace();
                        pd.dismiss();

                        Toast.makeText(Settings_Naic_Codes.this, "Unable to get NAICS codes", Toast.LENGTH_SHORT).show();
                    }
                } else if (flag == 0) {
                    // flag 0 means doInBackground hit an exception, so the connection warning is
                    // shown instead of a parse error.
                    pd.dismiss();
                    Toast.makeText(Settings_Naic_Codes.this, getString(R.string.NoInternetWarningMessage), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void saveNaicsCodes() {
        // Joins the non-empty codes with "|": a list of "111" and "2222" becomes "111|2222", and
        // an empty list sends "".
        String strNaicCodes = "";
        for (int i = 0; i < albumList.size(); i++) {
            String strNaicCode = albumList.get(i).getCode();
            if (strNaicCode.length() > 0) {
                if (strNaicCodes.length() > 0) {
                    strNaicCodes += "|";
                }
                strNaicCodes += strNaicCode;
            }
        }
        String[] updateNaicRequestParams = {strUserID, strNaicCodes};
        UpdateUserNaicCodesAsyncTask updateUserNaicCodesAsyncTask = new UpdateUserNaicCodesAsyncTask();
        updateUserNaicCodesAsyncTask.execute(updateNaicRequestParams);
        // Replaces the reference to any earlier canceler; the one already posted on the handler
        // still runs at its own time.
        taskCanceler = new TaskCanceler(updateUserNaicCodesAsyncTask,false,this,null, updateUserNaicCodesAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    /**
     * Sends the full code list for the user; it mirrors the fetch task's request and error
     * handling, and on success it only dismisses the dialog.
     */
    public class UpdateUserNaicCodesAsyncTask extends AsyncTask<String, Void, String>  {

        String UpdateNaic_URL;
        int flag = 1;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UpdateNaic_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_UPDATE_USER_NAIC_URL);
            pd = new ProgressDialog(Settings_Naic_Codes.this);
            pd.setMessage("Updating NAICS codes... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            new Utils_DbValidation();
            String strUserID = params[0];
            String strNaicCodes = params[1];
            HttpURLConnection conn = null;
            DataOutputStream os = null;
            BufferedReader br = null;

            try {
                URL url = new URL(UpdateNaic_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                //Create JSONObject here
                String strUserEncrypted = Rijndael.encryptUser(strNaicCodes, strUserID, Settings_Naic_Codes.this);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", strUserEncrypted);

                os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();
                StringBuilder sb = new StringBuilder();
                int HttpResult = conn.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG,conn.getResponseMessage());
                }
                // Same trim as in the fetch task: six leading and three trailing characters, with
                // an empty reply throwing into the final catch.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);

                return Utils_Main.sbToCleanString(sb);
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
            } finally {
                closeQuietly(os);
                closeQuietly(br);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if(!isDestroyed()){
                super.onPostExecute(result);
                if (flag == 1) {
                    try {
                        pd.dismiss();

                        JSONObject myJsonObj = new JSONObject(result);

                        String status = "";
                        if(myJsonObj.has("status")) {
                            status = myJsonObj.getString("status").trim();
                        }

                        // A successful update shows nothing; only a status other than "success" or
                        // a JSON error shows a toast.
                        if(!status.equals("success")){
                            Toast.makeText(Settings_Naic_Codes.this, "Unable to update NAICS codes", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "CATCH JSONException", e);
                        e.printStackTrace();
                        pd.dismiss();

                        Toast.makeText(Settings_Naic_Codes.this, "Unable to uodate NAICS codes", Toast.LENGTH_SHORT).show();
                    }
                } else if (flag == 0) {
                    pd.dismiss();
                    Toast.makeText(Settings_Naic_Codes.this, getString(R.string.NoInternetWarningMessage), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }



    /**
     * Accepts null, so the finally blocks can pass streams that were never opened; an IOException
     * on close is printed and not rethrown.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteNaicsCode(String strOldNaicCode) {
        // The copy is iterated while albumList is cleared and refilled, so the adapter keeps the
        // same list object.
        List<NAICS> oldList = new ArrayList<>(albumList);

        albumList.clear();

        for(int i = 0; i < oldList.size(); ++i) {
            String strNaicCode = oldList.get(i).getCode();

            // Every entry equal to strOldNaicCode is dropped, not just the first, and blank codes
            // are dropped too: deleting "111" from "111", "222", "111" leaves only "222".
            if(strNaicCode.trim().length() > 0 && !strOldNaicCode.equals(strNaicCode)) {
                NAICS naics = new NAICS(strNaicCode);

                albumList.add(naics);

                adapter.notifyDataSetChanged();
            }
        }
        adapter.notifyDataSetChanged();
        // Saves the remaining list, so the server receives the full set after every deletion, ""
        // when none are left.
        saveNaicsCodes();
    }
}

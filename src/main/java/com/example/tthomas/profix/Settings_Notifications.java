/*
 * Shows the user's email and SMS notification choices, loaded from the server and saved back to
 * it, along with an unread-messages badge and navigation icons that depend on the user's role.
 * onCreate reads the user ID and role flags from the "AppData" preferences and starts
 * LoadNotificationPreferencesAsyncTask to fill the two checkboxes. It also wires the Save button
 * to SaveNotificationPreferencesAsyncTask, passing the checkbox states as "1"/"0" strings. Each
 * task sends a POST with an encrypted JSON body on a background thread, trims wrapper characters
 * from the reply, and hands the string to onPostExecute, which parses it on the UI thread and uses
 * a flag field to separate background failures from replies that parse badly. Unread counts arrive
 * through EventBus while the activity is started; each count is drawn as a badge and stored so the
 * next onCreate can redraw it.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings_Notifications extends AppCompatActivity {

    /**
     * Fallback for missing preference keys. setMessagesNotification treats it like "0" and hides
     * the badge, and a role flag equal to it matches none of the "YES" checks.
     */
    public static final String DEFAULT = "N/A";
    private final String TAG = this.getClass().getName();
    /**
     * Created when the activity is instantiated on the main thread, so the timeout runnables
     * posted to it run on the UI thread. taskCanceler holds only the most recent runnable; a new
     * save replaces the reference but does not remove one already posted.
     */
    private Handler handler = new Handler();private TaskCanceler taskCanceler;
    /**
     * Read once in onCreate. If "UserID" is absent it holds DEFAULT, and that value is still sent
     * to both tasks.
     */
    String strUserID;private TextView addPostText;
    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    private TextView placeBidText;
    Button btnSave;
    CheckBox chkEmail;
    CheckBox chkSMS;

    private ImageView addPostImage;
    private ImageView placeBidImage;

    ProgressDialog pd;

    @Override
    public void onStop() {
        // Pairs with the register in onStart, so unread-count events are delivered only while the
        // activity is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * MAIN mode delivers the event on the UI thread, which setMessagesNotification needs because
     * it changes views. The count is trimmed first, so " 7\n" becomes "7" and matches the "0" and
     * parse checks exactly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {

        String numOfUnseenMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(numOfUnseenMessages);
        storeNumOfUnseenMessages(numOfUnseenMessages);
    }

    /**
     * Saves the raw string under "NumOfUnreadMessages" so onCreate can redraw the badge before any
     * new event arrives. commit() writes synchronously on the calling thread, and its boolean
     * result is not checked.
     */
    public void storeNumOfUnseenMessages(String numToStore) {
        // Getting a reference to SharedPreferences file
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // Editing the data inside SharedPreferences file
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("NumOfUnreadMessages", numToStore);
        editor.commit();
    }

    /**
     * Shows the badge for any non-empty count other than "0" or DEFAULT, and scales the text size
     * and top-left margins to the number of digits. Examples: "7" gets 9dip text at a 4.5dp left
     * margin; "42" gets 7dip at 3dp left and 2dp top; "250" gets 6dip at 2dp and 3dp; "1500" is
     * drawn as "999" in the three-digit style. Otherwise the text is cleared and both views become
     * INVISIBLE, so they keep their space in the layout.
     */
    public void setMessagesNotification(String numOfUnreaded) {

        if (numOfUnreaded.length() > 0 && !numOfUnreaded.equals("0") && !numOfUnreaded.equals(DEFAULT)) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer numOfUnseenInt = Integer.valueOf(numOfUnreaded);
            if (numOfUnseenInt < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0), 0, 0);
                imgMessageNotificationText.setLayoutParams(params); //causes layout update
                String textMessagesEvent1Digit = numOfUnreaded;
                imgMessageNotificationText.setText(textMessagesEvent1Digit);
            } else if (numOfUnseenInt < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 3), (int) Utils_Main.dpToPx(this, 2), 0, 0);
                imgMessageNotificationText.setLayoutParams(params); //causes layout update
                String textMessagesEvent2Digit = numOfUnreaded;
                imgMessageNotificationText.setText(textMessagesEvent2Digit);
            } else {
                // Counts from 100 to 999 keep their own text; anything larger is capped so the
                // badge never needs four digits.
                if (numOfUnseenInt > 999) {
                    numOfUnreaded = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);
                imgMessageNotificationText.setLayoutParams(params); //causes layout update
                String textMessagesEvent3Digit = numOfUnreaded;
                imgMessageNotificationText.setText(textMessagesEvent3Digit);
            }
        } else {
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications);

        // Both badge views must be bound before setMessagesNotification runs below, since it
        // touches both of them.
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // The count stored by the last event redraws the badge immediately. With no stored value,
        // the DEFAULT fallback hides the badge.
        if (sharedpreferences.getString("NumOfUnreadMessages", DEFAULT) != null) {
            setMessagesNotification(sharedpreferences.getString("NumOfUnreadMessages", DEFAULT));
        }

        String strIsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String strIsVendor = sharedpreferences.getString("IsVendor", DEFAULT);
        // Relabels one navigation slot by role. Customer-only turns imageView16/textView16 into
        // "MY POSTS"; vendor-only turns imageView15/textView15 into "MY BIDS". When both flags are
        // "YES", or neither is, the layout's own icons and labels stay.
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
        chkEmail = (CheckBox) findViewById(R.id.CheckBoxEmail);
        chkSMS = (CheckBox) findViewById(R.id.CheckBoxSMS);

        LoadNotificationPreferencesAsyncTask loadNotificationPreferencesAsyncTask = new LoadNotificationPreferencesAsyncTask();
        loadNotificationPreferencesAsyncTask.execute(strUserID);
        // execute() runs onPreExecute synchronously on this thread before returning, so the task's
        // pd already holds the shown dialog when it is passed here. The canceler is then posted to
        // run after Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS milliseconds.
        taskCanceler = new TaskCanceler(loadNotificationPreferencesAsyncTask, false, Settings_Notifications.this, null, loadNotificationPreferencesAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email_notifications;
                String phone_notifications;
                // Each box maps to "1" when checked and "0" otherwise. The three strings go to the
                // save task in the order user ID, email, SMS, which doInBackground reads as
                // strings[0] to strings[2].
                if (chkEmail.isChecked()) {
                    email_notifications = "1";
                } else {
                    email_notifications = "0";
                }
                if (chkSMS.isChecked()) {
                    phone_notifications = "1";
                } else {
                    phone_notifications = "0";
                }

                SaveNotificationPreferencesAsyncTask saveNotificationPreferencesAsyncTask = new SaveNotificationPreferencesAsyncTask();
                saveNotificationPreferencesAsyncTask.execute(strUserID
                        , email_notifications
                        , phone_notifications
                );
                // As with loading, pd is set by onPreExecute during execute(), so the canceler
                // gets the live dialog. Each click posts a fresh canceler and overwrites the
                // field.
                taskCanceler = new TaskCanceler(saveNotificationPreferencesAsyncTask, false, Settings_Notifications.this, null, saveNotificationPreferencesAsyncTask.pd);
                handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
            }
        });
    }

    public void backButton(View view) {
        // When this activity is the task's root there is nothing to return to, so Dashboard is
        // started first. Otherwise finishing alone reveals the previous screen.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }

    }

    public void GoToDashboard(View view) {
        // Finishing after startActivity keeps this screen off the back stack. The other navigation
        // handlers do the same whenever they start an activity.
        Intent intent = new Intent(this, Dashboard.class);
        startActivity(intent);
        finish();
    }

    public void GoToNewPost(View view) {
        // Routes by the stored role flags: customer, or customer-and-vendor, goes to Post_AddNew;
        // vendor-only goes to Bid_ViewMyBids. If neither flag is "YES", for example both still
        // DEFAULT, no activity starts and this screen stays open.
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String strIsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String strIsVendor = sharedpreferences.getString("IsVendor", DEFAULT);

        if (strIsCustomer.equals("YES") && strIsVendor.equals("YES")) {
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        } else if (strIsCustomer.equals("YES")) {
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        } else if (strIsVendor.equals("YES")) {
            Intent intent = new Intent(this, Bid_ViewMyBids.class);
            startActivity(intent);
            finish();
        }
    }

    public void GoToPlaceBid(View view) {
        // Customer-only users go to Post_ViewAllPosts. Vendors, with or without the customer role,
        // go to a bid search screen chosen by "DefaultSearchScreen". If neither flag is "YES",
        // nothing happens.
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String strIsCustomer = sharedpreferences.getString("IsCustomer", DEFAULT);
        String strIsVendor = sharedpreferences.getString("IsVendor", DEFAULT);
        if (strIsCustomer.equals("YES") && strIsVendor.equals("YES")) {
            // Only the exact value "MAP" selects the live map. A missing key defaults to "LIST",
            // and any other value also gets the list screen.
            String viewSearchScreen = sharedpreferences.getString("DefaultSearchScreen", "LIST");

            if (viewSearchScreen.equals("MAP")) {
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
            }
            finish();
        } else if (strIsCustomer.equals("YES")) {
            Intent intent = new Intent(this, Post_ViewAllPosts.class);
            startActivity(intent);
            finish();
        } else if (strIsVendor.equals("YES")) {
            String viewSearchScreen = sharedpreferences.getString("DefaultSearchScreen", "LIST");

            if (viewSearchScreen.equals("MAP")) {
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
            }
            finish();
        }
    }

    public void GoToMessaging(View view) {
        Intent intent = new Intent(this, Message_Dashboard.class);
        startActivity(intent);
        finish();
    }

    public void GoToSettings(View view) {
        Intent intent = new Intent(this, Settings_Menu.class);
        startActivity(intent);
        finish();
    }

    /**
     * Called from the finally blocks so each stream is closed even when an exception skipped the
     * close inside try. A null argument, meaning the stream was never opened, is ignored. Closing
     * a stream already closed in try has no effect under the Closeable contract, and an
     * IOException is only printed.
     */
    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the user's stored notification choices. onPreExecute builds the URL and shows a
     * spinner; doInBackground returns the decrypted JSON text or null; onPostExecute dismisses the
     * spinner and either ticks the checkboxes or shows a toast.
     */
    public class LoadNotificationPreferencesAsyncTask extends AsyncTask<String, Void, String> {
        String LoadNotificationPreferences_URL;
        ProgressDialog pd;
        /**
         * Starts at 1 and is set to 0 by each catch in doInBackground. onPostExecute therefore
         * sees 1 only when a response string was returned.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            LoadNotificationPreferences_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_PROFILE_LOAD_URL);
            pd = new ProgressDialog(Settings_Notifications.this);
            pd.setMessage(getString(R.string.LoadProfileAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cannot dismiss the spinner; onPostExecute dismisses it on each path it takes.
            pd.setCancelable(false);
            pd.show();
        }

        ;

        @Override
        protected String doInBackground(String... strings) {

            String UserID = strings[0];
            HttpURLConnection connection = null;
            DataOutputStream wr = null;
            BufferedReader br = null;

            try {
                URL url = new URL(LoadNotificationPreferences_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();

                String finalUSERinfo = UserID;  //only the user id is sent
                String userDataEncrypted = Rijndael.encrypt(finalUSERinfo);
                JSONObject jsonPostData = new JSONObject();
                jsonPostData.put("userDataEncrypted", userDataEncrypted);

                //send it to server
                wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(jsonPostData.toString());
                wr.flush();
                wr.close();

                StringBuilder sb = new StringBuilder();
                // getResponseCode blocks until the server's status line arrives.
                int HttpResult = connection.getResponseCode();

                // Only a 200 reply fills sb. readLine drops line breaks, so each line is re-added
                // with "\n", and the first of the three trailing deletions below removes that
                // final newline. Example: the one-line reply "abcdefXYZ12" becomes
                // "abcdefXYZ12\n", then "XYZ12\n" after six leading deletions, then "XYZ". On any
                // other code sb stays empty, the first deleteCharAt throws
                // StringIndexOutOfBoundsException, and the catch-all sets flag to 0.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    Log.d(TAG, connection.getResponseMessage());
                }

                // strip the six leading and three trailing characters wrapped around the payload
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                String userProfileServerResponseEncrypted = sb.toString();
                String userProfileServerResponseDecrypted = Rijndael.decryptUser(userProfileServerResponseEncrypted, Settings_Notifications.this);
                // The regex \\\\ matches one backslash, so every backslash is removed. For
                // example, {\"status\":\"success\"} becomes {"status":"success"}.
                String jsonResponseFromServer = userProfileServerResponseDecrypted.replaceAll("\\\\", "");

                return jsonResponseFromServer;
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
                closeQuietly(wr);
                closeQuietly(br);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached only after a catch, so a null result always comes with flag 0.
            return null;
        }

        @Override
        protected void onPostExecute(String data1) {
            super.onPostExecute(data1);
            if (flag == 1) {
                try {
                    pd.dismiss();
                    JSONObject jsonObject = new JSONObject(data1);
                    Log.d(TAG, String.valueOf(jsonObject));
                    Log.d(TAG, "jsonObject");

                    String status = "";
                    String reason = "";
                    Boolean notifyEmail = false;
                    Boolean notifyPhone = false;

                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }
                    if (jsonObject.has("reason")) {
                        reason = jsonObject.getString("reason");
                    }

                    // The plain key takes precedence over the vendor_ prefixed one; with neither
                    // present the value stays false. Example:
                    // {"status":"success","vendor_notifyEmail":true} ticks email and leaves SMS
                    // unticked.
                    if (jsonObject.has("notifyEmail")) {
                        notifyEmail = jsonObject.getBoolean("notifyEmail");
                    } else if (jsonObject.has("vendor_notifyEmail")) {
                        notifyEmail = jsonObject.getBoolean("vendor_notifyEmail");
                    }

                    if (jsonObject.has("notifyPhone")) {
                        notifyPhone = jsonObject.getBoolean("notifyPhone");
                    } else if (jsonObject.has("vendor_notifyPhone")) {
                        notifyPhone = jsonObject.getBoolean("vendor_notifyPhone");
                    }

                    // Checkboxes change only on status "success". Any other or missing status
                    // leaves them as they were and shows the error toast.
                    if (status.equals("success")) {
                        chkEmail.setChecked(notifyEmail);
                        chkSMS.setChecked(notifyPhone);
                    } else {
                        Toast.makeText(Settings_Notifications.this, "Error loading profile data", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(Settings_Notifications.this, "Error loading profile data", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Settings_Notifications.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the two checkbox choices to the server and closes the screen when the server reports
     * success. It follows the same request and trimming steps as the load task, but uses the reply
     * without decryption and requires it to carry a "status" field.
     */
    public class SaveNotificationPreferencesAsyncTask extends AsyncTask<String, Void, String> {
        String SaveNotificationPreferences_URL;
        ProgressDialog pd;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SaveNotificationPreferences_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_EDIT_NOTIFICATION_SETTINGS);
            pd = new ProgressDialog(Settings_Notifications.this);
            pd.setMessage(getString(R.string.NotificationPreferencesSaveAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        ;

        @Override
        protected String doInBackground(String... strings) {

            // strings holds the user ID, email flag and SMS flag, in the order the Save click
            // passes them.
            String UserID = strings[0];
            String email_notifications = strings[1];
            String phone_notifications = strings[2];
            HttpURLConnection connection = null;
            DataOutputStream wr = null;
            BufferedReader br = null;

            try {
                URL url = new URL(SaveNotificationPreferences_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();

                // With email on and SMS off, the plain text is "1|0". Rijndael.encryptUser
                // encrypts it together with the user ID and the activity, and the result goes in
                // the same userDataEncrypted JSON field as the load request.
                String finalUSERinfo = email_notifications + "|" + phone_notifications;
                String userDataEncrypted = Rijndael.encryptUser(finalUSERinfo, UserID, Settings_Notifications.this);
                JSONObject jsonPostData = new JSONObject();
                jsonPostData.put("userDataEncrypted", userDataEncrypted);

                //send it to server
                wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(jsonPostData.toString());
                wr.flush();
                wr.close();

                StringBuilder sb = new StringBuilder();
                int HttpResult = connection.getResponseCode();

                // Same trimming rules as in the load task: a non-200 reply leaves sb empty, so the
                // deletions throw into the catch-all and set flag to 0.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    Log.d(TAG, connection.getResponseMessage());
                }

                // strip the six leading and three trailing characters wrapped around the payload
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                String server_resp = sb.toString();
                // The trimmed reply is treated as plain JSON, with every backslash stripped as in
                // the load task.
                server_resp = server_resp.replaceAll("\\\\", "");

                Log.d(TAG, server_resp);
                Log.d(TAG, "TEST TEST");

                return server_resp;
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
                closeQuietly(wr);
                closeQuietly(br);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String data1) {
            super.onPostExecute(data1);
            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(data1);
                    Log.d(TAG, jsonObject.toString(4));
                    // getString throws JSONException when "status" is absent, which leads to the
                    // failure toast in the catch.
                    String status = jsonObject.getString("status");
                    // Only "success" finishes the activity and returns to the previous screen.
                    // "failure" and any other status keep it open with the checkboxes unchanged,
                    // so the user can save again.
                    if (status.equals("success")) {
                        Toast.makeText(Settings_Notifications.this, "Notification Settings Were Changed!", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                        finish();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Settings_Notifications.this, "Failed to Change Notification Settings!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Settings_Notifications.this, "Failed to Change Notification Settings!", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(Settings_Notifications.this, "Failed to Change Notification Settings!", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Settings_Notifications.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

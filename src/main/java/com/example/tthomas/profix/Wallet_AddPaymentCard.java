/*
 * Lets a user enter a payment card and sends it, form-encoded, to the server's save-card endpoint
 * on a background thread, closing the screen when the JSON reply has Status "True". onCreate finds
 * the views, fills the card-type spinner and relabels one navigation item from the
 * IsCustomer/IsVendor flags in the "AppData" preferences. The Save button checks the fields,
 * starts SaveCardDetailsAsyncTask and schedules a TaskCanceler on the UI handler. Between onStart
 * and onStop the activity is on the EventBus, so unread-message events update the badge and are
 * written to the same preference key onCreate reads.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.model.Customer;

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
import org.json.JSONException;
import org.json.JSONObject;

public class Wallet_AddPaymentCard extends AppCompatActivity {

    EditText txtCardNumber, txtCardHolder, txtExpiryMonth, txtExpiryYear, txtCVV;
    Button btnSaveCard;
    Spinner spinnerCardType;
    String strUserID;
    /**
     * Fallback for the unread-count and UserID preference reads; setMessagesNotification treats
     * this value as "no messages" and hides the badge.
     */
    public static final String DEFAULT = "N/A";
    private ImageView placeBidImage, addPostImage;
    private TextView placeBidText, addPostText;
    /**
     * Holds the timeout runnable posted for the latest save request; each Save click replaces it
     * with a new one.
     */
    private TaskCanceler taskCanceler;
    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;
    ProgressDialog pd;

    private TextView mResultTextView;
    private TextView mResultTitleTextView;
    private Button mSelectPaymentButton;
    private Button mSelectShippingButton;
    private PaymentSession mPaymentSession;

    @Override
    public void onStop() {
        // Unregistering here balances the registration in onStart, so events arrive only between
        // start and stop; EventBus throws if an already registered subscriber registers again, and
        // this pairing avoids that when the activity restarts.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    @Override
    protected void onStart() {
        //register this-class [.java] for event
        EventBus.getDefault().register(this);
        super.onStart();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        String strNumOfUnseenMessages = event.numOfUnseenMessages;
        strNumOfUnseenMessages = strNumOfUnseenMessages.trim();

        //display/set notification number on nav icon
        setMessagesNotification(strNumOfUnseenMessages);
        //set notification number to shared-preferences-user-data
        storeNumOfUnseenMessages(strNumOfUnseenMessages);
    }
    /**
     * commit() writes synchronously, so the count is stored before this returns; onCreate reads it
     * back from the same key to draw the badge on the next creation.
     */
    public void storeNumOfUnseenMessages(String strNumOfUnseenMessages) {
        SharedPreferences prefs = getSharedPreferences("AppData",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NumOfUnreadMessages", strNumOfUnseenMessages);
        editor.commit();
    }
    public  void setMessagesNotification(String strNum){
        // The badge shows only for a non-empty count that is neither "0" nor the "N/A" fallback;
        // such a string must be a decimal integer, because Integer.valueOf throws
        // NumberFormatException otherwise.
        if (strNum.length() > 0 && !strNum.equals("0") && !strNum.equals("N/A")) {
            //display (the little round shape behind the number)
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            int iNumOfUnseenMessages = Integer.valueOf(strNum);
            // Text size and top-left margin shrink as the digit count grows, so the number stays
            // inside the round badge: 7 gets 9dip text at (4.5dp, 0), 42 gets 7dip at (3dp, 2dp)
            // and 350 gets 6dip at (2dp, 3dp).
            if (iNumOfUnseenMessages < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);

                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                rlp.setMargins((int) Utils_Main.dpToPx(Wallet_AddPaymentCard.this, 4.5f), (int) Utils_Main.dpToPx(Wallet_AddPaymentCard.this, 0),0,0);
                imgMessageNotificationText.setLayoutParams(rlp);

                imgMessageNotificationText.setText(strNum);
            } else if (iNumOfUnseenMessages < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);

                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                rlp.setMargins((int) Utils_Main.dpToPx(Wallet_AddPaymentCard.this, 3), (int) Utils_Main.dpToPx(Wallet_AddPaymentCard.this, 2),0,0);
                imgMessageNotificationText.setLayoutParams(rlp);

                imgMessageNotificationText.setText(strNum);
            } else {
                // Counts above 999 are capped only for display, so 1500 is shown as "999";
                // storeNumOfUnseenMessages gets the caller's string, so the stored preference
                // keeps the real value.
                if (iNumOfUnseenMessages > 999) {
                    strNum = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);

                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                rlp.setMargins((int) Utils_Main.dpToPx(Wallet_AddPaymentCard.this, 2), (int) Utils_Main.dpToPx(Wallet_AddPaymentCard.this, 3),0,0);
                imgMessageNotificationText.setLayoutParams(rlp);

                imgMessageNotificationText.setText(strNum);
            }
        } else {
            //number of unread messages === 0 || null, hence hide everything
            imgMessageNotificationText.setText("");
            //hide (the little rounded shape behind the number)
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    private Customer mCustomer;
    private PaymentSessionData mPaymentSessionData;
    private BroadcastReceiver mBroadcastReceiver;

    //Defines a handler object that's attached to the UI thread
    private Handler handler = new Handler();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_add_payment_card);

        //MSG NOTIFICATION
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        SharedPreferences prefs = getSharedPreferences("AppData",
                MODE_PRIVATE);
        // getString returns the stored count, or DEFAULT when nothing is stored, so the badge
        // starts at the last saved count and stays hidden before any count exists.
        if (prefs.getString("NumOfUnreadMessages", DEFAULT) != null) {
            //retrieve and display number of unread messages (notification)
            setMessagesNotification(prefs.getString("NumOfUnreadMessages", DEFAULT));
        }
        //MSG NOTIFICATION


        SharedPreferences prefs2 = getSharedPreferences("AppData", MODE_PRIVATE);
        String strIsCustomer = prefs2.getString("IsCustomer", "N/A");
        String strIsVendor = prefs2.getString("IsVendor", "N/A");

        // The condition holds unless both flags are "YES". A customer-only user gets the "MY
        // POSTS" item and a vendor-only user gets "MY BIDS". A user with both flags, or with
        // neither, keeps the layout's default icons and labels.
        if (!strIsCustomer.equals("YES") || !strIsVendor.equals("YES")) {
            if (strIsCustomer.equals("YES")) {
                //PUBLIC + CUSTOMER
                addPostImage = (ImageView) findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);
                addPostText = (TextView) findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            } else {
                if (strIsVendor.equals("YES")) {
                    //PUBLIC + VENDOR

                    placeBidImage = (ImageView) findViewById(R.id.imageView15);
                    placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
                    placeBidText = (TextView) findViewById(R.id.textView15);
                    placeBidText.setText("MY BIDS");

                }
            }
        }



        spinnerCardType = (Spinner) findViewById(R.id.SpinnerPaymentCardType);

        btnSaveCard = (Button) findViewById(R.id.btnSaveCard);
        txtCardNumber = (EditText) findViewById(R.id.txtCardNumber);
        txtCardHolder = (EditText) findViewById(R.id.txtCardHolder);
        txtExpiryMonth = (EditText) findViewById(R.id.txtExpiryMonth);
        txtExpiryYear = (EditText) findViewById(R.id.txtExpiryYear);
        txtCVV = (EditText) findViewById(R.id.txtCVV);
        // Sent as CustID in the save request; falls back to "N/A" when no UserID is stored.
        strUserID = prefs2.getString("UserID", DEFAULT);


        // Card Type Spinner
        List<String> cardtypes = new ArrayList<String>();
        // These labels are sent as CardType, and Wallet_CreditCard_Adapter compares a card's type
        // against the same three strings when it binds a row.
        cardtypes.add("Master Card");
        cardtypes.add("VISA");
        cardtypes.add("American Express");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_spinner_item_text, cardtypes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCardType.setAdapter(dataAdapter);


        btnSaveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Each field must hold at least two characters, so an expiry month of "7" is
                // rejected while "07" passes; nothing else about the format is checked here.
                if (txtCardHolder.getText().length() > 1 &&
                        txtCardNumber.getText().length() > 1 &&
                        txtExpiryMonth.getText().length() > 1 &&
                        txtExpiryYear.getText().length() > 1 &&
                        txtCVV.getText().length() > 1){

                    //CALL ASYNC
                    SaveCardDetailsAsyncTask atask = new SaveCardDetailsAsyncTask();
                    // Arguments are positional and must match the params indexes read in
                    // doInBackground: user ID, card type, number, holder, expiry month, expiry
                    // year, CVV.
                    atask.execute(strUserID,
                            spinnerCardType.getSelectedItem().toString(),
                            txtCardNumber.getText().toString(),
                            txtCardHolder.getText().toString(),
                            txtExpiryMonth.getText().toString(),
                            txtExpiryYear.getText().toString(),
                            txtCVV.getText().toString());
                    // atask.pd is already set at this point, because execute runs onPreExecute on
                    // this thread before it returns; the canceler is then posted to run after
                    // Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.
                    taskCanceler = new TaskCanceler(atask, false, Wallet_AddPaymentCard.this, null, atask.pd);
                    handler.postDelayed( taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                    //CALL ASYNC


                } else {
                    Toast.makeText(Wallet_AddPaymentCard.this, "Please Fill All Details!", Toast.LENGTH_SHORT).show();
                }


            }
        });


        
    }

    public void backButton(View v) {
        // If this activity is the only one in its task, finishing alone would leave the app, so
        // the dashboard is started first; otherwise finishing returns to the previous screen.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }


    private void createStripeVendorAccount(){
        // Arguments are read as country then email in doInBackground; the result reaches only a
        // toast and the debug log.
        CreateStripeVendorAsyncTask atask = new CreateStripeVendorAsyncTask();
        atask.execute("US","vendor@mail.example");
    }



    public void GoToDashboard(View v){

        Intent intent = new Intent(this, Dashboard.class);
        startActivity(intent);
        finish();

    }

    public void GoToNewPost(View view){

        SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
        String strIsCustomer = prefs.getString("IsCustomer", "N/A");
        String strIsVendor = prefs.getString("IsVendor", "N/A");
        // Users with the customer flag, alone or together with the vendor flag, open the new-post
        // form; vendor-only users go to their bids; with neither flag nothing is started and this
        // screen stays open.
        if (strIsCustomer.equals("YES") && strIsVendor.equals("YES")) {
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        } else {
            if (strIsCustomer.equals("YES")) {

                Intent intent = new Intent(this, Post_AddNew.class);
                startActivity(intent);
                finish();

            } else {
                if (strIsVendor.equals("YES")) {
                    //USER is ONLY VENDOR - (MY BIDS)

                    Intent intent = new Intent(this, Bid_ViewMyBids.class);
                    startActivity(intent);
                    finish();

                }
            }
        }

    }

    public void GoToPlaceBid(View view){
        SharedPreferences prefs2 = getSharedPreferences("AppData", MODE_PRIVATE);
        String strIsCustomer = prefs2.getString("IsCustomer", "N/A");
        String strIsVendor = prefs2.getString("IsVendor", "N/A");
        // Users with both roles, and vendor-only users, go to bid search: the live map when
        // DefaultSearchScreen is "MAP", the list otherwise, including when the key is unset.
        // Customer-only users open all posts, and with neither flag nothing happens.
        if (strIsCustomer.equals("YES") && strIsVendor.equals("YES")) {
            //PUBLIC + CUSTOMER + VENDOR
            String strPutListOrMapSearch = prefs2.getString("DefaultSearchScreen", "LIST");
            if (strPutListOrMapSearch.equals("MAP")) {
                //go to live-map
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
            } else {
                //go to list-view
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
            }
            finish();
        } else {
            if (strIsCustomer.equals("YES")) {
                //PUBLIC + CUSTOMER
                Intent intent = new Intent(this, Post_ViewAllPosts.class);
                startActivity(intent);
                finish();
            } else {
                if (strIsVendor.equals("YES")) {
                    //PUBLIC + VENDOR
                    String strPutListOrMapSearch = prefs2.getString("DefaultSearchScreen", "LIST");
                    if (strPutListOrMapSearch.equals("MAP")) {
                        //go to live-map
                        Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                        startActivity(intent);
                    } else {
                        //go to list-view
                        Intent intent = new Intent(this, Bid_SearchBids.class);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        }

    }


    public void GoToMessaging(View view){

        // Each navigation method finishes this activity after starting the next screen, so the
        // card form does not stay on the back stack.
        Intent intent = new Intent(this, Message_Dashboard.class);
        startActivity(intent);
        finish();

    }
    public void GoToSettings(View view){

        Intent intent = new Intent(this, Settings_Menu.class);
        startActivity(intent);
        finish();

    }


    /**
     * Sends the card form to the server off the UI thread and turns the JSON reply into a toast.
     * flag records whether the network step threw; doInBackground then returns null, and
     * onPostExecute picks its branch by flag rather than by the result.
     */
    public class SaveCardDetailsAsyncTask extends AsyncTask<String, Void, String> {

        String WALLET_SAVE_CARD_URL;
        int flag = 1;
        /**
         * Created in onPreExecute and read by the activity just after execute returns. It is not
         * cancelable, so the user cannot close it with back, and onPostExecute dismisses it.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The endpoint is the SITE_URL resource with the save-card path appended, built once
            // before the request starts.
            WALLET_SAVE_CARD_URL = getString(R.string.SITE_URL) + getString(R.string.WALLET_SAVE_CARD_URL);
            pd = new ProgressDialog(Wallet_AddPaymentCard.this);
            pd.setMessage(getString(R.string.NotificationPreferencesSaveAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }


        @Override
        protected String doInBackground(String... params) {

            // Indexes follow the execute call in the Save click handler; params[0] is the stored
            // UserID, sent as CustID.
            String CustID = params[0];
            String CardType = params[1];
            String CardNumber = params[2];
            String CardHolder = params[3];
            String ExpiryMonth = params[4];
            String ExpiryYear = params[5];
            String CVV = params[6];

            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(WALLET_SAVE_CARD_URL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Builds key=value pairs joined by "&", each side URL-encoded; URLEncoder turns
                // spaces into "+", so "Master Card" is sent as CardType=Master+Card.
                String data = URLEncoder.encode("CustID", "UTF-8") + "=" + URLEncoder.encode(CustID, "UTF-8") + "&"
                        + URLEncoder.encode("CardType", "UTF-8") + "=" + URLEncoder.encode(CardType, "UTF-8") + "&"
                        + URLEncoder.encode("CardNumber", "UTF-8") + "=" + URLEncoder.encode(CardNumber, "UTF-8") + "&"
                        + URLEncoder.encode("CardHolder", "UTF-8") + "=" + URLEncoder.encode(CardHolder, "UTF-8") + "&"
                        + URLEncoder.encode("ExpiryMonth", "UTF-8") + "=" + URLEncoder.encode(ExpiryMonth, "UTF-8") + "&"
                        + URLEncoder.encode("ExpiryYear", "UTF-8") + "=" + URLEncoder.encode(ExpiryYear, "UTF-8")+ "&"
                        + URLEncoder.encode("CVV", "UTF-8") + "=" + URLEncoder.encode(CVV, "UTF-8");
                // The body is flushed and the stream closed before getInputStream, so the whole
                // request is sent before the response is read.
                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                // getInputStream throws IOException for HTTP error statuses as well as for
                // connection failures, and both take the flag = 0 path that shows the no-internet
                // toast.
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"));
                String response = "";
                String line;
                // Lines are joined with no separator; in JSON, line breaks between tokens are only
                // whitespace, so parsing is unaffected.
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }

                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                return response;

            } catch (MalformedURLException e) {
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                flag = 0;
                e.printStackTrace();
            } finally {
                // Runs on every exit path, so the connection is released even when writing or
                // reading throws.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            // Reached only after an exception, when flag is 0, so onPostExecute does not try to
            // parse this null.
            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            // flag is 1 only when the request completed. A "True" Status shows the server's
            // Message, dismisses the dialog and closes the form; a "False" Status shows the
            // Message and leaves the form open for correction.
            if (flag == 1) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    String strStatus = jsonObject.getString("Status");
                    if (strStatus.equals("True")) {
                        Toast.makeText(Wallet_AddPaymentCard.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();


                        pd.dismiss();
                        finish();

                    } else {
                        if (strStatus.equals("False")) {
                            pd.dismiss();
                            Toast.makeText(Wallet_AddPaymentCard.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or lacks Status or Message, only dismisses the
                    // dialog; no toast is shown and the form keeps its input.
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else {
                if (flag == 0) {
                    pd.dismiss();
                    Toast.makeText(Wallet_AddPaymentCard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                }
            }

        }

    }



    /**
     * Asks the server to create an account for a country and email and shows the returned id.
     * Unlike the save task, it shows no progress dialog, leaves the activity open and posts no
     * timeout.
     */
    public class CreateStripeVendorAsyncTask extends AsyncTask<String, Void, String> {

        String StripeVendor_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            StripeVendor_URL = getString(R.string.SITE_URL) + getString(R.string.STRIPE_VENDOR_CREATE_STANDARD_ACCOUNT_URL);

        }

        @Override
        protected String doInBackground(String... params) {

            // Read in the order createStripeVendorAccount passes them.
            String country = params[0];
            String email = params[1];


            try {
                URL url = new URL(StripeVendor_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The body is country=<value>&email=<value>, each part URL-encoded.
                String data = URLEncoder.encode("country", "UTF-8") + "=" + URLEncoder.encode(country, "UTF-8") + "&"
                        + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                Log.d("DEBUG", data);

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"));
                String response = "";
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }

                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                return response;

            } catch (MalformedURLException e) {
                Log.d("DEBUG", "CATCH 3", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("DEBUG", "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            }
            // Reached only after an exception, when flag is 0, so onPostExecute shows the
            // no-internet toast instead of parsing.
            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            if (flag == 1) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    // getString throws JSONException when the reply has no "id", which lands in
                    // the catch and only logs.
                    String accountID = jsonObject.getString("id");

                    // toString(4) pretty-prints the reply with four-space indentation for the log.
                    Log.d("DEBUG", jsonObject.toString(4));
                    Log.d("DEBUG", accountID);
                    Toast.makeText(Wallet_AddPaymentCard.this,accountID, Toast.LENGTH_SHORT).show();


                } catch (JSONException e) {
                    Log.d("DEBUG", "CATCH 1", e);
                    e.printStackTrace();
                }
            } else {
                if (flag == 0) {

                    Toast.makeText(Wallet_AddPaymentCard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                }
            }

        }

    }



}

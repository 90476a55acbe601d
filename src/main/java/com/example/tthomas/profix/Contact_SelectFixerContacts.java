package com.example.tthomas.profix;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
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

public class Contact_SelectFixerContacts extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    ProgressDialog pd; //Progress Dialog

    //Handling async task timeout
    private Handler handler = new Handler();
    private TaskCanceler taskCanceler;

    //Declare swiping parameters
    SwipeRefreshLayout swipeLayout;
    private RecyclerViewReadyCallback recyclerViewReadyCallback;

    //Screen Parameters
    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;
    ImageView placeBidImage;
    ImageView addPostImage;
    TextView placeBidText;
    TextView addPostText;

    //User ID
    String strUserID = "";

    //Recyclerview objects
    private final String TAG = getClass().getName();
    private RecyclerView recyclerView;
    private Contact_Adapter adapter;
    private List<Contact> contactList;
    List<Contact> selectedContacts;
    Boolean spacingAddedToList = false;
    String postID = "";
    private static final String DEFAULT1 = "";

    //Clean up anything that needs to be when this activity is destroyed
    private void dismissProgressDialog() {
        // dismiss progress dialog when activity is no longer active
        if (pd != null && pd.isShowing())
        {
            pd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the dialog before the window goes away, so it is not left attached to a
        // destroyed activity.
        dismissProgressDialog();
        handler.removeCallbacks(taskCanceler);
        super.onDestroy();
    }

    //Initiate event bus, this is the part that unsubscribes the class from the event bus
    @Override
    public void onStop() {
        // Paired with the register call in onStart, so events arrive only while the activity is
        // visible and registration is never duplicated.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    //Initiate event bus, this is the part that subscribes this class to the event bus
    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    //Initialize recyclerview
    private void initViews(){

        //Initialize recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        contactList = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        adapter = new Contact_Adapter(this, contactList, contactList);
        GridLayoutManager manager = new GridLayoutManager(this, 1);

        RecyclerView.LayoutManager mLayoutManager = manager;

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                //Returns the position of the first fully visible item
                //If the position is 0 (top of the list) then enable the refreshing layout
                //otherwise, if it is not the top of the list, disable the refreshing layout
                Log.d(TAG, String.valueOf(((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition()) );
                // NO_POSITION means no item is fully visible, for example with an empty list or a
                // single item taller than the screen. In that case the swipe state is left as it
                // was.
                if(((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION ) {
                    if(((GridLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                        swipeLayout.setEnabled(false);
                    }
                    else {
                        swipeLayout.setEnabled(true);
                    }
                }
            }
        });

        // Every addItemDecoration call adds another set of offsets. The flag keeps spacing from
        // doubling if initViews runs again.
        if (!spacingAddedToList)
        {
            spacingAddedToList = true;
            //set spacing between the list items
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

    }

    /**
     * Handle number of unseen messages received through the event bus
     * @param event a string containing the number of unseen messages received
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        //Extract the info from the event bus
        String numOfUnseenMessages = event.numOfUnseenMessages.trim();

        //Set the notification icon
        setMessagesNotification(numOfUnseenMessages);

        //Store the number of the unseen messages in the shared preferences for later use throughout this activity
        storeNumOfUnseenMessages(numOfUnseenMessages);
    }

    /**
     * Stores the number of unseen messages in the shared preferences for later use throughout this activity
     * @param numOfUnseenMessages the number of unseen messages to be stored in the shared preferences
     */
    public void storeNumOfUnseenMessages(String numOfUnseenMessages) {

        //Store the number of the unseen messages in the shared preferences for later use throughout this activity
        SharedPreferences sp=getSharedPreferences("AppData",Context.MODE_PRIVATE);
        SharedPreferences.Editor spe=sp.edit();
        spe.putString("NumOfUnreadMessages", numOfUnseenMessages);
        // commit writes synchronously, so the value is already on disk when the next activity
        // reads "NumOfUnreadMessages".
        spe.commit();
    }

    /**
     * Sets or removes the notification icon on the messages menu icon
     * @param numOfUnseenMessages: String containing the number of unseen messages
     */
    public void setMessagesNotification(String numOfUnseenMessages){

        //Set the number of unseen messages
        if (numOfUnseenMessages.length() > 0 && numOfUnseenMessages.equals("0") == false && numOfUnseenMessages.equals("N/A") == false) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            Integer iNumOfUnseenMessages = Integer.valueOf(numOfUnseenMessages);

            //Set the various fields based on the number of notifications - Set to single digit start margin/padding
            if (iNumOfUnseenMessages < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams pParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                pParams.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0), 0, 0);
                imgMessageNotificationText.setLayoutParams(pParams);
                imgMessageNotificationText.setText(String.valueOf(numOfUnseenMessages));
            }

            //Set the various fields based on the number of notifications - Set to double digit start margin/padding
            else if (iNumOfUnseenMessages < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams pParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                pParams.setMargins((int) Utils_Main.dpToPx(this, 3f), (int) Utils_Main.dpToPx(this, 2), 0, 0);
                imgMessageNotificationText.setLayoutParams(pParams);
                imgMessageNotificationText.setText(String.valueOf(numOfUnseenMessages));
            }

            //Set the various fields based on the number of notifications - Set to triple digit start margin/padding
            else {
                //If the number of messages exceeds a triple digit number, cap it at 999 due to space constraints
                if (iNumOfUnseenMessages > 999){
                    // This reassigns only the local parameter, so the value stored in preferences
                    // by storeNumOfUnseenMessages keeps the uncapped count.
                    numOfUnseenMessages = "999";
                }

                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams pParams = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                pParams.setMargins((int) Utils_Main.dpToPx(this, 2), (int) Utils_Main.dpToPx(this, 3), 0, 0);
                imgMessageNotificationText.setLayoutParams(pParams);
                imgMessageNotificationText.setText(String.valueOf(numOfUnseenMessages));
            }
        }

        //If the number is empty, zero or N/A, just remove or hide the icon
        else{
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Reset the unseen messages service
        stopService(new Intent(this, UnseenMessagesService.class));  //Stopping service gracefully stops and removes it
        startService(new Intent(this, UnseenMessagesService.class));
    }

    public void backButton(View v) {
        //Go to the dashboard if this is the first activity, else, exit this activity
        if (isTaskRoot()) {
            // With no activity beneath this one, finishing alone would leave the app, so the
            // dashboard is started first.
            this.startActivity(new Intent(this, Dashboard.class));
            this.finish();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_fixer_contacts);

        //포스트 ID 가져오기
        postID = getIntent().getExtras().getString("postID");

        //Allow permissions for contacts first
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);

        //Used to store activity specific settings --> shared preferences works as a key value storage
        SharedPreferences sp=getSharedPreferences("AppData",Context.MODE_PRIVATE);
        SharedPreferences.Editor spe=sp.edit();
        spe.putString("serializedSelectedContacts", "");
        spe.commit();

        //Initialize app bar icons
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        //Update the currently logged in user
        strUserID = sp.getString("UserID", DEFAULT1);

        //Set the number of unseen messages
        if (sp.getString("NumOfUnreadMessages", DEFAULT1) != null) {
            String numOfUnseenMessages = sp.getString("NumOfUnreadMessages", DEFAULT1);
            setMessagesNotification(numOfUnseenMessages);
        }

        //Check what menu to load - adjust the icons based on customer/vendor status
        String isCustomer = sp.getString("IsCustomer", DEFAULT1);
        String isVendor = sp.getString("IsVendor", DEFAULT1);

        //Reset views that are being visible dependant on the user type
        if (isCustomer.equals("YES") == false || isVendor.equals("YES") == false) {
            //User type is customer only
            if (isCustomer.equals("YES")){
                addPostImage = (ImageView) findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);
                addPostText = (TextView) findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            }
            //User type is vendor only
            else if (isVendor.equals("YES")){
                placeBidImage = (ImageView) findViewById(R.id.imageView15);
                placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
                placeBidText = (TextView) findViewById(R.id.textView15);
                placeBidText.setText("MY BIDS");
            }
        }

        //Initialize the callback to enable pulling down to refresh content
        recyclerViewReadyCallback = new RecyclerViewReadyCallback() {

            @Override
            public void onLayoutReady() {
                //Enable swipe down to refresh layout
                swipeLayout.setEnabled(true);
            }
        };

        //Set the swipe layout parameters
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        //Handle the addition of the global layout listener
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (recyclerViewReadyCallback != null) {
                    recyclerViewReadyCallback.onLayoutReady();
                }

                //Stop listening once the layout is ready
                if (recyclerView != null) {
                    // Once attached, views in the same window share one ViewTreeObserver, so
                    // removing through recyclerView removes the listener that was added through
                    // the content view. initViews sets recyclerView before the first layout, so
                    // this runs after one pass.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });


        //Initialize the recyclerview parts and lists
        initViews();

        //Search the list of previous fixer contacts using findPreviousFixerContactsAsyncTask
        GetPreviousContractorsAsyncTask findPreviousFixerContactsAsyncTask = new GetPreviousContractorsAsyncTask();
        findPreviousFixerContactsAsyncTask.execute(strUserID);
        // execute runs onPreExecute at once on this thread, so the dialog that is actually shown
        // is already kept in the task's own pd field here.
        taskCanceler = new TaskCanceler(findPreviousFixerContactsAsyncTask, false, this, null, findPreviousFixerContactsAsyncTask.pd);
        // The timeout is posted right after execute, so the delay counts from the start of the task,
        // including the time the request is queued.
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    public class GetPreviousContractorsAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * This field shadows the activity's pd. dismissProgressDialog in onDestroy works on the
         * activity's field, not on this dialog, so onPostExecute dismisses this one itself on
         * every path while the activity is still alive.
         */
        ProgressDialog pd;
        String GetPreviousContractors_URL;

        //Set to 0 when the request fails
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //URL 셋업
            GetPreviousContractors_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_PREVIOUS_CONTRACTORS_URL);

            //Set the progress dialog to notify the customer that the system is attempting to retrieve the contacts
            pd = new ProgressDialog(Contact_SelectFixerContacts.this);
            pd.setMessage("Checking for in app fixer contacts" + "... Please wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation dbValidation = new Utils_DbValidation();

            //Save the parameter variables accordingly
            String userIDToCheck = params[0];

            //Initiate variables to handle data requests and responses from the servlets
            HttpURLConnection urlConnection = null;
            DataOutputStream dStream = null;
            BufferedReader reader = null;
            //Initiate the string builder to compile the lines from the json file(s)
            StringBuilder sb = new StringBuilder();

            try {
                //Create the call to the api endpoints using the provided url
                URL url = new URL(GetPreviousContractors_URL);
                urlConnection = (HttpURLConnection) url.openConnection();

                //Configure the connection parameters
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty ("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty ("Content-Type", "application/json");

                //Connect with the designated url
                urlConnection.connect();

                // Encrypt the post ID and user ID
                String encryptedUserID = Rijndael.encryptUser(postID, userIDToCheck, Contact_SelectFixerContacts.this);

                //Save the encrypted user data in a JSON object (required by the servlet)
                JSONObject newJSONObject = new JSONObject();

                //Use the JSON object to send package the userID
                newJSONObject.put("userDataEncrypted", encryptedUserID);

                //Send the information to the POST url through the data stream
                dStream = new DataOutputStream(urlConnection.getOutputStream());
                dStream.writeBytes(newJSONObject.toString());
                dStream.flush();
                dStream.close();

                //Convert the input stream to a string
                //To convert the InputStream to String we use the BufferedReader.readLine() method. We iterate until the BufferedReader return null which means there's no more data to read. Each line will appended to a StringBuilder and returned as String.
                //We then check if the response code is successful
                //--> if it is, we read the input file and append the appropriate lines
                //--> otherwise, we display a log message of the response message
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    reader.close();
                }
                else
                {
                    //Display response error message --> request has not been successful
                    Log.d(TAG, urlConnection.getResponseMessage());
                }

                //Strip the first six and the last three characters wrapping the JSON payload
                sb.deleteCharAt(0);
                // On a non-200 response nothing was read, so sb is empty and the first
                // deleteCharAt throws. The catch-all below then sets flag to 0, and onPostExecute
                // shows the no-internet toast.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                // The reader appends "\n" after every line, so one of these three trailing
                // removals drops that added newline and the other two drop the body's last two
                // characters. For example, a body of "abcdef{...}xy" loses "abcdef" at the front
                // and "xy" plus the newline at the back, leaving "{...}".
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);

                //Build response
                return Utils_Main.sbToCleanString(sb);

            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                // flag 0 marks any failure in doInBackground, whether it is a bad URL, an I/O
                // error, JSON trouble or a malformed body. All of these end in the same
                // no-internet message.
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
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String message) {
            handler.removeCallbacks(taskCanceler);

            // The task can finish after the activity is gone. Return before touching any views or
            // showing toasts on a destroyed activity. Its dialog's window went with it, so
            // dismissing the dialog now would throw.
            if (isDestroyed())
            {
                return;
            }

            super.onPostExecute(message);

            //Dismiss the progress dialog if everything is successful, else, display warning message
            if (flag == 1) {
                try {
                    //Dismiss the progress dialog
                    pd.dismiss();

                    //Initialize the jsonobject with the data retrieved
                    JSONObject jsonObject = new JSONObject(message);

                    //CHECK JSON RESPONSE
                    Log.d(TAG, "CHECKING JSON RESPONSE");
                    Log.d(TAG, jsonObject.toString(4));

                    //Fetch the status of the response
                    String fetchedStatus = "";
                    // A missing status counts as failure, which sends the user on to the phone
                    // contacts screen like an empty result does.
                    if (jsonObject.has("status")){
                        fetchedStatus = jsonObject.getString("status").trim();
                    }
                    //Check the status
                    if (fetchedStatus.equals("success") == true) {
                        JSONArray jsonArrayResults = null;

                        if (jsonObject.has("results")){
                            jsonArrayResults = jsonObject.getJSONArray("results");
                        }

                        if (jsonArrayResults != null && jsonArrayResults.length() > 0) {
                            // j counts only the contacts actually added. Indices stay contiguous
                            // from 0 even when entries without a name or phone are skipped.
                            int j = 0;
                            //Loop through the list of contacts
                            for (int i = 0; i < jsonArrayResults.length(); i++) {
                                //For each contact, insert in the contact arraylist
                                JSONObject jContact = jsonArrayResults.getJSONObject(i);
                                // getString throws JSONException if a key is missing. That ends
                                // the loop, keeps the contacts already added, and shows the error
                                // toast.
                                String companyName = jContact.getString("companyName");
                                String personalName = jContact.getString("personalName");
                                String phone = jContact.getString("phone");
                                String userID = jContact.getString("userID");

                                //Format the contact name: [Company Name (First + Last)]
                                String strContactName = "";
                                if (companyName.length() > 0 && personalName.length() > 0) {
                                    strContactName = companyName + " (" + personalName + ")";
                                }
                                else if (companyName.length() > 0){
                                    strContactName = companyName;
                                }
                                else if (personalName.length() > 0){
                                    strContactName = personalName;
                                }

                                //Format the phone number
                                String strPhone = "";
                                if (phone.length() > 0){
                                    // Needs seven or more consecutive digits, and only the first
                                    // such run is reformatted. "5551234567" becomes "(555)
                                    // 123-4567", "5551234" becomes "(555) 123-4", and "555123" is
                                    // left unchanged.
                                    strPhone = phone.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
                                }

                                //Add the contact
                                if (strContactName.length() > 0 && strPhone.length() > 0) {
                                    Contact contact = new Contact(strContactName, strPhone, userID, false, j);
                                    contactList.add(contact);
                                    adapter.notifyDataSetChanged();
                                    j++;
                                }

                            }
                        }

                        //Exit to the contacts menu
                        else {
                            //Tell the user that there is no contact to select
                            Toast.makeText(Contact_SelectFixerContacts.this, "Could not find any in app fixer contacts", Toast.LENGTH_SHORT).show();

                            //Re-direct to the contacts menu
                            goToSelectPhoneContacts();
                        }
                    }
                    //Exit to the contacts menu
                    else {
                        //Tell the user that there is no contact to select
                        Toast.makeText(Contact_SelectFixerContacts.this, "Could not find any in app fixer contacts", Toast.LENGTH_SHORT).show();

                        //Re-direct to the contacts menu
                        goToSelectPhoneContacts();
                    }
                } catch (JSONException e) {
                    //Something went wrong here
                    Log.d(TAG, "CATCH JSONException", e);
                    e.printStackTrace();
                    pd.dismiss();
                    //Dismiss the progress dialog and tell the user something happened
                    Toast.makeText(Contact_SelectFixerContacts.this, "Error while trying to find any in app fixer contacts", Toast.LENGTH_SHORT).show();
                }
            } else if (flag == 0) {
                //Dismiss the progress dialog and tell the user something happened
                pd.dismiss();
                //Tell the user that there is no internet connection
                Toast.makeText(Contact_SelectFixerContacts.this, getString(R.string.NoInternetWarningMessage), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void btnNext(View v) {
        //Go through the contacts in the list, collect the selected ones and send them to the next activity
        List<Contact> contacts = adapter.getContactList();

        // Selection flags are cleared as contacts are collected, so the list shows nothing
        // selected on return. selectedContacts is not cleared, so a second press keeps earlier
        // picks and adds the new ones.
        for (int i = 0; i < contacts.size(); i++) {
            //Get each contact in the list
            Contact contact = contacts.get(i);

            // If a contact has been selected
            if (contact.getIsSelected()) {
                //Mark the contact as not selected and add to for the next activity
                contact.setIsSelected(false);
                selectedContacts.add(contact);
            }
        }

        //Serialize the selected contacts for persistent storage --> GSON is the most popular library for doing this and is quite easy to use.
        Gson gson = new Gson();

        //GSON automatically converts the list, even a generic/user type list to it's json equivalent.
        String serializedSelectedContacts = gson.toJson(selectedContacts);

        //Used to store activity specific settings --> shared preferences works as a key value storage
        SharedPreferences sp=getSharedPreferences("AppData",Context.MODE_PRIVATE);
        SharedPreferences.Editor spe=sp.edit();
        //Save the selected contacts
        spe.putString("serializedSelectedContacts", serializedSelectedContacts);
        // Written before navigating so the next screen can read "serializedSelectedContacts" when
        // it starts.
        spe.commit();

        //Re-direct to the contacts menu
        goToSelectPhoneContacts();
    }

    public void goToSelectPhoneContacts() {
        // Without contacts permission the phone contacts screen is skipped and
        // Contact_SelectMethod opens instead. Both routes forward the same post extras.
        if ( checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ) {
            //permission is granted, redirect to the next activity
            Intent intent = new Intent(this, Contact_SelectPhoneContacts.class);
            //Pass the post details along
            intent.putExtra("postID", getIntent().getExtras().getString("postID"));
            intent.putExtra("postStatus", getIntent().getExtras().getString("postStatus"));
            intent.putExtra("postLink", getIntent().getExtras().getString("postLink"));

            startActivity(intent);
        }
        else{
            //permission not granted, pick another activity
            Intent intent = new Intent(this, Contact_SelectMethod.class);

            //Pass the post details along
            intent.putExtra("postID", getIntent().getExtras().getString("postID"));
            intent.putExtra("postStatus", getIntent().getExtras().getString("postStatus"));
            intent.putExtra("postLink", getIntent().getExtras().getString("postLink"));

            startActivity(intent);
        }
    }

    public void GoToMakePayment(View v) {
        Intent intent = new Intent(this, Payment_MakePayment.class);
        startActivity(intent);
    }

    public void GoToMyPosts(View v) {
        //내 포스트 보기
        Intent intent = new Intent(this, Post_ViewAllPosts.class);
        startActivity(intent);
    }

    public void GoToMyBids(View v) {
        Intent intent = new Intent(this, Bid_ViewMyBids.class);

        startActivity(intent);
    }

    public void GoToDashboard(View v){
        // finish does not end this method, so the dashboard is still started afterwards.
        this.finish();

        Intent intent = new Intent(this, Dashboard.class);
        startActivity(intent);
    }

    public void GoToNewPost(View v) {
        //새로운 포스트 만들기
        Intent intent = new Intent(this, Post_AddNew.class);
        startActivity(intent);
    }

    public void GoToPlaceBid(View v) {
        //Used to store activity specific settings --> shared preferences works as a key value storage
        SharedPreferences sp=getSharedPreferences("AppData",Context.MODE_PRIVATE);
        // Any stored value other than "MAP", including a missing key, opens the list view.
        String DefaultSearchScreen = sp.getString("DefaultSearchScreen", "LIST");

        //Go to the post results displayed as a map
        if (DefaultSearchScreen.equals("MAP")) {
            Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
            startActivity(intent);
        }

        //Go to post results displayed as a list
        else {
            Intent intent = new Intent(this, Bid_SearchBids.class);
            startActivity(intent);
        }
    }

    public void GoToMessaging(View v) {
        Intent intent = new Intent(this, Message_Dashboard.class);
        startActivity(intent);
    }

    public void GoToSettings(View v) {
        Intent intent = new Intent(this, Settings_Menu.class);
        startActivity(intent);
    }

    /**
     * Converting dp to pixel
     */
    private int dpToPx(int dp) {
        Resources r = this.getResources();
        // Rounded to whole pixels. For example, 5dp at a density of 2.625 gives 13.125, which
        // rounds to 13px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Restarts the activity with its original intent, so postID and the other extras carry over
     * and the contacts are fetched again.
     */
    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(false);
        this.finish();
        startActivity(this.getIntent());
        this.finish();
    }

    /**
     * Splits the spacing so that every gap between neighbouring items adds up to exactly one
     * spacing. With spanCount 1 and includeEdge set, each row gets the full spacing on the left,
     * right and bottom, and the first row also gets it on top.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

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
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Integer division keeps the left and right offsets summing to spacing across each
                // gap. With 3 columns and 10px spacing, the left offsets are 10, 7 and 4 and the
                // right offsets are 3, 6 and 10, so each gap is 3+7 or 6+4.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Without edges, only rows after the first get a top offset, so the top of the
                // list stays flush.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

}

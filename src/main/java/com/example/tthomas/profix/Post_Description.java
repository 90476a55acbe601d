package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post as its poster sees it, with the bids received. For now it only shows its layout; the
 * bid-acceptance tasks below are used by Company_Display on a detached instance, so they use only
 * the Context they are given.
 */
public class Post_Description extends AppCompatActivity {

    private final String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_description);
    }

    /**
     * Accepts a bid (Bid_Description_Adapter). Comes with the posts screens.
     */
    public static void triggerAcceptBid(String postID, String bidID, String bidderID, String bidderFirebaseID, String bidderName, String posterID, Context context) {
    }

    /**
     * Rejects a bid (Bid_Description_Adapter). Comes with the posts screens.
     */
    public static void triggerRejectBid(String postID, String bidID, String bidderID, String bidderFirebaseID, String bidderName, String posterID, String userID, Context context) {
    }

    /**
     * Get vendor ID of the bidder; on success update customer sharing.
     * execute(bidderID, postID, bidderFirebaseID, bidderName, posterID)
     */
    public class GetVendorIDAsyncTask extends AsyncTask<String, Void, String[]> {

        String GET_VENDOR_ID_URL;
        Context context;
        int flag = 1; //0 = No internet, 1 = Internet OK

        public GetVendorIDAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            GET_VENDOR_ID_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_GET_VENDOR_ID_URL);
        }

        @Override
        protected String[] doInBackground(String... param) {
            try {
                String bidderID = param[0];
                String postID = param[1];
                String bidderFirebaseID = param[2];
                String bidderName = param[3];
                String posterID = param[4];

                URL url = new URL(GET_VENDOR_ID_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data
                String encryptedUserData = Rijndael.encrypt(bidderID);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode ==  HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                return new String[]{Utils_Main.sbToCleanString(response), bidderFirebaseID, bidderName, postID, posterID, bidderID};

            } catch (MalformedURLException e) {
                // "Error Accepting Bid!" is shown in onPostExecute: no toast can be made on this thread.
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
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result[0]);
                    String status = jsonObject.getString("status");

                    if (status.equals("success")) {
                        String vendorID = jsonObject.getString("vendorID");
                        if(vendorID.length() > 0) {
                            //UPDATE CUSTOMER SHARING
                            Post_Description.UpdateCustomerSharingAsyncTask update_customer_task = new Post_Description().new UpdateCustomerSharingAsyncTask(context);
                            update_customer_task.execute(vendorID, result[3], result[1], result[2], result[4], result[5]);
                        }

                    } else if (status.equals("failure")) {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_LONG).show();
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Update Customer Sharing, then go to chat.
     * execute(vendorID, postID, bidderFirebaseID, bidderName, posterID, bidderID)
     */
    public class UpdateCustomerSharingAsyncTask extends AsyncTask<String, Void, String[]> {

        String UPDATE_CUSTOMER_SHARING_URL;
        Context context;
        int flag = 1; //0 = No internet, 1 = Internet OK

        public UpdateCustomerSharingAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //URL TO RUN
            UPDATE_CUSTOMER_SHARING_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_UPDATE_CUSTOMER_SHARING_URL);
        }

        @Override
        protected String[] doInBackground(String... param) {
            try {
                String vendorID = param[0];
                String postID = param[1];
                String bidderFirebaseID = param[2];
                String bidderName = param[3];
                String posterID = param[4];
                String bidderID = param[5];

                URL url = new URL(UPDATE_CUSTOMER_SHARING_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //encrypt user's data
                String userData = posterID + "|" + vendorID + "|1|1|1";
                String encryptedUserData = Rijndael.encrypt(userData);

                //JSON_STRING to api
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encryptedUserData);

                //We start writing the data
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());

                //We now clean up everything
                wr.flush();
                wr.close();

                //Check the connection status
                int statusCode = urlConnection.getResponseCode();
                StringBuilder response = new StringBuilder(); // To store the response

                if (statusCode ==  HttpURLConnection.HTTP_OK) { //Check status here

                    // Proceed to retrieve the data in the server
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")); // gets the data.

                    String line = null;
                    while((line = br.readLine()) != null) { // Reads the data in our lines
                        response.append(line + "\n");
                    }

                    br.close(); // closes the data
                }

                // Strip the wrapper characters around the response
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);

                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);
                response.deleteCharAt(response.length() - 1);

                return new String[]{Utils_Main.sbToCleanString(response), bidderFirebaseID, bidderName, postID, bidderID};

            } catch (MalformedURLException e) {
                // "Error Accepting Bid!" is shown in onPostExecute: no toast can be made on this thread.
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
            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result[0]);
                    String status = jsonObject.getString("status");

                    if (status.equals("success")) {

                        Toast.makeText(context, "Bid Accepted!", Toast.LENGTH_SHORT).show();

                        Intent chatIntent = new Intent(context, Message_Chat_Activity.class);

                        if(Utils_Main.USE_FIREBASE) {
                            chatIntent.putExtra("user_id", result[1]); //BIDDER FIREBASE ID
                            if(result[2].length() > 0) chatIntent.putExtra("user_name", result[2]);
                        } else {
                            chatIntent.putExtra("user_id", result[4]); //BIDDER ID
                            chatIntent.putExtra("user_name", result[1]); //BIDDER FIREBASE ID
                        }

                        chatIntent.putExtra("post_id", result[3]);
                        chatIntent.putExtra("create_all_chats_node","YES");
                        chatIntent.putExtra("back_button_goes_home","YES");
                        context.startActivity(chatIntent);

                    } else if (status.equals("failure")) {
                        Toast.makeText(context, "Failed to Accept Bid!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Failed to Accept Bid!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                Toast.makeText(context, "Error Accepting Bid!", Toast.LENGTH_LONG).show();
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

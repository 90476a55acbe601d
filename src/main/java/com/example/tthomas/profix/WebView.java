/*
 * Shows a web page in an embedded WebView, with a heading; the launching intent supplies both. It
 * watches each page load for a redirect that carries a Stripe authorization code. When the
 * redirect's state parameter matches the one the intent supplied, the code and the stored user ID
 * go to a background task. That task posts them to a server endpoint, and a timeout canceler is
 * scheduled on the shared handler. The task reports its outcome through a flag that onPostExecute
 * reads to pick a toast and whether to open the settings menu. The other public methods are click
 * handlers that route to screens based on the customer and vendor flags in the "AppData"
 * preferences.
 */
package com.example.tthomas.profix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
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

public class WebView extends AppCompatActivity {

    TextView txtHeading;
    private android.webkit.WebView mWebview;
    /**
     * User ID loaded in onCreate from the "AppData" preferences; it becomes the first parameter of
     * the sign-up task, and stays empty if the key was never saved.
     */
    String strUserID = "";
    ProgressBar progressBar;
    ProgressDialog pd;
    private TaskCanceler taskCanceler;
    /**
     * Created on the main thread with the activity, so both the timeout canceler and its delay run
     * on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Expected value of the redirect's state parameter; a redirect whose state differs, or is
     * missing, never starts the sign-up task.
     */
    String stateValue;
    /**
     * Substring that marks the sign-up redirect page; URLs that also contain "stripe.com" are
     * excluded in onPageStarted.
     */
    String stripeRedirectUrlPartial = "bidsite.example/StripeAccountCreated.aspx";
    private final String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Read before the page loads so the user ID is ready when the redirect is seen.
        strUserID = getSharedPreferences("AppData", MODE_PRIVATE).getString("UserID", "");

        Intent i = getIntent();
        String strURLData = i.getStringExtra("URLData");
        String strPageHeading = i.getStringExtra("PageHeading");
        stateValue = i.getStringExtra("StateValue");
        txtHeading = findViewById(R.id.txtWebViewHeading);
        txtHeading.setText(strPageHeading);
        final Activity activity = this;

        mWebview  = findViewById(R.id.WebsiteView);
        mWebview.getSettings().setJavaScriptEnabled(true); // enable javascript
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        mWebview.getSettings().setDomStorageEnabled(true);
        // The client shows and hides the progress bar around each load, and intercepts the sign-up
        // redirect at page start, before the page body is fetched.
        mWebview.setWebViewClient(new WebViewClient() {
            //showing progress on start of loading
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

                if (url.contains(stripeRedirectUrlPartial) && !url.contains("stripe.com")) {
                    //Extract the Stripe Authorization Code

                    String strStripeAuthCodeJustAfterCodeString = "code=";
                    // Worked example: ".../StripeAccountCreated.aspx?code=abc&state=xyz" splits
                    // into the prefix and "abc&state=xyz"; with no "code=" there is one element
                    // and nothing happens.
                    String[] strCodeArray1 = url.split(strStripeAuthCodeJustAfterCodeString);

                    String strStripeAuthCode = "";

                    if (strCodeArray1.length > 1) {
                        String strStripeStateJustAfterPriorsString = "&state=";
                        // Continuing the example, "abc&state=xyz" splits into "abc" and "xyz"; the
                        // code is everything before "&state=" and the state is everything after
                        // it.
                        String[] strCodeArray2 = strCodeArray1[1].split(strStripeStateJustAfterPriorsString);

                        if (strCodeArray2.length > 1) {

                            // An exact match is needed, so a state followed by further parameters,
                            // such as "xyz&foo=1", fails and no request is sent.
                            if (strCodeArray2[1].equals(stateValue)) {
                                //we've got the correct authCode
                                strStripeAuthCode = strCodeArray2[0];

                                //This is the continuation of the create express account process!
                                //Post this Stripe authorization code to our endpoint
                                StripeFinishExpressSignUpAsyncTask mAsyncTaskFinishExpressSignUp = new StripeFinishExpressSignUpAsyncTask(WebView.this);
                                taskCanceler = new TaskCanceler(mAsyncTaskFinishExpressSignUp, false, WebView.this, null, pd);
                                // The canceler is scheduled before execute so the timeout counts
                                // from the start of the request; the delay comes from Utils_Main
                                // in milliseconds.
                                handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                                // Argument order matters: doInBackground reads the user ID from
                                // params[0] and the authorization code from params[1].
                                mAsyncTaskFinishExpressSignUp.execute(strUserID, strStripeAuthCode);
                            }
                        }
                    }
                }

            }

            //hiding progress bar on contents loaded
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Runs script in the loaded page that passes its current address to the object
                // registered under the name "android".
                view.loadUrl("javascript:window.android.onUrlChange(window.location.href);");
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
            }
        });

        // Registered before loadUrl so the "android" name already exists when the first page
        // finishes and the injected script calls it.
        mWebview.addJavascriptInterface(new MyJavaScriptInterface(), "android");
        mWebview.loadUrl(strURLData);
    }

    public void GoToDashboard(View view) {
        Intent intent = new Intent(this, Dashboard.class);
        startActivity(intent);
        finish();
    }

    /**
     * Customer users, with or without the vendor flag, go to Post_AddNew, and vendor-only users go
     * to Bid_ViewMyBids. The flags must equal "YES" exactly; if neither does, no branch runs and
     * this screen stays open.
     */
    public void GoToNewPost(View view) {
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", MODE_PRIVATE);
        String strCustomer = sharedpreferences.getString("IsCustomer", "");
        String strVendor = sharedpreferences.getString("IsVendor", "");

        if (strCustomer.equals("YES") && strVendor.equals("YES")) {
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        }
        else if (strCustomer.equals("YES")) {
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        }
        else if (strVendor.equals("YES")) {
            Intent intent = new Intent(this, Bid_ViewMyBids.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Any user with the vendor flag goes to the map or list bid search, depending on
     * DefaultSearchScreen; customer-only users go to Post_ViewAllPosts. Only the exact value "MAP"
     * picks the map, and a missing key falls back to "LIST".
     */
    public void GoToPlaceBid(View view) {
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", MODE_PRIVATE);
        String strCustomer = sharedpreferences.getString("IsCustomer", "");
        String strVendor = sharedpreferences.getString("IsVendor", "");

        if (strCustomer.equals("YES") && strVendor.equals("YES")) {

            String strDefaultSearchScreen = sharedpreferences.getString("DefaultSearchScreen", "LIST");
            if (strDefaultSearchScreen.equals("MAP")) {
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
                finish();
            }
        }
        else if (strCustomer.equals("YES")) {
            Intent intent = new Intent(this, Post_ViewAllPosts.class);
            startActivity(intent);
            finish();
        }
        else if (strVendor.equals("YES")) {
            String strDefaultSearchScreen = sharedpreferences.getString("DefaultSearchScreen", "LIST");
            if (strDefaultSearchScreen.equals("MAP")) {
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
                finish();
            }
        }
    }

    public void GoToMessaging(View view) {
        Intent intent = new Intent(this, Message_Dashboard.class);
        startActivity(intent);
        finish();
    }

    public void GoToSettings(View view) {
        // finish only marks this activity to close when the current call returns, so the settings
        // screen still starts.
        finish();

        Intent i = new Intent(this, Settings_Menu.class);
        startActivity(i);
    }

    public void backButton(View view) {
        // When this is the task's root there is no screen beneath it to return to, so the
        // dashboard is opened first to keep the user in the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    public class StripeFinishExpressSignUpAsyncTask extends AsyncTask<String, Void, String[]> {

        Context context;
        /**
         * Outcome code read by onPostExecute: 1 means a body was returned, 2 means a non-200
         * response, and 0 means an exception occurred.
         */
        int flag = 1;
        String STRIPE_FINISH_EXPRESS_SIGN_UP_URL;

        public StripeFinishExpressSignUpAsyncTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread by joining the site base URL resource with the endpoint path
            // resource.
            STRIPE_FINISH_EXPRESS_SIGN_UP_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_STRIPE_FINISH_EXPRESS_SIGN_UP_URL);
        }

        @Override
        protected String[] doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            try {

                String strUserID = params[0];
                String strStripeAuthCode = params[1];

                URL url;

                url = new URL(STRIPE_FINISH_EXPRESS_SIGN_UP_URL);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // The connection is opened before the body is written; the output stream obtained
                // next carries the JSON.
                urlConnection.connect();

                // The authorization code, user ID and activity go to Rijndael.encryptUser, and the
                // string it returns is the only field in the posted JSON.
                String encryptedUserData = Rijndael.encryptUser(strStripeAuthCode, strUserID, WebView.this);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", encryptedUserData);

                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder();
                int HttpResult = urlConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    try {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            // readLine strips line endings, so each line is re-terminated with
                            // "\n"; the last of the characters trimmed below is therefore that
                            // newline.
                            sb.append(line + "\n");
                        }
                    } finally {
                        br.close();
                    }
                } else {
                    // A non-200 status returns without reading a body, so onPostExecute receives
                    // null and reports failure from the flag alone.
                    flag = 2;
                    return null;
                }

                // drop the six leading and three trailing characters around the response body
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                return new String[]{Utils_Main.sbToCleanString(sb)};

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
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Reached only after a caught exception, which has set flag to 0, so a null result
            // never reaches the flag 1 branch.
            return null;
        }

        protected void onPostExecute(String[] strJsonResults) {
            super.onPostExecute(strJsonResults);

            if (flag == 1) {

                try {

                    // Safe to index here because flag stays 1 only on the path that returned a
                    // one-element array.
                    JSONObject jo1 = new JSONObject(strJsonResults[0]);

                    String strStatus = "";

                    if (jo1.has("status")) {
                        strStatus = jo1.getString("status").trim();
                    }

                    // Any status other than exactly "success" after trimming, including a missing
                    // status key, takes the failure branch.
                    if (strStatus.equals("success")) {

                        String strStripeAccessToken = "";
                        String strStripeRefreshToken = "";
                        String strStripeUserID = "";
                        String strFullResponse = "";

                        if (jo1.has("accessToken")) {
                            strStripeAccessToken = jo1.getString("accessToken").trim();
                        }

                        if (jo1.has("refreshToken")) {
                            strStripeRefreshToken = jo1.getString("refreshToken").trim();
                        }

                        if (jo1.has("stripeUserId")) {
                            strStripeUserID = jo1.getString("stripeUserId").trim();
                        }

                        if (jo1.has("fullResponse")) {
                            strFullResponse = jo1.getString("fullResponse").trim();
                        }

                        Toast.makeText(WebView.this, "Account Created!", Toast.LENGTH_LONG).show();

                        // Both outcomes open the settings menu after 3000 ms without finishing
                        // this activity, so it stays beneath the new screen.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                Intent i = new Intent(WebView.this, Settings_Menu.class);
                                startActivity(i);
                            }
                        }, 3000);
                    }
                    else {
                        Toast.makeText(WebView.this, "Failed to create account!", Toast.LENGTH_LONG).show();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                Intent i = new Intent(WebView.this, Settings_Menu.class);
                                startActivity(i);
                            }
                        }, 3000);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON shows the failure toast but schedules no
                    // navigation.
                    Toast.makeText(WebView.this, "Failed to create account!", Toast.LENGTH_LONG).show();
                }
            }
            else if (flag == 0) {
                // Flag 0 covers every caught exception, including a malformed URL or a too-short
                // body, not only a lost connection.
                Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_LONG).show();
            }
            else if (flag == 2) {
                Toast.makeText(WebView.this, "Failed to create account!", Toast.LENGTH_LONG).show();
            }
        }
    }
}

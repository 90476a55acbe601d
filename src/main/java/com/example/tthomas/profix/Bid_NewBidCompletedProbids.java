/*
 * Fetches and shows the contact details of a post. onCreate reads the optional contact, url and
 * post_id extras, starts GetContactAsyncTask, and schedules a TaskCanceler to run after
 * Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS. The task posts the encrypted post id as JSON,
 * trims the response body and parses status and contact on the UI thread. On success it strips
 * HTML from the contact text and extracts email addresses and phone numbers into the Email, Phone
 * and emails fields. The click handlers emailPoster, callPoster and viewExternalPost read those
 * fields and choose between an intent and a toast.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Bid_NewBidCompletedProbids extends AppCompatActivity {

    /**
     * Starts as the "contact" extra and is replaced by the server's contact when that is
     * non-empty; onPostExecute then rewrites it in place with the HTML stripped.
     */
    String ContactText = "";
    TextView txtContactText;
    /**
     * Email and Phone stay empty until the task finds one, and the click handlers test their
     * length to decide between launching an intent and showing a toast.
     */
    String Email = "";
    String Phone = "";
    String Url = "";
    String postID = "";
    Button btnEmailPoster;
    Button btnCallPoster;
    Button btnViewPost;
    /**
     * Null until a successful response carries contact text; emailPoster reads it only after Email
     * is non-empty, and Email is set only in the same step that fills this list.
     */
    List<String> emails;
    ProgressDialog pd;
    private TaskCanceler taskCanceler;
    private final String TAG = this.getClass().getName();
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_new_completed_probids);

        txtContactText = (TextView) findViewById(R.id.txtContactText);
        btnEmailPoster = (Button) findViewById(R.id.btnEmailPoster);
        btnCallPoster = (Button) findViewById(R.id.btnCallPoster);
        btnViewPost = (Button) findViewById(R.id.btnViewPost);

        // Each extra is optional, and a missing key keeps the empty-string default, so an empty
        // postID is still sent to the server.
        if (getIntent().hasExtra("contact")) {
            ContactText = getIntent().getExtras().getString("contact");
        }

        if (getIntent().hasExtra("url")) {
            Url = getIntent().getExtras().getString("url");
        }

        if (getIntent().hasExtra("post_id")) {
            postID = getIntent().getExtras().getString("post_id");
        }

        //Start the Async task
        GetContactAsyncTask lt = new GetContactAsyncTask();
        // The argument is not read; doInBackground encrypts the postID field instead of
        // AsyncTaskParams.
        lt.execute(postID);
        // execute runs onPreExecute first, so the task's dialog exists when the canceler gets it.
        taskCanceler = new TaskCanceler(lt, false, Bid_NewBidCompletedProbids.this, null, lt.pd);
        // The timeout runnable is posted right after execute, so its delay counts from when the
        // task starts.
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    /**
     * Opens this package's WebView activity with Url even when Url is empty; onPostExecute shows
     * this button only when Url is non-empty.
     */
    public void viewExternalPost(View v) {
        Intent home = new Intent(this, WebView.class);
        home.putExtra("URLData", Url);
        home.putExtra("PageHeading", "External Post");
        startActivity(home);
    }

    /**
     * The subject comes from the optional "title" extra and defaults to empty; the chooser title
     * is empty.
     */
    public void emailPoster(View v) {
        if (Email.length() > 0) {
            String EmailSubject = "";
            if (getIntent().hasExtra("title")) {
                EmailSubject = getIntent().getExtras().getString("title");
            }
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");

            // When the contact text holds several addresses, all of them go in the recipient list;
            // otherwise only the first found address, Email, is used.
            if (emails.size() > 1) {
                email.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[0]));
            }
            else {
                email.putExtra(Intent.EXTRA_EMAIL, new String[] {Email});
            }
            email.putExtra(Intent.EXTRA_SUBJECT, EmailSubject);
            startActivity(Intent.createChooser(email, ""));
        }
        else {
            Toast.makeText(this, "No Email!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, for example "tel:" plus the first
     * number found, without placing the call.
     */
    public void callPoster(View v) {
        if (Phone.length() > 0) {
            Intent call = new Intent(Intent.ACTION_DIAL);
            call.setData(Uri.parse("tel:" + Phone));
            startActivity(call);
        }
        else {
            Toast.makeText(this, "No Phone!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * API 24 and later pass FROM_HTML_MODE_LEGACY; older versions use the one-argument form. In
     * both cases toString drops the markup, so "<b>Call</b> me" becomes "Call me".
     */
    public String stripHtml(String html) {
        String HTMLStrippedString = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            HTMLStrippedString = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            HTMLStrippedString = Html.fromHtml(html).toString();
        }

        return HTMLStrippedString;
    }

    public class GetContactAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Set in onPreExecute on the UI thread before doInBackground reads it.
         */
        String GetContact_URL;
        ProgressDialog pd;
        /**
         * Stays 1 only if doInBackground finishes without an exception; every catch sets it to 0,
         * and onPostExecute branches on it.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GetContact_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_CONTACT_URL);
            pd = new ProgressDialog(Bid_NewBidCompletedProbids.this);
            pd.setMessage("Loading contact info... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... AsyncTaskParams) {

            try {
                URL url = new URL(GetContact_URL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                con.setRequestProperty("Content-Type", "application/json");
                con.connect();

                //Create JSONObject here
                String encryptedPostID = Rijndael.encrypt(postID);
                // The request body is the single object {"userDataEncrypted":
                // <Rijndael.encrypt(postID)>}.
                JSONObject wrapper = new JSONObject();
                wrapper.put("userDataEncrypted", encryptedPostID);

                // writeBytes writes only the low byte of each char, which keeps ASCII JSON intact.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(wrapper.toString());
                wr.flush();
                wr.close();

                StringBuilder sb = new StringBuilder();
                // The body is read only on HTTP 200. Any other status logs the message and leaves
                // the builder empty.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(con.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, con.getResponseMessage());
                }

                //Clean up the data that comes in
                sb.deleteCharAt(0);
                // Six leading and three trailing characters are removed. Each read line gets a
                // "\n" appended, so the last trailing delete removes that newline. A one-line body
                // of 20 characters becomes 21 and then 12. If fewer than nine characters are
                // present, as on a non-200 reply, deleteCharAt throws and the last catch sets flag
                // to 0.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                Log.d(TAG, sb.toString());
                Log.d(TAG, Utils_Main.sbToCleanString(sb));
                // The cleaned string becomes the result argument of onPostExecute.
                return Utils_Main.sbToCleanBasicString(sb);
            }
            catch(MalformedURLException ex) {
                Log.d(TAG, "CATCH 1", ex);
                flag = 0;
                ex.printStackTrace();
            }
            catch(IOException ex) {
                Log.d(TAG, "CATCH 2", ex);
                flag = 0;
                ex.printStackTrace();
            }
            catch(JSONException ex) {
                Log.d(TAG, "CATCH 3", ex);
                flag = 0;
                ex.printStackTrace();
            }
            catch(Exception ex) {
                Log.d(TAG, "CATCH 4", ex);
                flag = 0;
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // flag 1 parses the result; flag 0 dismisses the dialog and shows the no-internet
            // toast.
            if(flag == 1) {
                try {
                    String status = "";
                    String Contact = "";
                    String Address = "";
                    // Missing keys leave the empty defaults, so a reply without "status" falls
                    // into the final else branch.
                    JSONObject jsonData = new JSONObject(result);
                    if(jsonData.has("status"))
                        status = jsonData.getString("status");
                    if(jsonData.has("contact"))
                        Contact = jsonData.getString("contact");
                    if(jsonData.has("address"))
                        Address = jsonData.getString("address");
                    if(status.equals("success")) {
                        // An empty server contact keeps the text passed in the extra.
                        if(Contact.length() > 0) {
                            ContactText = Contact;
                        }
                        //Did the user have a contact?
                        if (ContactText != null && ContactText.length() > 0) {

                            Log.d(TAG, "CONTACT");
                            Log.d(TAG, ContactText);
                            // Turns the literal text u003c and u003e, the Unicode codes for < and
                            // > left without their backslash, back into brackets so stripHtml can
                            // parse the tags; the patterns have no regex metacharacters.
                            ContactText = ContactText.replaceAll("u003c", "<");
                            ContactText = ContactText.replaceAll("u003e", ">");
                            ContactText = stripHtml(ContactText);
                            String finalText = ContactText;
                            // The URL is added only to the displayed text; emails and phones are
                            // scanned from ContactText, so nothing in the URL is matched.
                            if (Url.length() > 0) {
                                finalText = finalText + "\n\n" + Url;
                            }

                            emails = Utils_PreventBannedText.getEmails(ContactText);
                            List<String> phones = Utils_PreventBannedText.getPhones(ContactText);

                            // The first match becomes the address or number the buttons use, and
                            // each button is hidden when nothing is found.
                            if (emails.size() > 0) {
                                Log.d(TAG, "EMAIL");
                                Email = emails.get(0);
                                btnEmailPoster.setVisibility(View.VISIBLE);
                            }
                            else {
                                btnEmailPoster.setVisibility(View.GONE);
                            }

                            if (phones.size() > 0) {
                                Log.d(TAG, "PHONE");
                                Phone = phones.get(0);
                                btnCallPoster.setVisibility(View.VISIBLE);
                            }
                            else {
                                btnCallPoster.setVisibility(View.GONE);
                            }

                            txtContactText.setText(finalText);
                        }
                        // The view-post button depends only on Url, whether or not any contact
                        // text was found.
                        if (Url != null && Url.length() > 0) {
                            Log.d(TAG, Url);
                            btnViewPost.setVisibility(View.VISIBLE);
                        } else {
                            btnViewPost.setVisibility(View.GONE);
                        }
                        pd.dismiss();
                    }
                    else if(status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Bid_NewBidCompletedProbids.this, "Could not get contact info", Toast.LENGTH_SHORT).show();
                        if (Url != null && Url.length() > 0) {
                            Log.d(TAG, Url);
                            btnViewPost.setVisibility(View.VISIBLE);
                        } else {
                            btnViewPost.setVisibility(View.GONE);
                        }
                    }
                    else {
                        pd.dismiss();
                        Toast.makeText(Bid_NewBidCompletedProbids.this, "Could not get contact info", Toast.LENGTH_SHORT).show();
                        if (Url != null && Url.length() > 0) {
                            Log.d(TAG, Url);
                            btnViewPost.setVisibility(View.VISIBLE);
                        } else {
                            btnViewPost.setVisibility(View.GONE);
                        }
                    }
                } catch(JSONException e) {
                    // A result that is not valid JSON lands here; the dialog is dismissed and the
                    // same failure toast is shown.
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(Bid_NewBidCompletedProbids.this, "Could not get contact info", Toast.LENGTH_SHORT).show();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(Bid_NewBidCompletedProbids.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

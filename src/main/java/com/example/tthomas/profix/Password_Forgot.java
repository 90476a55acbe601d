/*
 * Screen where a user asks for a password reset by email. btnResetPassword, run from a tap or from
 * the resetOnload extra at creation, starts RestPasswordEmailAsyncTask and posts a TaskCanceler
 * that runs after Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS. The task posts the encrypted email
 * to the reset URL; on a "success" status it opens Password_ForgotCode with the typed email, while
 * other statuses and errors show a toast and leave the user here. Pressing back clears the stored
 * sign-in values, signs out of Firebase and returns to SignIn_Screen.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Password_Forgot extends AppCompatActivity {

    private FirebaseAuth mAuth;

    private final String TAG = this.getClass().getName();

    EditText txtEmail;

    /**
     * Comes from the "emailAddress" extra and only prefills the field; the reset sends whatever
     * the field holds.
     */
    String emailAddress;
    ProgressDialog pd;
    String pwd, encryptedPwd;

    //FOR ASYNC TASK TIME OUT ------------------------------------------------------------------------------------------
    private Handler handler = new Handler();
    /**
     * Created for each reset request and posted to handler with a delay.
     */
    private TaskCanceler taskCanceler;//ASYNC_TIMEOUT_AFTER_X_MILISECONDS
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Each stored sign-in value is overwritten with an empty string; commit writes
        // synchronously, so this finishes before sign-out and navigation.
        SharedPreferences appData = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = appData.edit();
        editor.putString("UserID", ""); // Storing string
        editor.putString("UserEmail", ""); // Storing string
        editor.putString("UserPassword", ""); // Storing string
        editor.putString("RandomKey", ""); // Storing string
        editor.putString("AppKey", ""); // Storing string
        editor.commit(); // commit changes

        FirebaseAuth.getInstance().signOut();
        Intent i = new Intent(this, SignIn_Screen.class);
        startActivity(i);
        finish(); //Kills the current activity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forgot);

        mAuth = FirebaseAuth.getInstance();

        txtEmail = (EditText) findViewById(R.id.txtEmail);

        Intent intent = getIntent();

        if (intent.hasExtra("emailAddress")) {

            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);

            emailAddress = extras.getString("emailAddress");

            // Prefills only values longer than two characters.
            if (emailAddress != null && emailAddress.length() > 2) {
                txtEmail.setText(emailAddress);
            }
        }

        // Checked after the prefill, so an automatic reset uses the email that came in the intent.
        if (intent.hasExtra("resetOnload")) {

            if (getIntent().getExtras().getBoolean("resetOnload")) {

                // txtEmail fills the View argument, which btnResetPassword does not read.
                btnResetPassword(txtEmail);

            }

        }
    } //END protected void onCreate(Bundle savedInstanceState) {

    public void btnResetPassword(View view) {

        // Only an empty field is refused; spaces or an invalid address still start a request.
        if (!txtEmail.getText().toString().equals("")) {

            RestPasswordEmailAsyncTask restPasswordEmailAsyncTask = new RestPasswordEmailAsyncTask();

            restPasswordEmailAsyncTask.execute(txtEmail.getText().toString());

            // USE TASK CANCELER WITH A TIME OUT
            taskCanceler = new TaskCanceler(restPasswordEmailAsyncTask, false, this, null, restPasswordEmailAsyncTask.pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

        } else {

            Toast.makeText(this, R.string.ForgotPasswordFillPasswordWarning, Toast.LENGTH_SHORT).show();
        }

    } //END public void btnResetPassword (View view) {

    public class RestPasswordEmailAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Stays 1 unless doInBackground catches an exception; onPostExecute picks its branch from
         * this value.
         */
        int flag = 1;
        String ForgotPassword_URL;

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String SITE_URL = getString(R.string.NEW_SITE_URL);
            String PASSWORD_FORGOT_URL = getString(R.string.NEW_PASSWORD_FORGOT_URL);
            ForgotPassword_URL = SITE_URL + PASSWORD_FORGOT_URL;

            pd = new ProgressDialog(Password_Forgot.this);
            pd.setMessage(getString(R.string.ForgotPasswordAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            Utils_DbValidation utils_DbValidation = new Utils_DbValidation();

            String emailAddressToSend = params[0];

            // The address is passed through cleanString before it is encrypted and sent.
            emailAddressToSend = utils_DbValidation.cleanString(emailAddressToSend, true);

            HttpURLConnection urlConnection = null;
            try {

                URL url = new URL(ForgotPassword_URL);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces the earlier value, so the header actually sent is
                // "application/json".
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                String strEncrypted = Rijndael.encrypt(emailAddressToSend);

                Log.d(TAG, emailAddressToSend);
                Log.d(TAG, strEncrypted);

                JSONObject jsonParam = new JSONObject();
                // The request body is a JSON object with one key holding the encrypted email.
                jsonParam.put("userDataEncrypted", strEncrypted);

                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder();
                int HttpResult = urlConnection.getResponseCode();

                Log.d(TAG, "TEST1234567890");
                Log.d(TAG, String.valueOf(HttpResult));

                if (HttpResult == HttpURLConnection.HTTP_OK) {

		Log.d(TAG, "HTTP_OK");	

                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    String line = null;
                    try {
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } finally {
                        // The reader is closed even if a read throws.
                        br.close();
                    }

			Log.d(TAG, sb.toString());

                    Log.d(TAG, "TEST123456789");
                    // Backslashes are removed only in the logged copy; sb itself is unchanged.
                    Log.d(TAG, sb.toString().replaceAll("\\\\", ""));

                } else {
                    // On a non-200 reply sb stays empty, so the first deleteCharAt below throws,
                    // the last catch sets flag 0, and the user sees the no-internet message.
                    Log.d(TAG, urlConnection.getResponseMessage());
                }// END if (HttpResult == HttpURLConnection.HTTP_OK) {

                // strip the wrapper characters around the JSON response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // Six leading and three trailing characters are cut, including the newline added
                // to the last line, before Utils_Main.sbToCleanString finishes the cleanup.
                String cleanSb = Utils_Main.sbToCleanString(sb);

                Log.d(TAG, cleanSb);

                return cleanSb;

            }//TRY
            catch (MalformedURLException e) {
                // Every catch sets flag 0 and falls through to return null.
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
            }// END catch (Exception e) {
            finally {
                // Runs on both the return inside try and the fall-through after a catch.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }// END doInBackground(String... params)

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (flag == 1) {
                try {
                    // result is not null here, since flag stays 1 only when the try block returned
                    // a string.
                    JSONObject jsonObj = new JSONObject(result);
                    Log.d(TAG, jsonObj.toString(4));

                    // A reply without "status" throws here and ends in the catch below with the
                    // generic failure toast.
                    String resStatus = jsonObj.getString("status");

                    if (resStatus.equals("success")) { // go to ForgotPasswordCode

                        Intent i = new Intent(Password_Forgot.this, Password_ForgotCode.class);
                        // Passes the email currently in the field, not the one from the incoming
                        // intent.
                        i.putExtra("emailAddress", txtEmail.getText().toString());
                        startActivity(i);

                        // The screen is finished before the dialog is dismissed; both happen only
                        // on success.
                        finish();

                        pd.dismiss();

                    } else if (resStatus.equals("failure")) {

                        pd.dismiss();

                        Toast.makeText(Password_Forgot.this, "Error: Failed to Find Email Address", Toast.LENGTH_SHORT).show();

                    } else if (resStatus.equals("bademail")) {

                        pd.dismiss();
                        Toast.makeText(Password_Forgot.this, "This Email Address is Not Associated With A Registered User", Toast.LENGTH_SHORT).show();

                    } else {
                        pd.dismiss();
                        Toast.makeText(Password_Forgot.this, "Error: Failed to Find Email Address", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 4", e);
                    pd.dismiss();
                    Toast.makeText(Password_Forgot.this, "Error: Failed to Find Email Address", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            } else if (flag == 0) {

                // Reached for every caught exception in doInBackground, including a non-200 reply,
                // not just a lost connection.
                pd.dismiss();
                Toast.makeText(Password_Forgot.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }

        }//endonPostExecute(String result)


    } //END class RestPasswordEmailAsyncTask extends AsyncTask<String, Void, String> {


}

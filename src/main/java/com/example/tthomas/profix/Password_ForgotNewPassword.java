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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Password_ForgotNewPassword extends AppCompatActivity {

    private final String TAG = this.getClass().getName();

    public static final String DEFAULT = "";

    EditText txtPassword, txtPassword2;

    ProgressDialog pd;//spinner

    String emailAddress;
    String code;

    // AsyncTask Timer Variables
    private TaskCanceler taskCanceler;
    private Handler handler = new Handler();
    // End

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forgot_new_password);

        // Password Change EditText
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtPassword2 = (EditText) findViewById(R.id.txtPassword2);

        // Get Intent Info from Screen that Started this Activity
        Intent intentExtras = getIntent();
        if (intentExtras.hasExtra("emailAddress")) {
            // Grab Extra Info from Intent
            emailAddress = intentExtras.getExtras().getString("emailAddress");
        }
        if (intentExtras.hasExtra("code")) {
            // Grab Extra Info from Intent
            code = intentExtras.getExtras().getString("code");
        }

    }

    // Check the entered passwords and send the new password with the reset code to the server
    public void btnChangePassword(View view){

        if (!txtPassword.getText().toString().equals("")) {

            if (txtPassword2.getText().toString().length() <= 63 && txtPassword.getText().toString().length() <= 63) {

                if (txtPassword2.getText().toString().equals(txtPassword.getText().toString())){

                    // Reset Password Using Asynchronous Task
                    ChangePasswordAsyncTask changePasswordAsyncTask = new ChangePasswordAsyncTask();
                    changePasswordAsyncTask.execute(emailAddress, txtPassword.getText().toString(), txtPassword2.getText().toString(), code);
                    taskCanceler = new TaskCanceler(changePasswordAsyncTask, false, this, null, changePasswordAsyncTask.pd);
                    handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());

                }
                else {
                    Toast.makeText(this, "Passwords don't match!", Toast.LENGTH_SHORT).show();
                }

            }
            else {
                Toast.makeText(this, "Password is too long!", Toast.LENGTH_SHORT).show();
            }

        }
        else {
            Toast.makeText(this, "Please enter a password!", Toast.LENGTH_SHORT).show();
        }

    }

    // ChangePasswordAsyncTask - Change User's Password Using Email Address and Reset Code
    public class ChangePasswordAsyncTask extends AsyncTask<String, Void, String> {

        String ForgotPassword_URL;
        int flag = 1;//boolean flag

        ProgressDialog pd;//to diaplay actibity going on on screen

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ForgotPassword_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_PASSWORD_FORGOT_NEW_PASSWORD_URL);

            //Display's a Progress Wheel (The thing that spins and shows the apps running)
            pd = new ProgressDialog(Password_ForgotNewPassword.this);
            pd.setMessage(getString(R.string.ForgotPasswordAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            //sanatize inputs
            Utils_DbValidation clean_utils_dbValidation = new Utils_DbValidation();
            String sanitizedEmailAddress = clean_utils_dbValidation.cleanString(params[0], true);
            String sanitizedPassword = clean_utils_dbValidation.cleanString(params[1], true);
            String sanitizedPassword2 = clean_utils_dbValidation.cleanString(params[2], true);
            String sanitizedCode = clean_utils_dbValidation.cleanString(params[3], true);

            //Connection Variable
            HttpURLConnection urlConnection = null;

            try {

                URL url = new URL(ForgotPassword_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //Text to Encrypt
                String dataToEncrypt = sanitizedEmailAddress + "|" + sanitizedPassword + "|" + sanitizedCode;

                //Encrypt user data with rijndael encryption
                String userDataEncrypted = Rijndael.encrypt(dataToEncrypt);

                //Pass encrypted data to JSON obj
                JSONObject jsonEmail = new JSONObject();
                jsonEmail.put("userDataEncrypted", userDataEncrypted);

                /* Send the email, new password and code to the server */
                DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
                writer.writeBytes(jsonEmail.toString());
                writer.flush();
                writer.close();

                //For Logging #REMOVE
                StringBuilder result = new StringBuilder();
                int conn_result = urlConnection.getResponseCode();
                Log.d(TAG, "TEST1234567890");
                Log.d(TAG, String.valueOf(conn_result));

                //If a response happens from the server and it is a HTTP_OK read the response
                if (conn_result == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "HTTP_OK");
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        //save the responses from the server in here
                        result.append(line + "\n");
                    }
                    br.close();

                    //FOR LOGGING #REMOVE
                    Log.d(TAG, result.toString());
                    Log.d(TAG, "TEST123456789");
                    Log.d(TAG, result.toString().replaceAll("\\\\", ""));
                }
                //else not HTTP_OK and log the response message from the server
                else {
                    //log the error
                    Log.d(TAG, urlConnection.getResponseMessage());
                    return null;
                }

                //Strip the wrapper characters from the front and back of the string returned
                result.deleteCharAt(0);result.deleteCharAt(0);result.deleteCharAt(0);result.deleteCharAt(0);result.deleteCharAt(0);result.deleteCharAt(0);
                result.deleteCharAt(result.length()-1);result.deleteCharAt(result.length()-1);result.deleteCharAt(result.length()-1);
                Log.d(TAG, Utils_Main.sbToCleanString(result));
                return Utils_Main.sbToCleanString(result);

            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;//set boolean flag to false
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;//set boolean flag to false
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d(TAG, "CATCH 3", e);
                flag = 0;//set boolean flag to false
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "CATCH 4", e);
                flag = 0;//set boolean flag to false
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            handler.removeCallbacks(taskCanceler);

            if(flag == 1) {//the boolean flag is true

                try {

                    // Read the status returned by the server
                    JSONObject jObj = new JSONObject(result);
                    String status = jObj.getString("status");

                    if (status.equals("success")) {

                        // Update User Password in Shared Preferences
                        SharedPreferences prf = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prf.edit();

                        // Check if user has facebook account linked. If so, update password for facebook authentication
                        if (prf.getString("LinkedFacebookAuthEmail", DEFAULT).equals(emailAddress)) {
                            editor.putString("LinkedFacebookAuthPassword", txtPassword.getText().toString());
                        }
                        // Check if user has google account linked. If so, update password for google authentication
                        if (prf.getString("LinkedGoogleAuthEmail", DEFAULT).equals(emailAddress)) {
                            editor.putString("LinkedGoogleAuthPassword", txtPassword.getText().toString());
                        }
                        // Check if user has fingerprint account linked. If so, update password for fingerprint authentication
                        if (prf.getString("LinkedFingerprintAuthEmail", DEFAULT).equals(emailAddress)) {
                            editor.putString("LinkedFingerprintAuthPassword", txtPassword.getText().toString());
                        }

                        // Update the user's password
                        editor.putString("UserPassword", txtPassword.getText().toString());
                        // Commit shared preferences changes
                        editor.commit();

                        Toast.makeText(Password_ForgotNewPassword.this, "Password Changed!", Toast.LENGTH_SHORT).show();

                        // Start Sign In Screen with the email address
                        Intent intent = new Intent(Password_ForgotNewPassword.this, SignIn_Screen.class);
                        intent.putExtra("emailAddress", emailAddress);
                        startActivity(intent);
                        finish();
                        pd.dismiss();

                    }
                    else if (status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Password_ForgotNewPassword.this, "Error: Failed to Reset Password", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        pd.dismiss();
                        Toast.makeText(Password_ForgotNewPassword.this, "Error: Failed to Reset Password", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(Password_ForgotNewPassword.this, "Error: Failed to Reset Password", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "CATCH 4", e);
                    e.printStackTrace();
                    pd.dismiss();
                } catch (Exception e) {
                    Toast.makeText(Password_ForgotNewPassword.this, "Error: Failed to Reset Password", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "CATCH 5", e);
                    e.printStackTrace();
                    pd.dismiss();
                }

            }
            else if(flag == 0){
                //Dismiss the Prograss Wheel
                pd.dismiss();
                Toast.makeText(Password_ForgotNewPassword.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }

    }

}

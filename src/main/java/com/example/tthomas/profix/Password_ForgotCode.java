package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class Password_ForgotCode extends AppCompatActivity {

    private final String TAG = this.getClass().getName();

    EditText txtResetCode;

    ProgressDialog pd;//spinner

    String emailAddress;

    // AsyncTask Timer Variables
    private TaskCanceler taskCanceler;
    private Handler handler = new Handler();
    // End

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forgot_code);

        // Resest Code EditText
        txtResetCode = (EditText) findViewById(R.id.txtResetCode);

        // Get Intent Info from Screen that Started this Activity
        Intent intentExtras = getIntent();
        if (intentExtras.hasExtra("emailAddress")) {
            // Grab Extra Info from Intent
            emailAddress = intentExtras.getExtras().getString("emailAddress");
        }
    }

    // btnResendCode - Resend the Reset Code to the users email
    public void btnResendCode(View view){

        // Resend Reset Password Code to User using Asynchronous Task
        RestPasswordEmailAsyncTask restPasswordEmailAsyncTask = new RestPasswordEmailAsyncTask();
        restPasswordEmailAsyncTask.execute(emailAddress);
        taskCanceler = new TaskCanceler(restPasswordEmailAsyncTask, false, this, null, restPasswordEmailAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());

    }

    // Send the the Entered Code to the PasswordForgot controller and confirm that it matches the one in the database
    public void btnEnterCode(View view){

        if (!txtResetCode.getText().toString().equals("")) {

            // Check Code using Asynchronous Task
            EnterCodeAsyncTask enterCodeAsyncTask = new EnterCodeAsyncTask();
            enterCodeAsyncTask.execute(txtResetCode.getText().toString(), emailAddress);
            taskCanceler = new TaskCanceler(enterCodeAsyncTask, false, this, null, enterCodeAsyncTask.pd);
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());

        }
        else {
            Toast.makeText(this, "Enter a code!", Toast.LENGTH_SHORT).show();
        }

    }

    // RestPasswordEmailAsyncTask - Asks the API to resend the password reset email to a user
    public class RestPasswordEmailAsyncTask extends AsyncTask<String, Void, String> {

        String ForgotPassword_URL;
        int flag = 1;//boolean flag

        ProgressDialog pd;//to diaplay actibity going on on screen

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ForgotPassword_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_PASSWORD_FORGOT_URL);

            //Display's a Progress Wheel (The thing that spins and shows the apps running)
            pd = new ProgressDialog(Password_ForgotCode.this);
            pd.setMessage(getString(R.string.ForgotPasswordAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... args) {

            //sanitie user email
            Utils_DbValidation clean_utils_dbValidation = new Utils_DbValidation();
            String UserLogin = clean_utils_dbValidation.cleanString(args[0], true);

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

                //Encrypt user data with rijndael encryption
                String userDataEncrypted = Rijndael.encrypt(UserLogin);

                //Pass Email to JSON obj
                JSONObject jsonEmail = new JSONObject();
                jsonEmail.put("userDataEncrypted", userDataEncrypted);

                /* Send the User Login to Resend Password Rest Email */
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
                    try {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            //save the responses from the server in here
                            result.append(line + "\n");
                        }
                    } finally {
                        br.close();
                    }

                    //FOR LOGGING #REMOVE
                    Log.d(TAG, result.toString());
                    Log.d(TAG, "TEST123456789");
                    Log.d(TAG, result.toString().replaceAll("\\\\", ""));
                }
                //else not HTTP_OK and log the response message from the server
                else {
                    //log the error
                    Log.d(TAG, urlConnection.getResponseMessage());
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

            if(flag == 1) {//the boolean flag is true

                try {

                    // Read the status returned by the server
                    JSONObject jObj = new JSONObject(result);
                    String status = jObj.getString("status");

                    if (status.equals("success")) {
                        Toast.makeText(Password_ForgotCode.this, "Email was resent to: " + emailAddress, Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                    else {
                        Toast.makeText(Password_ForgotCode.this, "Error: Resend failed", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 4", e);
                    e.printStackTrace();
                    pd.dismiss();
                }

            }
            else if(flag == 0){
                //Dismiss the Prograss Wheel
                pd.dismiss();
                Toast.makeText(Password_ForgotCode.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }

    }

    // EnterCodeAsyncTask - Check the Password Reset Code
    public class EnterCodeAsyncTask extends AsyncTask<String, Void, String> {

        String ForgotPassword_URL;
        int flag = 1;//boolean flag

        ProgressDialog pd;//to diaplay actibity going on on screen

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ForgotPassword_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_PASSWORD_FORGOT_CODE_URL);

            //Display's a Progress Wheel (The thing that spins and shows the apps running)
            pd = new ProgressDialog(Password_ForgotCode.this);
            pd.setMessage(getString(R.string.ForgotPasswordAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            //sanatize inputs
            Utils_DbValidation clean_utils_dbValidation = new Utils_DbValidation();
            String sanitizedCode = clean_utils_dbValidation.cleanString(params[0], true);
            String sanitizedEmail = clean_utils_dbValidation.cleanString(params[1], true);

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
                String dataToEncrypt = sanitizedEmail + "|" + sanitizedCode;

                //Encrypt user data with rijndael encryption
                String userDataEncrypted = Rijndael.encrypt(dataToEncrypt);

                //Pass encrypted data to JSON obj
                JSONObject jsonEmail = new JSONObject();
                jsonEmail.put("userDataEncrypted", userDataEncrypted);

                /* Send the email and code to be checked */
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
                    try {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            //save the responses from the server in here
                            result.append(line + "\n");
                        }
                    } finally {
                        br.close();
                    }

                    //FOR LOGGING #REMOVE
                    Log.d(TAG, result.toString());
                    Log.d(TAG, "TEST123456789");
                    Log.d(TAG, result.toString().replaceAll("\\\\", ""));
                }
                //else not HTTP_OK and log the response message from the server
                else {
                    //log the error
                    Log.d(TAG, urlConnection.getResponseMessage());
                }

                //Strip the wrapper characters from the front and back of the string returned
                result.deleteCharAt(0);result.deleteCharAt(0);result.deleteCharAt(0);result.deleteCharAt(0);result.deleteCharAt(0);result.deleteCharAt(0);
                result.deleteCharAt(result.length()-1);result.deleteCharAt(result.length()-1);result.deleteCharAt(result.length()-1);
                Log.d(TAG, Utils_Main.sbToCleanString(result));
                return Utils_Main.sbToCleanString(result);

            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH MalformedURLException", e);
                flag = 0;//set boolean flag to false
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH IOException", e);
                flag = 0;//set boolean flag to false
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d(TAG, "CATCH JSONException", e);
                flag = 0;//set boolean flag to false
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "CATCH Exception", e);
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

            if(flag == 1) {//the boolean flag is true

                try {

                    // Read the status returned by the server
                    JSONObject jObj = new JSONObject(result);
                    String status = jObj.getString("status");

                    if (status.equals("success")) {

                        // Start Forgot Password New Password Screen
                        Intent intent = new Intent(Password_ForgotCode.this, Password_ForgotNewPassword.class);
                        intent.putExtra("emailAddress", emailAddress);
                        intent.putExtra("code", txtResetCode.getText().toString());
                        startActivity(intent);
                        finish();
                        pd.dismiss();

                    }
                    else if (status.equals("bad_guess")) {
                        pd.dismiss();
                        Toast.makeText(Password_ForgotCode.this, "Invalid Code", Toast.LENGTH_SHORT).show();
                    }
                    else if (status.equals("wait_five_seconds")) {
                        pd.dismiss();
                        Toast.makeText(Password_ForgotCode.this, "Please Wait 5 Seconds", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        pd.dismiss();
                        Toast.makeText(Password_ForgotCode.this, "This Code is No Longer Valid", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "CATCH JSONException 2", e);
                    pd.dismiss();
                    Toast.makeText(Password_ForgotCode.this, "Error: Code Invalid", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
            else if(flag == 0){//the boolean flag is false------ERROR
                //Dismiss the Prograss Wheel
                pd.dismiss();
                Toast.makeText(Password_ForgotCode.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }

    }

}

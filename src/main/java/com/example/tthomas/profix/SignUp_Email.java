/*
 * Collects an email address for sign-up, checks it on the device, then asks the server whether it
 * is in use before passing it on to the phone-number step. A Next tap runs btnNextAction, which
 * starts EmailValidationAsyncTask. Depending on the status the server returns, that task offers a
 * password reset, reports an error, or asks Firebase Authentication for existing sign-in providers
 * and then starts SuggestUsernameAsyncTask. That second task gets a username from the server and
 * opens SignUp_PhoneNumber with the email, the username and the three extras this activity
 * received. Both tasks read txtEmail again after their request finishes, so the values sent on are
 * whatever the field holds at that moment.
 */
package com.example.tthomas.profix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.ProviderQueryResult;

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

public class SignUp_Email extends AppCompatActivity {

    /**
     * getClass().getName() gives the fully qualified class name, and both inner tasks log under
     * this outer value.
     */
    private final String TAG = this.getClass().getName();
    Button btnNext;
    EditText txtEmail;
    /**
     * Each starts as "" and is replaced in onCreate only if the launching intent carries an extra
     * of the same name. All three are forwarded unchanged to SignUp_PhoneNumber.
     */
    String LinkedAuthEmail = "", authMethod = "", customerOrVendor = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_email);

        btnNext = (Button) findViewById(R.id.btnNext);
        txtEmail = (EditText) findViewById(R.id.txtEmail);

        // hasExtra is checked first so an absent key keeps the "" default, instead of the null
        // that Bundle.getString returns for a missing key.
        if (getIntent().hasExtra("LinkedAuthEmail")){
            LinkedAuthEmail = Objects.requireNonNull(getIntent().getExtras()).getString("LinkedAuthEmail");
        }
        if (getIntent().hasExtra("authMethod")){
            authMethod = Objects.requireNonNull(getIntent().getExtras()).getString("authMethod");
        }
        if (getIntent().hasExtra("customerOrVendor")){
            customerOrVendor = Objects.requireNonNull(getIntent().getExtras()).getString("customerOrVendor");
        }
    }

    /**
     * Takes a View so it can serve as a layout onClick handler. finish() closes this screen and
     * returns to the activity beneath it.
     */
    public void backButton(View view){ finish(); }

    public void btnNextAction(View view){
        String email = txtEmail.getText().toString();
        if (email.trim().length() == 0){
            Toast.makeText(SignUp_Email.this, "Please Enter an Email Address", Toast.LENGTH_SHORT).show();
            return;
        } else if (txtEmail.getText().toString().length() < 6) {
            Toast x = Toast.makeText(this, getString(R.string.SignUpEmailAddressTooShort), Toast.LENGTH_SHORT);
            x.show();
            return;
        } else {
            boolean isEmailValid = isValidEmail(email);
            if (isEmailValid){
                new EmailValidationAsyncTask().execute(email);
            } else {
                Toast.makeText(SignUp_Email.this, "This email address is invalid", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Null or empty input is rejected before matching. Otherwise the whole sequence must fit
     * Patterns.EMAIL_ADDRESS, because matches() needs a full match rather than a substring.
     */
    public static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Second network step, started only from the Firebase callback in EmailValidationAsyncTask,
     * with the email's local part. flag stays 1 only when doInBackground returns from inside its
     * try block. Any caught exception sets it to 0, and onPostExecute then shows the no-internet
     * toast instead of parsing.
     */
    public class SuggestUsernameAsyncTask extends AsyncTask<String, Void, String> {

        int flag = 1;
        String SuggestUsername_URL;
        ProgressDialog pd;
        protected void onPreExecute() {
            super.onPreExecute();
            // The URL is built here on the UI thread from two string resources, before
            // doInBackground reads it on the worker thread.
            SuggestUsername_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SUGGEST_USERNAME_URL);
            pd = new ProgressDialog(SignUp_Email.this);
            pd.setMessage("Suggesting Username... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so a back press cannot close the spinner while the request runs. It
            // is closed in onPostExecute.
            pd.setCancelable(false);
            pd.show();
        }

        protected String doInBackground(String... args) {

            // args[0] is the text before the first "@" of the address. It goes through cleanString
            // before encryption.
            String user_email = (new Utils_DbValidation()).cleanString(args[0], true);

            StringBuilder sb = new StringBuilder();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(SuggestUsername_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // This call replaces the value set on the line above, so the header actually sent
                // is "application/json" without the charset.
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                // Only the encrypted value goes into the request body, as the single field
                // userDataEncrypted of a JSON object.
                String encryptedData = Rijndael.encrypt(user_email);
                Log.d(TAG, user_email);
                Log.d(TAG, encryptedData);

                JSONObject mainJsonObject = new JSONObject();
                mainJsonObject.put("userDataEncrypted", encryptedData);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(mainJsonObject.toString());
                wr.flush();
                wr.close();

                // getResponseCode waits for the server's reply. The body is read only for 200, so
                // any other code leaves sb empty.
                int HttpResult =conn.getResponseCode();

                Log.d(TAG, "TEST1234567890");
                Log.d(TAG, String.valueOf(HttpResult));

                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    Log.d(TAG, "HTTP_OK");
                    BufferedReader br = null;
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                    try {
                        String line;
                        while ((line = br.readLine()) != null)
                        {
                            sb.append(line + "\n");
                        }
                    } finally {
                        br.close();
                    }

                    Log.d(TAG, sb.toString());
                    Log.d(TAG, "TEST123456789");

                    Log.d(TAG, sb.toString().replaceAll("\\\\", ""));
                } else
                {
                    Log.d(TAG, conn.getResponseMessage());
                }

                // strip the wrapping characters around the JSON payload
                sb.deleteCharAt(0);
                // Six characters come off the front and three off the end. Because readLine drops
                // line breaks and the loop appends "\n" after every line, the first end deletion
                // removes that added newline. So a 20-character one-line body becomes 21
                // characters and ends up as 11. With fewer than nine characters, as after a
                // non-200 reply, deleteCharAt throws StringIndexOutOfBoundsException, and the
                // catch-all below turns that into flag 0.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                Log.d(TAG, Utils_Main.sbToCleanString(sb));
                // The value returned here becomes onPostExecute's result. Every catch below falls
                // through to return null with flag 0.
                return Utils_Main.sbToCleanString(sb);
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH MalformedURLException", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH IOException", e);
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d(TAG, "CATCH JSONException", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "CATCH Exception", e);
                flag = 0;
                e.printStackTrace();
            } finally {
                // conn is still null when new URL fails before openConnection. Otherwise the
                // connection is released whether or not the request succeeded.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (flag == 1){
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String STATUS = jsonObject.getString("status");

                    String username = "";
                    if (STATUS.equals("available")){
                        String email = txtEmail.getText().toString();
                        username = email.split("@")[0];
                    } else if (STATUS.equals("unavailable")){
                        username = jsonObject.getString("suggestion");
                    }

                    Intent intent = new Intent(SignUp_Email.this, SignUp_PhoneNumber.class);
                    //send this data to next activity
                    intent.putExtra("LinkedAuthEmail", LinkedAuthEmail);
                    intent.putExtra("authMethod", authMethod);
                    intent.putExtra("customerOrVendor", customerOrVendor);
                    intent.putExtra("email", txtEmail.getText().toString());
                    intent.putExtra("username", username);
                    // This activity is not finished here, so backing out of SignUp_PhoneNumber
                    // returns to this screen.
                    startActivity(intent);

                    // Stop progressdialog
                    pd.dismiss();
                } catch (JSONException e) {
                    // Reached when the body is not JSON or has no "status" key, since getString
                    // throws for a missing key.
                    Log.d(TAG, "CATCH JSONException 2", e);
                    pd.dismiss();
                    Toast.makeText(SignUp_Email.this,  "Error: Failed to Suggest Username", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0){
                // Stop progressdialog
                pd.dismiss();
                Toast.makeText(SignUp_Email.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First network step, started by btnNextAction with the full address. On the email_unused path
     * its dialog stays up through the Firebase lookup and is dismissed inside that callback rather
     * than in onPostExecute.
     */
    public class EmailValidationAsyncTask extends AsyncTask<String, Void, String> {

        int flag = 1;
        String EmailValidation_URL;
        ProgressDialog pd;
        protected void onPreExecute() {
            super.onPreExecute();
            EmailValidation_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_EMAIL_VALIDATION_URL);
            pd = new ProgressDialog(SignUp_Email.this);
            pd.setMessage("Checking Email Address... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        protected String doInBackground(String... args) {

            // cleanString is applied to the whole address, not only the local part as in the
            // username request.
            String user_email = (new Utils_DbValidation()).cleanString(args[0], true);

            StringBuilder sb = new StringBuilder();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(EmailValidation_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                String encryptedData = Rijndael.encrypt(user_email);
                Log.d(TAG, user_email);
                Log.d(TAG, encryptedData);

                JSONObject mainJsonObject = new JSONObject();
                mainJsonObject.put("userDataEncrypted", encryptedData);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(mainJsonObject.toString());
                wr.flush();
                wr.close();

                int HttpResult =conn.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    Log.d(TAG, "HTTP_OK");
                    BufferedReader br = null;
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                    try {
                        String line;
                        while ((line = br.readLine()) != null)
                        {
                            sb.append(line + "\n");
                        }
                    } finally {
                        br.close();
                    }
                } else
                {
                    // On a non-200 reply only the message is logged. sb stays empty, so the
                    // trimming below throws and the request ends in the catch-all with flag 0.
                    Log.d(TAG, conn.getResponseMessage());
                }

                // strip the wrapping characters around the JSON payload
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                Log.d(TAG, Utils_Main.sbToCleanString(sb));
                return Utils_Main.sbToCleanString(sb);
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH MalformedURLException", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH IOException", e);
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d(TAG, "CATCH JSONException", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "CATCH Exception", e);
                flag = 0;
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "email_unused" continues to the Firebase check, "email_exists" offers a password
            // reset, and any other status is reported as an invalid address.
            if (flag == 1){
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String STATUS = jsonObject.getString("status");

                    if (STATUS.equals("email_unused")){
                        String email = txtEmail.getText().toString();
                        String userSuggest = email.split("@")[0];

                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        // make sure no Firebase account already uses this email
                        auth.fetchProvidersForEmail(email).addOnCompleteListener(new OnCompleteListener<ProviderQueryResult>() {
                            @Override
                            public void onComplete(Task<ProviderQueryResult> task) {
                                // check is true when Firebase lists at least one sign-in provider
                                // for the address. This callback runs after onPostExecute has
                                // returned, so the try blocks around it do not cover code inside
                                // it.
                                boolean check = !task.getResult().getProviders().isEmpty();
                                if(!check){
                                    // execute runs the next task's onPreExecute at once, showing
                                    // its spinner just before this task's dialog is dismissed
                                    // below, so one spinner stays visible throughout.
                                    new SuggestUsernameAsyncTask().execute(userSuggest);
                                } else {
                                    Toast.makeText(SignUp_Email.this, "This Email Address is In Use", Toast.LENGTH_SHORT).show();
                                }
                                pd.dismiss();
                            }
                        });
                    } else if (STATUS.equals("email_exists")){
                        // Stop progressdialog
                        pd.dismiss();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SignUp_Email.this);
                        dialog.setMessage("This email address is in use. Do you want to reset the password?");
                        // Cancel only closes the dialog, leaving the user on this screen to edit
                        // the address.
                        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        // Reset opens Password_Forgot with the current address and resetOnload set
                        // to true. This activity stays underneath it.
                        dialog.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(SignUp_Email.this, Password_Forgot.class);
                                intent.putExtra("emailAddress", txtEmail.getText().toString());
                                intent.putExtra("resetOnload", true);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    } else {
                        // Stop progressdialog
                        pd.dismiss();
                        Toast.makeText(SignUp_Email.this, "This Email Address Is Not Valid", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH JSONException 2", e);
                    pd.dismiss();
                    Toast.makeText(SignUp_Email.this, "Error: Invalid Email", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH JSONException 3", e);
                    pd.dismiss();
                    Toast.makeText(SignUp_Email.this, "Invalid Email", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0){
                // Stop progressdialog
                pd.dismiss();
                // flag 0 means doInBackground caught an exception, whatever its cause.
                Toast.makeText(SignUp_Email.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

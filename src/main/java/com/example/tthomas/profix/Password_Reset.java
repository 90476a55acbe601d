/*
 * Lets a signed-in user change their password from three text fields. After local checks, an inner
 * AsyncTask posts the encrypted old and new passwords to a server endpoint, then mirrors the
 * change in Firebase Auth and in the "AppData" shared preferences. btnResetClick validates the
 * input, starts the task and posts a TaskCanceler on a Handler as a timeout; the task's flag field
 * carries the outcome from doInBackground to onPostExecute. On server success the Firebase user is
 * reauthenticated and updated with the Rijndael.encrypt forms of the passwords, and only then does
 * updateSharedPasswords write the plain new password locally. The Go… and back methods are click
 * handlers that move to other screens based on stored role flags.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Password_Reset extends AppCompatActivity {

    EditText txtOldPassword, txtNewPassword, txtNewRePassword;
    /**
     * These are shared with the inner task: strEmail is read on each click, and onPostExecute
     * overwrites strOldPassword and strNewPassword with their Rijndael.encrypt forms before the
     * Firebase calls.
     */
    String strOldPassword, strNewPassword, strEmail;
    /**
     * Read once in onCreate, then passed to the task as its first parameter and on to
     * Rijndael.encryptUser.
     */
    String userID;
    /**
     * Fallback for every preference lookup in this class, so a missing key yields this string
     * instead of null and the equals calls on the results need no null checks.
     */
    public static final String DEFAULT = "N/A";
    private FirebaseAuth mAuth;
    private final String TAG = this.getClass().getName();
    /**
     * Created while the activity is constructed on the main thread, so the posted TaskCanceler
     * also runs on the main thread.
     */
    private Handler handler = new Handler();
    private TaskCanceler taskCanceler;
    /**
     * Created in the task's onPreExecute and dismissed in code on every end path of onPostExecute
     * and its Firebase callbacks.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        mAuth = FirebaseAuth.getInstance();
        txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        txtNewRePassword = (EditText) findViewById(R.id.txtNewRePassword);
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        userID = sharedPreferences.getString("UserID", DEFAULT);
    }

    public void btnResetClick(View view) throws Exception {

        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // The email is re-read on every click because onPostExecute later needs it to build the
        // Firebase credential.
        strEmail = sharedPreferences.getString("UserEmail", DEFAULT);
        strOldPassword = txtOldPassword.getText().toString();
        strNewPassword = txtNewPassword.getText().toString();
        String strReNewPassword = txtNewRePassword.getText().toString();


        // Checks run in order: old and new fields non-empty, new equals re-entered, new differs
        // from old, new at most 63 characters. Only the first failing check shows a toast, and
        // nothing is sent. The re-entered field needs no emptiness check of its own, since it must
        // equal a non-empty new password.
        if (!strOldPassword.equals("") && !strNewPassword.equals("")) {
            if (strNewPassword.equals(strReNewPassword)) {
                if (strNewPassword.equals(strOldPassword)) {
                    Toast.makeText(this, "Old Password and New Password can't be the same!", Toast.LENGTH_SHORT).show();
                } else {
                    strOldPassword = txtOldPassword.getText().toString();
                    strNewPassword = txtNewPassword.getText().toString();
                    // A length of 63 passes and 64 is rejected.
                    if (strNewPassword.length() > 63) {
                        Toast.makeText(this, "Password is too long!", Toast.LENGTH_SHORT).show();
                    } else {
                        PswdResetAsyncTask PswdResetAsyncTask = new PswdResetAsyncTask();
                        // The arguments arrive in doInBackground as strings[0], strings[1] and
                        // strings[2] in this order.
                        PswdResetAsyncTask.execute(userID, strOldPassword, strNewPassword);
                        // Built after execute because execute runs onPreExecute synchronously on
                        // this thread, so pd already refers to the dialog just shown when it is
                        // handed to TaskCanceler.
                        taskCanceler = new TaskCanceler(PswdResetAsyncTask, false, Password_Reset.this, null, pd);
                        // Schedules the canceler to run once the Utils_Main timeout, in
                        // milliseconds, has elapsed.
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                    }
                }
            } else {
                Toast.makeText(this, "The New Password and Re-Entered Password does not match...", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Please fill in the values!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each navigation handler finishes this screen so it does not stay on the back stack.
     */
    public void GoToDashboard(View view) {
        Intent intent = new Intent(this, Dashboard.class);
        startActivity(intent);
        finish();
    }

    /**
     * Routes by IsCustomer and IsVendor, which count only when exactly "YES". A customer, whether
     * or not also a vendor, goes to Post_AddNew; a vendor-only user goes to Bid_ViewMyBids. With
     * neither flag set nothing happens and this screen stays open.
     */
    public void GoToNewPost(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String IsCustomer = sharedPreferences.getString("IsCustomer", DEFAULT);
        String IsVendor = sharedPreferences.getString("IsVendor", DEFAULT);

        if (IsCustomer.equals("YES") && IsVendor.equals("YES")) {
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        } else if (IsCustomer.equals("YES")) {
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        } else if (IsVendor.equals("YES")) {
            Intent intent = new Intent(this, Bid_ViewMyBids.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * A vendor, including one who is also a customer, goes to a bid search screen; a customer-only
     * user goes to Post_ViewAllPosts. With neither flag set nothing happens.
     */
    public void GoToPlaceBid(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String IsCustomer = sharedPreferences.getString("IsCustomer", DEFAULT);
        String IsVendor = sharedPreferences.getString("IsVendor", DEFAULT);

        if (IsCustomer.equals("YES") && IsVendor.equals("YES")) {
            SharedPreferences prefs = this.getSharedPreferences("AppData", MODE_PRIVATE);
            String strDefaultSearchScreen = prefs.getString("DefaultSearchScreen", "LIST");
            // Only the exact value "MAP" picks the map view; a missing key defaults to "LIST", and
            // any other value also opens the list.
            if (strDefaultSearchScreen.equals("MAP")) {
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
            }
            finish();
        } else if (IsCustomer.equals("YES")) {
            Intent intent = new Intent(this, Post_ViewAllPosts.class);
            startActivity(intent);
            finish();
        } else if (IsVendor.equals("YES")) {
            SharedPreferences prefs = this.getSharedPreferences("AppData", MODE_PRIVATE);
            String strDefaultSearchScreen = prefs.getString("DefaultSearchScreen", "LIST");
            if (strDefaultSearchScreen.equals("MAP")) {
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
        // finish only marks the activity to close, so the method continues and the Settings_Menu
        // intent is still started.
        finish();
        Intent intent = new Intent(this, Settings_Menu.class);
        startActivity(intent);
    }

    public void backButton(View view){
        // When this activity is the root of its task, closing it alone would leave the app, so
        // Dashboard is started first.
        if (this.isTaskRoot() == true) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            this.finish();
        } else {
            finish();
        }
    }

    /**
     * The URL and progress dialog are prepared on the main thread, the HTTP POST runs in the
     * background, and the parsed response drives the Firebase and preference updates. One instance
     * is created per click, so flag starts at 1 each time.
     */
    public class PswdResetAsyncTask extends AsyncTask<String, Void, String> {
        String ResetPassword_URL;
        /**
         * Outcome code read by onPostExecute: 1 means a body was read and trimmed, 2 means a
         * non-200 HTTP status, and 0 means an exception was thrown during the request.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String main_SITE_URL = getString(R.string.NEW_SITE_URL);
            String changingPassword_PHP_URL = getString(R.string.NEW_PASSWORD_RESET_URL);
            // The endpoint is the base site URL resource followed directly by the reset path
            // resource.
            ResetPassword_URL = main_SITE_URL + changingPassword_PHP_URL;
            pd = new ProgressDialog(Password_Reset.this);
            pd.setMessage(getString(R.string.PasswordResetChanginPasswordAsyncTaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so Back cannot dismiss it; only code closes it.
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected String doInBackground(String... strings) {

            Utils_DbValidation Utils_DbValidation = new Utils_DbValidation();
            String userID = Utils_DbValidation.cleanString(strings[0], true);
            String password = Utils_DbValidation.cleanString(strings[1], true);
            String newPassword = Utils_DbValidation.cleanString(strings[2], true);
            HttpURLConnection httpcon = null;
            try {
                URL url = new URL(ResetPassword_URL);
                httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setRequestMethod("POST");
                httpcon.setDoInput(true);
                httpcon.setDoOutput(true);
                httpcon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpcon.setRequestProperty("Content-Type", "application/json");

                httpcon.connect();
                // The old and new passwords are joined with a "|" separator and passed with userID
                // to Rijndael.encryptUser. Only the result is sent, as the single JSON field
                // userDataEncrypted.
                String encryptedPassword = Rijndael.encryptUser(password + "|" + newPassword, userID, Password_Reset.this);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encryptedPassword);

                DataOutputStream os = new DataOutputStream(httpcon.getOutputStream());
                String out = jsonObject.toString();
                os.writeBytes(out);
                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder();
                // Any status other than 200 sets flag 2 and returns null without reading the body;
                // the finally block still disconnects.
                if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "HTTP_OK");
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Each line gets a newline appended, so the collected body always ends
                        // with one extra newline.
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, httpcon.getResponseMessage());
                    flag = 2;
                    return null;
                }

                // Strip the wrapper characters around the JSON response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                // The first of these three deletions removes the newline appended after the last
                // line, and the other two remove the last two characters of the server's text. A
                // body shorter than nine characters makes deleteCharAt throw
                // StringIndexOutOfBoundsException, which the generic catch turns into flag 0.
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                Log.d(TAG, Utils_Main.sbToCleanString(sb));
                // The cleaned string is what onPostExecute parses as a JSON object.
                return Utils_Main.sbToCleanString(sb);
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
                // Runs on every path, including the early return for a non-200 status.
                if (httpcon != null) {
                    httpcon.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // With flag 1 the result is never null, because every path that returns null first
            // sets flag to 0 or 2.
            if (flag == 1) {
                try {
                    // Text that is not a JSON object throws JSONException here; the catch
                    // dismisses the dialog without a toast and the screen stays open.
                    final JSONObject jsonObject = new JSONObject(result);

                    // An absent key leaves its value empty, which leads to the generic error
                    // branch below.
                    String status = "";
                    String reason = "";
                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }
                    if (jsonObject.has("reason")) {
                        reason = jsonObject.getString("reason");
                    }

                    // Server success alone is not enough: the stored email must also be non-blank
                    // to build the Firebase credential.
                    if(status.equals("success") && strEmail.trim().length() > 0) {
                        // The Firebase account is authenticated with the Rijndael.encrypt form of
                        // a password, not the typed text, so the old and new values are both
                        // encrypted before use. The old value is read again from its field, while
                        // the new one comes from the value stored at click time.
                        strOldPassword = Rijndael.encrypt(txtOldPassword.getText().toString());
                        strNewPassword = Rijndael.encrypt(strNewPassword);
                        final FirebaseUser user = mAuth.getCurrentUser();
                        AuthCredential credential = EmailAuthProvider
                                .getCredential(strEmail, String.valueOf(strOldPassword).trim());


                        // Prompt the user to re-provide their sign-in credentials
                        user.reauthenticate(credential)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // Reauthentication must succeed before updatePassword,
                                        // because Firebase requires a recent sign-in for a
                                        // password change. A failed reauthentication ends with a
                                        // generic error toast and closes the screen.
                                        if (task.isSuccessful()) {
                                            // updatePassword receives the encrypted new password,
                                            // which matches how the old one was used for
                                            // reauthentication.
                                            user.updatePassword(strNewPassword)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                // strNewPassword holds the encrypted value here; store the plain one locally
                                                                try {

                                                                    strNewPassword = txtNewPassword.getText().toString();

                                                                    // Local preferences change only after both the
                                                                    // server and Firebase accept the new password, so a
                                                                    // failure at either step leaves the stored password
                                                                    // untouched.
                                                                    updateSharedPasswords(strNewPassword);

                                                                    // The confirmation text comes from the server's
                                                                    // Message key. If that key is missing, JSONException
                                                                    // skips the toast, but the dialog is still dismissed
                                                                    // and the screen closed, with the preferences
                                                                    // already written.
                                                                    Toast.makeText(Password_Reset.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                                                                    pd.dismiss();
                                                                    finish();
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                    pd.dismiss();
                                                                    finish();
                                                                }
                                                            } else {
                                                                Log.d("Forgot Password", "Error - Password Not Updated in Firebase");
                                                                Toast.makeText(Password_Reset.this, "Error changing password", Toast.LENGTH_SHORT).show();
                                                                pd.dismiss();
                                                                finish();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            Log.d("Password Forgot", "E", task.getException());
                                            Log.d("Password Forgot", "Error - Firebase Auth Failed");
                                            Toast.makeText(Password_Reset.this, "Error changing password", Toast.LENGTH_SHORT).show();
                                            pd.dismiss();
                                            finish();
                                        }
                                    }
                                });
                    } else {
                        // Both failure branches here keep the screen open so the user can retry,
                        // unlike the Firebase failure paths, which call finish.
                        if (reason.equals("old")){
                            pd.dismiss();
                            Toast.makeText(Password_Reset.this, "Old password is incorrect", Toast.LENGTH_SHORT).show();
                        } else {
                            pd.dismiss();
                            Toast.makeText(Password_Reset.this, "Error changing password", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                // Any exception during the request is reported with the no-internet message,
                // whatever its actual cause.
                pd.dismiss();
                Toast.makeText(Password_Reset.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            } else if (flag == 2) {
                // Reached when the server answered with a non-200 status.
                pd.dismiss();
                Toast.makeText(Password_Reset.this, "Error changing password", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the new plain-text password to UserPassword and to each linked sign-in slot (Google,
     * Facebook, fingerprint) whose stored email equals UserEmail. For example, if only
     * LinkedGoogleAuthEmail matches, only LinkedGoogleAuthPassword and UserPassword change. If
     * UserEmail and a linked email are both missing, both read as DEFAULT and compare equal, so
     * that slot is written too.
     */
    public void updateSharedPasswords(String strNewPassword) {
        SharedPreferences  sharedPreferences = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String strUserAuthEmail = sharedPreferences.getString("UserEmail", DEFAULT);
        String strLinkedGoogleAuthEmail = sharedPreferences.getString("LinkedGoogleAuthEmail", DEFAULT);
        String strLinkedFacebookAuthEmail = sharedPreferences.getString("LinkedFacebookAuthEmail", DEFAULT);
        String strLinkedFingerprintAuthEmail = sharedPreferences.getString("LinkedFingerprintAuthEmail", DEFAULT);

        if (strUserAuthEmail.equals(strLinkedGoogleAuthEmail)) {
            editor.putString("LinkedGoogleAuthPassword", strNewPassword);
        }
        if (strUserAuthEmail.equals(strLinkedFacebookAuthEmail)) {
            editor.putString("LinkedFacebookAuthPassword", strNewPassword);
        }
        if (strUserAuthEmail.equals(strLinkedFingerprintAuthEmail)) {
            editor.putString("LinkedFingerprintAuthPassword", strNewPassword);
        }

        editor.putString("UserPassword", strNewPassword);
        // commit writes synchronously, so the new values are stored before the caller calls
        // finish.
        editor.commit();

    }

}

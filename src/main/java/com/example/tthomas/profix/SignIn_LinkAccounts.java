/*
 * Runs a multi-stage sign-in that connects a login from an earlier screen (named by the authMethod
 * extra) to an account on the app's web service and to Firebase. Tapping sign-in asks the service
 * whether the typed username is taken, may look the user up to find an email, then posts the
 * credentials to the sign-in endpoint. A success there leads to Firebase sign-in, with a
 * trimmed-password retry and then account creation as fallbacks. A final sign-in request saves
 * credentials and linked-account keys in the "AppData" preferences and returns to SignIn_Screen.
 * The stages share fields, one progress dialog and one timeout field.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn_LinkAccounts extends AppCompatActivity {

    /**
     * Built from the runtime class, so log entries carry the full package-qualified class name.
     */
    private final String TAG = getClass().getName();

    private FirebaseAuth mAuth;
    /**
     * Repointed twice inside createFirebaseUser: first at the new user's node under "Customers",
     * then at that user's entry under "CustomerIDsByEmail". What it refers to therefore depends on
     * which write ran last.
     */
    private DatabaseReference mDatabase;
    /**
     * Points at the "Customers" node, which holds one child per Firebase uid. Both Firebase
     * sign-in paths write the device token under this node.
     */
    private DatabaseReference mUserDatabase;
    /**
     * Filled only after the device token write succeeds, and read right away for the uid that is
     * saved to preferences.
     */
    private FirebaseUser mCurrentUser;

    /**
     * Created while the activity is being constructed on the main thread, so every TaskCanceler
     * posted to it also runs on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Holds the uid of a user just created by createFirebaseUser. It is a field because the nested
     * index-write callback reads it to fill the "customerID" value.
     */
    String FireBaseCustID;
    /**
     * strUserEmail keeps the raw text of the username box. strUserPassword starts as the raw
     * password, but btnLogin replaces it with its Rijndael.encrypt form before any task runs, and
     * that form is what the Firebase calls receive.
     */
    String strUserEmail, strUserPassword;
    /**
     * Read from the intent in onCreate. LoginAsyncTask compares it with three fixed values to
     * choose which linked-account keys to store, and btnCreateAccount forwards it.
     */
    String authMethod;
    String LinkedAuthEmail;
    /**
     * Starts empty. LoginCheckAsyncTask sets it to the cleaned username it checks, and a success
     * reply replaces it with strUserEmail when it is blank after trimming.
     */
    String possibleUserEmail = "";

    /**
     * Fallback value for the social photo lookup in LoginAsyncTask. It is only used after
     * contains() has confirmed the key, so in practice the stored value is returned.
     */
    public static final String DEFAULT = "";

    /**
     * Start-up screen name used when "AppData" has no "StartUpScreen" entry.
     */
    public static final String DEFAULTSCREEN = "Dashboard";

    EditText txtUsername;
    EditText txtPassword;

    @Override
    public void onBackPressed() {
        // The back press is ignored while shouldAllowBack is false. Nothing in this class sets it
        // to true, so the screen is left only through the create-account, cancel or successful
        // sign-in paths.
        if (shouldAllowBack) {
            super.onBackPressed();
        }
    }

    Boolean shouldAllowBack = false;

    Button btnLogIn;
    /**
     * Each stage replaces this with a new TaskCanceler for the task it starts. The field keeps
     * only the latest one, while each runnable already posted stays queued on the handler until
     * its delay ends.
     */
    private TaskCanceler taskCanceler;
    /**
     * One dialog is shared by all stages. SeeIfActiveUsernameAsyncTask creates it, the check and
     * search stages and the Firebase callbacks dismiss it on failure, and LoginAsyncTask swaps it
     * for a fresh one.
     */
    ProgressDialog pd;

    /**
     * Captured when the sign-in button is pressed. It is appended to each sign-in payload and
     * saved under AppKey on success.
     */
    String deviceToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_link_accounts);

        Intent intent = getIntent();
        // getExtras() is called only after hasExtra has found the key, so the bundle exists when
        // it is read.
        if (intent.hasExtra("authMethod"))
        {
            authMethod = intent.getExtras().getString("authMethod");
        }
        if (intent.hasExtra("LinkedAuthEmail"))
        {
            LinkedAuthEmail = intent.getExtras().getString("LinkedAuthEmail");
        }

        txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        // Prefills the username with the email from the earlier login. An absent or empty extra
        // leaves the field as the layout defines it.
        if (LinkedAuthEmail != null && LinkedAuthEmail.length() > 0) {
            txtUsername.setText(LinkedAuthEmail);
        }

        mAuth = FirebaseAuth.getInstance();
        mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Customers");
        btnLogIn = (Button) findViewById(R.id.btnSignIn);

    }

    /**
     * Starts the whole chain. It checks the token, then the network, then that both fields are
     * filled, and each failed check only shows a toast. The first request runs only when all three
     * checks pass.
     */
    public void btnLogin(View theButton) throws Exception {
        MultiClickPreventer.preventMultiClick(theButton);

        //required for new unique user token
        String tokenID = FirebaseInstanceId.getInstance().getToken();
        deviceToken = tokenID;

        if (deviceToken == null || deviceToken.length() == 0) {
            Toast.makeText(this, "Unable to get device token", Toast.LENGTH_SHORT).show();
        } else {

            if (Utils_Network.isNetworkConnected(this)) {

                strUserEmail = txtUsername.getText().toString();
                strUserPassword = txtPassword.getText().toString();

                // Both fields only need to be non-empty. A password of spaces passes, because
                // nothing is trimmed at this point.
                if (!strUserEmail.equals("") && !strUserPassword.equals("")) {
                    //Start sign in if internet is available
                    super.onStart();

                    //Disable login button upon click
                    btnLogIn.setEnabled(false);

                    // From here on, strUserPassword holds the encrypted form. The plain text is
                    // still read straight from txtPassword by the background tasks and when
                    // credentials are saved.
                    strUserPassword = Rijndael.encrypt(txtPassword.getText().toString());

                    SeeIfActiveUsernameAsyncTask task = new SeeIfActiveUsernameAsyncTask();
                    // The username check always comes first. Its onPostExecute decides whether a
                    // user search is needed before the credentials are checked.
                    task.execute(new String[]{strUserEmail});
                    taskCanceler = new TaskCanceler(task, false, this, null, pd);
                    // Every stage uses the same delay,
                    // Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS, counted from the moment the
                    // runnable is posted.
                    handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

                } else {
                    Toast.makeText(SignIn_LinkAccounts.this, getString(R.string.LinkOrSignUpFillInAllInfo), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(SignIn_LinkAccounts.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Sign in Firebase handler
    private void signInFirebase(final String email, final String passwordOne, final String name) {
        // On success, the current device token is written under Customers/<uid>/Device_Token.
        // LoginAsyncTask starts only after that write succeeds. A failed sign-in does not report
        // an error but moves on to signInFirebaseTrim.
        mAuth.signInWithEmailAndPassword(email, passwordOne).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    //Sign in success - save user in Firebase database now
                    String current_uid = mAuth.getCurrentUser().getUid();
                    // The token is fetched again rather than taken from the deviceToken field.
                    // This local hides the field, and its value is what goes to the database and
                    // to preferences.
                    final String deviceToken = FirebaseInstanceId.getInstance().getToken();
                    mUserDatabase.child(current_uid).child("Device_Token").setValue(deviceToken).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
                            String ID = mCurrentUser.getUid();

                            SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("FireBaseID", ID); //<-this is important, this is the firebase ID
                            editor.putString("FireBaseToken", deviceToken);
                            // commit writes synchronously, so FireBaseID and FireBaseToken are
                            // stored before LoginAsyncTask is started.
                            editor.commit();

                            LoginAsyncTask task = new LoginAsyncTask();
                            // LoginAsyncTask gets the typed email, not the email Firebase signed
                            // in with. Its doInBackground reads only args[0] and takes the
                            // password from the text field.
                            task.execute(new String[]{strUserEmail, strUserPassword});
                            taskCanceler = new TaskCanceler(task, false, SignIn_LinkAccounts.this, null, pd);
                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "setDeviceToken:failure", e);
                            // Only the dialog is closed on this path; the login button stays in
                            // the state the check stage left it.
                            pd.dismiss();
                            Toast.makeText(SignIn_LinkAccounts.this, "Error signing in.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    // If sign in fails, try again with the password trimmed in case it was entered with extra whitespace
                    Log.w(TAG, "signInWithEmail:failure", task.getException());
                    signInFirebaseTrim(email, passwordOne, name);
                }
            }
        });
    }

    //Sign in Firebase handler
    private void signInFirebaseTrim(final String email, final String passwordZero, final String name) {
        // String.valueOf on a non-null String gives that same string. Only the sign-in call uses
        // the trimmed copy, so a value " abc " is tried as "abc".
        String passwordOne = String.valueOf(passwordZero);
        mAuth.signInWithEmailAndPassword(email, passwordOne.trim()).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    //Sign in success - save user in Firebase database now
                    String current_uid = mAuth.getCurrentUser().getUid();
                    final String deviceToken = FirebaseInstanceId.getInstance().getToken();
                    mUserDatabase.child(current_uid).child("Device_Token").setValue(deviceToken).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
                            String ID = mCurrentUser.getUid();

                            SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("FireBaseID", ID); //<-this is important, this is the firebase ID
                            editor.putString("FireBaseToken", deviceToken);
                            editor.commit();

                            LoginAsyncTask task = new LoginAsyncTask();
                            task.execute(new String[]{strUserEmail, strUserPassword});
                            taskCanceler = new TaskCanceler(task, false, SignIn_LinkAccounts.this, null, pd);
                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "setDeviceToken:failure", e);
                            pd.dismiss();
                            Toast.makeText(SignIn_LinkAccounts.this, "Error signing in.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    // If sign in still fails, the user doesn't exist in firebase, so create them
                    Log.w(TAG, "signInWithEmail:failure", task.getException());
                    // The untrimmed passwordZero is passed on, so a newly created account gets the
                    // password exactly as signInFirebase received it.
                    createFirebaseUser(email, passwordZero, name);
                }
            }
        });
    }

    /**
     * Chains three dependent steps, each started only when the one before succeeds: create the
     * auth user, write the profile under "Customers", then write the email index entry. Any
     * failure dismisses the dialog and shows a toast. Credentials are saved and LoginAsyncTask is
     * started only if all three succeed.
     */
    public void createFirebaseUser(final String email, String passwordZero, final String name) {

        final String password = passwordZero;

        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(SignIn_LinkAccounts.this, new OnCompleteListener<AuthResult>()
        {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task)
            {
                if (task.isSuccessful())
                {
                    FirebaseUser user = mAuth.getCurrentUser();
                    FireBaseCustID = user.getUid();

                    //continue and save some stuff
                    mDatabase = FirebaseDatabase.getInstance().getReference().child("Customers").child(FireBaseCustID);

                    // New profiles start with the literal "default" in both image fields. The raw
                    // map is stored by setValue as one child per key.
                    Map value = new HashMap();
                    value.put("Email", email);
                    value.put("Name", name);
                    value.put("Image", "default");
                    value.put("Thumb_Image", "default");

                    mDatabase.setValue(value).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            if (task.isSuccessful())
                            {
                                //Update a secondary table that indexes CustomerID's by email
                                String EncodedEmail = Utils_Firebase.encodeEmail(email);
                                mDatabase = FirebaseDatabase.getInstance().getReference().child("CustomerIDsByEmail").child(EncodedEmail);

                                Map indexValue = new HashMap();
                                indexValue.put("customerID", FireBaseCustID);
                                indexValue.put("name", name);

                                mDatabase.setValue(indexValue).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if(task.isSuccessful())
                                        {
                                            SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString(USEREMAIL_STRING, email);
                                            // Stores the plain field text under UserPassword, not
                                            // the encrypted strUserPassword. LoginAsyncTask
                                            // overwrites this key if its own reply is a success.
                                            editor.putString(USERPASSWORD_STRING, txtPassword.getText().toString());
                                            editor.commit();
                                            //Login to the site
                                            LoginAsyncTask loginTask = new LoginAsyncTask();
                                            // Uses the activity fields strUserEmail and
                                            // strUserPassword rather than this method's email
                                            // argument.
                                            loginTask.execute(new String[]{strUserEmail, strUserPassword});
                                            taskCanceler = new TaskCanceler(loginTask, false, SignIn_LinkAccounts.this, null, pd);
                                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                                        }
                                        else
                                        {
                                            //Sign in error fail
                                            pd.dismiss();
                                            Toast.makeText(SignIn_LinkAccounts.this, "Error signing in.",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                pd.dismiss();
                                Toast.makeText(SignIn_LinkAccounts.this, "Error signing in.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
                else
                {
                        //Something happened, the user could not be created
                        pd.dismiss();
                        Log.w(TAG, "createUserWithEmail:failure", task.getException());
                        Toast.makeText(SignIn_LinkAccounts.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Passes the same two extras on, so the sign-up screen receives the linked email and auth
     * method. finish() removes this screen from the back stack.
     */
    public void btnCreateAccount(View theButton){
        MultiClickPreventer.preventMultiClick(theButton);

        Intent iSignUp = new Intent(this, SignUp_CustomerOrVendor.class);
        iSignUp.putExtra("LinkedAuthEmail", LinkedAuthEmail);
        iSignUp.putExtra("authMethod", authMethod);
        startActivity(iSignUp);
        finish();
    }

    public void btnCancel(View theButton){
        // Returns to SignIn_Screen without any extras and closes this screen, which is the normal
        // way back because the back key is ignored.
        Intent iSignin = new Intent(this, SignIn_Screen.class);
        startActivity(iSignin);

        //start SignIn Screen
        finish();
    }

    /**
     * The final stage. It sends the same request as LoginCheckAsyncTask, but a success here stores
     * the account data and leaves the screen instead of signing in to Firebase.
     */
    public class LoginAsyncTask extends AsyncTask<String, Void, String> {
        String Login_URL;
        /**
         * Stays 1 unless doInBackground catches an exception. Because result is null only when the
         * flag is 0, onPostExecute can safely parse result when the flag is 1.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Login_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SIGNIN_URL);

            // The earlier dialog is dismissed before the field is replaced; otherwise it would
            // stay on screen with no reference left to close it.
            if (pd != null) pd.dismiss(); //the check's dialog is still up
            pd = new ProgressDialog(SignIn_LinkAccounts.this);
            pd.setMessage(getString(R.string.SignInAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot close it with the back key; only the code paths
            // below dismiss it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... args) {

            Utils_DbValidation dbV = new Utils_DbValidation();
            String theUsername = args[0];

            theUsername = dbV.cleanString(theUsername, true);
            // The password comes from the text field, not from args[1], so it is the plain typed
            // value passed through cleanString.
            String thePassword = dbV.cleanString(txtPassword.getText().toString(), true);

            try {
                URL url = new URL(Login_URL);
                HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
                httpconn.setRequestMethod("POST");
                httpconn.setDoInput(true);
                httpconn.setDoOutput(true);

                httpconn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces the earlier value for the same header, so the
                // request is sent with plain "application/json" and no charset.
                httpconn.setRequestProperty("Content-Type", "application/json");

                httpconn.connect();

                // Username, password and token are joined with '|' and encrypted as one string.
                // For example, parts "u", "p" and token "t" give "u|p|t". A '|' inside any part
                // would add an extra separator.
                String decUserData = theUsername + "|" + thePassword + "|" + deviceToken;
                String encUserData;

                encUserData = Rijndael.encrypt(decUserData);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encUserData);

                DataOutputStream wr = new DataOutputStream(httpconn.getOutputStream());
                // writeBytes sends only the low byte of each char, so the JSON text must consist
                // of single-byte characters to arrive unchanged.
                wr.writeBytes(jsonObject.toString());
                wr.flush();

                wr.close();

                StringBuilder sb = new StringBuilder();
                // Blocks until the server's status line arrives, after the body has been written
                // and the stream closed.
                int HttpResult = httpconn.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br;
                    br = new BufferedReader(new InputStreamReader(
                            httpconn.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null) {
                        // Each line is given its own "\n", so a non-empty reply always ends in a
                        // newline. That newline is one of the three trailing characters removed
                        // below.
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    // On a non-200 reply nothing is read and sb stays empty. The first
                    // deleteCharAt then throws StringIndexOutOfBoundsException, which the last
                    // catch turns into flag 0.
                    Log.d(TAG, httpconn.getResponseMessage());
                }

                // strip the wrapping characters around the JSON response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                // The string returned here is what onPostExecute parses as a JSON object.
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
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //called when the async task is done. The String returned from the doInBackground() is given to result, so we can use it inside these brackets
            if (flag == 1) {
                try {
                    // converts the json string to json object
                    JSONObject json_data = new JSONObject(result);

                    String status = "", userID = "", reason = "";
                    String random = "";

                    Boolean isCustomer = true;
                    Boolean isVendor = true;

                    if (json_data.has("status")) {
                        status = json_data.getString("status");
                    }
                    if (json_data.has("userID")) {
                        userID = json_data.getString("userID");
                    }
                    if (json_data.has("random")) {
                        random = json_data.getString("random");
                    }
                    if (json_data.has("reason")) {
                        reason = json_data.getString("reason");
                    }
                    // The comparison ignores case, so "TRUE" and "True" both count as true. Any
                    // other value present counts as false, and a missing key leaves the default of
                    // true.
                    if (json_data.has("isCustomer")) {
                        if (json_data.getString("isCustomer").toLowerCase().equals("true")) {
                            isCustomer = true;
                        } else {
                            isCustomer = false;
                        }
                    }
                    if (json_data.has("isVendor")) {
                        if (json_data.getString("isVendor").toLowerCase().equals("true")) {
                            isVendor = true;
                        } else {
                            isVendor = false;
                        }
                    }

                    // Only the exact lowercase "success" saves data. "invalid", "failure" and any
                    // other status each dismiss the dialog and show a toast.
                    if (status.equals("success")) {

                        //save user data
                        SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        // possibleUserEmail was last set by the check stage. If it is blank after
                        // trimming, the typed username is stored instead.
                        if (possibleUserEmail.trim().length() == 0) {
                            possibleUserEmail = strUserEmail;
                        }

                        editor.putString(USEREMAIL_STRING, possibleUserEmail); //<-we're going to constantly save this so it's the most latest thing here
                        editor.putString(USERPASSWORD_STRING, txtPassword.getText().toString());
                        // AppKey gets the device token sent with this request. RandomKey gets the
                        // reply's "random" value, or an empty string when the reply has none.
                        editor.putString(APP_KEY_STRING, deviceToken);
                        editor.putString(RANDOM_KEY, random);

                        //save some extra info depending on the type of method
                        if (strUserEmail.length() > 0) {
                            if (authMethod.equals("FACEBOOK")) {
                                editor.putString(ORIGINAL_LINKED_FB_AUTH_EMAIL_STRING, LinkedAuthEmail); //this is the original facebook auth email
                                editor.putString(LINKED_FB_AUTH_EMAIL_STRING, possibleUserEmail); //this is the email from establishing linked account with facebook
                                // The plain field password is stored under the linked key for the
                                // matching method, next to the linked email.
                                editor.putString(LINKED_FB_AUTH_PASSWORD_STRING, txtPassword.getText().toString());
                            }
                            else if (authMethod.equals("GOOGLE")) {
                                editor.putString(ORIGINAL_LINKED_GOOGLE_AUTH_EMAIL_STRING, LinkedAuthEmail); //this is the original google auth email
                                editor.putString(LINKED_GOOGLE_AUTH_EMAIL_STRING, possibleUserEmail); //this is the email from establishing linked account with google
                                editor.putString(LINKED_GOOGLE_AUTH_PASSWORD_STRING, txtPassword.getText().toString());

                            }
                            else if (authMethod.equals("FINGERPRINT")) {
                                editor.putString(LINKED_FINGERPRINT_AUTH_EMAIL_STRING, possibleUserEmail); //this is the email from establishing linked account with fingerprint
                                editor.putString(LINKED_FINGERPRINT_AUTH_PASSWORD_STRING, txtPassword.getText().toString());
                            }
                        }
                        // SignIn_Screen keeps the social photo under the social account's email; the screens read it under this one
                        if (prefs.contains("SocialPhoto_" + LinkedAuthEmail)) {
                            // Copies the value, for example from "SocialPhoto_<linked>" to
                            // "SocialPhoto_<account>". The entry under the original key is left in
                            // place.
                            editor.putString("SocialPhoto_" + possibleUserEmail, prefs.getString("SocialPhoto_" + LinkedAuthEmail, DEFAULT));
                        }
                        editor.putString(SOCIALAUTH_STRING, "YES");
                        // Everything in this branch is saved in one synchronous commit, so all the
                        // keys are stored before the service restarts and the next screen opens.
                        editor.commit();

                        String startUpScreen = DEFAULTSCREEN;
                        SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
                        if (settings.contains("StartUpScreen")) {
                            startUpScreen = settings.getString("StartUpScreen", DEFAULTSCREEN);
                        }

                            //cancel the service
                            stopService(new Intent(getBaseContext(), UnseenMessagesService.class));
                            //reenable the service
                            startService(new Intent(getBaseContext(), UnseenMessagesService.class));

                            // Success always opens SignIn_Screen, and finish() then removes this
                            // screen from the back stack.
                            startActivity(new Intent(SignIn_LinkAccounts.this, SignIn_Screen.class));

                            pd.dismiss();

                            SignIn_LinkAccounts.this.finish();
                    } else if (status.equals("invalid")) {
                        pd.dismiss();
                        Toast.makeText(SignIn_LinkAccounts.this, getString(R.string.LinkOrSignUpInvalidCred), Toast.LENGTH_SHORT).show();
                    }
                    else if (status.equals("failure")) {
                        //something happened
                        pd.dismiss();
                        if (reason.equals("badcredentials")) {
                            Toast.makeText(SignIn_LinkAccounts.this, "Bad Credentials", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SignIn_LinkAccounts.this, " Failed to sign in!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        //^^^something else happened
                        pd.dismiss();
                        Toast.makeText(SignIn_LinkAccounts.this, " Failed to sign in!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(SignIn_LinkAccounts.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            else if (flag == 0) {
                // A flag of 0 covers any exception in doInBackground, not only a lost connection,
                // but the user is always shown the no-internet message.
                pd.dismiss();
                Toast.makeText(SignIn_LinkAccounts.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
            // Runs for every outcome, including success after finish() has been called.
            btnLogIn.setEnabled(true);
        }
    }

    // Checks the entered credentials and signs in to Firebase on success
    public class LoginCheckAsyncTask extends AsyncTask<String, Void, String> {
        String Login_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Login_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SIGNIN_URL);
        }

        @Override
        protected String doInBackground(String... args) {

            Utils_DbValidation dbV = new Utils_DbValidation();
            String theUsername = args[0];

            theUsername = dbV.cleanString(theUsername, true);
            String thePassword = dbV.cleanString(txtPassword.getText().toString(), true);

            // Set on the background thread before the request is sent, so it keeps the cleaned
            // username even if the request fails.
            possibleUserEmail = theUsername;

            try {
                URL url = new URL(Login_URL);
                HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
                httpconn.setRequestMethod("POST");
                httpconn.setDoInput(true);
                httpconn.setDoOutput(true);

                httpconn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpconn.setRequestProperty("Content-Type", "application/json");

                httpconn.connect();

                String decUserData = theUsername + "|" + thePassword + "|" + deviceToken;
                String encUserData;

                encUserData = Rijndael.encrypt(decUserData);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encUserData);

                DataOutputStream wr = new DataOutputStream(httpconn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();

                wr.close();

                StringBuilder sb = new StringBuilder();
                int HttpResult = httpconn.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br;
                    br = new BufferedReader(new InputStreamReader(
                            httpconn.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    Log.d(TAG, httpconn.getResponseMessage());
                }

                // strip the wrapping characters around the JSON response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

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
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //called when the async task is done. The String returned from the doInBackground() is given to result, so we can use it inside these brackets
            if (flag == 1) {
                try {
                    // converts the json string to json object
                    JSONObject json_data = new JSONObject(result);

                    String status = "", userID = "", reason = "";

                    if (json_data.has("status")) {
                        status = json_data.getString("status");
                    }
                    if (json_data.has("userID")) {
                        userID = json_data.getString("userID");
                    }
                    if (json_data.has("reason")) {
                        reason = json_data.getString("reason");
                    }

                    if (status.equals("success")) {
                        if (possibleUserEmail.trim().length() == 0) {
                            possibleUserEmail = strUserEmail;
                        }
                        // Firebase gets the checked email, the encrypted password and a fixed
                        // display name. createFirebaseUser stores that name only if the account
                        // has to be created.
                        signInFirebase(possibleUserEmail, strUserPassword, "ProBids User");
                    } else if (status.equals("invalid")) {
                        pd.dismiss();
                        Toast.makeText(SignIn_LinkAccounts.this, " Invalid Credentials!", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        if (reason.equals("badcredentials")) {
                            Toast.makeText(SignIn_LinkAccounts.this, "Bad Credentials", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SignIn_LinkAccounts.this, " Failed to sign in!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        pd.dismiss();
                        Toast.makeText(SignIn_LinkAccounts.this, " Failed to sign in!", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // JSON and other errors in this stage dismiss the dialog without a toast,
                    // unlike the other stages.
                    Log.d(TAG, "CATCH 1", e);
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(SignIn_LinkAccounts.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
            // The button is enabled again even on success, while the Firebase calls started above
            // are still running.
            btnLogIn.setEnabled(true);
        }
    }

    // Checks whether the entered username is in use and continues the sign in accordingly
    public class SeeIfActiveUsernameAsyncTask extends AsyncTask<String, Void, String> {
        String SuggestUsername_URL;
        int flag = 1;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SuggestUsername_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SUGGEST_USERNAME_URL);

            // Assigns a new dialog without dismissing the field's previous value; each button
            // press that passes the checks creates one.
            pd = new ProgressDialog(SignIn_LinkAccounts.this);
            pd.setMessage(getString(R.string.SignInAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected String doInBackground(String... args) {

            Utils_DbValidation dbV = new Utils_DbValidation();
            String theUsername = args[0];

            theUsername = dbV.cleanString(theUsername, true);

            try {
                URL url = new URL(SuggestUsername_URL);
                HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
                httpconn.setRequestMethod("POST");
                httpconn.setDoInput(true);
                httpconn.setDoOutput(true);

                httpconn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpconn.setRequestProperty("Content-Type", "application/json");

                httpconn.connect();

                // Unlike the sign-in payload, this one is just the cleaned username with no
                // separators or token.
                String decUserData = theUsername;
                String encUserData;

                encUserData = Rijndael.encrypt(decUserData);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encUserData);

                DataOutputStream wr = new DataOutputStream(httpconn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                StringBuilder sb = new StringBuilder();
                int HttpResult = httpconn.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br;
                    br = new BufferedReader(new InputStreamReader(
                            httpconn.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    Log.d(TAG, httpconn.getResponseMessage());
                }

                // strip the wrapping characters around the JSON response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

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
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //called when the async task is done. The String returned from the doInBackground() is given to result, so we can use it inside these brackets
            if (flag == 1) {
                try {
                    // converts the json string to json object
                    JSONObject json_data = new JSONObject(result);

                    String status = "";
                    if (json_data.has("status")) {
                        status = json_data.getString("status");
                    }

                    // "available" goes straight to the credential check with the typed text.
                    // "unavailable" and any other status both go through UserSearchAsyncTask with
                    // the same argument, so the last two branches behave alike.
                    if (status.equals("available")) {
                        //check the credentials with the entered email
                        LoginCheckAsyncTask task = new LoginCheckAsyncTask();
                        taskCanceler = new TaskCanceler(task, false, SignIn_LinkAccounts.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        task.execute(new String[]{strUserEmail});
                    } else if (status.equals("unavailable")) {
                        //look up the user to determine the email
                        UserSearchAsyncTask task = new UserSearchAsyncTask();
                        taskCanceler = new TaskCanceler(task, false, SignIn_LinkAccounts.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        task.execute(new String[]{strUserEmail});
                    } else {
                        UserSearchAsyncTask task = new UserSearchAsyncTask();
                        taskCanceler = new TaskCanceler(task, false, SignIn_LinkAccounts.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        task.execute(new String[]{strUserEmail});
                    }
                } catch (JSONException e) {
                    //JSON parsing error, bad data sent
                    Log.d(TAG, "CATCH 1", e);
                    pd.dismiss();
                    Toast.makeText(SignIn_LinkAccounts.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);
                    pd.dismiss();
                    Toast.makeText(SignIn_LinkAccounts.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(SignIn_LinkAccounts.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
            // Re-enables the button even though the next stage was just started, so the button is
            // clickable while that stage runs.
            btnLogIn.setEnabled(true);
        }
    }

    // Looks up the user by the entered username or email
    public class UserSearchAsyncTask extends AsyncTask<String, Void, String> {
        String SearchUser_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SearchUser_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SEARCH_USER_BY);
        }

        @Override
        protected String doInBackground(String... args) {
            Utils_DbValidation dbV = new Utils_DbValidation();
            String theEmail = args[0];

            theEmail = dbV.cleanString(theEmail, true);

            try {
                URL url = new URL(SearchUser_URL);
                HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
                httpconn.setRequestMethod("POST");
                httpconn.setDoInput(true);
                httpconn.setDoOutput(true);

                httpconn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpconn.setRequestProperty("Content-Type", "application/json");

                httpconn.connect();

                // The cleaned value is prefixed with "1|" before encryption, so "jdoe" is sent as
                // the encrypted form of "1|jdoe".
                String decUserData = "1|" + theEmail;
                String encUserData;

                encUserData = Rijndael.encrypt(decUserData);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encUserData);

                DataOutputStream wr = new DataOutputStream(httpconn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                StringBuilder sb = new StringBuilder();
                int HttpResult = httpconn.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br;
                    br = new BufferedReader(new InputStreamReader(
                            httpconn.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                } else {
                    Log.d(TAG, httpconn.getResponseMessage());
                }

                // strip the wrapping characters around the JSON response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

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
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //called when the async task is done. The String returned from the doInBackground() is given to result, so we can use it inside these brackets
            if (flag == 1) {
                try {
                    // converts the json string to json object
                    JSONObject json_data = new JSONObject(result);

                    String status = "";
                    String email = "";
                    if (json_data.has("status")) {
                        status = json_data.getString("status");
                    }
                    if (json_data.has("email")) {
                        email = json_data.getString("email");
                    }
                    // On success, the "email" value from the reply is checked. A success reply
                    // without that key sends the empty default on to LoginCheckAsyncTask.
                    if (status.equals("success")) {
                        //check the credentials with the email that was found
                        LoginCheckAsyncTask task = new LoginCheckAsyncTask();
                        taskCanceler = new TaskCanceler(task, false, SignIn_LinkAccounts.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        task.execute(new String[]{email});
                    } else {
                        //no user found, check the credentials with the entered email
                        LoginCheckAsyncTask task = new LoginCheckAsyncTask();
                        taskCanceler = new TaskCanceler(task, false, SignIn_LinkAccounts.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                        task.execute(new String[]{strUserEmail});
                    }
                } catch (JSONException e) {
                    //JSON parsing error, bad data sent
                    Log.d(TAG, "CATCH 1", e);
                    pd.dismiss();
                    Toast.makeText(SignIn_LinkAccounts.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);
                    pd.dismiss();
                    Toast.makeText(SignIn_LinkAccounts.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(SignIn_LinkAccounts.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
            btnLogIn.setEnabled(true);
        }
    }

    /**
     * Keys in the "AppData" preferences. UserEmail and UserPassword are written both by
     * createFirebaseUser and by a successful LoginAsyncTask, which writes last on a full run.
     */
    private final static String USEREMAIL_STRING = "UserEmail";
    private final static String USERPASSWORD_STRING = "UserPassword";

    //linked account stuff
    private final static String ORIGINAL_LINKED_FB_AUTH_EMAIL_STRING = "OriginalLinkedFacebookAuthEmail"; //email of the facebook account that was originally authenticated
    private final static String ORIGINAL_LINKED_GOOGLE_AUTH_EMAIL_STRING = "OriginalLinkedGoogleAuthEmail"; //email of the google account that was originally authenticated

    private final static String LINKED_FB_AUTH_EMAIL_STRING = "LinkedFacebookAuthEmail"; //linked account email for the facebook account
    private final static String LINKED_FB_AUTH_PASSWORD_STRING = "LinkedFacebookAuthPassword"; //linked account pwd for the facebook account

    private final static String LINKED_GOOGLE_AUTH_EMAIL_STRING = "LinkedGoogleAuthEmail"; //linked account email for the google account
    private final static String LINKED_GOOGLE_AUTH_PASSWORD_STRING = "LinkedGoogleAuthPassword"; //linked account pwd for the google account

    private final static String LINKED_FINGERPRINT_AUTH_EMAIL_STRING = "LinkedFingerprintAuthEmail"; //linked account email for fingerprint auth
    private final static String LINKED_FINGERPRINT_AUTH_PASSWORD_STRING = "LinkedFingerprintAuthPassword"; //linked account pwd for fingerprint auth

    /**
     * Set to "YES" on every successful linked sign-in, in the same commit as the other keys.
     */
    private final static String SOCIALAUTH_STRING = "SocialAuth";

    /**
     * Key for the "random" value of a successful sign-in reply.
     */
    private static final String RANDOM_KEY = "RandomKey";

    /**
     * Key for the device token that was sent with the successful sign-in request.
     */
    private static final String APP_KEY_STRING = "AppKey";
}

/*
 * Runs the sign-in screen, which gathers credentials from the typed fields, saved preferences,
 * fingerprint or biometric prompts, and Google or Facebook sign-in. Social and fingerprint routes
 * all go through socialAuthSignUp. It either fills the form from linked credentials kept in the
 * "AppData" preferences and clicks sign-in, or hands off to the link/sign-up screen. A sign-in
 * click starts a chain of steps on the UI thread: SeeIfActiveUsernameAsyncTask, then optionally
 * UserSearchAsyncTask, then LoginCheckAsyncTask, then Firebase email sign-in (with a trimmed retry
 * and account creation as fallbacks), then LoginAsyncTask, which saves the session and opens the
 * start-up screen. The steps share strUserEmail, strUserPassword, deviceToken and the progress
 * dialog pd, and every task execution has a TaskCanceler posted on handler after the shared
 * timeout.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn_Screen extends AppCompatActivity implements View.OnClickListener,
        FingerprintHelper.FingerprintHelperListener {

    /**
     * Uses the runtime class name of the outer instance, so log lines from the inner task classes
     * carry this activity's name too.
     */
    private final String TAG = getClass().getName();
    /**
     * Empty default for every preference read here; callers test length (> 2 or <= 2) rather than
     * null, so a missing key and a very short stored value are treated alike.
     */
    public static final String DEFAULT = "";
    /**
     * Fallback for the StartUpScreen preference; LoginAsyncTask matches it against "Dashboard" to
     * take the main dashboard branch.
     */
    public static final String DEFAULTSCREEN = "Dashboard";
    /**
     * Request code sent with the USE_BIOMETRIC permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_BIOMETRIC = 0;
    /**
     * Handler created with the activity on the main thread; every TaskCanceler is posted on it
     * with the shared async timeout.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the most recently posted canceler; each new step of the login chain overwrites
     * the reference.
     */
    private TaskCanceler taskCanceler;
    /**
     * Filled from the Google account in onActivityResult; several callbacks declare a local email
     * that shadows this field.
     */
    private String name,email,photo,idToken;
    /**
     * Request code for the Google sign-in intent; onActivityResult routes results carrying it to
     * the Google branch.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Results carrying this request code are forwarded to mCallbackManager so the Facebook
     * callback registered in onCreate runs.
     */
    private static final int FB_SIGN_IN = 64206;
    /**
     * Created anew on each pre-P fingerprint attempt in btnFingerprintAuth and null until then,
     * which is why onPause checks it.
     */
    private FingerprintHelper fingerprintHelper;
    private FingerprintManager fingerprintManager;
    private Uri photoUri;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Fingerprint dialog built once in onCreate, shown by btnFingerprintAuth on pre-P devices and
     * cancelled in authenticationSuccess.
     */
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog alertDialog;
    EditText txtUsername, txtPassword;
    /**
     * strUserEmail keeps the typed username. strUserPassword starts as the typed password, but
     * btnLogin replaces it with the Rijndael.encrypt output, and that value is what the Firebase
     * calls receive.
     */
    String strUserEmail, strUserPassword;
    Button btnLogIn;
    /**
     * Shared progress dialog, created by SeeIfActiveUsernameAsyncTask or handleFacebookAccessToken
     * and dismissed by whichever later step ends the flow.
     */
    ProgressDialog pd;
    LoginButton facebookLoginBtn;
    private CallbackManager mCallbackManager;
    /**
     * Set on LoginCheckAsyncTask's background thread to the cleaned username it sent, then read in
     * its onPostExecute as the Firebase sign-in email.
     */
    String possibleUserEmail = "";
    /**
     * Taken from the launching intent; the value "NO" stops onResume from clicking sign-in
     * automatically.
     */
    String attemptLogin = "";
    /**
     * Counts sign-in attempts started from btnLogin; onResume clicks automatically only while it
     * is still 0.
     */
    int numOfLoginAttempts = 0;
    /**
     * Messaging token read in btnLogin or btnCreateAccount; it is encrypted into each sign-in
     * request and stored as AppKey after success.
     */
    String deviceToken = "";
    /**
     * Uid of the account made in createFirebaseUser, kept in a field so its nested completion
     * listeners can write it into CustomerIDsByEmail.
     */
    String FireBaseCustID;
    private FirebaseAuth mAuth;
    private FirebaseUser mCurrentUser;
    private DatabaseReference mDatabase;
    private DatabaseReference mUserDatabase;

    /**
     * Cancels the helper from the pre-P fingerprint path when the activity pauses. The SDK check
     * mirrors btnFingerprintAuth, which only creates the helper on M and above.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (fingerprintHelper != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintHelper.cancel();
            }
        }
    }
    /**
     * Refills the sign-in form each time the screen comes back and, when stored credentials exist,
     * may sign in automatically. It runs after onCreate, so btnLogIn is already bound. The
     * emailAddress extra is applied first, and a non-empty username field then blocks the autofill
     * below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);

        SharedPreferences preferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String userEmail = preferences.getString("UserEmail", DEFAULT);
        String userPassword = preferences.getString("UserPassword", DEFAULT);
        String toastMessage = "";

        if (getIntent().hasExtra("emailAddress")) {
            txtUsername.setText(getIntent().getStringExtra("emailAddress"));
        }
        if (getIntent().hasExtra("attemptLogin")) {
            attemptLogin = getIntent().getStringExtra("attemptLogin");
        }
        if (userEmail != null && userEmail.length() > 2 && userPassword != null && userPassword.length() > 2) {

            // Only an empty username field is filled. A prefilled emailAddress extra, or text left
            // from an earlier resume, keeps the typed name and skips the password autofill.
            if (txtUsername.getText().length() == 0) {

                txtUsername.setText(userEmail);

                if (getIntent().hasExtra("toastOnLoad")) {
                    toastMessage = getIntent().getStringExtra("toastOnLoad");
                }

                // When the intent carried the session-expired message, the username is filled but
                // the password stays blank and no automatic sign-in happens; a missing extra
                // leaves toastMessage null, which counts as allowed.
                if (toastMessage == null || !toastMessage.equals("Your session has expired")) {
                    txtPassword.setText(userPassword);
                    // Automatic sign-in needs four things: attemptLogin is not "NO", the button is
                    // clickable and enabled (it is disabled while a chain runs), and no earlier
                    // attempt came from this instance. performClick then runs the button's click
                    // handling as if tapped.
                    if (!attemptLogin.equals("NO") && btnLogIn.isClickable() && numOfLoginAttempts == 0 && btnLogIn.isEnabled()) {
                        btnLogIn.performClick();
                    }
                }
            }
        }
    }

    @Override
    public void authenticationFailed(String s) {
        Toast.makeText(this, "Invalid Fingerprint", Toast.LENGTH_LONG).show();
    }

    @Override
    public void authenticationSuccess(FingerprintManager.AuthenticationResult result) {
        alertDialog.cancel();
        socialAuthSignUp(DEFAULT, "FINGERPRINT");
    }

    private void setButtonSize(AlertDialog dialog){
       Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        int width = dialog.getWindow().getDecorView().getWidth();
        int height = 20;
        positiveButton.setHeight(height);
        positiveButton.setWidth(width);

    }

    /**
     * For each signature of this package, logs its digest from MessageDigest "SHA" (SHA-1),
     * encoded in Base64; failures are only logged.
     */
    public void printHashKey(Context pContext) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i(TAG, "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "printHashKey()", e);
        } catch (Exception e) {
            Log.e(TAG, "printHashKey()", e);
        }
    }

    /**
     * Builds the screen once. It sets up the fingerprint dialog, Firebase auth with the Customers
     * reference, and both social sign-in clients. The toastOnLoad extra is shown here; onResume
     * reads it again only to decide whether the password may be autofilled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_screen);

        if (getIntent().hasExtra("toastOnLoad")) {
            Toast.makeText(this, getIntent().getStringExtra("toastOnLoad"), Toast.LENGTH_SHORT).show();
        }
        // a shared post's link: the dashboards open the post (to bid on) after sign-in
        if (getIntent().getData() != null && getIntent().getData().getQueryParameter("postID") != null) {
            // commit() writes synchronously, so the saved post ID and link values are stored
            // before any later screen can read them.
            getSharedPreferences("AppData", Context.MODE_PRIVATE).edit()
                    .putString("savedPostID", getIntent().getData().getQueryParameter("postID"))
                    .putString("linkGoTo", "opp").putString("linkStatus", "Search").commit();
        }

        // The dialog's view is a fingerprint image; it is created now but only shown from
        // btnFingerprintAuth.
        ImageView fingerprintImage = new ImageView(this);
        fingerprintImage.setImageResource(R.drawable.fingerprint_scan);
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Touch your device's sensor");
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        alertDialogBuilder.setView(fingerprintImage);
        alertDialog = alertDialogBuilder.create();
        mAuth = FirebaseAuth.getInstance();
        // signInFirebase and signInFirebaseTrim write the device token under Customers/<uid>
        // through this reference.
        mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Customers");
        btnLogIn = (Button) findViewById(R.id.btnSignIn);
        // The activity's onClick is attached only to the Google button here; the other handlers in
        // this class take a View and are reached by their own wiring.
        findViewById(R.id.btnGoogle).setOnClickListener(this);
        mCallbackManager = CallbackManager.Factory.create();
        // Logs out any cached Facebook session first, so pressing the Facebook button starts a new
        // login that delivers a fresh access token to the callback below.
        LoginManager.getInstance().logOut();
        facebookLoginBtn = (LoginButton) findViewById(R.id.btnFacebook);
        facebookLoginBtn.setReadPermissions("email", "public_profile");
        // On success the access token goes to handleFacebookAccessToken; cancel and error do
        // nothing, so the user stays on this screen without a message.
        facebookLoginBtn.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });

        // requestIdToken asks for an ID token for the client ID in GOOGLE_FIREBASE_CRED, which
        // onActivityResult needs to build the Firebase credential; requestEmail makes the account
        // email available.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.GOOGLE_FIREBASE_CRED))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Only the biometric request code is handled, and even a grant starts nothing; the next press
     * of the fingerprint button finds the permission in checkBiometricSupport.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_BIOMETRIC: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // No further action is taken on the result
                }
                return;
            }
        }
    }

    /**
     * Returns false only when USE_BIOMETRIC is not granted, after a toast and, on P and above, a
     * permission request; the user must then press the fingerprint button again. Once the
     * permission is granted it returns true whether or not the device reports a fingerprint
     * feature.
     */
    private Boolean checkBiometricSupport(){
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        PackageManager packageManager = this.getPackageManager();

        if(ActivityCompat.checkSelfPermission(this,
                Manifest.permission.USE_BIOMETRIC) !=
                PackageManager.PERMISSION_GRANTED){
            //Biometric Auth Permission not accepted
            Toast.makeText(this, getString(R.string.SignInFingerprintAuth),Toast.LENGTH_SHORT).show();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.USE_BIOMETRIC},
                        MY_PERMISSIONS_REQUEST_BIOMETRIC);
            }
                return false;
        }

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return true;
        }

        return true;
    }

    /**
     * Errors show a toast with the system's text appended. A match goes to socialAuthSignUp's
     * fingerprint branch before the super call. Help messages and non-matching attempts only call
     * super, so the prompt stays up for another try.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback(){
        //Call back for authentication result
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Toast.makeText(SignIn_Screen.this,
                        getString(R.string.SignInAuthErrorPartial)+errString,
                  Toast.LENGTH_SHORT).show();
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                socialAuthSignUp(DEFAULT, "FINGERPRINT");
                super.onAuthenticationSucceeded(result);
            }
        };

        return authenticationCallback;
    }

    /**
     * A new signal is built for each prompt, and its listener shows a toast when the signal is
     * cancelled; the signal is handed straight to authenticate and not stored.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private CancellationSignal getCancellationSignal(){
        //If the biometric sensor stop polling for biometrics
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Toast.makeText(SignIn_Screen.this,getString(R.string.SignInCancelViaSig),Toast.LENGTH_SHORT).show();
            }
        });
        return cancellationSignal;

    }

    /**
     * Shows the system biometric prompt titled with the app name. Callbacks run on the main
     * executor, so they can show toasts and start activities. The negative button only shows a
     * toast and ends the attempt without signing in.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public void authenticateUser(View view) {
        BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setSubtitle(getString(R.string.SignInFingerprintSubTitle))
                .setDescription(getString(R.string.SignInFingerprintDesc))
                .setNegativeButton(getString(R.string.SignInFingerprintCancel), this.getMainExecutor(),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          Toast.makeText(SignIn_Screen.this,getString(R.string.SignInAuthCanceled),Toast.LENGTH_SHORT).show();

                      }
                  }).build();

        biometricPrompt.authenticate(getCancellationSignal(),
          this.getMainExecutor(),getAuthenticationCallback());
    }

    /**
     * Opens the in-app WebView activity on the terms page, passing the heading and URL as extras.
     * MultiClickPreventer is applied first, as in every click handler in this class.
     */
    public void termsButton(View v) {

        MultiClickPreventer.preventMultiClick(v);
        Intent authTerms = new Intent(this, WebView.class);
        authTerms.putExtra("PageHeading", "Terms of Service");
        authTerms.putExtra("URLData", "https://marketplace.example/TermsOfService.aspx?isMobile=YES&isAndroid=YES");
        startActivity(authTerms);
    }

    /**
     * Chooses the fingerprint path by SDK level. P and above use BiometricPrompt once the
     * permission check passes. Below P, FingerprintUtils.checkFingerprintSettings must pass, and
     * then the FingerprintManager flow runs with the dialog from onCreate. Below M the inner check
     * fails, so a passing settings check there starts nothing and shows no message.
     */
    public void btnFingerprintAuth(View v) {
        MultiClickPreventer.preventMultiClick(v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //Call the fingerprint activity regardless of the scanner
            if (checkBiometricSupport()){
                authenticateUser(v);
            }
        }
        else if (FingerprintUtils.checkFingerprintSettings(this.getApplicationContext())){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintHelper = new FingerprintHelper(this);
                fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                // Results come back through this activity's FingerprintHelperListener methods,
                // since the activity was passed to the helper's constructor.
                fingerprintHelper.startAuth(fingerprintManager, null);
                alertDialog.show();
            }
        } else {
            Toast.makeText(this, "Fingerprint login disabled due to no login credentials or no fingerprint on device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes whatever is in the username field so the reset screen can prefill it.
     */
    public void btnForgotPswd(View v) {
        MultiClickPreventer.preventMultiClick(v);

        Intent intForgot = new Intent(this, Password_Forgot.class);
        intForgot.putExtra("emailAddress", txtUsername.getText().toString());

        startActivity(intForgot);
        finish(); //Closes sign in screen activity so we don't end up coming back to it
    }

    /**
     * Needs a messaging token just as btnLogin does; without one the sign-up screen is not opened.
     * The typed username travels as LinkedAuthEmail.
     */
    public void btnCreateAccount(View v) {
        MultiClickPreventer.preventMultiClick(v);
        deviceToken = FirebaseInstanceId.getInstance().getToken();

        if (deviceToken == null || deviceToken.length() == 0) {
            Toast.makeText(SignIn_Screen.this, "Unable to get device token", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent createAcct = new Intent(this, SignUp_CustomerOrVendor.class);
        createAcct.putExtra("LinkedAuthEmail", txtUsername.getText().toString());

        startActivity(createAcct);
    }

    /**
     * Forwards to the SDK's LoginButton, so the SDK runs its login and then calls the callback
     * registered in onCreate.
     */
    public void btnFacebook(View v) {
        MultiClickPreventer.preventMultiClick(v);
        facebookLoginBtn.performClick();
    }

    /**
     * Exchanges the Facebook token for a Firebase credential and signs in, showing a
     * non-cancellable spinner meanwhile. On success, socialAuthSignUp uses the provider email to
     * decide whether linked credentials exist. On failure, a message containing "unusual activity"
     * also emails support.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        pd = new ProgressDialog(this);
        pd.setMessage("Logging in with Facebook... Please wait...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser firebaseUser = mAuth.getCurrentUser();
                            if (firebaseUser != null) {//User is double checked to exist
                                // Reads the email from the second provider-data entry rather than
                                // from the Firebase user itself; that email also keys the saved
                                // photo.
                                String email = firebaseUser.getProviderData().get(1).getEmail();
                                if (firebaseUser.getPhotoUrl() != null) {
                                    String photo = firebaseUser.getPhotoUrl().toString();

                                    //Save Facebook photo URL for use when signing this user up or logging in
                                    SharedPreferences fbLinkedSP = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = fbLinkedSP.edit();
                                    // commit writes before socialAuthSignUp may start another
                                    // activity, so the photo stored as SocialPhoto_<email> is
                                    // already saved.
                                    editor.putString("SocialPhoto_" + email, photo);
                                    editor.commit();
                                }

                                pd.dismiss();
                                socialAuthSignUp(email, "FACEBOOK");

                            } else {
                                pd.dismiss();
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            pd.dismiss();
                            // Only the exception message is inspected; a null exception counts as
                            // an ordinary failure.
                            boolean suspiciousActivity = false;
                            if (task.getException() != null) {
                                if (task.getException().getMessage().contains("unusual activity")) {
                                    suspiciousActivity = true;
                                }
                            }

                            if (suspiciousActivity) {
                                final Toast tag = Toast.makeText(getBaseContext(), "Suspicious activity detected with this account. Please wait a few minutes before logging in.", Toast.LENGTH_SHORT);

                                // Notify support about the suspicious login attempt
                                ProbidsSendMailAsyncTask asyncTaskProbidsSendMail = new ProbidsSendMailAsyncTask();
                                // The canceler is posted before the mail task starts; the task
                                // runs in the background while the warning toast below is shown.
                                taskCanceler = new TaskCanceler(asyncTaskProbidsSendMail, false, SignIn_Screen.this, null, pd);
                                handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                                asyncTaskProbidsSendMail.execute("support@company.example", "Critical Bug", "Facebook user cannot login on Android");

                                tag.show();
                                pd.dismiss();
                                // CountDownTimer(9000, 1000) calls onTick about once a second for
                                // nine seconds and then onFinish; each call shows the same Toast
                                // again, keeping the short toast on screen for roughly nine
                                // seconds plus its own duration.
                                new CountDownTimer(9000, 1000)
                                {

                                    public void onTick(long millisUntilFinished) {tag.show();}
                                    public void onFinish() {tag.show();}

                                }.start();//set toast without disappearing immediately
                            } else {
                                Toast.makeText(SignIn_Screen.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            }
                            pd.dismiss();
                        }
                    }
                });
    }

    public void btnGoogleAuth(View v) {

        MultiClickPreventer.preventMultiClick(v);

        // The result comes back through onActivityResult with RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "DATA: " + data);
        Log.d(TAG, "resultCode: " + resultCode);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d(TAG, "RESULT: " + result.toString());
            Log.d(TAG, "result status: " + result.getStatus());

            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // The ID token is present because the options in onCreate asked for it; it becomes
                // the Firebase credential with a null access token.
                idToken = account.getIdToken();
                name = account.getDisplayName();
                email = account.getEmail();
                AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
                this.photoUri = account.getPhotoUrl();
                // An account without a photo gives an empty string, which the next check uses to
                // skip saving.
                this.photo = (photoUri != null) ? photoUri.toString() : "";

                if (photo.length() > 0) {//Save Google photo URL for use when signing this user up or logging in
                    SharedPreferences gogLinkedSP = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = gogLinkedSP.edit();
                    editor.putString("SocialPhoto_" + email, photo);
                    editor.commit();
                }

                firebaseAuthWithGoogle(credential);
            } else {
                // Google Sign In failed, update UI appropriately
                Toast.makeText(this, getString(R.string.SignInLoginUnsuccessful), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == FB_SIGN_IN) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Signs in to Firebase with the Google credential. On failure pd is dismissed only if an
     * earlier flow created it, since this path never makes one. On success the email from the
     * second provider entry goes to socialAuthSignUp; if no current user is found, nothing more
     * happens.
     */
    private void firebaseAuthWithGoogle(AuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(SignIn_Screen.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    task.getException().printStackTrace();
                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInAuthFailed), Toast.LENGTH_SHORT).show();
                    if (pd != null) {
                        pd.dismiss();
                    }
                } else {
                    FirebaseUser firebaseUser = mAuth.getCurrentUser();
                    if (firebaseUser != null) { //User is double checked to exist
                        String email = firebaseUser.getProviderData().get(1).getEmail();
                        socialAuthSignUp(email, "GOOGLE");
                    }
                    Log.d(TAG, "Login Successful");
                }
            }
        });
    }

    /**
     * Maps a social or fingerprint sign-in onto stored email-and-password credentials. For
     * Facebook and Google, linked credentials are used only when the provider email equals the
     * Original... value saved at linking; fingerprint has no such check, and an unknown method
     * leaves both values empty. Usable credentials fill the form and click sign-in; anything else
     * opens SignIn_SignUpOrLinkAccount with the email and method, then closes this screen.
     */
    public void socialAuthSignUp(String email, String authMethod) {
        String authEmail = (email != null) ? email : DEFAULT;
        SharedPreferences pref = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String userEmail = "";
        String userPassword = "";
        if (authMethod.equals("FACEBOOK")) {
            String origEmail = pref.getString("OriginalLinkedFacebookAuthEmail", DEFAULT);
            if (authEmail.equals(origEmail)) { //Only use the linked credentials when the email matches the one originally linked
                userEmail = pref.getString("LinkedFacebookAuthEmail", DEFAULT);
                userPassword = pref.getString("LinkedFacebookAuthPassword", DEFAULT);
            }
        } else if (authMethod.equals("GOOGLE")) {
            String origEmail = pref.getString("OriginalLinkedGoogleAuthEmail", DEFAULT);
            if (authEmail.equals(origEmail)) { //Only use the linked credentials when the email matches the one originally linked
                userEmail = pref.getString("LinkedGoogleAuthEmail", DEFAULT);
                userPassword = pref.getString("LinkedGoogleAuthPassword", DEFAULT);
            }
        } else if (authMethod.equals("FINGERPRINT")) {
            userEmail = pref.getString("LinkedFingerprintAuthEmail", DEFAULT);
            userPassword = pref.getString("LinkedFingerprintAuthPassword", DEFAULT);
        }

        if (authEmail != null) { //User is double checked to exist
            if (userEmail == null || userEmail.length() <= 2) {
                Intent login = new Intent(SignIn_Screen.this, SignIn_SignUpOrLinkAccount.class);
                login.putExtra("LinkedAuthEmail", authEmail);
                login.putExtra("authMethod", authMethod);

                startActivity(login);
                finish(); //Closes sign in screen activity so we don't end up coming back to it
            } else {
                //Legit user that we can log in programmatically.
                txtUsername.setText(userEmail);
                txtPassword.setText(userPassword);
                // The click runs the normal sign-in chain with the linked credentials, as if the
                // user had typed them and tapped the button.
                btnLogIn.performClick();
            }
        } else {
            Intent signUp = new Intent(SignIn_Screen.this, SignUp_CustomerOrVendor.class);
            signUp.putExtra("authMethod", authMethod);

            startActivity(signUp);
            finish(); //Closes sign in screen activity so we don't end up coming back to it
        }
    }

    /**
     * Starts the email-and-password chain. It needs a messaging token, a network connection and
     * both fields filled; otherwise it only shows a toast. The button is disabled until a later
     * step's onPostExecute enables it again.
     */
    public void btnLogin(View v) throws Exception{
        MultiClickPreventer.preventMultiClick(v);
        deviceToken = FirebaseInstanceId.getInstance().getToken();

        if (deviceToken == null || deviceToken.length() == 0) {
            Toast.makeText(SignIn_Screen.this, "Unable to get device token", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Utils_Network.isNetworkConnected(this)) {
            strUserEmail = txtUsername.getText().toString();
            strUserPassword = txtPassword.getText().toString();
            if (strUserEmail.equals("") || strUserPassword.equals("")) {
                Toast.makeText(SignIn_Screen.this, getString(R.string.SignInPleaseFillInAllInfo), Toast.LENGTH_SHORT).show();
            } else {
                super.onStart();
                btnLogIn.setEnabled(false);
                // The counter rises before any network step, so even a failed attempt stops
                // onResume's automatic click.
                numOfLoginAttempts++;

                // This encrypted value, not the typed text, later serves as the Firebase password
                // in signInFirebase, signInFirebaseTrim and createFirebaseUser.
                strUserPassword = Rijndael.encrypt(txtPassword.getText().toString()); //Encrypt the password only once

                SeeIfActiveUsernameAsyncTask asyncTaskSeeIfUsernameTaken = new SeeIfActiveUsernameAsyncTask();
                asyncTaskSeeIfUsernameTaken.execute(strUserEmail);
                // execute runs onPreExecute on this thread before returning, so pd here is already
                // the spinner just created by that task when it is handed to the canceler.
                taskCanceler = new TaskCanceler(asyncTaskSeeIfUsernameTaken, false, this, null, pd);
                handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
            }
        } else {
            Toast.makeText(this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Signs in to Firebase with the server-confirmed email and the encrypted password. On success
     * it writes the device token under Customers/<uid>/Device_Token, saves uid and token as
     * FireBaseID and FireBaseToken, and starts LoginAsyncTask only after that write succeeds; a
     * failed write ends the flow with a toast. A failed sign-in goes to signInFirebaseTrim with
     * the same arguments.
     */
    private void signInFirebase(String email, final String passOne, final String name) {
        // String.valueOf turns a null password into the text "null" instead of passing null on.
        mAuth.signInWithEmailAndPassword(email, String.valueOf(passOne)).addOnCompleteListener(SignIn_Screen.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success, update UI with the signed-in user's information
                    String CurrentUserUID = mAuth.getCurrentUser().getUid();
                    // The token is read again rather than reusing deviceToken; the same value goes
                    // to both the database and the preferences.
                    String device_token = FirebaseInstanceId.getInstance().getToken();

                    mUserDatabase.child(CurrentUserUID).child("Device_Token").setValue(device_token).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
                            String FireBaseCustIDLocal = mCurrentUser.getUid();
                            SharedPreferences prefLoginFB = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefLoginFB.edit();
                            editor.putString("FireBaseID", FireBaseCustIDLocal);
                            editor.putString("FireBaseToken", device_token);
                            editor.commit();

                            LoginAsyncTask asyncTaskLogin = new LoginAsyncTask();
                            taskCanceler = new TaskCanceler(asyncTaskLogin, false, SignIn_Screen.this, null, pd);
                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                            // Both values are passed, but LoginAsyncTask reads only the email and
                            // takes the password from txtPassword itself.
                            asyncTaskLogin.execute(strUserEmail, strUserPassword);

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            pd.dismiss();
                            Toast.makeText(SignIn_Screen.this, getString(R.string.SignInErrorSignIn), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // If sign in fails, retry with the trimmed password
                    Log.w(TAG, "signInWithEmail:failure", task.getException());
                    signInFirebaseTrim(email, passOne, name);
                }
            }
        });
    }

    /**
     * Second attempt with surrounding whitespace trimmed from the password, so a value "abc\n"
     * tried first as is is now tried as "abc". Success follows the same steps as signInFirebase.
     * On failure, an "unusual activity" message emails support with the email and shows a
     * long-lived warning; any other failure goes to createFirebaseUser with the untrimmed
     * password.
     */
    private void signInFirebaseTrim(final String email, final String passOne, final String name) {
        mAuth.signInWithEmailAndPassword(email, String.valueOf(passOne).trim()).addOnCompleteListener(SignIn_Screen.this, new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success, update UI with the signed-in user's information
                    String CurrentUserUID = mAuth.getCurrentUser().getUid();

                    String device_token = FirebaseInstanceId.getInstance().getToken();

                    mUserDatabase.child(CurrentUserUID).child("Device_Token").setValue(device_token).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
                            String FireBaseCustIDLocal = mCurrentUser.getUid();
                            SharedPreferences prefLoginFB = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefLoginFB.edit();
                            editor.putString("FireBaseID", FireBaseCustIDLocal);
                            editor.putString("FireBaseToken", device_token);
                            editor.commit();

                            LoginAsyncTask asyncTaskLogin = new LoginAsyncTask();
                            taskCanceler = new TaskCanceler(asyncTaskLogin, false, SignIn_Screen.this, null, pd);
                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                            asyncTaskLogin.execute(strUserEmail, strUserPassword);


                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            pd.dismiss();
                            Toast.makeText(SignIn_Screen.this, getString(R.string.SignInErrorSignIn), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // If sign in fails, display a message to the user.

                    Log.w(TAG, "signInWithEmail:failure", task.getException());
                    boolean suspiciousActivity = false;
                    if (task.getException() != null) {
                        if (task.getException().getMessage().contains("unusual activity")) {
                            suspiciousActivity = true;
                        }
                    }

                    // Suspicious activity ends the chain here: no account is created, and pd is
                    // dismissed.
                    if (suspiciousActivity) {
                        final Toast tag = Toast.makeText(getBaseContext(), "Suspicious activity detected with this account. Please wait a few minutes before logging in.", Toast.LENGTH_SHORT);

                        // Notify support about the suspicious login attempt
                        ProbidsSendMailAsyncTask asyncTaskProbidsSendMail = new ProbidsSendMailAsyncTask();
                        taskCanceler = new TaskCanceler(asyncTaskProbidsSendMail, false, SignIn_Screen.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                        asyncTaskProbidsSendMail.execute("support@company.example", "Critical Bug", "Android user cannot login through email and password. The user's email address is: " + email);

                        tag.show();
                        pd.dismiss();
                        new CountDownTimer(9000, 1000)
                        {

                            public void onTick(long millisUntilFinished) {tag.show();}
                            public void onFinish() {tag.show();}

                        }.start();//set toast without disappearing immediately
                    } else {
                        // Reached only when both sign-in attempts failed for another reason, so a
                        // Firebase account is created for this email with the password as first
                        // tried.
                        createFirebaseUser(email, passOne, name);
                    }
                }
            }
        });
    }

    /**
     * Creates the Firebase account, then writes two records in sequence. Customers/<uid> gets the
     * email, name and "default" image fields; CustomerIDsByEmail/<encoded email> gets the uid and
     * name. Each write starts only after the previous one succeeds, and any failure dismisses pd
     * with a toast, leaving earlier writes in place. After both writes it saves the credentials
     * and starts LoginAsyncTask.
     */
    public void createFirebaseUser(final String email, final String passOne, final String name) {
        mAuth.createUserWithEmailAndPassword(email, passOne).addOnCompleteListener(SignIn_Screen.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                //check if successful
                if (task.isSuccessful()) {
                    //user registration successful
                    FirebaseUser currentUser = mAuth.getCurrentUser();
                    FireBaseCustID = currentUser.getUid();

                    // mDatabase is reassigned per record; the second write reuses the same field
                    // with the by-email path.
                    mDatabase = FirebaseDatabase.getInstance().getReference().child("Customers").child(FireBaseCustID);

                    HashMap<String, String> userMap = new HashMap<>();
                    userMap.put("Email", email);
                    userMap.put("Name", name);
                    userMap.put("Image", "default");
                    userMap.put("Thumb_Image", "default");

                    mDatabase.setValue(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            //check if successful
                            if (task.isSuccessful()) {

                                //CREATE THE CUSTOMER BY EMAIL
                                String encodedEmail = Utils_Firebase.encodeEmail(email);
                                // Realtime Database keys may not contain '.', which email
                                // addresses usually do, so the key is the value from
                                // Utils_Firebase.encodeEmail rather than the raw address.
                                mDatabase = FirebaseDatabase.getInstance().getReference().child("CustomerIDsByEmail").child(encodedEmail);

                                HashMap<String, String> customerIDMap = new HashMap<>();
                                customerIDMap.put("customerID", FireBaseCustID);
                                customerIDMap.put("name", name);

                                mDatabase.setValue(customerIDMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            //SAVE EMAIL AND PASSWORD IN SHARED PREF THEN LOG IN
                                            SharedPreferences prefSignIn = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefSignIn.edit();
                                            editor.putString("UserEmail", email);
                                            // The typed password is stored, not the encrypted
                                            // strUserPassword; onResume later puts this value back
                                            // into the password field.
                                            editor.putString("UserPassword", txtPassword.getText().toString());
                                            editor.commit();

                                            LoginAsyncTask asyncTaskLogin = new LoginAsyncTask();
                                            taskCanceler = new TaskCanceler(asyncTaskLogin, false, SignIn_Screen.this, null, pd);
                                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                                            asyncTaskLogin.execute(strUserEmail, strUserPassword);

                                        } else {
                                            pd.dismiss();
                                            Toast.makeText(SignIn_Screen.this, getString(R.string.SignInErrorSignIn), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                pd.dismiss();
                                Toast.makeText(SignIn_Screen.this, getString(R.string.SignInErrorSignIn), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    pd.dismiss();
                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInAuthFailed), Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Only the Google button is registered with this listener in onCreate; other ids fall through
     * and nothing happens.
     */
    @Override
    public void onClick(View view) {
        MultiClickPreventer.preventMultiClick(view);
        if (view.getId() == R.id.btnGoogle) {
            btnGoogleAuth(view);
        }
    }

    /**
     * Posts a support mail request to the site's send-mail endpoint. The parameters are recipient,
     * subject and body, in that order; they are cleaned, joined with "|" and encrypted into one
     * userDataEncrypted field. flag drops to 0 only when an exception is caught, and onPostExecute
     * uses it to choose between checking the reply and a no-connection toast.
     */
    public class ProbidsSendMailAsyncTask extends AsyncTask<String, Void, String> {
        int flag = 1;
        String SendMail_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The URL is resolved before the background step, so doInBackground only reads the
            // stored string.
            SendMail_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_PROBIDS_SEND_MAIL_URL);


        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation utilsDbValidation = new Utils_DbValidation();

            String AuthorizeNetEmail = utilsDbValidation.cleanString(params[0], true);
            String Subject = utilsDbValidation.cleanString(params[1], true);
            String Body = utilsDbValidation.cleanString(params[2], true);

            HttpURLConnection httpUrlConnection = null;
            BufferedReader bufferedReader = null;
            try {
                URL url = new URL(SendMail_URL);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);

                httpUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces an earlier value for the same key, so the header
                // sent is plain application/json.
                httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                httpUrlConnection.connect();

                // The fields are joined with "|" before encryption; for example, a recipient "a",
                // subject "b" and body "c" become "a|b|c".
                String encoded = Rijndael.encrypt(AuthorizeNetEmail + "|" + Subject + "|" + Body);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encoded);

                DataOutputStream localDataOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                localDataOutputStream.writeBytes(jsonObject.toString());
                localDataOutputStream.flush();
                localDataOutputStream.close();

                StringBuilder stringBuilder = new StringBuilder();
                String dataRow;
                // Any status other than 200 returns null with flag still 1, so onPostExecute ends
                // in a catch when that null fails to parse.
                if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line;
                    bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8"));
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                } else {
                    Log.d(TAG, httpUrlConnection.getResponseMessage());
                    return null;
                }

                // Strip the response wrapper characters
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                // Utils_Main.sbToCleanString produces the string that onPostExecute receives as
                // result.
                dataRow = Utils_Main.sbToCleanString(stringBuilder);
                return dataRow;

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
                // The reader and the connection are released here whether the request returned
                // normally or threw.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The reply is only checked for being JSON, and its content is not used. pd, whichever
            // spinner is current, is dismissed in every branch.
            if (flag == 1) {
                try {
                    new JSONObject(result);

                    pd.dismiss();
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, "Error: Failed to Send Email", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, "Error: Failed to Send Email", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();

                Toast.makeText(SignIn_Screen.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First network step of btnLogin: sends the encrypted, cleaned username to the
     * suggest-username endpoint and reads back a status. "available" goes straight to
     * LoginCheckAsyncTask with the typed username; every other status, including a missing one,
     * goes through UserSearchAsyncTask first.
     */
    public class SeeIfActiveUsernameAsyncTask extends AsyncTask<String, Void, String> {
        int flag = 1;
        String SuggestUsername_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SuggestUsername_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SUGGEST_USERNAME_URL);


            // The shared spinner is created here, so it exists as soon as execute returns; the
            // later tasks in the chain reuse it and dismiss it without making their own.
            pd = new ProgressDialog(SignIn_Screen.this);
            pd.setMessage(getString(R.string.SignInAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation utilsDbValidation = new Utils_DbValidation();

            String userName = utilsDbValidation.cleanString(params[0], true);

            HttpURLConnection httpUrlConnection = null;
            try {
                URL url = new URL(SuggestUsername_URL);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);

                httpUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                httpUrlConnection.connect();

                String encoded = Rijndael.encrypt(userName);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encoded);

                DataOutputStream localDataOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                localDataOutputStream.writeBytes(jsonObject.toString());
                localDataOutputStream.flush();
                localDataOutputStream.close();

                BufferedReader bufferedReader;
                StringBuilder stringBuilder = new StringBuilder();
                String dataRow;
                if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line;
                    bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8"));
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                } else {
                    Log.d(TAG, httpUrlConnection.getResponseMessage());
                    return null;
                }

                // Same wrapper removal as in ProbidsSendMailAsyncTask: six leading and three
                // trailing characters, the last one being the appended newline.
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                dataRow = Utils_Main.sbToCleanString(stringBuilder);
                return dataRow;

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
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (flag == 1) {
                try {
                    // A null result from a non-200 reply fails in the JSONObject constructor and
                    // lands in a catch, which dismisses pd and shows the failed sign-in toast.
                    JSONObject jsonObject = new JSONObject(result);

                    String statusMessage = "";
                    if (jsonObject.has("status")) {
                        statusMessage = jsonObject.getString("status");
                    }

                    // For example, a reply {"status":"available"} goes to LoginCheckAsyncTask,
                    // while {"status":"unavailable"} or {} goes to UserSearchAsyncTask. Either way
                    // the next step gets strUserEmail, the typed username, not the cleaned copy
                    // sent above.
                    if (statusMessage.equals("available")) {
                        LoginCheckAsyncTask asyncTaskLoginCheck = new LoginCheckAsyncTask();
                        taskCanceler = new TaskCanceler(asyncTaskLoginCheck, false, SignIn_Screen.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                        asyncTaskLoginCheck.execute(strUserEmail);
                    } else if (statusMessage.equals("unavailable")) {
                        UserSearchAsyncTask asyncTaskUserSearch = new UserSearchAsyncTask();
                        taskCanceler = new TaskCanceler(asyncTaskUserSearch, false, SignIn_Screen.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                        asyncTaskUserSearch.execute(strUserEmail);
                    } else {
                        UserSearchAsyncTask asyncTaskUserSearch = new UserSearchAsyncTask();
                        taskCanceler = new TaskCanceler(asyncTaskUserSearch, false, SignIn_Screen.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                        asyncTaskUserSearch.execute(strUserEmail);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();

                Toast.makeText(SignIn_Screen.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }

            // Runs after every outcome, so the button is usable again even while the next task in
            // the chain is still running.
            btnLogIn.setEnabled(true);
        }
    }

    /**
     * Looks up the account behind the typed username by sending "1|" plus the cleaned name,
     * encrypted. On status "success", the email from the reply is what LoginCheckAsyncTask signs
     * in with; any other status falls back to the typed username.
     */
    public class UserSearchAsyncTask extends AsyncTask<String, Void, String> {
        int flag = 1;
        String SearchUser_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SearchUser_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SEARCH_USER_BY);
        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation utilsDbValidation = new Utils_DbValidation();

            String userName = utilsDbValidation.cleanString(params[0], true);

            HttpURLConnection httpUrlConnection = null;
            try {
                URL url = new URL(SearchUser_URL);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);

                httpUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                httpUrlConnection.connect();

                // The leading "1|" is a fixed first field of the request; for example, user1 is
                // sent as "1|user1" before encryption.
                String encoded = Rijndael.encrypt("1|" + userName);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encoded);

                DataOutputStream localDataOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                localDataOutputStream.writeBytes(jsonObject.toString());
                localDataOutputStream.flush();
                localDataOutputStream.close();

                BufferedReader bufferedReader;
                StringBuilder stringBuilder = new StringBuilder();
                String dataRow;
                if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line;
                    bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8"));
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                } else {
                    Log.d(TAG, httpUrlConnection.getResponseMessage());
                    return null;
                }

                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                dataRow = Utils_Main.sbToCleanString(stringBuilder);
                return dataRow;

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
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (flag == 1) {

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    String statusMessage = "";
                    if (jsonObject.has("status")) {
                        statusMessage = jsonObject.getString("status");
                    }

                    // A success reply without an email key leaves this empty. LoginCheckAsyncTask
                    // then sets possibleUserEmail to "", and on success falls back to
                    // strUserEmail.
                    String email = "";
                    if (jsonObject.has("email")) {
                        email = jsonObject.getString("email");
                    }

                    if (statusMessage.equals("success")) {
                        LoginCheckAsyncTask asyncTaskLoginCheck = new LoginCheckAsyncTask();
                        taskCanceler = new TaskCanceler(asyncTaskLoginCheck, false, SignIn_Screen.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                        asyncTaskLoginCheck.execute(email);
                    } else {
                        LoginCheckAsyncTask asyncTaskLoginCheck = new LoginCheckAsyncTask();
                        taskCanceler = new TaskCanceler(asyncTaskLoginCheck, false, SignIn_Screen.this, null, pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
                        asyncTaskLoginCheck.execute(strUserEmail);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();

                Toast.makeText(SignIn_Screen.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }

            // Re-enables the button after every outcome, even though LoginCheckAsyncTask may still
            // be running.
            btnLogIn.setEnabled(true);
        }
    }

    /**
     * Checks the credentials with the sign-in endpoint before any Firebase call. It sends
     * username|password|deviceToken, encrypted. Status "success" continues to signInFirebase.
     * "invalid" and "failure" end the flow with a toast, and "failure" with reason
     * "badcredentials" gets its own message.
     */
    public class LoginCheckAsyncTask extends AsyncTask<String, Void, String> {
        int flag = 1;
        String Login_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Login_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SIGNIN_URL);
        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation utilsDbValidation = new Utils_DbValidation();

            String userName = utilsDbValidation.cleanString(params[0], true);
            // The password is the cleaned text of the field, read on the background thread, not
            // the already encrypted strUserPassword; the whole payload is encrypted once below.
            String userPassword = utilsDbValidation.cleanString(txtPassword.getText().toString(), true);

            possibleUserEmail = userName;

            HttpURLConnection httpUrlConnection = null;
            try {
                URL url = new URL(Login_URL);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);

                httpUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                httpUrlConnection.connect();

                String encoded = Rijndael.encrypt(userName + "|" + userPassword + "|" + deviceToken);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encoded);

                DataOutputStream localDataOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                localDataOutputStream.writeBytes(jsonObject.toString());
                localDataOutputStream.flush();
                localDataOutputStream.close();

                BufferedReader bufferedReader;
                StringBuilder stringBuilder = new StringBuilder();
                String dataRow;
                if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line;
                    bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8"));
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                } else {
                    Log.d(TAG, httpUrlConnection.getResponseMessage());
                    return null;
                }

                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                dataRow = Utils_Main.sbToCleanString(stringBuilder);
                return dataRow;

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
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    String statusMessage = "";
                    if (jsonObject.has("status")) {
                        statusMessage = jsonObject.getString("status");
                    }

                    String Reason = "";
                    if (jsonObject.has("reason")) {
                        Reason = jsonObject.getString("reason");
                    }

                    if (statusMessage.equals("success")) {
                        if (possibleUserEmail.trim().length() == 0) { //If the BG service could not find the DB entry (example: fingerprint log in) use what was supplied on sign in screen
                            possibleUserEmail = strUserEmail;
                        }
                        // The encrypted strUserPassword becomes the Firebase password. The display
                        // name is a fixed string that createFirebaseUser stores if an account has
                        // to be made.
                        signInFirebase(possibleUserEmail, strUserPassword, "Marketplace User");
                    } else if (statusMessage.equals("invalid")) {
                        pd.dismiss();

                        Toast.makeText(SignIn_Screen.this, getString(R.string.SignInInvalid), Toast.LENGTH_SHORT).show();
                    } else if (statusMessage.equals("failure")) {
                        pd.dismiss();

                        if (Reason.equals("badcredentials")) {
                            Toast.makeText(SignIn_Screen.this, getString(R.string.SignInBadCred), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        pd.dismiss();

                        Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            } else if (flag == 0) {
                pd.dismiss();

                Toast.makeText(SignIn_Screen.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }

            // Re-enables the button after every outcome, including while the Firebase steps
            // started above are still pending.
            btnLogIn.setEnabled(true);
        }
    }

    /**
     * Final step: repeats the sign-in request and uses the reply to build the local session. On
     * success it saves the user id, random key, admin and role flags and the email, and restarts
     * UnseenMessagesService. It then opens the start-up screen chosen in preferences and closes
     * this one. Only params[0] is read; the password comes from txtPassword as in
     * LoginCheckAsyncTask.
     */
    public class LoginAsyncTask extends AsyncTask<String, Void, String> {
        int flag = 1;
        String Login_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Login_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SIGNIN_URL);
        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation utilsDbValidation = new Utils_DbValidation();

            String userName = utilsDbValidation.cleanString(params[0], true);
            // As in LoginCheckAsyncTask, the password sent is the cleaned field text, read from
            // the background thread.
            String userPassword = utilsDbValidation.cleanString(txtPassword.getText().toString(), true);

            HttpURLConnection httpUrlConnection = null;
            try {
                URL url = new URL(Login_URL);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);

                httpUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                httpUrlConnection.connect();

                String encoded = Rijndael.encrypt(userName + "|" + userPassword + "|" + deviceToken);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userDataEncrypted", encoded);

                DataOutputStream localDataOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                localDataOutputStream.writeBytes(jsonObject.toString());
                localDataOutputStream.flush();
                localDataOutputStream.close();

                BufferedReader bufferedReader;
                StringBuilder stringBuilder = new StringBuilder();
                String dataRow;
                if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line;
                    bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8"));
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                } else {
                    Log.d(TAG, httpUrlConnection.getResponseMessage());
                    return null;
                }

                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                dataRow = Utils_Main.sbToCleanString(stringBuilder);
                return dataRow;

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
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (flag == 1) {
                try {
                    // A null result from a non-200 reply fails to parse here and is handled by the
                    // catches below, which dismiss pd and show the failed sign-in toast.
                    JSONObject jsonObject = new JSONObject(result);

                    String statusMessage = "";
                    if (jsonObject.has("status")) {
                        statusMessage = jsonObject.getString("status");
                    }

                    String UserID = "";
                    if (jsonObject.has("userID")) {
                        UserID = jsonObject.getString("userID");
                    }

                    String Reason = "";
                    if (jsonObject.has("reason")) {
                        Reason = jsonObject.getString("reason");
                    }

                    String RandomKey = "";
                    if (jsonObject.has("random")) {
                        RandomKey = jsonObject.getString("random");
                    }

                    // isAdmin is read with getInt. The role flags are read as strings and compared
                    // case-insensitively to "true", so "True" becomes "YES" and any other value
                    // leaves "NO".
                    int isAdmin = 0;
                    if (jsonObject.has("isAdmin")) {
                        isAdmin = jsonObject.getInt("isAdmin");
                    }

                    String isCustomer = "NO";
                    if (jsonObject.has("isCustomer")) {
                        if (jsonObject.getString("isCustomer").toLowerCase().equals("true")) {
                            isCustomer = "YES";
                        }
                    }

                    String isVendor = "NO";
                    if (jsonObject.has("isVendor")) {
                        if (jsonObject.getString("isVendor").toLowerCase().equals("true")) {
                            isVendor = "YES";
                        }
                    }

                    String email = "";
                    if (jsonObject.has("email")) {
                        email = jsonObject.getString("email");
                    }

                    if (statusMessage.equals("success")) {
                        //Save the signed-in user's details
                        SharedPreferences prefLogin2 = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefLogin2.edit();
                        editor.putString("UserEmail", email);
                        // The typed password (not strUserPassword) is stored for onResume's
                        // automatic sign-in, and AppKey keeps the token that went into this
                        // request.
                        editor.putString("UserPassword", txtPassword.getText().toString());
                        editor.putString("UserID", UserID);
                        editor.putString("RandomKey", RandomKey);

                        editor.putString("AppKey", deviceToken);

                        editor.putInt("isAdmin", isAdmin);

                        editor.putString("IsCustomer", isCustomer);
                        editor.putString("IsVendor", isVendor);
                        editor.commit();

                        //Display the correct activity based on the user's preference settings
                        SharedPreferences defaultScreenPref = getSharedPreferences("AppData", Context.MODE_PRIVATE);
                        // StartUpScreen falls back to DEFAULTSCREEN, so a user who never chose one
                        // takes the Dashboard branch.
                        String defaultScreen = defaultScreenPref.getString("StartUpScreen", DEFAULTSCREEN);

                        //Restart the background service that shows notifications
                        Intent stopServiceIntent = new Intent(SignIn_Screen.this.getBaseContext(), UnseenMessagesService.class); //USED TO STOP SERVICE
                        // The service is stopped and then started again only after the session
                        // values above are committed.
                        stopService(stopServiceIntent); //USED TO STOP SERVICE

                        Intent serviceIntent = new Intent(SignIn_Screen.this.getBaseContext(), UnseenMessagesService.class);
                        startService(serviceIntent);

                        if (defaultScreen.equals("Dashboard")) {
                            // NEW_TASK with CLEAR_TASK clears the existing task so Dashboard
                            // becomes its root, and any activity started right after sits on top.
                            // For example, a customer-only user ends up on DashboardCustomer with
                            // Dashboard beneath it, while a user with both roles, or neither, sees
                            // Dashboard alone.
                            startActivity(new Intent(SignIn_Screen.this, Dashboard.class).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                            if (isCustomer.equals("YES") && isVendor.equals("YES")) {
                                //Users who are both customers and vendors stay on the main dashboard
                            } else if (isCustomer.equals("YES")) { //Show the dashboard if the user is just a customer
                                startActivity(new Intent(SignIn_Screen.this, DashboardCustomer.class));
                            } else if (isVendor.equals("YES")) { //Show the dashboard if the user is just a vendor
                                startActivity(new Intent(SignIn_Screen.this, DashboardVendor.class));
                            }
                        } else if (defaultScreen.equals("Add Post Screen")) {
                            startActivity(new Intent(SignIn_Screen.this, Dashboard.class).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            startActivity(new Intent(SignIn_Screen.this, Post_AddNew.class));
                        } else if (defaultScreen.equals("Find Work Screen")) {
                            // A customer-only user gets the same Dashboard plus DashboardCustomer
                            // stack as the Dashboard branch; everyone else gets Dashboard with
                            // Bid_SearchBids on top.
                            if (isCustomer.equals("YES") && !isVendor.equals("YES")) { //If the user is ONLY a customer then show the customer dashboard
                                startActivity(new Intent(SignIn_Screen.this, Dashboard.class).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                                if (isCustomer.equals("YES") && isVendor.equals("YES")) {
                                    //Users who are both customers and vendors stay on the main dashboard
                                } else if (isCustomer.equals("YES")) { //Show the dashboard if the user is just a customer
                                    startActivity(new Intent(SignIn_Screen.this, DashboardCustomer.class));
                                } else if (isVendor.equals("YES")) { //Show the dashboard if the user is just a vendor
                                    startActivity(new Intent(SignIn_Screen.this, DashboardVendor.class));
                                }
                            } else {
                                startActivity(new Intent(SignIn_Screen.this, Dashboard.class).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                startActivity(new Intent(SignIn_Screen.this, Bid_SearchBids.class));
                            }
                        } else if (defaultScreen.equals("My Posts Screen")) {
                            startActivity(new Intent(SignIn_Screen.this, Dashboard.class).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            startActivity(new Intent(SignIn_Screen.this, Post_ViewAllPosts.class));
                        } else if (defaultScreen.equals("Messages Screen")) {
                            startActivity(new Intent(SignIn_Screen.this, Dashboard.class).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            startActivity(new Intent(SignIn_Screen.this, Message_Dashboard.class));
                        }

                        pd.dismiss();

                        finish(); //Close the sign in screen so it does not stay in the back stack
                    } else if (statusMessage.equals("invalid")) {
                        pd.dismiss();

                        Toast.makeText(SignIn_Screen.this, getString(R.string.SignInInvalid), Toast.LENGTH_SHORT).show();
                    } else if (statusMessage.equals("failure")) {
                        pd.dismiss();

                        // The reason field distinguishes bad credentials from other failures; a
                        // missing reason leaves "" and gets the generic message.
                        if (Reason.equals("badcredentials")) {
                            Toast.makeText(SignIn_Screen.this, getString(R.string.SignInBadCred), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        pd.dismiss();

                        Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);

                    pd.dismiss();

                    Toast.makeText(SignIn_Screen.this, getString(R.string.SignInFailedSignIn), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                pd.dismiss();

                Toast.makeText(SignIn_Screen.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }

            // Re-enables the button after every outcome, including the success path that has
            // already called finish().
            btnLogIn.setEnabled(true);
        }
    }
}

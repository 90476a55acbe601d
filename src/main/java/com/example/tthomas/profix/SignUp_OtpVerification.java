/*
 * Runs the phone-verification step of sign-up with Firebase phone authentication and then sends
 * the user on to the next screen. onStart normalizes the phone number from the launching intent
 * and starts verification. The shared mCallbacks object handles the outcome: it signs in directly
 * when the number is verified automatically, or it stores the verification ID and resend token so
 * that btnVerify and btnResend can use them. A successful sign-in starts PhoneVerifyAsyncTask to
 * POST the user ID to the server, and it routes onward without waiting for the reply. btnSkip and
 * the SMS-quota failure route the same way without verifying.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp_OtpVerification extends AppCompatActivity {
    private final String TAG = this.getClass().getName();
    private FirebaseAuth mAuth;
    /**
     * Bundle key under which mVerificationInProgress is kept across activity recreation.
     */
    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";
    EditText verificationCode;
    /**
     * Set only by onCodeSent; btnVerify refuses to build a credential while it is still null or
     * empty.
     */
    private String mVerificationId;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Stored by onCodeSent for btnResend; it is null until the first code has been sent.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    /**
     * Read from the "strUserID" extra in onStart and passed as the only argument to
     * PhoneVerifyAsyncTask after sign-in.
     */
    public String strUserID;
    public String phoneNumber;

    String email = "";
    String firstName = "";
    String lastName = "";
    String companyName = "";
    String intentCustomerOrVendor = "";

    /**
     * True from the verifyPhoneNumber request until a completed or failed callback. onStart checks
     * it so that returning to the screen does not send a second request while one is pending.
     */
    private boolean mVerificationInProgress = false;

    Boolean shouldAllowBack=false;
    @Override
    public void onBackPressed(){
        // shouldAllowBack starts false, so back presses are swallowed unless something sets it.
        if (shouldAllowBack){
            super.onBackPressed();
        } else {
            // Back button is disabled on this screen
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_otp);
        verificationCode = (EditText) findViewById(R.id.verificationCode);

        Intent intent = getIntent();
        // Each extra is copied only when present, so an absent key leaves the field at its ""
        // default. hasExtra being true guarantees getExtras() is non-null.
        if(getIntent().hasExtra("email"))
        {
            Bundle extras = intent.getExtras();
            Objects.requireNonNull(extras);
            this.email = extras.getString("email");
        }
        if(getIntent().hasExtra("firstName"))
        {
            Bundle extras = intent.getExtras();
            Objects.requireNonNull(extras);
            this.firstName = extras.getString("firstName");
        }
        if(getIntent().hasExtra("lastName"))
        {
            Bundle extras = intent.getExtras();
            Objects.requireNonNull(extras);
            this.lastName = extras.getString("lastName");
        }
        if(getIntent().hasExtra("companyName"))
        {
            Bundle extras = intent.getExtras();
            Objects.requireNonNull(extras);
            this.companyName = extras.getString("companyName");
        }
        if(getIntent().hasExtra("intentCustomerOrVendor"))
        {
            Bundle extras = intent.getExtras();
            Objects.requireNonNull(extras);
            this.intentCustomerOrVendor = extras.getString("intentCustomerOrVendor");
        }
        // mAuth and mCallbacks are both created here, before onStart uses mCallbacks to start
        // verification and sign-in later uses mAuth.
        mAuth = FirebaseAuth.getInstance();

        // Initialize phone auth callbacks
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Skips code entry entirely: the credential goes straight to the same sign-in path
            // that btnVerify uses.
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.d(TAG, "onVerificationCompleted:" + credential);

                // Cleared so that a later onStart may start a fresh verification.
                mVerificationInProgress = false;

                Toast.makeText(SignUp_OtpVerification.this, "Your Phone Number Was Auto Verified", Toast.LENGTH_SHORT).show();

                signInWithPhoneAuthCredential(credential);
            }

            // Clears the pending flag first, then gives feedback for only two exception types. Any
            // other failure is logged and leaves the user on this screen.
            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e);

                mVerificationInProgress = false;

                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    Toast.makeText(SignUp_OtpVerification.this, "Invalid Phone Number", Toast.LENGTH_SHORT).show();
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Snackbar.make(findViewById(android.R.id.content), "Could Not Verify Phone Number at this Time", Snackbar.LENGTH_SHORT).show();
                    // When the SMS quota is exhausted, sign-up continues as if skipped. Unlike the
                    // other routes, which copy every extra of the launching intent, this one sends
                    // five named fields plus the normalized phoneNumber, for example
                    // "+15551234567".
                    if (Utils_Main.INCLUDE_ACCEPT_PAYMENT_SIGN_UP_STEP){
                        if (intentCustomerOrVendor.equals("VENDOR")){
                            Intent intent = new Intent(SignUp_OtpVerification.this, SignUp_AcceptPayments.class);
                            intent.putExtra("phoneNumber", phoneNumber);
                            intent.putExtra("email", email);
                            intent.putExtra("firstName", firstName);
                            intent.putExtra("lastName", lastName);
                            intent.putExtra("companyName", companyName);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(SignUp_OtpVerification.this, SignIn_Screen.class);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(SignUp_OtpVerification.this, SignIn_Screen.class);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:" + verificationId);

                // Save verification ID and resending token so we can use them later
                mVerificationId = verificationId;
                // mVerificationId and mResendToken are the only state btnVerify and btnResend need
                // from this callback.
                mResendToken = token;
            }
        };
    }

    /**
     * Rebuilds phoneNumber in E.164-style form on every start before deciding whether to request a
     * code.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // The launching intent must carry a "phoneNumber" extra, because its value is dereferenced
        // immediately by replaceAll.
        phoneNumber = intent.getExtras().getString("phoneNumber");
        phoneNumber = phoneNumber.replaceAll("\\s+","");
        phoneNumber = phoneNumber.replace("-", "");
        phoneNumber = phoneNumber.replace("(", "");
        phoneNumber = phoneNumber.replace(")", "");

        // Examples: "(555) 123-4567" becomes "5551234567" and gets "+1" added. "1 555 123 4567"
        // becomes "15551234567", which is 11 digits with a leading 1, so it becomes
        // "+15551234567". "+1 555-123-4567" already starts with "+1" and is kept as
        // "+15551234567".
        if (phoneNumber.startsWith("1") && phoneNumber.length() == 11){
            phoneNumber = "+" + phoneNumber;
        } else if (!phoneNumber.startsWith("+1")){
            phoneNumber = "+1" + phoneNumber;
        }

        // May be null if the extra is absent; it is only used later as the async task's parameter.
        strUserID = intent.getExtras().getString("strUserID");

        // Start verification unless one is already running
        if (!mVerificationInProgress && validatePhoneNumber()) {
            // Starts at most one request per pending verification; the callbacks in mCallbacks
            // decide what happens next.
            startPhoneNumberVerification(phoneNumber);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the pending flag so the recreated activity can read it back in
        // onRestoreInstanceState.
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, mVerificationInProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag saved by onSaveInstanceState.
        mVerificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
    }

    /**
     * Asks Firebase to send or auto-verify a code with a 60-second auto-retrieval timeout.
     * Callbacks are bound to this activity. The pending flag is set as soon as the request is
     * issued.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks

        mVerificationInProgress = true;
    }

    /**
     * Combines the ID saved in onCodeSent with the typed code and hands the credential to the
     * shared sign-in path. The Toast reports the normalized phoneNumber.
     */
    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        try {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithPhoneAuthCredential(credential);
        } catch (Error error){
            Toast.makeText(SignUp_OtpVerification.this, "Error Verifying Phone Number: " + phoneNumber, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same request as startPhoneNumberVerification but with the resend token. It leaves
     * mVerificationInProgress unchanged, and with a null token it behaves as a plain request.
     */
    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    /**
     * Final step for both the manual and the automatic paths. The listener is tied to this
     * activity, so it is dropped if the activity stops before the task finishes.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, record the verification and move on
                            Log.d(TAG, "signInWithCredential:success");

                            // Fire-and-forget: navigation below proceeds at once, and the server's
                            // answer only appears later as a Toast from onPostExecute.
                            new SignUp_OtpVerification.PhoneVerifyAsyncTask().execute(strUserID);
                            // Same routing as btnSkip and the quota branch; SignUp_AcceptPayments
                            // gets what this screen was given.
                            if (Utils_Main.INCLUDE_ACCEPT_PAYMENT_SIGN_UP_STEP){
                                if (intentCustomerOrVendor.equals("VENDOR")) {
                                    Intent intent = new Intent(SignUp_OtpVerification.this, SignUp_AcceptPayments.class);
                                    // putExtras(Intent) copies every extra this screen was
                                    // launched with, including the raw phoneNumber and strUserID,
                                    // not the normalized number.
                                    intent.putExtras(getIntent());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(SignUp_OtpVerification.this, SignIn_Screen.class);
                                    startActivity(intent);
                                }
                            } else {
                                Intent intent = new Intent(SignUp_OtpVerification.this, SignIn_Screen.class);
                                startActivity(intent);
                            }
                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            // Only a wrong or expired code gets visible feedback; other failures
                            // are logged and the user stays here.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                Toast.makeText(SignUp_OtpVerification.this, "Invalid Code", Toast.LENGTH_SHORT).show();

                                verificationCode.setError("Invalid code.");
                            }
                        }
                    }
                });
    }


    /**
     * Rejects only null or empty input; no format check is done here.
     */
    private boolean validatePhoneNumber() {
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(SignUp_OtpVerification.this, "Phone number is required!", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Click handler: checks both inputs before building a credential. An empty code marks the
     * field; a missing verification ID, meaning onCodeSent has not fired, shows a Toast.
     */
    public void btnVerify(View view) {
        String code = verificationCode.getText().toString();
        if (TextUtils.isEmpty(code)) {
            verificationCode.setError("Cannot be empty.");
            return;
        }
        // Also empty when the number was auto-verified without a code being sent.
        if (TextUtils.isEmpty(mVerificationId)){
            Toast.makeText(SignUp_OtpVerification.this, "Verification Error", Toast.LENGTH_SHORT).show();
            return;
        }
        verifyPhoneNumberWithCode(mVerificationId, code);
    }

    public void btnResend(View view) {
        Toast.makeText(SignUp_OtpVerification.this, "Code was resent to " + phoneNumber, Toast.LENGTH_SHORT).show();
        // The confirmation Toast is shown before the request is made, whatever the outcome.
        resendVerificationCode(phoneNumber, mResendToken);
    }

    //region Async Tasks
    public class PhoneVerifyAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * POSTs the encrypted user ID to the server and reports the JSON reply as a Toast. The
         * endpoint is the concatenation of two string resources, built in onPreExecute.
         */
        String OTPSave_URL;
        ProgressDialog pd;
        /**
         * Starts at 1 and is set to 0 by every catch in doInBackground; onPostExecute reads it to
         * choose between parsing the result and showing the no-internet message.
         */
        int flag = 1;   // 1 -> successful, 0 -> error

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resolved on the UI thread before doInBackground reads it.
            OTPSave_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_OTP_URL);
        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation utilsDbValidation = new Utils_DbValidation();

            // execute must be given at least one argument; here it is strUserID, which may be
            // null.
            String userID = params[0];

            HttpURLConnection conn = null;
            try {
                //create the URL object
                URL url = new URL(OTPSave_URL);

                //create the URL connection
                conn = (HttpURLConnection) url.openConnection();

                //set the request method & properties
                conn.setRequestMethod("POST");
                // Output is enabled for the JSON body; input is enabled for reading the reply.
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces an earlier value for the same key, so only
                // "application/json" is sent.
                conn.setRequestProperty("Content-Type", "application/json");

                //connect
                conn.connect();

                // The body is a single JSON object whose "userDataEncrypted" field holds the
                // result of Rijndael.encrypt on the user ID.
                String userDataEncrypted = Rijndael.encrypt(userID);
                JSONObject userDataJson = new JSONObject();
                userDataJson.put("userDataEncrypted", userDataEncrypted);

                // Send HTTP Post request:
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // The stream is closed in finally so that a failed write still releases it before
                // the response is read.
                try {
                    dos.writeBytes(userDataJson.toString());
                    dos.flush();
                } finally {
                    dos.close();
                }

                StringBuilder server_response = new StringBuilder();
                // The body is read only on HTTP 200; any other status just logs the message and
                // leaves server_response empty.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    /* Receive the response */
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream(), "utf-8"));
                    try {
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            // Each line gets a trailing "\n", so the buffer always ends with a
                            // newline when anything was read.
                            server_response.append(inputLine + "\n");
                        }
                    } finally {
                        in.close();
                    }
                } else {
                    Log.d(TAG, conn.getResponseMessage()); // gives err message
                }

                // strip the wrapping characters around the response
                server_response.deleteCharAt(0);
                // With the call above, these six calls remove the first six characters. If the
                // buffer is empty after a non-200 reply, the first call throws
                // StringIndexOutOfBoundsException, and the last catch turns that into flag 0.
                server_response.deleteCharAt(0);
                server_response.deleteCharAt(0);
                server_response.deleteCharAt(0);
                server_response.deleteCharAt(0);
                server_response.deleteCharAt(0);
                // Removes the last three characters. The first of these is the "\n" appended after
                // the final line.
                server_response.deleteCharAt(server_response.length() - 1);
                server_response.deleteCharAt(server_response.length() - 1);
                server_response.deleteCharAt(server_response.length() - 1);
                Log.d(TAG, Utils_Main.sbToCleanString(server_response));
                return Utils_Main.sbToCleanString(server_response);
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                // Each catch logs, sets flag to 0 and falls through to the final return null.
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
                // Runs on both the success and the failure paths, after the streams have been
                // closed.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Reached only after an exception; the success path returns from inside the try.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On flag 1 the result is parsed as JSON. A missing "status" leaves "", which matches
            // neither branch and shows nothing.
            if (flag == 1) {
                // no error
                try {
                    JSONObject ReturnJson = new JSONObject(result);
                    String ReturnStatus = "";
                    String Reason = "";
                    if (ReturnJson.has("status")) {
                        ReturnStatus = ReturnJson.getString("status").trim();
                    }
                    if (ReturnJson.has("reason")) {
                        Reason = ReturnJson.getString("reason").trim();
                    }

                    // Success is silent because navigation has already happened. Only an explicit
                    // "failure" or an unparseable reply produces a Toast.
                    if (ReturnStatus.equals("success")) {
                    } else if (ReturnStatus.equals("failure")) {
                        Toast.makeText(SignUp_OtpVerification.this, "Could Not Verify Phone Number at this Time", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SignUp_OtpVerification.this, "Could Not Verify Phone Number at this Time", Toast.LENGTH_SHORT).show();
                }
            } else if (flag == 0) {
                // error has occured
                Toast.makeText(SignUp_OtpVerification.this, getString(R.string.NoInternetWarningMessage), Toast.LENGTH_SHORT).show();
            }
        }
    }
    //endregion

    public void btnSkip(View view) {
        // Same routing as a successful sign-in: vendors go to SignUp_AcceptPayments with every
        // original extra only when the payment step is enabled; everyone else goes to
        // SignIn_Screen.
        if (Utils_Main.INCLUDE_ACCEPT_PAYMENT_SIGN_UP_STEP){
            if (intentCustomerOrVendor.equals("VENDOR")) {
                Intent intent = new Intent(SignUp_OtpVerification.this, SignUp_AcceptPayments.class);
                intent.putExtras(getIntent());
                startActivity(intent);
            } else {
                Intent intent = new Intent(SignUp_OtpVerification.this, SignIn_Screen.class);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(SignUp_OtpVerification.this, SignIn_Screen.class);
            startActivity(intent);
        }
    }
}

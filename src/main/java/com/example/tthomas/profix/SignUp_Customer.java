/*
 * Collects a new customer's or vendor's profile, checks it on the device, then registers the
 * account in dependent asynchronous steps. First Firebase Authentication creates the user with the
 * encrypted password. Then two Firebase Realtime Database writes store the profile under the user
 * ID and in an email-keyed index. Finally SignUpCustAsyncTask posts the whole profile to the
 * sign-up web endpoint as one encrypted, pipe-delimited token. onCreate prefills fields and
 * checkboxes from intent extras, btnSignUp runs the checks and calls registerToFirebase, and each
 * completion listener starts the next step only when the previous one succeeded. Shared fields
 * carry state between these stages, including EncryptedPassword, FireBaseCustID, deviceToken,
 * cleanState, the checkbox strings and ProgressDialogSignUp, which every failure branch dismisses;
 * on server success onPostExecute stores session data in the "AppData" preferences and opens the
 * next sign-up screen.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp_Customer extends AppCompatActivity
{
    /**
     * Log tag built from the runtime class name, used by the catch blocks of the background
     * request.
     */
    private final String TAG = this.getClass().getName();
    Button signUpBtn;
    CardView shareInfoCard;
    /**
     * txtMobile and txtPhone get a +1 phone mask in onCreate; txtName holds first and last name
     * together, which btnSignUp checks by splitting on spaces and the upload splits with
     * getFirstName and getLastName.
     */
    EditText txtName,txtUserName, txtEmail, txtMobile, txtAddressLine1, txtAddressLine2, txtAddressCity, txtAddressState, txtAddressZIP, txtPhone,txtPassword, txtRePassword,txtCompanyName;
    /**
     * Read from the starting intent without a presence check, so either may be null;
     * registerToFirebase tests authMethod for null and length before using it.
     */
    String LinkedAuthEmail = "", authMethod = "";
    TextView termsTxt, textViewPersonalHeadingText, textViewLocationDetails;
    CheckBox termsCheckBox, chkEmail, CheckBoxSMS, CheckBoxShareInfo;
    /**
     * ProgressDialogSignUp is created in btnSignUp before registerToFirebase runs, because the
     * Firebase listeners and onPostExecute all dismiss it.
     */
    ProgressDialog pd, ProgressDialogSignUp;
    /**
     * EncryptedPassword is the Rijndael output of the trimmed typed password, used as the Firebase
     * Authentication password and passed to the background task; FireBaseCustID is the Firebase
     * user ID, set once account creation succeeds.
     */
    String EncryptedPassword, FireBaseCustID;
    /**
     * Routing switches read by onPostExecute in this order: goToProfilePic, then goToVendorStep,
     * then otpVerification; goToVendorStep also picks the progress message, and shouldAllowBack
     * decides whether a back press clears the stored session.
     */
    Boolean otpVerification = true, shouldAllowBack = true, goToVendorStep = false, goToProfilePic = true;
    /**
     * State text after convertState, recomputed on every sign-up attempt and uploaded instead of
     * the raw field text.
     */
    String cleanState = "";
    /**
     * Holds the timeout runnable posted in registerToFirebase for the current sign-up task.
     */
    private TaskCanceler taskCanceler;
    /**
     * Intent-extra copies default to "" or, for checkbox flags, "0", so absent extras leave a
     * non-null value for the equals and trim checks in onCreate; the str*Checked values are
     * "1"/"0" checkbox states built just before upload and forwarded to the next screen.
     */
    String intentCustomerOrVendor = "", intentEmail = "" ,intentUsername = "",intentPhone = "",intentAddressOne = "",intentAddressTwo = "", intentCity = "", intentState = "", intentZip = "", intentLat = "", intentLon = "", intentPassword = "", intentFirstName = "", intentLastName = "", intentCompanyName = "", intentShareInfoChecked = "0", intentTermsCheck = "0", intentEmailNotifications = "0", intentSmsNotifications = "0", strSMSchecked = "0", strEmailChecked = "0", strTermChecked = "0", strShareInfoChecked = "0", deviceToken = "";

    /**
     * Created during activity construction on the main thread, so it posts to the main looper; it
     * schedules the task canceler.
     */
    private Handler handler = new Handler();
    private FirebaseAuth mAuth;
    /**
     * Reused for both database writes, pointed at the email index node before the second write.
     */
    private DatabaseReference mDatabase;


    @Override
    public void onBackPressed()
    {
            // When back is not allowed, the session is wiped instead of just closing: user ID,
            // email, password and both keys are overwritten with empty strings, Firebase signs out
            // and the sign-in screen replaces this one.
            if(shouldAllowBack == false)
            {
                //clear user data on back pressed
                SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("UserID", "");
                editor.putString("UserEmail", "");
                editor.putString("UserPassword", "");
                editor.putString("RandomKey", "");
                editor.putString("AppKey", "");
                // commit writes synchronously, so the cleared values are on disk before sign-out
                // and navigation.
                editor.commit();
                //sign out user from firebase
                FirebaseAuth.getInstance().signOut();
                Intent in = new Intent(this,SignIn_Screen.class);
                startActivity(in);
                finish();
            }
            else
            {
                // Default behaviour: close this screen and return to the previous one.
                super.onBackPressed();
            }
    }

    /**
     * Opens the in-app WebView activity on the terms page; MultiClickPreventer stops repeated taps
     * from launching several copies.
     */
    public void termsButton(View view)
    {
        MultiClickPreventer.preventMultiClick(view);
        Intent dawebview = new Intent(this,WebView.class);
        dawebview.putExtra("PageHeading","Terms of Service");
        dawebview.putExtra("URLData","https://app.example/TermsOfService.aspx?isMobile=YES&isAndroid=YES");
        startActivity(dawebview);
    }

    /**
     * Closes the screen without the session clean-up that onBackPressed may perform.
     */
    public void backButton(View view)
    {
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Builds the form in a fixed order: bind views, copy extras into the intent fields, attach
     * phone masks, clear the phone fields, then set checkboxes, role-specific views and prefilled
     * text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_customer);
        mAuth = FirebaseAuth.getInstance();
        signUpBtn = (Button)findViewById(R.id.btnSignUp);
        shareInfoCard = (CardView)findViewById(R.id.shareInfoCard);
        txtName = (EditText)findViewById(R.id.txtName);
        txtUserName = (EditText)findViewById(R.id.txtUserName);
        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtMobile = (EditText)findViewById(R.id.txtMobile);
        txtAddressLine1 = (EditText)findViewById(R.id.txtAddressLine1);
        txtAddressLine2 = (EditText)findViewById(R.id.txtAddressLine2);
        txtAddressCity = (EditText)findViewById(R.id.txtAddressCity);
        txtAddressState = (EditText)findViewById(R.id.txtAddressState);
        txtAddressZIP = (EditText)findViewById(R.id.txtAddressZIP);
        txtPhone = (EditText)findViewById(R.id.txtPhone);
        txtPassword =(EditText)findViewById(R.id.txtPassword);
        txtRePassword = (EditText)findViewById(R.id.txtRePassword);
        termsTxt = (TextView)findViewById(R.id.termsTxt);
        termsCheckBox = (CheckBox)findViewById(R.id.CheckBoxTerms);
        chkEmail = (CheckBox)findViewById(R.id.CheckBoxEmail);
        CheckBoxSMS = (CheckBox)findViewById(R.id.CheckBoxSMS);
        txtCompanyName = (EditText)findViewById(R.id.txtCompanyName);
        CheckBoxShareInfo = (CheckBox)findViewById(R.id.CheckBoxShareInfo);
        Intent inn = getIntent();
        // getExtras() is used with no null check, so the starting intent must carry an extras
        // bundle; a missing key here gives null rather than "".
        authMethod = inn.getExtras().getString("authMethod");
        LinkedAuthEmail = inn.getExtras().getString("LinkedAuthEmail");
        textViewLocationDetails = (TextView)findViewById(R.id.textViewLocationDetails);
        textViewPersonalHeadingText = findViewById(R.id.textViewPersonalHeadingText);

        // Each optional extra is copied only when present, otherwise the field keeps its default.
        if (getIntent().hasExtra("customerOrVendor"))
        {
            intentCustomerOrVendor = getIntent().getExtras().getString("customerOrVendor");
        }
        if (getIntent().hasExtra("email"))
        {
            intentEmail = getIntent().getExtras().getString("email");
        }
        if (getIntent().hasExtra("username"))
        {
            intentUsername = getIntent().getExtras().getString("username");
        }
        if (getIntent().hasExtra("phone"))
        {
            intentPhone = getIntent().getExtras().getString("phone");
        }
        if (getIntent().hasExtra("addressOne"))
        {
            intentAddressOne = getIntent().getExtras().getString("addressOne");
        }
        if (getIntent().hasExtra("addressTwo"))
        {
            intentAddressTwo = getIntent().getExtras().getString("addressTwo");
        }
        if (getIntent().hasExtra("city"))
        {
            intentCity = getIntent().getExtras().getString("city");
        }
        if (getIntent().hasExtra("state"))
        {
            intentState = getIntent().getExtras().getString("state");
        }
        if (getIntent().hasExtra("zip"))
        {
            intentZip = getIntent().getExtras().getString("zip");
        }
        if (getIntent().hasExtra("lat"))
        {
            intentLat = getIntent().getExtras().getString("lat");
        }
        if (getIntent().hasExtra("lon"))
        {
            intentLon = getIntent().getExtras().getString("lon");
        }
        if (getIntent().hasExtra("password"))
        {
            intentPassword = getIntent().getExtras().getString("password");
        }
        if (getIntent().hasExtra("firstName"))
        {
            intentFirstName = getIntent().getExtras().getString("firstName");
        }
        if (getIntent().hasExtra("lastName"))
        {
            intentLastName = getIntent().getExtras().getString("lastName");
        }
        if (getIntent().hasExtra("companyName"))
        {
            intentCompanyName = getIntent().getExtras().getString("companyName");
        }
        if (getIntent().hasExtra("companyName"))
        {
            intentCompanyName = getIntent().getExtras().getString("companyName");
        }
        if (getIntent().hasExtra("emailNotifications"))
        {
            intentEmailNotifications = getIntent().getExtras().getString("emailNotifications");
        }
        if (getIntent().hasExtra("smsNotifications"))
        {
            intentSmsNotifications = getIntent().getExtras().getString("smsNotifications");
        }
        if (getIntent().hasExtra("termsCheck"))
        {
            intentTermsCheck = getIntent().getExtras().getString("termsCheck");
        }
        if (getIntent().hasExtra("shareInfoCheck"))
        {
            intentShareInfoChecked = getIntent().getExtras().getString("shareInfoCheck");
        }

        // Formats input as a +1 number with ten digits, e.g. typing 5551234567 shows "+1 (555)
        // 123-4567"; the same listener is registered as text watcher and focus listener.
        MaskedTextChangedListener listener = new MaskedTextChangedListener(
                "+1 ([000]) [000]-[0000]",
                txtMobile
        );

        txtMobile.addTextChangedListener(listener);
        txtMobile.setOnFocusChangeListener(listener);
        MaskedTextChangedListener listener2 = new MaskedTextChangedListener(
                "+1 ([000]) [000]-[0000]",
                txtPhone
        );

        txtPhone.addTextChangedListener(listener2);
        txtPhone.setOnFocusChangeListener(listener2);




        // Cleared after the masks are attached and before intentPhone, if any, is written back
        // into txtMobile below.
        txtMobile.setText("");
        txtPhone.setText("");

        //set emailCheckbox to false always then check if it SHOULD be checked or not
        chkEmail.setChecked(false);
        // Checkbox extras use "1" for checked; any other value, including the "0" default, leaves
        // the box unchecked.
        if(intentEmailNotifications.equals("1"))
        {
            chkEmail.setChecked(true);
        }
        CheckBoxSMS.setChecked(false);
        if(intentSmsNotifications.equals("1"))
        {
            CheckBoxSMS.setChecked(true);
        }

        CheckBoxShareInfo.setChecked(false);
        if(intentShareInfoChecked.equals("1"))
        {
            CheckBoxShareInfo.setChecked(true);
        }
        termsCheckBox.setChecked(false);
        if(intentTermsCheck.equals("1"))
        {
            termsCheckBox.setChecked(true);
        }
        // Role picks the location heading and whether the company name and share-info views show;
        // any other role value leaves the layout as inflated and goToVendorStep false.
        if(intentCustomerOrVendor.equals("CUSTOMER"))
        {
            textViewLocationDetails.setText("HOME LOCATION DETAILS");
            txtCompanyName.setVisibility(View.GONE);
            CheckBoxShareInfo.setVisibility(View.GONE);
            shareInfoCard.setVisibility(View.GONE);
            goToVendorStep = false;

        }
        else if(intentCustomerOrVendor.equals("VENDOR"))
        {
            textViewLocationDetails.setText("OFFICE LOCATION");
            textViewPersonalHeadingText.setText("DETAILS");
            txtCompanyName.setVisibility(View.VISIBLE);
            CheckBoxShareInfo.setVisibility(View.VISIBLE);
            shareInfoCard.setVisibility(View.VISIBLE);
            goToVendorStep = true;
        }

        // Only non-blank values are written, so blank extras keep the layout's own text.
        if(intentEmail.trim().length() > 0)
        {
            txtEmail.setText(intentEmail);
        }
        if(intentUsername.trim().length() > 0)
        {
            txtUserName.setText(intentUsername);
        }
        if(intentPhone.trim().length() > 0)
        {
            txtMobile.setText(intentPhone);
        }
        if(intentAddressOne.trim().length() > 0)
        {
            txtAddressLine1.setText(intentAddressOne);
        }
        if(intentAddressTwo.trim().length() > 0)
        {
            txtAddressLine2.setText(intentAddressTwo);
        }
        if(intentCity.trim().length() > 0)
        {
            txtAddressCity.setText(intentCity);
        }
        if(intentState.trim().length() > 0)
        {
            txtAddressState.setText(intentState);
        }
        if(intentZip.trim().length() > 0)
        {
            txtAddressZIP.setText(intentZip);
        }
        // Both password fields get the same value so the match check in btnSignUp passes without
        // retyping.
        if(intentPassword.trim().length() > 0)
        {
            txtPassword.setText(intentPassword);
            txtRePassword.setText(intentPassword);
        }
        if(intentFirstName.trim().length() > 0)
        {
            txtName.setText(intentFirstName);
        }
        // Appends the last name after a space, e.g. "Ann" and "Lee" give "Ann Lee", which the
        // two-word name check in btnSignUp accepts.
        if(intentLastName.trim().length() > 0)
        {
            txtName.setText(txtName.getText().toString() + " " + intentLastName);
        }
        if(intentCompanyName.trim().length() > 0)
        {
            txtCompanyName.setText(intentCompanyName);
        }
    }

    /**
     * Matches the whole string against Android's general phone pattern; callers pass text with
     * everything except digits and dots removed.
     */
    public boolean validCellPhone(String number)
    {
        return Patterns.PHONE.matcher(number).matches();
    }

    /**
     * Marks the vendor route, then fires the sign-up button's click, so the same checks and upload
     * run with the vendor progress message and routing.
     */
    public void btnVendorNextStep(View v)
    {
        MultiClickPreventer.preventMultiClick(v);
        goToVendorStep = true;
        signUpBtn.performClick();
    }

    /**
     * Checks run in a fixed order and only the first failure is shown as a toast; only when all
     * pass does it show a non-cancelable progress dialog and call registerToFirebase.
     */
    public void btnSignUp(View view) throws Exception
    {
        MultiClickPreventer.preventMultiClick(view);
        Utils_DbValidation vu = new Utils_DbValidation("USE_STATES");

        cleanState = txtAddressState.getText().toString();
        // Utils_DbValidation built with "USE_STATES" converts the typed state; the converted text
        // is what gets validated and uploaded.
        cleanState = vu.convertState(cleanState);
        // A Firebase instance ID token is required: without one sign-up stops here; otherwise it
        // is sent in the upload token and later stored as "AppKey".
        deviceToken = FirebaseInstanceId.getInstance().getToken();
        if(deviceToken == null || deviceToken.length() == 0)
        {
            Toast.makeText(SignUp_Customer.this, "Unable to get device token", Toast.LENGTH_SHORT).show();
        }
        else
        {
            if(termsCheckBox.isChecked())
            {
                // More than 63 characters is rejected before any other field is checked.
                if(txtPassword.getText().toString().length() > 63)
                {
                    Toast.makeText(SignUp_Customer.this, "Password is too Long!", Toast.LENGTH_SHORT).show();
                }
                else if(Utils_Main.MINIMAL_PROFILE_REQUIREMENTS == false & txtName.getText().toString().split(" ").length <= 1)
                {
                    // Reached when full profiles are required and the name has no second
                    // space-separated word: "Ann" splits into one part and is rejected, "Ann Lee"
                    // into two.
                    Toast.makeText(SignUp_Customer.this, "First and Last Name Are Required!", Toast.LENGTH_SHORT).show();
                }
                else if(txtUserName.getText().toString().length() < 6)
                {
                    // Username, email and password each need at least six characters, checked in
                    // that order.
                    Toast.makeText(SignUp_Customer.this, this.getString(R.string.SignUpUsernameTooShort) , Toast.LENGTH_SHORT).show();
                }
                else if(txtEmail.getText().toString().length() < 6)
                {
                    Toast.makeText(SignUp_Customer.this, this.getString(R.string.SignUpEmailAddressTooShort) , Toast.LENGTH_SHORT).show();
                }
                else if(txtPassword.getText().toString().length() < 6)
                {
                    Toast.makeText(SignUp_Customer.this, this.getString(R.string.SignUpPasswordTooShort) , Toast.LENGTH_SHORT).show();
                }
                else if(cleanState.trim().length() > 0 && vu.isValidState(cleanState) == false)
                {
                    // State is validated only when non-blank after conversion; a blank state is
                    // left to the required-field check, which skips it when
                    // MINIMAL_PROFILE_REQUIREMENTS is true.
                    Toast.makeText(SignUp_Customer.this, this.getString(R.string.SignUpInvalidState) , Toast.LENGTH_SHORT).show();
                }
                else if (!txtUserName.getText().toString().equals("") && (Utils_Main.MINIMAL_PROFILE_REQUIREMENTS == true || (!txtName.getText().toString().equals("")))  && !txtEmail.getText().toString().equals("") && !txtPassword.getText().toString().equals("") && !txtMobile.getText().toString().equals("") && (Utils_Main.MINIMAL_PROFILE_REQUIREMENTS == true || !txtAddressLine1.getText().toString().equals("")) && (Utils_Main.MINIMAL_PROFILE_REQUIREMENTS == true || !txtAddressCity.getText().toString().equals("")) && (Utils_Main.MINIMAL_PROFILE_REQUIREMENTS == true || !txtAddressState.getText().toString().equals("")) && !txtAddressZIP.getText().toString().equals(""))
                {
                    if (txtPassword.getText().toString().equals(txtRePassword.getText().toString()))
                    {


                        String mobile = txtMobile.getText().toString();
                        // Keeps only digits and dots: "+1 (555) 123-4567" becomes "15551234567",
                        // 11 characters, inside the allowed range of 10 to 11.
                        String cleanedMobile = mobile.replaceAll("[^\\d.]", "");
                        if (cleanedMobile.length() < 10) {
                            Toast.makeText(SignUp_Customer.this, "Phone Number is Too Short", Toast.LENGTH_SHORT).show();
                            return;
                        } else if(cleanedMobile.length() > 11)
                        {
                            Toast.makeText(SignUp_Customer.this, "Phone Number is Too Long", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (validCellPhone(cleanedMobile) == false) {
                            Toast.makeText(SignUp_Customer.this, "Phone Number is Invalid", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Not cancelable, so the user cannot dismiss it while the chained Firebase
                        // and server calls run; each failure path and onPostExecute dismiss it.
                        ProgressDialogSignUp = new ProgressDialog(SignUp_Customer.this);
                        if(goToVendorStep == true)
                        {
                            ProgressDialogSignUp.setMessage(getString(R.string.SignUpCustomerGoToTradeAsyncTaskMessage));
                        }
                        else
                        {
                            ProgressDialogSignUp.setMessage(getString(R.string.SignUpCustomerAsyncTaskMessage));
                        }

                        ProgressDialogSignUp.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        ProgressDialogSignUp.setCancelable(false);
                        ProgressDialogSignUp.show();

                        // The typed password is trimmed, encrypted with Rijndael and trimmed
                        // again; this ciphertext becomes the Firebase password and is kept in
                        // EncryptedPassword for the background task.
                        EncryptedPassword = txtPassword.getText().toString().trim();
                        EncryptedPassword = Rijndael.encrypt(EncryptedPassword);
                        EncryptedPassword = EncryptedPassword.trim();

                        registerToFirebase(txtName.getText().toString(), txtEmail.getText().toString(), EncryptedPassword);
                    }
                    else
                    {
                        Toast.makeText(SignUp_Customer.this, R.string.SignUpScreenPasswordsDontMatchWarning, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SignUp_Customer.this, R.string.SignUpScreenFillUpAllDetailsWarning, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(SignUp_Customer.this, "You must agree to the terms!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Saves login details to the "AppData" preferences first, then chains asynchronous steps, each
     * started from the previous success listener: create the Firebase user, write the Customers
     * profile, write the email index, then start the server upload with a timeout.
     */
    private void registerToFirebase(String name, String email, final String encryptedPassword)
    {
        SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // For a linked sign-in method, the original linked email, the new email and the typed
        // password go under keys specific to that method, and SocialAuth becomes "YES" for any
        // non-empty method, recognised or not.
        if(authMethod != null && authMethod.length() > 0)
        {
            if(authMethod.equals("FACEBOOK"))
            {
                editor.putString("OriginalLinkedFacebookAuthEmail", LinkedAuthEmail);
                editor.putString("LinkedFacebookAuthEmail", email);
                editor.putString("LinkedFacebookAuthPassword", txtPassword.getText().toString());
            }
            else if(authMethod.equals("GOOGLE"))
            {
                editor.putString("OriginalLinkedGoogleAuthEmail", LinkedAuthEmail);
                editor.putString("LinkedGoogleAuthEmail", email);
                editor.putString("LinkedGoogleAuthPassword", txtPassword.getText().toString());
            }
            else if(authMethod.equals("FINGERPRINT"))
            {
                editor.putString("LinkedFingerprintAuthEmail", email);
                editor.putString("LinkedFingerprintAuthPassword", txtPassword.getText().toString());
            }
            editor.putString("SocialAuth", "YES");
        }
        // Written before the account exists, so these values are stored whatever the later steps
        // return; the typed password is stored, not the encrypted one.
        editor.putString("UserEmail", email);
        editor.putString("UserPassword", txtPassword.getText().toString());
        editor.commit();

        // The activity-scoped overload unregisters the listener when the activity stops; callbacks
        // run on the main thread, so views are read directly inside them.
        mAuth.createUserWithEmailAndPassword(email, encryptedPassword).addOnCompleteListener(SignUp_Customer.this, new OnCompleteListener<AuthResult>()
        {
            @Override
            public void onComplete(Task<AuthResult> task)
            {
                if(task.isSuccessful())
                {
                    final FirebaseUser currentUser = mAuth.getCurrentUser();
                    // The new user's ID keys the profile node, fills the email index and is sent
                    // to the server.
                    FireBaseCustID = currentUser.getUid();
                    mDatabase = FirebaseDatabase.getInstance().getReference().child("Customers").child(FireBaseCustID);
                    HashMap userMap = new HashMap();
                    userMap.put("Email", email);
                    userMap.put("Name", name);
                    // New profiles start with "default" in both image fields.
                    userMap.put("Image", "default");
                    userMap.put("Thumb_Image", "default");
                    userMap.put("Username", txtUserName.getText().toString());

                    mDatabase.setValue(userMap).addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(Task<Void> task)
                        {
                            if(task.isSuccessful())
                            {
                                // index the customer ID by encoded email
                                String encodedEmail = Utils_Firebase.encodeEmail(email);
                                mDatabase = FirebaseDatabase.getInstance().getReference().child("CustomerIDsByEmail").child(encodedEmail);
                                HashMap userMap2 = new HashMap();
                                // Lets the customer ID and name be found from an email through its
                                // encoded key under CustomerIDsByEmail.
                                userMap2.put("customerID", FireBaseCustID);
                                userMap2.put("name", name);
                                mDatabase.setValue(userMap2).addOnCompleteListener(new OnCompleteListener<Void>()
                                {
                                    @Override
                                    public void onComplete(Task<Void> task)
                                    {
                                        if(task.isSuccessful())
                                        {
                                            // Each flag is reset to "0" before the checkbox is
                                            // read, so values from an earlier attempt do not carry
                                            // over.
                                            strEmailChecked = "0";
                                            if(chkEmail.isChecked() == true)
                                            {
                                                strEmailChecked = "1";
                                            }
                                            strSMSchecked = "0";
                                            if(CheckBoxSMS.isChecked() == true)
                                            {
                                                strSMSchecked = "1";
                                            }
                                            strShareInfoChecked = "0";
                                            if(CheckBoxShareInfo.isChecked() == true)
                                            {
                                                strShareInfoChecked = "1";
                                            }

                                            // Mobile was already checked in btnSignUp; here it is
                                            // reduced to the form sent to the server.
                                            String mobile = txtMobile.getText().toString();
                                            String cleanedMobile = mobile.replaceAll("[^\\d.]", "");
                                            if(cleanedMobile.trim().equals("+1 (") || cleanedMobile.trim().equals("+1") || cleanedMobile.trim().equals("+"))
                                            {
                                                cleanedMobile = "";
                                            }
                                            // e.g. "15551234567" is longer than ten characters, so
                                            // its first character is dropped, giving "5551234567".
                                            if(cleanedMobile.length() > 10)
                                            {
                                                cleanedMobile = cleanedMobile.substring(1);
                                            }

                                            // The optional second phone gets the same clean-up; an
                                            // empty field stays empty.
                                            String Phone = txtPhone.getText().toString();
                                            String cleanedPhone = Phone.replaceAll("[^\\d.]", "");
                                            if(cleanedPhone.trim().equals("+1 (") || cleanedPhone.trim().equals("+1") || cleanedPhone.trim().equals("+"))
                                            {
                                                cleanedPhone = "";
                                            }
                                            if(cleanedPhone.length() > 10)
                                            {
                                                cleanedPhone = cleanedPhone.substring(1);
                                            }

                                            // A non-blank number that fails the phone pattern is
                                            // sent as empty rather than blocking sign-up.
                                            if(cleanedMobile.trim().length() > 0 && validCellPhone(cleanedMobile) == false)
                                            {
                                                cleanedMobile = "";
                                            }
                                            if(cleanedPhone.trim().length() > 0 && validCellPhone(cleanedPhone) == false)
                                            {
                                                cleanedPhone = "";
                                            }

                                            // A new task per attempt, so its flag starts at 1.
                                            SignUpCustAsyncTask signupCustomerAsyncTask = new SignUpCustAsyncTask();
                                            taskCanceler = new TaskCanceler(signupCustomerAsyncTask, false ,SignUp_Customer.this,null,ProgressDialogSignUp);
                                            // The canceler, given the task and the progress
                                            // dialog, is scheduled to run after
                                            // Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.
                                            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                                            // Order matters: doInBackground reads these fifteen
                                            // values by index 0 to 14.
                                            signupCustomerAsyncTask.execute(txtName.getText().toString(), txtEmail.getText().toString(), cleanedMobile, txtAddressLine1.getText().toString(), txtAddressLine2.getText().toString(), txtAddressCity.getText().toString(), cleanState, txtAddressZIP.getText().toString(), cleanedPhone, EncryptedPassword, FireBaseCustID, strEmailChecked, txtUserName.getText().toString(), strSMSchecked, strShareInfoChecked);
                                        }
                                        else
                                        {
                                            // The email index write failed; the user sees the
                                            // creation error and the dialog closes.
                                            Toast.makeText(SignUp_Customer.this, getString(R.string.SignUpErrorCreatingUser), Toast.LENGTH_SHORT).show();
                                            ProgressDialogSignUp.dismiss();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // The profile write failed; same message and dialog handling as
                                // the index write.
                                Toast.makeText(SignUp_Customer.this, getString(R.string.SignUpErrorCreatingUser), Toast.LENGTH_SHORT).show();
                                ProgressDialogSignUp.dismiss();
                            }
                        }
                    });
                }
                else
                {
                    // Account creation failed, so no database write or upload happens.
                    Toast.makeText(SignUp_Customer.this, getString(R.string.SignUpAuthFailed), Toast.LENGTH_SHORT).show();
                    ProgressDialogSignUp.dismiss();
                }
            }
        });
    }
    /**
     * Same pattern as termsButton, opening the share-company-info page in the in-app WebView.
     */
    public void openShareInfoPopup(View v)
    {
        MultiClickPreventer.preventMultiClick(v);
        Intent dawebview = new Intent(this,WebView.class);
        dawebview.putExtra("PageHeading","Share Company Info");
        dawebview.putExtra("URLData","https://app.example/ShareCompanyInfo.aspx?isMobile=YES&isAndroid=YES");
        startActivity(dawebview);
    }
    /**
     * Posts the profile to the sign-up endpoint off the main thread and turns the JSON reply into
     * session data and navigation; flag records whether the request itself failed, apart from the
     * status the server returns.
     */
    public class SignUpCustAsyncTask extends AsyncTask<String,Void,String>
    {
        String SignUpCustomer_URL;
        int flag = 1;//1 is success by default, 0 error
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Built on the main thread from two string resources: base site URL plus sign-up path.
            SignUpCustomer_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SIGNUP_CUSTOMER_URL);
        }

        @Override
        protected String doInBackground(String... params)
        {
            Utils_DbValidation vu = new Utils_DbValidation();
            // Most inputs pass through cleanString; the second username copy and the email and SMS
            // flags are used as given. Besides params, txtPassword here and txtCompanyName below
            // are read from the views.
            String strFirstName = vu.cleanString(params[0], true),strEmail = vu.cleanString(params[1],true),strMobile = vu.cleanString(params[2],true),strAddressLine1 = vu.cleanString(params[3],true),strAddressLine2 = vu.cleanString(params[4],true),strCity = vu.cleanString(params[5],true),strState = vu.cleanString(params[6],true),strZIP = vu.cleanString(params[7],true),strPhone = vu.cleanString(params[8],true), strPassword = vu.cleanString(txtPassword.getText().toString(),true), strFBID = vu.cleanString(params[10],true), strEmailChecked = params[11], strUserName = vu.cleanString(params[12],true), strUserName2 = params[12], strSMSchecked = params[13];
            if(strPhone.trim().equals("+1 (") || strPhone.trim().equals("+1") || strPhone.trim().equals("+"))
            {
                strPhone = "";
            }
            URL url;
            HttpURLConnection connection = null;

            int response_code;
            BufferedReader reader = null;
            try
            {
                url = new URL(SignUpCustomer_URL);

                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST"); //use a post method

                connection.setDoInput(true);//use and input stream

                connection.setDoOutput(true);//Use an output stream

                connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");

                connection.setRequestProperty("Content-Type","application/json");

                connection.connect();

                String delimiter = "|";

                boolean CompleteUserFlag = true;
                // Both names come from the single name field passed as params[0].
                String strFirstName2 = vu.getFirstName(strFirstName).trim();
                String strLastName2 = vu.getLastName(strFirstName).trim();
                if(strUserName.trim().length() > 0 && strPassword.trim().length() > 0 && strFirstName2.trim().length() > 0 && strLastName2.trim().length() > 0 && strEmail.trim().length() > 0 && strMobile.trim().length() > 0 && strAddressLine1.trim().length() > 0 && strCity.trim().length() > 0 && strState.trim().length() > 0 && strZIP.trim().length() > 0 && strFBID.trim().length() > 0 && strEmailChecked.trim().length() > 0)
                {
                    CompleteUserFlag = true;
                }
                else
                {
                    CompleteUserFlag = false;
                }
                String TrueFalse = "0";
                if(CompleteUserFlag == true)
                {
                    TrueFalse = "1";
                }
                else{
                    TrueFalse = "0";
                }
                // Device IP from Utils_Network goes into the token alongside the profile.
                String strAddressIP = Utils_Network.getIPAddress(false);
                String strCompanyName = vu.cleanString(txtCompanyName.getText().toString(),true);

                // The profile is joined with "|" into 24 positional fields, the 18th a literal "0"
                // and the 19th empty, then encrypted; since fields are found by position,
                // inserting or reordering one shifts every later field.
                String token = Rijndael.encrypt(strUserName + delimiter + strPassword + delimiter + strFirstName2 + delimiter + strLastName2 + delimiter + strEmail + delimiter + strMobile + delimiter + strPhone + delimiter + strAddressLine1 + delimiter+ strCity + delimiter + strState + delimiter + strZIP + delimiter + intentLat + delimiter + intentLon + delimiter + strAddressIP + delimiter + strFBID + delimiter + strEmailChecked + delimiter + strAddressLine2 + delimiter + "0" + delimiter + delimiter + strCompanyName + delimiter + TrueFalse + delimiter + strUserName2 + delimiter + deviceToken + delimiter + strSMSchecked);
                JSONObject obj2 = new JSONObject();

                obj2.put("userDataEncrypted",token);


                // writeBytes sends each char as its low eight bits, so the JSON body arrives
                // unchanged only if it is ASCII.
                DataOutputStream os = new DataOutputStream(connection.getOutputStream());

                os.writeBytes(obj2.toString());

                os.flush();

                os.close();

                StringBuilder sb = new StringBuilder();

                // getResponseCode completes the request and waits for the status; only a 200
                // reply's body is read, any other code leaves sb empty.
                response_code = connection.getResponseCode();

                if(response_code == HttpURLConnection.HTTP_OK)
                {

                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));//read

                    String line = null;

                    while( ( line = reader.readLine() ) != null)//read line by line
                    {

                        sb.append(line + "\n");

                    }
                    reader.close();//stream close

                }
                // Six leading and three trailing characters are stripped before parsing, the last
                // being the "\n" the read loop appends; on an empty builder deleteCharAt throws
                // and the general catch sets flag to 0.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);

                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);

                // sbToCleanString produces the text that onPostExecute parses as JSON.
                String str = Utils_Main.sbToCleanString(sb);

                return str;
            } catch (MalformedURLException e) {
                // Every catch logs, sets flag to 0 and falls through to return null, which
                // onPostExecute reports as a connection problem.
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();

            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();

            }
            catch (JSONException e) {
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                e.printStackTrace();

            }
            catch (Exception e) {
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();

            }
            finally
            {
                // Runs on success and failure; the reader is closed here in case an exception came
                // before its own close.
                if(reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if(connection != null)
                {
                    connection.disconnect();
                }
            }

            // Reached only after a caught exception, when flag is already 0.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Stops the dialog and activity starts below from running once the activity is gone.
            if (isDestroyed()) {
                return;
            }
            // Dismissed before the reply is inspected, so every outcome below leaves the dialog
            // closed.
            ProgressDialogSignUp.dismiss();
            if(flag == 1)
            {
                JSONObject obj = null;
                try
                {
                    // flag 1 means doInBackground returned the cleaned body; a reply that is not
                    // valid JSON ends in the JSONException handler.
                    obj = new JSONObject(result);
                    String strStatus = "", strReason = "", strLat = "", strLon = "", strFirstName = "", strLastName = "", strCompanyName = "", strUserID = "", strEmailAddress = "", strPhoneNumber = "", strReasonEM = "", strReasonUN = "", strRandom = "";
                    // Each reply key is optional: missing text keys stay "", missing lat and lon
                    // default to "0".
                    if(obj.has("status"))
                    {
                        strStatus = obj.getString("status").trim();
                    }
                    if(obj.has("reason"))
                    {
                        strReason = obj.getString("reason").trim();
                    }

                    if(obj.has("reasonEM"))
                    {
                        strReasonEM = obj.getString("reasonEM").trim();
                    }
                    if(obj.has("reasonUN"))
                    {
                        strReasonUN = obj.getString("reasonUN").trim();
                    }
                    if(obj.has("lat"))
                    {
                        strLat = obj.getString("lat").trim();
                    }
                    else
                    {
                        strLat = "0";
                    }
                    if(obj.has("lon"))
                    {
                        strLon = obj.getString("lon").trim();
                    }
                    else
                    {
                        strLon = "0";
                    }
                    if(obj.has("firstName"))
                    {
                        strFirstName = obj.getString("firstName").trim();
                    }
                    if(obj.has("lastName"))
                    {
                        strLastName = obj.getString("lastName").trim();
                    }
                    if(obj.has("companyName"))
                    {
                        strCompanyName = obj.getString("companyName").trim();
                    }
                    if(obj.has("emailAddress"))
                    {
                        strEmailAddress = obj.getString("emailAddress").trim();
                    }
                    if(obj.has("phoneNumber"))
                    {
                        strPhoneNumber = obj.getString("phoneNumber").trim();
                    }
                    if(obj.has("random"))
                    {
                        strRandom = obj.getString("random").trim();
                    }

                    // Only "success" and "failure" act; any other status does nothing beyond
                    // closing the dialog.
                    if(strStatus.equals("success"))
                    {
                        SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Session settings for the next screens; the start-up screen is "Find Work
                        // Screen" for vendors and "Dashboard" for customers or any other role.
                        editor.putString("DefaultSearchScreen", "MAP");
                        editor.putString("RandomKey", strRandom);
                        editor.putString("AppKey", deviceToken);
                        if(intentCustomerOrVendor.equals("VENDOR"))
                        {
                            editor.putString("StartUpScreen", "Find Work Screen");
                        }
                        else if(intentCustomerOrVendor.equals("CUSTOMER"))
                        {
                            editor.putString("StartUpScreen", "Dashboard");
                        }
                        else
                        {
                            editor.putString("StartUpScreen", "Dashboard");
                        }
                        editor.commit();
                        if(obj.has("userID"))
                        {
                            strUserID = obj.getString("userID").trim();
                            // The user ID in the reply is decrypted with decryptUser; when absent
                            // it stays "", and the per-user keys below end in "_" alone.
                            strUserID = Rijndael.decryptUser(strUserID, SignUp_Customer.this);
                        }
                        editor.commit();
                        editor.putString("UserID", strUserID);
                        // Per-user keys have the user ID appended, e.g. ID 42 gives "fullName_42"
                        // and "homeOfficeLat_42".
                        editor.putString("homeOfficeLat_"+strUserID, strLat);
                        editor.putString("homeOfficeLon_"+strUserID, strLon);
                        editor.putString("fullName_"+strUserID, (strFirstName + " " + strLastName).trim());
                        editor.putString("companyName_"+strUserID, strCompanyName);
                        editor.putString("emailAddress_"+strUserID, strEmailAddress);
                        editor.putString("phoneNumber_"+strUserID, strPhoneNumber);
                        editor.putString("addressLineOne_"+strUserID, txtAddressLine1.getText().toString());

                        //isFullUser = user with full name and address filled in
                        if(strFirstName.trim().length() > 0 && strLastName.trim().length() > 0 && txtAddressLine1.getText().toString().trim().length() > 0 && txtAddressCity.getText().toString().trim().length() > 0 && txtAddressState.getText().toString().trim().length() > 0)
                        {
                            editor.putString("isFullUser", "1");
                        }
                        else
                        {
                            editor.putString("isFullUser", "0");
                        }

                        editor.commit();
                        // Stopping before starting makes a running instance end and a new one
                        // start after the new UserID is committed.
                        stopService(new Intent(getBaseContext(), UnseenMessagesService.class));
                        startService(new Intent(getBaseContext(), UnseenMessagesService.class));


                        // The first true flag picks the next screen; only the profile-picture
                        // route leaves this activity open, the others finish it.
                        if(goToProfilePic == true)
                        {
                            Intent intent = new Intent(SignUp_Customer.this,SignUp_ProfilePic.class);
                            // Extras carry form values and checkbox flags to the next step; email
                            // and names come from the original intent extras, not from the edited
                            // fields.
                            intent.putExtra("phoneNumber",txtMobile.getText().toString());
                            intent.putExtra("companyName",txtCompanyName.getText().toString());
                            intent.putExtra("strSMSchecked",strSMSchecked);
                            intent.putExtra("strEmailChecked",strEmailChecked);
                            intent.putExtra("strShareInfoChecked",strShareInfoChecked);
                            intent.putExtra("strUserID",strUserID);
                            intent.putExtra("intentCustomerOrVendor",intentCustomerOrVendor);
                            intent.putExtra("email",intentEmail);
                            intent.putExtra("firstName",intentFirstName);
                            intent.putExtra("lastName",intentLastName);
                            startActivity(intent);

                        }
                        else if(goToVendorStep == true)
                        {
                            Intent intent = new Intent(SignUp_Customer.this,SignUp_VendorTrade.class);
                            intent.putExtra("phoneNumber",txtMobile.getText().toString());
                            intent.putExtra("companyName",txtCompanyName.getText().toString());
                            intent.putExtra("strSMSchecked",strSMSchecked);
                            intent.putExtra("strEmailChecked",strEmailChecked);
                            intent.putExtra("strShareInfoChecked",strShareInfoChecked);
                            intent.putExtra("intentCustomerOrVendor",intentCustomerOrVendor);
                            intent.putExtra("email",intentEmail);
                            intent.putExtra("firstName",intentFirstName);
                            intent.putExtra("lastName",intentLastName);
                            startActivity(intent);
                            finish();

                        }

                        else if(otpVerification == true)
                        {
                            Intent intent = new Intent(SignUp_Customer.this,SignUp_OtpVerification.class);
                            intent.putExtra("phoneNumber",txtMobile.getText().toString());
                            intent.putExtra("strUserID",strUserID);
                            intent.putExtra("intentCustomerOrVendor",intentCustomerOrVendor);
                            intent.putExtra("email",intentEmail);
                            intent.putExtra("firstName",intentFirstName);
                            intent.putExtra("lastName",intentLastName);
                            intent.putExtra("companyName",txtCompanyName.getText().toString());
                            startActivity(intent);

                            finish();
                        }
                        else
                        {
                            // Last route goes back to sign-in and shows the server's reason text.
                            Intent PublishPage = new Intent(SignUp_Customer.this, SignIn_Screen.class);
                            startActivity(PublishPage);
                            Toast.makeText(SignUp_Customer.this, strReason, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    else if(strStatus.equals("failure"))
                    {
                        // Both reason fields empty gives the generic message; otherwise reasons
                        // are tested in order: bad credentials, email in use, username in use,
                        // then generic.
                        if(strReasonEM.length() == 0 && strReason.length() == 0)
                        {
                            Toast.makeText(SignUp_Customer.this, getString(R.string.SignUpFailedToCreateNewUser), Toast.LENGTH_SHORT).show();
                        }
                        else if(strReason.equals("badcredentials"))
                        {
                            Toast.makeText(SignUp_Customer.this, getString(R.string.SignUpBadCred), Toast.LENGTH_SHORT).show();
                        }
                        else if(strReasonEM.equals("email"))
                        {
                            Toast.makeText(SignUp_Customer.this, getString(R.string.SignUpEmailInUse), Toast.LENGTH_SHORT).show();
                        }
                        else if(strReasonUN.equals("username"))
                        {
                            Toast.makeText(SignUp_Customer.this, getString(R.string.SignUpUsernameInUse), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(SignUp_Customer.this, getString(R.string.SignUpFailedToCreateNewUser), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply, or any error while storing or routing, ends here with a
                    // generic toast.
                    Toast.makeText(SignUp_Customer.this, "Error signing up customer", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SignUp_Customer.this, "Error signing up customer", Toast.LENGTH_SHORT).show();
                }
            }
            else if(flag == 0)
            {
                // flag 0 covers every exception in doInBackground, including a non-200 reply, and
                // is shown as the no-internet warning.
                Toast.makeText(SignUp_Customer.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

}

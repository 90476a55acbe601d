/*
 * Lets a user who is signing up pick, crop and upload a profile photo, then sends the sign-up
 * extras on to the next sign-up screen. onCreate copies the intent extras into fields and picks
 * the vendor or customer route. When Utils_Main.USE_FIREBASE is set, it also listens to the user's
 * Customers record to show the stored thumbnail or to push a saved social photo. takeProfilePic
 * opens an image chooser, and onActivityResult passes the pick to the cropper. A successful crop
 * is either uploaded to Firebase Storage, with its URLs written back to the record, or
 * Base64-encoded and posted by SetProfilePictureAsyncTask, whose success chains
 * GetProfilePictureAsyncTask and then goNext.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp_ProfilePic extends AppCompatActivity {

    /**
     * Read only in goNext, where it selects the OTP screen whenever the vendor route is not taken;
     * nothing in this class changes it from true.
     */
    Boolean otpVerification = true;
    /**
     * Set in onCreate from intentCustomerOrVendor: "VENDOR" makes it true, while "CUSTOMER" or any
     * other value, including the empty default, leaves it false.
     */
    Boolean goToVendorStep = false;

    /**
     * These default to "" so that the equals checks in onCreate and the putExtra calls in goNext
     * have a value when the matching extra was not sent.
     */
    String phoneNumber = "";
    String companyName = "";
    String smsChecked = "";
    String emailChecked = "";
    /**
     * Filled from the intent, or from the "UserID" preference when missing or blank. It is sent as
     * the first task parameter and forms the key suffix of the cached profile picture link.
     */
    String strUserID = "";
    String intentCustomerOrVendor = "";

    String email = "";
    String firstName = "";
    String lastName = "";

    /**
     * Lets onActivityResult tell the chooser's result apart from the cropper's result, which comes
     * back under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private static final int GALLERY_PICK = 123;

    // Storage Firebase
    private StorageReference mImageStorage;
    private FirebaseUser mCurrentUser;

    private DatabaseReference mUserDatabase;
    /**
     * Kept so that onDestroy can remove this exact listener, which otherwise keeps firing on every
     * change to the Customers record.
     */
    private ValueEventListener mUserListener;

    /**
     * Fallback for the "UserID" preference and for missing Image or Thumb_Image values, so that
     * the string checks in onDataChange never see null.
     */
    private static final String DEFAULT = "";
    /**
     * Shown during the cropped-image upload, whereas progressDialog2 covers the first record read
     * and pd covers the opening of the gallery.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog progressDialog2;
    private CircleImageView mImage;
    ProgressDialog pd;

    /**
     * Holds the runtime class name, and the inner tasks also use it as their log tag.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Created during construction on the main thread, so the TaskCanceler runnables posted to it
     * run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Replaced each time a backend task starts, so it only ever refers to the most recently posted
     * canceler.
     */
    private TaskCanceler taskCanceler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up_profile_pic);
        mImage = (CircleImageView) findViewById(R.id.profilePic);

        if (getIntent().hasExtra("intentCustomerOrVendor")) {
            Bundle extras = getIntent().getExtras();
            // hasExtra returning true means the extras bundle exists, so this check only satisfies
            // the nullness of getExtras.
            Objects.requireNonNull(extras);
            intentCustomerOrVendor = extras.getString("intentCustomerOrVendor");
        }

        if (getIntent().hasExtra("phoneNumber")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            phoneNumber = extras.getString("phoneNumber");
        }

        if (getIntent().hasExtra("companyName")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            companyName = extras.getString("companyName");
        }

        if (getIntent().hasExtra("email")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            email = extras.getString("email");
        }

        if (getIntent().hasExtra("firstName")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            firstName = extras.getString("firstName");
        }

        if (getIntent().hasExtra("lastName")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            lastName = extras.getString("lastName");
        }
        if (getIntent().hasExtra("strEmailChecked")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            emailChecked = extras.getString("strEmailChecked");
        }
        if (getIntent().hasExtra("strSMSchecked")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            smsChecked = extras.getString("strSMSchecked");
        }
        if (getIntent().hasExtra("strUserID")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            strUserID = extras.getString("strUserID");
        }
        // An absent extra leaves intentCustomerOrVendor as "", which matches neither branch and
        // keeps goToVendorStep false.
        if (intentCustomerOrVendor.equals("CUSTOMER")) {
            goToVendorStep = false;
        } else if (intentCustomerOrVendor.equals("VENDOR")) {
            goToVendorStep = true;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("AppData", MODE_PRIVATE);
        // The intent's strUserID takes precedence. The stored "UserID" preference is used only
        // when the intent gave none or gave whitespace.
        if (strUserID == null || strUserID.trim().length() == 0) {
            strUserID = sharedPreferences.getString("UserID", DEFAULT);
        }

        // These references are taken only in Firebase mode. Every later use of mImageStorage,
        // mCurrentUser and mUserDatabase sits behind the same flag or a null check.
        if (Utils_Main.USE_FIREBASE) {
            mImageStorage = FirebaseStorage.getInstance().getReference();
            mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
        }

        progressDialog2 = new ProgressDialog(SignUp_ProfilePic.this);
        progressDialog2.setTitle(getString(R.string.MessageAccountSettingsProgressDialogTitle));
        progressDialog2.setMessage(getString(R.string.MessageAccountSettingsProgressDialogMessage));
        progressDialog2.setCanceledOnTouchOutside(false);
        // Shown before the record read starts. It is dismissed by the listener's first callback,
        // or straight away at the end of onCreate when Firebase is off.
        progressDialog2.show();

        if (Utils_Main.USE_FIREBASE) {
            // Requires a signed-in Firebase user, because getCurrentUser would otherwise have
            // returned null.
            String current_uid = mCurrentUser.getUid();

            // Points at Customers/<uid>. onActivityResult later writes the new photo URLs through
            // this same reference, which makes this listener fire again and show the new
            // thumbnail.
            mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Customers").child(current_uid);
            mUserDatabase.addValueEventListener(mUserListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dataSnapshot.child("Name").getValue().toString();
                    // A missing child reads as null, so both values fall back to DEFAULT.
                    String image = dataSnapshot.child("Image").getValue() != null ? dataSnapshot.child("Image").getValue().toString() : DEFAULT;
                    String thumb_image = dataSnapshot.child("Thumb_Image").getValue() != null ? dataSnapshot.child("Thumb_Image").getValue().toString() : DEFAULT;

                    // Only a stored Image equal to "default" reaches the social-photo branch. Any
                    // other value loads Thumb_Image; a missing one shows the placeholder.
                    if (!image.equals("default")) {
                        String thePic = thumb_image;
                        // URLs ending in /picture get a width query sized to the screen, so a
                        // 1080-pixel-wide display requests width 356.
                        if (isFacebookImage(thumb_image)) {
                            thePic = betterSizeFacebookImage(thumb_image);
                        }
                        Picasso.with(SignUp_ProfilePic.this).load(thePic.length() > 0 ? thePic : null)
                                .placeholder(R.drawable.img_default_profile_pic).into(mImage);
                    } else {
                        SharedPreferences sharedPreferences = getSharedPreferences("AppData", MODE_PRIVATE);
                        String UserEmail = sharedPreferences.getString("UserEmail", "");
                        // The social photo is stored per account under "SocialPhoto_" plus the
                        // saved UserEmail, and Utils_Main.hasSocialPic decides whether that value
                        // can be used.
                        String facebookPhoto = sharedPreferences.getString("SocialPhoto_" + UserEmail, "");
                        if (Utils_Main.hasSocialPic(facebookPhoto)) {
                            // Writes the social photo as both Image and Thumb_Image. Because the
                            // value listener is still attached, the write triggers onDataChange
                            // again, and this time Image no longer equals "default", so the
                            // thumbnail branch loads it.
                            Map update_hashMap = new HashMap();
                            update_hashMap.put("Image", facebookPhoto);
                            update_hashMap.put("Thumb_Image", facebookPhoto);

                            mUserDatabase.updateChildren(update_hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    task.isSuccessful();
                                }
                            });

                            String thePic = facebookPhoto;
                            if (isFacebookImage(facebookPhoto)) {
                                thePic = betterSizeFacebookImage(facebookPhoto);
                            }

                            Picasso.with(SignUp_ProfilePic.this).load(thePic)
                                    .placeholder(R.drawable.img_default_profile_pic).into(mImage);
                        }
                    }
                    // Runs inside onDataChange. If the read is cancelled, onCancelled dismisses
                    // the dialog.
                    progressDialog2.dismiss();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On a failed or denied read, the dialog still closes and the database error
                    // text is shown to the user.
                    progressDialog2.dismiss();
                    Toast.makeText(SignUp_ProfilePic.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Without Firebase no read is made, so the dialog shown above is closed right away.
        if (!Utils_Main.USE_FIREBASE) {
            progressDialog2.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Both fields stay null in non-Firebase mode, so the listener is only removed when one was
        // actually added.
        if (mUserDatabase != null && mUserListener != null) {
            mUserDatabase.removeEventListener(mUserListener);
        }
        super.onDestroy();
    }

    /**
     * The View parameters of these handlers fit layout onClick attributes. Next and Skip both just
     * call goNext, because the upload runs separately through takeProfilePic.
     */
    public void backButton(View view) {
        finish();
    }

    public void btnNextAction(View view) {
        goNext();
    }

    public void btnSkip(View view) {
        goNext();
    }

    /**
     * The vendor path takes priority over OTP. The vendor intent carries the SMS, email and
     * share-info flags but not strUserID; the OTP intent carries strUserID but not the flags.
     */
    public void goNext() {
        if (goToVendorStep) {
            Intent intent = new Intent(SignUp_ProfilePic.this, SignUp_VendorTrade.class);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("companyName", companyName);
            intent.putExtra("strSMSchecked", smsChecked);
            intent.putExtra("strEmailChecked", emailChecked);
            // The share-info flag is not stored in a field; it is copied straight from the intent
            // that started this screen.
            intent.putExtra("strShareInfoChecked", getIntent().getStringExtra("strShareInfoChecked"));
            intent.putExtra("intentCustomerOrVendor", intentCustomerOrVendor);

            intent.putExtra("email", email);
            intent.putExtra("firstName", firstName);
            intent.putExtra("lastName", lastName);
            startActivity(intent);
            // finish removes this screen from the back stack, so Back on the next screen does not
            // return here.
            finish();
        } else if (otpVerification) {
            Intent intent = new Intent(SignUp_ProfilePic.this, SignUp_OtpVerification.class);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("strUserID", strUserID);
            intent.putExtra("intentCustomerOrVendor", intentCustomerOrVendor);

            intent.putExtra("email", email);
            intent.putExtra("firstName", firstName);
            intent.putExtra("lastName", lastName);
            intent.putExtra("companyName", companyName);
            startActivity(intent);
            finish();
        } else {
            // Fallback when neither route applies: it returns the user to the sign-in screen with
            // an error toast.
            startActivity(new Intent(SignUp_ProfilePic.this, SignIn_Screen.class));
            Toast.makeText(SignUp_ProfilePic.this, "Error in sign up", Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    // #####################################################################################
    // ############################### Profile Photo #######################################
    // #####################################################################################

    public void takeProfilePic(View view) {
        MultiClickPreventer.preventMultiClick(view);
        // This dialog cannot be cancelled by the user. onActivityResult dismisses it on every
        // return, including a cancelled pick.
        pd = new ProgressDialog(SignUp_ProfilePic.this);
        pd.setMessage("Opening gallery... Please wait...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), GALLERY_PICK);
    }

    /**
     * Returns true only when the URL ends exactly in "/picture". A URL that already has a query,
     * such as ".../picture?type=large", returns false, so no second query is appended.
     */
    public boolean isFacebookImage(String url){
        if(url.endsWith("/picture")){
            return true;
        }
        return false;
    }

    /**
     * Appends a width equal to a third of the screen width, rounded down: 1440 pixels gives 475.2,
     * so "?width=475" is added. Callers pass only URLs that ended in /picture, so no query is
     * present yet.
     */
    public String betterSizeFacebookImage(String theURL){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        double rangePercentage = .33;
        double deviceWidth = (displayMetrics.widthPixels)*rangePercentage;
        int deviceRoundedWidth = (int) Math.floor(deviceWidth);
        String theNewURLWithSize = theURL+"?width="+deviceRoundedWidth;
        return theNewURLWithSize;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // pd is null only if takeProfilePic never ran in this instance. On the call that brings
        // the crop result back, it has already been dismissed by the chooser's call.
        if (pd != null) {
            pd.dismiss();
        }

        // The two request-code checks are independent. A chooser result starts the cropper here,
        // and the cropper's result comes back in a later call to this method.
        if (requestCode == GALLERY_PICK && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();

            // The 1:1 ratio forces a square crop, and start(this) sends the result back to this
            // activity.
            CropImage.activity(imageUri).setAspectRatio(1, 1)
                    .start(this);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // The result is read before resultCode is checked, so that the error branch below can
            // log result.getError().
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                progressDialog = new ProgressDialog(SignUp_ProfilePic.this);
                progressDialog.setTitle(getString(R.string.MessageAccountSettingsProgressDialogUploadTitle));
                progressDialog.setMessage(getString(R.string.MessageAccountSettingsProgressDialogUploadMessage));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                Uri resultUri = result.getUri();

                // The cropped image's Uri path is treated as a local file for Compressor, while
                // the full image goes to Storage through the Uri itself.
                File thumb_filePath = new File(resultUri.getPath());

                String current_uid = Utils_Main.USE_FIREBASE ? mCurrentUser.getUid() : "";

                Bitmap thumb_bitmap = null;
                try {
                    // Scales the crop to fit within 200 by 200 at JPEG quality 72. If this fails,
                    // the method returns early and nothing is uploaded.
                    thumb_bitmap = new Compressor(this).setMaxWidth(200).setMaxHeight(200).setQuality(72)
                            .compressToBitmap(thumb_filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    progressDialog.hide();
                    return;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Re-encodes the small bitmap to get its bytes. Both branches below use
                // thumb_byte: Firebase uploads it as the thumbnail, and the backend path
                // Base64-encodes it.
                thumb_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                final byte[] thumb_byte = baos.toByteArray();

                if (Utils_Main.USE_FIREBASE) {
                    // Both objects are named after the uid, so each new upload replaces the user's
                    // previous full image and thumbnail.
                    StorageReference filepath = mImageStorage.child("Customer_Profile_Images").child(current_uid + ".jpg");
                    final StorageReference thumb_filepath = mImageStorage.child("Customer_Profile_Images").child("thumbs").child(current_uid + ".jpg");
                    // The steps are chained in this order: full upload, then its download URL,
                    // then thumbnail upload, then a single updateChildren with both URLs. This way
                    // the record never holds one new URL without the other.
                    filepath.putFile(resultUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                            if (task.isSuccessful()) {
                                final String download_URL = task.getResult().getDownloadUrl().toString();

                                UploadTask uploadTask = thumb_filepath.putBytes(thumb_byte);
                                uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> thumb_task) {

                                        if (thumb_task.isSuccessful()) {
                                            String thumb_download_URL = thumb_task.getResult().getDownloadUrl().toString();

                                            Map update_hashMap = new HashMap();
                                            update_hashMap.put("Image", download_URL);
                                            update_hashMap.put("Thumb_Image", thumb_download_URL);

                                            mUserDatabase.updateChildren(update_hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        // The upload dialog is dismissed on every outcome of
                                                        // the chain, each with its own toast.
                                                        progressDialog.dismiss();
                                                        Toast.makeText(SignUp_ProfilePic.this, getString(R.string.MessageAccountSettingsUpload), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        progressDialog.dismiss();
                                                        Toast.makeText(SignUp_ProfilePic.this, getString(R.string.MessageAccountSettingsErrorUploading), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            Toast.makeText(SignUp_ProfilePic.this, getString(R.string.MessageAccountSettingsErrorUploading), Toast.LENGTH_SHORT).show();
                                            progressDialog.dismiss();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(SignUp_ProfilePic.this, "Error in Uploading DP", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }
                    });
                }

                if (!Utils_Main.USE_FIREBASE) {
                    // Base64.DEFAULT inserts line breaks into the encoded text, so the string
                    // handed to the task is multi-line.
                    String thumb_byte_string = Base64.encodeToString(thumb_byte, Base64.DEFAULT);
                    // The upload dialog closes here because the task opens its own dialog in
                    // onPreExecute.
                    progressDialog.dismiss();
                    SetProfilePictureAsyncTask setProfilePictureAsyncTask = new SetProfilePictureAsyncTask();
                    // execute runs onPreExecute on this thread before it returns, so
                    // setProfilePictureAsyncTask.pd already exists when the canceler below
                    // receives it.
                    setProfilePictureAsyncTask.execute(strUserID, thumb_byte_string);
                    // The canceler is posted to run after
                    // Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS, counted from just after the
                    // task starts, and gets the dialog the task shows.
                    taskCanceler = new TaskCanceler(setProfilePictureAsyncTask, false, SignUp_ProfilePic.this, null, setProfilePictureAsyncTask.pd);
                    handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.e(TAG, "Crop error", result.getError());
                Toast.makeText(SignUp_ProfilePic.this, "Error cropping image", Toast.LENGTH_SHORT).show();
            }
        }
    }


    // Backend API tasks
    public class SetProfilePictureAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Created in onPreExecute. The activity reads it straight after execute to hand it to the
         * TaskCanceler.
         */
        ProgressDialog pd;
        String SetProfilePic_URL;
        /**
         * Starts at 1 and is set to 0 by any exception in doInBackground. onPostExecute then shows
         * the no-internet message instead of parsing a null reply.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SetProfilePic_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SET_PROFILE_PICTURE_URL);

            pd = new ProgressDialog(SignUp_ProfilePic.this);
            pd.setMessage("Setting Profile Picture... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The parameter order matches the execute call: user ID first, Base64 thumbnail
            // second.
            String strUserID = params[0];
            String strProfilePicStringHash = params[1];
            try {
                URL url = new URL(SetProfilePic_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // Setting the same header key again replaces the earlier value, so the request
                // carries "application/json".
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                // The request body is one JSON field, userDataEncrypted, holding what
                // Rijndael.encryptUser returns for the picture string, the user ID and this
                // activity.
                String userDataEncrypted = Rijndael.encryptUser(strProfilePicStringHash, strUserID, SignUp_ProfilePic.this);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder();
                // Only a 200 reply is read. Any other status leaves sb empty.
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                // Removes six leading and three trailing characters before cleaning. Because every
                // line gets a "\n", a one-line reply "abcdef{...}xy" is stored as
                // "abcdef{...}xy\n" and trimmed to "{...}". An empty sb makes the first
                // deleteCharAt throw StringIndexOutOfBoundsException, which the last catch turns
                // into flag 0.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                String theTextAnswer = Utils_Main.sbToCleanString(sb);
                return theTextAnswer;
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
        protected void onPostExecute(String aReturnedStringValue) {
            super.onPostExecute(aReturnedStringValue);
            if (flag == 1) {
                try {
                    // A reply that is not a JSON object throws JSONException here, and the user
                    // sees the same error toast as a failure status.
                    JSONObject obj = new JSONObject(aReturnedStringValue);
                    String status = "";
                    // A missing status stays "", which falls through to the final else and gives
                    // the same message as "failure".
                    if (obj.has("status")) {
                        status = obj.getString("status").trim();
                    }

                    if (status.equals("success")) {
                        Toast.makeText(SignUp_ProfilePic.this, "Profile Picture Updated", Toast.LENGTH_SHORT).show();
                        pd.dismiss();

                        // After a successful upload the stored link is fetched, using the
                        // activity's strUserID field rather than the local copy in doInBackground.
                        GetProfilePictureAsyncTask getProfilePictureAsyncTask = new GetProfilePictureAsyncTask();
                        getProfilePictureAsyncTask.execute(strUserID);
                        // The canceler gets the fetch task's dialog, and the shared taskCanceler
                        // field now points at the fetch task.
                        taskCanceler = new TaskCanceler(getProfilePictureAsyncTask, false, SignUp_ProfilePic.this, null, getProfilePictureAsyncTask.pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(SignUp_ProfilePic.this, "Error Updating Profile Picture", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SignUp_ProfilePic.this, "Error Updating Profile Picture", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(SignUp_ProfilePic.this, "Error Updating Profile Picture", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0){
                // Reached after any exception in doInBackground; every failure there is reported
                // to the user as a connectivity problem.
                pd.dismiss();
                Toast.makeText(SignUp_ProfilePic.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the stored picture link after a successful upload, with the same request and reply
     * trimming as the setter but sending only Rijndael.encrypt of the user ID. On a "success"
     * status it shows and caches the link, then calls goNext, so in non-Firebase mode the screen
     * moves on by itself once the upload is done.
     */
    public class GetProfilePictureAsyncTask extends AsyncTask<String, Void, String> {

        ProgressDialog pd;
        String GetProfilePic_URL;
        /**
         * Works like the setter's flag: it becomes 0 after any exception in doInBackground.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GetProfilePic_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_PROFILE_PICTURE_URL);

            pd = new ProgressDialog(SignUp_ProfilePic.this);
            pd.setMessage("Getting Profile Picture... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String strUserID = params[0];
            try {
                URL url = new URL(GetProfilePic_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                // Only the user ID is encrypted and sent, through Rijndael.encrypt rather than the
                // encryptUser call the setter uses.
                String userDataEncrypted = Rijndael.encrypt(strUserID);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", userDataEncrypted);

                DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                }

                // Same trimming as the setter: six characters off the front and three off the
                // back, with an empty non-200 body ending in flag 0.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                String theTextAnswer = Utils_Main.sbToCleanString(sb);
                return theTextAnswer;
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
        protected void onPostExecute(String aReturnedStringValue) {
            super.onPostExecute(aReturnedStringValue);
            if (flag == 1) {
                try {
                    JSONObject obj = new JSONObject(aReturnedStringValue);
                    String status = "";
                    if (obj.has("status")) {
                        status = obj.getString("status").trim();
                    }

                    if (status.equals("success")) {
                        String theLink = "";
                        if (obj.has("link")) {
                            theLink = obj.getString("link").trim();
                            // replaceAll takes a regex, so Pattern.quote is needed for the single
                            // backslash. It strips every backslash, turning "a\/b.jpg" into
                            // "a/b.jpg".
                            theLink = theLink.replaceAll(Pattern.quote("\\"), "");
                        }

                        // An empty or missing link leaves the current image unchanged, but the
                        // empty value is still cached below.
                        if (theLink.length() > 0) {
                            Picasso.with(SignUp_ProfilePic.this).load(theLink)
                                    .placeholder(R.drawable.img_default_profile_pic).into(mImage);
                        }

                        SharedPreferences sharedPref = getSharedPreferences("AppData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The key is "profilePicture_" plus the user ID. commit writes
                        // synchronously on the main thread before goNext leaves the screen.
                        editor.putString("profilePicture_" + strUserID, theLink);
                        editor.commit();

                        pd.dismiss();
                        // Dismissing first keeps the dialog from outliving the activity, because
                        // goNext starts the next screen and finishes this one.
                        goNext();
                    } else if (status.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(SignUp_ProfilePic.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SignUp_ProfilePic.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(SignUp_ProfilePic.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0){
                // Any exception during the fetch leaves the user on this screen with the
                // no-internet toast, and goNext is not called.
                pd.dismiss();
                Toast.makeText(SignUp_ProfilePic.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

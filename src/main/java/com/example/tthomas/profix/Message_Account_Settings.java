/*
 * Shows the signed-in customer's profile picture and lets them replace it, through either Firebase
 * (a Realtime Database listener plus Storage uploads) or a custom HTTP server, chosen by
 * Utils_Main.USE_FIREBASE. onCreate loads the current picture and wires the buttons. A new picture
 * goes gallery chooser, then square cropper, then onActivityResult, which builds a 200x200 JPEG
 * thumbnail. In Firebase mode it uploads the full image and the thumbnail and writes both URLs to
 * the customer record. In server mode it posts the thumbnail through SetProfilePictureAsyncTask,
 * then reloads through GetProfilePictureAsyncTask, which caches the link in the "AppData"
 * preferences that onCreate reads on the next start.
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
import android.widget.Button;
import android.widget.TextView;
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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Message_Account_Settings extends AppCompatActivity {

    /**
     * Tag for the Log.d calls in both background tasks' catch blocks.
     */
    private final String TAG = getClass().getName();
    /**
     * Read from the "AppData" preferences in onCreate, falling back to "N/A" when no ID is stored.
     * Both server tasks send it, and it forms the cache key "profilePicture_<id>".
     */
    String strUserID = "";

    private CircleImageView mImage;
    private TextView mName;
    private Button btnProfilePicture;
    private Button btnDone;

    /**
     * Covers the initial load in onCreate; the upload after cropping uses progressDialog below.
     */
    private ProgressDialog progressDialog2;
    private ProgressDialog progressDialog;

    /**
     * Points at Customers/<uid> and is set only in Firebase mode. It is kept with mUserListener so
     * onDestroy can detach the same listener; both stay null in server mode.
     */
    private DatabaseReference mUserDatabase;
    private ValueEventListener mUserListener;

    private FirebaseUser mCurrentUser;

    private StorageReference mImageStorage;

    /**
     * Request code that tells the gallery result apart from the cropper's result in
     * onActivityResult.
     */
    private static final int GALLERY_PICK = 123;
    /**
     * Shown while the gallery chooser opens; onActivityResult dismisses it whatever result comes
     * back.
     */
    ProgressDialog pd;

    //Async Task Time Out Handler Stuff
    private Handler handler = new Handler();
    /**
     * Holds only the most recently started task's timeout runnable; each new task overwrites it.
     */
    private TaskCanceler taskCanceler;
    //Async Task Time Out Handler Stuff

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_account_settings);

        mImage = (CircleImageView) findViewById(R.id.profilePic);
        mName = (TextView) findViewById(R.id.txtUserName);
        btnProfilePicture = (Button) findViewById(R.id.btnUpdateImage);
        btnDone = (Button) findViewById(R.id.btnDone);

        // The same "AppData" preferences hold the user ID, the cached server picture link and the
        // social photo URLs read below.
        SharedPreferences sharedPrefs = getSharedPreferences("AppData", MODE_PRIVATE);
        strUserID =  sharedPrefs.getString("UserID", "N/A");

        if (Utils_Main.USE_FIREBASE) {
            // Firebase handles exist only in Firebase mode. mCurrentUser must be non-null there,
            // because getUid is called on it at once.
            mImageStorage = FirebaseStorage.getInstance().getReference();
            mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
        }

        // Shown in both modes. Firebase mode dismisses it in the listener callbacks; server mode
        // dismisses it straight away once the cached picture is requested.
        progressDialog2 = new ProgressDialog(Message_Account_Settings.this);
        progressDialog2.setTitle(getString(R.string.MessageAccountSettingsProgressDialogTitle));
        progressDialog2.setMessage(getString(R.string.MessageAccountSettingsProgressDialogMessage));
        progressDialog2.setCanceledOnTouchOutside(false);
        progressDialog2.show();

        if (Utils_Main.USE_FIREBASE) {
            String current_uid = mCurrentUser.getUid();
            mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Customers").child(current_uid);

            // addValueEventListener fires once for the current record and again after every later
            // change, so the URLs written after an upload redraw the picture here without any
            // extra call.
            mUserListener = mUserDatabase.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // "Name" must be present in the record; getValue() would return null and
                    // toString would throw otherwise. The two image fields fall back to an empty
                    // string.
                    String Name = dataSnapshot.child("Name").getValue().toString();
                    final String image = dataSnapshot.child("Image").getValue() != null ? dataSnapshot.child("Image").getValue().toString() : "";
                    String thumb_image = dataSnapshot.child("Thumb_Image").getValue() != null ? dataSnapshot.child("Thumb_Image").getValue().toString() : "";

                    mName.setText(Name);

                    // Any value other than "default", including an empty one, takes this branch,
                    // and it displays the thumbnail URL rather than the full image.
                    if (!image.equals("default")) {
                        String strImageUrl = thumb_image;

                        if (isFacebookImage(thumb_image)) {
                            strImageUrl = betterSizeFacebookImage(thumb_image);
                        }

                        // An empty thumbnail URL loads nothing, so the view keeps its current
                        // drawable.
                        if (strImageUrl.length() > 0) {
                            Picasso.with(Message_Account_Settings.this).load(strImageUrl).placeholder(R.drawable.img_default_profile_pic).into(mImage);
                        }
                    } else {
                        // For a "default" record, look up a social-login photo cached under
                        // "SocialPhoto_" plus the stored email.
                        SharedPreferences sharedPrefs = getSharedPreferences("AppData", MODE_PRIVATE);
                        String Email =  sharedPrefs.getString("UserEmail", "");
                        String Image =  sharedPrefs.getString("SocialPhoto_" + Email, "");

                        String strImageUrl = "";

                        if (Utils_Main.hasSocialPic(Image)) {
                            strImageUrl = Image;

                            // Copies the social photo into both Image and Thumb_Image. That write
                            // fires this listener again with Image no longer "default", so this
                            // branch does not repeat.
                            final Map<String, Object> updateMap = new HashMap<>();
                            updateMap.put("Image", Image);
                            updateMap.put("Thumb_Image", Image);

                            mUserDatabase.updateChildren(updateMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                    }
                                }
                            });

                            // Only the displayed URL gets the width parameter; the stored value
                            // stays unchanged.
                            if (isFacebookImage(Image)) {
                                strImageUrl = betterSizeFacebookImage(Image);
                            }

                            Picasso.with(Message_Account_Settings.this).load(strImageUrl).placeholder(R.drawable.img_default_profile_pic).into(mImage);
                        }

                    }

                    // The loading dialog closes when data arrives, or when the read is cancelled.
                    progressDialog2.dismiss();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read also closes the loading dialog and shows the database error
                    // text.
                    progressDialog2.dismiss();
                    Toast.makeText(Message_Account_Settings.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (!Utils_Main.USE_FIREBASE) {
            // Server mode first shows the last link cached by GetProfilePictureAsyncTask, so a
            // picture appears before the network reply.
            String MyProfilePictureURL = sharedPrefs.getString("profilePicture_" + strUserID, "");
            if (MyProfilePictureURL.length() > 0) {
                Picasso.with(this).load(MyProfilePictureURL).placeholder(R.drawable.img_default_profile_pic).into(mImage);
            }

            progressDialog2.dismiss();

            //Get Profile Picture
            GetProfilePictureAsyncTask asyncTask = new GetProfilePictureAsyncTask();
            // execute runs onPreExecute on this thread before returning, so asyncTask.pd already
            // exists when it is handed to TaskCanceler on the next line. Building the canceler
            // before execute would pass a null dialog.
            asyncTask.execute(strUserID);
            taskCanceler = new TaskCanceler(asyncTask, false, Message_Account_Settings.this, null, asyncTask.pd);
            // The canceler runs after Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS on the
            // handler's thread.
            handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }

        btnProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View params) {
                MultiClickPreventer.preventMultiClick(params);

                // Kept in the activity field pd so onActivityResult can close it once the chooser
                // returns.
                pd = new ProgressDialog(Message_Account_Settings.this);
                pd.setMessage("Opening gallery... Please wait...");
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
                pd.show();

                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(Intent.createChooser(galleryIntent, "Select Image"), GALLERY_PICK);
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);

                // Done only closes the screen; uploads are saved as soon as they finish, not here.
                finish();
                return;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Both fields are set only in Firebase mode, hence the null checks. Removing the listener
        // stops callbacks from reaching views of a destroyed activity.
        if (mUserDatabase != null && mUserListener != null) {
            mUserDatabase.removeEventListener(mUserListener);
        }
        super.onDestroy();
    }

    /**
     * True only when the URL ends exactly in "/picture"; "…/picture?type=large" returns false.
     */
    public boolean isFacebookImage(String strImageUrl) {
        if (strImageUrl.endsWith("/picture"))
            return true;
        return false;
    }

    public void backButton(View view) {
        // When this activity is the root of its task, Dashboard is started before finishing, so
        // the task still has a screen to show.
        if (isTaskRoot()) {
            Intent i = new Intent(this, Dashboard.class);
            this.startActivity(i);
            finish();
        } else {
            finish();
        }
    }

    public String betterSizeFacebookImage(String intialURL) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The width is a third of the screen width, rounded down. For example, 1080 px gives
        // floor(356.4) = 356, so the result is the URL plus "?width=356". A "?" is safe because
        // isFacebookImage only passes URLs that end in "/picture".
        String strImageWidth = String.valueOf((int)Math.floor(metrics.widthPixels * 0.33));
        String betterURL = intialURL + "?width=" + strImageWidth;

        return betterURL;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every result, including the cropper's, where pd has already been dismissed.
        if (pd != null)
            pd.dismiss();

        if (requestCode == GALLERY_PICK && resultCode == RESULT_OK) {

            Uri imageUri = data.getData();

            // Forces a 1:1 crop. The cropper reports back to this same method under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(imageUri)
                    .setAspectRatio(1, 1)
                    .start(this);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                progressDialog = new ProgressDialog(Message_Account_Settings.this);
                progressDialog.setTitle(getString(R.string.MessageAccountSettingsProgressDialogUploadTitle));
                progressDialog.setMessage(getString(R.string.MessageAccountSettingsProgressDialogUploadMessage));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                Uri resultUri = result.getUri();

                // The cropped image's URI path is read as a local file for the compressor; the
                // full-size upload below uses the URI itself.
                File thumb_filePathUri = new File(resultUri.getPath());

                String current_uid = "";
                if (Utils_Main.USE_FIREBASE)
                    current_uid = mCurrentUser.getUid();

                Bitmap thumb_bitmap = null;

                try {
                    thumb_bitmap = new Compressor(this)
                            .setMaxWidth(200)
                            .setMaxHeight(200)
                            .setQuality(72)
                            .compressToBitmap(thumb_filePathUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    // If compression fails, the upload dialog closes and nothing is sent in either
                    // mode.
                    progressDialog.dismiss();
                    Toast.makeText(Message_Account_Settings.this, getString(R.string.MessageAccountSettingsErrorUploading), Toast.LENGTH_SHORT).show();
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                thumb_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                final byte[] thumb_byte = baos.toByteArray();

                if (!Utils_Main.USE_FIREBASE) {
                    // The server path closes this dialog because SetProfilePictureAsyncTask shows
                    // its own. Only the thumbnail is sent, never the full image.
                    progressDialog.dismiss();

                    // Base64.DEFAULT inserts line breaks into the output; the string is passed on
                    // as is.
                    String strBase64Image = Base64.encodeToString(thumb_byte, Base64.DEFAULT);

                    SetProfilePictureAsyncTask asyncTask = new SetProfilePictureAsyncTask();
                    asyncTask.execute(strUserID, strBase64Image);
                    taskCanceler = new TaskCanceler(asyncTask, false, Message_Account_Settings.this, null, asyncTask.pd);
                    handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                }

                if (Utils_Main.USE_FIREBASE) {
                    // The object names come from the uid alone, so every new picture overwrites
                    // the previous full image and thumbnail.
                    final StorageReference filepath = mImageStorage.child("Customer_Profile_Images").child(current_uid + ".jpg");
                    final StorageReference thumb_filepath = mImageStorage.child("Customer_Profile_Images").child("thumbs").child(current_uid + ".jpg");

                    // Three chained steps: upload the full image, upload the thumbnail, then write
                    // both download URLs. Each step starts only after the previous one succeeds,
                    // and every outcome dismisses progressDialog.
                    filepath.putFile(resultUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {

                            if (task.isSuccessful()) {
                                // Declared final so the nested thumbnail callback can still use it
                                // when it writes the record.
                                final String download_URL = task.getResult().getDownloadUrl().toString();
                                UploadTask uploadTask = thumb_filepath.putBytes(thumb_byte);
                                uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> thumb_task) {

                                        if (thumb_task.isSuccessful()) {
                                            String thumb_URL = thumb_task.getResult().getDownloadUrl().toString();

                                            Map<String, Object> updateMap = new HashMap<>();
                                            updateMap.put("Image", download_URL);
                                            updateMap.put("Thumb_Image", thumb_URL);

                                            // This write changes Customers/<uid>, which fires the
                                            // listener from onCreate and redraws the picture.
                                            mUserDatabase.updateChildren(updateMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        progressDialog.dismiss();
                                                        Toast.makeText(Message_Account_Settings.this, getString(R.string.MessageAccountSettingsUpload), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        progressDialog.dismiss();
                                                        Toast.makeText(Message_Account_Settings.this, getString(R.string.MessageAccountSettingsErrorUploading), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            Toast.makeText(Message_Account_Settings.this, getString(R.string.MessageAccountSettingsErrorUploading), Toast.LENGTH_SHORT).show();
                                            progressDialog.dismiss();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(Message_Account_Settings.this, "Error in Uploading DP", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }

        }
    }

    /**
     * Takes the user ID and a Base64 thumbnail, posts them encrypted as the JSON field
     * "userDataEncrypted", and reads a JSON reply with a "status" field. Success starts a fresh
     * GetProfilePictureAsyncTask.
     */
    public class SetProfilePictureAsyncTask extends AsyncTask<String, Void, String>
    {

        /**
         * This dialog is separate from the activity's pd field.
         */
        ProgressDialog pd;
        String SetProfilePic_URL;
        int flag = 1; //1 = is all good | 0 = error or no Internet, can't connect to server

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Built from two string resources on the main thread, before doInBackground runs.
            SetProfilePic_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_SET_PROFILE_PICTURE_URL);
            pd = new ProgressDialog(Message_Account_Settings.this);
            pd.setMessage("Setting Profile Picture... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // The parameter order must match execute(strUserID, strBase64Image) in
            // onActivityResult.
            String strUserID = params[0];
            String strBase64String = params[1];

            try {
                //Prepare Connection
                java.net.URL url = new URL(SetProfilePic_URL);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces an earlier value for the same key, so the header
                // sent is "application/json".
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                String strDataEncrypted = Rijndael.encryptUser(strBase64String, strUserID, Message_Account_Settings.this);

                JSONObject objJSONMain = new JSONObject();
                objJSONMain.put("userDataEncrypted", strDataEncrypted);

                //Send Main JSON Object
                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                printout.writeBytes(objJSONMain.toString());
                printout.flush();
                printout.close();

                StringBuilder response = new StringBuilder();
                // The body is read only on HTTP 200; any other code leaves response empty.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line = "";

                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    while ((line = br.readLine()) != null) {
                        response.append(line + '\n');
                    }
                    br.close();
                }

                // Strips the first six and last three characters. Each line was appended with
                // '\n', so the final deletion of the three removes that newline. A 20-character
                // one-line body becomes 21 characters and 12 remain. A body shorter than nine
                // characters, including the empty one after a non-200 reply, makes deleteCharAt
                // throw, and the generic catch below turns that into flag 0.
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(response.length()-1);
                response.deleteCharAt(response.length()-1);
                response.deleteCharAt(response.length()-1);

                String strResponse = Utils_Main.sbToCleanString(response);

                return strResponse;

            } catch (MalformedURLException e) {
                // Every failure path sets flag to 0 and returns null. onPostExecute then shows the
                // no-internet message, even for JSON or parsing faults.
                flag = 0;
                Log.d(TAG, "CATCH 1", e);
                e.printStackTrace();
            } catch (IOException e) {
                flag = 0;
                Log.d(TAG, "CATCH 2", e);
                e.printStackTrace();

            } catch (JSONException e) {
                flag = 0;
                Log.d(TAG, "CATCH 3", e);
                e.printStackTrace();
            } catch (Exception e) {
                flag = 0;
                Log.d(TAG, "CATCH 4", e);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String strResult) {
            super.onPostExecute(strResult);

            // flag stays 1 only when the try block returned, so strResult is non-null here.
            if (flag == 1) {
                try {
                    JSONObject mainJSONObj = new JSONObject(strResult);

                    String strStatus = "";

                    // A reply without "status" leaves strStatus empty and falls to the final else,
                    // with the same error toast as "failure".
                    if (mainJSONObj.has("status")) {
                        strStatus = mainJSONObj.getString("status").trim();
                    }

                    if (strStatus.equals("success")) {
                        Toast.makeText(Message_Account_Settings.this, "Profile Picture Updated", Toast.LENGTH_SHORT).show();
                        pd.dismiss();

                        //Get Profile Picture
                        GetProfilePictureAsyncTask asyncTask = new GetProfilePictureAsyncTask();
                        // strUserID here is the activity field; the local of the same name in
                        // doInBackground is visible only inside that method.
                        asyncTask.execute(strUserID);
                        taskCanceler = new TaskCanceler(asyncTask, false, Message_Account_Settings.this, null, asyncTask.pd);
                        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
                    } else if (strStatus.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Message_Account_Settings.this, "Error Updating Profile Picture", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Message_Account_Settings.this, "Error Updating Profile Picture", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(Message_Account_Settings.this, "Error Updating Profile Picture", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                //No Internet
                pd.dismiss();
                Toast.makeText(Message_Account_Settings.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the encrypted user ID, expects a JSON reply with "status" and "link", shows the link
     * in mImage and caches it for onCreate's next start.
     */
    public class GetProfilePictureAsyncTask extends AsyncTask<String, Void, String>
    {

        ProgressDialog pd;
        String GetProfilePic_URL;
        int flag = 1; //1 = is all good | 0 = error or no Internet, can't connect to server

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            GetProfilePic_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_PROFILE_PICTURE_URL);
            pd = new ProgressDialog(Message_Account_Settings.this);
            pd.setMessage("Getting Profile Picture... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String strUserID = params[0];

            try {
                //Prepare Connection
                URL url = new URL(GetProfilePic_URL);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                // Only the user ID is encrypted here, through Rijndael.encrypt rather than the
                // encryptUser call used for uploads.
                String strDataEncrypted = Rijndael.encrypt(strUserID);

                JSONObject objJSONMain = new JSONObject();
                objJSONMain.put("userDataEncrypted", strDataEncrypted);

                //Send Main JSON Object
                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                printout.writeBytes(objJSONMain.toString());
                printout.flush();
                printout.close();

                StringBuilder response = new StringBuilder();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line = "";

                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    while ((line = br.readLine()) != null) {
                        response.append(line + '\n');
                    }
                    br.close();
                }

                // Same trimming as in SetProfilePictureAsyncTask, with the same exception path
                // when the body is under nine characters.
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(0);
                response.deleteCharAt(response.length()-1);
                response.deleteCharAt(response.length()-1);
                response.deleteCharAt(response.length()-1);

                String strResponse = Utils_Main.sbToCleanString(response);

                return strResponse;

            } catch (MalformedURLException e) {
                flag = 0;
                Log.d(TAG, "CATCH 1", e);
                e.printStackTrace();
            } catch (IOException e) {
                flag = 0;
                Log.d(TAG, "CATCH 2", e);
                e.printStackTrace();

            } catch (JSONException e) {
                flag = 0;
                Log.d(TAG, "CATCH 3", e);
                e.printStackTrace();
            } catch (Exception e) {
                flag = 0;
                Log.d(TAG, "CATCH 4", e);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String strResult) {
            super.onPostExecute(strResult);

            if (flag == 1) {
                try {
                    JSONObject mainJSONObj = new JSONObject(strResult);

                    String strStatus = "";
                    String strImage = "";

                    if (mainJSONObj.has("status"))
                        strStatus = mainJSONObj.getString("status").trim();

                    if (strStatus.equals("success")) {

                        //Get the Image Link
                        if (mainJSONObj.has("link")) {
                            strImage = mainJSONObj.getString("link").trim();
                            // Removes every backslash, so an escaped "a\/b.jpg" becomes "a/b.jpg".
                            strImage = strImage.replaceAll(Pattern.quote("\\"), "");
                        }

                        //Show The Image
                        if (strImage.length() > 0)
                            Picasso.with(Message_Account_Settings.this).load(strImage).placeholder(R.drawable.img_default_profile_pic).into(mImage);

                        //Save The Image Link For When The App Starts Again
                        SharedPreferences sharedPrefs = getSharedPreferences("AppData", MODE_PRIVATE);
                        // The link is saved even when empty, which replaces any cached URL;
                        // onCreate then skips loading because it ignores empty values.
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        String ppKey = "profilePicture"+"_"+strUserID;
                        editor.putString(ppKey, strImage);
                        // commit writes synchronously on the main thread before the dialog closes.
                        editor.commit();

                        pd.dismiss();
                    } else if (strStatus.equals("failure")) {
                        pd.dismiss();
                        Toast.makeText(Message_Account_Settings.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Message_Account_Settings.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(Message_Account_Settings.this, "Failed to Get Profile Picture", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                //No Internet
                pd.dismiss();
                // Reached for any background failure, not only a missing connection.
                Toast.makeText(Message_Account_Settings.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

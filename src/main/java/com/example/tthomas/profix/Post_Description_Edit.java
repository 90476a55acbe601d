/*
 * Loads one post's title and description from the server into the edit fields, lets the user
 * remove photos from the slider, and saves the edited text. The post ID comes from the starting
 * intent and is written to AppData under PostID before the slider adapter is made. Each server
 * call is a PostEditAsyncTask, which joins the request text with "|" and encrypts it for the user
 * with Rijndael. The task then handles the reply's JSON "status" in a branch picked from its path.
 * A blocking progress dialog covers each call.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits a post: its title and description, and removes its photos one by one (the photo on
 * screen in the slider).
 */
public class Post_Description_Edit extends AppCompatActivity {

    /**
     * The log tag is the class's full name, so each log line shows which screen wrote it.
     */
    private final String TAG = this.getClass().getName();

    /**
     * strPostID stays "" when the intent has no usable ID, and that empty ID is still stored and
     * sent. strUserID is read from AppData ("" if missing) and is passed to every request's
     * encryption.
     */
    String strPostID = "", strUserID;
    EditText txtPostTitle, txtPostDescription;
    ViewPager imageSlider;
    Post_ImageSlider_Adapter imageSliderAdapter;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_description_edit);

        if (getIntent().hasExtra("ID") && getIntent().getStringExtra("ID") != null) {
            strPostID = getIntent().getStringExtra("ID");
        }

        // the image slider reads the post from AppData
        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        strUserID = sharedpreferences.getString("UserID", "");
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("PostID", strPostID);
        // commit() writes synchronously, so PostID is stored before the adapter is created below.
        editor.commit();

        txtPostTitle = (EditText) findViewById(R.id.txtPostTitle);
        txtPostDescription = (EditText) findViewById(R.id.txtPostDescription);

        imageSlider = (ViewPager) findViewById(R.id.imageSlider);
        imageSliderAdapter = new Post_ImageSlider_Adapter(this);
        imageSlider.setAdapter(imageSliderAdapter);

        // This request sends only the post ID, and a successful reply fills the two edit fields.
        new PostEditAsyncTask(getString(R.string.NEW_POST_DESCRIPTION_URL)).execute(strPostID);
    }

    /**
     * Removes the photo on screen; its ID is the page's hidden text.
     */
    public void removePhoto(View view) {
        int index = imageSlider.getCurrentItem();
        // The page is found by a tag equal to its position as text, e.g. position 2 has tag "2".
        // When no page has that tag or the slider is empty, a toast is shown and no request is
        // sent.
        View page = imageSlider.findViewWithTag(Integer.toString(index));
        if (imageSliderAdapter.getCount() == 0 || page == null) {
            Toast.makeText(this, "There is no photo to remove", Toast.LENGTH_SHORT).show();
            return;
        }
        String imageID = ((TextView) page.findViewById(R.id.hiddenImageID)).getText().toString();
        // Sends "postID|imageID". The index is passed so that a successful reply removes that same
        // picture from the adapter.
        new PostEditAsyncTask(getString(R.string.NEW_POST_REMOVE_IMAGE_URL), index).execute(strPostID + "|" + imageID);
    }

    public void savePost(View view) {
        // The title is trimmed first, so a title of only spaces counts as empty and is refused.
        String title = txtPostTitle.getText().toString().trim();
        if (title.length() == 0) {
            txtPostTitle.setError("Please enter a title");
            return;
        }
        // the fields are sent joined by "|", so that character is left out of them (as Utils_DbValidation.cleanString does)
        new PostEditAsyncTask(getString(R.string.NEW_POST_EDIT_URL)).execute(strPostID + "|" + title.replace("|", "") + "|" + txtPostDescription.getText().toString().trim().replace("|", ""));
    }

    /**
     * One call about this post (its text, a photo removal or the save): execute(data)
     */
    public class PostEditAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * path is the string-resource suffix of the call. onPreExecute builds URL by adding the
         * site prefix, and path alone picks the reply branch in onPostExecute.
         */
        String path, URL;
        /**
         * Stays -1 unless the task was built for a photo removal.
         */
        int photoIndex = -1;
        int flag = 1; //0 = No internet, 1 = Internet OK

        public PostEditAsyncTask(String path) {
            this.path = path;
        }

        public PostEditAsyncTask(String path, int photoIndex) {
            this.path = path;
            this.photoIndex = photoIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            URL = getString(R.string.NEW_SITE_URL) + path;

            // The dialog is stored in the activity field pd and cannot be cancelled, so the screen
            // stays blocked until onPostExecute dismisses it.
            pd = new ProgressDialog(Post_Description_Edit.this);
            pd.setMessage("Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                // param[0] goes out as the encrypted user ID, a ".", then the text under the
                // per-user key, as described in Rijndael.
                return Utils_Network.callServer(URL, Rijndael.encryptUser(param[0], strUserID, Post_Description_Edit.this));
            } catch (Exception e) {
                Log.d(TAG, "CATCH", e);
                // Any failure, in encryption or in the call, sets flag to 0 and returns null,
                // which onPostExecute reports as no internet.
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the activity was destroyed while the call ran, no view or dialog is touched.
            if (isDestroyed()) return;
            pd.dismiss();
            if (flag == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply without "status", or one that isn't JSON, ends in the JSONException
                    // branch below.
                    boolean success = jsonObject.getString("status").equals("success");
                    if (path.equals(getString(R.string.NEW_POST_DESCRIPTION_URL))) {
                        if (success) {
                            txtPostTitle.setText(jsonObject.getString("title"));
                            txtPostDescription.setText(jsonObject.getString("description"));
                        } else {
                            Toast.makeText(Post_Description_Edit.this, "This post is no longer available", Toast.LENGTH_SHORT).show();
                        }
                    } else if (path.equals(getString(R.string.NEW_POST_REMOVE_IMAGE_URL))) {
                        if (success) {
                            imageSliderAdapter.removePictureByIndex(photoIndex);
                            // setting the adapter again rebuilds the pages
                            imageSlider.setAdapter(imageSliderAdapter);
                            // Keeps the position in range. With 3 photos, removing index 2 leaves
                            // 2 photos, so min(2, 1) shows the new last photo at position 1.
                            imageSlider.setCurrentItem(Math.min(photoIndex, imageSliderAdapter.getCount() - 1));
                            Toast.makeText(Post_Description_Edit.this, "Photo Removed", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Post_Description_Edit.this, "Error removing the photo", Toast.LENGTH_SHORT).show();
                        }
                    } else if (success) {
                        Toast.makeText(Post_Description_Edit.this, "Post Updated", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(Post_Description_Edit.this, Post_ViewAllPosts.class));
                        finish();
                    } else {
                        Toast.makeText(Post_Description_Edit.this, "Error updating the post", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON EXCEPTION", e);
                    Toast.makeText(Post_Description_Edit.this, R.string.BidDescriptionSomethingWentWrong, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(Post_Description_Edit.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void backButton(View view) {
        // If this is the only activity in the task, the posts list is started first so that
        // closing this screen doesn't leave the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, Post_ViewAllPosts.class));
        }
        finish();
    }

    /**
     * Bottom-bar buttons: each one opens its screen and closes this one.
     */
    public void GoToDashboard(View view) {
        startActivity(new Intent(this, Dashboard.class));
        finish();
    }

    public void GoToMyPosts(View view) {
        startActivity(new Intent(this, Post_ViewAllPosts.class));
        finish();
    }

    public void GoToMessaging(View view) {
        startActivity(new Intent(this, Message_Dashboard.class));
        finish();
    }

    public void GoToSettings(View view) {
        startActivity(new Intent(this, Settings_Menu.class));
        finish();
    }
}

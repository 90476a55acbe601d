/*
 * Builds and submits a new job post. onCreate fills the trade spinner from categories cached in
 * AppData, or when none are cached fetches them with LoadCategoriesAsyncTask into the same list
 * and map. Each picked photo is copied to a cache file, decoded through Camera_PhotoLoader,
 * encoded as Base64 and kept in photos. submitPost checks the form, maps the chosen trade name
 * back to its ID, joins fields and photos with "|" and hands them to AddPostAsyncTask, which on
 * success opens My Posts and closes this screen.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Creates a new post: title, description, trade category (from the categories the dashboard
 * cached), place and photos. The photos are picked from the gallery, loaded down-sampled and sent
 * as Base64 JPEG with the post; then My Posts shows the new post.
 */
public class Post_AddNew extends AppCompatActivity {

    private final String TAG = this.getClass().getName();
    /**
     * Request code that ties onActivityResult to the chooser opened by addPhoto.
     */
    private static final int PHOTO_PICK = 1;

    EditText txtPostTitle, txtPostDescription, txtPostAddress, txtPostCity, txtPostState, txtPostZip;
    Spinner SpinnerTradeType;
    TextView txtPhotoCount;
    String strUserID;
    ProgressDialog pd;
    /**
     * Backs the spinner's adapter. Index 0 is the "Select a trade" prompt, and the server task
     * appends to this same list, so notifyDataSetChanged shows the additions.
     */
    List<String> categoryNames = new ArrayList<>();
    /**
     * Category ID to name; submitPost searches it by name to find the ID it sends.
     */
    Map<String, String> categoryMap = new HashMap<>();
    /**
     * Base64 strings in the order the photos were picked; they go after the seven text fields.
     */
    List<String> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_addnew);

        txtPostTitle = (EditText) findViewById(R.id.txtPostTitle);
        txtPostDescription = (EditText) findViewById(R.id.txtPostDescription);
        txtPostAddress = (EditText) findViewById(R.id.txtPostAddress);
        txtPostCity = (EditText) findViewById(R.id.txtPostCity);
        txtPostState = (EditText) findViewById(R.id.txtPostState);
        txtPostZip = (EditText) findViewById(R.id.txtPostZip);
        SpinnerTradeType = (Spinner) findViewById(R.id.SpinnerTradeType);
        txtPhotoCount = (TextView) findViewById(R.id.txtPhotoCount);

        SharedPreferences sharedpreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // "" when no user ID has been saved.
        strUserID = sharedpreferences.getString("UserID", "");

        // the trade categories the dashboard cached: names for the spinner, id -> name for the post
        Gson gson = new Gson();
        // A missing cache entry is read as an empty string, and the check below treats any null
        // result from Gson as no cache.
        List<String> cachedNames = gson.fromJson(sharedpreferences.getString("CategoryArrayList", ""), new TypeToken<ArrayList<String>>() {}.getType());
        Map<String, String> cachedMap = gson.fromJson(sharedpreferences.getString("CategoryHashMap", ""), new TypeToken<HashMap<String, String>>() {}.getType());
        // The prompt takes position 0, so the real trades start at 1.
        categoryNames.add("Select a trade");
        // Both the names and the map must be present and the list non-empty; otherwise the server
        // is asked.
        boolean cached = cachedNames != null && cachedMap != null && cachedNames.size() > 0;
        if (cached) {
            categoryNames.addAll(cachedNames);
            categoryMap.putAll(cachedMap);
        }
        ArrayAdapter<String> adapterTradeType = new ArrayAdapter<String>(this, R.layout.layout_spinner_item_text, categoryNames);
        adapterTradeType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerTradeType.setAdapter(adapterTradeType);
        if (!cached) {
            // no cached categories, load them from the server
            new LoadCategoriesAsyncTask().execute();
        }
    }

    public class LoadCategoriesAsyncTask extends AsyncTask<Void, Void, String> {

        String GET_TRADE_CATEGORIES_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The URL is built from two string resources.
            GET_TRADE_CATEGORIES_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_TRADE_CATEGORIES_URL);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The call sends an empty body.
                return Utils_Network.callServer(GET_TRADE_CATEGORIES_URL, "");
            } catch (Exception e) {
                Log.d(TAG, "CATCH", e);
            }
            // Null on failure; onPostExecute then fails to parse it and ends in the toast.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonObj = new JSONObject(result);
                if (jsonObj.getString("status").equals("success")) {
                    // Every key other than status and reason is a category ID with its name as
                    // value, for example {"status":"success","7":"Plumbing"} adds "Plumbing" to
                    // the spinner and 7 to Plumbing to the map.
                    Iterator<String> keys = jsonObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!key.equals("status") && !key.equals("reason")) {
                            categoryNames.add(jsonObj.getString(key));
                            categoryMap.put(key, jsonObj.getString(key));
                        }
                    }
                    ((ArrayAdapter) SpinnerTradeType.getAdapter()).notifyDataSetChanged();
                    // Returning here skips the failure toast below.
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "CATEGORIES", e);
            }
            // Reached on any status other than success, a parse failure, or no response at all.
            Toast.makeText(Post_AddNew.this, "Unable to load the trades", Toast.LENGTH_SHORT).show();
        }
    }

    public void addPhoto(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), PHOTO_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI is ignored.
        if (requestCode == PHOTO_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // the loaders read files: copy the picked image into the cache first
                File photoFile = File.createTempFile("post_photo", ".jpg", getCacheDir());
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(photoFile);
                byte[] buffer = new byte[8192];
                // Copies 8 KB blocks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                in.close();
                out.close();

                // The loader is asked for a 1024 by 1024 size before the bitmap is encoded.
                Bitmap bitmap = new Camera_PhotoLoader().from(photoFile.getPath()).requestSize(1024, 1024).getBitmap();
                photoFile.delete();
                photos.add(Camera_ImageBase64.encode(bitmap));
                // One photo shows "1 photo", three show "3 photos".
                txtPhotoCount.setText(photos.size() == 1 ? "1 photo" : photos.size() + " photos");
            } catch (Exception e) {
                // A failure while copying, decoding or encoding leaves photos as it was, because
                // the add comes last.
                Log.d(TAG, "PHOTO", e);
                Toast.makeText(this, "Unable to add this photo", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void submitPost(View view) {
        String title = txtPostTitle.getText().toString().trim();
        String description = txtPostDescription.getText().toString().trim();
        // Position 0 is the prompt and gives "", which finds no ID below.
        String categoryName = SpinnerTradeType.getSelectedItemPosition() > 0 ? (String) SpinnerTradeType.getSelectedItem() : "";
        String categoryID = "";
        // Reverse lookup from name to ID; if two IDs share a name, the one iterated last wins, and
        // an unknown name leaves "" so the trade check fails.
        for (Map.Entry<String, String> entry : categoryMap.entrySet()) {
            if (entry.getValue().equals(categoryName)) categoryID = entry.getKey();
        }

        // Checked in order title, description, trade; only the first failure is reported.
        if (title.length() == 0) {
            txtPostTitle.setError("Please enter a title");
            return;
        }
        if (description.length() == 0) {
            txtPostDescription.setError("Please describe the job");
            return;
        }
        if (categoryID.length() == 0) {
            Toast.makeText(this, "Please select a trade", Toast.LENGTH_SHORT).show();
            return;
        }

        // The order here is the order AddPostAsyncTask's comment gives, which the server reads by
        // position.
        List<String> fields = new ArrayList<>();
        fields.add(title);
        fields.add(description);
        fields.add(categoryID);
        fields.add(txtPostAddress.getText().toString().trim());
        fields.add(txtPostCity.getText().toString().trim());
        fields.add(txtPostState.getText().toString().trim());
        fields.add(txtPostZip.getText().toString().trim());
        // the fields are sent joined by "|", so that character is left out of them (as Utils_DbValidation.cleanString does)
        for (int i = 0; i < fields.size(); i++) fields.set(i, fields.get(i).replace("|", ""));
        // Photos are added after the "|" stripping and are not touched by it; Base64 uses no "|",
        // so a photo cannot split into two fields. A title typed as "A|B" is sent as "AB".
        fields.addAll(photos);

        // The user ID is param[0] and the joined string param[1] in doInBackground.
        new AddPostAsyncTask().execute(strUserID, TextUtils.join("|", fields));
    }

    /**
     * Sends the post: execute(userID, "title|description|categoryID|address|city|state|zip|photo...")
     */
    public class AddPostAsyncTask extends AsyncTask<String, Void, String> {

        String POST_ADD_URL;
        /**
         * Set to 0 by any exception in doInBackground, which the screen reports as no internet.
         */
        int flag = 1; //0 = No internet, 1 = Internet OK

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            POST_ADD_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_POST_ADD_URL);

            // Not cancelable, so the form cannot be submitted again until onPostExecute dismisses
            // it.
            pd = new ProgressDialog(Post_AddNew.this);
            pd.setMessage("Posting... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                // The joined fields are passed to Rijndael.encryptUser with the user ID, and the
                // result is the request body.
                return Utils_Network.callServer(POST_ADD_URL, Rijndael.encryptUser(param[1], param[0], Post_AddNew.this));
            } catch (Exception e) {
                Log.d(TAG, "CATCH", e);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed first, whatever the outcome.
            pd.dismiss();
            if (flag == 1) {
                try {
                    String status = new JSONObject(result).getString("status");
                    // The server answers "success", "invalid" or some other status; each gets its
                    // own message.
                    if (status.equals("success")) {
                        Toast.makeText(Post_AddNew.this, "Post Added", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(Post_AddNew.this, Post_ViewAllPosts.class));
                        // Finished so going back from My Posts does not return to the filled-in
                        // form.
                        finish();
                    } else if (status.equals("invalid")) {
                        Toast.makeText(Post_AddNew.this, "Please check the post's title and trade", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Post_AddNew.this, "Error adding the post", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Also covers a response without a status field.
                    Log.d(TAG, "JSON EXCEPTION", e);
                    Toast.makeText(Post_AddNew.this, "Error adding the post", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(Post_AddNew.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void backButton(View view) {
        // With nothing under this screen in the task, the dashboard is opened so going back does
        // not leave the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, Dashboard.class));
        }
        finish();
    }

    /**
     * Each GoTo method opens its screen and finishes this one, so anything typed here is
     * discarded.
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

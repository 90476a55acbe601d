/*
 * Pager adapter that shows one post's images, one page per image URL. The constructor reads the
 * post ID committed under "PostID" in the "AppData" preferences and at once starts
 * FetchPostImagesAsyncTask. That task sends the ID, run through Rijndael.encrypt, to the
 * post-images endpoint while a spinner blocks the screen. When the reply arrives on the UI thread,
 * its URLs are appended to imageStrings and the pager is notified, so getCount is 0 until then.
 * context must be an Activity, because the task casts it to check whether the screen still exists.
 */
package com.example.tthomas.profix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post_ImageSlider_Adapter extends PagerAdapter {

    private final String TAG = getClass().getName();
    /**
     * Used when no PostID has been stored; it is then sent to the server like a real ID.
     */
    public static final String DEFAULT1 = "N/A";

    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Image URLs in the order the server returned them. Only onPostExecute adds to it, and
     * removePictureByIndex removes from it.
     */
    ArrayList<String> imageStrings = new ArrayList<String>();
    public String strPostID;

    public int getCount() {
        return imageStrings.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getCount()-1.
     */
    public String getImagePathByIndex(int index) {
        return imageStrings.get(index);
    }

    public void removePictureByIndex(int index) {
        // The pager is not notified here, but getCount drops by one at once.
        imageStrings.remove(index);
    }

    public Post_ImageSlider_Adapter(Context context) {
        this.context = context;

        SharedPreferences sharedPref = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        strPostID = sharedPref.getString("PostID", DEFAULT1);

        // AsyncTask.execute must be called on the UI thread, so this adapter has to be constructed
        // there.
        new FetchPostImagesAsyncTask().execute(strPostID);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.layout_image_slider, null);

        ImageView imgSlider = (ImageView) view.findViewById(R.id.imageViewSlider);
        TextView hiddenImageID = (TextView) view.findViewById(R.id.hiddenImageID);

        // Tags the page with its position as a string, such as "2" for the third image.
        view.setTag(Integer.toString(position));

        try {
            if (imageStrings.get(position).length() > 0) {
                Picasso.with(view.getContext()).load(imageStrings.get(position))
                        .fit().centerCrop().placeholder(R.drawable.ic__compact_camera)
                        .fit().centerCrop()
                        .into((imgSlider));
                // Each URL needs an "&" followed by a "=": for "...?a=1&id=42" this shows "42".
                // Failing input is caught below and leaves the ID empty.
                hiddenImageID.setText(imageStrings.get(position).split("&")[1].split("=")[1]);
            } else {
                Picasso.with(view.getContext()).load(R.drawable.img_vendor)
                        .fit().centerCrop().placeholder(R.drawable.img_vendor)
                        .fit().centerCrop()
                        .into(imgSlider);
            }
        } catch (Exception e) {
            Log.d(TAG, "Post Image Slider Adapter Exception", e);
        }

        ((ViewPager) container).addView(view, 0);
        // This is the same view just added to the container, which is what isViewFromObject
        // compares against.
        return view;
    }

    /**
     * object is the view that instantiateItem returned for this position.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public class FetchPostImagesAsyncTask extends AsyncTask<String, Void, String> {

        //Initializations
        String FetchImages_URL;

        ProgressDialog pd;

        /**
         * Starts at 1. Any exception in doInBackground sets it to 0, and onPostExecute reads it to
         * choose between parsing the reply and showing the warning toast.
         */
        int flag = 1; //0 = no internet

        @Override
        protected void onPreExecute() {
            // The request URL is two string resources joined: NEW_SITE_URL followed by
            // NEW_POST_DESCRIPTION_IMAGES_URL.
            super.onPreExecute();

            //post url
            FetchImages_URL = context.getString(R.string.NEW_SITE_URL) +
                    context.getString(R.string.NEW_POST_DESCRIPTION_IMAGES_URL);

            //Show loading box
            pd = new ProgressDialog(context);
            pd.setMessage(context.getString(R.string.SignInAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be cancelled, so every onPostExecute path of a live activity
            // dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            // The only argument is the post ID from the constructor. This variable is later reused
            // to hold the cleaned reply.
            String dataJSON = strings[0];
            HttpURLConnection urlConnection = null;

            try {

                //Create url connection
                URL cloudAPI = new URL(FetchImages_URL);
                urlConnection = (HttpURLConnection) cloudAPI.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces an earlier value for the same key, so the request
                // goes out with Content-Type application/json.
                urlConnection.setRequestProperty("Content-Type", "application/json");

                //Connect to the cloud API
                urlConnection.connect();

                //encrypt the request data
                String strEncryptedData = Rijndael.encrypt(dataJSON);
                JSONObject jsonObjectEncr = new JSONObject();
                // The body is a JSON object with one key, in the form
                // {"userDataEncrypted":"<encrypted text>"}.
                jsonObjectEncr.put("userDataEncrypted", strEncryptedData);
                Log.d(TAG, dataJSON);
                Log.d(TAG, strEncryptedData);

                //Write data to URL
                DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                // writeBytes keeps only the low byte of each char, so the body arrives intact only
                // while it is ASCII.
                dataOutputStream.writeBytes(jsonObjectEncr.toString());
                dataOutputStream.flush();
                dataOutputStream.close();

                //Read output
                StringBuilder sb = new StringBuilder();
                // On a non-200 reply sb stays empty, so the deletions below throw, the catch-all
                // sets flag to 0, and null is returned.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    try {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            // readLine drops line breaks and this adds "\n" after each line, so a
                            // nonempty reply ends with a newline.
                            sb.append(line + "\n");
                        }
                    } finally {
                        br.close();
                    }
                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }

                // strip the wrapping characters around the returned JSON
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                // The first of these three deletions removes the "\n" added after the last line,
                // so only two characters of the reply's own end are cut. If sb holds fewer than
                // nine characters, one of the deletions throws.
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                Log.d(TAG, Utils_Main.sbToCleanString(sb));

                String temp = sb.toString();
                // Two backslashes followed by a quote become a single quote, then a backslash
                // followed by a quote becomes a plain quote, so \"image\" turns into "image". The
                // order matters: run the other way round, \\" would keep one backslash and end as
                // \" instead of '.
                temp = temp.replaceAll("\\\\\\\\\"", "'");
                temp = temp.replaceAll("\\\\\"", "\"");
                temp = temp.replaceAll("\\\\n", "\\n");

                dataJSON = temp;

                Log.d(TAG, "TEST TEST");

                return dataJSON;
            } catch (ProtocolException e) {
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                flag = 0;
                e.printStackTrace();
            } catch (Exception e) {
                flag = 0;
                e.printStackTrace();
            } finally {
                // Runs on every exit path, including the early return of the cleaned reply.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String str) {

            //If the activity has ended, stop here
            Activity activity = (Activity) context;

            // If the activity has already gone, skip touching views. Its dialog's window went with
            // it, so dismissing the dialog now would throw.
            if (activity.isDestroyed()) {
                return;
            }

            super.onPostExecute(str);

            //If there is internet
            if (flag == 1) {
                try {
                    // The dialog is dismissed before the length check, so an empty result still
                    // clears the spinner.
                    if (null != pd)
                        pd.dismiss();

                    // A reply of four characters or fewer, such as "[]", counts as no images and
                    // leaves the pager empty.
                    if (str == null || str.isEmpty() || str == "[]" || str.length() <= 4) {
                        return;
                    }

                    // Creating JSONArray from String
                    JSONArray jsonObjMain = new JSONArray(str);

                    JSONObject jsonString = null;

                    String image;
                    for (int i = 0; i < jsonObjMain.length(); i++) {

                        // Getting the JSON object at index i
                        jsonString = jsonObjMain.getJSONObject(i);

                        image = jsonString.getString("image");

                        // Rewrites any literal text u0026, the Unicode code of "&", as "&", then
                        // removes every space from the URL.
                        image = image.replaceAll("u0026", "&");
                        image = image.replaceAll(" ", "");

                        imageStrings.add(image);
                    }

                    // Makes the ViewPager read getCount again and create pages for the new URLs.
                    notifyDataSetChanged();

                } catch (JSONException e) {
                    // A malformed entry stops the loop. URLs appended before it stay in
                    // imageStrings, but notifyDataSetChanged is skipped.
                    e.printStackTrace();
                }

            } else if (flag == 0) {
                if (null != pd)
                    pd.dismiss();
                // Shown for any failure in doInBackground, including a non-200 reply, not only for
                // a lost connection.
                Toast.makeText(context,R.string.NoInternetWarningMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Lists the signed-in user's post-based conversations and opens a post's message dashboard when a
 * row is tapped. onCreateView builds a Firebase-backed adapter over the user's ChatsByPost entries
 * ordered by timestamp, and onStart and onStop start and stop its listening. The database entries
 * don't carry a post title or image, so onBindViewHolder reads them from two in-memory maps and,
 * on a miss, calls getPostData. Its AsyncTask posts an encrypted request to the site, fills the
 * maps and updates the row if it still shows that post. Pull-to-refresh detaches and reattaches
 * the fragment to rebuild the view and adapter.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.squareup.picasso.Picasso;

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

public class Message_ByPosts_Fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = getClass().getName();
    private RecyclerView mConvList;
    private DatabaseReference mConvDatabase;
    private DatabaseReference mUsersDatabase;
    private FirebaseAuth mAuth;
    private String mCurrent_user_id;
    private View mMainView;
    String strUserID;
    /**
     * Per-post caches keyed by post ID, filled only in onPostExecute on the main thread and read
     * in onBindViewHolder; they are fields of the fragment instance, so a refresh, which reuses
     * the instance, keeps them and does not refetch.
     */
    Map<String, String> postTitles = new HashMap<>();
    Map<String, String> postImages = new HashMap<>();

    //Progress Bar, PreLoader & Dialog Boxes
    ProgressDialog pd;

    //SwipeRefreshLayout to reload the list when the user pulls down
    SwipeRefreshLayout swipeLayoutByPost;

    /**
     * Raw type because it is assigned an anonymous subclass; it is replaced each time onCreateView
     * runs, and onStart and onStop act on whichever adapter is current.
     */
    FirebaseRecyclerAdapter adapter;

    @Override
    public void onRefresh() {
        //If you set to true its already refreshing (spinning)
        swipeLayoutByPost.setRefreshing(false);
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        // With reordering allowed, the back-to-back detach and attach could be merged into no
        // change at all; turning it off keeps both steps so the view is really recreated.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        // Detaching and reattaching the same instance destroys and recreates its view, so
        // onCreateView runs again and builds a fresh query and adapter.
        ft.detach(this).attach(this).commit();
    }

    public Message_ByPosts_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_chat_chats_by_post, container, false);

        mConvList = (RecyclerView) mMainView.findViewById(R.id.conv_list);
        mAuth = FirebaseAuth.getInstance();

        //Shared Preferences
        SharedPreferences sharedPrefSettings = getActivity().getSharedPreferences(
                "AppData", Context.MODE_PRIVATE);
        // "N/A" is used when no ID is stored; this value is later joined with the post ID into the
        // encrypted request body.
        strUserID = sharedPrefSettings.getString("UserID", "N/A");

        swipeLayoutByPost = (SwipeRefreshLayout)mMainView.findViewById(R.id.swipe_container_chats_by_post);
        swipeLayoutByPost.setOnRefreshListener(this);
        swipeLayoutByPost.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Requires a signed-in Firebase user; the UID selects this user's subtree under
        // ChatsByPost.
        mCurrent_user_id = mAuth.getCurrentUser().getUid();

        mConvDatabase = FirebaseDatabase.getInstance().getReference().child("ChatsByPost").child(mCurrent_user_id);
        // keepSynced keeps both locations cached locally so the list can be filled from the local
        // copy while offline.
        mConvDatabase.keepSynced(true);
        mUsersDatabase = FirebaseDatabase.getInstance().getReference().child("Customers");
        mUsersDatabase.keepSynced(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // The query sorts by ascending timestamp; reversing the layout and stacking from the end
        // puts the newest conversation at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        mConvList.setHasFixedSize(true);
        mConvList.setLayoutManager(linearLayoutManager);

        // Each child key under the user's node is a post ID, which onBindViewHolder reads back
        // with getRef(position).getKey().
        Query conversationQuery = mConvDatabase.orderByChild("timestamp");

        FirebaseRecyclerOptions<Message_ChatConv_Class> options = new FirebaseRecyclerOptions.Builder<Message_ChatConv_Class>().setQuery(conversationQuery, Message_ChatConv_Class.class).build();

        adapter = new FirebaseRecyclerAdapter<Message_ChatConv_Class, ConvViewHolder>(options) {
            @Override
            public ConvViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_users, parent, false);

                return new ConvViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final ConvViewHolder holder, int position, Message_ChatConv_Class model) {

                // The tag marks which post this recycled holder currently shows; getPostData
                // compares it when its reply arrives so a late result is not drawn into a row that
                // has moved on.
                final String list_post_id = getRef(position).getKey();
                holder.mView.setTag(list_post_id);

                // Both maps are written together, so a hit in both means the post was already
                // fetched and the row can be bound without a network call.
                if (postTitles.containsKey(list_post_id) && postImages.containsKey(list_post_id)) {
                    holder.setName(postTitles.get(list_post_id));
                    holder.setUserImage(postImages.get(list_post_id), getContext());

                    holder.mView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            Intent chatIntent = new Intent(getContext(), Message_ForPostsDashboard.class);
                            chatIntent.putExtra("post_id", list_post_id);
                            startActivity(chatIntent);
                        }
                    });
                }
                else {
                    // Clears what a recycled holder may still show from an earlier post and
                    // removes its click handler until this post's data has arrived.
                    holder.setName("");
                    holder.setUserImage("", getContext());
                    holder.mView.setOnClickListener(null);
                    getPostData(holder, list_post_id);
                }
            }
        };

        mConvList.setAdapter(adapter);

        return mMainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening must start after onCreateView has set the adapter; stopListening in onStop
        // detaches it from the database while the fragment is not visible.
        adapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    /**
     * Wraps one row of layout_message_users; each setter looks up its child view in mView when it
     * is called.
     */
    public static class ConvViewHolder extends RecyclerView.ViewHolder {

        View mView;

        public ConvViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

        }

        public void setMessage(String message, boolean isSeen){


        }

        public void setName(String name){

            TextView userNameView = (TextView) mView.findViewById(R.id.txtMessageUserName);
            userNameView.setTextColor(Color.parseColor("#000000"));
            userNameView.setText(name);
        }

        /**
         * An empty URL loads the default profile drawable; otherwise Picasso loads the URL with
         * that drawable as placeholder, and any exception from setting up the load is logged
         * rather than thrown.
         */
        public void setUserImage(String thumb_image, Context ctx){

            ImageView userImageView = (ImageView) mView.findViewById(R.id.circleImageView);

            Log.d("DEBUG", thumb_image);

            if (thumb_image.length() > 0) {
                try {
                    Picasso.with(ctx).load(thumb_image).fit().centerCrop().placeholder(R.drawable.img_default_profile_pic).fit().centerCrop().into(userImageView);
                } catch (Exception ex) {
                    Log.d("ERROR", "Message By Posts Fragment Exception", ex);
                }
            } else {
                Picasso.with(ctx).load(R.drawable.img_default_profile_pic).placeholder(R.drawable.img_default_profile_pic).into(userImageView);
            }
        }

        public void setUserOnline(String online_status) {

        }

    }

    /**
     * Starts one network request per call, so a post that is bound again before its first reply
     * arrives can trigger several requests; whichever reply comes last overwrites the cached
     * entry.
     */
    private void getPostData(final ConvViewHolder convViewHolder, final String postID) {

        // This task fetches a post's title and image from the site, caches them, and binds them to
        // the holder captured when the request was made, if that row still shows the post.
        class GetPostAsyncTask extends AsyncTask<String, Void, String>
        {
            /**
             * 1 means doInBackground finished without an exception, 0 means it caught one;
             * onPostExecute branches on this rather than on a null result.
             */
            int flag = 1;
            String Post_URL;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // When the fragment is detached, getString and getContext cannot be used, so setup
                // stops here and Post_URL is left null.
                if (getActivity() == null || !isAdded()) return;
                Post_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_POST_SUMMARY);
                pd = new ProgressDialog(getContext());
                pd.setMessage("Getting User Data... Please Wait...");
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);

            }

            @Override
            protected String doInBackground(String... params) {

                Utils_DbValidation db = new Utils_DbValidation();
                // Overwrites the passed post ID in place with its cleaned form before it goes into
                // the request; the outer postID used for caching and the tag check is not changed.
                params[0] = db.cleanString(params[0], true); //postID

                try {

                    //Open Connection
                    URL url3 = new URL(Post_URL);
                    HttpURLConnection httpcon = (HttpURLConnection) url3.openConnection();
                    httpcon.setRequestMethod("POST");
                    httpcon.setDoInput(true);
                    httpcon.setDoOutput(true);
                    httpcon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    httpcon.setRequestProperty("Content-Type", "application/json");

                    httpcon.connect();

                    // The plain text is the user ID and the post ID joined by a pipe, for example
                    // "42|abc" for user 42 and post abc; only the encrypted form is sent, as the
                    // single JSON field userDataEncrypted.
                    String userDataEncrypted = Rijndael.encrypt(strUserID + "|" + params[0]);

                    JSONObject userData = new JSONObject();
                    userData.put("userDataEncrypted", userDataEncrypted);

                    //Write Data and Send Request
                    DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream());
                    wr.writeBytes(userData.toString());
                    wr.flush();
                    wr.close();

                    //Get Response
                    int HttpResult = httpcon.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    // Only a 200 reply is read; any other code leaves sb empty, so the first
                    // deleteCharAt below throws, and the general catch sets flag to 0.
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            // readLine drops line endings, so a newline is appended after every
                            // line, including the last one.
                            sb.append(line + "\n");
                        }

                        br.close();
                    }

                    // Trims six characters from the front and three from the end of the raw body
                    // before cleaning it; the last of the three trailing ones is the newline
                    // appended by the read loop.
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(sb.length() - 1);
                    sb.deleteCharAt(sb.length() - 1);
                    sb.deleteCharAt(sb.length() - 1);
                    String response = Utils_Main.sbToCleanString(sb);

                    return response;

                } catch (final MalformedURLException e) {
                    Log.d("DEBUG", "CATCH 1", e);
                    flag = 0;
                    e.printStackTrace();
                } catch (final IOException e) {
                    Log.d("DEBUG", "CATCH 2", e);
                    flag = 0;
                    e.printStackTrace();
                } catch (final JSONException e) {
                    Log.d("DEBUG", "CATCH 3", e);
                    flag = 0;
                    e.printStackTrace();
                } catch (final Exception e) {
                    Log.d("DEBUG", "CATCH 4", e);
                    flag = 0;
                    e.printStackTrace();
                }

                // Reached only after an exception, with flag already set to 0.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (flag == 1) {
                    try {

                        // Absent keys fall back to empty strings, and an absent title becomes "No
                        // Title", so a partial reply still yields values to cache and display.
                        JSONObject retunedResult = new JSONObject(result);
                        String status = "";
                        String image = "";
                        String title = "";

                        if (retunedResult.has("status")) {
                            status = retunedResult.getString("status");
                        }
                        if (retunedResult.has("image")) {
                            image = retunedResult.getString("image");
                            // Replaces every literal "u0026" in the image URL with "&", then
                            // strips all spaces, before the URL is cached or loaded.
                            image = image.replaceAll("u0026", "&");
                            image = image.replaceAll(" ", "");
                        }
                        if (retunedResult.has("title")) {
                            title = retunedResult.getString("title");
                        }
                        else {
                            title = "No Title";
                        }

                        // Values are cached before the status is checked, so a non-success reply
                        // is cached too, and later binds of that post reuse it instead of fetching
                        // again.
                        postTitles.put(postID, title);
                        postImages.put(postID, image);

                        if (status.equals("success")) {

                            // Binds only if the holder's tag still equals this post ID, because
                            // RecyclerView may have rebound this holder to another post while the
                            // request was running.
                            if (postID.equals(convViewHolder.mView.getTag())) {
                                convViewHolder.setName(title);
                                convViewHolder.setUserImage(image, getContext());
                                convViewHolder.mView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        Intent chatIntent = new Intent(getContext(), Message_ForPostsDashboard.class);
                                        chatIntent.putExtra("post_id", postID);
                                        startActivity(chatIntent);
                                    }
                                });
                            }
                            pd.dismiss();

                        } else {
                            pd.dismiss();
                            // The toast needs a live context, so it is skipped when the fragment
                            // is no longer attached.
                            if (getActivity() == null || !isAdded()) return;
                            Toast.makeText(getContext(), "Could not get post data", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Log.d("DEBUG", "CATCH 1", e);
                        pd.dismiss();
                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getContext(), "Could not get post data", Toast.LENGTH_SHORT).show();
                        }
                        e.printStackTrace();
                    } catch (final Exception e) {
                        Log.d("DEBUG", "CATCH 2", e);
                        pd.dismiss();
                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getContext(), "Could not get post data", Toast.LENGTH_SHORT).show();
                        }
                        e.printStackTrace();
                    }
                } else if (flag == 0) {
                    pd.dismiss();
                    if (getActivity() == null || !isAdded()) return;
                    Toast.makeText(getContext(), R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The post ID is passed as params[0], and doInBackground reads and cleans that copy.
        GetPostAsyncTask getPostAsyncTask = new GetPostAsyncTask();
        getPostAsyncTask.execute(postID);

    }

}

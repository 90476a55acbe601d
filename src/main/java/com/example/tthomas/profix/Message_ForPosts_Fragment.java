package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Message_ForPosts_Fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = getClass().getName();
    private View mMainView;
    private RecyclerView mConvList;
    private FirebaseAuth mAuth;
    private DatabaseReference mConvDatabase;
    private DatabaseReference mMessageDatabase;
    private DatabaseReference mUsersDatabase;
    String postID;
    private String mCurrent_user_id;
    FirebaseRecyclerAdapter adapter;
    Map<String, String> postTitles = new HashMap<>();
    ProgressDialog pd;
    SwipeRefreshLayout swipeLayoutForPosts;
    Set<ConvViewHolder> badgeHolders = new HashSet<>();


    @Override
    public void onRefresh() {
        swipeLayoutForPosts.setRefreshing(false);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        ft.detach(this).attach(this).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_chat_chats_for_post, container, false);

        // Get the RecyclerView reference from the xml layout
        mConvList = mMainView.findViewById(R.id.conv_list);

        mAuth = FirebaseAuth.getInstance();

        swipeLayoutForPosts = mMainView.findViewById(R.id.swipe_container_chats_for_post);
        swipeLayoutForPosts.setOnRefreshListener(this);
        swipeLayoutForPosts.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        if (getActivity().getIntent().hasExtra("post_id")) {
            postID = getActivity().getIntent().getStringExtra("post_id");
        }

        // Get the current user id
        mCurrent_user_id = mAuth.getCurrentUser().getUid();

        // Get a reference to the ChatsByPost database table
        mConvDatabase = FirebaseDatabase.getInstance().getReference().child("ChatsByPost").child(mCurrent_user_id).child(postID);
        mConvDatabase.keepSynced(true);

        // Get a reference to the Customers database table
        mUsersDatabase = FirebaseDatabase.getInstance().getReference().child("Customers");

        // Get a reference to the ChatMessages table
        mMessageDatabase = FirebaseDatabase.getInstance().getReference().child("ChatMessages").child(mCurrent_user_id);

        mUsersDatabase.keepSynced(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        mConvList.setHasFixedSize(true);
        mConvList.setLayoutManager(linearLayoutManager);

        Query conversationQuery = mConvDatabase.orderByChild("timestamp");

        final FirebaseRecyclerOptions<Message_ChatConv_Class> options =
                new FirebaseRecyclerOptions.Builder<Message_ChatConv_Class>()
                        .setQuery(conversationQuery, Message_ChatConv_Class.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<Message_ChatConv_Class, ConvViewHolder>(options){
            @NonNull
            @Override
            public ConvViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_message_users, parent, false);
                return new ConvViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final ConvViewHolder convViewHolder, int i, @NonNull final Message_ChatConv_Class model) {
                String list_user_id = getRef(i).getKey();
                convViewHolder.mView.setTag(list_user_id);

                if (convViewHolder.badgeQuery != null) {
                    convViewHolder.badgeQuery.removeEventListener(convViewHolder.badgeListener);
                    convViewHolder.badgeQuery = null;
                    badgeHolders.remove(convViewHolder);
                }

                if (list_user_id != null && postID != null && postID.length() > 0 && list_user_id.length() > 0) {
                    Query lastMessageQuery = mMessageDatabase.child(postID).child(list_user_id).orderByChild("seen").equalTo(false);

                    ValueEventListener badgeListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            convViewHolder.setBadgeCount((int) dataSnapshot.getChildrenCount(), getContext(), postID, list_user_id);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    };
                    lastMessageQuery.addValueEventListener(badgeListener);
                    convViewHolder.badgeQuery = lastMessageQuery;
                    convViewHolder.badgeListener = badgeListener;
                    badgeHolders.add(convViewHolder);
                }

                convViewHolder.setName("Loading...");
                convViewHolder.setHiddenPostID(postID);
                convViewHolder.setHiddenUserID(list_user_id);

                convViewHolder.setUserImage("default", getContext());
                convViewHolder.mView.setOnClickListener(null);

                if (Utils_Main.GET_USER_DATA_FROM_FIREBASE || postTitles.containsKey(postID + "|" + list_user_id) ) {
                    mUsersDatabase.child(list_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A recycled row now shows another user, so this answer no longer belongs to it
                            if (!list_user_id.equals(convViewHolder.mView.getTag())) return;

                            final String userName = dataSnapshot.child("Name").getValue() != null ? dataSnapshot.child("Name").getValue().toString() : "No Name";
                            final String userThumb = dataSnapshot.child("Thumb_Image").getValue() != null ? dataSnapshot.child("Thumb_Image").getValue().toString() : "default";

                            if (postTitles.get(postID + "|" + list_user_id).length() > 0) {
                                convViewHolder.setName(postTitles.get(postID + "|" + list_user_id));
                                convViewHolder.setHiddenPostID(postID);
                                convViewHolder.setHiddenUserID(list_user_id);
                            } else {
                                convViewHolder.setName(userName);
                            }

                            convViewHolder.setUserImage(userThumb, getContext());

                            convViewHolder.mView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    Intent chatIntent = new Intent(getContext(), Message_Chat_Activity.class);
                                    chatIntent.putExtra("user_id", list_user_id);
                                    chatIntent.putExtra("user_name", userName);
                                    chatIntent.putExtra("post_id", postID);
                                    startActivity(chatIntent);
                                }
                            });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    mUsersDatabase.child(list_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            final String userThumb = dataSnapshot.child("Thumb_Image").getValue() != null ? dataSnapshot.child("Thumb_Image").getValue().toString() : "default";

                            getChatData(convViewHolder, list_user_id, postID, userThumb);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }

            }
        };
        mConvList.setAdapter(adapter);

        return mMainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopListening();
        for (ConvViewHolder holder : badgeHolders) {
            holder.badgeQuery.removeEventListener(holder.badgeListener);
            holder.badgeQuery = null;
        }
        badgeHolders.clear();
    }

    public static class ConvViewHolder extends RecyclerView.ViewHolder {

        View mView;
        Query badgeQuery;
        ValueEventListener badgeListener;

        public ConvViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setMessage(String message, boolean isSeen) {

        }

        public void setUserOnline(String online_status) {

        }

        public void setName(String name) {
            TextView userNameView = (TextView) mView.findViewById(R.id.txtMessageUserName);
            userNameView.setTextColor(Color.parseColor("#000000"));
            userNameView.setText(name);

        }

        public void setHiddenPostID(String post_id) {
            TextView postIDView = (TextView) mView.findViewById(R.id.txtHiddenPostID);
            postIDView.setText(post_id);

        }

        public void setHiddenUserID(String user_id) {
            TextView userIDView = (TextView) mView.findViewById(R.id.txtHiddenUserID);
            userIDView.setText(user_id);

        }

        public void setUserImage(String thumb_image, Context ctx) {

            ImageView userImageView = (ImageView) mView.findViewById(R.id.circleImageView);
            Picasso.with(ctx).load(thumb_image).placeholder(R.drawable.img_default_profile_pic).into(userImageView);

        }

        public void setBadgeCount(Integer badgeCount, Context ctx, String postIDFromPanel, String userIDFromPanel) {

            TextView badgeCounterView = (TextView) mView.findViewById(R.id.unseenMessagesCounter);
            // get Hidden postID and userID values
            TextView hiddenPostID = (TextView) mView.findViewById(R.id.txtHiddenPostID);
            TextView hiddenUserID = (TextView) mView.findViewById(R.id.txtHiddenUserID);

            if (hiddenPostID.getText().toString().equals(postIDFromPanel) && hiddenUserID.getText().toString().equals(userIDFromPanel)) {
                if (badgeCount > 0) {
                    badgeCount = badgeCount <= 9 ? badgeCount : (badgeCount <= 99 ? badgeCount : (badgeCount <= 999 ? badgeCount : 999));
                    badgeCounterView.setText(String.valueOf(badgeCount));
                    badgeCounterView.setVisibility(View.VISIBLE);
                } else {
                    // hide badgeCounter as there are no new unread messages
                    badgeCounterView.setVisibility(View.INVISIBLE);
                }

            }

        }
    }

    private void getChatData(final ConvViewHolder convViewHolder, final String firebaseID, final String postID, final String userThumb) {
        class GetChatAsyncTask extends AsyncTask<String, Void, String> {
            String Chat_URL;
            // 1 = request succeeded, 0 = request failed
            int flag = 1;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null && isAdded()) {
                    // Get User Data URL
                    Chat_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_CHAT_DATA);

                    pd = new ProgressDialog(getContext());
                    pd.setMessage("Getting User Data... " + "Please Wait...");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setCancelable(false);
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String userID, postID;
                Utils_DbValidation userValidate = new Utils_DbValidation();
                userID = userValidate.cleanString(params[0], true);
                postID = userValidate.cleanString(params[1], true);
                HttpURLConnection httpURLConnection = null;
                BufferedReader br = null;

                try {
                    URL url = new URL(Chat_URL);

                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);

                    // set headers and method
                    httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    // set headers and method
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.connect();

                    String dataString = userID + "|" + postID;
                    String dataStringEncrypted = Rijndael.encrypt(dataString);
                    Log.d(TAG, dataString);

                    JSONObject values = new JSONObject();
                    values.put("userDataEncrypted", dataStringEncrypted);

                    DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());
                    os.writeBytes(values.toString());
                    os.flush();
                    os.close();

                    StringBuilder resultSb = new StringBuilder();

                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        br = new BufferedReader(
                                new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            resultSb.append(responseLine + "\n");
                        }
                        br.close();
                    } else {
                        Log.d(TAG, httpURLConnection.getResponseMessage());
                        return "{}";
                    }

                    resultSb.deleteCharAt(0);
                    resultSb.deleteCharAt(0);
                    resultSb.deleteCharAt(0);
                    resultSb.deleteCharAt(0);
                    resultSb.deleteCharAt(0);
                    resultSb.deleteCharAt(0);

                    resultSb.deleteCharAt(resultSb.length() - 1);
                    resultSb.deleteCharAt(resultSb.length() - 1);
                    resultSb.deleteCharAt(resultSb.length() - 1);

                    return Utils_Main.sbToCleanString(resultSb);

                } catch (MalformedURLException e) {
                    Log.d("DEBUG", "CATCH 1", e);
                    flag = 0;
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d("DEBUG", "CATCH 2", e);
                    flag = 0;
                    e.printStackTrace();
                } catch (JSONException e) {
                    Log.d("DEBUG", "CATCH 3", e);
                    flag = 0;
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d("DEBUG", "CATCH 4", e);
                    flag = 0;
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String chatResultString) {
                super.onPostExecute(chatResultString);

                if (pd == null) {
                    return;
                }

                if (flag == 1) {

                    try {
                        // convert into jsonObject
                        JSONObject chatObj = new JSONObject(chatResultString);

                        String status = chatObj.has("status") ? chatObj.getString("status") : "";

                        final String userName = chatObj.has("username") ? chatObj.getString("username") : "No Name";

                        final String chatTitle;
                        if (chatObj.has("title")) {
                            chatTitle = chatObj.getString("title");
                        }
                        else {
                            chatTitle = "";
                        }

                        if (chatObj.has("image")) {
                            chatObj.getString("image").replaceAll("u0026", "&").replaceAll(" ", "");
                        }

                        // check if chat exist in the database

                        if (status.equals("success") ) {
                            String textToDisplay = userName + " - " + chatTitle;

                            postTitles.put(postID + "|" + firebaseID, textToDisplay);
                            // A recycled row now shows another user, so this result no longer belongs to it
                            if (!firebaseID.equals(convViewHolder.mView.getTag())) { pd.dismiss(); return; }
                            convViewHolder.setName(textToDisplay);
                            convViewHolder.setHiddenPostID(postID);
                            convViewHolder.setHiddenUserID(firebaseID);
                            convViewHolder.setUserImage(userThumb, getContext());

                            convViewHolder.mView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    Intent chatIntent = new Intent(getContext(), Message_Chat_Activity.class);
                                    chatIntent.putExtra("user_id", firebaseID);
                                    chatIntent.putExtra("user_name", userName);
                                    chatIntent.putExtra("post_id", postID);
                                    chatIntent.putExtra("post_title", chatTitle);
                                    startActivity(chatIntent);
                                }
                            });

                            pd.dismiss();
                        } else {
                            pd.dismiss();

                            if (getActivity() != null && isAdded()) {
                                Toast.makeText(getContext(), "Could not get chat data", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (JSONException e) {
                        Log.d(TAG, "CATCH 1", e);
                        pd.dismiss();

                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getContext(), "Could not get chat data", Toast.LENGTH_SHORT).show();
                        }
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.d(TAG, "CATCH 2", e);
                        pd.dismiss();

                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getContext(), "Could not get chat data", Toast.LENGTH_SHORT).show();
                        }
                        e.printStackTrace();
                    }

                } else if (flag == 0) {
                    pd.dismiss();

                    // Inform the user that they do not have a valid internet connection if the fragment is attached
                    if (getActivity() != null && isAdded()) {
                        Toast.makeText(getContext(), R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        GetChatAsyncTask getChatAsyncTask = new GetChatAsyncTask();
        getChatAsyncTask.execute(firebaseID, postID);
    }
}

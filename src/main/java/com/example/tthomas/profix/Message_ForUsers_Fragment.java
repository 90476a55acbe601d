package com.example.tthomas.profix;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The "CHATS BY USER" page of Message_Tabs_ForUsersViewPagerAdapter: one row for each user this
 * user has chatted with (ChatsByUser/<me>/<other>/<post>), newest first, showing the name and the
 * title of the latest post they talked about (GET_CHAT_DATA) and its unread count; a tap opens that
 * chat.
 */
public class Message_ForUsers_Fragment extends Fragment {

    private final String TAG = getClass().getName();

    private String mCurrent_user_id;
    private DatabaseReference mConvDatabase;
    private ValueEventListener mConvListener;

    // other user id, latest post id
    List<String[]> chats = new ArrayList<>();
    // "<post>|<user>" -> name and title
    Map<String, String[]> chatData = new HashMap<>();
    UsersAdapter adapter = new UsersAdapter();
    Set<UsersViewHolder> badgeHolders = new HashSet<>();

    public Message_ForUsers_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_message_forusers, container, false);

        RecyclerView convList = (RecyclerView) mainView.findViewById(R.id.users_conv_list);
        convList.setLayoutManager(new LinearLayoutManager(getContext()));
        convList.setAdapter(adapter);

        mCurrent_user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
        mConvDatabase = FirebaseDatabase.getInstance().getReference().child("ChatsByUser").child(mCurrent_user_id);

        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mConvListener = mConvDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<String[]> newChats = new ArrayList<>();
                List<Long> times = new ArrayList<>();
                for (DataSnapshot user : dataSnapshot.getChildren()) {
                    String latestPost = null;
                    long latestTime = -1;
                    for (DataSnapshot post : user.getChildren()) {
                        Object time = post.child("timestamp").getValue();
                        long t = time instanceof Number ? ((Number) time).longValue() : 0;
                        if (t > latestTime) {
                            latestTime = t;
                            latestPost = post.getKey();
                        }
                    }
                    if (latestPost == null) continue;
                    int at = 0;
                    while (at < times.size() && times.get(at) >= latestTime) at++;
                    times.add(at, latestTime);
                    newChats.add(at, new String[]{user.getKey(), latestPost});
                }
                chats = newChats;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        mConvDatabase.removeEventListener(mConvListener);
        for (UsersViewHolder holder : badgeHolders) {
            holder.unseenRef.removeEventListener(holder.unseenListener);
            holder.unseenRef = null;
        }
        badgeHolders.clear();
    }

    class UsersViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView title;
        TextView badge;
        ValueEventListener unseenListener;
        DatabaseReference unseenRef;

        UsersViewHolder(View view) {
            super(view);
            userName = (TextView) view.findViewById(R.id.txtMessageUserName);
            title = (TextView) view.findViewById(R.id.txtMessageTitle);
            badge = (TextView) view.findViewById(R.id.unseenMessagesCounter);
        }
    }

    class UsersAdapter extends RecyclerView.Adapter<UsersViewHolder> {

        @Override
        public UsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UsersViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_users, parent, false));
        }

        @Override
        public void onBindViewHolder(final UsersViewHolder holder, int position) {
            final String otherUserID = chats.get(position)[0];
            final String postID = chats.get(position)[1];
            final String key = postID + "|" + otherUserID;

            holder.userName.setTextColor(Color.BLACK);
            if (chatData.containsKey(key)) {
                holder.userName.setText(chatData.get(key)[0]);
                holder.title.setText(chatData.get(key)[1]);
            } else {
                holder.userName.setText("Loading...");
                holder.title.setText("");
                new GetChatAsyncTask().execute(otherUserID, postID);
            }

            // The unread messages of this chat, followed while the row shows it
            if (holder.unseenRef != null) {
                holder.unseenRef.removeEventListener(holder.unseenListener);
            }
            holder.unseenRef = FirebaseDatabase.getInstance().getReference().child("ChatMessages").child(mCurrent_user_id).child(postID).child(otherUserID);
            holder.unseenListener = holder.unseenRef.orderByChild("seen").equalTo(false).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    long count = dataSnapshot.getChildrenCount();
                    holder.badge.setText(count > 0 ? String.valueOf(Math.min(count, 999)) : "");
                    holder.badge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            badgeHolders.add(holder);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent chatIntent = new Intent(getContext(), Message_Chat_Activity.class);
                    chatIntent.putExtra("user_id", otherUserID);
                    chatIntent.putExtra("user_name", chatData.containsKey(key) ? chatData.get(key)[0] : "");
                    chatIntent.putExtra("post_id", postID);
                    if (chatData.containsKey(key)) {
                        chatIntent.putExtra("post_title", chatData.get(key)[1]);
                    }
                    startActivity(chatIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }
    }

    /**
     * GET_CHAT_DATA: the other user's name and the post's title, kept for later binds.
     */
    class GetChatAsyncTask extends AsyncTask<String, Void, String> {
        String Chat_URL;
        String key;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Chat_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_CHAT_DATA);
        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation db = new Utils_DbValidation();
            key = params[1] + "|" + params[0];
            try {
                return Utils_Network.callServer(Chat_URL, Rijndael.encrypt(db.cleanString(params[0], true) + "|" + db.cleanString(params[1], true)));
            } catch (Exception e) {
                Log.d(TAG, "Get chat data", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String name = "No Name";
            String title = "";
            try {
                JSONObject json = new JSONObject(result);
                if (json.optString("status").equals("success")) {
                    name = json.optString("username", "No Name");
                    title = json.optString("title", "");
                }
            } catch (Exception e) {
                Log.d(TAG, "Get chat data", e);
            }
            chatData.put(key, new String[]{name, title});
            if (isAdded()) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

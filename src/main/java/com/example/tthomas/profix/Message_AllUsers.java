/*
 * Lists every record under the Customers node with name and thumbnail, hides the signed-in user's
 * own row, and opens Message_Profile_Friends for a tapped user. The FirebaseUI adapter maps each
 * child snapshot to Message_AllUsers_Class and uses the child key as the user id. It receives data
 * only between onStart and onStop, where listening is started and stopped.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class Message_AllUsers extends AppCompatActivity {

    private RecyclerView mUsersList;
    private DatabaseReference mUsersDatabase;
    FirebaseRecyclerAdapter adapter;
    /**
     * Stays empty when nobody is signed in, and then no row is hidden.
     */
    public String currentUserId = "";
    private FirebaseUser mCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_all_users);


        mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mCurrentUser != null) {
            currentUserId = mCurrentUser.getUid();
        }


        mUsersList = (RecyclerView) findViewById(R.id.recycler_view_Users_List);
        mUsersList.setHasFixedSize(true);
        mUsersList.setLayoutManager(new LinearLayoutManager(this));

        mUsersDatabase = FirebaseDatabase.getInstance().getReference().child("Customers");


        // Each child of Customers becomes one row, ordered by key as an unfiltered reference
        // returns them.
        FirebaseRecyclerOptions<Message_AllUsers_Class> options =
                new FirebaseRecyclerOptions.Builder<Message_AllUsers_Class>()
                        .setQuery(mUsersDatabase, Message_AllUsers_Class.class)
                        .build();


        adapter = new FirebaseRecyclerAdapter<Message_AllUsers_Class, UsersViewHolder>(
                options) {
            @Override
            public UsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_users, parent, false);

                return new UsersViewHolder(v);
            }

            @Override
            protected void onBindViewHolder(final UsersViewHolder holder, int position, final Message_AllUsers_Class model) {
                holder.setName(model.getName());
                holder.setUserThumbImage(model.getThumb_Image(), getApplicationContext());

                // The snapshot key, not a model field, is the user id handed to the profile
                // screen.
                final String user_id = getRef(position).getKey();

                // Hide the current user from the list
                if (currentUserId.equals(user_id)) {
                    // Zero-size layout params make the hidden row take no space in the list as
                    // well as being invisible.
                    holder.mView.setVisibility(View.GONE);
                    holder.mView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                } else {
                    // A recycled row of the current user is shown again for anyone else.
                    holder.mView.setVisibility(View.VISIBLE);
                    holder.mView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Replaced on every bind so a recycled row opens the profile of the user it now
                // shows.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(Message_AllUsers.this, Message_Profile_Friends.class);
                        profileIntent.putExtra("user_id", user_id);
                        startActivity(profileIntent);
                    }
                });
            }
        };

        mUsersList.setAdapter(adapter);


    }

    public static class UsersViewHolder extends RecyclerView.ViewHolder {
        View mView;

        public UsersViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setName(String name) {
            TextView message_user_name = (TextView) mView.findViewById(R.id.txtMessageUserName);
            message_user_name.setText(name);
            TextView message_user_status = (TextView) mView.findViewById(R.id.txtMessageUserStatus);
        }

        public void setUserThumbImage(String purl, Context context) {
            CircleImageView userImageView = (CircleImageView) mView.findViewById(R.id.circleImageView);
            if (purl != null && purl.length() > 0) {
                Picasso.with(context).load(purl).placeholder(R.drawable.img_default_profile_pic).into(userImageView);
            } else {
                // Cancelling the pending load stops a late image for the row's previous user from
                // replacing the default picture.
                Picasso.with(context).cancelRequest(userImageView);
                userImageView.setImageResource(R.drawable.img_default_profile_pic);
            }
        }
    }

    public void backButton(View view) {
        //Go back to Dashboard (only if no previous activities exist)
        if (isTaskRoot()) {
            Intent intent = new Intent(Message_AllUsers.this, Dashboard.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopListening in onStop, so the adapter holds the database listener only
        // while the activity is started.
        adapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopListening();
    }
}

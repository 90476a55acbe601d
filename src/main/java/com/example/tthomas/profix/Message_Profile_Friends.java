/*
 * Shows another user's profile and drives the contact-request state between the signed-in user and
 * that user. onCreate reads Customers/<user_id> for the name, e-mail and picture, then reads the
 * signed-in user's own e-mail, and only then calls loadState, because the contact check keys on
 * both e-mails. loadState checks Friends, then a received request, then a sent one, and showState
 * turns the answer into mCurrentState and the button's text. friendRequest acts on mCurrentState:
 * it writes a request, or on accept writes both Friends entries and removes the request in one
 * update.
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Another user's profile, opened from messaging (extras user_id, a Firebase id, and user_name,
 * post_id): the name and picture from Customers/<user_id>, a contact request to send, or to accept
 * when the other user sent one (Friend_Req/<receiver>/<sender>: date), and "Send Message". Accepted
 * contacts are kept under Friends/<encoded e-mail>/<encoded e-mail> (see Utils_Firebase).
 */
public class Message_Profile_Friends extends AppCompatActivity {

    private DatabaseReference mRootRef;
    private String mCurrentUserId;
    private String userID;
    private String userName = "";
    private String postID = "";
    /**
     * Both stay empty until the Customers reads fill them, and loadState does nothing while either
     * is still empty.
     */
    private String myEmail = "";
    private String otherEmail = "";

    // "not_friends", "req_sent", "req_received" or "friends"
    private String mCurrentState = "not_friends";

    private TextView txtName;
    private CircleImageView profileImage;
    private Button btnRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_profile_friends);

        // The profile's user; compared with mCurrentUserId to spot one's own profile and used as
        // the key in every Customers and Friend_Req path below.
        userID = getIntent().getStringExtra("user_id");
        if (getIntent().hasExtra("user_name")) {
            userName = getIntent().getStringExtra("user_name");
        }
        if (getIntent().hasExtra("post_id")) {
            postID = getIntent().getStringExtra("post_id");
        }

        txtName = (TextView) findViewById(R.id.profile_displayName);
        profileImage = (CircleImageView) findViewById(R.id.profile_image);
        btnRequest = (Button) findViewById(R.id.profile_send_req_btn);
        txtName.setText(userName);

        mRootRef = FirebaseDatabase.getInstance().getReference();
        // getCurrentUser() is used without a null check, so the screen expects a signed-in user.
        mCurrentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // On one's own profile the message button is hidden; loadState also returns early in this
        // case, so showState never sets up the request button.
        if (mCurrentUserId.equals(userID)) {
            findViewById(R.id.profile_send_message_btn).setVisibility(View.GONE);
        }

        // A single read, not a live listener, so later changes to the profile are not shown until
        // the screen is opened again.
        mRootRef.child("Customers").child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.child("Name").getValue() != null) {
                    txtName.setText(dataSnapshot.child("Name").getValue().toString());
                }
                if (dataSnapshot.child("Email").getValue() != null) {
                    otherEmail = dataSnapshot.child("Email").getValue().toString();
                }
                // A missing thumbnail becomes "", and both "" and "default" keep the picture
                // already in the view; any other value is loaded by Picasso with the default
                // picture as placeholder.
                String thumb = dataSnapshot.child("Thumb_Image").getValue() != null ? dataSnapshot.child("Thumb_Image").getValue().toString() : "";
                if (thumb.length() > 0 && !thumb.equals("default")) {
                    Picasso.with(Message_Profile_Friends.this).load(thumb).placeholder(R.drawable.img_default_profile_pic).into(profileImage);
                }

                // Nested inside the first read so that otherEmail is already set when loadState
                // runs; the own e-mail is still read when the other user's was missing, but
                // loadState then returns early.
                mRootRef.child("Customers").child(mCurrentUserId).child("Email").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            myEmail = dataSnapshot.getValue().toString();
                        }
                        loadState();
                    }

                    // If either read is cancelled, loadState is never called and showState never
                    // touches the button.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Contacts already, a request received from this user, or one sent to them: sets the request
     * button accordingly.
     */
    private void loadState() {
        // Nothing to decide on one's own profile, and the Friends path needs both e-mails.
        if (mCurrentUserId.equals(userID) || myEmail.length() == 0 || otherEmail.length() == 0) {
            return;
        }
        // Friends entries are keyed by encoded e-mails, not Firebase ids, so both e-mails go
        // through Utils_Firebase.encodeEmail first.
        Utils_Firebase.isFriend(Utils_Firebase.encodeEmail(myEmail), Utils_Firebase.encodeEmail(otherEmail), new FirebaseIsFriendCallback() {
            @Override
            public void onCallback(Boolean isFriend) {
                if (isFriend) {
                    showState("friends");
                    return;
                }
                // Friend_Req/<me>/<them> is a request they sent me. It is checked before the sent
                // one, so when requests exist in both directions the screen offers Accept.
                mRootRef.child("Friend_Req").child(mCurrentUserId).child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot received) {
                        if (received.exists()) {
                            showState("req_received");
                            return;
                        }
                        mRootRef.child("Friend_Req").child(userID).child(mCurrentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot sent) {
                                // The third read runs only when the first two found nothing.
                                showState(sent.exists() ? "req_sent" : "not_friends");
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        });
    }

    private void showState(String state) {
        mCurrentState = state;
        btnRequest.setVisibility(View.VISIBLE);
        // Enabled only where friendRequest acts, sending or accepting; "req_sent" and "friends"
        // show a disabled button.
        btnRequest.setEnabled(state.equals("not_friends") || state.equals("req_received"));
        if (state.equals("not_friends")) {
            btnRequest.setText("Send Friend Request");
        } else if (state.equals("req_sent")) {
            btnRequest.setText("Friend Request Sent");
        } else if (state.equals("req_received")) {
            btnRequest.setText("Accept Friend Request");
        } else {
            btnRequest.setText("Friends");
        }
    }

    public void friendRequest(View view) {
        // Month/day/year with a 12-hour time and AM/PM, in US format whatever the device locale.
        final String date = new SimpleDateFormat("M/d/y h:mm a", Locale.US).format(new Date());

        if (mCurrentState.equals("not_friends")) {
            Map requestMap = new HashMap();
            requestMap.put("date", date);
            // Stored under the receiver's id with the sender's id as child, the path that
            // loadState reads as "req_received" on the other user's side. The screen switches to
            // "req_sent" without waiting for the write.
            mRootRef.child("Friend_Req").child(userID).child(mCurrentUserId).setValue(requestMap);
            showState("req_sent");
            Toast.makeText(this, "Friend request sent", Toast.LENGTH_SHORT).show();
        } else if (mCurrentState.equals("req_received")) {
            Map friendsMap = new HashMap();
            // One entry in each direction, so isFriend finds the pair from either user's e-mail.
            friendsMap.put("Friends/" + Utils_Firebase.encodeEmail(myEmail) + "/" + Utils_Firebase.encodeEmail(otherEmail), date);
            friendsMap.put("Friends/" + Utils_Firebase.encodeEmail(otherEmail) + "/" + Utils_Firebase.encodeEmail(myEmail), date);
            // A null value in updateChildren deletes the request, and all three paths are applied
            // together in one update.
            friendsMap.put("Friend_Req/" + mCurrentUserId + "/" + userID, null);
            mRootRef.updateChildren(friendsMap);
            showState("friends");
            Toast.makeText(this, "Friend request accepted", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendMessage(View view) {
        Intent chatIntent = new Intent(this, Message_Chat_Activity.class);
        chatIntent.putExtra("user_id", userID);
        // The name shown: the Customers name if it loaded, else the user_name extra.
        chatIntent.putExtra("user_name", txtName.getText().toString());
        chatIntent.putExtra("post_id", postID);
        startActivity(chatIntent);
    }

    public void backButton(View view) {
        // With nothing under this screen in the task, going back would leave the app, so the
        // dashboard is opened first.
        if (isTaskRoot()) {
            startActivity(new Intent(this, Dashboard.class));
        }
        finish();
    }
}

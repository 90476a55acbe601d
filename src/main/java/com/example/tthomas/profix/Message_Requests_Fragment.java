/*
 * Shows the signed-in user's incoming friend requests as a list, and a tap on a row opens either
 * that user's profile or a chat. A FirebaseRecyclerAdapter is built in onCreateView, started in
 * onStart and stopped in onStop, and binds one row per child of Friend_Req/<current uid>, using
 * the child key as the other user's ID. Each bind tags the row with that ID. It then fills the
 * name and thumbnail from the Customers node, or, when Utils_Main.GET_USER_DATA_FROM_FIREBASE is
 * false, takes the thumbnail from Customers and the name from a web service called by
 * getUsername's AsyncTask. Late callbacks compare the row tag with their own ID and drop results
 * for rows that have been rebound.
 */
package com.example.tthomas.profix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Message_Requests_Fragment extends Fragment
{
    /**
     * getClass().getName() gives the fully qualified runtime class name, which the background task
     * and the result handler use as their log tag.
     */
    private final String TAG = getClass().getName();
    private RecyclerView mFriendsList;

    /**
     * Points at Friend_Req/<current uid>, set in onCreateView and used as the adapter's query.
     */
    private DatabaseReference mFriendsDatabase;
    /**
     * Points at the Customers node, whose children are keyed by user ID and hold Name and
     * Thumb_Image.
     */
    private DatabaseReference mUsersDatabase;

    private FirebaseAuth mAuth;

    private String mCurrent_User_ID;

    private View mMainView;

    /**
     * Created in onCreateView, which runs before onStart, so onStart and onStop can use it without
     * a null check.
     */
    FirebaseRecyclerAdapter adapter;
    /**
     * One dialog field is shared by every username task: each onPreExecute replaces it, so a
     * dismiss in onPostExecute acts on whichever dialog was created last.
     */
    ProgressDialog pd;

    public Message_Requests_Fragment()
    {

    }

    /**
     * Reads the current user's ID, points both database references, builds the adapter over the
     * request list and attaches it; rows only arrive once onStart calls startListening.
     */
    @Override
    //Inflate Layout of FRAGMENT Requests
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_chats_friends, container, false);
        mFriendsList = mMainView.findViewById(R.id.friends_list);

        //Get FirebaseDatabase request
        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser returns null when nobody is signed in, so this line needs an
        // authenticated user or it throws NullPointerException.
        mCurrent_User_ID = mAuth.getCurrentUser().getUid();
        mFriendsDatabase = FirebaseDatabase.getInstance().getReference().child("Friend_Req").child(mCurrent_User_ID);
        // keepSynced keeps this location's local cache updated even while no listener is attached,
        // so rows and lookups can be served from the cache.
        mFriendsDatabase.keepSynced(true);

        mUsersDatabase = FirebaseDatabase.getInstance().getReference().child("Customers");
        mUsersDatabase.keepSynced(true);

        mFriendsList.setHasFixedSize(true);
        mFriendsList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Each child of Friend_Req/<uid> is mapped to one Message_ChatFriends_Class item, whose
        // date fills the row's status text.
        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Message_ChatFriends_Class>().setQuery(mFriendsDatabase,Message_ChatFriends_Class.class).build();

        adapter = new FirebaseRecyclerAdapter<Message_ChatFriends_Class,FriendsViewHolder>(options)
        {
            @Override
            public FriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                // Rows use layout_message_users, whose name, status and image views are the ones
                // FriendsViewHolder fills.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_users,parent,false);
                return new FriendsViewHolder(view);
            }

            // Runs on every bind, including rebinds of recycled rows, so the lookups below start
            // again each time a row comes into view.
            @Override
            protected void onBindViewHolder(final FriendsViewHolder friendsViewHolder, int i, Message_ChatFriends_Class chatFriend)
            {
                // NOTE: LOADED THROUGH FIREBASE INITIALLY!!!

                friendsViewHolder.setDate(chatFriend.getDate());
                // The child key under Friend_Req/<uid> is the requester's user ID; it keys the
                // Customers lookup and both intents.
                final String list_user_id = getRef(i).getKey();
                // Tagging the recycled row with the ID it now shows lets the asynchronous
                // callbacks below tell whether the row still belongs to that user.
                friendsViewHolder.mView.setTag(list_user_id);

                // False sends the name lookup to the web service through getUsername; true reads
                // both the name and the thumbnail from Customers.
                if (!Utils_Main.GET_USER_DATA_FROM_FIREBASE)
                {
                    //Get thumbnail from Firebase, name from the web service
                    mUsersDatabase.child(list_user_id).addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            final String userThumb;

                            // A missing Thumb_Image becomes an empty string, which
                            // setUserThumbImage turns into the default profile picture.
                            if(dataSnapshot.child("Thumb_Image").getValue() != null) {
                                userThumb = dataSnapshot.child("Thumb_Image").getValue().toString();
                            } else {
                                userThumb = "";
                            }

                            // Hands off to the web-service task; the row's name and click dialog
                            // are only set if that task gets a success reply.
                            getUsername(friendsViewHolder,list_user_id,userThumb);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
                else
                {
                    mUsersDatabase.child(list_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            // Drops the result when the fragment is detached or the row has since
                            // been rebound to another user ID, so a stale lookup cannot overwrite
                            // a newer row.
                            if (getActivity() == null || !isAdded() || !list_user_id.equals(friendsViewHolder.mView.getTag())) { return; }
                            final String userName = dataSnapshot.child("Name").getValue().toString();
                            final String userThumb;

                            if(dataSnapshot.child("Thumb_Image").getValue() != null)
                            {
                                userThumb = dataSnapshot.child("Thumb_Image").getValue().toString();
                            }
                            else
                            {
                                userThumb = "";
                            }

                            friendsViewHolder.setName(userName);
                            friendsViewHolder.setUserThumbImage(userThumb,getContext());

                            // The listener is set again on each bind and replaces the previous
                            // one, so clicks always use the latest name.
                            friendsViewHolder.mView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Index 0 opens the profile and index 1 the chat, matching the
                                    // which checks in the dialog callback.
                                    CharSequence options[] = new CharSequence[]{"Open Profile","Send Message"};

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Select Option");
                                    builder.setItems(options, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            if(which == 0)
                                            {
                                                Intent profileIntent = new Intent(getContext(), Message_Profile_Friends.class);
                                                // Both target screens receive the same two extras,
                                                // user_id and user_name.
                                                profileIntent.putExtra("user_id",list_user_id);
                                                profileIntent.putExtra("user_name",userName);
                                                startActivity(profileIntent);
                                            }

                                            if(which == 1)
                                            {
                                                Intent chatIntent = new Intent(getContext(), Message_Chat_Activity.class);
                                                chatIntent.putExtra("user_id",list_user_id);
                                                chatIntent.putExtra("user_name",userName);
                                                startActivity(chatIntent);
                                            }
                                        }
                                    });

                                    builder.show();
                                }
                            });

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        };

        mFriendsList.setAdapter(adapter);
        return mMainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the Friend_Req query so rows appear; it is paired with stopListening in onStop,
        // so no updates arrive while the fragment is stopped.
        adapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    /**
     * Wraps one row; each setter finds its view through findViewById on every call, so no view
     * references are cached.
     */
    public static class FriendsViewHolder extends RecyclerView.ViewHolder
    {
        View mView;

        public FriendsViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * The request item's date is shown in the status text view.
         */
        public void setDate(String date) {

            TextView setStatus = mView.findViewById(R.id.txtMessageUserStatus);
            setStatus.setText(date);
        }

        public void setName(String name){

            TextView userNameView = mView.findViewById(R.id.txtMessageUserName);
            userNameView.setText(name);
        }

        public void setUserThumbImage(String thumb_image, Context ctx) {

            CircleImageView userImageView = mView.findViewById(R.id.circleImageView);
            // The placeholder stays visible until Picasso finishes loading, and also when the load
            // fails or there is no thumbnail.
            if (thumb_image.length() > 0) {
                Picasso.with(ctx).load(thumb_image).placeholder(R.drawable.img_default_profile_pic).into(userImageView);
            } else {
                // Cancelling any pending load for this view keeps an earlier user's picture from
                // landing on a row that now shows a user with no thumbnail.
                Picasso.with(ctx).cancelRequest(userImageView);
                userImageView.setImageResource(R.drawable.img_default_profile_pic);
            }
        }
    }

    /**
     * Starts one AsyncTask per call. The task posts the encrypted firebaseID to the chat-username
     * endpoint and, on a success reply, sets the row's name, the given thumbnail and the click
     * dialog. Network or parsing failures end in a toast instead, and the row keeps whatever it
     * showed before.
     */
    private void getUsername(final Message_Requests_Fragment.FriendsViewHolder friendsViewHolder, final String firebaseID, final String userThumb)
    {
        class GetUsernameAsyncTask extends AsyncTask<String,Void,String>
        {
            /**
             * Built from two string resources in onPreExecute; it stays null if that method
             * returned early, which makes new URL throw and sends the task down the error path.
             */
            String Chat_URL;
            /**
             * Holds 1 until doInBackground catches any exception, then 0; onPostExecute picks its
             * branch from it. AsyncTask makes fields set in doInBackground visible to
             * onPostExecute.
             */
            int flag = 1;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // getString and getContext need an attached fragment, so nothing is prepared while
                // it is detached.
                if (getActivity() == null || !isAdded()) { return; }

                Chat_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_USERNAME_FOR_CHAT);

                pd = new ProgressDialog(getContext());
                pd.setMessage("Getting User Data... Please Wait...");
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
            }

            @Override
            protected String doInBackground(String... params)
            {

                Utils_DbValidation newUtils = new Utils_DbValidation();
                // The ID passes through Utils_DbValidation.cleanString before it is encrypted and
                // sent.
                String userID = newUtils.cleanString(params[0],true);

                HttpURLConnection connection = null;
                BufferedReader bufferedReader = null;
                try
                {
                    URL url = new URL(Chat_URL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    // setRequestProperty replaces any existing value for the same header, so the
                    // request goes out with Content-Type application/json.
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.connect();

                    // The body is a JSON object with the single field userDataEncrypted, which
                    // holds the Rijndael.encrypt output for the ID.
                    String userDataEncrypted = Rijndael.encrypt(userID);
                    Log.d(TAG,userID);

                    JSONObject json = new JSONObject();//Create New JSON
                    json.put("userDataEncrypted", userDataEncrypted);

                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.writeBytes(json.toString()); //Compact Format
                    outputStream.flush();
                    outputStream.close();

                    StringBuilder result = new StringBuilder();
                    // getResponseCode completes the request; only a 200 reply has its body read,
                    // and any other code leaves result empty.
                    int responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                        bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

                        String line;
                        while ((line = bufferedReader.readLine()) != null)
                        {
                            // Every line, the last included, gets a trailing newline, which counts
                            // toward the three characters removed from the end.
                            result.append(line + "\n");
                        }
                        bufferedReader.close();
                    }
                    else
                    {
                        Log.d(TAG,connection.getResponseMessage());
                    }

                    //Need to chop off junk text that is returned from HTTPResponse
                    result.deleteCharAt(0);
                    // Together with the line above, six characters come off the front. An empty
                    // result from a non-200 reply makes the first deleteCharAt throw
                    // StringIndexOutOfBoundsException, which the final catch turns into flag 0.
                    result.deleteCharAt(0);
                    result.deleteCharAt(0);
                    result.deleteCharAt(0);
                    result.deleteCharAt(0);
                    result.deleteCharAt(0);
                    // Three characters come off the end. Example: a one-line body abcdef{"k":1}xy
                    // is read as that text plus a newline; dropping six from the front and three
                    // from the end leaves {"k":1}. Any reply under nine characters throws as well.
                    result.deleteCharAt(result.length()-1);
                    result.deleteCharAt(result.length()-1);
                    result.deleteCharAt(result.length()-1);

                    //Need to clean up the response string.
                    //NOTE: This string contains *tons* of hidden characters
                    //Can not just use .trim()
                    String cleanString = Utils_Main.sbToCleanString(result);
                    return cleanString;

                }
                catch(MalformedURLException e)
                {
                    Log.d("DEBUG", "CATCH 1",e);
                    flag = 0;
                    e.printStackTrace();
                }
                catch(IOException e)
                {
                    Log.d("DEBUG", "CATCH 2",e);
                    flag = 0;
                    e.printStackTrace();
                }
                catch(JSONException e)
                {
                    Log.d("DEBUG", "CATCH 3",e);
                    flag = 0;
                    e.printStackTrace();
                }
                catch(Exception e)
                {
                    Log.d("DEBUG", "CATCH 4",e);
                    flag = 0;
                    e.printStackTrace();
                }
                finally
                {
                    // This second close covers exits through an exception, and disconnect releases
                    // any connection that was opened.
                    if (bufferedReader != null)
                    {
                        try { bufferedReader.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }

                // Reached only through one of the catches, which have all set flag to 0, so
                // onPostExecute does not parse this null.
                return null;
            }

            @Override
            protected void onPostExecute(final String result)
            {
                super.onPostExecute(result);
                // onPreExecute set up nothing for a fragment no longer attached
                if (getActivity() == null || !isAdded()) { return; }
                // A recycled row now shows another user, so this result no longer belongs to it
                if (!firebaseID.equals(friendsViewHolder.mView.getTag())) { pd.dismiss(); return; }

                // flag 1 means a cleaned reply arrived; it must parse as JSON whose status is
                // success before its username is shown.
                if (flag == 1)
                {
                    final JSONObject jsonObj;
                    String username = "";
                    String status = "";

                    try
                    {
                        jsonObj = new JSONObject(result);
                        Log.d(TAG, jsonObj.toString(4));

                        // Missing keys leave status and username empty, so a reply without status
                        // is treated as a failure.
                        if (jsonObj.has("status")) {
                            status = jsonObj.getString("status");
                        }

                        if (jsonObj.has("username")) {
                            username = jsonObj.getString("username");
                        }

                        // Only a status of success changes the row; any other value leaves the row
                        // as it was and shows a toast.
                        if (status.equals("success"))
                        {
                            friendsViewHolder.setName(username);
                            friendsViewHolder.setUserThumbImage(userThumb,getContext());

                            // The click listener needs a final copy of the name to capture.
                            final String finalUsername = username;

                            // Replaces any listener set on an earlier bind, so taps carry this
                            // user's ID and name.
                            friendsViewHolder.mView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    CharSequence options[] = new CharSequence[]{"Open Profile","Send Message"};

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Select Option");
                                    builder.setItems(options, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            if(which == 0)
                                            {
                                                Intent profileIntent = new Intent(getContext(), Message_Profile_Friends.class);
                                                profileIntent.putExtra("user_id",firebaseID);
                                                profileIntent.putExtra("user_name", finalUsername);
                                                startActivity(profileIntent);
                                            }

                                            if(which == 1)
                                            {
                                                Intent chatIntent = new Intent(getContext(), Message_Chat_Activity.class);
                                                chatIntent.putExtra("user_id",firebaseID);
                                                chatIntent.putExtra("user_name", finalUsername);
                                                startActivity(chatIntent);
                                            }
                                        }
                                    });

                                    builder.show();
                                }
                            });

                            pd.dismiss();
                        }
                        else
                        {
                            pd.dismiss();
                            Toast.makeText(getContext(), "Could not get username", Toast.LENGTH_SHORT).show();
                        }

                    }
                    catch (JSONException err)
                    {
                        Log.d("DEBUG","CATCH 1",err);
                        pd.dismiss();
                        Toast.makeText(getContext(), "Could not get username", Toast.LENGTH_SHORT).show();
                        err.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        Log.d("DEBUG","CATCH 2",e);
                        pd.dismiss();
                        Toast.makeText(getContext(), "Could not get username", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    //END OF TRY CATCHES
                }
                else if (flag == 0)
                {
                    // Any exception caught in doInBackground, including an empty or short reply,
                    // ends here with the NoInternetWarningMessage toast.
                    pd.dismiss();
                    Toast.makeText(getContext(), R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                }

            }
        }

        // execute runs on AsyncTask's default serial executor, so username lookups for several
        // rows run one after another rather than at once.
        GetUsernameAsyncTask getUsernameAsyncTask = new GetUsernameAsyncTask();
        getUsernameAsyncTask.execute(firebaseID);
    }
}

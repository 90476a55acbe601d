/*
 * Binds chat messages into RecyclerView rows. The current user's messages use a right-hand layout
 * and everyone else's use a left-hand one. getItemViewType compares each sender with the current
 * user id, taken from Firebase or from the message depending on Utils_Main.USE_FIREBASE. It also
 * records the other participant's id and the poster flag in fields that the click handler reads
 * later. onBindViewHolder fills the sender's name and picture from the message, a one-shot
 * Firebase read, or the getUsername server request. It tags the name view with the sender id so
 * late callbacks skip rows that were recycled.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Message_Adapter extends RecyclerView.Adapter<Message_Adapter.MessageViewHolder> {

    /**
     * Fully qualified class name, used as the log tag for request and parse failures in
     * getUsername.
     */
    private final String TAG = this.getClass().getName();
    /**
     * Stored by reference from the constructor, not copied, so getItemCount and every bind see the
     * caller's current list.
     */
    private List<Messages> mMessageList;
    /**
     * Filled by getItemViewType with the sender of the first message not from the current user.
     * Passed as the profile id when an other-user avatar is tapped.
     */
    String otherUser = "";
    String otherUserName = "";
    String postID = "";
    /**
     * Overwritten by every getItemViewType call with that message's flag; onClick reads whatever
     * value the latest call left.
     */
    Boolean isCurrentUserPoster = false;
    private FirebaseAuth mAuth;
    /**
     * Repointed at Customers/<sender id> on each Firebase-mode bind; the listeners registered in
     * that bind use the reference as it was then.
     */
    private DatabaseReference mUserDatabase;
    Context context;
    /**
     * Shared by all getUsername tasks: each task's onPreExecute stores a new dialog here, and its
     * onPostExecute dismisses whatever dialog the field holds at that moment.
     */
    ProgressDialog pd;

    /**
     * otherUserName and postID are only forwarded to the profile screen opened from an other-user
     * avatar; context supplies the colorPrimary bubble color.
     */
    public Message_Adapter(List<Messages> mMessageList, String otherUserName, String postID, Context context) {
        this.mMessageList = mMessageList;
        this.otherUserName = otherUserName;
        this.postID = postID;
        this.context = context;
    }

    /**
     * Returns 0 when the current user sent the message and 1 otherwise. It also updates
     * isCurrentUserPoster and otherUser, so the click handler sees values left by the most recent
     * typing call.
     */
    @Override
    public int getItemViewType(int position) {

        Messages c = mMessageList.get(position);

        String from_user = c.getFrom();
        isCurrentUserPoster = c.getIsCurrentUserPoster();

        FirebaseUser mCurrentUser;
        String currentUserID = "";
        // Firebase mode expects a signed-in user, since the uid is read without a null check;
        // otherwise the id travels inside each message.
        if (Utils_Main.USE_FIREBASE) {
            mAuth = FirebaseAuth.getInstance();
            mCurrentUser = mAuth.getCurrentUser();
            currentUserID = mCurrentUser.getUid();
        } else {
            currentUserID = c.getCurrentUserID();
        }


        if (from_user.equals(currentUserID)) {

            return 0;
        } else {
            // Only the first non-current sender is kept, so in a chat with more than two senders
            // every other-user avatar links to that first one.
            if (otherUser.length() == 0) {
                otherUser = from_user;
            }

            return 1;
        }
    }

    /**
     * Type 1 gets the left-hand layout and anything else the right-hand one; onClick later tells
     * the two apart by the parent layout's id.
     */
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_single, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_single_right, parent, false);
        }

        return new MessageViewHolder(v);
    }

    /**
     * Rows are recycled, so for the two known message types the visibility, sizes, colors and
     * background are all set again on every bind.
     */
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        final MessageViewHolder viewHolder = holder;
        Messages c = mMessageList.get(position);
        final String from_user = c.getFrom();
        // The tag marks which sender this row currently shows; async name lookups compare against
        // it before writing, so a result arriving after the row was rebound to another sender is
        // dropped.
        viewHolder.displayName.setTag(from_user);
        final String message_type = c.getType();
        final long messageDate = c.getTime();
        boolean canCreateEventInCalendar = c.getCanCreateEventInCalendar();


        FirebaseUser mCurrentUser;
        String currentUserID = "";
        if (Utils_Main.USE_FIREBASE) {
            // Built for every sender in Firebase mode, including the branch that only needs
            // Thumb_Image before handing off to getUsername.
            mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Customers").child(from_user);
            mAuth = FirebaseAuth.getInstance();
            mCurrentUser = mAuth.getCurrentUser();
            currentUserID = mCurrentUser.getUid();
        } else {
            currentUserID = c.getCurrentUserID();
        }


        if (Utils_Main.USE_FIREBASE) {
            // Read once per bind: a lasting listener would outlive the bind and later write another
            // sender's name or picture into a recycled row.
            // The sender's own name is always read from Firebase. Other users' names come from
            // Firebase only if GET_USER_DATA_FROM_FIREBASE is set; otherwise they come from the
            // server through getUsername().
            if ((Utils_Main.GET_USER_DATA_FROM_FIREBASE) || (currentUserID.equals(from_user))) {
                mUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!from_user.equals(viewHolder.displayName.getTag())) {
                            return;
                        }

                        // A missing Name child makes getValue() return null, so toString() throws
                        // inside this callback.
                        String name = dataSnapshot.child("Name").getValue().toString();
                        String image = "";
                        if (dataSnapshot.child("Thumb_Image").getValue() != null) {
                            image = dataSnapshot.child("Thumb_Image").getValue().toString();
                        }


                        viewHolder.displayName.setText(name);
                        viewHolder.displayName.setTextColor(Color.BLACK);

                        // An empty image leaves whatever picture the row already showed.
                        if (image.length() > 0) {
                            Picasso.with(viewHolder.profileImage.getContext()).load(image).placeholder(R.drawable.img_default_profile_pic).into(viewHolder.profileImage);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            } else {
                // This branch reads only Thumb_Image from Firebase; the server request supplies
                // the name and applies the picture once the name arrives.
                String from_user_final = from_user;
                mUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String image = "";
                        if (dataSnapshot.child("Thumb_Image").getValue() != null) {
                            image = dataSnapshot.child("Thumb_Image").getValue().toString();
                        }

                        getUsername(viewHolder, from_user_final, image);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }


        // Without Firebase the message itself carries the sender's display name and picture URL,
        // so nothing asynchronous runs.
        if (!Utils_Main.USE_FIREBASE) {
            if (c.getProfilePic().length() > 0) {
                Picasso.with(viewHolder.profileImage.getContext()).load(c.getProfilePic()).placeholder(R.drawable.img_default_profile_pic).into(viewHolder.profileImage);
            }
            viewHolder.displayName.setText(c.getFromName());
            viewHolder.displayName.setTextColor(Color.BLACK);
        }


        // Types other than text and image change neither view, so such a row keeps the state of
        // its previous bind.
        if (message_type.equals("text")) {
            viewHolder.messageText.setText(c.getMessage());
            viewHolder.messageText.setVisibility(View.VISIBLE);
            viewHolder.messageImage.setVisibility(View.INVISIBLE);
            // Zero size collapses the image view so a text row reserves no image space.
            viewHolder.messageImage.getLayoutParams().height = 0;
            viewHolder.messageImage.getLayoutParams().width = 0;
        } else if (message_type.equals("image")) {
            // Image rows get 0 to 4 random characters in the hidden text view; INVISIBLE still
            // takes layout space, so the text view keeps a size measured from that filler.
            viewHolder.messageText.setText(random());
            viewHolder.messageText.setVisibility(View.INVISIBLE);
            viewHolder.messageImage.setVisibility(View.VISIBLE);
            // Fixed 400 by 500 box in raw pixels, not density-independent units.
            viewHolder.messageImage.getLayoutParams().height = 500;
            viewHolder.messageImage.getLayoutParams().width = 400;
            if (c.getMessage().length() > 0) {
                Picasso.with(viewHolder.messageImage.getContext()).load(c.getMessage()).placeholder(R.drawable.img_default_profile_pic).into(viewHolder.messageImage);
            }
        }


        viewHolder.messagedate.setText(Message_GetTimeAgo_Adapter.getTimeAgo(messageDate));
        viewHolder.messagedate.setTextColor(Color.BLACK);

        int bubbleColor;

        // Own messages: black text on white; others: white text on the app's primary color.
        if (from_user.equals(currentUserID)) {
            viewHolder.messageText.setTextColor(Color.BLACK);
            bubbleColor = Color.WHITE;
        } else {
            viewHolder.messageText.setTextColor(Color.WHITE);
            bubbleColor = ContextCompat.getColor(context, R.color.colorPrimary);
        }

        // Calendar-capable messages get the same fill plus a 4-pixel border with corner radius 5.
        // setBackgroundColor in the other branch replaces any such drawable left from a recycled
        // row.
        if (canCreateEventInCalendar) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(bubbleColor);
            shape.setCornerRadius(5);
            shape.setStroke(4, Color.parseColor("#66ff33"));

            viewHolder.messageText.setBackground(shape);
        } else {
            viewHolder.messageText.setBackgroundColor(bubbleColor);
        }

    }

    /**
     * Builds 0 to 4 characters, each nextInt(96)+32, so codes 32 through 127. For example, draws
     * of 3 then 33, 0, 62 give codes 65, 32, 94: 'A', space, '^'.
     */
    public static String random() {
        Random rand = new Random();
        StringBuilder builder = new StringBuilder();
        int i = rand.nextInt(5); // between 0 and 4 characters
        while (i > 0) {
            builder.append((char) (rand.nextInt(96) + 32));
            i--;
        }
        return builder.toString();
    }

    /**
     * The click handler depends on outer-adapter fields and on the hosting activity's type.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView messageText;
        public CircleImageView profileImage;
        public TextView displayName;
        public ImageView messageImage;
        public TextView messagedate;

        public MessageViewHolder(View view) {
            super(view);
            messageText = (TextView) view.findViewById(R.id.message_text_layout);
            profileImage = view.findViewById(R.id.message_profile_layout); // for circular image view
            displayName = (TextView) view.findViewById(R.id.name_text_layout);
            messageImage = (ImageView) view.findViewById(R.id.message_image_layout);
            messagedate = (TextView) view.findViewById(R.id.time_text_layout);

            // Only the avatar and the message text get this listener; name, image and date views
            // do not.
            profileImage.setOnClickListener(this);
            messageText.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.message_profile_layout) {

                // Tells the two row layouts apart by the id of the avatar's parent. The parent must
                // be a RelativeLayout, or the cast throws.
                if (((RelativeLayout)view.getParent()).getId() == R.id.message_single_layout_right) {
                    //MESSAGE FROM THE CURRENT USER
                    Intent accountSettingsIntent = new Intent(view.getContext(), Message_Account_Settings.class);
                    view.getContext().startActivity(accountSettingsIntent);

                } else if (((RelativeLayout)view.getParent()).getId() == R.id.message_single_layout) {

                    //MESSAGE FROM THE OTHER USER
                    if (isCurrentUserPoster) {
                        //OPEN COMPANY PROFILE
                        Intent profileCompanyDisplay = new Intent(view.getContext(), Company_Display.class);
                        // The company profile is looked up by otherUser, the first other sender
                        // recorded in getItemViewType.
                        profileCompanyDisplay.putExtra("firebaseID", otherUser);
                        view.getContext().startActivity(profileCompanyDisplay);

                    } else if (Utils_Main.CAN_VIEW_OTHERS_PROFILE_IN_CHAT) {
                        //OPEN PROFILE
                        Intent profileIntent = new Intent(view.getContext(), Message_Profile_Friends.class);
                        // user_name and post_id come straight from the constructor arguments.
                        profileIntent.putExtra("user_id", otherUser);
                        profileIntent.putExtra("user_name", otherUserName);
                        profileIntent.putExtra("post_id", postID);
                        view.getContext().startActivity(profileIntent);
                    }
                }

            } else if (view.getId() == R.id.message_text_layout) {
                //GET THE ADAPTER POSITION OF THE CLICKED MESSAGE
                int clickedPosition = getAdapterPosition();
                // NO_POSITION means the holder is no longer tied to an adapter item, for example
                // while being removed, so there is no message to read.
                if (clickedPosition == RecyclerView.NO_POSITION) return;

                //GET THE MESSAGE OF THE CLICKED POSITION
                Messages messages = mMessageList.get(clickedPosition);

                // Only calendar-capable messages react to a text tap.
                boolean canCreateEventInCalendar = messages.getCanCreateEventInCalendar();
                if (canCreateEventInCalendar) {
                    // Trimmed and lower-cased before the activity derives the event title and
                    // description from it together with the post title.
                    String message = messages.getMessage().trim().toLowerCase();
                    long eventStartTime = messages.getEventStartTime();
                    long eventEndTime = messages.getEventEndTime();
                    String messageID = messages.getMessageID();

                    // The view's context must be a Message_Chat_Activity here, or this cast throws
                    // ClassCastException.
                    Message_Chat_Activity chatActivity = ((Message_Chat_Activity) (view.getContext()));

                    //GET EVENT TITLE AND DESCRIPTION
                    String eventTitle = chatActivity.getCalendarTitle(chatActivity.post_title, message);
                    String eventDesc = chatActivity.getCalendarDesc(chatActivity.post_title, message);

                    //GET DATES
                    String eventStartDate = "";
                    // A time of 0 or less leaves the date string empty for the dialog. The pattern
                    // gives month/day/year followed by 12-hour time and an AM/PM marker.
                    if (eventStartTime > 0) {
                        eventStartDate = DateFormat.format("M/d/y h:mm a", eventStartTime).toString();
                    }
                    String eventEndDate = "";
                    if (eventEndTime > 0) {
                        eventEndDate = DateFormat.format("M/d/y h:mm a", eventEndTime).toString();
                    }

                    //OPEN CREATE CALENDAR EVENT DIALOG
                    ((Message_Chat_Activity) (view.getContext())).openCreateEventDialog(eventTitle, eventDesc, eventStartDate, eventEndDate, view, messageID);
                }
            }
        }
    }

    /**
     * Fetches userID's display name from the app server on a background thread. On the main thread
     * it writes the name and image into the holder only if the row still shows that sender.
     * Failures end in a toast rather than a thrown exception.
     */
    private void getUsername(final MessageViewHolder viewHolder, final String userID, final String image) {

        final Context context = viewHolder.displayName.getContext();

        class GetUsernameAsyncTask extends AsyncTask<String, Void, String> {
            String Chat_URL;
            int flag = 1;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Endpoint is the concatenation of two string resources.
                Chat_URL = context.getString(R.string.NEW_SITE_URL) + context.getString(R.string.NEW_GET_USERNAME_FOR_CHAT);

                pd = new ProgressDialog(context);
                pd.setMessage("Getting User Data... Please Wait...");
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
            }

            @Override
            protected String doInBackground(String... params) {
                // Only the first parameter is read; the image reaches onPostExecute through the
                // enclosing method's final argument.
                final String userID = params[0];

                Utils_DbValidation cls = new Utils_DbValidation();
                String userID_clean = cls.cleanString(userID, true);

                String result;
                String inputLine;
                StringBuilder sb = new StringBuilder();

                HttpURLConnection connection = null;
                try {
                    //open the connection to the server
                    URL myUrl = new URL(Chat_URL);
                    connection = (HttpURLConnection)
                            myUrl.openConnection();
                    //set Post
                    connection.setRequestMethod("POST");
                    //set Headers
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    // setRequestProperty replaces an earlier value for the same key, so the header
                    // sent is the second one.
                    connection.setRequestProperty("Content-Type", "application/json");

                    connection.connect();

                    // The request body carries only the encrypted, cleaned id under
                    // userDataEncrypted.
                    String userIDEncrypted = Rijndael.encrypt(userID_clean);

                    // Creating JSONObject
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userDataEncrypted", userIDEncrypted);

                    // Write the JSONObject to the output stream
                    DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                    outStream.writeBytes(jsonObject.toString());

                    // Flush the stream
                    outStream.flush();

                    // Close the stream
                    outStream.close();

                    final int HttpResult = connection.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(
                                connection.getInputStream(), "utf-8"));

                        // Each line is appended with a trailing newline, so a non-empty body
                        // always ends in one.
                        while ((inputLine = br.readLine()) != null) {
                            sb.append(inputLine + "\n");
                        }
                        br.close();
                    } else {
                        // On a non-200 response nothing is appended. The deleteCharAt calls below
                        // then throw on the empty builder, the generic catch sets flag to 0, and
                        // the user sees the no-internet toast.
                        Log.d(TAG, connection.getResponseMessage());
                    }

                    //Remove the first six characters
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);

                    //Remove the last three characters
                    sb.deleteCharAt(sb.length() - 1);
                    // Example: a one-line body of n characters is stored as n+1 with its newline.
                    // Removing six at the front and three at the back (the newline plus the line's
                    // last two characters) leaves indices 6 through n-3, n-8 characters in all.
                    // Under nine stored characters makes a call throw.
                    sb.deleteCharAt(sb.length() - 1);
                    sb.deleteCharAt(sb.length() - 1);

                    result = Utils_Main.sbToCleanString(sb);
                    return result;

                } catch (MalformedURLException e) {
                    Log.d(TAG, "CATCH 1", e);
                    // Any failure, including a body-trimming error caught by the last clause, sets
                    // flag to 0 and falls through to return null.
                    flag = 0;
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d(TAG, "CATCH 2", e);
                    flag = 0;
                    e.printStackTrace();
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 3", e);
                    flag = 0;
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 4", e);
                    flag = 0;
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        // The connection is released on every path, success or exception.
                        connection.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // flag 1 means the request finished without exception; result is then the trimmed
                // body, parsed here as a JSON object.
                if (flag == 1) {
                    try {
                        //CREATE JSON OBJECT
                        JSONObject jObj = null;
                        String status = "";
                        String username = "";

                        jObj = new JSONObject(result);

                        // Missing keys leave status or username empty, and an empty status counts
                        // as failure.
                        if (jObj.has("status")) {
                            status = jObj.getString("status");
                        }


                        if (jObj.has("username")) {
                            username = jObj.getString("username");
                        }

                        //IF USERNAME RETRIEVED OK ==> DISPLAY USERNAME AND PROFILE IMAGE
                        if (status.equals("success")) {

                            // Same tag check as the Firebase path: if the row was rebound
                            // meanwhile, the answer is discarded, but the dialog is still
                            // dismissed.
                            if (userID.equals(viewHolder.displayName.getTag())) {
                                viewHolder.displayName.setText(username);
                                viewHolder.displayName.setTextColor(Color.BLACK);

                                if (image.length() > 0) {
                                    Picasso.with(viewHolder.profileImage.getContext()).load(image).placeholder(R.drawable.img_default_profile_pic).into(viewHolder.profileImage);
                                }
                            }


                            pd.dismiss();

                        } else {
                            pd.dismiss();
                            Toast.makeText(context, "Could not get username", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "CATCH 1", e);
                        pd.dismiss();
                        Toast.makeText(context, "Could not get username", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.d(TAG, "CATCH 2", e);
                        pd.dismiss();
                        Toast.makeText(context, "Could not get username", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else if (flag == 0) {
                    pd.dismiss();
                    Toast.makeText(context, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Each call starts its own task, so every bind in this mode issues one server request.
        GetUsernameAsyncTask obj = new GetUsernameAsyncTask();
        obj.execute(userID, image);
    }

    /**
     * Counts the caller's list directly; RecyclerView stays in step with it only when the caller
     * notifies the adapter of changes.
     */
    public int getItemCount() {
        return mMessageList.size();
    }
}

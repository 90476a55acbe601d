/*
 * Builds the messages home and keeps its unread badge current. onCreate first shows the count
 * saved in AppData and may launch the SMS app once. It then picks a layout by
 * Utils_Main.USE_FIREBASE. On the server path, a room list is refreshed through
 * GetChatRoomsAsyncTask each time onResume runs. On the Firebase path, the tab listener swaps
 * fragments in and out of a shared container. While started, the activity is registered on
 * EventBus, so UnseenMessagesEvent updates the badge on the main thread.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages home. With Firebase: tabs for the chats by post (Message_ByPosts_Fragment), by user
 * (Message_Tabs_ForUsersViewPagerAdapter) and the contact requests (Message_Requests_Fragment).
 * Without Firebase: the chat rooms the server lists (Message_Room_Adapter).
 */
public class Message_Dashboard extends AppCompatActivity {

    /**
     * Log tag built from the full class name.
     */
    private final String TAG = getClass().getName();

    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;

    /**
     * Shared with roomAdapter: the task refills this same list in place, so the adapter only needs
     * notifyDataSetChanged.
     */
    List<Message_Room_Class> rooms = new ArrayList<>();
    Message_Room_Adapter roomAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_dashboard);

        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        SharedPreferences appData = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // Shows the last saved count so the badge is right before any event arrives; a missing
        // value gives "" and hides it.
        setMessagesNotification(appData.getString("NumOfUnreadMessages", ""));

        // Open the SMS app for the passed phone numbers with the passed template text (from
        // Contact_SendTexts, as Scheduling_Calendar does)
        if (savedInstanceState == null && getIntent().hasExtra("sendSMStoPhones")) {
            // Because savedInstanceState must be null, recreating the screen (for example after
            // rotation) does not open the SMS app again.
            String strPhones = getIntent().getExtras().getString("sendSMStoPhones");
            String strSMSText = "";
            if (strPhones != null && strPhones.length() > 0) {
                if (getIntent().getExtras().getString("templateText") != null) {
                    strSMSText = getIntent().getExtras().getString("templateText");
                }
                // The first form targets the SMS/MMS content type; if no app handles it,
                // startActivity throws and the smsto: URI with ACTION_SENDTO is tried, with the
                // number list encoded so its separators survive in the URI.
                try {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.putExtra("address", strPhones);
                    smsIntent.putExtra("sms_body", strSMSText);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(smsIntent);
                } catch (Exception ex) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("smsto:" + Uri.encode(strPhones)));
                        sendIntent.putExtra("sms_body", strSMSText);
                        startActivity(sendIntent);
                    } catch (Exception excep) {
                        // Reached only when both launch attempts threw.
                        Toast.makeText(this, "Unable to send text messages at this time!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.message_tabs);
        final ViewPager usersPager = (ViewPager) findViewById(R.id.message_users_pager);
        final View container = findViewById(R.id.message_dashboard_container);

        // Without Firebase, the tabs and the all-users button are hidden, and the method returns
        // before any tab or fragment is set up; the room list gets its data from onResume.
        if (!Utils_Main.USE_FIREBASE) {
            tabLayout.setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnAllUsers)).setVisibility(View.GONE);

            RecyclerView roomsList = (RecyclerView) findViewById(R.id.message_rooms_list);
            roomsList.setVisibility(View.VISIBLE);
            roomsList.setLayoutManager(new LinearLayoutManager(this));
            roomAdapter = new Message_Room_Adapter(this, rooms);
            roomsList.setAdapter(roomAdapter);
            return;
        }

        // The users pager is set up once here; the tab listener only toggles its visibility.
        usersPager.setAdapter(new Message_Tabs_ForUsersViewPagerAdapter(getSupportFragmentManager()));

        // Adding the tabs in this order gives positions 0, 1 and 2, which the listener compares
        // against.
        tabLayout.addTab(tabLayout.newTab().setText("BY POST"));
        tabLayout.addTab(tabLayout.newTab().setText("BY USER"));
        tabLayout.addTab(tabLayout.newTab().setText("REQUESTS"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The users page lives in its own pager; the other two share the container
                usersPager.setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.GONE);
                container.setVisibility(tab.getPosition() == 1 ? View.GONE : View.VISIBLE);
                // Each selection of tab 0 or 2 creates a new fragment, so its state is rebuilt;
                // tab 1 leaves the container's fragment in place but hidden.
                if (tab.getPosition() == 0) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.message_dashboard_container, new Message_ByPosts_Fragment()).commit();
                } else if (tab.getPosition() == 2) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.message_dashboard_container, new Message_Requests_Fragment()).commit();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The tabs were added before the listener, so selecting the first tab never reached it;
        // this places the BY POST fragment directly, also when the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.message_dashboard_container, new Message_ByPosts_Fragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the server path reloads on resume, so returning from a chat refreshes the rooms and
        // their unread counts.
        if (!Utils_Main.USE_FIREBASE) {
            new GetChatRoomsAsyncTask().execute();
        }
    }

    @Override
    protected void onStart() {
        // Registration spans onStart to onStop, so events posted while the screen is stopped are
        // not delivered here.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {
        // trim removes surrounding spaces before the checks, so " 0 " also hides the badge.
        setMessagesNotification(event.numOfUnseenMessages.trim());
    }

    public void setMessagesNotification(String numOfUnseenMessages) {
        // An empty string, "0" and "N/A" hide the badge; any other text, such as "12", is shown
        // as-is.
        if (numOfUnseenMessages.length() > 0 && !numOfUnseenMessages.equals("0") && !numOfUnseenMessages.equals("N/A")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setText(numOfUnseenMessages);
        } else {
            imgMessageNotificationText.setText("");
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The server's chat rooms of this user, newest first: the other user, the post, the unread
     * count.
     */
    class GetChatRoomsAsyncTask extends AsyncTask<String, Void, String> {

        String Rooms_URL;
        String strUserID;
        /**
         * flag drops to 0 when the request throws; onPostExecute then shows the offline message
         * instead of parsing.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the main thread in onPreExecute, together with the user id read from
            // AppData, where "N/A" is used when none is stored.
            Rooms_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_CHAT_ROOMS_URL);
            strUserID = getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("UserID", "N/A");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The request body is the user id passed through Rijndael.encryptUser, with the
                // same id as both of the first two arguments.
                return Utils_Network.callServer(Rooms_URL, Rijndael.encryptUser(strUserID, strUserID, Message_Dashboard.this));
            } catch (Exception e) {
                Log.d(TAG, "Get chat rooms", e);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (flag == 0) {
                Toast.makeText(Message_Dashboard.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // A result that is not a JSON object throws here and is handled by the catch
                // below.
                JSONObject json = new JSONObject(result);
                if (!json.optString("status").equals("success")) {
                    Toast.makeText(Message_Dashboard.this, "Could not get messages", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list is cleared only after a success status, so a failed reply keeps the
                // previous rooms on screen.
                rooms.clear();
                JSONArray roomsJSONArray = json.getJSONArray("rooms");
                for (int i = 0; i < roomsJSONArray.length(); i++) {
                    JSONObject room = roomsJSONArray.getJSONObject(i);
                    // The opt* getters return "", 0 or 0L for absent keys, so a room with missing
                    // fields is still added instead of the whole reply failing.
                    rooms.add(new Message_Room_Class(room.optString("custName"), room.optString("oppGUID"),
                            room.optString("postID"), room.optInt("unreadCount"), room.optString("title"),
                            room.optString("profilePicture"), room.optLong("time"), room.optString("otherUserID")));
                }
                // Rooms keep the order of the server's array.
                roomAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.d(TAG, "Get chat rooms", e);
                Toast.makeText(Message_Dashboard.this, "Could not get messages", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void GoToAllUsers(View view) {
        startActivity(new Intent(this, Message_AllUsers.class));
    }

    public void backButton(View view) {
        // When this screen is the only one in its task, back opens Dashboard first so the user
        // does not leave the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    public void GoToDashboard(View view) {
        Intent intent = new Intent(this, Dashboard.class);
        startActivity(intent);
        finish();
    }

    public void GoToNewPost(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // The customer flag is checked before the vendor flag; a user with neither set to "YES"
        // stays on this screen.
        if (sharedPreferences.getString("IsCustomer", "").equals("YES")) {
            startActivity(new Intent(this, Post_AddNew.class));
            finish();
        } else if (sharedPreferences.getString("IsVendor", "").equals("YES")) {
            startActivity(new Intent(this, Bid_ViewMyBids.class));
            finish();
        }
    }

    public void GoToPlaceBid(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        if (sharedPreferences.getString("IsVendor", "").equals("YES")) {
            // Vendors go to the map search or the list search by DefaultSearchScreen, which is
            // LIST when unset.
            if (sharedPreferences.getString("DefaultSearchScreen", "LIST").equals("MAP")) {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            } else {
                startActivity(new Intent(this, Bid_SearchBids.class));
            }
            finish();
        } else if (sharedPreferences.getString("IsCustomer", "").equals("YES")) {
            startActivity(new Intent(this, Post_ViewAllPosts.class));
            finish();
        }
    }

    public void GoToMessaging(View view) {
        // already here
    }

    public void GoToSettings(View view) {
        startActivity(new Intent(this, Settings_Menu.class));
        finish();
    }
}

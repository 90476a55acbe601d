/*
 * Hosts a single ViewPager with one post's chats and the same bottom-bar navigation as the
 * messages home. Callers must start it with the post_id extra for the pages to know their post.
 * Unlike in the messages home, GoToMessaging here opens Message_Dashboard and finishes this
 * screen. Each other handler also finishes this screen after starting its target.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The chats on one post (extra post_id, read by Message_ForPosts_Fragment from this screen's
 * intent), in the pager of Message_Tabs_ForPostsViewPagerAdapter.
 */
public class Message_ForPostsDashboard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_forpostsdashboard);

        ViewPager viewPager = (ViewPager) findViewById(R.id.message_posts_pager);
        // The adapter is given this activity's fragment manager; no TabLayout is linked here, so
        // the user changes pages by swiping.
        viewPager.setAdapter(new Message_Tabs_ForPostsViewPagerAdapter(getSupportFragmentManager()));
    }

    public void backButton(View view) {
        // With no screen below it in the task, back opens Dashboard instead of closing the app.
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
        // The customer flag wins over the vendor flag; with neither set to "YES", nothing happens
        // and the screen stays.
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
            // DefaultSearchScreen defaults to LIST, so only an explicit MAP opens the live map.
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
        // Finishing after opening Message_Dashboard means back from there does not return to this
        // post's chats.
        startActivity(new Intent(this, Message_Dashboard.class));
        finish();
    }

    public void GoToSettings(View view) {
        startActivity(new Intent(this, Settings_Menu.class));
        finish();
    }
}

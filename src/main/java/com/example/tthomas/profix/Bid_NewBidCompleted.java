/*
 * Screen shown once a bid is completed, offering to message the poster or to go on searching bids.
 * onCreate copies the optional extras user_id, user_name, post_id and back_button_goes_home into
 * fields. The message button forwards these to Message_Chat_Activity, along with the home flag
 * when it is "YES". The same "YES" flag makes Back open Dashboard instead of the default
 * behaviour.
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class Bid_NewBidCompleted extends AppCompatActivity {
    private final String TAG = this.getClass().getName();

    Button btnMessagePoster, btnSearchBids;
    String UserId, UserName, post_id;

    /**
     * Starts empty so the equals checks work when the extra is absent.
     */
    String back_button_goes_home = "";

    @Override
    public void onBackPressed(){
        // Exact, case-sensitive match. Dashboard is started without finishing this screen, so the
        // screen stays on the back stack.
        if(back_button_goes_home.equals("YES")){
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_new_completed);

        btnMessagePoster = (Button) findViewById(R.id.btnMessagePoster);
        btnSearchBids = (Button) findViewById(R.id.btnSearchBids);

        if (getIntent().hasExtra("user_id")) {
            UserId = getIntent().getExtras().getString("user_id");
        }
        if (getIntent().hasExtra("user_name")) {
            UserName = getIntent().getExtras().getString("user_name");
        }
        if (getIntent().hasExtra("post_id")) {
            post_id = getIntent().getExtras().getString("post_id");
        }

        if (getIntent().hasExtra("back_button_goes_home")) {
            back_button_goes_home = getIntent().getExtras().getString("back_button_goes_home");
        }
    }

    public void btnMessagePosterClick(View view){
        Intent intent = new Intent(this, Message_Chat_Activity.class);
        intent.putExtra("user_id", UserId);
        intent.putExtra("user_name", UserName);
        intent.putExtra("post_id", post_id);
        intent.putExtra("create_all_chats_node", "YES");

        if(back_button_goes_home.equals("YES"))
            intent.putExtra("back_button_goes_home", back_button_goes_home);

        startActivity(intent);
    }

    public void btnSearchBids (View view){
        Intent intent = new Intent(this, Bid_SearchBids.class);
        startActivity(intent);
        // finish() removes this screen, so Back from the search screen does not return here.
        finish();
    }
}

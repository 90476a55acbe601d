package com.example.tthomas.profix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * A post as the bidder sees it. For now it only shows its layout.
 */
public class Bid_Description extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_description);
    }
}

package com.example.tthomas.profix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the posts to bid on, on a map. For now it only shows its layout.
 */
public class Bid_SearchBidsLiveMap extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_searchbidslivemap);
    }
}

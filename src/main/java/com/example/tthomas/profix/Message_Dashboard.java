package com.example.tthomas.profix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Messaging hub. For now it only shows its layout.
 */
public class Message_Dashboard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_dashboard);
    }
}

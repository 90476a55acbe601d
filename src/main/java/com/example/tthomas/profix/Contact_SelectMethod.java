package com.example.tthomas.profix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Chooses how to text the selected contacts. For now it only shows its layout.
 */
public class Contact_SelectMethod extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selectmethod);
    }
}

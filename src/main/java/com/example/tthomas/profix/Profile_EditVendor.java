/*
 * Activity that only displays the activity_profile_edit_vendor layout and adds no behavior of its
 * own.
 */
package com.example.tthomas.profix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Profile_EditVendor extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_vendor);
    }
}

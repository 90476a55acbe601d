/*
 * Records the user's e-mail and SMS notification choices and moves on to SignUp_Password,
 * forwarding the account and address values received as extras. Each checkbox becomes the string
 * "1" when ticked and "0" otherwise, and is sent as emailNotifications and smsNotifications.
 * onCreate only reads the incoming extras and binds the views. The checkboxes are read when Next
 * is tapped.
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Objects;

public class SignUp_Notifications extends AppCompatActivity {
    private final String TAG = getClass().getName();

    /**
     * All values start as "", so keys missing from the incoming intent are forwarded as empty
     * strings.
     */
    String LinkedAuthEmail = "", authMethod = "", customerOrVendor = "", email = "", username = "", phone = "";
    String addressOne = "", addressTwo = "", city = "", state = "", zip = "", lat = "", lon = "";

    /**
     * Each holds "1" or "0". It is set to "0" in onCreate and recomputed from its checkbox on
     * every tap of Next.
     */
    String strSMSchecked, strEmailChecked;


    //Define elements from activity_sign_up_notification_settings layout
    Button btnNext;
    CheckBox chkEmail;
    CheckBox CheckBoxSMS;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_notification_settings);

        strSMSchecked = "0";
        strEmailChecked = "0";

        //1.Connect to Layout
        btnNext = findViewById(R.id.btnNext);
        // The field chkEmail is bound to the view whose id is CheckBoxEmail.
        chkEmail = findViewById(R.id.CheckBoxEmail);
        CheckBoxSMS = findViewById(R.id.CheckBoxSMS);

        //Get Varibles from Last Activity
        if (this.getIntent().hasExtra("LinkedAuthEmail")) LinkedAuthEmail = Objects.requireNonNull(this.getIntent().getExtras()).getString("LinkedAuthEmail");
        if (this.getIntent().hasExtra("authMethod")) authMethod = Objects.requireNonNull(this.getIntent().getExtras()).getString("authMethod");
        if (this.getIntent().hasExtra("customerOrVendor")) customerOrVendor = Objects.requireNonNull(this.getIntent().getExtras()).getString("customerOrVendor");
        if (this.getIntent().hasExtra("email")) email = Objects.requireNonNull(this.getIntent().getExtras()).getString("email");
        if (this.getIntent().hasExtra("username")) username = Objects.requireNonNull(this.getIntent().getExtras()).getString("username");
        if (this.getIntent().hasExtra("phone")) phone = Objects.requireNonNull(this.getIntent().getExtras()).getString("phone");

        // Address
        if (this.getIntent().hasExtra("addressOne")) addressOne = Objects.requireNonNull(this.getIntent().getExtras()).getString("addressOne");
        if (this.getIntent().hasExtra("addressTwo")) addressTwo = Objects.requireNonNull(this.getIntent().getExtras()).getString("addressTwo");
        if (this.getIntent().hasExtra("city")) city = Objects.requireNonNull(this.getIntent().getExtras()).getString("city");
        if (this.getIntent().hasExtra("state")) state = Objects.requireNonNull(this.getIntent().getExtras()).getString("state");
        if (this.getIntent().hasExtra("zip")) zip = Objects.requireNonNull(this.getIntent().getExtras()).getString("zip");
        if (this.getIntent().hasExtra("lat")) lat = Objects.requireNonNull(this.getIntent().getExtras()).getString("lat");
        if (this.getIntent().hasExtra("lon")) lon = Objects.requireNonNull(this.getIntent().getExtras()).getString("lon");
    }

    public void backButton(View view) {
        finish();
    }

    public void btnNextAction(View view) { //Go to next page
        // Reset before reading the checkbox so that returning to this screen and unticking a box
        // sends "0", not a value left from an earlier tap.
        strEmailChecked = "0";
        if( chkEmail.isChecked() ) {
            strEmailChecked = "1";
        }
        strSMSchecked = "0";
        if( CheckBoxSMS.isChecked() ) {
            strSMSchecked = "1";
        }

        // The received values are forwarded unchanged under the same keys, and the two
        // notification flags are added.
        Intent i = new Intent(this, SignUp_Password.class);
        i.putExtra("LinkedAuthEmail", LinkedAuthEmail);
        i.putExtra("authMethod", authMethod);
        i.putExtra("customerOrVendor", customerOrVendor);
        i.putExtra("email", email);
        i.putExtra("username", username);
        i.putExtra("phone", phone);

        // Address
        i.putExtra("addressOne", addressOne);
        i.putExtra("addressTwo", addressTwo);
        i.putExtra("city", city);
        i.putExtra("state", state);
        i.putExtra("zip", zip);
        i.putExtra("lat", lat);
        i.putExtra("lon", lon);
        // Notifications
        i.putExtra("emailNotifications", strEmailChecked);
        i.putExtra("smsNotifications", strSMSchecked);

        startActivity(i);
    }
}

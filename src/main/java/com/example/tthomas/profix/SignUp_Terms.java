/*
 * Handles the terms-of-service step of sign-up. onCreate copies the forwarded sign-up values into
 * String fields, including the shareInfoCheck flag set by SignUp_ShareInfo. btnNextAction then
 * passes them all on to SignUp_Customer together with a termsCheck flag. Unlike the share step,
 * Next is blocked with a toast until the terms checkbox is ticked, so termsCheck is only ever sent
 * as "1". The terms button shows the terms page in the WebView activity, and back finishes this
 * screen. Missing extras stay as empty strings, except the share flag, which stays "0".
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.Objects;

public class SignUp_Terms extends AppCompatActivity {

    private final String TAG = this.getClass().getName();

    /**
     * Each field mirrors the incoming extra key of the same name and is forwarded unchanged under
     * that key.
     */
    String LinkedAuthEmail = "";
    String authMethod = "";
    String customerOrVendor = "";
    String email = "";
    String username = "";
    String phone = "";
    String addressOne = "";
    String addressTwo = "";
    String city = "";
    String state = "";
    String zip = "";
    String lat = "";
    String lon = "";
    String password = "";
    String firstName = "";
    String lastName = "";
    String companyName = "";
    /**
     * Defaults to "0", so a missing shareInfoCheck extra is treated as not shared.
     */
    String strShareInfoChecked = "0";
    String emailNotifications = "";
    String smsNotifications = "";
    /**
     * Set just before leaving the screen. Because an unchecked box returns early, the only value
     * that ever gets forwarded is "1".
     */
    String strTermChecked = "0";

    Button btnNext;
    CheckBox termsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_terms);

        btnNext = (Button) findViewById(R.id.btnNext);

        termsCheckBox = (CheckBox) findViewById(R.id.CheckBoxTerms);

        // A key is copied only when present; a true hasExtra guarantees non-null extras, so
        // requireNonNull does not throw. A present key holding a non-String value gives null
        // rather than "".
        if (getIntent().hasExtra("LinkedAuthEmail")) {
            LinkedAuthEmail = Objects.requireNonNull(getIntent().getExtras()).getString("LinkedAuthEmail");
        }

        if (getIntent().hasExtra("authMethod")) {
            authMethod = Objects.requireNonNull(getIntent().getExtras()).getString("authMethod");
        }

        if (getIntent().hasExtra("customerOrVendor")) {
            customerOrVendor = Objects.requireNonNull(getIntent().getExtras()).getString("customerOrVendor");
        }

        if (getIntent().hasExtra("email")) {
            email = Objects.requireNonNull(getIntent().getExtras()).getString("email");
        }

        if (getIntent().hasExtra("username")) {
            username = Objects.requireNonNull(getIntent().getExtras()).getString("username");
        }

        if (getIntent().hasExtra("phone")) {
            phone = Objects.requireNonNull(getIntent().getExtras()).getString("phone");
        }

        if (getIntent().hasExtra("addressOne")) {
            addressOne = Objects.requireNonNull(getIntent().getExtras()).getString("addressOne");
        }

        if (getIntent().hasExtra("addressTwo")) {
            addressTwo = Objects.requireNonNull(getIntent().getExtras()).getString("addressTwo");
        }

        if (getIntent().hasExtra("city")) {
            city = Objects.requireNonNull(getIntent().getExtras()).getString("city");
        }

        if (getIntent().hasExtra("state")) {
            state = Objects.requireNonNull(getIntent().getExtras()).getString("state");
        }

        if (getIntent().hasExtra("zip")) {
            zip = Objects.requireNonNull(getIntent().getExtras()).getString("zip");
        }

        if (getIntent().hasExtra("lat")) {
            lat = Objects.requireNonNull(getIntent().getExtras()).getString("lat");
        }

        if (getIntent().hasExtra("lon")) {
            lon = Objects.requireNonNull(getIntent().getExtras()).getString("lon");
        }

        if (getIntent().hasExtra("password")) {
            password = Objects.requireNonNull(getIntent().getExtras()).getString("password");
        }

        if (getIntent().hasExtra("firstName")) {
            firstName = Objects.requireNonNull(getIntent().getExtras()).getString("firstName");
        }

        if (getIntent().hasExtra("lastName")) {
            lastName = Objects.requireNonNull(getIntent().getExtras()).getString("lastName");
        }

        if (getIntent().hasExtra("companyName")) {
            companyName = Objects.requireNonNull(getIntent().getExtras()).getString("companyName");
        }

        if (getIntent().hasExtra("emailNotifications")) {
            emailNotifications = Objects.requireNonNull(getIntent().getExtras()).getString("emailNotifications");
        }

        if (getIntent().hasExtra("smsNotifications")) {
            smsNotifications = Objects.requireNonNull(getIntent().getExtras()).getString("smsNotifications");
        }

        // Reads the key under which SignUp_ShareInfo wrote its checkbox result; the value is
        // expected to be "0" or "1".
        if (getIntent().hasExtra("shareInfoCheck")) {
            strShareInfoChecked = Objects.requireNonNull(getIntent().getExtras()).getString("shareInfoCheck");
        }
    }

    /**
     * Shows the terms page in the WebView activity, with PageHeading as its title and URLData as
     * its address. This screen and its collected values stay on the back stack.
     */
    public void termsButton(View v) {
        //Launches webview activity with the terms of service page
        Intent myWebView = new Intent(SignUp_Terms.this, WebView.class);
        myWebView.putExtra("PageHeading", "Terms of Service");
        myWebView.putExtra("URLData", "https://company.example/TermsOfService.aspx?isMobile=YES&isAndroid=YES");
        startActivity(myWebView);
    }

    /**
     * Returns to the share step, which still holds its own copy of the values it forwarded.
     */
    public void backButton(View v) {
       finish();
    }

    /**
     * Checks the terms checkbox, then forwards everything to SignUp_Customer. It does this
     * whatever the customerOrVendor value is.
     */
    public void btnNextAction(View v)  {

        // The terms must be accepted before continuing
        if (!termsCheckBox.isChecked()) {
            // The early return keeps the user on this screen; no Intent is built and no data
            // leaves it.
            Toast.makeText(this, "You must agree to the terms!", Toast.LENGTH_SHORT).show();
            strTermChecked = "0";
            return;
        } else {
            strTermChecked = "1";
        }

        // Initialize an intent, with source and destination
        Intent myIntent = new Intent(SignUp_Terms.this, SignUp_Customer.class);

        // Pass the collected sign-up data on as extras
        myIntent.putExtra("LinkedAuthEmail", LinkedAuthEmail);
        // These keys must match the names the next activity reads; they repeat the keys this
        // activity received.
        myIntent.putExtra("authMethod", authMethod);
        myIntent.putExtra("customerOrVendor", customerOrVendor);
        myIntent.putExtra("email", email);
        myIntent.putExtra("username", username);
        myIntent.putExtra("phone", phone);
        myIntent.putExtra("addressOne", addressOne);
        myIntent.putExtra("addressTwo", addressTwo);
        myIntent.putExtra("city", city);
        myIntent.putExtra("state", state);
        myIntent.putExtra("zip", zip);
        myIntent.putExtra("lat", lat);
        myIntent.putExtra("lon", lon);
        myIntent.putExtra("password", password);
        myIntent.putExtra("firstName", firstName);
        myIntent.putExtra("lastName", lastName);
        myIntent.putExtra("companyName", companyName);
        myIntent.putExtra("emailNotifications", emailNotifications);
        myIntent.putExtra("smsNotifications", smsNotifications);
        myIntent.putExtra("shareInfoCheck", strShareInfoChecked);
        // Adds the one new flag from this step; every other extra is passed through exactly as it
        // arrived.
        myIntent.putExtra("termsCheck", strTermChecked);

        // Call next activity
        startActivity(myIntent);
    }
}

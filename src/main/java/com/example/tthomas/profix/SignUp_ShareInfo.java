/*
 * Collects one sign-up step. onCreate copies each sign-up value that arrived as an Intent extra
 * into a String field of the same name. When Next is pressed, the share checkbox becomes a "0" or
 * "1" flag, and btnNextAction forwards every value plus that flag to SignUp_Terms under the same
 * keys. The fields start as empty strings, so a key missing from the incoming Intent is passed on
 * as "". The info popup opens the WebView activity without touching this state, and back just
 * finishes the activity.
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Objects;

public class SignUp_ShareInfo extends AppCompatActivity {

    private final String TAG = this.getClass().getName();

    /**
     * Each of these fields mirrors the Intent extra key of the same name. They live only as long
     * as this activity and are filled again from the Intent on every onCreate.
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
    String emailNotifications = "";
    String smsNotifications = "";
    String companyName = "";

    Button btnNext;

    CheckBox shareInfoCheckBox;

    /**
     * Holds the share flag as a string: "1" when checked, "0" when not. It is recomputed from the
     * checkbox on every Next press, so this initial "0" is overwritten before it is ever sent.
     */
    String strShareInfoChecked = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_share_info);

        btnNext = (Button) findViewById(R.id.btnNext);

        shareInfoCheckBox = (CheckBox) findViewById(R.id.CheckBoxShareInfo);

        // Each block copies one extra, and only when its key is present. A true hasExtra means
        // getExtras is non-null, so requireNonNull does not throw here. If a key holds a
        // non-String value, Bundle.getString returns null, and the field becomes null instead of
        // "".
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

        if (getIntent().hasExtra("emailNotifications")) {
            emailNotifications = Objects.requireNonNull(getIntent().getExtras()).getString("emailNotifications");
        }

        if (getIntent().hasExtra("smsNotifications")) {
            smsNotifications = Objects.requireNonNull(getIntent().getExtras()).getString("smsNotifications");
        }

        if (getIntent().hasExtra("companyName")) {
            companyName = Objects.requireNonNull(getIntent().getExtras()).getString("companyName");
        }
    }

    /**
     * Finishing returns to whichever activity launched this one; nothing collected here is handed
     * back to it.
     */
    public void backButton(View v) {
        finish();
    }

    /**
     * Opens the share-info page in the in-app WebView activity, passing PageHeading and URLData as
     * that activity's title and address. This activity stays on the back stack underneath it.
     */
    public void openShareInfoPopup(View v) {
        // Preventing multiple clicks
        MultiClickPreventer.preventMultiClick(v);

        //Launches webview activity with the share info page
        Intent myWebView = new Intent(SignUp_ShareInfo.this, WebView.class);
        myWebView.putExtra("PageHeading", "Share Company Info");
        myWebView.putExtra("URLData", "https://company.example/ShareCompanyInfo.aspx?isMobile=YES&isAndroid=YES");
        startActivity(myWebView);
    }

    /**
     * Moves on to SignUp_Terms. Sharing is optional, so an unchecked box does not block this step
     * and only makes the flag "0".
     */
    public void btnNextAction(View v) {

        // Example: a ticked box gives "1" and a cleared box gives "0", which is then sent under
        // the key shareInfoCheck.
        if (!shareInfoCheckBox.isChecked()) {
            strShareInfoChecked = "0";
        } else {
            strShareInfoChecked = "1";
        }

        // Initialize an intent, with source and destination
        Intent myIntent = new Intent(SignUp_ShareInfo.this, SignUp_Terms.class);

        // Pass the collected sign-up data on as extras
        myIntent.putExtra("LinkedAuthEmail", LinkedAuthEmail);
        // These keys must match the names SignUp_Terms reads in its onCreate; a key spelled
        // differently there would fall back to that field's "" default.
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

        // The checkbox result is sent under shareInfoCheck rather than under the field's own name,
        // and SignUp_Terms reads it by that key.
        myIntent.putExtra("shareInfoCheck", strShareInfoChecked);
        myIntent.putExtra("emailNotifications", emailNotifications);
        myIntent.putExtra("smsNotifications", smsNotifications);

        // Call next activity
        startActivity(myIntent);
    }

}

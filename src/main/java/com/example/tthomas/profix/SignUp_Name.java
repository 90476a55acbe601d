/*
 * Collects the first and last name and passes them on with every sign-up value received from
 * earlier screens: account details, address and coordinates, password and notification flags. All
 * of these are carried unchanged as string extras. onCreate copies the extras into fields, and
 * btnNextAction chooses the next screen from customerOrVendor. A vendor goes to
 * SignUp_CompanyName, and anyone else goes to SignUp_Terms with an empty company name. The names
 * are forwarded exactly as typed, with no trimming or empty check.
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Objects;

public class SignUp_Name extends AppCompatActivity {
    private final String TAG = getClass().getName();

    /**
     * These start as "", so an absent extra is forwarded as an empty string and the
     * customerOrVendor comparisons have a receiver.
     */
    String LinkedAuthEmail = "", authMethod = "", customerOrVendor = "", email = "", username = "", phone = "";
    String addressOne, addressTwo, city, state, zip, lat, lon, password;
    String emailNotifications, smsNotifications;

    EditText txtFirstName;
    EditText txtLastName;
    Button btnNext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_name);

        // Reset in onCreate so that any extra the intent lacks is forwarded as "" rather than
        // null.
        addressOne = addressTwo = city = state = zip = lat = lon = password = "";
        emailNotifications = smsNotifications = "";

        btnNext = findViewById(R.id.btnNext);
        txtFirstName = findViewById(R.id.txtFirstName);
        txtLastName = findViewById(R.id.txtLastName);

        // Each value is read only when its key is present. requireNonNull wraps getExtras, which
        // returns the bundle that hasExtra just found the key in.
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
        // The coordinates arrive as strings and are passed on as strings, without parsing.
        if (this.getIntent().hasExtra("lat")) lat = Objects.requireNonNull(this.getIntent().getExtras()).getString("lat");
        if (this.getIntent().hasExtra("lon")) lon = Objects.requireNonNull(this.getIntent().getExtras()).getString("lon");
        // Password
        if (this.getIntent().hasExtra("password")) password = Objects.requireNonNull(this.getIntent().getExtras()).getString("password");
        // Notification Setting
        if (this.getIntent().hasExtra("emailNotifications")) emailNotifications = Objects.requireNonNull(this.getIntent().getExtras()).getString("emailNotifications");
        if (this.getIntent().hasExtra("smsNotifications")) smsNotifications = Objects.requireNonNull(this.getIntent().getExtras()).getString("smsNotifications");
    }

    public void backButton(View view) { finish(); }

    public boolean validCellPhone(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    public void btnNextAction(View view){ //Go to next page
        // Both names are read at the moment Next is tapped, so the intent carries whatever the
        // fields hold then, empty included.
        String firstName = txtFirstName.getText().toString();
        String lastName = txtLastName.getText().toString();

        // The match is exact and case-sensitive. For example, "vendor" in lowercase matches
        // neither branch and falls through to the terms screen.
        if ( customerOrVendor.equals("CUSTOMER") ) {
            // This path leads straight to the terms screen, so companyName is set to "" here.
            Intent i = new Intent(this, SignUp_Terms.class);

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
            // Password
            i.putExtra("password", password);
            // Name
            i.putExtra("firstName", firstName);
            i.putExtra("lastName", lastName);
            i.putExtra("companyName", "");
            // Notifications
            i.putExtra("emailNotifications", emailNotifications);
            i.putExtra("smsNotifications", smsNotifications);

            startActivity(i);
        } else if ( customerOrVendor.equals("VENDOR") ) {
            // Unlike the other two branches, this intent carries no companyName extra.
            Intent i = new Intent(this, SignUp_CompanyName.class);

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
            // Password
            i.putExtra("password", password);
            // Name
            i.putExtra("firstName", firstName);
            i.putExtra("lastName", lastName);
            // Notifications
            i.putExtra("emailNotifications", emailNotifications);
            i.putExtra("smsNotifications", smsNotifications);

            startActivity(i);
        } else {
            // Otherwise continue like a customer, to the terms screen
            Intent i = new Intent(this, SignUp_Terms.class);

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
            // Password
            i.putExtra("password", password);
            // Name
            i.putExtra("firstName", firstName);
            i.putExtra("lastName", lastName);
            i.putExtra("companyName", "");
            // Notifications
            i.putExtra("emailNotifications", emailNotifications);
            i.putExtra("smsNotifications", smsNotifications);

            startActivity(i);
        }
    }
}

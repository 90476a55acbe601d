/*
 * Collects a password during sign-up and forwards it, together with the fields gathered on earlier
 * screens, to SignUp_Name. onCreate copies up to fifteen known extras into String fields.
 * btnNextAction validates the two password entries and passes those fields on unchanged, adding
 * only "password".
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Objects;

public class SignUp_Password extends AppCompatActivity {
    private final String TAG = this.getClass().getName();
    Button btnNext;
    EditText txtPasswordOne;
    EditText txtPasswordTwo;

    /**
     * Every field defaults to "", so an extra missing from the launching intent is forwarded to
     * the next screen as "".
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
    String emailNotifications = "";
    String smsNotifications = "";

    //region OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_password);
        btnNext = (Button) findViewById(R.id.btnNext);
        txtPasswordOne = (EditText) findViewById(R.id.txtPasswordOne);
        txtPasswordTwo = (EditText) findViewById(R.id.txtPasswordTwo);

        // hasExtra being true guarantees getExtras() is non-null, so requireNonNull cannot fail
        // here; each key is read independently.
        if (getIntent().hasExtra("LinkedAuthEmail")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            LinkedAuthEmail = extras.getString("LinkedAuthEmail");
        }
        if (getIntent().hasExtra("authMethod")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            authMethod = extras.getString("authMethod");
        }
        if (getIntent().hasExtra("customerOrVendor")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            customerOrVendor = extras.getString("customerOrVendor");
        }
        if (getIntent().hasExtra("email")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            email = extras.getString("email");
        }
        if (getIntent().hasExtra("username")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            username = extras.getString("username");
        }
        if (getIntent().hasExtra("phone")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            phone = extras.getString("phone");
        }
        if (getIntent().hasExtra("addressOne")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            addressOne = extras.getString("addressOne");
        }
        if (getIntent().hasExtra("addressTwo")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            addressTwo = extras.getString("addressTwo");
        }
        if (getIntent().hasExtra("city")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            city = extras.getString("city");
        }
        if (getIntent().hasExtra("state")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            state = extras.getString("state");
        }
        if (getIntent().hasExtra("zip")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            zip = extras.getString("zip");
        }
        if (getIntent().hasExtra("lat")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            lat = extras.getString("lat");
        }
        if (getIntent().hasExtra("lon")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            lon = extras.getString("lon");
        }
        if (getIntent().hasExtra("emailNotifications")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            emailNotifications = extras.getString("emailNotifications");
        }
        if (getIntent().hasExtra("smsNotifications")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            smsNotifications = extras.getString("smsNotifications");
        }
    }
    //endregion

    public void backButton(View view) {
        // Returns to the previous sign-up screen without forwarding anything.
        finish();
    }

    /**
     * Requires the whole string to match Patterns.PHONE, not just a part of it.
     */
    public boolean validCellPhone(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    public void btnNextAction(View view) {
        String strPasswordOne = txtPasswordOne.getText().toString();
        String strPasswordTwo = txtPasswordTwo.getText().toString();

        // Length limits use trimmed text, so surrounding spaces do not count toward the
        // 63-character maximum. An overlong entry in either field is reported before any other
        // problem.
        if ((strPasswordOne.trim().length() > 63) || (strPasswordTwo.trim().length() > 63)) {
            Toast.makeText(this, "Password is too Long", Toast.LENGTH_SHORT).show();
            return;
        }
        // An entry made only of spaces trims to length 0 and counts as empty.
        if (strPasswordOne.trim().length() == 0) {
            Toast.makeText(this, "Please Enter a Password", Toast.LENGTH_SHORT).show();
            return;
        }
        if (strPasswordTwo.trim().length() == 0) {
            Toast.makeText(this, "Please Enter Data into Both Password Fields", Toast.LENGTH_SHORT).show();
            return;
        }
        // Compared untrimmed, so "abc123" and "abc123 " do not match.
        if (!strPasswordOne.equals(strPasswordTwo)) {
            Toast.makeText(this, "Passwords Don't Match!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The minimum is checked on the untrimmed text after the match check. For example, "ab1 "
        // is reported as too short, while "  abcd" (6 characters) passes.
        if (strPasswordOne.length() < 6) {
            Toast.makeText(this, getString(R.string.SignUpPasswordTooShort), Toast.LENGTH_SHORT).show();
            return;
        }


        // Rebuilds the bundle field by field, so only these sixteen keys reach SignUp_Name. Any
        // other extra of the launching intent is dropped.
        Intent intent = new Intent(SignUp_Password.this, SignUp_Name.class);
        intent.putExtra("LinkedAuthEmail", this.LinkedAuthEmail);
        intent.putExtra("authMethod", this.authMethod);
        intent.putExtra("customerOrVendor", this.customerOrVendor);
        intent.putExtra("email", this.email);
        intent.putExtra("username", this.username);
        intent.putExtra("phone", this.phone);
        intent.putExtra("addressOne", this.addressOne);
        intent.putExtra("addressTwo", this.addressTwo);
        intent.putExtra("city", this.city);
        intent.putExtra("state", this.state);
        intent.putExtra("zip", this.zip);
        intent.putExtra("lat", this.lat);
        intent.putExtra("lon", this.lon);
        intent.putExtra("password", strPasswordOne); // This is the only piece of new data
        intent.putExtra("emailNotifications", this.emailNotifications);
        intent.putExtra("smsNotifications", this.smsNotifications);
        startActivity(intent);
    }
}

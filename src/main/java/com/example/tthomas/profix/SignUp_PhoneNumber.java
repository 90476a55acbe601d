/*
 * Collects a phone number during sign-up, normalizes it to ten characters and forwards it with the
 * earlier fields to SignUp_Location. onCreate reads five extras and attaches an input mask to the
 * text field. btnNextAction checks and normalizes the number before starting the next screen.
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

import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.util.Objects;

public class SignUp_PhoneNumber extends AppCompatActivity {
    //region Variables
    private final String TAG = this.getClass().getName();
    Button btnNext;
    EditText txtPhone;

    /**
     * These default to "", so a missing extra is forwarded as "".
     */
    String LinkedAuthEmail = "";
    String authMethod = "";
    String customerOrVendor = "";
    String email = "";
    String username = "";
    //endregion

    //region OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_phone);
        btnNext = (Button) findViewById(R.id.btnNext);
        txtPhone = (EditText) findViewById(R.id.txtPhone);

        // hasExtra being true guarantees getExtras() is non-null; each key is copied
        // independently.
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

        // The same listener is added for text changes and focus changes, so the field is formatted
        // as "+1 (555) 123-4567" while typing.
        MaskedTextChangedListener listener = new MaskedTextChangedListener(
                "+1 ([000]) [000]-[0000]",
                txtPhone
        );
        txtPhone.addTextChangedListener(listener);
        txtPhone.setOnFocusChangeListener(listener);
    }
    //endregion

    public void backButton(View view) {
        finish();
    }

    /**
     * Requires the whole string to match Patterns.PHONE.
     */
    public boolean validCellPhone(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    public void btnNextAction(View view) {

        String strPhone = txtPhone.getText().toString();

        if (strPhone.trim().length() == 0) {
            Toast.makeText(this, "Please Enter a Phone Number", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!validCellPhone(strPhone)) {
            Toast.makeText(this, "Please Enter a Valid Phone Number", Toast.LENGTH_SHORT).show();
            return;
        }

        // format number
        strPhone = strPhone.replaceAll("[^\\d.]", "");
        // The regex keeps digits and periods, so "+1 (555) 123-4567" becomes "15551234567" (11
        // characters). Anything shorter than 10 or longer than 11 characters is rejected.
        if (strPhone.length() < 10) {
            Toast.makeText(this, "Phone Number is Too Short", Toast.LENGTH_SHORT).show();
            return;
        }
        if (strPhone.length() > 11) {
            Toast.makeText(this, "Phone Number is Too Long", Toast.LENGTH_SHORT).show();
            return;
        }
        // Drops the first character of an 11-character result whatever it is: "15551234567"
        // becomes "5551234567", and "25551234567" also becomes "5551234567".
        if (strPhone.length() > 10) {
            // remove the leading country code digit
            strPhone = strPhone.substring(1);
        }

        // go to next screen
        Intent intent = new Intent(SignUp_PhoneNumber.this, SignUp_Location.class);
        // Forwards the five fields from this screen's intent unchanged; "phone" carries the
        // 10-character number without a country code.
        intent.putExtra("LinkedAuthEmail", this.LinkedAuthEmail);
        intent.putExtra("authMethod", this.authMethod);
        intent.putExtra("customerOrVendor", this.customerOrVendor);
        intent.putExtra("email", this.email);
        intent.putExtra("username", this.username);
        intent.putExtra("phone", strPhone);                     // This is the only piece of new data
        startActivity(intent);
    }
}

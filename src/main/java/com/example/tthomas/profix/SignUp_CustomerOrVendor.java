package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * First sign-up step: the user signs up as a customer or as a vendor (fixer). Opens SignUp_Email
 * with "customerOrVendor" ("CUSTOMER" or "VENDOR") and the optional "LinkedAuthEmail" and
 * "authMethod" it was started with (a Facebook, Google or fingerprint sign-in to link to the new
 * account).
 */
public class SignUp_CustomerOrVendor extends AppCompatActivity {

    String LinkedAuthEmail = "", authMethod = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_customerorvendor);

        if (getIntent().hasExtra("LinkedAuthEmail") && getIntent().getStringExtra("LinkedAuthEmail") != null) {
            LinkedAuthEmail = getIntent().getStringExtra("LinkedAuthEmail");
        }
        if (getIntent().hasExtra("authMethod") && getIntent().getStringExtra("authMethod") != null) {
            authMethod = getIntent().getStringExtra("authMethod");
        }
    }

    @Override
    public void onBackPressed() {
        backButton(null);
    }

    // SignIn_Screen may have finished (after a social sign-in): bring it back
    public void backButton(View view) {
        startActivity(new Intent(this, SignIn_Screen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    public void btnCustomer(View view) {
        startSignUp("CUSTOMER");
    }

    public void btnVendor(View view) {
        startSignUp("VENDOR");
    }

    private void startSignUp(String customerOrVendor) {
        Intent i = new Intent(this, SignUp_Email.class);
        i.putExtra("LinkedAuthEmail", LinkedAuthEmail);
        i.putExtra("authMethod", authMethod);
        i.putExtra("customerOrVendor", customerOrVendor);
        startActivity(i);
    }
}

package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * After a Facebook, Google or fingerprint sign-in that no account is linked to yet: link it to an
 * existing account (SignIn_LinkAccounts) or create a new one (SignUp_CustomerOrVendor). Both get
 * the "LinkedAuthEmail" (the social account's email; empty for a fingerprint) and "authMethod"
 * ("FACEBOOK", "GOOGLE" or "FINGERPRINT") this screen was started with.
 */
public class SignIn_SignUpOrLinkAccount extends AppCompatActivity {

    String LinkedAuthEmail = "", authMethod = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_signuporlinkaccount);

        if (getIntent().hasExtra("LinkedAuthEmail") && getIntent().getStringExtra("LinkedAuthEmail") != null) {
            LinkedAuthEmail = getIntent().getStringExtra("LinkedAuthEmail");
        }
        if (getIntent().hasExtra("authMethod") && getIntent().getStringExtra("authMethod") != null) {
            authMethod = getIntent().getStringExtra("authMethod");
        }

        String method = authMethod.equals("FACEBOOK") ? "Facebook" : authMethod.equals("GOOGLE") ? "Google" : "fingerprint";
        String account = LinkedAuthEmail.length() > 0 ? " (" + LinkedAuthEmail + ")" : "";
        ((TextView) findViewById(R.id.txtLinkMessage)).setText("No account is linked to this " + method + " sign-in" + account
                + " yet. Link it to your account, or create a new one.");
    }

    @Override
    public void onBackPressed() {
        backButton(null);
    }

    // SignIn_Screen finished when it started this screen
    public void backButton(View view) {
        startActivity(new Intent(this, SignIn_Screen.class));
        finish();
    }

    public void btnLinkAccount(View view) {
        MultiClickPreventer.preventMultiClick(view);
        Intent link = new Intent(this, SignIn_LinkAccounts.class);
        link.putExtra("LinkedAuthEmail", LinkedAuthEmail);
        link.putExtra("authMethod", authMethod);
        startActivity(link);
        finish();
    }

    public void btnCreateAccount(View view) {
        MultiClickPreventer.preventMultiClick(view);
        Intent signUp = new Intent(this, SignUp_CustomerOrVendor.class);
        signUp.putExtra("LinkedAuthEmail", LinkedAuthEmail);
        signUp.putExtra("authMethod", authMethod);
        startActivity(signUp);
        finish();
    }
}

package com.example.tthomas.profix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * After a social sign-in with no account: sign up or link an existing account. For now it only shows its layout.
 */
public class SignIn_SignUpOrLinkAccount extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_signuporlinkaccount);
    }
}

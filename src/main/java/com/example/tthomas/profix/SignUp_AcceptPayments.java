package com.example.tthomas.profix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.UUID;

/**
 * Last vendor sign-up step (after SignUp_OtpVerification): set up a payout account with the
 * payment service, or skip to SignIn_Screen. The service's onboarding page opens in WebView,
 * which catches the return to StripeAccountCreated.aspx and hands the authorization code to the
 * server. The optional extras "phoneNumber", "email", "firstName", "lastName" and "companyName"
 * prefill that page.
 */
public class SignUp_AcceptPayments extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_acceptpayments);
    }

    // Back is disabled, as on the phone-check step before: the account already exists
    @Override
    public void onBackPressed() {
    }

    public void btnAcceptPayments(View view) {
        MultiClickPreventer.preventMultiClick(view);

        Uri.Builder onboarding = Uri.parse("https://connect.stripe.com/express/oauth/authorize").buildUpon()
                .appendQueryParameter("redirect_uri", "https://bidsite.example/StripeAccountCreated.aspx");
        String[][] prefill = {{"phoneNumber", "stripe_user[phone_number]"}, {"email", "stripe_user[email]"},
                {"firstName", "stripe_user[first_name]"}, {"lastName", "stripe_user[last_name]"},
                {"companyName", "stripe_user[business_name]"}};
        for (String[] field : prefill) {
            String value = getIntent().getStringExtra(field[0]);
            if (value != null && value.trim().length() > 0) {
                onboarding.appendQueryParameter(field[1], value.trim());
            }
        }
        // The state WebView checks on the return; it must be the last parameter of the return address
        String state = UUID.randomUUID().toString();
        onboarding.appendQueryParameter("state", state);

        Intent webView = new Intent(this, WebView.class);
        webView.putExtra("StateValue", state);
        webView.putExtra("PageHeading", "Accept Payments");
        webView.putExtra("URLData", onboarding.build().toString());
        // stays below the page, so that Back from it still offers the skip
        startActivity(webView);
    }

    public void btnSkip(View view) {
        startActivity(new Intent(this, SignIn_Screen.class));
        finish();
    }
}

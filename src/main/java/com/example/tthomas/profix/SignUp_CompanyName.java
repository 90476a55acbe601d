package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Vendor sign-up step after SignUp_Name: the company name. Opens SignUp_ShareInfo with every extra
 * it was started with plus "companyName" (which reaches the server in the sign-up payload).
 */
public class SignUp_CompanyName extends AppCompatActivity {

    EditText txtCompanyName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_companyname);

        txtCompanyName = (EditText) findViewById(R.id.txtCompanyName);
    }

    public void backButton(View view) { finish(); }

    public void btnNextAction(View view) {
        String companyName = txtCompanyName.getText().toString().trim();
        if (companyName.length() == 0) {
            Toast.makeText(this, "Please Enter a Company Name", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent i = new Intent(this, SignUp_ShareInfo.class);
        i.putExtras(getIntent());
        i.putExtra("companyName", companyName);
        startActivity(i);
    }
}

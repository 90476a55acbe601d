/*
 * Shows the make-payment layout and provides a single click handler that opens Payment_SelectPost.
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class Payment_MakePayment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_make_payment);
    }

    /**
     * This screen is not finished, so Back from Payment_SelectPost returns here.
     */
    public void GoToSelectPost(View v){
        startActivity(new Intent(this, Payment_SelectPost.class));
    }
}

package com.example.tthomas.profix;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Lists the saved payment cards. For now it only shows its layout.
 */
public class Wallet_ManagePayments extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_managepayments);
    }

    /**
     * Called by Wallet_CreditCard_Adapter's delete icon. Deleting the card comes with the wallet screens.
     */
    public static void triggerUpdateCards(String cardID, Context context) {
    }
}

package com.example.tthomas.profix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Dashboard for customer-only users. For now it only shows its layout.
 */
public class DashboardCustomer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboardcustomer);
    }
}

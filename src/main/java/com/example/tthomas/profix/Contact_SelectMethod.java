/*
 * Counts the selection that was saved to "AppData" earlier and shows the total. Each of the three
 * buttons then opens Contact_SendTexts with a method key of "GROUP", "BULK" or "INDIVIDUAL". It
 * also forwards the five string extras this activity was started with.
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses how to text the contacts picked before (AppData "serializedSelectedContacts"): one group text, the same
 * text to each one (bulk), or one by one. Contact_SendTexts does the sending; the post / calendar / messages extras
 * are passed on to it.
 */
public class Contact_SelectMethod extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selectmethod);

        SharedPreferences settings = getSharedPreferences("AppData", MODE_PRIVATE);
        List<Contact> selectedContacts = new Gson().fromJson(settings.getString("serializedSelectedContacts", ""), new TypeToken<ArrayList<Contact>>() {}.getType());
        // Gson returns null for the empty-string default used when nothing was saved, so the null
        // check turns that case into a count of 0 instead of a NullPointerException.
        int numOfContacts = selectedContacts == null ? 0 : selectedContacts.size();
        ((TextView) findViewById(R.id.txtNumOfContacts)).setText(numOfContacts + " contacts selected");
    }

    public void btnGroup(View v) {
        goToSendTexts("GROUP");
    }

    public void btnBulk(View v) {
        goToSendTexts("BULK");
    }

    public void btnOneByOne(View v) {
        goToSendTexts("INDIVIDUAL");
    }

    /**
     * Each extra is copied from the launching intent as it stands, so an extra the caller never
     * set arrives in Contact_SendTexts as null.
     */
    public void goToSendTexts(String method) {
        Intent intent = new Intent(this, Contact_SendTexts.class);
        intent.putExtra("method", method);
        intent.putExtra("postID", getIntent().getStringExtra("postID"));
        intent.putExtra("postStatus", getIntent().getStringExtra("postStatus"));
        intent.putExtra("postLink", getIntent().getStringExtra("postLink"));
        intent.putExtra("goToProgram", getIntent().getStringExtra("goToProgram"));
        intent.putExtra("passedTemplateText", getIntent().getStringExtra("passedTemplateText"));
        startActivity(intent);
    }

    public void backButton(View v) {
        finish();
    }
}

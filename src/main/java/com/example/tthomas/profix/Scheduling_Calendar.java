/*
 * Shows a month calendar of the signed-in user's events, lets the user add an event to the device
 * calendar and the server, and offers to share it by email or text. onCreate wires the views, may
 * first hand passed phone numbers to an SMS app, then calls populateCalendar, which either loads
 * fixed sample events or starts GetCalendarEventsAsyncTask to fill calendarEvents and mark each
 * day an event spans. The add button opens openCreateEventDialog; its validated Add path writes to
 * the device calendar, starts CreateCalendarEventAsyncTask and opens openShareEventDialog, which
 * can lead on to shareEventMethodDialog. Both tasks share the pd progress dialog, and an
 * unread-message badge is kept current through EventBus events and the AppData preferences.
 */
package com.example.tthomas.profix;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.MarkStyle;
import sun.bob.mcalendarview.listeners.OnDateClickListener;
import sun.bob.mcalendarview.vo.DateData;

/**
 * Activity whose state lives in fields set up in onCreate; the dialogs, the inner AsyncTasks and
 * the navigation handlers all reach those fields through the enclosing instance.
 */
public class Scheduling_Calendar extends AppCompatActivity {

    /**
     * Count text drawn over imgMessageNotification; setMessagesNotification shows or hides both
     * views together, so they stay in step.
     */
    TextView imgMessageNotificationText;
    ImageView imgMessageNotification;
    MCalendarView simpleCalendarView;
    FloatingActionButton add_post_fab;
    /**
     * Filled from the "UserID" preference in onCreate, falling back to "N/A" when none is stored;
     * it is the first parameter handed to both server tasks.
     */
    String strUserID = "";
    private ImageView addPostImage, placeBidImage;
    private TextView addPostText, placeBidText;
    /**
     * Shared by both AsyncTasks: each onPreExecute replaces it with a new non-cancelable spinner,
     * and each onPostExecute dismisses whatever dialog the field refers to at that moment.
     */
    ProgressDialog pd;
    /**
     * Raw list of CalendarEvent objects, filled by populateCalendar or by
     * GetCalendarEventsAsyncTask and handed whole to the day view when a date is tapped.
     */
    List calendarEvents;
    /**
     * Guards openCreateEventDialog so that repeated taps cannot stack a second dialog; it is reset
     * on Cancel, on any dismiss, and after a successful Add.
     */
    private boolean schedulingDialogIsOpen = false;

    /**
     * When true, populateCalendar loads a fixed set of sample events and marks their days locally
     * instead of asking the server.
     */
    private boolean dummy = false;
    /**
     * Chooses how the "By Text" share works: true sends the body straight to an SMS app, false
     * routes through the contact picker.
     */
    private boolean basicTextMessages = false;


    /**
     * Resolved at run time from the instance, so log lines carry the full class name of the
     * running activity.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Unregistering here pairs with the register call in onStart, so badge events reach this
     * activity only while it is visible.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();

    }

    /**
     * Registration must happen before events are posted for onUnseenMessagesEvent to receive them;
     * it is undone in onStop.
     */
    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Runs on the main thread because it touches views; the count is shown at once and also stored
     * so a later onCreate can restore it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {

        // Trimming first means surrounding spaces do not break the "0", "N/A" and numeric checks
        // in setMessagesNotification.
        String numOfUnseenMessages = event.numOfUnseenMessages.trim();

        setMessagesNotification(numOfUnseenMessages);
        storeNumOfUnseenMessages(numOfUnseenMessages);
    }

    /**
     * Saves the raw count under "NumOfUnreadMessages" in the AppData preferences, the same key
     * onCreate reads back to draw the badge before any new event arrives.
     */
    public void storeNumOfUnseenMessages(String numOfUnseenMessages) {

        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        // commit writes synchronously and its boolean result is ignored, so a failed write goes
        // unnoticed here.
        editor.commit();
    }

    /**
     * Sizes and positions the badge text by digit count; margins are converted from dp with
     * Utils_Main.dpToPx so the text stays centred on the badge image across screen densities.
     */
    public void setMessagesNotification(String numOfUnseenMessages) {

        // Empty text, "0" and "N/A" all hide the badge; any other value must be an integer,
        // because Integer.valueOf below throws NumberFormatException on text such as "abc" and
        // nothing here catches it.
        if (numOfUnseenMessages.length() > 0 && !numOfUnseenMessages.equals("0") && !numOfUnseenMessages.equals("N/A")) {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);
            // Only this parsed value picks the size branch; the text shown is still the original
            // string, except when it is capped below.
            Integer numOfUnseenMessagesInteger = Integer.valueOf(numOfUnseenMessages);

            // One digit gets the largest text, 9dp, with a 4.5dp left margin; for example "7"
            // lands here.
            if (numOfUnseenMessagesInteger < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            } else if (numOfUnseenMessagesInteger < 100) {
                // Two digits, 10 through 99, shrink the text to 7dp and shift it 3dp right and 2dp
                // down to stay within the badge.
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 3f), (int) Utils_Main.dpToPx(this, 2f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            } else {

                // Three-digit space is the most the badge holds, so any count above 999 is shown
                // as "999"; for example 1500 displays as "999" at 6dp.
                if (numOfUnseenMessagesInteger > 999) {
                    numOfUnseenMessages = "999";
                }

                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 2f), (int) Utils_Main.dpToPx(this, 3f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfUnseenMessages);
            }

        } else {
            // Clearing the text as well as hiding it keeps a stale number from showing if only the
            // visibility is later changed.
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Order matters here: the SMS hand-off runs first, views and the badge are set up next, and
     * populateCalendar runs last because its task marks dates on simpleCalendarView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduling_calendar);

        // A fresh list on each creation, so relaunching the activity rebuilds the event list from
        // the server instead of adding to old entries.
        calendarEvents = new ArrayList();
        schedulingDialogIsOpen = false;

        // Open the SMS app for the passed phone numbers with the passed template text
        if(savedInstanceState == null && getIntent().hasExtra("sendSMStoPhones")){
            // Both extras come from the launching Intent; with no "templateText" extra the SMS
            // body stays an empty string.
            String strPhones = getIntent().getExtras().getString("sendSMStoPhones");
            String strSMSText = "";
            if( strPhones != null && strPhones.length() > 0 ) {


                if( getIntent().getExtras().getString("templateText") != null ) {
                    strSMSText = getIntent().getExtras().getString("templateText");
                }

                // The first attempt uses the ACTION_VIEW SMS content type; if startActivity
                // throws, for example because no app handles it, the fallback below tries an
                // smsto: URI instead.
                try
                {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.putExtra("address", strPhones);
                    smsIntent.putExtra("sms_body", strSMSText);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(smsIntent);
                }
                catch (Exception ex)
                {
                    try
                    {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        // Uri.encode escapes the phone list so that separators and plus signs
                        // survive inside the smsto: URI.
                        sendIntent.setData(Uri.parse("smsto:" + Uri.encode(strPhones)));
                        sendIntent.putExtra("sms_body", strSMSText);
                        startActivity(sendIntent);
                    }
                    catch (Exception excep)
                    {
                        // Reached only when both intents fail to start; the calendar screen still
                        // loads normally afterwards.
                        Toast.makeText(this, "Unable to send text messages at this time!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        simpleCalendarView = findViewById(R.id.simpleCalendarView);

        add_post_fab = findViewById(R.id.add_post_fab);
        // The add button pre-fills a new event for today from 9:00 AM to 10:00 AM in local time
        // and opens the create dialog with an empty title and description.
        add_post_fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Date plusNineHourDate = new Date();
                Date plusTenHourDate = new Date();
                // Both dates are "now" cut back to the start of the day by
                // Utils_Calendar.atStartOfDay, so the fixed hour offsets below land on whole
                // hours.
                Date todaysDateWithoutTimestampAdjusted = Utils_Calendar.atStartOfDay(plusNineHourDate);
                Date todaysDateWithoutTimestampAdjustedTen = Utils_Calendar.atStartOfDay(plusTenHourDate);

                String startDate = "";
                String endDate = "";

                Calendar tqPlusNineHour = Calendar.getInstance();
                tqPlusNineHour.setTime(todaysDateWithoutTimestampAdjusted);
                // 60 * 60 * 9 is 32400 seconds, so a start-of-day of 12:00 AM becomes 9:00 AM; the
                // end below adds 36000 seconds to give 10:00 AM.
                tqPlusNineHour.add(Calendar.SECOND, 60 * 60 * 9);

                // Built in the same M/d/y h:mm a shape the dialog parses, using the helper methods
                // so that hour 0 reads "12" and minutes are two digits, for example "9:00 AM".
                startDate = (tqPlusNineHour.get(Calendar.MONTH) + 1) + "/" + tqPlusNineHour.get(Calendar.DAY_OF_MONTH) + "/" + tqPlusNineHour.get(Calendar.YEAR) + " " + getCalendarHour(tqPlusNineHour) + ":" + getCalendarMinute(tqPlusNineHour) + " " + getAmPm(tqPlusNineHour);

                Calendar tqPlusTenHour = Calendar.getInstance();
                tqPlusTenHour.setTime(todaysDateWithoutTimestampAdjustedTen);
                tqPlusTenHour.add(Calendar.SECOND, 60 * 60 * 10);
                endDate = (tqPlusTenHour.get(Calendar.MONTH) + 1) + "/" + tqPlusTenHour.get(Calendar.DAY_OF_MONTH) + "/" + tqPlusTenHour.get(Calendar.YEAR) + " " + getCalendarHour(tqPlusTenHour) + ":" + getCalendarMinute(tqPlusTenHour) + " " + getAmPm(tqPlusTenHour);

                String title = "";
                String desc = "";
                openCreateEventDialog(title, desc, startDate, endDate, view);
            }
        });

        // These lookups must run before setMessagesNotification, which reads both views; the
        // stored count then redraws the badge without waiting for an EventBus event.
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        strUserID = sharedPreferences.getString("UserID", "N/A");
        // On first run the stored default is an empty string, which setMessagesNotification treats
        // as "hide the badge".
        if (sharedPreferences.getString("NumOfUnreadMessages", "") != null) {
            setMessagesNotification(sharedPreferences.getString("NumOfUnreadMessages", ""));
        }
        String strIsCustomer = sharedPreferences.getString("IsCustomer", "");
        String strIsVendor = sharedPreferences.getString("IsVendor", "");

        // Accounts that are both customer and vendor keep the layout's default labels; a
        // customer-only account relabels the view 16 pair as posts, and a vendor-only account
        // relabels the view 15 pair as bids.
        if (strIsCustomer.equals("YES") && strIsVendor.equals("YES")) {
            //Do nothing
        } else if (strIsCustomer.equals("YES")) {
            addPostImage = (ImageView) findViewById(R.id.imageView16);
            addPostImage.setImageResource(R.drawable.img_dashboard_post);
            addPostText = (TextView) findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");
        } else if (strIsVendor.equals("YES")) {
            // These view fields are assigned only in this branch and the one above it; nothing
            // else in the class reads them afterwards.
            placeBidImage = (ImageView) findViewById(R.id.imageView15);
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
            placeBidText = (TextView) findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");
        }

        simpleCalendarView.setOnDateClickListener(new OnDateClickListener() {
            @Override
            public void onDateClick(View view, DateData date) {
                // A UTC Calendar is filled with the tapped year, month and day; DateData months
                // run from 1, so one is subtracted for Calendar's zero-based months, and the hour
                // and minute keep the current clock values.
                Calendar intentCalendarDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                intentCalendarDate.set(date.getYear(), date.getMonth() - 1, date.getDay());
                Intent intent = new Intent(Scheduling_Calendar.this, Scheduling_DayView.class);
                // The whole event list travels in the Intent as a Serializable, so the day view
                // can filter it for the tapped date; ArrayList itself is serializable.
                intent.putExtra("intentCalendarEvents", (Serializable) calendarEvents);
                intent.putExtra("intentCalendarDate", intentCalendarDate);
                startActivity(intent);
            }
        });

        // Called once per creation; the share dialogs relaunch this activity to bring newly
        // created events into view.
        populateCalendar();
    }

    /**
     * Either fills calendarEvents synchronously from fixed samples or starts the server fetch,
     * whose onPostExecute fills the list and marks days later on the main thread.
     */
    public void populateCalendar() {
        if (dummy) {

            CalendarEvent dummyEventOne = new CalendarEvent("1", "Test 1", "Test Desc 1", "1", "8/13/2019 3:29:00 PM", "8/13/2019 7:29:00 PM", "1", 1565710140L, 1565724540L);
            calendarEvents.add(dummyEventOne);
            CalendarEvent dummyEventTwo = new CalendarEvent("2", "Test 2", "Test Desc 2", "2", "8/25/2019 1:29:00 PM", "8/25/2019 5:29:00 PM", "2", 1566739740L, 1566754140L);
            calendarEvents.add(dummyEventTwo);
            CalendarEvent dummyEventThree = new CalendarEvent("3", "Test 3", "Test Desc 3", "3", "8/25/2019 7:29:00 PM", "8/25/2019 9:29:00 PM", "3", 1566761340L, 1566768540L);
            calendarEvents.add(dummyEventThree);
            CalendarEvent dummyEventFour = new CalendarEvent("4", "Test 4", "Test Desc 4", "4", "9/3/2019 7:29:00 PM", "9/5/2019 9:29:00 PM", "4", 1567538940L, 1567641600L);
            calendarEvents.add(dummyEventFour);

            // In sample mode each day is marked by hand, so an event spanning several days needs
            // one markDate call per day, as the last sample's three consecutive marks show.
            simpleCalendarView.markDate(
                    new DateData(2019, 8, 13).setMarkStyle(new MarkStyle(1, Color.RED))
            );
            simpleCalendarView.markDate(
                    new DateData(2019, 8, 25).setMarkStyle(new MarkStyle(1, Color.RED))
            );
            simpleCalendarView.markDate(
                    new DateData(2019, 9, 3).setMarkStyle(new MarkStyle(1, Color.RED))
            );
            simpleCalendarView.markDate(
                    new DateData(2019, 9, 4).setMarkStyle(new MarkStyle(1, Color.RED))
            );
            simpleCalendarView.markDate(
                    new DateData(2019, 9, 5).setMarkStyle(new MarkStyle(1, Color.RED))
            );
        } else {
            // The result arrives in GetCalendarEventsAsyncTask.onPostExecute; calendarEvents stays
            // empty until then, so a date tapped earlier opens the day view with no events.
            new Scheduling_Calendar.GetCalendarEventsAsyncTask().execute(strUserID);
        }
    }

    /**
     * Builds and shows the Add to Calendar dialog pre-filled with the given values; the view
     * parameter is not used. Nothing happens if a dialog from an earlier call is still open.
     */
    public void openCreateEventDialog(String title, String description, String dateTimeStart, String dateTimeEnd, View view) {

        if (schedulingDialogIsOpen == false) {
            // Set before building so that a second tap arriving during setup is also rejected.
            schedulingDialogIsOpen = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();

            View dialoglayout = inflater.inflate(R.layout.layout_schedule_on_calendar_dialog, null);
            FrameLayout frameLayout = dialoglayout.findViewById(R.id.schedule_on_calendar_frame_layout);
            Utils_Calendar.getDefaultCalendarName(this);
            builder.setTitle("Add to Calendar");

            // The four text fields are captured as finals so the Add handler below reads whatever
            // the user has typed by then, not the pre-fill values.
            final AutoCompleteTextView editTextTitle = dialoglayout.findViewById(R.id.calendar_title);
            final AutoCompleteTextView editTextDescription = dialoglayout.findViewById(R.id.calendar_description);
            final AutoCompleteTextView editTextDateTimeStart = dialoglayout.findViewById(R.id.calendar_start_datetime);
            final AutoCompleteTextView editTextDateTimeEnd = dialoglayout.findViewById(R.id.calendar_end_datetime);

            editTextTitle.setText(title);
            editTextDescription.setText(description);
            editTextDateTimeStart.setText(dateTimeStart);
            editTextDateTimeEnd.setText(dateTimeEnd);

            builder.setView(dialoglayout);

            Calendar inputTimeStart;
            Calendar inputTimeEnd = null;

            // This pattern must match the strings built elsewhere in the class, for example "9:00
            // AM" after the date part, or parsing fails.
            final DateFormat sdf = new SimpleDateFormat("M/d/y h:mm a");
            String datetime = editTextDateTimeStart.getText().toString();

            // A start text that does not parse leaves inputTimeStart null, which makes the picker
            // open at the current date and time instead.
            try {
                inputTimeStart = Utils_Calendar.toCalendar(sdf.parse(datetime));
            } catch (ParseException e) {
                Log.d(TAG, "ParseException", e);
                e.printStackTrace();
                inputTimeStart = null;
            }

            String datetimeEnd = editTextDateTimeEnd.getText().toString();
            // On a parse failure inputTimeEnd keeps its null initial value, with the same picker
            // fallback as the start field.
            try {
                inputTimeEnd = Utils_Calendar.toCalendar(sdf.parse(datetimeEnd));
            } catch (ParseException e) {
                Log.d(TAG, "ParseException", e);
                e.printStackTrace();
            }

            // These Calendars are read once here from the pre-filled text; later edits to the
            // field do not change the picker's starting point unless the picker itself changed
            // them.
            final Calendar finalInputTimeStart = inputTimeStart;
            editTextDateTimeStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view is the start field itself, so the picker writes its result
                    // straight back into that field.
                    openDateTimePicker(Scheduling_Calendar.this, (AutoCompleteTextView) v, finalInputTimeStart);
                }
            });
            final Calendar finalInputTimeEnd = inputTimeEnd;
            editTextDateTimeEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDateTimePicker(Scheduling_Calendar.this, (AutoCompleteTextView) v, finalInputTimeEnd);
                }
            });

            // Left empty on purpose of the builder API: a builder-set positive listener closes the
            // dialog automatically, so the real handler is attached to the button after show.
            builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Opens the device calendar app at the current time through the CalendarContract time
            // URI; pressing it also dismisses this dialog, which resets the open flag.
            builder.setNeutralButton("View", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This local builder shadows the AlertDialog builder from the enclosing
                    // method; only the URI is built here.
                    Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                    builder.appendPath("time");
                    ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(builder.build());
                    startActivity(intent);

                }
            });

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel also triggers the dismiss listener, so the flag is cleared
                            // twice; either path alone leaves the dialog ready to be opened again.
                            dialog.cancel();
                            schedulingDialogIsOpen = false;
                        }
                    });

            // The button can only be fetched once the dialog is shown, which is why show comes
            // before the getButton call below.
            final AlertDialog dialogpopup = builder.create();
            dialogpopup.show();

            //This contains the override to handle the dialog if the inputs are bad
            dialogpopup.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                // Because this View listener replaces the default one, returning early leaves the
                // dialog open with the user's input intact; only the success and parse-failure
                // paths close it.
                @Override
                public void onClick(View view) {

                    // Inputs are read at click time, so values chosen through the date-time
                    // pickers are included.
                    String title = editTextTitle.getText().toString();
                    String description = editTextDescription.getText().toString();
                    String dateTimeStart = editTextDateTimeStart.getText().toString();
                    String dateTimeEnd = editTextDateTimeEnd.getText().toString();

                    String actualTitle = title;
                    String actualDesc = description;

                    // The end field is checked before the start field, so when both are blank only
                    // "End time is required!" is shown.
                    if (dateTimeEnd.trim().length() == 0) {
                        Toast.makeText(Scheduling_Calendar.this, "End time is required!", Toast.LENGTH_SHORT).show();
                        return;

                    } else if (dateTimeStart.trim().length() == 0) {
                        Toast.makeText(Scheduling_Calendar.this, "Start time is required!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A new formatter is made here rather than reusing the one from the enclosing
                    // method, with the same pattern, so both parse identically.
                    DateFormat sdf = new SimpleDateFormat("M/d/y h:mm a");
                    long startMillis;
                    long endMillis;


                    Date startDate;
                    Date endDate;
                    try {
                        startDate = sdf.parse(dateTimeStart);
                        startMillis = Utils_Calendar.toCalendar(startDate).getTimeInMillis();

                        endDate = sdf.parse(dateTimeEnd);
                        endMillis = Utils_Calendar.toCalendar(endDate).getTimeInMillis();

                        // 1800000 ms is 30 minutes; a 9:00 AM start with a 9:20 AM end is
                        // rejected, while a 9:30 AM end passes. An end before the start also fails
                        // this check.
                        if (startMillis + 1800000 > endMillis) {
                            Toast.makeText(Scheduling_Calendar.this, "Duration must be 30 minutes or more!", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (actualTitle.length() >= 250) {
                            Toast.makeText(Scheduling_Calendar.this, "Title is too long!", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (actualDesc.length() >= 8000) {
                            Toast.makeText(Scheduling_Calendar.this, "Description is too long!", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (startMillis > endMillis) {
                            Toast.makeText(Scheduling_Calendar.this, "Start time must be before end time!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The dialog is closed before the device insert and the network task
                        // start, so a slow task cannot leave it open behind the progress spinner.
                        dialogpopup.cancel();
                        schedulingDialogIsOpen = false;
                        // The device calendar insert runs first because its returned event ID is
                        // part of the server payload below.
                        long eventId = Utils_Calendar.addCalendarEvent(startMillis, endMillis, title, description, Scheduling_Calendar.this);
                        String eventIdString = String.valueOf(eventId);

                        // The share prompt opens right away, in parallel with the upload that
                        // starts on the next line.
                        openShareEventDialog(actualTitle, description, startDate, endDate);

                        // Parameter order must match CreateCalendarEventAsyncTask.doInBackground:
                        // user ID, title, description, start millis, local event ID, end millis;
                        // both times pass through Utils_Calendar.localToGMT first.
                        new Scheduling_Calendar.CreateCalendarEventAsyncTask().execute(strUserID, actualTitle, description, String.valueOf(Utils_Calendar.localToGMT(startDate).getTime()), eventIdString, String.valueOf(Utils_Calendar.localToGMT(endDate).getTime()));

                    } catch (ParseException e) {
                        // Reached when either text fails the M/d/y h:mm a pattern; the dialog
                        // closes and nothing is written to either calendar.
                        dialogpopup.cancel();
                        Toast.makeText(Scheduling_Calendar.this, "Failed to update calendar", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }


            });

            dialogpopup.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                }
            });

            dialogpopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on every kind of close, including back presses that skip the Cancel
                    // button, so the guard in openCreateEventDialog never stays set after the
                    // dialog is gone.
                    schedulingDialogIsOpen = false;
                }
            });
        }
    }

    /**
     * Offers email or text sharing of an event summary that includes readable times, the
     * description and a Google Calendar template link. Only Cancel relaunches the activity; the
     * email and text paths leave it as it is.
     */
    public void shareEventMethodDialog(final String actualTitle, final String actualDesc, Date startDate, Date endDate) {

        String googleCalendarPrefix = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Share Event");
        final TextView input1 = new TextView(this);
        input1.setText("Good idea! How would you like to share this: by email or text?");
        input1.setPadding(40, 0, 40, 0);
        builder.setView(input1);


        // Display times use the device's default time zone and locale, spelling out the weekday
        // and month names, for example "... 2:30 PM".
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a");
        String dateDisplayStart = formatter.format(startDate.getTime());
        String dateDisplayEnd = formatter.format(endDate.getTime());

        // Link times are forced to UTC and end in a literal Z, so a 2:30 PM start in a UTC+2 zone
        // is written as T123000Z after the date digits.
        SimpleDateFormat formatterUrl = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        formatterUrl.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateUrlStart = formatterUrl.format(startDate.getTime());
        String dateUrlEnd = formatterUrl.format(endDate.getTime());

        try {
            // Title and description are URL-encoded so spaces and ampersands cannot break the
            // query string; if UTF-8 encoding is unsupported, the prefix stays empty and the body
            // ends with its label but no link.
            googleCalendarPrefix = "http://www.google.com/calendar/render?action=TEMPLATE" + "&text=" + URLEncoder.encode(actualTitle, "utf-8") + "&dates=" + dateUrlStart + "/" + dateUrlEnd + "&details=" + URLEncoder.encode(actualDesc, "utf-8") + "&location=" + URLEncoder.encode("", "utf-8") + "&trp=false&sprop=&sprop=name:";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // One body string is shared by the email and text paths, so both carry the same summary
        // and link.
        String bodyMessage = dateDisplayStart + " to " + dateDisplayEnd + "\n\n" + actualDesc + "\n\nThe primary point of contact is through the Pro-Fix mobile app and ProBids website.\n\nAdd Event To Google Calendar: \n" + googleCalendarPrefix;

        builder.setPositiveButton("By Email", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Plain-text ACTION_SEND lets any mail or sharing app receive the subject and
                // body; the chooser has an empty title and the recipient list holds a single empty
                // address, so the user picks recipients in the chosen app.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, actualTitle);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyMessage);
                startActivity(Intent.createChooser(emailIntent, ""));
            }

        });

        builder.setNegativeButton("By Text", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The direct path starts an SMS app with no recipient; if both attempts fail to
                // start, nothing is shown to the user.
                if (basicTextMessages) {
                    try {
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.putExtra("address", "");
                        smsIntent.putExtra("sms_body", bodyMessage);
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        startActivity(smsIntent);
                    } catch (Exception ex) {
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                            sendIntent.setData(Uri.parse("smsto:" + Uri.encode("")));
                            sendIntent.putExtra("sms_body", bodyMessage);
                            startActivity(sendIntent);
                        } catch (Exception excep) {
                        }
                    }
                } else {
                    // The contact picker receives the body as template text plus a marker naming
                    // this screen as where to go next.
                    Intent intent = new Intent(Scheduling_Calendar.this, Contact_SelectPhoneContacts.class);
                    intent.putExtra("goToProgram", "Calendar");
                    intent.putExtra("passedTemplateText", bodyMessage);
                    startActivity(intent);
                }
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // After one second on the main thread the activity is restarted, so onCreate and
                // populateCalendar run again and reload events from the server.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        Intent intent = new Intent(Scheduling_Calendar.this, Scheduling_Calendar.class);
                        startActivity(intent);
                        finish();
                    }
                }, 1000);
            }
        });

        builder.show();

    }

    /**
     * First prompt after a successful Add: Yes moves on to the share-method dialog, and No
     * restarts the activity to reload the calendar.
     */
    public void openShareEventDialog(final String actualTitle, final String actualDesc, Date startDate, Date endDate) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Want to share this?");
        final TextView input1 = new TextView(this);
        input1.setText("Now would be a good time to share this calendar event if there are relevant people that can't view your calendar.");
        input1.setPadding(40, 0, 40, 0);
        builder.setView(input1);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // startDate and endDate are the parsed local dates from the Add handler, passed
                // through unchanged for formatting in the share body.
                shareEventMethodDialog(actualTitle, actualDesc, startDate, endDate);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Same one-second delayed relaunch as the Cancel path in shareEventMethodDialog,
                // so the calendar is rebuilt with the fresh server data.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Scheduling_Calendar.this, Scheduling_Calendar.class);
                        startActivity(intent);
                        finish();
                    }
                }, 1000);
            }
        });

        builder.show();
    }

    /**
     * Chains a date picker and then a time picker and writes the result into input in M/d/y h:mm a
     * form. The field only changes once both steps are confirmed.
     */
    private void openDateTimePicker(final Context context, final AutoCompleteTextView input, Calendar defaultDate) {
        final Calendar currentCalendar;
        final Calendar pickedCalendar;

        // With a default, both names point at the same Calendar object, so a completed pick
        // mutates defaultDate and the next opening starts at the previous choice; without one, two
        // separate "now" instances are used.
        if (defaultDate != null) {
            currentCalendar = defaultDate;
            pickedCalendar = defaultDate;
        } else {
            currentCalendar = Calendar.getInstance();
            pickedCalendar = Calendar.getInstance();
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the date part is set here; hour and minute keep their earlier values until
                // the time picker confirms, and seconds are never touched.
                pickedCalendar.set(year, monthOfYear, dayOfMonth);

                // The time picker starts at currentCalendar's hour and minute; the false flag
                // selects a 12-hour clock, matching the h:mm a text format.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // HOUR_OF_DAY takes the picker's 0 to 23 value, so 13 becomes 1 PM when
                        // formatted below.
                        pickedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        pickedCalendar.set(Calendar.MINUTE, minute);

                        // Uses the same pattern the Add handler parses, so a picked value always
                        // passes the parse step there.
                        SimpleDateFormat sdf = new SimpleDateFormat("M/d/y h:mm a");
                        String datetime = sdf.format(pickedCalendar.getTime());
                        input.setText(datetime);
                    }
                }, currentCalendar.get(Calendar.HOUR_OF_DAY), currentCalendar.get(Calendar.MINUTE), false);

                // Shown from inside the date callback, so the time step appears only after a date
                // is confirmed.
                timePickerDialog.show();
            }
        }, currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Uploads one new event: onPreExecute shows the spinner, doInBackground posts the payload and
     * returns the trimmed response text, and onPostExecute reports success or failure by toast.
     */
    class CreateCalendarEventAsyncTask extends AsyncTask<String, Void, String> {

        String Calendar_URL;
        /**
         * Starts at 1 and drops to 0 on any exception in doInBackground; onPostExecute uses it to
         * choose between parsing the reply and showing the no-internet message.
         */
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The endpoint is built from two string resources joined as-is, so the base resource
            // must supply any separator between them.
            Calendar_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_CREATE_CALENDAR_EVENT_URL);

            // Created on the main thread in onPreExecute and replaces the field shared with the
            // fetch task.
            pd = new ProgressDialog(Scheduling_Calendar.this);
            pd.setMessage("Creating Calendar Event... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Every parameter passes through Utils_DbValidation.cleanString with true before being
            // used, including the numeric time strings.
            Utils_DbValidation dbValidation = new Utils_DbValidation();
            String userId = params[0];
            userId = dbValidation.cleanString(userId, true);

            String title = params[1];
            title = dbValidation.cleanString(title, true);

            String description = params[2];
            description = dbValidation.cleanString(description, true);

            String startDateTimeInMillis = params[3];
            startDateTimeInMillis = dbValidation.cleanString(startDateTimeInMillis, true);

            String appCalendarEventId = params[4];
            appCalendarEventId = dbValidation.cleanString(appCalendarEventId, true);

            String endDateTimeInMillis = params[5];
            endDateTimeInMillis = dbValidation.cleanString(endDateTimeInMillis, true);

            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(Calendar_URL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces an earlier value for the same header, so the request
                // goes out with Content-Type application/json without the charset part.
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                // Fields are joined by pipes in a fixed order, with an empty field between the
                // event ID and the end time; for title "Fix sink", description "Leak", start 1000,
                // ID 42 and end 2000 the string is "Fix sink|Leak|1000|42||2000|".
                String strUserData = title + "|" + description + "|" + startDateTimeInMillis + "|" + appCalendarEventId + "||" + endDateTimeInMillis + "|";
                String kek = userId;
                // The joined string and the user ID go to Rijndael.encryptUser, and its result is
                // the only value in the JSON body.
                String strUserDataEncrypted = Rijndael.encryptUser(strUserData, kek, Scheduling_Calendar.this);

                JSONObject dataToSend = new JSONObject();
                dataToSend.put("userDataEncrypted", strUserDataEncrypted);

                // writeBytes sends the low byte of each char, which matches the JSON text only
                // while it holds single-byte characters.
                DataOutputStream localDataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                localDataOutputStream.writeBytes(dataToSend.toString());
                localDataOutputStream.flush();
                localDataOutputStream.close();

                StringBuilder stringBuilder = new StringBuilder();
                // Reading the response code completes the request; on any non-200 code the builder
                // stays empty and only the status message is logged.
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, httpURLConnection.getResponseMessage());
                }
                // strip the six leading and three trailing wrapper characters of the response
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                // readLine drops line breaks and the loop adds "\n" after each line, so the last
                // of the trailing characters removed here includes that added newline. A reply
                // shorter than nine characters, or the empty builder from a non-200 reply, makes
                // deleteCharAt throw, which the last catch turns into flag 0.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                // The trimmed text goes through Utils_Main.sbToCleanString before being returned
                // as the JSON handed to onPostExecute.
                return Utils_Main.sbToCleanString(stringBuilder);

            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            } finally {
                // The connection is released on every path, including after the return on success.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            // Reached only after an exception, with flag already set to 0.
            return null;
        }

        @Override
        protected void onPostExecute(String strJsonReturned) {
            super.onPostExecute(strJsonReturned);
            // With flag 1 the reply must be a JSON object; its "status" is compared exactly,
            // without trimming, and a missing key counts as failure.
            if (flag == 1) {
                try {
                    // A null or non-object reply throws JSONException here, which shows the same
                    // failure toast.
                    JSONObject job = new JSONObject(strJsonReturned);

                    String status = "";
                    if (job.has("status")) {
                        status = job.getString("status");
                    }

                    if (status.equals("success")) {
                        Toast.makeText(Scheduling_Calendar.this, "Updated calendar", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    } else {
                        pd.dismiss();
                        Toast.makeText(Scheduling_Calendar.this, "Could not create calendar event", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);
                    pd.dismiss();
                    Toast.makeText(Scheduling_Calendar.this, "Could not create calendar event", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);
                    pd.dismiss();
                    Toast.makeText(Scheduling_Calendar.this, "Could not create calendar event", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                // Any exception during the request lands here, so a server-side error is reported
                // with the same no-internet message as a lost connection.
                pd.dismiss();
                Toast.makeText(Scheduling_Calendar.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Fetches the user's events: it posts the user ID, parses the returned list into
     * calendarEvents and marks every day each event covers on simpleCalendarView, all in
     * onPostExecute on the main thread.
     */
    class GetCalendarEventsAsyncTask extends AsyncTask<String, Void, String> {

        String Get_Calendar_URL;
        int flag = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Same resource-joined endpoint pattern as the create task, with the list endpoint
            // name in place of the create one.
            Get_Calendar_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_GET_CALENDAR_EVENTS_URL);

            pd = new ProgressDialog(Scheduling_Calendar.this);
            pd.setMessage("Getting Calendar Events... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Utils_DbValidation dbValidation = new Utils_DbValidation();
            String userId = params[0];
            userId = dbValidation.cleanString(userId, true);

            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(Get_Calendar_URL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();

                // Unlike the create task, only the cleaned user ID is sent, through the
                // single-argument Rijndael.encrypt.
                String strUserDataEncrypted = Rijndael.encrypt(userId);

                JSONObject dataToSend = new JSONObject();
                dataToSend.put("userDataEncrypted", strUserDataEncrypted);

                DataOutputStream localDataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                localDataOutputStream.writeBytes(dataToSend.toString());
                localDataOutputStream.flush();
                localDataOutputStream.close();

                StringBuilder stringBuilder = new StringBuilder();
                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    br.close();
                } else {
                    Log.d(TAG, httpURLConnection.getResponseMessage());
                }
                // strip the six leading and three trailing wrapper characters of the response
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(0);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                // Same trimming as the create task: six characters from the front and three from
                // the back before the cleaned JSON is returned.
                return Utils_Main.sbToCleanString(stringBuilder);

            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String strJsonReturned) {
            super.onPostExecute(strJsonReturned);

            if (flag == 1) {

                try {
                    // The status is trimmed before comparison here, so surrounding spaces in the
                    // reply do not turn a success into a failure.
                    JSONObject job = new JSONObject(strJsonReturned);

                    String status = "";
                    if (job.has("status")) {
                        status = job.getString("status").trim();
                    }

                    if (status.equals("success")) {

                        // A success reply without a "list" key, or with a null array, just
                        // dismisses the spinner and leaves the calendar unmarked.
                        JSONArray jsonArray = null;
                        if (job.has("list")) {
                            jsonArray = job.getJSONArray("list");
                        }

                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jobEvent = jsonArray.getJSONObject(i);
                                String eventID = "";

                                // Each field is optional: a missing text key yields an empty
                                // string and a missing time yields 0, which after conversion is
                                // the epoch start.
                                if (jobEvent.has("eventID")) {
                                    eventID = jobEvent.getString("eventID");

                                }

                                String title = "";
                                if (jobEvent.has("title")) {
                                    title = jobEvent.getString("title");

                                }

                                String description = "";
                                if (jobEvent.has("description")) {
                                    description = jobEvent.getString("description");

                                }

                                String appCalendarEventID = "";
                                if (jobEvent.has("appCalendarEventID")) {
                                    appCalendarEventID = jobEvent.getString("appCalendarEventID");

                                }

                                String postID = "";
                                if (jobEvent.has("postID")) {
                                    postID = jobEvent.getString("postID");

                                }

                                long startUnixDateTime = 0;
                                if (jobEvent.has("startUnixDateTime")) {
                                    startUnixDateTime = jobEvent.getLong("startUnixDateTime");
                                }

                                long endUnixDateTime = 0;
                                if (jobEvent.has("endUnixDateTime")) {
                                    endUnixDateTime = jobEvent.getLong("endUnixDateTime");
                                }
                                // seconds to milliseconds
                                endUnixDateTime = endUnixDateTime * 1000L;


                                Date startDate = new Date(startUnixDateTime * 1000L); // *1000 is to convert seconds to milliseconds
                                Date endDate = new Date(endUnixDateTime);

                                // The converted start date supplies both the millis stored in the
                                // event and the readable text, so the two always agree.
                                Date gmtStartDate = Utils_Calendar.gmtToLocalDate(startDate);
                                long startDateTimeInMillis = gmtStartDate.getTime();

                                Calendar startTq = Calendar.getInstance();
                                startTq.setTime(gmtStartDate);
                                // Built with the same helpers as the add button, giving M/d/y h:mm
                                // a text such as "9:05 AM" after the date part, which the day view
                                // can show directly.
                                String dateTimeStart = (startTq.get(Calendar.MONTH) + 1) + "/" + startTq.get(Calendar.DAY_OF_MONTH) + "/" + startTq.get(Calendar.YEAR) + " " + getCalendarHour(startTq) + ":" + getCalendarMinute(startTq) + " " + getAmPm(startTq);


                                Date gmtEndDate = Utils_Calendar.gmtToLocalDate(endDate);

                                long endDateTimeInMillis = gmtEndDate.getTime();

                                Calendar endTq = Calendar.getInstance();
                                endTq.setTime(gmtEndDate);
                                String dateTimeEnd = (endTq.get(Calendar.MONTH) + 1) + "/" + endTq.get(Calendar.DAY_OF_MONTH) + "/" + endTq.get(Calendar.YEAR) + " " + getCalendarHour(endTq) + ":" + getCalendarMinute(endTq) + " " + getAmPm(endTq);


                                // Argument order mirrors the sample events in populateCalendar:
                                // ID, title, description, local event ID, start text, end text,
                                // post ID, start millis, end millis.
                                CalendarEvent calendarEvent = new CalendarEvent(eventID, title, description, appCalendarEventID, dateTimeStart, dateTimeEnd, postID, startDateTimeInMillis, endDateTimeInMillis);
                                calendarEvents.add(calendarEvent);

                                // Events whose end comes before their start are still added to the
                                // list but mark no days.
                                if (endDateTimeInMillis >= startDateTimeInMillis) {
                                    // The range starts at the beginning of the start day, so the
                                    // start day is always included; an event from 7:29 PM on one
                                    // day to 9:29 PM two days later marks three days.
                                    List dates = getDates(Utils_Calendar.atStartOfDay(gmtStartDate).getTime(), endDateTimeInMillis);
                                    for (int dateIndex = 0; dateIndex < dates.size(); dateIndex++) {
                                        Calendar intentCalendarDate = Calendar.getInstance();
                                        intentCalendarDate.setTime((Date) dates.get(dateIndex));

                                        int year = intentCalendarDate.get(Calendar.YEAR);
                                        int month = intentCalendarDate.get(Calendar.MONTH) + 1;
                                        int day = intentCalendarDate.get(Calendar.DAY_OF_MONTH);

                                        simpleCalendarView.markDate(
                                                new DateData(year, month, day).setMarkStyle(new MarkStyle(1, Color.RED))
                                        );
                                    }
                                }

                            }

                            // The spinner is dismissed after every event is marked, so the user
                            // never sees a partly marked month behind a closed dialog.
                            pd.dismiss();
                        } else {
                            pd.dismiss();
                        }
                    } else {
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);
                    pd.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);
                    pd.dismiss();
                    e.printStackTrace();
                }
            } else if (flag == 0) {
                // Network or parse errors in doInBackground end here with a toast; errors in
                // onPostExecute itself only dismiss the spinner and log.
                pd.dismiss();
                Toast.makeText(Scheduling_Calendar.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pads minutes to two digits, so 5 becomes "05", matching the mm part of the M/d/y h:mm a
     * pattern.
     */
    public String getCalendarMinute(Calendar cq) {
        int minute = cq.get(Calendar.MINUTE);
        String min = String.format("%02d", minute);
        return min;
    }

    /**
     * Calendar.HOUR runs 0 to 11, so both midnight and noon read 0 and are shown as "12"; 13:05
     * gives "1".
     */
    public String getCalendarHour(Calendar cq) {
        int hour = cq.get(Calendar.HOUR);
        if (hour == 0) {
            return "12";
        } else {
            return String.valueOf(hour);
        }
    }

    /**
     * AM_PM is 1 for afternoon and evening, so anything other than 1 is treated as "AM".
     */
    public String getAmPm(Calendar cq) {
        int aa = cq.get(Calendar.AM_PM);
        if (aa == 1) {
            return "PM";
        }
        return "AM";
    }

    /**
     * Returns one Date per day from the first instant up to and including the day that holds the
     * second, each keeping the first instant's time of day; if the first comes after the second
     * the list is empty.
     */
    private static List<Date> getDates(Long dateMillis1, Long dateMillis2) {
        ArrayList<Date> dates = new ArrayList<Date>();

        Date date1 = new Date(dateMillis1);
        Date date2 = new Date(dateMillis2);

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // after is strict, so an end that falls exactly on a step still counts: start and end at
        // the same instant yield one date.
        while (!cal1.after(cal2)) {
            dates.add(cal1.getTime());
            cal1.add(Calendar.DATE, 1);
        }
        return dates;
    }

    /**
     * When this activity is the task root there is nothing beneath it to return to, so the
     * dashboard is opened before finishing instead of closing the app.
     */
    public void backButton(View view) {

        if (isTaskRoot()) {
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Every bottom-bar handler finishes this activity after starting the next screen, so these
     * screens replace one another instead of stacking.
     */
    public void GoToDashboard(View view) {
        Intent intent = new Intent(this, Dashboard.class);
        startActivity(intent);
        finish();
    }

    /**
     * Customers, including accounts that are also vendors, go to new-post creation; vendor-only
     * accounts go to their bids list; with neither flag set the tap does nothing.
     */
    public void GoToNewPost(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String strIsCustomer = sharedPreferences.getString("IsCustomer", "");
        String strIsVendor = sharedPreferences.getString("IsVendor", "");

        if (strIsCustomer.equals("YES") && strIsVendor.equals("YES")) {
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        } else if (strIsCustomer.equals("YES")) {
            Intent intent = new Intent(this, Post_AddNew.class);
            startActivity(intent);
            finish();
        } else if (strIsVendor.equals("YES")) {
            Intent intent = new Intent(this, Bid_ViewMyBids.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Vendors, including accounts that are also customers, go to bid search; customer-only
     * accounts go to their posts list; with neither flag set the tap does nothing.
     */
    public void GoToPlaceBid(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String strIsCustomer = sharedPreferences.getString("IsCustomer", "");
        String strIsVendor = sharedPreferences.getString("IsVendor", "");

        if (strIsCustomer.equals("YES") && strIsVendor.equals("YES")) {
            // The search screen defaults to the list; only the exact stored value "MAP" opens the
            // live map instead.
            String defaultScreen = sharedPreferences.getString("DefaultSearchScreen", "LIST");

            if (defaultScreen.equals("MAP")) {
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
                finish();
            }
        } else if (strIsCustomer.equals("YES")) {
            Intent intent = new Intent(this, Post_ViewAllPosts.class);
            startActivity(intent);
            finish();
        } else if (strIsVendor.equals("YES")) {
            String defaultScreen = sharedPreferences.getString("DefaultSearchScreen", "LIST");

            if (defaultScreen.equals("MAP")) {
                Intent intent = new Intent(this, Bid_SearchBidsLiveMap.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, Bid_SearchBids.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Opens the messaging dashboard, where unread counts are handled, and closes the calendar.
     */
    public void GoToMessaging(View view) {
        Intent intent = new Intent(this, Message_Dashboard.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the settings menu and closes the calendar, like the other bottom-bar handlers.
     */
    public void GoToSettings(View view) {
        Intent intent = new Intent(this, Settings_Menu.class);
        startActivity(intent);
        finish();
    }
}

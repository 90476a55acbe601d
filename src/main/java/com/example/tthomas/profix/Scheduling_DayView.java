/*
 * Shows a scrollable calendar of CalendarEvent items handed in through the intent, and lets the
 * user add, edit or delete events. Intent extras fill calendarEvents and calendarDate.
 * setUpWeekView wires the WeekView callbacks: getEvents answers each month request, a click opens
 * openCreateEventDialog, and a long press asks before deleting. Saving or deleting writes to the
 * device calendar through Utils_Calendar when a device id is at hand, then posts to the server
 * through one of three AsyncTasks, which share the activity's pd progress dialog. EventBus
 * registration spans onStart to onStop so unseen-message counts update the badge while the screen
 * is visible.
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
import android.graphics.RectF;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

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
import org.json.JSONException;
import org.json.JSONObject;

public class Scheduling_DayView extends AppCompatActivity {

    /**
     * Raw list of CalendarEvent objects, cast on every read. onCreate replaces it with the
     * intent's list when one is passed, and reloadPage hands it on to the next instance.
     */
    List calendarEvents = new ArrayList<>();
    /**
     * Stays null unless the intent carries intentCalendarDate; setUpWeekView only jumps to a date
     * when it is set.
     */
    Calendar calendarDate;
    /**
     * One progress dialog shared by all three AsyncTasks: each onPreExecute overwrites it. onStop
     * and onDestroy dismiss it and null it, so onPostExecute must test it for null.
     */
    ProgressDialog pd;
    /**
     * Assigned only by the scroll listener in setUpWeekView, to the first visible day. The add
     * button and reloadPage read it as the day being shown.
     */
    Calendar currentDate;
    WeekView mWeekView;
    FloatingActionButton add_post_fab;
    /**
     * Reset to 0 in onCreate and raised by one on each onMonthChange call from WeekView.
     */
    int timesMonthChangeListenerCalled;
    private final String TAG = this.getClass().getName();
    /**
     * Read only in shareEventMethodDialog. While it stays false, the By Text choice opens the
     * contact picker instead of an SMS intent.
     */
    private boolean basicTextMessages = false;
    /**
     * Allows only one add/update dialog at a time. It is set when the dialog opens and cleared by
     * its dismiss listener, its cancel button and a successful save.
     */
    private boolean schedulingDialogIsOpen = false;

    //For Messages Notification Menu
    public static final String DEFAULT = "";
    /**
     * Message badge icon and count text. They are looked up in onCreate before
     * setMessagesNotification first runs, because that method sets their visibility and text.
     */
    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;

    //For Dashboard Menu
    String strUserID = "";
    /**
     * Looked up only in onCreate, and only for a user who is a customer or a vendor but not both.
     * Otherwise they stay null.
     */
    private ImageView placeBidImage;
    private ImageView addPostImage;
    private TextView placeBidText;
    private TextView addPostText;

    /**
     * Dismissing pd here keeps a spinner that is still showing from outliving the activity's
     * window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(pd!=null)
        {
            pd.dismiss();
            pd = null;
        }
    }
    /**
     * Unregistering here pairs with the register in onStart, so the activity gets badge events
     * only while started and stays registered at most once. Dropping pd makes later onPostExecute
     * calls skip their dismiss.
     */
    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }
    /**
     * Registration happens before super.onStart. Every onStart is matched by the unregister in
     * onStop, so EventBus never sees a second registration of the same instance.
     */
    @Override
    protected void onStart()
    {
        EventBus.getDefault().register(this);
        super.onStart();
    }
    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so the badge views can be changed
     * directly. The trimmed count is shown first and then stored, so a later onCreate can show the
     * same count from preferences.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event)
    {
        String strNumOfUnseenMessages = event.numOfUnseenMessages.trim();
        setMessagesNotification(strNumOfUnseenMessages);
        storeNumOfUnseenMessages(strNumOfUnseenMessages);
    }
    public void storeNumOfUnseenMessages(String strNumOfUnreadMessages){
        // commit writes synchronously, so the count is stored before this
        // returns and onCreate reads the same key.
        SharedPreferences myUserData = this.getSharedPreferences("AppData", MODE_PRIVATE);
        SharedPreferences.Editor myEditor = myUserData.edit();
        myEditor.putString("NumOfUnreadMessages", strNumOfUnreadMessages);
        myEditor.commit();
    }
    /**
     * Hides the badge for an empty string, "0" or "N/A". Any other value goes through
     * Integer.valueOf, so a non-numeric string throws NumberFormatException. Three size tiers keep
     * the digits inside the icon: below 10 uses 9dip, below 100 uses 7dip, and anything larger
     * uses 6dip.
     */
    public void setMessagesNotification(String numOfMessages) {
        if ((numOfMessages.length() > 0) && (!numOfMessages.equals("0")) && (!numOfMessages.equals("N/A")) ){
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            // A negative value such as "-2" passes the checks above and lands in the first tier,
            // because it is below 10.
            Integer numOfMessagesInt = Integer.valueOf(numOfMessages);
            if (numOfMessagesInt < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                params.setMargins((int)Utils_Main.dpToPx(this, 4.5f), (int)Utils_Main.dpToPx(this, 0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfMessages);
            }
            else if (numOfMessagesInt < 100) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                params.setMargins((int)Utils_Main.dpToPx(this, 3f), (int)Utils_Main.dpToPx(this, 2f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfMessages);
            }
            else {
                // The count is capped as text only. For example "1500" is shown as "999" at 6dip,
                // while the stored count keeps its real value.
                if (numOfMessagesInt > 999){
                    numOfMessages = "999";
                }
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imgMessageNotificationText.getLayoutParams();
                params.setMargins((int)Utils_Main.dpToPx(this, 2f), (int)Utils_Main.dpToPx(this, 3f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfMessages);
            }
        }
        else {
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The intent extras are read before setUpWeekView runs, because the month loader reads
     * calendarEvents and the date jump reads calendarDate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduling_dayview);

        // Starts from an empty list, so getEvents and the click handlers work when no events extra
        // is passed.
        calendarEvents = new ArrayList<CalendarEvent>();
        if (getIntent().hasExtra("intentCalendarEvents"))
        {
            // Unchecked cast. The extra must hold an ArrayList of CalendarEvent, as reloadPage and
            // the caller put it.
            calendarEvents = (ArrayList<CalendarEvent>)getIntent().getSerializableExtra("intentCalendarEvents");
        }
        if (getIntent().hasExtra("intentCalendarDate"))
        {
            calendarDate = (Calendar) getIntent().getSerializableExtra("intentCalendarDate");
        }

        // Fresh count for this instance, set before setUpWeekView hooks up the loader that raises
        // it.
        timesMonthChangeListenerCalled = 0;
        setUpWeekView();
        schedulingDialogIsOpen = false;

        // The add button opens an add-mode dialog already filled with 9:00 to 10:00 on the first
        // visible day.
        add_post_fab = (FloatingActionButton) findViewById(R.id.add_post_fab);
        add_post_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar startDate = Calendar.getInstance();
                startDate.setTime(Utils_Calendar.atStartOfDay(currentDate.getTime()));
                // Nine hours in seconds (32400) is added to midnight from
                // Utils_Calendar.atStartOfDay.
                startDate.add(Calendar.SECOND, (9 * 60 * 60));//9am
                String startDateStr = "";
                // Builds month/day/year hour:minute AM/PM. Month is raised by one because
                // Calendar.MONTH is 0-based, and the hour comes from getCalendarHour, so 9 and 0
                // give "9:00 AM". This is the text that the "M/d/y h:mm a" parser in the dialog
                // reads back.
                startDateStr += String.valueOf(startDate.get(Calendar.MONTH) + 1) + "/" + String.valueOf(startDate.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(startDate.get(Calendar.YEAR)) + " " + getCalendarHour(startDate) + ":" + getCalendarMinute(startDate) + " " + getAmPm(startDate);

                Calendar endDate = Calendar.getInstance();
                endDate.setTime(Utils_Calendar.atStartOfDay(currentDate.getTime()));
                // Ten hours (36000 seconds), so the default length is one hour, which passes the
                // 30-minute minimum.
                endDate.add(Calendar.SECOND, (10 * 60 * 60));//10am
                String endDateStr = "";
                endDateStr += String.valueOf(endDate.get(Calendar.MONTH) + 1) + "/" + String.valueOf(endDate.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(endDate.get(Calendar.YEAR)) + " " + getCalendarHour(endDate) + ":" + getCalendarMinute(endDate) + " " + getAmPm(endDate);

                // Empty title, description and both ids put the dialog in add mode.
                openCreateEventDialog("", "", startDateStr, endDateStr, view, "", "");
            }
        });

        // Both views must be found before the stored count is applied below.
        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        // The user id is kept for the server tasks. If the key is missing it is the empty DEFAULT.
        SharedPreferences myUserData = this.getSharedPreferences("AppData", MODE_PRIVATE);
        strUserID = myUserData.getString("UserID", DEFAULT);
        // With the empty default, a count that was never stored hides the badge.
        if(myUserData.getString("NumOfUnreadMessages", DEFAULT) != null){
            setMessagesNotification(myUserData.getString("NumOfUnreadMessages", DEFAULT));
        }

        // Only a single-role user changes the layout: a customer-only user gets a posts icon and
        // label in slot 16, and a vendor-only user gets a bids icon and label in slot 15. A user
        // with both roles or neither keeps the layout as inflated.
        String isCustomer = myUserData.getString("IsCustomer", DEFAULT);
        String isVendor = myUserData.getString("IsVendor", DEFAULT);
        if (!(isCustomer.equals("YES") && isVendor.equals("YES"))){
            if (isCustomer.equals("YES")){
                addPostImage = (ImageView)findViewById(R.id.imageView16);
                addPostImage.setImageResource(R.drawable.img_dashboard_post);
                addPostText = (TextView)findViewById(R.id.textView16);
                addPostText.setText("MY POSTS");
            }
            else if (isVendor.equals("YES")){
                placeBidImage = (ImageView)findViewById(R.id.imageView15);
                placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
                placeBidText = (TextView)findViewById(R.id.textView15);
                placeBidText.setText("MY BIDS");
            }
        }
    }
    /**
     * Pads to two digits, so minute 5 becomes "05". This keeps the text in the "h:mm" shape the
     * parser expects.
     */
    public String getCalendarMinute(Calendar cal){
        String retVal = "";
        retVal = String.format("%02d", cal.get(Calendar.MINUTE));
        return retVal;
    }
    /**
     * Calendar.HOUR runs 0 to 11. Zero is shown as 12, so both midnight and noon read "12" and
     * getAmPm tells them apart.
     */
    public String getCalendarHour(Calendar cal){
        String retVal = "";
        if (cal.get(Calendar.HOUR) == 0){
            retVal = "12";
        }
        else {
            retVal = String.valueOf(cal.get(Calendar.HOUR));
        }
        return retVal;
    }
    /**
     * AM_PM is 0 for AM and 1 for PM, so any value other than 1 gives "AM".
     */
    public String getAmPm(Calendar cal){
        String retVal = "";
        if (cal.get(Calendar.AM_PM) == 1)
            retVal = "PM";
        else
            retVal = "AM";
        return retVal;
    }
    /**
     * Restarts this screen with the current events and first visible day. The optional hour string
     * is parsed with Integer.valueOf in setUpWeekView, so it must be a whole number.
     */
    public void reloadPage(String currentHour){
        this.finish();
        Intent i = new Intent(this, Scheduling_DayView.class);
        // The list goes in as a Serializable extra, so the list and the items in it must be
        // serializable.
        i.putExtra("intentCalendarEvents", (Serializable) calendarEvents);
        i.putExtra("intentCalendarDate", currentDate);
        if (currentHour.trim().length() > 0)
            i.putExtra("intentCalendarHour", currentHour);
        this.startActivity(i);
        this.finish();
    }

    /**
     * Each listener must be set on mWeekView before the goToDate and goToHour calls at the end.
     */
    public void setUpWeekView() {
        MonthLoader.MonthChangeListener monthLoader = new MonthLoader.MonthChangeListener() {
            @Override
            public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
                // WeekView calls this when it needs a month's events.
                timesMonthChangeListenerCalled = timesMonthChangeListenerCalled + 1;

                // WeekView asks once for each month it shows and keeps what it gets, so each call
                // gives the events of that month.
                List<WeekViewEvent> events = getEvents(newYear, newMonth);
                return events;
            }
        };

        // Maps a tapped WeekViewEvent back to its CalendarEvent by comparing String.valueOf of the
        // int id with getEventID. An id like "007" is parsed to 7 by getEvents and never matches
        // "7". If nothing matches, every field stays empty and the dialog opens in add mode with
        // blank times.
        WeekView.EventClickListener mEventClickListener = new WeekView.EventClickListener() {
            @Override
            public void onEventClick(WeekViewEvent event, RectF eventRect) {

                long eventID = event.getId();
                String appCalendarEventID = "";
                String title = "";
                String description = "";
                String startDateTime = "";
                String endDateTime = "";
                String dbEventID = "";
                for (int i = 0; i < calendarEvents.size(); i++) {
                    CalendarEvent calEvent = (CalendarEvent)calendarEvents.get(i);

                    // The first match wins, because the loop breaks after it.
                    if (String.valueOf(eventID).equals(calEvent.getEventID())) {
                        dbEventID = calEvent.getEventID();
                        appCalendarEventID = calEvent.getAppCalendarEventID();
                        title = calEvent.getTitle();
                        description = calEvent.getDescription();
                        startDateTime = calEvent.getStartDateTime();
                        endDateTime = calEvent.getEndDateTime();
                        break;
                    }
                }

                // A null view is passed because no view started this dialog.
                openCreateEventDialog(title, description, startDateTime, endDateTime, null, appCalendarEventID, dbEventID);
            }
        };

        // Asks for confirmation. On Yes, the event is removed from the device calendar when a
        // device id is found, and a server delete is always sent with the WeekView id.
        WeekView.EventLongPressListener mEventLongPressListener = new WeekView.EventLongPressListener() {
            @Override
            public void onEventLongPress(final WeekViewEvent event, RectF eventRect) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Scheduling_DayView.this);
                builder.setMessage("Would you want to delete this calendar event?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String calendarEventID = "";
                                // This loop has no break, so if several entries share the id, the
                                // last one's device id is used.
                                for (int i = 0; i < calendarEvents.size(); i++) {
                                    CalendarEvent calendarEvent = (CalendarEvent)calendarEvents.get(i);
                                    if (String.valueOf(event.getId()).equals(calendarEvent.getEventID())){
                                        calendarEventID = calendarEvent.getAppCalendarEventID();
                                    }
                                }
                                // An event with an empty device id skips the local delete and only
                                // goes to the server.
                                if (calendarEventID.trim().length() > 0){
                                    Utils_Calendar.deleteCalendarEvent(calendarEventID, Scheduling_DayView.this);
                                }

                                // On success the task opens Scheduling_Calendar one second later,
                                // so this screen is not refreshed in place.
                                new DeleteCalendarEventAsyncTask().execute(strUserID, String.valueOf(event.getId()));
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };

        // Keeps currentDate on the first visible day. It holds the Calendar object that WeekView
        // passes in.
        WeekView.ScrollListener mScrollListener = new WeekView.ScrollListener() {
            @Override
            public void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay) {
                currentDate = newFirstVisibleDay;
            }
        };

        // The monthLoader is attached here, and WeekView asks it for events from then on.
        mWeekView = (WeekView) findViewById(R.id.weekView);

        mWeekView.setOnEventClickListener(mEventClickListener);
        mWeekView.setMonthChangeListener(monthLoader);
        mWeekView.setEventLongPressListener(mEventLongPressListener);
        mWeekView.setScrollListener(mScrollListener);

        //Going to the proper date via being passed in
        if (calendarDate != null)
            mWeekView.goToDate(calendarDate);

        // An hour passed by reloadPage wins. Otherwise the view starts scrolled to 9.
        if (getIntent().hasExtra("intentCalendarHour"))
        {
            mWeekView.goToHour(Integer.valueOf(getIntent().getStringExtra("intentCalendarHour")));
        }
        else {
            mWeekView.goToHour(9);
        }
    }

    /**
     * The events in calendarEvents that start in the given month (1-based, as WeekView asks).
     * Start and end millis are turned into Calendars in the device's default time zone.
     */
    private List<WeekViewEvent> getEvents(int newYear, int newMonth) {
        // Each call builds a new list. An event that crosses a month boundary is only returned for
        // the month it starts in.
        List<WeekViewEvent> calEvents = new ArrayList<WeekViewEvent>();

        for (int i = 0; i < calendarEvents.size(); i++) {
            CalendarEvent calEvent = (CalendarEvent)calendarEvents.get(i);

            long startUnix = calEvent.getStartUnixDateTime();
            Date start = new Date(startUnix);
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(start);

            long endUnix = calEvent.getEndUnixDateTime();
            Date end = new Date(endUnix);
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(end);

            // Example: an event starting in December has MONTH 11, so 11 + 1 = 12 matches newMonth
            // 12. Any other year or month skips it.
            if (startTime.get(Calendar.YEAR) != newYear || startTime.get(Calendar.MONTH) + 1 != newMonth)
                continue;

            // getEventID is parsed with Integer.parseInt, so a non-numeric id throws here and
            // stops the loader. That int is what the click and long-press handlers turn back into
            // a string.
            calEvents.add(new WeekViewEvent(Integer.parseInt(calEvent.getEventID()), calEvent.getTitle(), calEvent.getDescription(), startTime, endTime));
        }
        return calEvents;
    }

    /**
     * Opens the add/update dialog only when no such dialog is already open. A non-empty eventID
     * selects update mode. Start and end are parsed up front to seed the pickers, and the positive
     * button is rewired after show so a failed check leaves the dialog open.
     */
    public void openCreateEventDialog(String title, String description, String startInput, String endInput, View view, final String calendarEventID, final String eventID) {
        if (schedulingDialogIsOpen == false) {

            schedulingDialogIsOpen = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_schedule_on_calendar_dialog, null);
            FrameLayout frameLayout = (FrameLayout) dialogView.findViewById(R.id.schedule_on_calendar_frame_layout);

            String message = "Add to Calendar";
            // Update mode depends on the server eventID alone. calendarEventID only decides
            // whether the device calendar is updated too.
            if (eventID.trim().length() > 0) {
                message = "Update Calendar";
            }

            Utils_Calendar.getDefaultCalendarName(this);
            builder.setTitle(message);
            final AutoCompleteTextView calendarTitle = (AutoCompleteTextView)dialogView.findViewById(R.id.calendar_title);
            final AutoCompleteTextView calendarDescription = (AutoCompleteTextView)dialogView.findViewById(R.id.calendar_description);
            final AutoCompleteTextView calendarStartDateTime = (AutoCompleteTextView)dialogView.findViewById(R.id.calendar_start_datetime);
            final AutoCompleteTextView calendarEndDateTime = (AutoCompleteTextView)dialogView.findViewById(R.id.calendar_end_datetime);

            calendarTitle.setText(title);
            calendarDescription.setText(description);
            calendarStartDateTime.setText(startInput);
            calendarEndDateTime.setText(endInput);

            builder.setView(dialogView);

            // With the single "y", a four-digit year is parsed as written. Text that does not
            // match the pattern throws ParseException, which leaves startTime null so the picker
            // starts at the current time.
            DateFormat formatter = new SimpleDateFormat("M/d/y h:mm a");
            Calendar startTime = null;
            String startTimeStr = calendarStartDateTime.getText().toString();
            try {
                startTime = Utils_Calendar.toCalendar(formatter.parse(startTimeStr));
            } catch (ParseException e) {
                Log.d(TAG, "ParseException", e);
                e.printStackTrace();
            }

            Calendar endTime = null;
            String endTimeStr = calendarEndDateTime.getText().toString();
            try {
                endTime = Utils_Calendar.toCalendar(formatter.parse(endTimeStr));
            } catch (ParseException e) {
                Log.d(TAG, "ParseException", e);
                e.printStackTrace();
            }

            // The same Calendar object is kept for every picker opening and is changed by each
            // pick, so reopening the start picker begins at the last value chosen.
            final Calendar finalStartInputTime = startTime;
            calendarStartDateTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openDateTimePicker(Scheduling_DayView.this, (AutoCompleteTextView) v, finalStartInputTime);
                }
            });
            final Calendar finalEndInputTime = endTime;
            calendarEndDateTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openDateTimePicker(Scheduling_DayView.this, (AutoCompleteTextView) v, finalEndInputTime);
                }
            });

            // These placeholder listeners only make the builder create the button. Its real
            // handler is set after show, because a listener given to the builder would dismiss the
            // dialog on every tap.
            if ( eventID.trim().length() > 0){
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {}});
            }
            else {
                builder.setPositiveButton("Add", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {}});
            }

            // Opens the device calendar app at the current moment through a CalendarContract time
            // URI. The inner builder shadows the dialog builder. The button closes the dialog, and
            // its dismiss listener clears the open flag.
            builder.setNeutralButton("View", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {

                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");

                ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                startActivity(intent);

            }});
            // Cancelling also dismisses the dialog, so the flag is cleared here and again by the
            // dismiss listener.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    schedulingDialogIsOpen = false;
                }
            });

            // getButton only returns the buttons after show, so the handler below has to come
            // after this call.
            final AlertDialog dialogPopup = builder.create();
            dialogPopup.show();


            // Runs the checks, then the device write, then the server task. On any failed check
            // only a toast is shown and the dialog stays open with its input.
            Button savePostBtn = dialogPopup.getButton(DialogInterface.BUTTON_POSITIVE);
            savePostBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String actualTitle = calendarTitle.getText().toString();
                    String actualDesc = calendarDescription.getText().toString();

                    String rawStartDate = calendarStartDateTime.getText().toString();
                    String rawEndDate = calendarEndDateTime.getText().toString();

                    // The end time is checked before the start time, so with both blank the user
                    // sees the end-time message.
                    if (rawEndDate.trim().length() == 0){
                        Toast.makeText(Scheduling_DayView.this, "End time is required!", Toast.LENGTH_SHORT).show();
                    }
                    else if (rawStartDate.trim().length() == 0){
                        Toast.makeText(Scheduling_DayView.this, "Start time is required!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Same pattern as the seeding parse and the picker output, so text written
                        // by openDateTimePicker parses back.
                        DateFormat formatter = new SimpleDateFormat("M/d/y h:mm a");
                        try {
                            Date startingDate = formatter.parse(rawStartDate);
                            Calendar beginTime = Utils_Calendar.toCalendar(startingDate);
                            long startMillis = beginTime.getTimeInMillis();

                            Date endingDate = formatter.parse(rawEndDate);
                            Calendar endTime = Utils_Calendar.toCalendar(endingDate);
                            long endMillis = endTime.getTimeInMillis();

                            String defaultCalendarEventID = "";
                            // Thirty minutes is 1,800,000 ms. For example, 9:00 to 9:20 fails,
                            // while 9:00 to 9:30 passes because the sum only equals endMillis.
                            // Every case where the end comes before the start also stops at this
                            // branch.
                            if (startMillis + (30 * 60 * 1000) > endMillis){
                                Toast.makeText(Scheduling_DayView.this, "Duration must be 30 minutes or more!", Toast.LENGTH_SHORT).show();
                            }
                            else if(actualTitle.length() >= 250){
                                Toast.makeText(Scheduling_DayView.this, "Title is too long!", Toast.LENGTH_SHORT).show();
                            }
                            else if(actualDesc.length() >= 8000){
                                Toast.makeText(Scheduling_DayView.this, "Description is too long!", Toast.LENGTH_SHORT).show();
                            }
                            else if (startMillis > endMillis) {
                                Toast.makeText(Scheduling_DayView.this, "Start time must be before end time!", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // The dialog is closed and the flag cleared before the device and
                                // server writes, so a new dialog can open while the task runs.
                                dialogPopup.cancel();
                                schedulingDialogIsOpen = false;
                                long id = 0;
                                // Adding returns the new device id. An update touches the device
                                // calendar only when a device id is known, and otherwise goes only
                                // to the server.
                                if (eventID.trim().length() == 0){
                                    id = Utils_Calendar.addCalendarEvent(startMillis, endMillis, actualTitle, actualDesc, Scheduling_DayView.this);
                                }
                                else if (calendarEventID.trim().length() > 0){
                                    Utils_Calendar.updateCalendarEvent(startMillis, endMillis, actualTitle, actualDesc, calendarEventID, Scheduling_DayView.this);
                                }
                                // For an update, id stays 0, so this becomes "0". The value is
                                // only passed on in the create branch.
                                defaultCalendarEventID = String.valueOf(id);

                                // Only new events offer sharing. Its dialogs later move the user
                                // to Scheduling_Calendar.
                                if (eventID.trim().length() <= 0){
                                    openShareEventDialog(actualTitle, actualDesc, startingDate, endingDate);
                                }

                                if (eventID.trim().length() > 0)//update
                                {
                                    // Parameter order for the update task: user, title,
                                    // description, start, end, eventID. Both times are first
                                    // passed through Utils_Calendar.localToGMT.
                                    new UpdateCalendarEventAsyncTask().execute(strUserID, actualTitle, actualDesc, String.valueOf(Utils_Calendar.localToGMT(startingDate).getTime()), String.valueOf(Utils_Calendar.localToGMT(endingDate).getTime()), eventID);
                                }
                                else//create
                                {
                                    // The create task takes the device id in slot four and the end
                                    // time in slot five. That is a different order from the update
                                    // task, and it matches the indexes read in
                                    // CreateCalendarEventAsyncTask.
                                    new CreateCalendarEventAsyncTask().execute(strUserID, actualTitle, actualDesc, String.valueOf(Utils_Calendar.localToGMT(startingDate).getTime()), defaultCalendarEventID, String.valueOf(Utils_Calendar.localToGMT(endingDate).getTime()));
                                }
                            }
                        } catch (ParseException e) {
                            dialogPopup.cancel();
                            Toast.makeText(Scheduling_DayView.this, "Failed to update calendar", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }
            });
            dialogPopup.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                }
            });
            // Runs for every way the dialog closes, including back, a touch outside, View, and the
            // cancel calls, so the open flag cannot stay set.
            dialogPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    schedulingDialogIsOpen = false;
                }
            });
        }
    }

    /**
     * Asks whether to share by email or text. The message body is built once: a readable time
     * range, the description, a fixed note and a calendar template link whose times are formatted
     * in UTC.
     */
    public void shareEventMethodDialog(final String actualTitle, final String actualDesc, final Date startingDate, final Date endingDate){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share Event");

        final TextView textView = new TextView(this);
        String finalMessage = "Good idea! How would you like to share this: by email or text?";
        textView.setText(finalMessage);
        textView.setPadding(40, 0, 40, 0);
        builder.setView(textView);


        // Readable form such as "Monday, January 5, 2026 9:00 AM", in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a");
        String startDateStr = sdf.format(startingDate.getTime());
        String endDateStr = sdf.format(endingDate.getTime());

        //For Google Calendar Link
        sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Stays empty, so the link's location parameter is always blank.
        String detailsLink = "";
        String startDateGoogle = sdf.format(startingDate.getTime());
        String endDateGoogle = sdf.format(endingDate.getTime());
        String googleLink = "";
        // Title and description are URL-encoded so spaces and '&' do not break the query. Every
        // Java platform supports utf-8, so the catch is not expected to run. If it did, googleLink
        // would stay empty.
        try {
            googleLink = "http://www.google.com/calendar/render?action=TEMPLATE&text=" + URLEncoder.encode(actualTitle, "utf-8") + "&dates=" + startDateGoogle + "/" + endDateGoogle + "&details=" + URLEncoder.encode(actualDesc, "utf-8") + "&location=" + URLEncoder.encode(detailsLink, "utf-8") + "&trp=false&sprop=&sprop=name:";
        } catch (UnsupportedEncodingException e) {e.printStackTrace();}
        String bodyText = startDateStr + " to " + endDateStr + "\n\n" + actualDesc + "\n\nThe primary point of contact is through the Pro-Fix mobile app and ProBids website.\n\nAdd Event To Google Calendar: \n" + googleLink;

        final String finalBodyText = bodyText;
        // Sends plain text through the system chooser. The recipient array holds one empty
        // address, the subject is the title and the body is the shared text.
        builder.setPositiveButton("By Email", new DialogInterface.OnClickListener() { public void onClick(DialogInterface arg0, int arg1)  {

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, actualTitle);
            i.putExtra(android.content.Intent.EXTRA_TEXT, finalBodyText);
            startActivity(Intent.createChooser(i, ""));

        }});
        builder.setNegativeButton("By Text", new DialogInterface.OnClickListener() { public void onClick(DialogInterface arg0, int arg1) {

            // Tries the SMS type intent first, then an smsto: URI with an empty number. Any
            // failure of the fallback is swallowed, so the tap then does nothing.
            if (basicTextMessages){
                try{
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.putExtra("address",  "");
                    sendIntent.putExtra("sms_body", finalBodyText);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(sendIntent);
                } catch (Exception sendIntentE){
                    try {
                        Intent basicIntent = new Intent(Intent.ACTION_SENDTO);
                        basicIntent.setData(Uri.parse("smsto:" + Uri.encode("")));
                        basicIntent.putExtra("sms_body", finalBodyText);
                        startActivity(basicIntent);
                    } catch (Exception basicIntentE){}
                }
            }
            else {
                // The contact picker gets the body as template text and a marker of the screen
                // that sent it.
                Intent i = new Intent(Scheduling_DayView.this, Contact_SelectPhoneContacts.class);
                i.putExtra("goToProgram", "Calendar");
                i.putExtra("passedTemplateText", finalBodyText);
                startActivity(i);
            }
        }});

        String cancelBtnText = "Cancel";
        // Cancel closes the dialog and, one second later, replaces this screen with
        // Scheduling_Calendar. The same delayed hand-off follows No in openShareEventDialog and a
        // successful update or delete.
        builder.setNeutralButton(cancelBtnText, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

            // The Handler is created on the UI thread inside a click callback, so the Runnable
            // also runs there and may start activities.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Scheduling_DayView.this.finish();
                    Intent i = new Intent(Scheduling_DayView.this, Scheduling_Calendar.class);
                    startActivity(i);
                    Scheduling_DayView.this.finish();
                }
            }, 1000L);
        }});
        builder.show();
    }
    /**
     * First step after a new event is saved. Yes opens shareEventMethodDialog and No returns to
     * Scheduling_Calendar after a second. Meanwhile the create task may still be showing pd.
     */
    public void openShareEventDialog(final String actualTitle, final String actualDesc, final Date startingDate, final Date endingDate){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Want to share this?");

        final TextView textView = new TextView(this);
        String finalMessage = "Now would be a good time to share this calendar event if there are relevant people that can't view your calendar.";
        textView.setText(finalMessage);
        textView.setPadding(40, 0, 40, 0);
        builder.setView(textView);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

            shareEventMethodDialog(actualTitle, actualDesc, startingDate, endingDate);
        }});
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Scheduling_DayView.this.finish();
                    Intent i = new Intent(Scheduling_DayView.this, Scheduling_Calendar.class);
                    startActivity(i);
                    Scheduling_DayView.this.finish();
                }
            }, 1000L);
        }});
        builder.show();
    }

    /**
     * Chains a date picker into a 12-hour time picker, both seeded from defaultCal or the current
     * time. The chosen value is written into input as "M/d/y h:mm a", the pattern the save handler
     * parses.
     */
    private void openDateTimePicker(final Context context, final AutoCompleteTextView input, Calendar defaultCal) {
        Calendar selectedCal = Calendar.getInstance();
        if (defaultCal != null)
            selectedCal = defaultCal;

        // A passed-in calendar receives the picked date and time itself
        final Calendar calendar = (defaultCal != null) ? defaultCal : Calendar.getInstance();
        final Calendar selectedCal2 = selectedCal;
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The date is stored before the time picker opens. Cancelling the time picker
                // therefore leaves the new date in the shared Calendar, but the text field
                // unchanged.
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog timePicker = new TimePickerDialog(context,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);

                                SimpleDateFormat sdf = new SimpleDateFormat("M/d/y h:mm a");
                                String date = sdf.format(calendar.getTime());

                                input.setText(date);
                            }
                        }, selectedCal2.get(Calendar.HOUR_OF_DAY), selectedCal2.get(Calendar.MINUTE), false);
                timePicker.show();
            }
        }, selectedCal.get(Calendar.YEAR), selectedCal.get(Calendar.MONTH), selectedCal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * When this is the only activity in its task, the Dashboard is started first, so going back
     * does not leave the app.
     */
    public void backButton(View view)
    {
        if(isTaskRoot()){
            Intent i = new Intent(Scheduling_DayView.this, Dashboard.class);
            startActivity(i);

            this.finish();
        }
        else {
            this.finish();
        }

    }

    /**
     * Like the other bottom-menu targets, it starts the screen and finishes this one, so it does
     * not stay on the back stack.
     */
    public void GoToDashboard(View view) {
        Intent i = new Intent(Scheduling_DayView.this, Dashboard.class);
        startActivity(i);
        this.finish();
    }
    /**
     * A user with both roles, or a customer only, goes to Post_AddNew. A vendor only goes to
     * Bid_ViewMyBids. With neither role nothing happens and this screen stays.
     */
    public void GoToNewPost(View view) {
        SharedPreferences myUserData = this.getSharedPreferences("AppData", MODE_PRIVATE);
        String isCustomer = myUserData.getString("IsCustomer", DEFAULT);
        String isVendor = myUserData.getString("IsVendor", DEFAULT);

        if (isCustomer.equals("YES") && isVendor.equals("YES")){
            Intent i = new Intent(Scheduling_DayView.this, Post_AddNew.class);
            startActivity(i);
            this.finish();
        }
        else if (isCustomer.equals("YES")){
            Intent i = new Intent(Scheduling_DayView.this, Post_AddNew.class);
            startActivity(i);
            this.finish();
        }
        else if (isVendor.equals("YES")){
            Intent i = new Intent(Scheduling_DayView.this, Bid_ViewMyBids.class);
            startActivity(i);
            this.finish();
        }
    }
    /**
     * Both roles and vendor-only users get a bid search: the map screen when DefaultSearchScreen
     * is "MAP", the list screen otherwise, with "LIST" as the default if the key is missing. A
     * customer-only user goes to Post_ViewAllPosts, and with neither role nothing happens.
     */
    public void GoToPlaceBid(View view) {
        SharedPreferences myUserData = this.getSharedPreferences("AppData", MODE_PRIVATE);
        String isCustomer = myUserData.getString("IsCustomer", DEFAULT);
        String isVendor = myUserData.getString("IsVendor", DEFAULT);

        if (isCustomer.equals("YES") && isVendor.equals("YES")){
            String defaultSearchScreen = myUserData.getString("DefaultSearchScreen", "LIST");

            if (defaultSearchScreen.equals("MAP")){
                Intent i = new Intent(Scheduling_DayView.this, Bid_SearchBidsLiveMap.class);
                startActivity(i);
            }
            else{
                Intent i = new Intent(Scheduling_DayView.this, Bid_SearchBids.class);
                startActivity(i);
            }
            this.finish();
        }
        else if (isCustomer.equals("YES")){
            Intent i = new Intent(Scheduling_DayView.this, Post_ViewAllPosts.class);
            startActivity(i);
            this.finish();
        }
        else if (isVendor.equals("YES")){
            String defaultSearchScreen = myUserData.getString("DefaultSearchScreen", "LIST");

            if (defaultSearchScreen.equals("MAP")){
                Intent i = new Intent(Scheduling_DayView.this, Bid_SearchBidsLiveMap.class);
                startActivity(i);
            }
            else{
                Intent i = new Intent(Scheduling_DayView.this, Bid_SearchBids.class);
                startActivity(i);
            }
            this.finish();
        }
    }
    /**
     * Opens the messaging dashboard and closes this screen.
     */
    public void GoToMessaging(View view) {
        Intent i = new Intent(Scheduling_DayView.this, Message_Dashboard.class);
        startActivity(i);
        this.finish();
    }
    /**
     * Opens the settings menu and closes this screen.
     */
    public void GoToSettings(View view) {
        Intent i = new Intent(Scheduling_DayView.this, Settings_Menu.class);
        startActivity(i);
        this.finish();
    }

    //Start Create Calendar Event AsyncTask
    class CreateCalendarEventAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Starts at 1 and is set to 0 by any exception in doInBackground. onPostExecute uses it to
         * choose between reading the reply and showing the no-internet message.
         */
        int flag = 1;
        /**
         * Built in onPreExecute from two string resources, on the UI thread, before the request
         * runs.
         */
        String Calendar_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Calendar_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_CREATE_CALENDAR_EVENT_URL);
            // Replaces the activity's shared pd. It cannot be cancelled, so it stays up until
            // onPostExecute or onStop dismisses it.
            pd = new ProgressDialog(Scheduling_DayView.this);
            pd.setMessage("Creating Calendar Event... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected String doInBackground(String... stringParams) {
                // Each of the six parameters is passed through cleanString before use. The indexes
                // follow the order used by the create call in the save handler.
                Utils_DbValidation utils = new Utils_DbValidation();

                String userID = utils.cleanString(stringParams[0], true);
                String title = utils.cleanString(stringParams[1], true);
                String description = utils.cleanString(stringParams[2], true);
                String startMillis = utils.cleanString(stringParams[3], true);
                String calendarEventID = utils.cleanString(stringParams[4], true);
                String endMillis = utils.cleanString(stringParams[5], true);

                try {
                    URL url = new URL(Calendar_URL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // setRequestProperty replaces an existing value, so the second call wins and
                    // the header sent is plain application/json.
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.connect();

                    // Fields are joined with '|' in the order title, description, start, device
                    // id, an empty slot, end, with a trailing '|'. The user id is passed to
                    // Rijndael.encryptUser separately.
                    String encryptStr = Rijndael.encryptUser(title + "|" + description + "|" + startMillis + "|" + calendarEventID + "||" + endMillis + "|", userID, Scheduling_DayView.this);

                    JSONObject jsonParam = new JSONObject();
                    // The request body is a single JSON field holding the string from encryptUser.
                    jsonParam.put("userDataEncrypted", encryptStr);

                    DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                    // writeBytes sends only the low eight bits of each char in the JSON text.
                    os.writeBytes(jsonParam.toString());
                    os.flush();
                    os.close();

                    // Only HTTP_OK reads a body. Any other status leaves sb empty.
                    int HttpResult = urlConnection.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                        try {
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        } finally {
                            br.close();
                            // The connection is disconnected only on this path, after the body has
                            // been read.
                            urlConnection.disconnect();
                        }
                    } else {
                        Log.d(TAG, urlConnection.getResponseMessage());
                    }
                    // Removes six characters from the front and three from the end before
                    // cleaning. With an empty or too-short body, deleteCharAt throws
                    // StringIndexOutOfBoundsException, the last catch sets flag to 0, and the user
                    // sees the no-internet message.
                    sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0);
                    sb.deleteCharAt(sb.length()-1); sb.deleteCharAt(sb.length()-1); sb.deleteCharAt(sb.length()-1);

                    // The trimmed text must be a JSON object, because onPostExecute parses it with
                    // new JSONObject.
                    String returnStr = Utils_Main.sbToCleanString(sb);

                    return returnStr;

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
                }
            return null;
        }
        /**
         * Runs on the UI thread. A reply without "status" gives "", which counts as a failure.
         * Unlike the update and delete tasks, success only shows a toast, because the share
         * dialogs handle leaving the screen.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (flag == 1) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String strStatus = jObject.has("status") ? jObject.getString("status") : "";

                    if (strStatus.equals("success")) {
                        Toast.makeText(Scheduling_DayView.this, "Updated calendar", Toast.LENGTH_SHORT).show();
                        if (pd != null) pd.dismiss();
                    }
                    else {
                        if (pd != null) pd.dismiss();
                        Toast.makeText(Scheduling_DayView.this, "Could not create calendar event", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);
                    if (pd != null) pd.dismiss();
                    Toast.makeText(Scheduling_DayView.this, "Could not create calendar event", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);
                    if (pd != null) pd.dismiss();
                    Toast.makeText(Scheduling_DayView.this, "Could not create calendar event", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
            //Else there was an internet connection error
            else if(flag == 0) {
                // Reached for every exception in doInBackground, including a non-OK status, so the
                // no-internet message covers server errors too.
                if (pd != null) pd.dismiss();
                Toast.makeText(Scheduling_DayView.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }//End Create Calendar Event AsyncTask
    //Start Update Calendar Event AsyncTask
    class UpdateCalendarEventAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Same contract as in the create task: 1 until an exception in doInBackground sets it to
         * 0.
         */
        int flag = 1;
        String Update_Calendar_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the update endpoint resource, joined to the same site URL.
            Update_Calendar_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_UPDATE_CALENDAR_EVENT_URL);
            // Overwrites the shared pd that any earlier task left in the field.
            pd = new ProgressDialog(Scheduling_DayView.this);
            pd.setMessage("Updating Calendar Event... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected String doInBackground(String... stringParams) {
            // Parameter order here is user, title, description, start, end, eventID, matching the
            // update call in the save handler.
            Utils_DbValidation utils = new Utils_DbValidation();

            String userID = utils.cleanString(stringParams[0], true);
            String title = utils.cleanString(stringParams[1], true);
            String description = utils.cleanString(stringParams[2], true);
            String startMillis = utils.cleanString(stringParams[3], true);
            String endMillis = utils.cleanString(stringParams[4], true);
            String eventID = utils.cleanString(stringParams[5], true);

            try {
                URL url = new URL(Update_Calendar_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // As in the create task, the second call replaces this value.
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                // Five fields joined with '|' and no trailing separator: title, description,
                // start, end, then the server eventID.
                String encryptStr = Rijndael.encryptUser(title + "|" + description + "|" + startMillis + "|" + endMillis + "|" + eventID, userID, Scheduling_DayView.this);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", encryptStr);

                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();

                // A non-OK status leaves sb empty, and the trimming below then throws into the
                // generic catch.
                int HttpResult = urlConnection.getResponseCode();
                StringBuilder sb = new StringBuilder();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    try {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } finally {
                        br.close();
                        urlConnection.disconnect();
                    }
                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }
                // The same trim as the create task: six characters from the front, three from the
                // end.
                sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length()-1); sb.deleteCharAt(sb.length()-1); sb.deleteCharAt(sb.length()-1);

                String returnStr = Utils_Main.sbToCleanString(sb);

                return returnStr;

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
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A result is parsed only when no exception set the flag. A JSON error or a missing
            // "success" status shows the update failure toast and keeps the user on this screen.
            if (flag == 1) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String strStatus = jObject.has("status") ? jObject.getString("status") : "";

                    if (strStatus.equals("success")) {
                        Toast.makeText(Scheduling_DayView.this, "Updated calendar", Toast.LENGTH_SHORT).show();
                        if (pd != null) pd.dismiss();


                        // After the toast and dismiss, the screen waits one second and then
                        // replaces itself with Scheduling_Calendar, so the calendar can reload the
                        // changed event.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Scheduling_DayView.this.finish();
                                Intent i = new Intent(Scheduling_DayView.this, Scheduling_Calendar.class);
                                startActivity(i);
                                Scheduling_DayView.this.finish();
                            }
                        }, 1000L);
                    }
                    else {
                        if (pd != null) pd.dismiss();
                        Toast.makeText(Scheduling_DayView.this, "Could not update calendar event", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);
                    if (pd != null) pd.dismiss();
                    Toast.makeText(Scheduling_DayView.this, "Could not update calendar event", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);
                    if (pd != null) pd.dismiss();
                    Toast.makeText(Scheduling_DayView.this, "Could not update calendar event", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
            //Else there was an internet connection error
            else if(flag == 0) {
                // Any failure in doInBackground, whether the network or a bad reply, ends here.
                if (pd != null) pd.dismiss();
                Toast.makeText(Scheduling_DayView.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }//End Update Calendar Event AsyncTask

    /**
     * Deletes one event on the server, using the WeekView id passed from the long-press handler.
     * On success it returns to Scheduling_Calendar, just as the update task does.
     */
    class DeleteCalendarEventAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Set to 0 by any exception in doInBackground, which sends onPostExecute to the
         * no-internet message.
         */
        int flag = 1;
        String Delete_Calendar_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the delete endpoint resource, joined to the same site URL as the other tasks.
            Delete_Calendar_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_DELETE_CALENDAR_EVENT_URL);
            // The device-calendar delete, when there was one, already ran before this spinner
            // appears.
            pd = new ProgressDialog(Scheduling_DayView.this);
            pd.setMessage("Deleting Calendar Event... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected String doInBackground(String... stringParams) {
            // Only two parameters: the user id and the event id.
            Utils_DbValidation utils = new Utils_DbValidation();

            String userID = utils.cleanString(stringParams[0], true);
            String eventID = utils.cleanString(stringParams[1], true);

            try {
                URL url = new URL(Delete_Calendar_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                // The payload is just the event id, with no separators.
                String encryptStr = Rijndael.encryptUser(eventID, userID, Scheduling_DayView.this);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userDataEncrypted", encryptStr);

                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();

                // As in the other tasks, only HTTP_OK fills sb.
                int HttpResult = urlConnection.getResponseCode();
                StringBuilder sb = new StringBuilder();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    try {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } finally {
                        br.close();
                        urlConnection.disconnect();
                    }
                } else {
                    Log.d(TAG, urlConnection.getResponseMessage());
                }
                // The same six-front and three-back trim. An empty body throws and ends up as flag
                // 0.
                sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0); sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length()-1); sb.deleteCharAt(sb.length()-1); sb.deleteCharAt(sb.length()-1);

                String returnStr = Utils_Main.sbToCleanString(sb);

                return returnStr;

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
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // If the server delete fails, any device-calendar delete that already ran is not
            // undone.
            if (flag == 1) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String strStatus = jObject.has("status") ? jObject.getString("status") : "";

                    if (strStatus.equals("success")) {
                        Toast.makeText(Scheduling_DayView.this, "Event deleted", Toast.LENGTH_SHORT).show();
                        if (pd != null) pd.dismiss();


                        // The one-second delay lets the "Event deleted" toast show before this
                        // screen is replaced by Scheduling_Calendar.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Scheduling_DayView.this.finish();
                                Intent i = new Intent(Scheduling_DayView.this, Scheduling_Calendar.class);
                                startActivity(i);
                                Scheduling_DayView.this.finish();
                            }
                        }, 1000L);
                    }
                    else {
                        if (pd != null) pd.dismiss();
                        Toast.makeText(Scheduling_DayView.this, "Could not delete calendar event", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "CATCH 1", e);
                    if (pd != null) pd.dismiss();
                    Toast.makeText(Scheduling_DayView.this, "Could not delete calendar event", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "CATCH 2", e);
                    if (pd != null) pd.dismiss();
                    Toast.makeText(Scheduling_DayView.this, "Could not delete calendar event", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
            //Else there was an internet connection error
            else if(flag == 0) {
                // Shows the no-internet message for every failure in doInBackground, and dismisses
                // pd if onStop has not already cleared it.
                if (pd != null) pd.dismiss();
                Toast.makeText(Scheduling_DayView.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

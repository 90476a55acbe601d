package com.example.tthomas.profix;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// The purpose of this class is to handle calendar events, dates, and times
// Helper methods handle date conversions, and the calendar event methods
// add, update and delete events in the default calendar
public class Utils_Calendar {

	/**
	 * Wraps the instant in a Calendar using the device's default time zone and locale.
	 */
	public static Calendar toCalendar(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Formats the instant as UTC wall-clock text, then parses that text back in the device zone.
	 * The result is shifted by the local offset, and milliseconds are dropped. Example at UTC+2:
	 * 12:00:00.500 local (10:00 UTC) comes back as 10:00:00 local.
	 */
	public static Date localToGMT(Date date) {
  		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
  		Date gmt = new Date(sdf.format(date));
  		return gmt; 
	}

	/**
	 * Moves the instant forward by the device zone's offset, so the UTC wall-clock reading of the
	 * result equals the local reading of the input. It is a different instant, not a reformatting.
	 */
	public static Date gmtToLocalDate(Date date) {

		// The epoch seconds value is the same in all timezones
		// By adding / subtracting the time zone offset you get the correct local time
		Calendar cal = Calendar.getInstance(); // creates calendar
			// Looking up the zone by its own ID gives back the device default zone.
			String timeZoneId = cal.getTimeZone().getID();
			// create a TimeZone object for your resident TimeZone Id
			TimeZone tzResident = TimeZone.getTimeZone(timeZoneId);

			long lTimeEpoch = date.getTime();
			// getOffset(long) includes daylight saving for that instant. At UTC+1 in summer time
			// it adds 7,200,000 ms.
			long lTimeResident = lTimeEpoch + tzResident.getOffset(lTimeEpoch);

			date = new Date( lTimeResident);

			return date;
	}

	/**
	 * eventId must parse as a long, or NumberFormatException is thrown. Returns the number of rows
	 * deleted, which is 0 when no event has that ID.
	 */
	public static int deleteCalendarEvent(String eventId, Context mainContext) {
		ContentResolver cr = mainContext.getContentResolver();
		Uri deleteUri = null;
        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId));
        return cr.delete(deleteUri, null, null);
	}

	// This method takes a date and sets the time to the last second of the day
	public static Date atEndOfDay(Date date) {
		// Works in the device zone, so the result is the last millisecond, 23:59:59.999, of that
		// local day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	// This method takes a date and sets the time back to the first second of the day
	public static Date atStartOfDay(Date date){
		// Works in the device zone, so the result is 00:00:00.000 of that local day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

    /**
     * Overwrites start, end, title, description and time zone. It also moves the event to whatever
     * calendar getDefaultCalendarId picks now. Returns the number of rows changed.
     */
    public static int updateCalendarEvent(long dtStart, long dtEnd, String title, String location, String eventId, Context mainContext) {
		long cal_id = getDefaultCalendarId(mainContext);
		ContentResolver cr = mainContext.getContentResolver();
		Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId));
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.DTSTART, dtStart);
		values.put(CalendarContract.Events.DTEND, dtEnd);
		values.put(CalendarContract.Events.TITLE, title);
		// The location text goes into the event's description column, not its location column.
		values.put(CalendarContract.Events.DESCRIPTION, location);
		values.put(CalendarContract.Events.CALENDAR_ID, cal_id);
		// DTSTART and DTEND are epoch milliseconds; the zone only tells the calendar how to
		// display them.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		return cr.update(updateUri, values, null, null);
	}

	public static long addCalendarEvent(long dtStart, long dtEnd, String title, String location, Context mainContext) {

        long cal_id = getDefaultCalendarId(mainContext);
        long newEventId = 0;

		    ContentResolver cr = mainContext.getContentResolver();
		    ContentValues values = new ContentValues();

        // Input the various components into the content values object
        values.put(CalendarContract.Events.DTSTART, dtStart);
		    values.put(CalendarContract.Events.DTEND, dtEnd);
		    values.put(CalendarContract.Events.TITLE, title);
		    values.put(CalendarContract.Events.DESCRIPTION, location);
		    values.put(CalendarContract.Events.CALENDAR_ID, cal_id);
		    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        // Without WRITE_CALENDAR nothing is inserted and 0 is returned, so callers must treat 0 as
        // "no event created".
        if (ActivityCompat.checkSelfPermission(mainContext,
            Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

            return 0L;
        }
        else {
             // The provider returns a content URI whose last path segment is the new event's row
             // ID.
             Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
             // get the event ID that is the last element in the Uri - last long value
             newEventId = Long.parseLong(uri.getLastPathSegment());
             Log.d("Utils_Calendar", "Created event: " + newEventId);
             return newEventId;
        }
    }


    // Get the Android system default calendar ID
    public static long getDefaultCalendarId(Context mainContext){
    	  long CalID = 0;
    	  String projection[] = {"_id", "calendar_displayName"};

    	  // Send the query to the content provider to return the calendar's list
    	  Uri calendars = Uri.parse("content://com.android.calendar/calendars");
    	  ContentResolver contentResolver = mainContext.getContentResolver();
    	  // Same query as getDefaultCalendarName, so the ID and name refer to the same row as long
    	  // as both stay in step.
    	  Cursor managedCursor = contentResolver.query(calendars, projection, null, null, CalendarContract.Calendars.IS_PRIMARY + " DESC");

        if (managedCursor.moveToFirst() == false) {
          managedCursor.close();
          Log.d("Utils_Calendar", "Return default CalID: 3");
          return 3L;
        }
        else {
          String calName;
          String calID;
          int cont = 0;

       	  // Obtain the column identifiers needed to move through the cursor data
           int nameCol = managedCursor.getColumnIndex(projection[1]);
           int idCol = managedCursor.getColumnIndex(projection[0]);

        	 // Iterate through the managed cursor
       	  do {
       		    // Retrieve data row by row to determine the default calendar and it's ID
         	    calName = managedCursor.getString(nameCol);
         	    calID = managedCursor.getString(idCol);

              Log.d("Utils_Calendar","calName: " + calName);
              Log.d("Utils_Calendar","calID: " + calID);
              Log.d("Utils_Calendar", "cont: " + cont);

         	    // cont only numbers the rows for the log output.
         	    cont++;
         	}
         	while (managedCursor.moveToNext());

         	 // The primary calendar is sorted first, so its row is the default
         	 managedCursor.moveToFirst();
         	 calID = managedCursor.getString(idCol);

         	 // close the managedCursor cursor
       	  managedCursor.close();
       	  Log.d("Utils_Calendar", "Return CalID: " + calID);

       	  // calID must parse as a long.
       	  CalID = Long.parseLong(calID);
       	  return CalID;
        } // END else cursor processing
    }

    /**
     * Returns the display name of the primary (first sorted) calendar row, or "" when the
     * provider has none.
     */
    public static String getDefaultCalendarName(Context mainContext){

    	  // Define local variables
        String calName = "";
        String projection[] = {"_id", "calendar_displayName"};

        // Send the query to the content provider to return the calendar's list
        Uri calendars = Uri.parse("content://com.android.calendar/calendars");
        ContentResolver contentResolver = mainContext.getContentResolver();
        Cursor managedCursor = contentResolver.query(calendars, projection, null, null, CalendarContract.Calendars.IS_PRIMARY + " DESC");

        if (managedCursor.moveToFirst() == false) {
          // move on unless the cursor moves to the first
          managedCursor.close();
          Log.d("Utils_Calendar", "Return default calName: " + "(empty string)");
          return "";
        }
        else {
           String calID;
           int cont = 0;

       	   // Obtain the column identifiers needed to move through the cursor data
           int nameCol = managedCursor.getColumnIndex(projection[1]);
           int idCol = managedCursor.getColumnIndex(projection[0]);

        	 // Iterate through the managed cursor
       	   do {
       		     // Retrieve data row by row to determine the default calendar and it's ID
         	     calName = managedCursor.getString(nameCol);
         	     calID = managedCursor.getString(idCol);

               Log.d("Utils_Calendar","calName: " + calName);
               Log.d("Utils_Calendar","calID: " + calID);
               Log.d("Utils_Calendar", "cont: " + cont);

         	     cont++;
         	 }
         	 while (managedCursor.moveToNext());

         	 // The primary calendar is sorted first, so its row is the default
         	 managedCursor.moveToFirst();
         	 calName = managedCursor.getString(nameCol);

         	 // close the managedCursor cursor
       	   managedCursor.close();

           Log.d("Utils_Calendar","Return calName: " + calName);

       	   return calName;

        } // END else cursor processing
    }

}

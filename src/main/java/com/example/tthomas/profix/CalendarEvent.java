package com.example.tthomas.profix;

import java.io.Serializable;

/**
 * One calendar event, Serializable so it can travel in an Intent extra or Bundle. Start and end
 * are kept both as strings and as long Unix values, and nothing here keeps the two forms in step.
 */
public class CalendarEvent implements Serializable {
    private String eventID;
    private String title;
    private String description;
    private String appCalendarEventID;
    private String startDateTime;
    private String endDateTime;
    private String postID;
    private long startUnixDateTime;
    private long endUnixDateTime;

    /**
     * Default Constructor
     */
    public CalendarEvent() {
    }

    /**
     * Stores every argument as given, with no checks. A null, or an end before the start, is kept
     * unchanged.
     */
    public CalendarEvent(String eventID, String title, String description, String appCalendarEventID, String startDateTime, String endDateTime, String postID, long startUnixDateTime, long endUnixDateTime) {
        this.eventID = eventID;
        this.title = title;
        this.description = description;
        this.appCalendarEventID = appCalendarEventID;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.postID = postID;
        this.startUnixDateTime = startUnixDateTime;
        this.endUnixDateTime = endUnixDateTime;
    }

    /**
     * Event ID setter
     * @param eventID
     */
    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    /**
     * Event ID getter
     * @return eventID
     */
    public String getEventID() {
        return eventID;
    }

    /**
     * Title setter
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Title getter
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Description setter
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Description getter
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * AppCalendarEventID setter
     * @param appCalendarEventID
     */
    public void setAppCalendarEventID(String appCalendarEventID) {
        this.appCalendarEventID = appCalendarEventID;
    }

    /**
     * AppCalendarEventID getter
     * @return appCalendarEventID
     */
    public String getAppCalendarEventID() {
        return appCalendarEventID;
    }

    /**
     * StartDateTime setter
     * @param startDateTime
     */
    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    /**
     * StartDateTime getter
     * @return startDateTime
     */
    public String getStartDateTime() {
        return startDateTime;
    }

    /**
     * EndDateTime setter
     * @param endDateTime
     */
    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    /**
     * EndDateTime getter
     * @return endDateTime
     */
    public String getEndDateTime() {
        return endDateTime;
    }

    /**
     * PostID setter
     * @param postID
     */
    public void setPostID(String postID) {
        this.postID = postID;
    }

    /**
     * PostID getter
     * @return postID
     */
    public String getPostID() {
        return postID;
    }

    /**
     * StartUnixDateTime setter
     * @param startUnixDateTime
     */
    public void setStartUnixDateTime(long startUnixDateTime) {
        this.startUnixDateTime = startUnixDateTime;
    }

    /**
     * StartUnixDateTime getter
     * @return startUnixDateTime
     */
    public long getStartUnixDateTime() {
        return startUnixDateTime;
    }

    /**
     * EndUnixDateTime setter
     * @param endUnixDateTime
     */
    public void setEndUnixDateTime(long endUnixDateTime) {
        this.endUnixDateTime = endUnixDateTime;
    }

    /**
     * EndUnixDateTime getter
     * @return endUnixDateTime
     */
    public long getEndUnixDateTime() {
        return endUnixDateTime;
    }
}

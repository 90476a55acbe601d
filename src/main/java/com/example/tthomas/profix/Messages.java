/*
 * Holds one chat message. It has a public no-argument constructor and getter/setter pairs so
 * Firebase's database mapper can fill it from a snapshot, and an eleven-argument constructor for
 * messages built in code. Stored fields have setters; currentUserID, fromName and profilePic come
 * in only through the constructor, and messageID and the poster flag are set afterwards.
 */
package com.example.tthomas.profix;

/**
 * One chat message. Firebase fills it from ChatMessages/<uid>/<post>/<other uid>/<key> (message,
 * seen, type, canCreateEventInCalendar, eventStartTime, eventEndTime, time, from, createdBy,
 * updatedBy); the server chat builds it with the constructor. The message ID, the poster flag,
 * the current user, the sender's name and picture are set by the app, not stored.
 */
public class Messages
{
    private String message;
    /**
     * "text" or "image" (then message is the picture link).
     */
    private String type;
    /**
     * Milliseconds from Firebase, seconds from the server.
     */
    private long time;
    /**
     * False unless the stored message or the constructor says otherwise.
     */
    private boolean seen;
    private boolean canCreateEventInCalendar;
    private long eventStartTime;
    private long eventEndTime;
    private String from;
    private String createdBy;
    private String updatedBy;

    /**
     * Default to "" so a Firebase-filled message, which never gets these through the constructor,
     * returns text rather than null; the constructor can still store null for currentUserID and
     * fromName.
     */
    private String currentUserID = "";
    private String fromName = "";
    private String profilePic = "";
    private String messageID = "";
    /**
     * Boxed, but the initial value and the setter keep it non-null.
     */
    private Boolean isCurrentUserPoster = false;

    /**
     * Firebase's mapper needs this no-argument constructor to create the object before it calls
     * the setters.
     */
    public Messages() {}

    public Messages(String message, String type, long time, boolean seen, Boolean canCreateEventInCalendar,
                    long eventStartTime, long eventEndTime, String from, String currentUserID, String fromName,
                    String profilePic)
    {
        this.message = message;
        this.type = type;
        this.time = time;
        this.seen = seen;
        // A null Boolean counts as false, so a message without the flag never offers a calendar
        // event.
        this.canCreateEventInCalendar = canCreateEventInCalendar != null && canCreateEventInCalendar;
        this.eventStartTime = eventStartTime;
        this.eventEndTime = eventEndTime;
        this.from = from;
        this.currentUserID = currentUserID;
        this.fromName = fromName;
        // A missing picture becomes "", so getProfilePic never returns null.
        this.profilePic = profilePic != null ? profilePic : "";
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    /**
     * The getter name gives the mapped key "canCreateEventInCalendar", matching the stored field;
     * renaming it changes the key Firebase reads and writes.
     */
    public boolean getCanCreateEventInCalendar() {
        return canCreateEventInCalendar;
    }

    public void setCanCreateEventInCalendar(boolean canCreateEventInCalendar) {
        this.canCreateEventInCalendar = canCreateEventInCalendar;
    }

    public long getEventStartTime() {
        return eventStartTime;
    }

    public void setEventStartTime(long eventStartTime) {
        this.eventStartTime = eventStartTime;
    }

    public long getEventEndTime() {
        return eventEndTime;
    }

    public void setEventEndTime(long eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getCurrentUserID() {
        return currentUserID;
    }

    public String getFromName() {
        return fromName;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public Boolean getIsCurrentUserPoster() {
        return isCurrentUserPoster;
    }

    public void setIsCurrentUserPoster(Boolean isCurrentUserPoster) {
        // Null is stored as false, so getIsCurrentUserPoster can be unboxed without a null check.
        this.isCurrentUserPoster = isCurrentUserPoster != null && isCurrentUserPoster;
    }
}

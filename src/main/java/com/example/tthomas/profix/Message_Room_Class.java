/*
 * Holds the display data for one chat room: a customer name, a post ID and title, a profile
 * picture string, an unread count, a time value, and the oppGUID and otherUserID values. It has no
 * logic beyond its getter and setter pairs. The public no-argument constructor and those pairs let
 * bean-style mappers, such as Firebase's DataSnapshot.getValue(Class), create and fill it field by
 * field, while the eight-argument constructor sets every field at once.
 */
package com.example.tthomas.profix;

public class Message_Room_Class
{
    private String custName;
    private String oppGUID;
    private String postID;
    private int unreadCount;
    private String title;
    private String profilePicture;
    private long time;
    private String otherUserID;

    public Message_Room_Class() {}

    /**
     * Arguments map one-to-one onto the fields in declaration order; nothing is checked, so null
     * strings are stored as given.
     */
    public Message_Room_Class(String custName, String oppGUID, String postID, int unreadCount, String title, String profilePicture, long time, String otherUserID)
    {
        this.custName = custName;
        this.oppGUID = oppGUID;
        this.postID = postID;
        this.unreadCount = unreadCount;

        this.title = title;
        this.profilePicture = profilePicture;
        this.time = time;
        this.otherUserID = otherUserID;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getOppGUID() {
        return oppGUID;
    }

    public void setOppGUID(String oppGUID) {
        this.oppGUID = oppGUID;
    }

    public String getPostID() {
        return postID;
    }

    public void setPostID(String postID) {
        this.postID = postID;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getOtherUserID() {
        return otherUserID;
    }

    public void setOtherUserID(String otherUserID) {
        this.otherUserID = otherUserID;
    }
}

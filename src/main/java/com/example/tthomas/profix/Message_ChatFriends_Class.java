package com.example.tthomas.profix;

/**
 * A friend request under Friend_Req/<uid>/<other uid>, read by Firebase: the date it was sent.
 */
public class Message_ChatFriends_Class
{
    private String date;

    public Message_ChatFriends_Class() {}

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}

/*
 * Plain data holder that Firebase fills through the no-argument constructor and the setters, one
 * instance per conversation node; field names must match the node's child keys for values to be
 * mapped.
 */
package com.example.tthomas.profix;

/**
 * One conversation under ChatsByPost/<uid>/<post>/<other uid>, read by Firebase.
 */
public class Message_ChatConv_Class
{
    private boolean seen;
    private long timestamp;
    private String createdBy;
    private String updatedBy;

    /**
     * Firebase needs this empty constructor to create the object before calling the setters.
     */
    public Message_ChatConv_Class() {}

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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
}

/*
 * Holds one payment history entry for PaymentHistory_Adapter: three text fields, a Date, and a
 * Boolean telling whether the user receives the money.
 */
package com.example.tthomas.profix;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PaymentHistory_Class {
    private String reason, title, paidOrNet;
    private Date time;
    private Boolean receivingMoney;

    /**
     * Leaves every field null until the setters are called.
     */
    public PaymentHistory_Class() {}

    public PaymentHistory_Class(String reason, String title, String paidOrNet, Date time, Boolean receivingMoney) {
        this.reason = reason;
        this.title = title;
        this.paidOrNet = paidOrNet;
        this.time = time;
        this.receivingMoney = receivingMoney;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPaidOrNet() {
        return paidOrNet;
    }

    public void setPaidOrNet(String paidOrNet) {
        this.paidOrNet = paidOrNet;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Builds a new SimpleDateFormat with the default locale on each call. The pattern M/d/y gives
     * month and day without leading zeros and, because a single y is not the two-letter form, the
     * full year. time must be set first, or formatting fails.
     */
    public String getTimeString() {
        SimpleDateFormat formatter = new SimpleDateFormat("M/d/y");
        return formatter.format(this.getTime());

    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Boolean getReceivingMoney() {
        return receivingMoney;
    }

    public void setReceivingMoney(Boolean receivingMoney) {
        this.receivingMoney = receivingMoney;
    }
}

/*
 * Holds one vendor row for Admin_MatchMaker_Adapter: company name, bid count, primary trade
 * category text and its integer code, sign-up date and vendor ID, each with a getter and setter.
 * getSignedUpAtString turns the stored date into display text, so signedUpAt must be set before a
 * row is bound.
 */
package com.example.tthomas.profix;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Admin_MatchMakerVendor_Class {
    private String companyName;
    private int numberOfBids;
    private String primaryTradeCat;
    private int primaryIndustryCode;
    private Date signedUpAt;
    private String vendorID;

    /**
     * Leaves both strings and the date null and both ints zero; set at least signedUpAt before
     * getSignedUpAtString is called.
     */
    public Admin_MatchMakerVendor_Class() {
    }

    /**
     * The VendorID parameter is stored in the vendorID field.
     */
    public Admin_MatchMakerVendor_Class(String companyName, int numberOfBids, String primaryTradeCat, int primaryIndustryCode, Date signedUpAt, String VendorID) {
        this.companyName = companyName;
        this.numberOfBids = numberOfBids;
        this.primaryTradeCat = primaryTradeCat;
        this.primaryIndustryCode = primaryIndustryCode;
        this.signedUpAt = signedUpAt;
        this.vendorID = VendorID;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getNumberOfBids() {
        return numberOfBids;
    }

    public void setNumberOfBids(int numberOfBids) {
        this.numberOfBids = numberOfBids;
    }

    public String getPrimaryTradeCat() {
        return primaryTradeCat;
    }

    public void setPrimaryTradeCat(String primaryTradeCat) {
        this.primaryTradeCat = primaryTradeCat;
    }

    public int getPrimaryIndustryCode() {
        return primaryIndustryCode;
    }

    public void setPrimaryIndustryCode(int primaryIndustryCode) {
        this.primaryIndustryCode = primaryIndustryCode;
    }

    public Date getSignedUpAt() {
        return signedUpAt;
    }

    public String getSignedUpAtString(){
        // M and d print without leading zeros, and a single y prints the full year, so the fifth
        // of March shows as 3/5/ followed by the whole year; the default locale and time zone
        // apply.
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/y");
        return sdf.format(getSignedUpAt());
    }

    public void setSignedUpAt(Date signedUpAt) {
        this.signedUpAt = signedUpAt;
    }

    public String getVendorID() {
        return vendorID;
    }

    public void setVendorID(String VendorID) {
        this.vendorID = VendorID;
    }


}

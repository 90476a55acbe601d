/*
 * Holds the data for one vendor search result, which Vendor_Search_Adapter reads to fill a row and
 * build its call, text and detail actions. The three constructors take growing numbers of
 * arguments. Fields that a shorter constructor does not set stay null, so with the 8-argument form
 * basicCompanyName and postTitle are null until their setters run. The no-argument constructor
 * leaves every field at its default (null, 0.0f or false) for setters to fill.
 */
package com.example.tthomas.profix;

public class VendorsModel {

    private String emailAddress, phoneNumber, companyName, motto, companyUserID, postLink, basicCompanyName, postTitle;
    /**
     * Passed straight to RatingBar.setRating, so its scale is the one the row's rating bar uses.
     */
    private float rating;
    /**
     * Stored as a primitive, so any Boolean passed in is unboxed. A null argument to a constructor
     * or to setIsAd throws NullPointerException.
     */
    private boolean is_ad;

    public VendorsModel(){

    }

    /**
     * Leaves basicCompanyName and postTitle null.
     */
    public VendorsModel(String emailAddress, String phoneNumber, String companyName, String motto, float rating, String companyUserID, Boolean is_ad, String postLink) {
        this.emailAddress = emailAddress;
        this.phoneNumber = phoneNumber;
        this.companyName = companyName;
        this.motto = motto;
        this.rating = rating;
        this.companyUserID = companyUserID;
        this.is_ad = is_ad;
        this.postLink = postLink;
    }

    /**
     * Leaves postTitle null.
     */
    public VendorsModel(String emailAddress, String phoneNumber, String companyName, String motto, float rating, String companyUserID, Boolean is_ad, String postLink, String basicCompanyName) {
        this.emailAddress = emailAddress;
        this.phoneNumber = phoneNumber;
        this.companyName = companyName;
        this.motto = motto;
        this.rating = rating;
        this.companyUserID = companyUserID;
        this.is_ad = is_ad;
        this.postLink = postLink;
        this.basicCompanyName = basicCompanyName;
    }

    public VendorsModel(String emailAddress, String phoneNumber, String companyName, String motto, float rating, String companyUserID, Boolean is_ad, String postLink, String basicCompanyName, String postTitle) {
        this.emailAddress = emailAddress;
        this.phoneNumber = phoneNumber;
        this.companyName = companyName;
        this.motto = motto;
        this.rating = rating;
        this.companyUserID = companyUserID;
        this.is_ad = is_ad;
        this.postLink = postLink;
        this.basicCompanyName = basicCompanyName;
        this.postTitle = postTitle;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getCompanyUserID() {
        return companyUserID;
    }

    public void setCompanyUserID(String companyUserID) {
        this.companyUserID = companyUserID;
    }

    /**
     * Boxes the primitive field back to Boolean, so this never returns null.
     */
    public Boolean getIsAd() { return is_ad; }

    public void setIsAd(Boolean is_ad) { this.is_ad = is_ad; }

    public String getPostLink() {
        return postLink;
    }

    public void setPostLink(String postLink) {
        this.postLink = postLink;
    }

    public String getBasicCompanyName() {
        return basicCompanyName;
    }

    public void setBasicCompanyName(String basicCompanyName) {
        this.basicCompanyName = basicCompanyName;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }
}

/*
 * Holds one feed post: its ID, review and profile data, photos, location, trade category, title,
 * bid count, estimate and completion date. It is a mutable holder with getters and setters and no
 * logic of its own. The feed adapter reads the title, bid count and before-photo through getters,
 * and reads postID directly as a package-private field. Every String field starts as "" and the
 * numeric fields start at zero, so an object built with the no-argument constructor returns empty
 * values rather than null. The one exception is postCompletionDate, which stays null until it is
 * set.
 */
package com.example.tthomas.profix;

import java.util.Date;

public class Company_DisplayAdvanced_Feed_Class {

    /**
     * postID has no getter, no setter and no constructor parameter. Classes in this package set
     * and read it directly, as the feed adapter does when binding a row.
     */
    String postID = "";
    String posterReviewText = "";
    /**
     * posterReview is a boxed Float, so setters and the constructor can store null over the 0F
     * default.
     */
    Float posterReview = 0F;
    String posterProfilePic = "";
    /**
     * An empty string means there is no photo: the adapter then shows a fixed drawable. Any other
     * value is handed to Picasso as the image to load and to the full-screen viewer.
     */
    String postBeforePhoto = "";
    String postAfterPhoto = "";
    String postCity = "";
    String postState = "";
    String postTradeCategory = "";
    String postTitle = "";
    /**
     * The adapter shows numOfBids followed by " Bids".
     */
    int numOfBids = 0;
    Float estimate = 0F;
    /**
     * postCompletionDate is the only field without a default, so it is null after the no-argument
     * constructor.
     */
    Date postCompletionDate;


    /**
     * Leaves every field at its declared default.
     */
    public Company_DisplayAdvanced_Feed_Class() { }

    /**
     * Copies each argument into its field, but postID is not among the arguments and so stays "".
     * A null argument replaces the field's empty default with null.
     */
    public Company_DisplayAdvanced_Feed_Class(String posterReviewText, Float posterReview, String posterProfilePic,
        String postBeforePhoto, String postAfterPhoto, String postCity, String postState,
        String postTradeCategory, String postTitle, int numOfBids, Float estimate, Date postCompletionDate) {

        this.posterReviewText = posterReviewText;
        this.posterReview = posterReview;
        this.posterProfilePic = posterProfilePic;
        this.postBeforePhoto = postBeforePhoto;
        this.postAfterPhoto = postAfterPhoto;
        this.postCity = postCity;
        this.postState = postState;
        this.postTradeCategory = postTradeCategory;
        this.postTitle = postTitle;
        this.numOfBids = numOfBids;
        this.estimate = estimate;
        this.postCompletionDate = postCompletionDate;
    }

    public String getPosterReviewText() { return posterReviewText; }

    public void setPosterReviewText(String posterReviewText) { this.posterReviewText = posterReviewText; }

    public Float getPosterReview() {
        return posterReview;
    }

    public void setPosterReview(Float posterReview) {
        this.posterReview = posterReview;
    }

    public String getPosterProfilePic() {
        return posterProfilePic;
    }

    public void setPosterProfilePic(String posterProfilePic) {
        this.posterProfilePic = posterProfilePic;
    }

    public String getPostBeforePhoto() {
        return postBeforePhoto;
    }

    public void setPostBeforePhoto(String postBeforePhoto) {
        this.postBeforePhoto = postBeforePhoto;
    }

    public String getPostAfterPhoto() {
        return postAfterPhoto;
    }

    public void setPostAfterPhoto(String postAfterPhoto) {
        this.postAfterPhoto = postAfterPhoto;
    }

    public String getPostCity() { return postCity; }

    public void setPostCity(String postCity) { this.postCity = postCity; }

    public String getPostState() {
        return postState;
    }

    public void setPostState(String postState) {
        this.postState = postState;
    }

    public String getPostTradeCategory() {
        return postTradeCategory;
    }

    public void setPostTradeCategory(String postTradeCategory) {
        this.postTradeCategory = postTradeCategory;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public int getNumOfBids() {
        return numOfBids;
    }

    public void setNumOfBids(int numOfBids) {
        this.numOfBids = numOfBids;
    }

    public Float getEstimate() {
        return estimate;
    }

    public void setEstimate(Float estimate) {
        this.estimate = estimate;
    }

    public Date getPostCompletionDate() {
        return postCompletionDate;
    }

    public void setPostCompletionDate(Date postCompletionDate) {
        this.postCompletionDate = postCompletionDate;
    }
}

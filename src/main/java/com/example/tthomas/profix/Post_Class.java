package com.example.tthomas.profix;

/**
 * One row of the post and bid lists. A post row has a title, a date text, a picture link, the
 * post ID and the location; a bid row (Bid_Description_Adapter) also has the bid and the bidder.
 */
public class Post_Class
{
    private String name;
    /**
     * The date text shown under the title.
     */
    private String dateText;
    private String thumbnailUrl;
    private String postID;
    private String location;
    private boolean hasLicense;

    private String bidID = "";
    private String bidderID = "";
    private String bidderFirebaseID = "";
    private String companyName = "";
    private String posterID = "";
    /**
     * The bid amount, as a number in text.
     */
    private String bidAmount = "0";
    private float rating;

    public Post_Class(String name, String dateText, String thumbnailUrl, String postID, String location, boolean hasLicense)
    {
        this.name = name;
        this.dateText = dateText;
        this.thumbnailUrl = thumbnailUrl != null ? thumbnailUrl : "";
        this.postID = postID;
        this.location = location;
        this.hasLicense = hasLicense;
    }

    /**
     * A bid on a post: name is the bidder's name, bidAmount the amount.
     */
    public Post_Class(String name, String bidAmount, String postID, boolean hasLicense, String bidID, String bidderID,
                      String bidderFirebaseID, String companyName, String posterID, float rating)
    {
        this(name, "", "", postID, "", hasLicense);
        this.bidAmount = bidAmount;
        this.bidID = bidID;
        this.bidderID = bidderID;
        this.bidderFirebaseID = bidderFirebaseID;
        this.companyName = companyName;
        this.posterID = posterID;
        this.rating = rating;
    }

    public String getName() {
        return name;
    }

    public String getDateText() {
        return dateText;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPostID() {
        return postID;
    }

    public String getLocation() {
        return location;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getBidID() {
        return bidID;
    }

    public String getBidderID() {
        return bidderID;
    }

    public String getBidderFirebaseID() {
        return bidderFirebaseID;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getPosterID() {
        return posterID;
    }

    public String getBidAmount() {
        return bidAmount;
    }

    public float getRating() {
        return rating;
    }
}

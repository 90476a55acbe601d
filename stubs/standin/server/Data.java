/*
 * Part of the app's server stand-in (see AppServer): everything the server stores, in memory.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {

    public static class User {
        public final String id;
        public String username, password, email, firstName = "", lastName = "", phone = "", phone2 = "";
        public String address1 = "", address2 = "", city = "", state = "", zip = "", lat = "0", lon = "0";
        public String company = "", firebaseId = "", deviceToken = "", random = "", picture = "";
        public boolean customer = true, vendor, admin, fullUser, emailNotifications, smsNotifications, shareInfo;
        public boolean phoneVerified;
        /** What this customer shares with a vendor (UPDATE_CUSTOMER_SHARING): vendor id to the flags name, address, phone ("111"). */
        public final Map<String, String> sharing = new LinkedHashMap<>();
        /** When the account was made (ms), and the admin who marked this vendor as contacted, if any. */
        public long created = System.currentTimeMillis();
        public String contactedBy = "";
        /** Credits left; the subscription: "" or how it was bought ("ANDROID"...), and when it ends (ms). */
        public int credits;
        public String subscriptionOrigin = "";
        public long subscriptionEnds;
        public String resetCode, payoutCode;
        public long resetCodeTime, lastCodeGuess;
        /** Trade rows: category name and license. */
        public final List<String[]> trades = new ArrayList<>();
        /** Insurance rows: provider, plan, group name, group number. */
        public final List<String[]> insurance = new ArrayList<>();
        /** Qualification rows: type, issuer, description, limit, expiration date. */
        public final List<String[]> qualifications = new ArrayList<>();
        /** Reviews of this user: reviewer id, stars (0 to 5), text, date. */
        public final List<String[]> reviews = new ArrayList<>();

        User(String id) {
            this.id = id;
        }

        /** The average review, 0 to 10 (the app shows half of it as stars). */
        public double rating() {
            double sum = 0;
            for (String[] review : reviews) sum += Double.parseDouble(review[1]);
            return reviews.isEmpty() ? 0 : 2 * sum / reviews.size();
        }

        /** The per-user key of the cipher scheme. */
        public String key() {
            return random + deviceToken;
        }
    }

    public static class Post {
        public final String id;
        public String posterId, title = "", description = "", categoryId = "", address = "", city = "", state = "", zip = "";
        public String lat = "0", lon = "0", guid = "";
        public long time = System.currentTimeMillis();
        public boolean deleted, external;
        /** An external post: the page it comes from and its poster's contact (HTML). */
        public String url = "", contact = "";
        /** Names of the post's pictures among the served files. */
        public final List<String> images = new ArrayList<>();

        Post(String id) {
            this.id = id;
        }
    }

    public static class Bid {
        public final String id;
        public String postId, bidderId, amount = "", message = "";
        public long time = System.currentTimeMillis();
        /** "pending", "accepted" or "rejected" (the poster's decision). */
        public String state = "pending";

        Bid(String id) {
            this.id = id;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Post> posts = new LinkedHashMap<>();
    public final Map<String, Bid> bids = new LinkedHashMap<>();
    /** The trade categories the server offers: id to name. */
    public final Map<String, String> categories = new LinkedHashMap<>();
    /** Files the server serves at /files/<name> (profile pictures...). */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Mails the server sent (to, subject, body), newest last. */
    public final List<String[]> mails = new ArrayList<>();
    /** Server-mode chat threads (see Messaging), by their GUID. */
    final Map<String, Messaging.Thread> chats = new LinkedHashMap<>();
    /** What the settings endpoints store (NAICS codes, saved cards, payments). */
    public final Settings.State settings = new Settings.State();
    /** The users' calendar events (see Scheduling). */
    final List<Scheduling.Event> events = new ArrayList<>();

    Data() {
        String[] names = {"Carpentry", "Cleaning", "Electrical", "Flooring", "Handyman", "HVAC", "Landscaping",
                "Masonry", "Painting", "Plumbing", "Roofing", "Other"};
        for (int i = 0; i < names.length; i++) categories.put(String.valueOf(i + 1), names[i]);
    }

    public User newUser() {
        User user = new User(String.valueOf(1000 + users.size()));
        users.put(user.id, user);
        return user;
    }

    public Post newPost(String posterId) {
        Post post = new Post(String.valueOf(5000 + posts.size()));
        post.posterId = posterId;
        post.guid = java.util.UUID.randomUUID().toString();
        posts.put(post.id, post);
        return post;
    }

    public Bid newBid(String postId, String bidderId) {
        Bid bid = new Bid(String.valueOf(9000 + bids.size()));
        bid.postId = postId;
        bid.bidderId = bidderId;
        bids.put(bid.id, bid);
        return bid;
    }

    /** The user whose username or e-mail address is the given login (case-insensitive), or null. */
    public User byLogin(String login) {
        for (User user : users.values()) {
            if (login.equalsIgnoreCase(user.username) || login.equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    /** The user with that Firebase id, or null. */
    public User byFirebaseId(String firebaseId) {
        for (User user : users.values()) {
            if (!firebaseId.isEmpty() && firebaseId.equals(user.firebaseId)) return user;
        }
        return null;
    }

    public String categoryId(String name) {
        for (Map.Entry<String, String> entry : categories.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) return entry.getKey();
        }
        return null;
    }
}

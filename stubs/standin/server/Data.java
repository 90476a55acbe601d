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
        public String resetCode, payoutCode;
        public long resetCodeTime, lastCodeGuess;
        /** Trade rows: category name and license. */
        public final List<String[]> trades = new ArrayList<>();
        /** Insurance rows: provider, plan, group name, group number. */
        public final List<String[]> insurance = new ArrayList<>();
        /** Qualification rows: type, issuer, description, limit, expiration date. */
        public final List<String[]> qualifications = new ArrayList<>();

        User(String id) {
            this.id = id;
        }

        /** The per-user key of the cipher scheme. */
        public String key() {
            return random + deviceToken;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** The trade categories the server offers: id to name. */
    public final Map<String, String> categories = new LinkedHashMap<>();
    /** Files the server serves at /files/<name> (profile pictures...). */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Mails the server sent (to, subject, body), newest last. */
    public final List<String[]> mails = new ArrayList<>();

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

    /** The user whose username or e-mail address is the given login (case-insensitive), or null. */
    public User byLogin(String login) {
        for (User user : users.values()) {
            if (login.equalsIgnoreCase(user.username) || login.equalsIgnoreCase(user.email)) return user;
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

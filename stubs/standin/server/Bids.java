/*
 * Part of the app's server stand-in (see AppServer): the bid endpoints (finding posts to bid on, a post as a bidder
 * sees it, placing a bid, the bidder's bids by state, an external post's contact, the full-user check).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static standin.server.AppServer.json;

class Bids {

    /** How far from the searched point a post is found, in miles. */
    static final double RADIUS_MILES = 50;

    private static final String STATES = "AL Alabama,AK Alaska,AZ Arizona,AR Arkansas,CA California,CO Colorado,"
            + "CT Connecticut,DE Delaware,DC District of Columbia,FL Florida,GA Georgia,HI Hawaii,ID Idaho,IL Illinois,"
            + "IN Indiana,IA Iowa,KS Kansas,KY Kentucky,LA Louisiana,ME Maine,MD Maryland,MA Massachusetts,MI Michigan,"
            + "MN Minnesota,MS Mississippi,MO Missouri,MT Montana,NE Nebraska,NV Nevada,NH New Hampshire,NJ New Jersey,"
            + "NM New Mexico,NY New York,NC North Carolina,ND North Dakota,OH Ohio,OK Oklahoma,OR Oregon,PA Pennsylvania,"
            + "RI Rhode Island,SC South Carolina,SD South Dakota,TN Tennessee,TX Texas,UT Utah,VT Vermont,VA Virginia,"
            + "WA Washington,WV West Virginia,WI Wisconsin,WY Wyoming";

    static void register(AppServer server) {
        Data data = server.data;

        server.api("check_if_fulluser", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "invalid");
            return json("status", "success", "fullUser", String.valueOf(user.fullUser));
        });

        // "place|state|zip|lat|lon|search text|limit|0|0[|trade category]": place is a city or a state's name; a point
        // finds the posts within RADIUS_MILES (those without coordinates by the ZIP sent with it), nearest first
        server.api("bid_search", request -> {
            String place = request.field(0).trim(), state = request.field(1).trim(), zip = request.field(2).trim();
            double[] point = point(request.field(3), request.field(4));
            String trade = request.field(9).trim();
            int limit = request.field(6).matches("\\d+") ? Integer.parseInt(request.field(6)) : 50;
            List<Data.Post> found = new ArrayList<>();
            for (Data.Post post : data.posts.values()) {
                if (post.deleted || (!trade.isEmpty() && !trade.equals(post.categoryId))) continue;
                if (!place.isEmpty() && !place.equalsIgnoreCase(post.city) && !sameState(place, post.state)) continue;
                if (!state.isEmpty() && !sameState(state, post.state)) continue;
                double[] at = point(post.lat, post.lon);
                if (point != null && at != null ? miles(point, at) > RADIUS_MILES : !zip.isEmpty() && !zip.equals(post.zip)) continue;
                if (matches(post, request.field(5))) found.add(post);
            }
            if (point != null) {
                found.sort(Comparator.comparingDouble(post -> {
                    double[] at = point(post.lat, post.lon);
                    return at == null ? RADIUS_MILES : miles(point, at);
                }));
            } else {
                found.sort(Comparator.comparingLong(post -> -post.time));
            }
            JsonArray reply = new JsonArray();
            for (Data.Post post : found.subList(0, Math.min(limit, found.size()))) {
                JsonObject row = new JsonObject();
                row.addProperty("postid", post.id);
                row.addProperty("title", post.title);
                row.addProperty("open_date", date(post.time));
                row.addProperty("city", post.city);
                row.addProperty("state", post.state);
                row.addProperty("zip", post.zip);
                row.addProperty("address", post.address);
                row.addProperty("lat", post.lat);
                row.addProperty("lon", post.lon);
                row.addProperty("image", image(server, post));
                row.addProperty("external", String.valueOf(post.external));
                reply.add(row);
            }
            return reply.toString();
        });

        // "postID[|userID an admin acts for]": the post as that bidder sees it, with the bid already placed on it
        server.api("bid_description", request -> {
            Data.Post post = data.posts.get(request.field(0).trim());
            Data.User bidder = actingUser(data, request, 1);
            if (post == null || post.deleted) return json("status", "failure", "reason", "nopost");
            Data.User poster = data.users.get(post.posterId);
            Data.Bid bid = bidOn(data, post.id, bidder.id);
            JsonObject reply = new JsonObject();
            for (String[] pair : new String[][]{{"status", "success"}, {"postID", post.id}, {"title", post.title},
                    {"description", post.description}, {"address", post.address}, {"city", post.city},
                    {"state", post.state}, {"zip", post.zip}, {"date", date(post.time)},
                    {"category", data.categories.getOrDefault(post.categoryId, "")},
                    {"external", String.valueOf(post.external)}, {"url", post.url}, {"posterID", post.posterId},
                    {"posterFirebaseID", poster == null ? "" : poster.firebaseId},
                    {"posterName", poster == null ? "" : (poster.firstName + " " + poster.lastName).trim()},
                    {"bidAmount", bid == null ? "" : bid.amount}, {"bidStatus", bid == null ? "" : state(data, bid)}}) {
                reply.addProperty(pair[0], pair[1]);
            }
            return reply.toString();
        });

        // "postID|amount|message[|userID an admin acts for]": one bid per bidder and post
        server.api("bid_place", request -> {
            Data.Post post = data.posts.get(request.field(0).trim());
            Data.User bidder = actingUser(data, request, 3);
            String amount = request.field(1).trim();
            if (post == null || post.deleted) return json("status", "failure", "reason", "nopost");
            if (post.posterId.equals(bidder.id)) return json("status", "failure", "reason", "ownpost");
            if (!amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
                return json("status", "failure", "reason", "amount");
            }
            if (bidOn(data, post.id, bidder.id) != null) return json("status", "failure", "reason", "alreadybid");
            Data.Bid bid = data.newBid(post.id, bidder.id);
            bid.amount = amount;
            bid.message = request.field(2).trim();
            return json("status", "success", "bidID", bid.id);
        });

        // "|2" approved, "|1" pending, "|0" rejected: the sender's bids in that state, newest first
        server.api("bids_getmybids", request -> {
            String wanted = request.field(1).equals("2") ? "approved" : request.field(1).equals("1") ? "pending" : "rejected";
            List<Data.Bid> mine = new ArrayList<>();
            for (Data.Bid bid : data.bids.values()) {
                if (bid.bidderId.equals(request.sender.id) && state(data, bid).equals(wanted)) mine.add(0, bid);
            }
            JsonArray reply = new JsonArray();
            for (Data.Bid bid : mine) {
                Data.Post post = data.posts.get(bid.postId);
                JsonObject row = new JsonObject();
                row.addProperty("bidID", bid.id);
                row.addProperty("oppID", post.id);
                row.addProperty("oppTitle", post.title);
                row.addProperty("date", date(bid.time));
                row.addProperty("image", image(server, post));
                row.addProperty("city", post.city);
                row.addProperty("state", post.state);
                row.addProperty("oppPopAddress", post.address.isEmpty() ? (post.city + ", " + post.state + " " + post.zip).trim() : post.address);
                reply.add(row);
            }
            return reply.toString();
        });

        // an external post's contact (HTML) and address
        server.api("get_contact", request -> {
            Data.Post post = data.posts.get(request.plain.trim());
            if (post == null || !post.external || post.contact.isEmpty()) return json("status", "failure");
            return json("status", "success", "contact", post.contact, "address", post.address);
        });
    }

    /** A bid's state as its bidder sees it: the poster's decision, and a bid left pending loses once another wins. */
    static String state(Data data, Data.Bid bid) {
        if ("accepted".equals(bid.state)) return "approved";
        if ("rejected".equals(bid.state) || data.posts.get(bid.postId).deleted) return "rejected";
        for (Data.Bid other : data.bids.values()) {
            if (other.postId.equals(bid.postId) && "accepted".equals(other.state)) return "rejected";
        }
        return "pending";
    }

    /** The sender, or the user an admin sender names in the given field. */
    private static Data.User actingUser(Data data, AppServer.Request request, int field) {
        String forUser = request.field(field).trim();
        return request.sender.admin && data.users.containsKey(forUser) ? data.users.get(forUser) : request.sender;
    }

    private static Data.Bid bidOn(Data data, String postId, String bidderId) {
        for (Data.Bid bid : data.bids.values()) {
            if (bid.postId.equals(postId) && bid.bidderId.equals(bidderId)) return bid;
        }
        return null;
    }

    /** True when every word of the search text is in the post's title, description or place. */
    private static boolean matches(Data.Post post, String search) {
        String text = (post.title + " " + post.description + " " + post.address + " " + post.city + " " + post.state
                + " " + stateName(post.state) + " " + post.zip).toLowerCase(Locale.US);
        for (String word : search.toLowerCase(Locale.US).replace(",", " ").trim().split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    private static boolean sameState(String a, String b) {
        return stateName(a).equalsIgnoreCase(stateName(b));
    }

    /** A state's full name for its postal abbreviation; anything else as it is. */
    private static String stateName(String state) {
        for (String entry : STATES.split(",")) {
            if (entry.substring(0, 2).equalsIgnoreCase(state.trim())) return entry.substring(3);
        }
        return state.trim();
    }

    /** A point from two decimal texts, or null when they aren't numbers or are both 0. */
    private static double[] point(String lat, String lon) {
        try {
            double[] point = {Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim())};
            return point[0] == 0 && point[1] == 0 ? null : point;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The great-circle distance in miles. */
    static double miles(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    private static String image(AppServer server, Data.Post post) {
        return post.images.isEmpty() ? "" : "http://localhost:" + server.port() + "/files/" + post.images.get(0);
    }
}

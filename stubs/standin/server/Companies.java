/*
 * Part of the app's server stand-in (see AppServer): the company endpoints (a user's public profile, its jobs, the admin
 * match-maker list and its "contacted" mark, fixers of a trade near a post).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static standin.server.AppServer.json;

class Companies {

    /** How far from the place a fixer may be to be listed (miles). */
    static final double NEAR_MILES = 50;

    static void register(AppServer server) {
        Data data = server.data;

        server.api("get_user_id_from_firebase", request -> {
            Data.User user = data.byFirebaseId(request.plain.trim());
            return user == null ? json("status", "invalid") : json("status", "success", "userID", user.id);
        });

        // the reply is encrypted with the app key
        server.api("other_profile_load", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return AppServer.encrypt(json("status", "invalid"), AppServer.APP_KEY);
            return AppServer.encrypt(profile(data, user).toString(), AppServer.APP_KEY);
        });

        server.api("get_company_details", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return AppServer.encrypt(json("status", "invalid"), AppServer.APP_KEY);
            JsonObject reply = profile(data, user);
            if (!user.picture.isEmpty()) reply.addProperty("profilePicLink", "http://localhost:" + server.port() + "/" + user.picture);
            JsonArray qualifications = new JsonArray();
            for (String[] row : user.qualifications) {
                JsonObject q = new JsonObject();
                q.addProperty("type", row[0]);
                q.addProperty("issuer", row[1]);
                q.addProperty("description", row[2]);
                q.addProperty("limit", row[3]);
                q.addProperty("expirationDate", row[4]);
                qualifications.add(q);
            }
            reply.add("qualifications", qualifications);
            JsonArray tradeCats = new JsonArray();
            for (String[] row : user.trades) {
                JsonObject t = new JsonObject();
                t.addProperty("license", row[1]);
                t.addProperty("category", row[0]);
                String id = data.categoryId(row[0]);
                if (id != null) t.addProperty("categoryId", Integer.parseInt(id));
                tradeCats.add(t);
            }
            reply.add("tradeCats", tradeCats);
            // the chat rooms this user has as the fixer of a post: one per accepted bid
            JsonArray rooms = new JsonArray();
            for (Data.Bid bid : data.bids.values()) {
                Data.Post post = data.posts.get(bid.postId);
                if (!bid.bidderId.equals(user.id) || !"accepted".equals(bid.state) || post == null) continue;
                JsonObject room = new JsonObject();
                room.addProperty("fixerID", user.id);
                room.addProperty("oppGUID", post.guid);
                room.addProperty("postID", post.id);
                rooms.add(room);
            }
            reply.add("rooms", rooms);
            return AppServer.encrypt(reply.toString(), AppServer.APP_KEY);
        });

        // the company's jobs: the posts whose accepted bid is the company's, with the poster's review of the company
        server.api("get_company_feed", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "invalid");
            JsonArray results = new JsonArray();
            for (Data.Bid bid : data.bids.values()) {
                Data.Post post = data.posts.get(bid.postId);
                if (!bid.bidderId.equals(user.id) || !"accepted".equals(bid.state) || post == null || post.deleted) continue;
                JsonObject job = new JsonObject();
                job.addProperty("postID", post.id);
                job.addProperty("title", post.title);
                job.addProperty("city", post.city);
                job.addProperty("state", post.state);
                job.addProperty("category", data.categories.getOrDefault(post.categoryId, ""));
                job.addProperty("photo", post.images.isEmpty() ? "" : Posts.imageUrl(server, post, post.images.get(0)));
                int bids = 0;
                for (Data.Bid other : data.bids.values()) if (other.postId.equals(post.id)) bids++;
                job.addProperty("numOfBids", bids);
                job.addProperty("estimate", number(bid.amount));
                String[] review = {"", "0", ""};
                for (String[] row : user.reviews) if (row[0].equals(post.posterId)) review = row;
                job.addProperty("posterReview", Double.parseDouble(review[1]));
                job.addProperty("posterReviewText", review[2]);
                results.add(job);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("results", results);
            return reply.toString();
        });

        // admins only: the vendors nobody has marked as contacted yet, newest first, "limit|offset"
        server.api("get_matchmaker_vendors", request -> {
            if (request.sender == null || !request.sender.admin) return json("status", "failure", "reason", "noaccess");
            int limit = Integer.parseInt(request.field(0).trim()), offset = Integer.parseInt(request.field(1).trim());
            List<Data.User> vendors = new ArrayList<>();
            for (Data.User user : data.users.values()) {
                if (user.vendor && user.contactedBy.isEmpty()) vendors.add(0, user);
            }
            JsonArray list = new JsonArray();
            for (Data.User user : vendors.subList(Math.min(offset, vendors.size()), Math.min(offset + limit, vendors.size()))) {
                JsonObject vendor = new JsonObject();
                vendor.addProperty("vendorID", user.id);
                vendor.addProperty("city", user.city);
                vendor.addProperty("state", user.state);
                String trade = user.trades.isEmpty() ? "" : user.trades.get(0)[0];
                String tradeId = data.categoryId(trade);
                vendor.addProperty("primaryIndustry", tradeId == null ? 0 : Integer.parseInt(tradeId));
                vendor.addProperty("tradeCategoryDesc", trade);
                vendor.addProperty("dateEntered", String.valueOf(user.created / 1000));
                int bids = 0;
                for (Data.Bid bid : data.bids.values()) if (bid.bidderId.equals(user.id)) bids++;
                vendor.addProperty("numberOfBids", bids);
                vendor.addProperty("companyName", user.company);
                list.add(vendor);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("vendors", list);
            return reply.toString();
        });

        // "adminID|vendorID": the admin has contacted the vendor
        server.api("mark_as_contacted", request -> {
            Data.User admin = data.users.get(request.field(0).trim()), vendor = data.users.get(request.field(1).trim());
            if (admin == null || vendor == null) return json("status", "invalid");
            if (!admin.admin) return json("status", "failure", "reason", "noaccess");
            vendor.contactedBy = admin.id;
            return json("status", "success");
        });

        // "categoryID|postID|lat|lon": the vendors of that trade near the post's place (without a post: near lat/lon)
        server.api("get_vendors", request -> {
            String category = data.categories.get(request.field(0).trim());
            Data.Post post = data.posts.get(request.field(1).trim());
            double lat = post != null ? number(post.lat) : number(request.field(2));
            double lon = post != null ? number(post.lon) : number(request.field(3));
            if (post == null && lat == 0 && lon == 0 && request.sender != null) {
                // no post and no place given: near the user's own address
                lat = number(request.sender.lat);
                lon = number(request.sender.lon);
            }
            List<Object[]> found = new ArrayList<>();
            for (Data.User user : data.users.values()) {
                if (!user.vendor || category == null) continue;
                boolean inTrade = false;
                for (String[] trade : user.trades) inTrade |= trade[0].equalsIgnoreCase(category);
                double miles = Bids.miles(new double[]{lat, lon}, new double[]{number(user.lat), number(user.lon)});
                if (inTrade && miles <= NEAR_MILES) found.add(new Object[]{miles, user});
            }
            found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
            if (found.isEmpty()) return json("status", "success");
            JsonArray list = new JsonArray();
            for (Object[] entry : found) {
                Data.User user = (Data.User) entry[1];
                JsonObject vendor = new JsonObject();
                vendor.addProperty("userID", user.id);
                vendor.addProperty("motto", "");
                vendor.addProperty("company", user.company);
                vendor.addProperty("rating", user.rating() / 2);
                vendor.addProperty("phone", user.phone);
                vendor.addProperty("is_ad", false);
                vendor.addProperty("email", user.email);
                vendor.addProperty("addressCity", user.city);
                vendor.addProperty("addressState", user.state);
                vendor.addProperty("addressZip", user.zip);
                vendor.addProperty("distance", (Double) entry[0]);
                list.add(vendor);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("list", list);
            return reply.toString();
        });
    }

    /** A user's profile as OTHER_PROFILE_LOAD and GET_COMPANY_DETAILS give it, with the reviews of the user. */
    static JsonObject profile(Data data, Data.User user) {
        JsonObject reply = Accounts.profile(user);
        int accepted = 0;
        for (Data.Bid bid : data.bids.values()) if (bid.bidderId.equals(user.id) && "accepted".equals(bid.state)) accepted++;
        reply.addProperty("numOfAcceptedBids", String.valueOf(accepted));
        reply.addProperty("review_count", String.valueOf(user.reviews.size()));
        JsonArray reviews = new JsonArray();
        for (String[] review : user.reviews) {
            JsonObject r = new JsonObject();
            r.addProperty("rating", 2 * Double.parseDouble(review[1]));
            r.addProperty("description", review[2]);
            reviews.add(r);
        }
        reply.add("reviews_as_vendor", reviews);
        return reply;
    }

    static double number(String text) {
        return text == null || text.trim().isEmpty() ? 0 : Double.parseDouble(text.trim());
    }
}

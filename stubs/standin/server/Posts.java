/*
 * Part of the app's server stand-in (see AppServer): the post endpoints (a customer's posts: add, list, show, edit,
 * delete, photos; accepting and rejecting the bids on them; what the poster shares with the accepted fixer).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import static standin.server.AppServer.json;

class Posts {

    static void register(AppServer server) {
        Data data = server.data;

        // title|description|category id|address|city|state|zip|photo (Base64 JPEG)|photo...
        server.api("post_add", request -> {
            if (request.field(0).trim().isEmpty() || !data.categories.containsKey(request.field(2))) {
                return json("status", "invalid");
            }
            Data.Post post = data.newPost(request.sender.id);
            post.title = request.field(0).trim();
            post.description = request.field(1).trim();
            post.categoryId = request.field(2);
            post.address = request.field(3).trim();
            post.city = request.field(4).trim();
            post.state = request.field(5).trim();
            post.zip = request.field(6).trim();
            // no map here: the post is placed where its poster lives
            post.lat = request.sender.lat;
            post.lon = request.sender.lon;
            for (int i = 7; i < request.fields.length; i++) {
                if (request.field(i).trim().isEmpty()) continue;
                String name = "post" + post.id + "-" + (post.images.size() + 1) + ".jpg";
                data.files.put(name, Base64.getMimeDecoder().decode(request.field(i)));
                post.images.add(name);
            }
            return json("status", "success", "postID", post.id);
        });

        // flag: "0" open posts without bids, "1" open posts with bids waiting, "2" posts with an accepted bid
        server.api("post_getall", request -> {
            JsonArray list = new JsonArray();
            for (Data.Post post : data.posts.values()) {
                if (post.deleted || !post.posterId.equals(request.sender.id)) continue;
                String flag = accepted(data, post) != null ? "2" : pending(data, post) > 0 ? "1" : "0";
                if (!flag.equals(request.plain)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("title", post.title);
                item.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(post.time)));
                item.addProperty("image", post.images.isEmpty() ? "" : imageUrl(server, post, post.images.get(0)));
                item.addProperty("oppID", post.id);
                item.addProperty("city", post.city);
                item.addProperty("state", post.state);
                list.add(item);
            }
            return list.toString();
        });

        // the poster's view of a post: its text and place, and the bids waiting on it
        server.api("post_description", request -> {
            Data.Post post = data.posts.get(request.plain.trim());
            if (post == null || post.deleted || !post.posterId.equals(request.sender.id)) return json("status", "failure");
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.addProperty("title", post.title);
            reply.addProperty("guid", post.guid);
            reply.addProperty("description", post.description);
            reply.addProperty("category", data.categories.getOrDefault(post.categoryId, ""));
            reply.addProperty("address", post.address);
            reply.addProperty("city", post.city);
            reply.addProperty("state", post.state);
            reply.addProperty("zip", post.zip);
            reply.addProperty("lat", post.lat);
            reply.addProperty("lon", post.lon);
            reply.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(post.time)));
            JsonArray bids = new JsonArray();
            for (Data.Bid bid : data.bids.values()) {
                Data.User bidder = data.users.get(bid.bidderId);
                if (!bid.postId.equals(post.id) || !bid.state.equals("pending") || bidder == null) continue;
                JsonObject item = new JsonObject();
                item.addProperty("bidID", bid.id);
                item.addProperty("bidderID", bidder.id);
                item.addProperty("bidderFirebaseID", bidder.firebaseId);
                item.addProperty("name", (bidder.firstName + " " + bidder.lastName).trim());
                item.addProperty("company", bidder.company);
                item.addProperty("amount", bid.amount);
                item.addProperty("rating", String.valueOf(bidder.rating()));
                boolean license = false;
                for (String[] trade : bidder.trades) license |= trade.length > 1 && trade[1] != null && !trade[1].trim().isEmpty();
                item.addProperty("license", String.valueOf(license));
                bids.add(item);
            }
            reply.add("bids", bids);
            return reply.toString();
        });

        // postID|title|description
        server.api("post_edit", request -> {
            Data.Post post = data.posts.get(request.field(0));
            if (post == null || post.deleted || !post.posterId.equals(request.sender.id)) return json("status", "failure");
            if (request.field(1).trim().isEmpty()) return json("status", "invalid");
            post.title = request.field(1).trim();
            post.description = request.field(2).trim();
            return json("status", "success");
        });

        // postID|image id (the picture's file name)
        server.api("post_remove_image", request -> {
            Data.Post post = data.posts.get(request.field(0));
            if (post == null || post.deleted || !post.posterId.equals(request.sender.id) || !post.images.remove(request.field(1))) {
                return json("status", "failure");
            }
            data.files.remove(request.field(1));
            return json("status", "success");
        });

        server.api("post_delete", request -> {
            Data.Post post = data.posts.get(request.plain.trim());
            if (post == null || post.deleted || !post.posterId.equals(request.sender.id)) return json("status", "failure");
            post.deleted = true;
            return json("status", "success");
        });

        // the post's pictures, each link naming the picture after its second "&"
        server.api("post_description_images", request -> {
            Data.Post post = data.posts.get(request.plain.trim());
            JsonArray list = new JsonArray();
            if (post == null || post.deleted) return list.toString();
            for (String name : post.images) {
                JsonObject item = new JsonObject();
                item.addProperty("image", imageUrl(server, post, name));
                list.add(item);
            }
            return list.toString();
        });

        // the pictures of a user's posts
        server.api("get_post_images", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "failure");
            JsonArray images = new JsonArray();
            for (Data.Post post : data.posts.values()) {
                if (post.deleted || !post.posterId.equals(user.id)) continue;
                for (String name : post.images) images.add(imageUrl(server, post, name));
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("images", images);
            return reply.toString();
        });

        // bidID|postID|bidderID|the poster's Firebase uid|bidderFirebaseID
        server.api("post_bid_accept", request -> {
            Data.Bid bid = data.bids.get(request.field(0));
            Data.Post post = data.posts.get(request.field(1));
            if (bid == null || post == null || post.deleted || !bid.postId.equals(post.id) || !bid.bidderId.equals(request.field(2))
                    || !bid.state.equals("pending") || accepted(data, post) != null) {
                return json("status", "failure");
            }
            bid.state = "accepted";
            return json("status", "success");
        });

        // bidID|postID, from the poster
        server.api("post_bid_reject", request -> {
            Data.Bid bid = data.bids.get(request.field(0));
            Data.Post post = data.posts.get(request.field(1));
            if (bid == null || post == null || !bid.postId.equals(post.id) || !post.posterId.equals(request.sender.id)
                    || !bid.state.equals("pending")) {
                return json("status", "failure");
            }
            bid.state = "rejected";
            return json("status", "success");
        });

        // a vendor's id from the bidder's user id (here the same account)
        server.api("get_vendor_id", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null || !user.vendor) return json("status", "failure", "vendorID", "");
            return json("status", "success", "vendorID", user.id);
        });

        // posterID|vendorID|share name|share address|share phone
        server.api("update_customer_sharing", request -> {
            Data.User poster = data.users.get(request.field(0));
            Data.User vendor = data.users.get(request.field(1));
            if (poster == null || vendor == null || !vendor.vendor) return json("status", "failure");
            poster.sharing.put(vendor.id, request.field(2) + request.field(3) + request.field(4));
            return json("status", "success");
        });

        // older form calls: UserID -> the approved posts; PostID -> delete
        server.old("post_getall_approved", request -> {
            JsonArray list = new JsonArray();
            for (Data.Post post : data.posts.values()) {
                if (post.deleted || !post.posterId.equals(request.form.get("UserID")) || accepted(data, post) == null) continue;
                JsonObject item = new JsonObject();
                item.addProperty("PostTitle", post.title);
                item.addProperty("PostDate", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(post.time)));
                item.addProperty("Image", post.images.isEmpty() ? "" : imageUrl(server, post, post.images.get(0)));
                item.addProperty("PostID", post.id);
                item.addProperty("PostCity", post.city);
                item.addProperty("PostState", post.state);
                list.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("Data", list);
            return reply.toString();
        });

        server.old("post_delete", request -> {
            Data.Post post = data.posts.get(request.form.get("PostID"));
            if (post == null || post.deleted) return "{\"Status\":\"False\"}";
            post.deleted = true;
            return "{\"Status\":\"True\"}";
        });
    }

    static Data.Bid accepted(Data data, Data.Post post) {
        for (Data.Bid bid : data.bids.values()) {
            if (bid.postId.equals(post.id) && bid.state.equals("accepted")) return bid;
        }
        return null;
    }

    static int pending(Data data, Data.Post post) {
        int count = 0;
        for (Data.Bid bid : data.bids.values()) {
            if (bid.postId.equals(post.id) && bid.state.equals("pending")) count++;
        }
        return count;
    }

    static String imageUrl(AppServer server, Data.Post post, String name) {
        return "http://localhost:" + server.port() + "/files/" + name + "?post=" + post.id + "&image=" + name;
    }
}

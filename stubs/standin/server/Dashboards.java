/*
 * Part of the app's server stand-in (see AppServer): the endpoints of one area of the app: the dashboard figures,
 * the subscription state (whether a lapsed store subscription goes on is the app's billing check; the server only
 * records what the app tells it), and a shared post's id from its link GUID.
 */
package standin.server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static standin.server.AppServer.json;

class Dashboards {

    static void register(AppServer server) {
        Data data = server.data;

        // the user's name, place, credits and what the server holds of their posts and bids
        server.api("dashboard", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "failure", "reason", "nouser");
            int posts = 0, bids = 0, othersBids = 0, accepted = 0;
            for (Data.Post post : data.posts.values()) {
                if (post.posterId.equals(user.id) && !post.deleted) posts++;
            }
            for (Data.Bid bid : data.bids.values()) {
                Data.Post post = data.posts.get(bid.postId);
                if (bid.bidderId.equals(user.id)) {
                    bids++;
                    if (bid.state.equals("accepted")) accepted++;
                } else if (post != null && post.posterId.equals(user.id) && !post.deleted) {
                    othersBids++;
                }
            }
            return json("status", "success", "credits", String.valueOf(user.credits), "bids", String.valueOf(bids),
                    "posts", String.valueOf(posts), "others_bids", String.valueOf(othersBids),
                    "your_accepted_bids", String.valueOf(accepted), "subscription_method", user.subscriptionOrigin,
                    "firstname", user.firstName, "lastname", user.lastName, "city", user.city, "state", user.state);
        });

        server.api("get_subscription_status", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "failure", "reason", "nouser");
            boolean subscribed = !user.subscriptionOrigin.isEmpty() && user.subscriptionEnds > System.currentTimeMillis();
            String ends = user.subscriptionOrigin.isEmpty() ? ""
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(user.subscriptionEnds));
            return json("status", "success", "subscribed", String.valueOf(subscribed), "expiration_date", ends,
                    "origin", user.subscriptionOrigin);
        });

        // the store no longer bills the lapsed subscription
        server.api("cancel_subscription", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "failure", "reason", "nouser");
            user.subscriptionOrigin = "";
            user.subscriptionEnds = 0;
            return json("status", "success");
        });

        // the store still bills it: one more month from now
        server.api("renew_subscription", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "failure", "reason", "nouser");
            Calendar ends = Calendar.getInstance();
            ends.add(Calendar.MONTH, 1);
            user.subscriptionOrigin = "ANDROID";
            user.subscriptionEnds = ends.getTimeInMillis();
            return json("status", "success");
        });

        server.api("get_post_id_from_guid", request -> {
            if (request.sender == null) return json("status", "invalid");
            for (Data.Post post : data.posts.values()) {
                if (post.guid.equals(request.plain.trim()) && !post.deleted) return json("status", "success", "postID", post.id);
            }
            return json("status", "failure", "reason", "nopost");
        });
    }
}

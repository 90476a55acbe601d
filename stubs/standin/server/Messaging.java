/*
 * Part of the app's server stand-in (see AppServer): the chat endpoints. Post summaries and the names of chat
 * partners (looked up by their Firebase id) for the Firebase chat; for the server chat (Utils_Main.USE_FIREBASE
 * off), threads between a post's poster and one fixer, named by a GUID, with their messages.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import static standin.server.AppServer.json;

class Messaging {

    /** A server chat: a post, the fixer talking to its poster, and the messages, oldest first. */
    static class Thread {
        final String guid = UUID.randomUUID().toString();
        String postId, fixerId;
        final List<Message> messages = new ArrayList<>();
    }

    static class Message {
        int id;
        String text, type;
        long time = System.currentTimeMillis() / 1000;
        boolean fromFixer, canCreateEvent, seen;
        long eventStart, eventEnd;
    }

    /** The post key of a chat begun without a post (Message_Chat_Activity), and the title it is shown with. */
    static final String NO_POST = "0", NO_POST_TITLE = "Direct Message";

    static void register(AppServer server) {
        Data data = server.data;
        registerRooms(server);

        // UserID | postID: the post as this user sees it
        server.api("get_post_summary", request -> {
            if (request.field(1).trim().equals(NO_POST)) return json("status", "success", "title", NO_POST_TITLE);
            Data.Post post = data.posts.get(request.field(1).trim());
            if (post == null || post.deleted) return json("status", "failure");
            String userId = request.field(0).trim();
            boolean poster = post.posterId.equals(userId);
            // "1" once a bid is accepted (the poster: any bid on the post; a bidder: theirs), "0" a pending bid, "3" a
            // rejected one, "" none (the chat hides contact details until "1" or "2", which is not given here)
            String bidStatus = "";
            for (Data.Bid bid : data.bids.values()) {
                if (!bid.postId.equals(post.id)) continue;
                if (bid.bidderId.equals(userId)) {
                    bidStatus = bid.state.equals("accepted") ? "1" : bid.state.equals("pending") ? "0" : "3";
                } else if (poster && bid.state.equals("accepted")) {
                    bidStatus = "1";
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.addProperty("title", post.title);
            reply.addProperty("image", post.images.isEmpty() ? "" : "http://localhost:" + server.port() + "/files/" + post.images.get(0));
            reply.addProperty("bidStatus", bidStatus);
            reply.addProperty("isPoster", poster);
            reply.addProperty("address", String.join(", ", java.util.Arrays.stream(new String[]{post.address, post.city, (post.state + " " + post.zip).trim()})
                    .filter(part -> !part.trim().isEmpty()).toArray(String[]::new)));
            if (post.categoryId.matches("\\d+")) reply.addProperty("tradeCategory", Integer.parseInt(post.categoryId));
            return reply.toString();
        });

        // Firebase id: the user's name
        server.api("get_username_for_chat", request -> {
            Data.User user = data.byFirebaseId(request.plain.trim());
            return user == null ? json("status", "failure") : json("status", "success", "username", user.username);
        });

        // Firebase id | postID: the other user's name and the post's title
        server.api("get_chat_data", request -> {
            Data.User user = data.byFirebaseId(request.field(0).trim());
            Data.Post post = data.posts.get(request.field(1).trim());
            if (user != null && request.field(1).trim().equals(NO_POST)) return json("status", "success", "username", user.username, "title", NO_POST_TITLE);
            if (user == null || post == null) return json("status", "failure");
            return json("status", "success", "username", user.username, "title", post.title,
                    "image", post.images.isEmpty() ? "" : "http://localhost:" + server.port() + "/files/" + post.images.get(0));
        });

        // (sender) oppGUID | fixerID | "0" | fixerFlag | "1" | "1" | postID | other user: the thread, made if new
        server.api("get_chat_messages", request -> {
            Thread thread = thread(data, request.field(0).trim(), request.field(6).trim(), request.field(1).trim());
            if (thread == null || request.sender == null
                    || !(request.sender.id.equals(thread.fixerId) || request.sender.id.equals(data.posts.get(thread.postId).posterId))) {
                return json("status", "failure");
            }
            Data.User other = data.users.get(request.field(7).trim());
            boolean fixer = request.sender.id.equals(thread.fixerId);
            JsonArray msgs = new JsonArray();
            for (Message message : thread.messages) {
                if (message.fromFixer != fixer) message.seen = true;
                JsonObject msg = new JsonObject();
                msg.addProperty("id", message.id);
                msg.addProperty("text", message.text);
                msg.addProperty("type", message.type);
                msg.addProperty("time", message.time);
                msg.addProperty("fromFixer", message.fromFixer);
                msg.addProperty("canCreateEventInCalendar", message.canCreateEvent ? "YES" : "NO");
                msg.addProperty("eventStartTime", message.eventStart);
                msg.addProperty("eventEndTime", message.eventEnd);
                msgs.add(msg);
            }
            JsonObject messages = new JsonObject();
            messages.addProperty("otherProfilePic", other == null || other.picture.isEmpty() ? ""
                    : "http://localhost:" + server.port() + "/" + other.picture);
            messages.add("msgs", msgs);
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.addProperty("oppGUID", thread.guid);
            reply.add("messages", messages);
            return reply.toString();
        });

        // UserID | oppGUID | fixerID | isImage | fixerFlag | calFlag | start | end | message (text, or a JPEG in Base64)
        server.api("send_chat_message", request -> {
            Thread thread = data.chats.get(request.field(1).trim());
            String userId = request.field(0).trim();
            if (thread == null || !(userId.equals(thread.fixerId) || userId.equals(data.posts.get(thread.postId).posterId))) {
                return json("status", "failure");
            }
            String[] parts = request.plain.split("\\|", 9);
            if (parts.length < 9 || parts[8].trim().isEmpty()) return json("status", "failure");
            Message message = new Message();
            message.id = thread.messages.size() + 1;
            message.fromFixer = "1".equals(parts[4]);
            if ("1".equals(parts[3])) {
                String name = "chat-" + thread.guid + "-" + message.id + ".jpg";
                data.files.put(name, Base64.getMimeDecoder().decode(parts[8]));
                message.type = "image";
                message.text = "http://localhost:" + server.port() + "/files/" + name;
            } else {
                message.type = "text";
                message.text = parts[8].replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br />");
            }
            message.canCreateEvent = "1".equals(parts[5]);
            message.eventStart = parts[6].matches("\\d+") ? Long.parseLong(parts[6]) : 0;
            message.eventEnd = parts[7].matches("\\d+") ? Long.parseLong(parts[7]) : 0;
            thread.messages.add(message);
            return json("status", "success", "postID", thread.postId);
        });
    }

    /** The rooms list of the server chat: the sender's threads, newest first. */
    static void registerRooms(AppServer server) {
        Data data = server.data;
        server.api("get_chat_rooms", request -> {
            if (request.sender == null) return json("status", "failure");
            List<Thread> threads = new ArrayList<>();
            for (Thread thread : data.chats.values()) {
                Data.Post post = data.posts.get(thread.postId);
                if (!thread.messages.isEmpty() && (request.sender.id.equals(thread.fixerId) || request.sender.id.equals(post.posterId))) {
                    threads.add(thread);
                }
            }
            threads.sort((a, b) -> Long.compare(b.messages.get(b.messages.size() - 1).time, a.messages.get(a.messages.size() - 1).time));
            JsonArray rooms = new JsonArray();
            for (Thread thread : threads) {
                Data.Post post = data.posts.get(thread.postId);
                boolean fixer = request.sender.id.equals(thread.fixerId);
                Data.User other = data.users.get(fixer ? post.posterId : thread.fixerId);
                int unread = 0;
                for (Message message : thread.messages) {
                    if (message.fromFixer != fixer && !message.seen) unread++;
                }
                JsonObject room = new JsonObject();
                room.addProperty("custName", other.username);
                room.addProperty("oppGUID", thread.guid);
                room.addProperty("postID", post.id);
                room.addProperty("unreadCount", unread);
                room.addProperty("title", post.title);
                room.addProperty("profilePicture", other.picture.isEmpty() ? "" : "http://localhost:" + server.port() + "/" + other.picture);
                room.addProperty("time", thread.messages.get(thread.messages.size() - 1).time);
                room.addProperty("otherUserID", other.id);
                rooms.add(room);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("rooms", rooms);
            return reply.toString();
        });
    }

    /** The thread with the GUID, else the one of the post and fixer (made if there is none yet). */
    static Thread thread(Data data, String guid, String postId, String fixerId) {
        if (data.chats.containsKey(guid)) return data.chats.get(guid);
        Data.Post post = data.posts.get(postId);
        if (post == null || !data.users.containsKey(fixerId) || fixerId.equals(post.posterId)) return null;
        for (Thread thread : data.chats.values()) {
            if (thread.postId.equals(postId) && thread.fixerId.equals(fixerId)) return thread;
        }
        Thread thread = new Thread();
        thread.postId = postId;
        thread.fixerId = fixerId;
        data.chats.put(thread.guid, thread);
        return thread;
    }
}

/*
 * Part of the app's server stand-in (see AppServer): the fixers a customer worked with (for texting them a post) and
 * the user's calendar events.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

import static standin.server.AppServer.json;

class Scheduling {

    /** A calendar event; times in ms, as the app sends them. */
    static class Event {
        final String id, userId;
        String title = "", description = "", appCalendarEventId = "", postId = "", messageId = "";
        long start, end;

        Event(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    static void register(AppServer server) {
        Data data = server.data;

        // the fixers whose bids the sender accepted on any of the sender's posts, once each
        server.api("get_previous_contractors", request -> {
            Set<String> fixerIds = new LinkedHashSet<>();
            for (Data.Bid bid : data.bids.values()) {
                Data.Post post = data.posts.get(bid.postId);
                if ("accepted".equals(bid.state) && post != null && post.posterId.equals(request.sender.id)) fixerIds.add(bid.bidderId);
            }
            JsonArray results = new JsonArray();
            for (String fixerId : fixerIds) {
                Data.User fixer = data.users.get(fixerId);
                JsonObject row = new JsonObject();
                row.addProperty("companyName", fixer.company);
                row.addProperty("personalName", (fixer.firstName + " " + fixer.lastName).trim());
                row.addProperty("phone", fixer.phone.replaceAll("\\D", ""));
                row.addProperty("userID", fixer.id);
                results.add(row);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("results", results);
            return reply.toString();
        });

        // the user's events (the user id, app-key encrypted); times in seconds, as the app reads them
        server.api("get_calendar_events", request -> {
            JsonArray list = new JsonArray();
            for (Event event : data.events) {
                if (!event.userId.equals(request.plain.trim())) continue;
                JsonObject row = new JsonObject();
                row.addProperty("eventID", event.id);
                row.addProperty("title", event.title);
                row.addProperty("description", event.description);
                row.addProperty("appCalendarEventID", event.appCalendarEventId);
                row.addProperty("postID", event.postId);
                row.addProperty("startUnixDateTime", event.start / 1000);
                row.addProperty("endUnixDateTime", event.end / 1000);
                list.add(row);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("list", list);
            return reply.toString();
        });

        // "title|description|start ms|device event id|post id|end ms|message id"
        server.api("create_calendar_event", request -> {
            if (!request.field(2).matches("\\d+") || !request.field(5).matches("\\d+")) return json("status", "invalid");
            int last = 0;
            for (Event other : data.events) last = Math.max(last, Integer.parseInt(other.id));
            Event event = new Event(String.valueOf(last + 1), request.sender.id);
            event.title = request.field(0);
            event.description = request.field(1);
            event.start = Long.parseLong(request.field(2));
            event.appCalendarEventId = request.field(3);
            event.postId = request.field(4);
            event.end = Long.parseLong(request.field(5));
            event.messageId = request.field(6);
            data.events.add(event);
            return json("status", "success");
        });

        // "title|description|start ms|end ms|event id"
        server.api("update_calendar_event", request -> {
            Event event = find(data, request.field(4), request.sender);
            if (event == null || !request.field(2).matches("\\d+") || !request.field(3).matches("\\d+")) return json("status", "invalid");
            event.title = request.field(0);
            event.description = request.field(1);
            event.start = Long.parseLong(request.field(2));
            event.end = Long.parseLong(request.field(3));
            return json("status", "success");
        });

        // "event id"
        server.api("delete_calendar_event", request -> {
            Event event = find(data, request.plain.trim(), request.sender);
            if (event == null) return json("status", "invalid");
            data.events.remove(event);
            return json("status", "success");
        });
    }

    /** The sender's event with the given id, or null. */
    private static Event find(Data data, String id, Data.User sender) {
        for (Event event : data.events) {
            if (event.id.equals(id) && event.userId.equals(sender.id)) return event;
        }
        return null;
    }
}

/*
 * Part of the app's server stand-in (see AppServer): the settings endpoints (profile, company name,
 * qualifications, notification choices, NAICS codes, saved cards, payment history).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.server.AppServer.json;

public class Settings {

    /** A saved payment card (the card number is kept as its last four digits; the CVV is not kept). */
    public static class Card {
        public String id, ownerId, type, lastFour, holder, expiryMonth, expiryYear;
    }

    /** A payment: amounts in cents; "wallet" marks a purchase of the payer's own credits (no payee). */
    public static class Payment {
        public String payerId, payeeId, title = "", reason = "";
        public long cents, feeCents, time = System.currentTimeMillis() / 1000;
        public boolean wallet;
    }

    /** What the settings endpoints store, one per server (Data.settings). */
    public static class State {
        /** NAICS codes by user id. */
        public final Map<String, List<String>> naics = new LinkedHashMap<>();
        public final List<Card> cards = new ArrayList<>();
        public final List<Payment> payments = new ArrayList<>();
        int nextCardId = 700;
    }

    static void register(AppServer server) {
        Data data = server.data;
        State state = data.settings;

        server.api("profile_update", request -> {
            Data.User user = request.sender;
            String username = request.field(0).trim(), email = request.field(3).trim();
            if (username.isEmpty() || email.isEmpty()) return json("status", "failure");
            Data.User other = data.byLogin(email);
            if (other != null && other != user) return json("status", "failure", "reason", "email");
            other = data.byLogin(username);
            if (other != null && other != user) return json("status", "failure", "reason", "username");
            user.username = username;
            user.firstName = request.field(1);
            user.lastName = request.field(2);
            user.email = email;
            user.phone = request.field(4);
            user.phone2 = request.field(5);
            user.address1 = request.field(6);
            user.address2 = request.field(7);
            user.city = request.field(8);
            user.state = request.field(9);
            user.zip = request.field(10);
            user.fullUser = "1".equals(request.field(11));
            return json("status", "success", "lat", user.lat, "lon", user.lon, "firstName", user.firstName,
                    "lastName", user.lastName, "emailAddress", user.email, "phoneNumber", user.phone);
        });

        server.api("update_company_name", request -> {
            request.sender.company = request.plain.trim();
            return json("status", "success");
        });

        server.api("update_user_qualifications", request -> {
            request.sender.qualifications.clear();
            for (int i = 0; !request.plain.isEmpty() && i < request.fields.length; i += 5) {
                request.sender.qualifications.add(new String[]{request.field(i), request.field(i + 1),
                        request.field(i + 2), request.field(i + 3), request.field(i + 4)});
            }
            return json("status", "success");
        });

        server.api("edit_notification_settings", request -> {
            request.sender.emailNotifications = "1".equals(request.field(0));
            request.sender.smsNotifications = "1".equals(request.field(1));
            return json("status", "success");
        });

        server.api("get_user_naic", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "invalid");
            JsonArray results = new JsonArray();
            for (String code : state.naics.getOrDefault(user.id, new ArrayList<>())) {
                JsonObject result = new JsonObject();
                result.addProperty("naic", code);
                results.add(result);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("results", results);
            return reply.toString();
        });

        server.api("update_user_naic", request -> {
            List<String> codes = new ArrayList<>();
            for (String code : request.fields) {
                if (code.trim().isEmpty()) continue;
                if (!code.trim().matches("[0-9]{2,6}")) return json("status", "failure", "reason", "code");
                codes.add(code.trim());
            }
            state.naics.put(request.sender.id, codes);
            return json("status", "success");
        });

        // the older (SITE_URL) card call: form fields in, {"Status","Message"} out
        server.old("wallet_save_card", request -> {
            Data.User user = data.users.get(request.form.getOrDefault("CustID", ""));
            String number = request.form.getOrDefault("CardNumber", "").replaceAll("[ -]", "");
            String month = request.form.getOrDefault("ExpiryMonth", "").trim();
            String year = request.form.getOrDefault("ExpiryYear", "").trim();
            if (user == null) return json("Status", "False", "Message", "Unknown customer");
            if (!number.matches("[0-9]{12,19}")) return json("Status", "False", "Message", "Invalid card number");
            if (!month.matches("0?[1-9]|1[0-2]") || !year.matches("[0-9]{2}|[0-9]{4}")) {
                return json("Status", "False", "Message", "Invalid expiry date");
            }
            if (!request.form.getOrDefault("CVV", "").trim().matches("[0-9]{3,4}")) {
                return json("Status", "False", "Message", "Invalid CVV");
            }
            Card card = new Card();
            card.id = String.valueOf(state.nextCardId++);
            card.ownerId = user.id;
            card.type = request.form.getOrDefault("CardType", "");
            card.lastFour = number.substring(number.length() - 4);
            card.holder = request.form.getOrDefault("CardHolder", "").trim();
            card.expiryMonth = month;
            card.expiryYear = year;
            state.cards.add(card);
            return json("Status", "True", "Message", "Card Saved!");
        });

        server.api("get_cards", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "invalid");
            JsonArray cards = new JsonArray();
            for (Card card : state.cards) {
                if (!card.ownerId.equals(user.id)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("cardID", card.id);
                item.addProperty("cardType", card.type);
                item.addProperty("cardNumber", "**** **** **** " + card.lastFour);
                item.addProperty("cardHolder", card.holder);
                item.addProperty("expiryMonth", card.expiryMonth);
                item.addProperty("expiryYear", card.expiryYear);
                cards.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("cards", cards);
            return reply.toString();
        });

        server.api("delete_card", request -> {
            for (Card card : state.cards) {
                if (card.id.equals(request.plain.trim()) && card.ownerId.equals(request.sender.id)) {
                    state.cards.remove(card);
                    return json("status", "success");
                }
            }
            return json("status", "failure", "reason", "nocard");
        });

        // role 1 = vendor, 2 = customer; isWallet 2 = the vendor's credit purchases, 1 = payments for work
        server.api("get_payment_history", request -> {
            Data.User user = request.sender;
            boolean vendor = "1".equals(request.field(0)), wallet = "2".equals(request.field(1));
            int howMany = Integer.parseInt(request.field(2));
            long since = Long.parseLong(request.field(3));
            JsonArray history = new JsonArray();
            for (int i = state.payments.size() - 1; i >= 0 && history.size() < howMany; i--) {
                Payment payment = state.payments.get(i);
                if (payment.time < since || payment.wallet != wallet) continue;
                JsonObject item = new JsonObject();
                if (vendor && !wallet && user.id.equals(payment.payeeId)) {
                    item.addProperty("gross", money(payment.cents));
                    item.addProperty("fee", money(payment.feeCents));
                    item.addProperty("net", money(payment.cents - payment.feeCents));
                } else if ((vendor == wallet) && user.id.equals(payment.payerId)) {
                    item.addProperty("paid", money(payment.cents));
                    item.addProperty("total", money(payment.cents));
                } else {
                    continue;
                }
                item.addProperty("title", payment.title);
                item.addProperty("reason", payment.reason);
                item.addProperty("time", payment.time);
                history.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            reply.add("history", history);
            return reply.toString();
        });
    }

    static String money(long cents) {
        return String.format("$%d.%02d", cents / 100, Math.abs(cents % 100));
    }
}

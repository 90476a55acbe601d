/*
 * Part of the app's server stand-in (see AppServer): the account endpoints (sign-in, sign-up, profile picture,
 * trades and insurance at sign-up, forgotten and changed passwords, mail, payout onboarding).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import static standin.server.AppServer.json;

class Accounts {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(AppServer server) {
        Data data = server.data;

        server.api("suggest_username", request -> {
            String login = request.plain.trim();
            if (data.byLogin(login) == null) return json("status", "available");
            int n = 1;
            while (data.byLogin(login + n) != null) n++;
            return json("status", "unavailable", "suggestion", login + n);
        });

        server.api("search_user_by", request -> {
            Data.User user = data.byLogin(request.field(1).trim());
            return user == null ? json("status", "failure") : json("status", "success", "email", user.email);
        });

        server.api("signin", request -> {
            String login = request.field(0).trim();
            if (login.isEmpty() || request.field(1).isEmpty()) return json("status", "invalid");
            Data.User user = data.byLogin(login);
            if (user == null || !user.password.equals(request.field(1))) {
                return json("status", "failure", "reason", "badcredentials");
            }
            user.deviceToken = request.field(2);
            user.random = newRandom();
            return json("status", "success", "userID", user.id, "random", user.random, "isAdmin", user.admin ? "1" : "0",
                    "isCustomer", String.valueOf(user.customer), "isVendor", String.valueOf(user.vendor), "email", user.email);
        });

        server.api("email_validation", request -> {
            String email = request.plain.trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return json("status", "invalid");
            return json("status", data.byLogin(email) == null ? "email_unused" : "email_exists");
        });

        server.api("signup_customer", request -> {
            String username = request.field(0).trim(), email = request.field(4).trim();
            if (username.isEmpty() || email.isEmpty() || request.field(1).isEmpty()) {
                return json("status", "failure", "reason", "badcredentials");
            }
            if (data.byLogin(email) != null) return json("status", "failure", "reason", "email", "reasonEM", "email");
            if (data.byLogin(username) != null) return json("status", "failure", "reason", "username", "reasonUN", "username");
            Data.User user = data.newUser();
            user.username = username;
            user.password = request.field(1);
            user.firstName = request.field(2);
            user.lastName = request.field(3);
            user.email = email;
            user.phone = request.field(5);
            user.phone2 = request.field(6);
            user.address1 = request.field(7);
            user.city = request.field(8);
            user.state = request.field(9);
            user.zip = request.field(10);
            user.lat = request.field(11);
            user.lon = request.field(12);
            user.firebaseId = request.field(14);
            user.emailNotifications = "1".equals(request.field(15));
            user.address2 = request.field(16);
            user.company = request.field(19);
            user.fullUser = "1".equals(request.field(20));
            user.deviceToken = request.field(22);
            user.smsNotifications = "1".equals(request.field(23));
            user.random = newRandom();
            return json("status", "success", "userID", AppServer.encrypt(user.id, user.key()), "random", user.random,
                    "lat", user.lat, "lon", user.lon, "firstName", user.firstName, "lastName", user.lastName,
                    "companyName", user.company, "emailAddress", user.email, "phoneNumber", user.phone);
        });

        server.api("set_profile_picture", request -> {
            byte[] jpeg = Base64.getMimeDecoder().decode(request.plain);
            data.files.put(request.sender.id + ".jpg", jpeg);
            request.sender.picture = "files/" + request.sender.id + ".jpg";
            return json("status", "success");
        });

        server.api("get_profile_picture", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "failure");
            // no picture yet: an empty link, which the app leaves unloaded
            return json("status", "success", "link", user.picture.isEmpty() ? "" : "http://localhost:" + server.port() + "/" + user.picture);
        });

        server.api("otp", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "failure", "reason", "nouser");
            user.phoneVerified = true;
            return json("status", "success");
        });

        server.api("update_to_vendor", request -> {
            Data.User user = request.sender;
            user.company = request.field(0);
            user.emailNotifications = "1".equals(request.field(1));
            user.smsNotifications = "1".equals(request.field(2));
            if (request.fields.length > 4) {
                // sign-up as a vendor (the share-info flag is the fifth field); a customer who becomes a fixer stays one
                user.shareInfo = "1".equals(request.field(4));
                user.customer = false;
            }
            user.vendor = true;
            return json("status", "success");
        });

        server.api("get_trade_categories", request -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            for (String id : data.categories.keySet()) reply.addProperty(id, data.categories.get(id));
            return reply.toString();
        });

        server.api("update_trade_categories", request -> {
            if (request.plain.isEmpty()) {
                request.sender.trades.clear();
                return json("status", "success");
            }
            for (int i = 0; i < request.fields.length; i += 2) {
                if (data.categoryId(request.field(i)) == null) {
                    return json("status", "failure", "reason", "Unknown trade category: " + request.field(i));
                }
            }
            request.sender.trades.clear();
            for (int i = 0; i < request.fields.length; i += 2) {
                request.sender.trades.add(new String[]{request.field(i), request.field(i + 1)});
            }
            return json("status", "success");
        });

        server.api("update_user_insurance", request -> {
            request.sender.insurance.clear();
            for (int i = 0; !request.plain.isEmpty() && i < request.fields.length; i += 4) {
                request.sender.insurance.add(new String[]{request.field(i), request.field(i + 1), request.field(i + 2), request.field(i + 3)});
            }
            return json("status", "success");
        });

        server.api("profile_load", request -> {
            Data.User user = data.users.get(request.plain.trim());
            if (user == null) return json("status", "failure", "reason", "noaccess");
            JsonObject reply = profile(user);
            reply.addProperty("company", user.company);
            // Settings_Notifications reads these with getBoolean
            reply.addProperty("notifyEmail", user.emailNotifications);
            reply.addProperty("notifyPhone", user.smsNotifications);
            return AppServer.encrypt(reply.toString(), user.key());
        });

        server.api("get_user_trade_categories", request -> rows(data, request, "trades", "category", "license"));
        server.api("get_user_insurance", request -> rows(data, request, "insurance", "provider", "plan", "groupName", "groupNumber"));
        server.api("get_user_qualifications", request ->
                rows(data, request, "qualifications", "type", "issuer", "description", "limit", "expirationDate"));

        server.api("password_forgot", request -> {
            Data.User user = data.byLogin(request.plain.trim());
            if (user == null || !request.plain.contains("@")) return json("status", "bademail");
            user.resetCode = String.format("%06d", RANDOM.nextInt(1000000));
            user.resetCodeTime = System.currentTimeMillis();
            data.mails.add(new String[]{user.email, "Your password reset code", "Your code is " + user.resetCode});
            return json("status", "success");
        });

        server.api("password_forgot_code", request -> {
            Data.User user = data.byLogin(request.field(0).trim());
            long now = System.currentTimeMillis();
            if (user == null || user.resetCode == null || now - user.resetCodeTime > 60 * 60 * 1000) {
                return json("status", "expired");
            }
            if (now - user.lastCodeGuess < 5000) return json("status", "wait_five_seconds");
            if (!user.resetCode.equals(request.field(1).trim())) {
                user.lastCodeGuess = now;
                return json("status", "bad_guess");
            }
            return json("status", "success");
        });

        server.api("password_forgot_new_password", request -> {
            Data.User user = data.byLogin(request.field(0).trim());
            if (user == null || user.resetCode == null || !user.resetCode.equals(request.field(2).trim())
                    || request.field(1).isEmpty()) {
                return json("status", "failure");
            }
            user.password = request.field(1);
            user.resetCode = null;
            // the app signs in to Firebase with the password encrypted by the app key: keep that account in step
            Firebase.setPassword(user.email, AppServer.encrypt(user.password, AppServer.APP_KEY));
            return json("status", "success");
        });

        server.api("password_reset", request -> {
            Data.User user = request.sender;
            if (!user.password.equals(request.field(0))) return json("status", "failure", "reason", "old");
            user.password = request.field(1);
            return json("status", "success", "Message", "Password changed");
        });

        server.api("probids_send_mail", request -> {
            data.mails.add(new String[]{request.field(0), request.field(1), request.field(2)});
            return json("status", "success");
        });

        server.api("stripe_finish_express_sign_up", request -> {
            // the payment service can't be had here: the server records the authorization code it was handed
            if (request.plain.trim().isEmpty()) return json("status", "failure");
            request.sender.payoutCode = request.plain.trim();
            return json("status", "success");
        });
    }

    /** The profile fields PROFILE_LOAD, OTHER_PROFILE_LOAD and GET_COMPANY_DETAILS all give, with the rating. */
    static JsonObject profile(Data.User user) {
        JsonObject reply = new JsonObject();
        for (String[] pair : new String[][]{{"status", "success"}, {"firstname", user.firstName},
                {"lastname", user.lastName}, {"email", user.email}, {"phone", user.phone}, {"phone2", user.phone2},
                {"streetAddress", user.address1}, {"streetAddress2", user.address2}, {"addressCity", user.city},
                {"addressState", user.state}, {"addressZIP", user.zip}, {"username", user.username},
                {"lat", user.lat}, {"lon", user.lon}}) {
            reply.addProperty(pair[0], pair[1]);
        }
        reply.addProperty("rating", user.rating());
        return reply;
    }

    /** The user's rows of one kind as {"status":"success","results":[{key: value...}]}. */
    static String rows(Data data, AppServer.Request request, String kind, String... keys) {
        Data.User user = data.users.get(request.plain.trim());
        if (user == null) return json("status", "invalid");
        List<String[]> rows = kind.equals("trades") ? user.trades : kind.equals("insurance") ? user.insurance : user.qualifications;
        JsonArray results = new JsonArray();
        for (String[] row : rows) {
            JsonObject result = new JsonObject();
            for (int i = 0; i < keys.length; i++) result.addProperty(keys[i], row[i]);
            results.add(result);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.add("results", results);
        return reply.toString();
    }

    static String newRandom() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}

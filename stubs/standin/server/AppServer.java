/*
 * Stand-in for the app's server (the NEW_SITE_URL / SITE_URL endpoints): a small working replacement written for
 * this app, plain Java on the JDK's com.sun.net.httpserver, with its data in memory. It listens on localhost at the
 * port that the app's NEW_SITE_URL / SITE_URL strings name (18080); tests start it in-process, and `main` runs it
 * alone.
 *
 * Wire format, as the app speaks it:
 * - NEW_SITE_URL calls: POST {"userDataEncrypted": "<text>"}; the reply is one line {"d":"<payload>"}, where the
 *   payload is JSON with its quotes escaped (the app cuts the 6 characters in front and the 3 at the end, counting
 *   the newline it adds, then drops every backslash), or a text encrypted for the user.
 * - SITE_URL calls (older): POST form fields; the reply is plain JSON.
 *
 * The cipher scheme, shared with the app's Rijndael:
 * - AES/CBC/PKCS5Padding; the key is padded with '0' (or cut) to 32 bytes; the text is base64(cipher) + ":" +
 *   base64(iv), in one line.
 * - The app-wide key is Openssl's ("password"). Text encrypted with it uses a fixed IV (the key's first 16 bytes),
 *   so that the same text always gives the same cipher text.
 * - The per-user key is the user's "random" (given by SIGNIN / SIGNUP_CUSTOMER) followed by the device token
 *   (the app's AppKey), with a random IV.
 * - Text encrypted for a user is app-key(userID) + "." + user-key(text): the part before the "." names the user.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {

    public static final int PORT = 18080;
    static final String APP_KEY = "password";

    /** One endpoint: the plain request text (or the form fields, for SITE_URL calls) in, the payload out. */
    public interface Endpoint {
        String handle(Request request) throws Exception;
    }

    /** What an endpoint gets: the decrypted text, split on "|", and the user that encrypted it, if any. */
    public static class Request {
        public final String plain;
        public final String[] fields;
        public final Map<String, String> form;
        public final Data.User sender;

        Request(String plain, Map<String, String> form, Data.User sender) {
            this.plain = plain;
            this.fields = plain.split("\\|", -1);
            this.form = form;
            this.sender = sender;
        }

        public String field(int i) {
            return i < fields.length ? fields[i] : "";
        }
    }

    private static AppServer running;

    public final Data data = new Data();
    private final Map<String, Endpoint> api = new HashMap<>();
    private final Map<String, Endpoint> old = new HashMap<>();
    private HttpServer http;

    public AppServer() {
        Accounts.register(this);
        Dashboards.register(this);
        Posts.register(this);
        Bids.register(this);
        Companies.register(this);
        Messaging.register(this);
        Scheduling.register(this);
        Settings.register(this);
    }

    /** Starts a server with empty data on the port (stopping the one this process already runs). */
    public static synchronized AppServer start(int port) throws IOException {
        if (running != null) running.stop();
        AppServer server = new AppServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        running = server;
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        http.stop(0);
        if (running == this) running = null;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("App server stand-in listening on http://localhost:" + (args.length > 0 ? args[0] : PORT));
    }

    /** Adds an endpoint at NEW_SITE_URL + path. */
    public void api(String path, Endpoint endpoint) {
        api.put(path, endpoint);
    }

    /** Adds an endpoint at SITE_URL + path (form fields in, plain JSON out). */
    public void old(String path, Endpoint endpoint) {
        old.put(path, endpoint);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int code = 200;
        String reply;
        try {
            synchronized (data) {
                if (path.startsWith("/files/") && data.files.containsKey(path.substring(7))) {
                    byte[] bytes = data.files.get(path.substring(7));
                    exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                    return;
                }
                if (path.startsWith("/api/") && api.containsKey(path.substring(5))) {
                    String text = new JsonParser().parse(body).getAsJsonObject().get("userDataEncrypted").getAsString();
                    Data.User sender = null;
                    String plain = "";
                    if (text.contains(".")) {
                        sender = data.users.get(decrypt(text.substring(0, text.indexOf('.')), APP_KEY));
                        try {
                            plain = decrypt(text.substring(text.indexOf('.') + 1), sender.key());
                        } catch (Exception e) {
                            plain = null; // the user's key has changed since (a sign-in elsewhere): the session has expired
                        }
                    } else if (text.contains("|")) {
                        // segments encrypted one by one, or plain (SEND_CHAT_MESSAGE: its picture in Base64)
                        StringBuilder joined = new StringBuilder();
                        for (String part : text.split("\\|", -1)) {
                            joined.append(joined.length() > 0 ? "|" : "").append(part.contains(":") ? decrypt(part, APP_KEY) : part);
                        }
                        plain = joined.toString();
                    } else if (text.length() > 0) {
                        plain = decrypt(text, APP_KEY);
                    }
                    String payload = plain == null ? json("status", "invalidKey") : api.get(path.substring(5)).handle(new Request(plain, null, sender));
                    reply = "{\"d\":\"" + payload.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                } else if (old.containsKey(path.substring(1))) {
                    Map<String, String> form = new LinkedHashMap<>();
                    String query = exchange.getRequestURI().getRawQuery();
                    for (String part : (body + "&" + (query == null ? "" : query)).split("&")) {
                        if (part.isEmpty()) continue;
                        String[] kv = part.split("=", 2);
                        form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                    reply = old.get(path.substring(1)).handle(new Request("", form, null));
                } else {
                    code = 404;
                    reply = "Not found";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A reply payload: a JSON object of strings, in the given key/value order. */
    public static String json(String... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return object.toString();
    }

    // ---- the cipher scheme (see the top of this file) ----

    static byte[] padKey(String key) {
        StringBuilder padded = new StringBuilder(key);
        while (padded.length() < 32) padded.append('0');
        return padded.substring(0, 32).getBytes(StandardCharsets.UTF_8);
    }

    public static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[16];
        if (APP_KEY.equals(key)) {
            System.arraycopy(padKey(key), 0, iv, 0, 16);
        } else {
            new SecureRandom().nextBytes(iv);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(padKey(key), "AES"), new IvParameterSpec(iv));
        Base64.Encoder base64 = Base64.getEncoder();
        return base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) + ":" + base64.encodeToString(iv);
    }

    public static String decrypt(String text, String key) throws Exception {
        String[] parts = text.split(":");
        Base64.Decoder base64 = Base64.getMimeDecoder();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(padKey(key), "AES"), new IvParameterSpec(base64.decode(parts[1])));
        return new String(cipher.doFinal(base64.decode(parts[0])), StandardCharsets.UTF_8);
    }
}

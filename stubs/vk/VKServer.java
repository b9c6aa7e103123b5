/*
 * Stand-in for VK's API server and VK sign-in, which can't be had here. The real VK SDK reaches it
 * unchanged: https.proxyHost/https.proxyPort point at a loopback proxy that tunnels CONNECT to an
 * HttpsServer with a certificate for api.vk.com made by the JDK's keytool. It answers from the
 * state that a test gives the newest VKServer.
 */
package vk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vk.sdk.VKServiceActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class VKServer {
    private static VKServer current;
    private static SSLContext ssl;
    private static ServerSocket proxy;

    /** id to {"id", "first_name", "last_name", "photo_100"}. */
    public final Map<Integer, JSONObject> users = new HashMap<>();
    public final Map<Integer, Set<Integer>> friends = new HashMap<>();
    /** group id to member ids. */
    public final Map<Integer, Set<Integer>> groups = new HashMap<>();
    /** Posts {"owner_id", "message", "attachments"}. */
    public final List<JSONObject> wall = new ArrayList<>();
    /** App requests {"from", "user_id", "type"}. */
    public final List<JSONObject> requests = new ArrayList<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    /** The methods called, in order. */
    public final List<String> calls = new ArrayList<>();

    public VKServer() throws Exception {
        if (current == null) {
            start();
        }
        current = this;
        // Points the JVM here, also after a VKServer of another Robolectric sandbox did.
        System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public void addUser(int id, String firstName, String lastName, String photo) throws JSONException {
        users.put(id, new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
                .put("photo_100", photo));
        friends.put(id, new HashSet<>());
    }

    public void befriend(int a, int b) {
        friends.get(a).add(b);
        friends.get(b).add(a);
    }

    /** Issues a token for the user, in the form VK's sign-in hands it to the SDK. */
    public String tokenData(int userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return "access_token=" + token + "&user_id=" + userId + "&expires_in=0&https_required=1";
    }

    /** Answers the sign-in that VKSdk.login started from the launcher: the user's, or a refusal if unknown. */
    public void signIn(Activity launcher, int userId) {
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, request.intent).get();
        String data = users.containsKey(userId) ? tokenData(userId) : "error=access_denied";
        service.onActivityResultPublic(request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", data));
        ShadowActivity result = shadowOf(service);
        shadowOf(launcher).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
    }

    /**
     * Any known token may call every method here, unlike VK, which also refuses methods outside
     * the rights granted to the token.
     */
    private synchronized JSONObject answer(String method, Map<String, String> params) throws JSONException {
        calls.add(method);
        Integer me = tokens.get(params.get("access_token"));
        if (me == null || !users.containsKey(me)) {
            return error(5, "User authorization failed");
        }
        Object response;
        switch (method) {
            case "stats.trackVisitor":
                response = 1;
                break;
            // This always answers with the token's own user and ignores user_ids, unlike VK, where
            // users.get returns the users named in user_ids.
            case "users.get":
                response = new JSONArray().put(user(me, params.get("fields")));
                break;
            // This ignores offset and always lists the first count friends, unlike VK, where
            // offset skips that many friends.
            case "apps.getFriendsList":
                JSONArray items = new JSONArray();
                int count = Integer.parseInt(params.get("count"));
                for (int friend : friends.get(me)) {
                    if (items.length() < count) {
                        items.put(user(friend, params.get("fields")));
                    }
                }
                response = new JSONObject().put("count", friends.get(me).size()).put("items", items);
                break;
            case "wall.post":
                wall.add(new JSONObject().put("owner_id", me).put("message", params.get("message"))
                        .put("attachments", params.get("attachments")));
                response = new JSONObject().put("post_id", wall.size());
                break;
            case "apps.sendRequest":
                int to = Integer.parseInt(params.get("user_id"));
                if (!users.containsKey(to)) {
                    return error(100, "Invalid user id");
                }
                requests.add(new JSONObject().put("from", me).put("user_id", to).put("type", params.get("type")));
                response = requests.size();
                break;
            case "groups.join":
                Set<Integer> members = groups.get(Integer.parseInt(params.get("group_id")));
                if (members == null) {
                    return error(100, "Invalid group id");
                }
                members.add(me);
                response = 1;
                break;
            default:
                return error(3, "Unknown method passed");
        }
        return new JSONObject().put("response", response);
    }

    /** The user's id and names, with the fields asked for. */
    private JSONObject user(int id, String fields) throws JSONException {
        JSONObject user = new JSONObject().put("id", id);
        for (String field : ("first_name,last_name," + fields).split(",")) {
            user.put(field, users.get(id).opt(field));
        }
        return user;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)
                .put("request_params", new JSONArray()));
    }

    /**
     * Parameters are read from the request body only, unlike VK's API, which also accepts them in
     * the query string.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
        }
        String answer;
        try {
            answer = current.answer(exchange.getRequestURI().getPath().substring("/method/".length()), params).toString();
        } catch (JSONException | RuntimeException e) {
            // A failed parse, such as a missing count or user_id, answers with the exception text,
            // where VK answers with a JSON error object.
            answer = e.toString();
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void start() throws Exception {
        File store = File.createTempFile("api.vk.com", ".p12");
        store.delete();
        store.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                store.getPath(), "-storepass", "password", "-keyalg", "RSA", "-dname", "CN=api.vk.com",
                "-ext", "SAN=dns:api.vk.com").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance(store, "password".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/method/", VKServer::handle);
        https.start();
        proxy = new ServerSocket(0, 50, loopback);
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client, new Socket(loopback, https.getAddress().getPort())));
            }
        });
    }

    /** Answers the CONNECT request, then pipes the client and the HTTPS server to each other. */
    private static void tunnel(Socket client, Socket server) throws IOException {
        int c;
        int last = 0;
        while ((c = client.getInputStream().read()) != -1 && (c != '\n' || last != '\n')) {
            last = c == '\r' ? last : c;
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
        daemon(() -> pipe(server, client));
        pipe(client, server);
    }

    private static void pipe(Socket from, Socket to) throws IOException {
        try (to) {
            from.getInputStream().transferTo(to.getOutputStream());
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // a closed connection ends its thread
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}

/*
 * Dispatches each /im/ request to the shared ChatStore: handle reads the whole body, the decoded
 * query and the bearer token, call picks the endpoint, and the result is wrapped as code 200 with
 * data, or as the ChatError's own code, or as GENERAL_ERROR for any other runtime failure. The
 * HTTP status is 200 in every case, so clients must read the JSON code. Upload takes the raw body
 * and checks the token before any JSON parsing. Login, register and logout need no session, while
 * every other path first resolves the caller through userOf, so an unknown, replaced or removed
 * session fails before the endpoint runs.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat service under /im/, called by the chat SDK stand-in (stubs/android com.hyphenate.chat.EMClient).
 * Requests are JSON bodies (upload: the raw file), the session token comes in "Authorization: Bearer …",
 * answers are {"code":200|error,"message":…,"data":…} with the chat SDK's error numbers. State: ChatStore.of(store).
 *
 *   POST login {username,password} -> {token}      POST register {username,password}     POST logout
 *   GET  sync -> {conversations,invites,state,sig} GET  poll?sig=… -> {events[,state,sig]}
 *   POST send {msg} -> {time}   POST save {msg}     POST read {conversationId,msgIds}
 *   POST remove {conversationId, msgIds | all}      POST recall {msgId}
 *   POST upload?name=… (file bytes) -> {url}        POST nick {nick}     POST room/leave {roomId}
 *   POST contact/add {username,reason}              POST contact/accept|decline|delete {username}   POST contact/block {username,both}
 *   POST group/admin {groupId,username,add}         POST group/application {groupId,username,accept}
 *   POST group/invitation {groupId,inviter,accept}
 */
public class ChatApi implements HttpHandler {

    private final Store store;
    private final ChatStore chat;
    private final Gson gson = new Gson();

    public ChatApi(Store store) {
        this.store = store;
        this.chat = ChatStore.of(store);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/im/".length());
        Map<String, Object> out;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            out = ok(call(path, token, query, body));
        } catch (ChatStore.ChatError e) {
            out = err(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = err(ChatStore.GENERAL_ERROR, "bad request: " + e);
        }
        if (!"poll".equals(path)) {
            System.out.println("[stub-server] " + ex.getRequestMethod() + " /im/" + path + " -> " + out.get("code"));
        }
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private Object call(String path, String token, Map<String, String> query, byte[] body) {
        if ("upload".equals(path)) {
            chat.userOf(token);
            String name = query.get("name") == null ? "file" : query.get("name");
            int dot = name.lastIndexOf('.');
            String stored = store.saveUpload(body, contentType(name), dot >= 0 ? name.substring(dot) : "");
            return obj("url", store.fileUrl(stored));
        }
        JsonObject in = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        switch (path) {
            case "login":
                return obj("token", chat.login(str(in, "username"), str(in, "password")));
            case "register":
                chat.createAccount(str(in, "username"), str(in, "password"));
                return "";
            case "logout":
                if (token != null) chat.logout(token);
                return "";
        }
        String me = chat.userOf(token);
        switch (path) {
            case "sync":
                return chat.sync(me);
            case "poll": {
                long sig = 0;
                try {
                    sig = Long.parseLong(query.get("sig"));
                } catch (RuntimeException ignored) {
                    // no state yet: answer with it
                }
                return chat.poll(me, sig);
            }
            case "send":
                return obj("time", chat.send(me, in.getAsJsonObject("msg")));
            case "save":
                chat.save(me, in.getAsJsonObject("msg"));
                return "";
            case "read":
                chat.read(me, str(in, "conversationId"), ids(in));
                return "";
            case "remove":
                chat.remove(me, str(in, "conversationId"), bool(in, "all") ? null : ids(in));
                return "";
            case "recall":
                chat.recall(me, str(in, "msgId"));
                return "";
            case "nick":
                chat.setPushNick(me, str(in, "nick"));
                return "";
            case "room/leave":
                chat.leaveRoom(me, str(in, "roomId"));
                return "";
            case "contact/add":
                chat.addContact(me, str(in, "username"), str(in, "reason"));
                return "";
            case "contact/accept":
                chat.acceptContact(me, str(in, "username"));
                return "";
            case "contact/decline":
                chat.declineContact(me, str(in, "username"));
                return "";
            case "contact/delete":
                chat.deleteContact(me, str(in, "username"));
                return "";
            case "contact/block":
                chat.block(me, str(in, "username"), bool(in, "both"));
                return "";
            case "group/admin":
                return chat.setAdmin(me, str(in, "groupId"), str(in, "username"), bool(in, "add"));
            case "group/application":
                return chat.answerApplication(me, str(in, "groupId"), str(in, "username"), bool(in, "accept"));
            case "group/invitation":
                return chat.answerInvitation(me, str(in, "groupId"), str(in, "inviter"), bool(in, "accept"));
        }
        throw new ChatStore.ChatError(ChatStore.GENERAL_ERROR, "no such endpoint: /im/" + path);
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static List<String> ids(JsonObject o) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get("msgIds");
        if (e != null && e.isJsonArray()) for (JsonElement x : (JsonArray) e) out.add(x.getAsString());
        return out;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        m.put("message", "ok");
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> err(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("data", "");
        return m;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".amr")) return "audio/amr";
        return "application/octet-stream";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}

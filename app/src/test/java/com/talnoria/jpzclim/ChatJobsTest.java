/*
 * Robolectric tests of the chat screen that drive the real app against the in-process stub server,
 * with the other users played by writing straight into the server's ChatStore through send, poll
 * and sync. Each test makes fresh users with newUser, logs in through loginAs and reaches a chat
 * through the contacts tab or the group list. It then acts through taps, long presses and result
 * intents handed back by hand, and checks both what the screen shows and what the server stored.
 * The until helper moves the main looper's clock 50 ms on every pass, so the chat's delayed posts
 * run while a test waits. Message texts travel encrypted with AesUtils, so checks on stored text
 * decrypt it first.
 */
package com.talnoria.jpzclim;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.chatuidemo.ui.ImageGridActivity;
import com.talnoria.jpzclim.activity.VideoActivity;
import com.talnoria.jpzclim.activity.VideoCameraActivity;
import com.hyphenate.chatuidemo.ui.VideoNewCallHXActivity;
import com.hyphenate.chatuidemo.ui.VoiceNewCallHXActivity;
import com.talnoria.jpzclim.activity.DouFriendActivity;
import com.talnoria.jpzclim.activity.DouNewActivity;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.activity.UserProfileXActivity;
import com.talnoria.jpzclim.activity.PickAtUserXActivity;
import com.hyphenate.easeui.utils.AesUtils;
import com.hyphenate.easeui.widget.EaseChatInputMenu;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.EaseChatPrimaryMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ChatStore;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chatting in ChatActivity / ChatclFragment, with the other users played through the server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends AppTestBase {
    /**
     * Counter behind every phone number and group name, so each call gets a number not used before
     * in this run. It is seeded from the clock modulo 100000: a seed of 42317 makes the first
     * phone "13900042318".
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    /** Like runUntil, with the main looper's clock moving on too (the chat screen posts delayed work). */
    private static boolean until(Callable<Boolean> condition, long millis) throws Exception {
        // Each pass of runUntil runs what is due, and this lambda then moves the clock 50 ms
        // before testing. Between passes runUntil also sleeps 20 ms of real time, so server
        // answers on worker threads can arrive.
        return runUntil(() -> {
            // Without this step, work posted with a delay would never come due, because runUntil's
            // idle() leaves the looper's clock where it is.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        }, millis);
    }

    /**
     * The phone is "139" plus the counter padded to eight digits, and every user shares the
     * password that loginAs later types.
     */
    private static Store.User newUser() {
        return server.store.createUser("139" + String.format("%08d", PHONES.incrementAndGet()), "pass1234");
    }

    /**
     * The new user sends the request and me accepts it, so both sides are friends on the server
     * before the app logs in.
     */
    private static Store.User friendOf(Store.User me) {
        Store.User other = newUser();
        server.store.addFriendRequest(other.id, me.id, "hi");
        server.store.acceptFriendRequest(me.id, other.id);
        return other;
    }

    /** Taps what shows the text: the nearest clickable view, or the list row holding it. */
    private static void tap(Activity screen, String text) throws Exception {
        // Unlike tapText in the base class, this waits up to 10 s with the clock moving, and it
        // also treats chat rows inside a list as list items.
        View[] v = new View[1];
        if (!until(() -> (v[0] = findText(screen.getWindow().getDecorView(), text)) != null, 10000)) {
            throw new AssertionError("no \"" + text + "\" on " + screen + ": " + visibleTexts(screen.getWindow().getDecorView()));
        }
        View view = v[0];
        // Walks from the text up through its parents. At each level a direct child of an
        // AdapterView wins and gets an item click at its own position; otherwise the first view
        // with click listeners is clicked.
        while (view != null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int pos = list.getPositionForView(view);
                list.performItemClick(view, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        throw new AssertionError("\"" + text + "\" cannot be tapped");
    }

    /**
     * Does not wait: the dialog must already show the text. The view holding the text is climbed
     * until one with a click listener is found.
     */
    private static void tap(android.app.Dialog dialog, String text) {
        View v = findText(dialog.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static String toast() {
        // Robolectric records every toast shown, and this reads the text of the newest one. Tests
        // compare it after each action that toasts.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Long-presses the bubble showing text: the context menu the chat asks for, started. */
    private static ShadowActivity.IntentForResult longPress(ChatActivity chat, String text) throws Exception {
        // The chat may still be loading, so this waits up to 10 s for the bubble text with the
        // clock moving.
        View[] v = new View[1];
        if (!until(() -> (v[0] = findText(chat.getWindow().getDecorView(), text)) != null, 10000)) {
            throw new AssertionError("no \"" + text + "\" in " + visibleTexts(chat.getWindow().getDecorView()));
        }
        View view = v[0];
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        // The long press starts a menu activity for a result, and this returns that request so
        // choose can run it.
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    /** Picks an item of the context menu and hands its answer back to the chat. */
    private static void choose(ChatActivity chat, ShadowActivity.IntentForResult asked, int item) throws Exception {
        // The menu is started as the system would start it, and the assertion fails when the
        // wanted item is hidden for this message.
        Activity menu = launch(asked.intent);
        assertEquals(View.VISIBLE, menu.findViewById(item).getVisibility());
        menu.findViewById(item).performClick();
        // Robolectric does not route results by itself, so the menu's result code and data are
        // handed to the chat as onActivityResult would receive them.
        shadowOf(chat).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    /** The avatar beside the bubble showing text. */
    private static View avatarOf(ChatActivity chat, String text) throws Exception {
        View[] v = new View[1];
        assertTrue(until(() -> (v[0] = findText(chat.getWindow().getDecorView(), text)) != null, 10000));
        // Climbs from the bubble text to its EaseChatRow, the whole message row that holds the
        // avatar beside the bubble.
        View row = v[0];
        while (!(row instanceof EaseChatRow)) row = (View) row.getParent();
        List<View> all = new ArrayList<>();
        collect(row, all);
        // The first ImageView in the row, in depth-first order, that takes both clicks and long
        // presses counts as the avatar.
        for (View a : all) if (a instanceof ImageView && a.hasOnClickListeners() && a.isLongClickable()) return a;
        throw new AssertionError("no avatar");
    }

    /**
     * Adds v and then all its descendants in depth-first pre-order, so a row appears before the
     * views inside it.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> events(String user) {
        List<String> out = new ArrayList<>();
        // Reads the user's pending events on the server from position 0 and turns each into its
        // JSON string, which tests search with contains.
        JsonArray evs = ChatStore.of(server.store).poll(user, 0).getAsJsonArray("events");
        for (int i = 0; i < evs.size(); i++) out.add(evs.get(i).toString());
        return out;
    }

    private static boolean shows(Activity screen, String text) {
        // Matches whole texts only: a view showing "你好 hello!" does not count as showing "你好
        // hello".
        return visibleTexts(screen.getWindow().getDecorView()).contains(text);
    }

    /** Logs in as me and opens the chat with the friend: contacts tab, the friend's row, profile, 发送消息. */
    private static ChatActivity openFriendChat(Store.User me, Store.User friend) throws Exception {
        // Logs in through the login screen every time, so each test begins from a fresh main
        // screen.
        return friendChat(loginAs(me.phone, me.password), friend);
    }

    private static ChatActivity friendChat(MainXActivity main, Store.User friend) throws Exception {
        ChatActivity.activityInstance = null; // the chat screens of earlier tests are never destroyed
        ((ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(1).performClick();
        tap(main, friend.nick);
        // Tapping the friend opens the profile screen, and its 发送消息 button opens the chat with
        // that friend.
        Activity profile = follow(com.talnoria.jpzclim.activity.UserProfileXActivity.class, 10000);
        tap(profile, "发送消息");
        return follow(ChatActivity.class, 10000);
    }

    private static EaseChatPrimaryMenu bar(Activity chat) {
        // The bar holds the text input and the send button. Tests read its isOpenGroup flag, which
        // they expect true where the member may not speak and false for owners and managers.
        return ((EaseChatInputMenu) chat.findViewById(R.id.chat_x_input_menu)).getPrimaryMenu();
    }

    private static EditText input(Activity chat) {
        return bar(chat).getEditText();
    }

    private static Store.Group group(Store.User owner, Store.User... members) {
        // The group name takes its number from the phone counter, so no two groups share a name
        // and tap can find the right row.
        Store.Group g = server.store.createGroup(owner.id, "群" + PHONES.incrementAndGet(), "", 1);
        // Each member is added with the owner as the one who adds, so the server lists them before
        // the app asks.
        for (Store.User m : members) server.store.addMember(g, m.id, owner.id);
        return g;
    }

    /** From the main screen: contacts tab, the group list, the group's row. */
    private static ChatActivity openGroupChat(MainXActivity main, Store.Group g) throws Exception {
        ((ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(1).performClick();
        // Opens the group list from the contacts tab, then taps the group's row by its name.
        main.findViewById(R.id.group_item).performClick();
        Activity list = follow(com.talnoria.jpzclim.activity.GroupListActivity.class, 10000);
        tap(list, g.name);
        ChatActivity chat = follow(ChatActivity.class, 10000);
        // Once the chat is up, the list screen is finished.
        list.finish();
        return chat;
    }

    private static void send(ChatActivity chat, String text) throws Exception {
        // Fills the input first, because the 发送 button sends whatever the input holds at the
        // moment it is tapped.
        input(chat).setText(text);
        tap(chat, "发送");
    }

    /** The TXT messages of user's copy of a conversation on the chat server, as stored (encrypted). */
    /** The friend has my messages on the server and my client has heard each send succeed (recall and delete for both wait for it). */
    private static boolean delivered(Store.User me, Store.User friend, int count) {
        // Passing false does not create the conversation, so null means the client has no chat
        // with this friend yet.
        EMConversation c = EMClient.getInstance().chatManager().getConversation(friend.id, EMConversation.EMConversationType.Chat, false);
        // Counts the friend's copy on the server: with count 2, a third message there, or only
        // one, both give false.
        if (c == null || history(friend.id, me.id).size() != count) return false;
        for (EMMessage m : c.getAllMessages()) {
            // Any sent message still sending or failed keeps this false, even when the server
            // already holds it.
            if (m.direct() == EMMessage.Direct.SEND && m.status() != EMMessage.Status.SUCCESS) return false;
        }
        return true;
    }

    private static List<String> history(String user, String conversation) {
        List<String> out = new ArrayList<>();
        // Sync returns the user's copies of all conversations; only the one whose id matches is
        // read.
        JsonArray convs = ChatStore.of(server.store).sync(user).getAsJsonArray("conversations");
        for (int i = 0; i < convs.size(); i++) {
            JsonObject c = convs.get(i).getAsJsonObject();
            if (!c.get("id").getAsString().equals(conversation)) continue;
            for (int j = 0; j < c.getAsJsonArray("messages").size(); j++) {
                JsonObject m = c.getAsJsonArray("messages").get(j).getAsJsonObject();
                JsonObject body = m.getAsJsonObject("body");
                // A text message contributes its stored, encrypted body text, and any other kind
                // its type, so tests look for "FILE", "LOCATION" or "VIDEO".
                out.add(body.has("text") ? body.get("text").getAsString() : m.get("type").getAsString());
            }
        }
        return out;
    }

    /** The newest message of user's copy of a conversation on the chat server. */
    private static JsonObject last(String user, String conversation) {
        JsonArray convs = ChatStore.of(server.store).sync(user).getAsJsonArray("conversations");
        for (int i = 0; i < convs.size(); i++) {
            JsonObject c = convs.get(i).getAsJsonObject();
            JsonArray msgs = c.getAsJsonArray("messages");
            // Skips a matching conversation that has no messages, and returns null when none has
            // any, so callers can wait on non-null.
            if (c.get("id").getAsString().equals(conversation) && msgs.size() > 0) return msgs.get(msgs.size() - 1).getAsJsonObject();
        }
        return null;
    }

    /** Types "@" in a group chat: the member picker the chat asks for, started. */
    private static Activity pickAt(ChatActivity chat, ShadowActivity.IntentForResult[] asked) throws Exception {
        // Typing "@" in a group chat makes the chat start the member picker for a result.
        input(chat).append("@");
        // The request is passed out through the array because the caller must later hand the
        // picker's result back to the chat.
        asked[0] = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PickAtUserXActivity.class.getName(), asked[0].intent.getComponent().getClassName());
        return launch(asked[0].intent);
    }

    /**
     * A command message as another client would send it: the body's action is empty, and attrs
     * type and id carry what is asked and for whom, such as "dydfriend" and a user id.
     */
    private static JsonObject cmd(String to, String chatType, String type, String id) {
        JsonObject cmd = new JsonObject();
        cmd.addProperty("id", java.util.UUID.randomUUID().toString());
        cmd.addProperty("to", to);
        cmd.addProperty("type", "CMD");
        cmd.addProperty("chatType", chatType);
        JsonObject body = new JsonObject();
        // Tests add their own keys to attrs afterwards, such as a name, groupname or grade.
        body.addProperty("action", "");
        cmd.add("body", body);
        JsonObject attrs = new JsonObject();
        attrs.addProperty("type", type);
        attrs.addProperty("id", id);
        cmd.add("attrs", attrs);
        return cmd;
    }

    /**
     * A text message as another client would send it, with the body already encrypted, so the app
     * must decrypt it before showing it. The sender is the first argument given to ChatStore.send.
     */
    private static JsonObject text(String from, String to, String chatType, String plain) {
        JsonObject m = new JsonObject();
        m.addProperty("id", java.util.UUID.randomUUID().toString());
        m.addProperty("to", to);
        m.addProperty("type", "TXT");
        m.addProperty("chatType", chatType);
        JsonObject body = new JsonObject();
        body.addProperty("text", AesUtils.I().encryptI(plain));
        m.add("body", body);
        m.add("attrs", new JsonObject());
        return m;
    }

    /**
     * Sends one message and checks it three ways: one stored copy arrives for the friend, the
     * stored text differs from the plain text but decrypts to it, and the bubble shows plain text.
     */
    @Test
    public void textToFriendTravelsEncryptedAndShowsDecrypted() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        ChatActivity chat = openFriendChat(me, friend);
        send(chat, "你好 hello");
        assertTrue(until(() -> history(friend.id, me.id).size() == 1, 10000));
        String stored = history(friend.id, me.id).get(0);
        assertNotEquals("你好 hello", stored);
        assertEquals("你好 hello", AesUtils.I().decryptI(stored));
        assertTrue(until(() -> shows(chat, "你好 hello"), 8000));

        // The friend's reply goes through the server alone, so showing it proves the app receives
        // and decrypts incoming text.
        ChatStore.of(server.store).send(friend.id, text(friend.id, me.id, "Chat", "回复 reply"));
        assertTrue(until(() -> shows(chat, "回复 reply"), 10000));
    }

    @Test
    public void groupTextAndMuteRules() throws Exception {
        Store.User me = newUser();
        Store.User other = newUser();
        Store.Group owned = group(me, other);
        owned.muteAll = true;
        owned.managers.add(other.id);
        Store.Group allMuted = group(other, me);
        allMuted.muteAll = true;
        Store.Group mutedIn = group(other, me);
        mutedIn.muted.add(me.id);
        Store.Group managed = group(other, me);
        managed.muteAll = true;
        managed.managers.add(me.id);
        MainXActivity main = loginAs(me.phone, me.password);

        ChatActivity chat = openGroupChat(main, owned);
        // "语音" on the bar shows the chat has finished setting up the input before the send.
        assertTrue(until(() -> shows(chat, "语音"), 10000));
        send(chat, "大家好");
        assertTrue(until(() -> history(other.id, owned.id).size() == 1, 10000));
        assertEquals("大家好", AesUtils.I().decryptI(history(other.id, owned.id).get(0)));
        assertTrue(until(() -> shows(chat, "大家好"), 8000));
        ChatStore.of(server.store).send(other.id, text(other.id, owned.id, "GroupChat", "收到"));
        assertTrue(until(() -> shows(chat, "收到"), 10000));
        chat.finish();

        ChatActivity muted = openGroupChat(main, allMuted);
        assertTrue(until(() -> bar(muted).isOpenGroup(), 10000));
        muted.finish();
        ChatActivity shielded = openGroupChat(main, mutedIn);
        // Being muted alone, while the group is open, should also lock the bar.
        assertTrue(until(() -> bar(shielded).isOpenGroup(), 10000));
        shielded.finish();
        ChatActivity manager = openGroupChat(main, managed);
        assertTrue(until(() -> shows(manager, "语音"), 10000));
        // The check below cannot be waited for, so a full second passes first; a late update that
        // locks the manager's bar would show up by then.
        until(() -> false, 1000);
        assertTrue(!bar(manager).isOpenGroup());
    }

    @Test
    public void ordinaryMemberLockedAfterTenMessagesInAMinute() throws Exception {
        Store.User me = newUser();
        Store.User owner = newUser();
        Store.Group g = group(owner, me);
        ChatActivity chat = openGroupChat(loginAs(me.phone, me.password), g);
        // Gives the chat 1.5 s of clock to finish loading the group before the first check.
        until(() -> false, 1500);
        // Before each of the ten sends the bar must still be open, and each send is counted on the
        // owner's server copy before the next, so exactly ten messages reach the server.
        for (int i = 1; i <= 10; i++) {
            assertTrue(!bar(chat).isOpenGroup());
            send(chat, "第" + i + "条");
            int n = i;
            assertTrue(until(() -> history(owner.id, g.id).size() == n, 10000));
        }
        // After the tenth message within the minute, the bar should lock for this ordinary member.
        assertTrue(until(() -> bar(chat).isOpenGroup(), 10000));
    }

    @Test
    public void groupTheServerNoLongerHasSaysNotFoundAndCloses() throws Exception {
        Store.User me = newUser();
        Store.User owner = newUser();
        Store.Group g = group(owner, me);
        // A message from the owner gives me a conversation with the group, so after login it
        // appears in my chat list under the group id.
        ChatStore.of(server.store).send(owner.id, text(owner.id, g.id, "GroupChat", "最后一条"));
        MainXActivity main = loginAs(me.phone, me.password);
        // The group is removed only after login, so the chat list still shows it while the server
        // no longer knows it.
        server.store.groups.remove(g.id);
        tap(main, g.id);
        ChatActivity chat = follow(ChatActivity.class, 10000);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("没有发现该群信息!"), 10000));
        // Confirming the dialog should close the chat.
        tap(ShadowDialog.getLatestDialog(), "确定");
        assertTrue(chat.isFinishing());
    }

    @Test
    public void sendFileToFriend() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        ChatActivity chat = openFriendChat(me, friend);
        tap(chat, "+");
        tap(chat, "文件");
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked file lives in the app's cache directory, so the chat can read it from the
        // file URI.
        File file = new File(chat.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "file body".getBytes());
        // Hands back the result the system picker would return, and the chat then sends the file
        // as a FILE message.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(until(() -> history(friend.id, me.id).contains("FILE"), 10000));
    }

    @Test
    public void sendLocationToFriend() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        ChatActivity chat = openFriendChat(me, friend);
        // Fine location is granted, so the map screen asks for a location instead of for
        // permission.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(chat, "+");
        tap(chat, "位置");
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        Activity map = launch(asked.intent);
        // The first run has no location yet: pressing send only toasts that none was found and
        // leaves the map open.
        map.findViewById(R.id.right_layout).performClick();
        assertEquals(chat.getString(R.string.unable_to_get_loaction), toast());
        assertTrue(!map.isFinishing());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
        // The provider is turned on and a fix is fed in, then the same request is launched again
        // so the new map screen finds the location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        map = launch(asked.intent);
        Activity shown = map;
        // Coordinates are shown with six decimals: latitude 31.2304 appears as "31.230400".
        assertTrue(until(() -> shows(shown, "31.230400, 121.473700"), 8000));
        map.findViewById(R.id.right_layout).performClick();
        // The map's result goes back to the chat, which should send it as a LOCATION message.
        shadowOf(chat).receiveResult(asked.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertTrue(until(() -> history(friend.id, me.id).contains("LOCATION"), 10000));
    }

    @Test
    public void startCallFromChat() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        ChatActivity chat = openFriendChat(me, friend);
        tap(chat, "+");
        tap(chat, "语音通话");
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(VoiceNewCallHXActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(friend.id, call.getStringExtra("username"));
        // The default given is true, so a call intent missing isComingCall fails here instead of
        // passing.
        assertTrue(!call.getBooleanExtra("isComingCall", true));
        tap(chat, "+");
        tap(chat, "视频通话");
        call = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoNewCallHXActivity.class.getName(), call.getComponent().getClassName());
    }

    @Test
    public void shakeFriend() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        ChatActivity chat = openFriendChat(me, friend);
        tap(chat, "+");
        tap(chat, "群抖一抖");
        android.app.Dialog dou = ShadowDialog.getLatestDialog();
        // With a single friend the dialog asks to shake the friend.
        assertTrue(visibleTexts(dou.getWindow().getDecorView()).contains("确定要抖好友吗？"));
        dou.findViewById(R.id.tv_dou_ok).performClick();
        assertTrue(until(() -> "发送成功".equals(toast()), 10000));
        assertTrue(until(() -> shows(chat, "抖好友上线"), 8000));
        // The friend's events must name the shake kind and my id, so the other side knows who
        // shook.
        assertTrue(events(friend.id).stream().anyMatch(e -> e.contains("dydfriend") && e.contains(me.id)));
    }

    @Test
    public void ownerShakesAllGroupMembers() throws Exception {
        Store.User me = newUser();
        Store.User member = newUser();
        Store.Group g = group(me, member);
        ChatActivity chat = openGroupChat(loginAs(me.phone, me.password), g);
        assertTrue(until(() -> shows(chat, "语音"), 10000));
        tap(chat, "+");
        tap(chat, "群抖一抖");
        android.app.Dialog dou = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(dou.getWindow().getDecorView()).contains("确定要抖所有成员吗？"));
        dou.findViewById(R.id.tv_dou_ok).performClick();
        assertTrue(until(() -> "发送成功".equals(toast()), 10000));
        assertTrue(until(() -> shows(chat, "群主抖所有人上线"), 8000));
        // The quotes around dyd stop a "dydfriend" event from matching the group shake.
        assertTrue(events(member.id).stream().anyMatch(e -> e.contains("\"dyd\"") && e.contains(g.id)));
    }

    @Test
    public void shakenFriendAcceptsIntoTheChat() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        loginAs(me.phone, me.password);
        // Commands sent to me by the friend, naming the friend: as if the friend had shaken me.
        JsonObject cmd = cmd(me.id, "Chat", "dydfriend", friend.id);
        cmd.getAsJsonObject("attrs").addProperty("name", friend.nick);
        ChatStore.of(server.store).send(friend.id, cmd);
        Activity dou = follow(DouFriendActivity.class, 8000);
        // The right icon accepts, and should open the chat with the one who shook.
        dou.findViewById(R.id.iv_douf_right).performClick();
        ChatActivity chat = follow(ChatActivity.class, 10000);
        assertEquals(friend.id, chat.getToChatUsername());
        AppManager.getAppManager().removeActivity(dou); // as its onDestroy would: the next shake may show
    }

    @Test
    public void twoFriendsShakeAtOnce_eachDeclineStopsItsOwnTone() throws Exception {
        // Gives the dou tone a one-second length, so the shadow media player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
                + "/" + R.raw.dou), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> tones = new ArrayList<>();
        // Every player the app creates is collected here, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
        Store.User me = newUser();
        Store.User ann = friendOf(me), bob = friendOf(me);
        loginAs(me.phone, me.password);
        synchronized (server.store) { // both shakes come in one poll
            ChatStore.of(server.store).send(ann.id, cmd(me.id, "Chat", "dydfriend", ann.id));
            ChatStore.of(server.store).send(bob.id, cmd(me.id, "Chat", "dydfriend", bob.id));
        }
        // Each shake opens its own screen, started one after the other in arrival order.
        Activity first = follow(DouFriendActivity.class, 8000), second = follow(DouFriendActivity.class, 8000);
        // Other sounds the app plays are dropped, leaving one dou tone per shake.
        tones.removeIf(t -> t.getSourceResId() != R.raw.dou);
        assertEquals(2, tones.size());
        // The left icon declines, and it must stop only the first tone while the second keeps
        // playing.
        first.findViewById(R.id.iv_douf_lift).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, tones.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, tones.get(1).getState());
        second.findViewById(R.id.iv_douf_lift).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, tones.get(1).getState());
        // Both screens are destroyed so their players and their place in the app's screen list do
        // not carry into later tests.
        for (Activity dou : new Activity[]{first, second}) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(dou);
        }
    }

    @Test
    public void copyDecryptedText() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        ChatActivity chat = openFriendChat(me, friend);
        ChatStore.of(server.store).send(friend.id, text(friend.id, me.id, "Chat", "复制我"));
        choose(chat, longPress(chat, "复制我"), R.id.tv_menu_copy);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the plain text, not the encrypted body stored on the server.
        assertEquals("复制我", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteForMeAndForEveryone() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        ChatActivity chat = openFriendChat(me, friend);
        send(chat, "只删我的");
        send(chat, "都删掉");
        // Waits until both sends have succeeded on my side and both reached the friend, since
        // deleting for both acts on sent messages.
        assertTrue(until(() -> delivered(me, friend, 2), 10000));

        choose(chat, longPress(chat, "只删我的"), R.id.tv_menu_delete);
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        // With the checkbox left clear, deleting removes the message only from my screen.
        assertTrue(visibleTexts(ask.getWindow().getDecorView()).contains("您确定要删除这条消息吗？"));
        ask.findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue(until(() -> !shows(chat, "只删我的"), 8000));

        choose(chat, longPress(chat, "都删掉"), R.id.tv_menu_delete);
        ask = ShadowDialog.getLatestDialog();
        // Here the dialog offers to delete for the friend too, naming them by nick.
        assertTrue(visibleTexts(ask.getWindow().getDecorView()).contains("同时为'" + friend.nick + "'删除?"));
        ((CheckBox) ask.findViewById(R.id.checkbox_delemsg)).setChecked(true);
        ask.findViewById(R.id.tv_sendmsg_ok).performClick();
        // The friend's server copy drops to one message, and the one left decrypts to the message
        // deleted only for me.
        assertTrue(until(() -> !shows(chat, "都删掉") && history(friend.id, me.id).size() == 1, 10000));
        assertEquals("只删我的", AesUtils.I().decryptI(history(friend.id, me.id).get(0)));

        // The friend's own message is kept here, so its id can be looked for later.
        JsonObject theirs = text(friend.id, me.id, "Chat", "对方的");
        ChatStore.of(server.store).send(friend.id, theirs);
        events(friend.id);
        choose(chat, longPress(chat, "对方的"), R.id.tv_menu_delete);
        ask = ShadowDialog.getLatestDialog();
        ((CheckBox) ask.findViewById(R.id.checkbox_delemsg)).setChecked(true);
        ask.findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue(until(() -> !shows(chat, "对方的"), 8000));
        String msgId = theirs.get("id").getAsString();
        // Deleting the friend's message for both should send the friend a personMSG event naming
        // that message's id.
        assertTrue(until(() -> events(friend.id).stream().anyMatch(e -> e.contains("personMSG") && e.contains(msgId)), 10000));
    }

    @Test
    public void recallOwnMessage() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        ChatActivity chat = openFriendChat(me, friend);
        send(chat, "撤回我");
        // Recall waits for the send to succeed, as deleting for both does.
        assertTrue(until(() -> delivered(me, friend, 1), 10000));
        choose(chat, longPress(chat, "撤回我"), R.id.tv_menu_recall);
        // Recall removes the message both from my screen and from the friend's server copy.
        assertTrue(until(() -> !shows(chat, "撤回我") && history(friend.id, me.id).isEmpty(), 10000));
    }

    @Test
    public void mentionMembersAndAllMembersForOwner() throws Exception {
        Store.User me = newUser();
        Store.User member = newUser();
        Store.User owner = newUser();
        Store.Group mine = group(me, member);
        Store.Group theirs = group(owner, me, member);
        MainXActivity main = loginAs(me.phone, me.password);
        ChatActivity chat = openGroupChat(main, mine);
        assertTrue(until(() -> shows(chat, "语音"), 10000));
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        Activity picker = pickAt(chat, asked);
        tap(picker, member.nick);
        shadowOf(chat).receiveResult(asked[0].intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Picking a member fills the input with "@", the nick and a space.
        assertEquals("@" + member.nick + " ", input(chat).getText().toString());
        tap(chat, "发送");
        assertTrue(until(() -> last(member.id, mine.id) != null, 10000));
        // The member's id travels in the message's em_at_list attribute, so the server copy must
        // carry it.
        assertTrue(last(member.id, mine.id).getAsJsonObject("attrs").get("em_at_list").toString().contains(member.id));

        picker = pickAt(chat, asked);
        tap(picker, "所有成员");
        shadowOf(chat).receiveResult(asked[0].intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        tap(chat, "发送");
        assertTrue(until(() -> history(member.id, mine.id).size() == 2, 10000));
        // Mentioning everyone sets em_at_list to "ALL", not to a list of ids.
        assertEquals("ALL", last(member.id, mine.id).getAsJsonObject("attrs").get("em_at_list").getAsString());
        chat.finish();

        ChatActivity plain = openGroupChat(main, theirs);
        // Lets the chat load the group for 1.5 s before typing "@".
        until(() -> false, 1500);
        Activity plainPicker = pickAt(plain, asked);
        assertTrue(until(() -> shows(plainPicker, member.nick), 10000));
        assertTrue(!shows(plainPicker, "所有成员"));
    }

    @Test
    public void longPressOnAMemberAvatarMentionsThem() throws Exception {
        Store.User me = newUser();
        Store.User member = newUser();
        Store.Group g = group(me, member);
        // A message from the member puts their avatar beside a bubble in the group chat.
        ChatStore.of(server.store).send(member.id, text(member.id, g.id, "GroupChat", "我是成员"));
        ChatActivity chat = openGroupChat(loginAs(me.phone, me.password), g);
        assertTrue(until(() -> shows(chat, "语音"), 10000));
        View avatar = avatarOf(chat, "我是成员");
        // A long press on another member's avatar should put the mention in the input, with no
        // picker.
        avatar.performLongClick();
        assertEquals("@" + member.nick + " ", input(chat).getText().toString());
    }

    @Test
    public void sendVideoThenWatchAndSaveIt() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        ChatActivity chat = openFriendChat(me, friend);
        tap(chat, "+");
        tap(chat, "视频");
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Cancelling the gallery picker must leave the chat ready for the camera path that
        // follows.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        tap(chat, "拍摄");
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(VideoCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        File video = new File(chat.getCacheDir(), "clip.mp4");
        // The video file holds 2048 zero bytes, and the thumbnail is a real 64x64 JPEG so it can
        // be decoded.
        Files.write(video.toPath(), new byte[2048]);
        File thumb = new File(chat.getCacheDir(), "clip.jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Hands the chat what the camera screen returns: video path, thumbnail path and duration
        // in extras.
        shadowOf(chat).receiveResult(camera.intent, 62, new Intent().putExtra("path", video.getAbsolutePath())
                .putExtra("image", thumb.getAbsolutePath()).putExtra("time", "3000"));
        assertTrue(until(() -> history(friend.id, me.id).contains("VIDEO"), 10000));

        View[] bubble = new View[1];
        assertTrue(until(() -> {
            List<View> all = new ArrayList<>();
            collect(chat.getWindow().getDecorView(), all);
            // The loop keeps the last row it finds, the newest message, which is the video just
            // sent.
            for (View v : all) if (v instanceof EaseChatRow) bubble[0] = v;
            return bubble[0] != null;
        }, 8000));
        List<View> inRow = new ArrayList<>();
        collect(bubble[0], inRow);
        // Inside the row, the first long-clickable view that is not an ImageView is the bubble;
        // the avatar is an ImageView and is skipped.
        for (View v : inRow) if (v.isLongClickable() && !(v instanceof ImageView)) { v.performClick(); break; }
        VideoActivity player = follow(VideoActivity.class, 10000);
        player.findViewById(R.id.right_layout).performClick();
        // The save toast starts with "保存成功:" and goes on with the path of the saved file.
        assertTrue(until(() -> toast() != null && toast().startsWith("保存成功:"), 10000));
        File saved = new File(toast().substring("保存成功:".length()));
        // The file must exist and sit in a directory whose path ends in jpzim/downvideo.
        assertTrue(saved.exists() && saved.getParentFile().getPath().endsWith("jpzim/downvideo"));
    }

    @Test
    public void shakenMemberRefusesGroupShake() throws Exception {
        Store.User me = newUser();
        Store.User owner = newUser();
        Store.Group g = group(owner, me);
        loginAs(me.phone, me.password);
        // A group shake command from the owner, carrying the group's name, the owner's nick and
        // grade 1.
        JsonObject cmd = cmd(g.id, "GroupChat", "dyd", g.id);
        cmd.getAsJsonObject("attrs").addProperty("groupname", g.name);
        cmd.getAsJsonObject("attrs").addProperty("adminname", owner.nick);
        cmd.getAsJsonObject("attrs").addProperty("grade", 1);
        ChatStore.of(server.store).send(owner.id, cmd);
        DouNewActivity dou = follow(DouNewActivity.class, 8000);
        assertEquals(g.id, dou.getIntent().getStringExtra("groupid"));
        // The left control refuses, and should close the shake screen.
        dou.findViewById(R.id.line_dou_left).performClick();
        assertTrue(dou.isFinishing());
        AppManager.getAppManager().removeActivity(dou);
    }

    @Test
    public void groupShakeToneIsReleasedWhenTheScreenCloses() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source gets a one-second length, so whichever tone the screen picks can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent shake = new Intent(RuntimeEnvironment.getApplication(), DouNewActivity.class)
                .putExtra("groupid", "g1").putExtra("groupname", "抖群").putExtra("grade", 1);
        // setup() runs the screen through create, start, resume and visible in one call.
        ActivityController<DouNewActivity> dou = Robolectric.buildActivity(DouNewActivity.class, shake).setup();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        dou.get().findViewById(R.id.line_dou_left).performClick();
        // Runs the rest of the life cycle, so the screen's teardown releases the tone and the
        // player reaches END.
        dou.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}

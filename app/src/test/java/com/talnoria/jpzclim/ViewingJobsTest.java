/*
 * Robolectric tests that fill a server-side store with users, groups, friendships and chat
 * messages, log in through the app, and check what the viewing screens show. The screens covered
 * are the own profile on the third bottom tab, the profile or group details behind a chat's title
 * button, a member's group profile behind their avatar, video download, playback and saving, and
 * the group notice list. Seeding skips the app: say and message write straight into ChatStore, and
 * api posts a form to the store's base URL with a fresh token. Assertions read both the views and
 * the stored server copy of a conversation, through stored, history and unread.
 */
package com.talnoria.jpzclim;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.utils.AesUtils;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.talnoria.jpzclim.activity.GroupDetailsXActivity;
import com.talnoria.jpzclim.activity.GroupNotifyActivity;
import com.talnoria.jpzclim.activity.GroupProfileXActivity;
import com.talnoria.jpzclim.activity.UserProfileXActivity;
import com.talnoria.jpzclim.activity.VideoActivity;
import com.talnoria.jpzclim.fragment.SettingsclFragment;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.CustomJzvd.MyJzvdStd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ChatStore;
import stubserver.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Viewing: own profile, chat details, a member's profile, videos, group notices. */
@RunWith(RobolectricTestRunner.class)
public class ViewingJobsTest extends AppTestBase {
    /**
     * Seeded from the clock so that phone numbers are unlikely to repeat across runs, and
     * incremented by each newUser so they stay unique within a run. The modulo keeps the start
     * below 1,000,000: a nanoTime ending in 123456 starts the counter at 123456, so the first
     * phone is 13600123457.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    @Test
    public void meTabShowsOwnProfile() throws Exception {
        Store.User me = newUser();
        me.nick = "小明同学";
        // Gives the user an uploaded avatar, so the cached avatar URL can be compared below with
        // the store's file URL for it.
        me.portrait = server.store.saveUpload(new byte[]{1, 2, 3}, "image/png", ".png");
        MainXActivity main = loginAs(me.phone, me.password);
        ((ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(2).performClick();
        TextView name = main.findViewById(R.id.tv_mine_name), num = main.findViewById(R.id.tv_mine_num);
        // The name only appears after the profile has loaded, so this polls for up to 5 s instead
        // of reading once.
        assertTrue(runUntil(() -> "小明同学".contentEquals(name.getText()), 5000));
        assertEquals("畅撩号:" + me.accountId, num.getText().toString());
        // The avatar is checked through the user cache, keyed by user id, not through the image
        // view.
        assertEquals(server.store.fileUrl(me.portrait), UserCacheManager.get(me.id).getAvatarUrl());

        // without a token the header is blank
        ShareTokenUtils.putToken(main, "");
        // update is called by hand on each SettingsclFragment the activity holds, so the empty
        // token takes effect without switching tabs.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsclFragment) ((SettingsclFragment) f).update();
        }
        assertEquals("", name.getText().toString());
        assertEquals("", num.getText().toString());
    }

    @Test
    public void chatTitleOpensProfileOrGroupDetails() throws Exception {
        // friendOf makes a second user and stores an accepted friend request between the two, so
        // they can chat one to one.
        Store.User me = newUser(), friend = friendOf(me);
        // The last argument comes back as the grouptype extra (2) on the details screen checked
        // below.
        Store.Group g = server.store.createGroup(me.id, "周末读书", "", 2);
        server.store.addMember(g, friend.id, me.id);
        // Both conversations are seeded on the server, so they are in the list after login;
        // tapText later finds them by these texts.
        say(friend, me.id, "Chat", "单聊你好");
        say(friend, g.id, "GroupChat", "群里你好");
        MainXActivity main = loginAs(me.phone, me.password);

        tapText(main, "单聊你好");
        ChatActivity single = follow(ChatActivity.class, 5000);
        titleButton(single).performClick();
        UserProfileXActivity profile = follow(UserProfileXActivity.class, 5000);
        // The profile is opened for the chat peer, whose id is passed as the username extra.
        assertEquals(friend.id, profile.getIntent().getStringExtra("username"));
        assertTrue(runUntil(() -> showsText(profile, friend.nick), 5000));
        // once the chat below is gone (the system reclaimed it), "发送消息" opens it again
        single.finish();
        // finish only marks the activity as finishing here, so onDestroy is driven explicitly to
        // make the chat really gone before the profile's send button is tapped.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(single);
        tapText(profile, "发送消息");
        assertEquals(friend.id, follow(ChatActivity.class, 5000).getToChatUsername());

        tapText(main, "群里你好");
        ChatActivity group = follow(ChatActivity.class, 5000);
        // the button answers once the group's detail has come
        GroupDetailsXActivity details = clickUntil(titleButton(group), GroupDetailsXActivity.class);
        assertEquals(g.id, details.getIntent().getStringExtra("groupId"));
        assertEquals(2, details.getIntent().getIntExtra("grouptype", 0));
        // me created the group, so the details screen is opened with admin true.
        assertTrue(details.getIntent().getBooleanExtra("admin", false));
        assertTrue(runUntil(() -> showsText(details, "周末读书"), 5000));
    }

    @Test
    public void memberAvatarInGroupChatOpensTheirGroupProfile() throws Exception {
        // me and member join as plain members and owner is a third user, so tapping a member's
        // avatar leads to a group profile, not to group details.
        Store.User me = newUser(), owner = newUser(), member = newUser();
        Store.Group g = server.store.createGroup(owner.id, "登山队", "", 1);
        server.store.addMember(g, me.id, owner.id);
        server.store.addMember(g, member.id, owner.id);
        say(member, g.id, "GroupChat", "明天几点出发");
        say(me, g.id, "GroupChat", "我八点到");
        MainXActivity main = loginAs(me.phone, me.password);
        tapText(main, "我八点到");
        ChatActivity chat = follow(ChatActivity.class, 5000);

        GroupProfileXActivity profile = clickUntil(avatar(chat, "明天几点出发"), GroupProfileXActivity.class);
        // The profile is handed the tapped message, whose sender must be the member.
        assertEquals(member.id, profile.getIntent().<com.hyphenate.chat.EMMessage>getParcelableExtra("message").getFrom());
        assertTrue(runUntil(() -> showsText(profile, member.nick), 5000));

        // my own avatar opens nothing
        Thread.sleep(1100);
        avatar(chat, "我八点到").performClick();
        // A condition that is never true makes this wait the full 300 ms before checking that no
        // activity was started.
        runUntil(() -> false, 300);
        // getNextStartedActivity gives null when no activity start was recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void videoFromChatPlaysAndSaves() throws Exception {
        Store.User me = newUser(), friend = friendOf(me);
        // A fixed seed gives the same 20,000 random bytes on every run, so the downloaded and
        // saved copies can be compared byte for byte.
        byte[] video = new byte[20000];
        new java.util.Random(7).nextBytes(video);
        JsonObject body = new JsonObject();
        body.addProperty("fileName", "clip.mp4");
        body.addProperty("size", video.length);
        // The URL points at the uploaded file; duration 3 is what shows as 0:03 on the bubble
        // tapped below.
        body.addProperty("url", server.store.fileUrl(server.store.saveUpload(video, "video/mp4", ".mp4")));
        body.addProperty("duration", 3);
        // send takes the sender id first and the message, whose to names the recipient, second.
        ChatStore.of(server.store).send(friend.id, message(me.id, "Chat", "VIDEO", body));
        MainXActivity main = loginAs(me.phone, me.password);
        tapText(main, "[视频]");
        ChatActivity chat = follow(ChatActivity.class, 5000);

        tapText(chat, "\u25B6 0:03");
        // Tapping the video first opens a dialog, and its ok button leads on to the player.
        Dialog download = ShadowDialog.getLatestDialog();
        download.findViewById(R.id.tv_sendmsg_ok).performClick();
        // The longer wait covers the download; the player gets the local file, whose bytes must
        // match the upload.
        VideoActivity player = follow(VideoActivity.class, 10000);
        String path = player.getIntent().getStringExtra("localPath");
        assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));
        MyJzvdStd jz = player.findViewById(R.id.jz_video);
        // The player's data source must be that same local path.
        assertEquals(path, jz.jzDataSource.getCurrentUrl());

        player.findViewById(R.id.right_layout).performClick();
        // Saving is reported by a toast whose text after the prefix is the saved file's path.
        assertTrue(runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存成功:"), 5000));
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("保存成功:".length()));
        // Saved videos go under jpzim/downvideo on external storage, with an .mp4 name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "jpzim/downvideo"), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".mp4"));
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void groupEventsArriveAsGroupNotices() throws Exception {
        Store.User me = newUser(), owner = newUser();
        Store.Group g = server.store.createGroup(owner.id, "羽毛球群", "", 1);
        Store.Group g2 = server.store.createGroup(owner.id, "篮球群", "", 1);
        server.store.addMember(g2, me.id, owner.id);
        MainXActivity main = loginAs(me.phone, me.password);

        // Adding me to g and then removing me produces two system messages: the invite and the
        // removal.
        assertEquals(200, api(owner, "AddGroupUser", "group_id", g.id, "user_ids", me.id));
        assertEquals(200, api(owner, "delGroup", "group_id", g.id, "user_ids", me.id));
        assertTrue(runUntil(() -> showsText(main, "羽毛球群:你已被" + owner.nick + "移出群聊"), 8000));
        // ChatStore.SYSTEM is the conversation that holds group events for the user.
        List<String> stored = history(me.id, ChatStore.SYSTEM);
        assertEquals(2, stored.size());
        // Stored texts are encrypted strings, not raw JSON; decrypting the first gives a JSON
        // payload that names group g.
        assertFalse(stored.get(0).startsWith("{"));
        assertTrue(AesUtils.I().decryptI(stored.get(0)).contains("\"group_id\":\"" + g.id + "\""));

        tapText(main, "群通知");
        GroupNotifyActivity notices = follow(GroupNotifyActivity.class, 5000);
        RecyclerView list = notices.findViewById(R.id.rv_groupnotify);
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        // The newest notice, the removal, is row 0, and the invite is row 1.
        assertEquals(listOf("羽毛球群", "你已被" + owner.nick + "移出群聊"), visibleTexts(row(list, 0)));
        assertEquals(listOf("羽毛球群", owner.nick + "邀请你加入了群聊"), visibleTexts(row(list, 1)));
        // Opening the notice list must mark the system conversation read on the server.
        assertTrue(runUntil(() -> unread(me.id, ChatStore.SYSTEM) == 0, 5000));

        // a notice coming while the list is open is shown on top
        assertEquals(200, api(owner, "GroupDel", "group_id", g2.id));
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 3, 8000));
        assertEquals(listOf("篮球群", "群主已解散该群"), visibleTexts(row(list, 0)));

        // clearing
        notices.findViewById(R.id.right_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_imgsave_one).performClick();
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 0, 5000));
        assertTrue(runUntil(() -> history(me.id, ChatStore.SYSTEM).isEmpty(), 5000));
    }

    @Test
    public void anImageAmongTheNoticesLeavesTheNoticesShown() throws Exception {
        Store.User me = newUser(), owner = newUser();
        Store.Group g = server.store.createGroup(owner.id, "乒乓球群", "", 1);
        MainXActivity main = loginAs(me.phone, me.password);
        // An empty IMAGE message in the system conversation: the adapter counts it with the invite
        // (2 items), yet the invite, being newer, stays as row 0.
        ChatStore.of(server.store).send(ChatStore.SYSTEM, message(me.id, "Chat", "IMAGE", new JsonObject()));
        assertEquals(200, api(owner, "AddGroupUser", "group_id", g.id, "user_ids", me.id));
        assertTrue(runUntil(() -> showsText(main, "乒乓球群:" + owner.nick + "邀请你加入了群聊"), 8000));

        tapText(main, "群通知");
        GroupNotifyActivity notices = follow(GroupNotifyActivity.class, 5000);
        RecyclerView list = notices.findViewById(R.id.rv_groupnotify);
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        assertEquals(listOf("乒乓球群", owner.nick + "邀请你加入了群聊"), visibleTexts(row(list, 0)));
    }

    // ------------------------------------------------------------------ helpers

    private static Store.User newUser() {
        // Phones are 136 plus the counter padded to eight digits, and every user has the same
        // password.
        return server.store.createUser("136" + String.format("%08d", PHONES.incrementAndGet()), "pass1234");
    }

    /**
     * The request goes from the new user to me and me accepts it, so both sides end up friends.
     */
    private static Store.User friendOf(Store.User me) {
        Store.User other = newUser();
        server.store.addFriendRequest(other.id, me.id, "");
        server.store.acceptFriendRequest(me.id, other.id);
        return other;
    }

    /**
     * A minimal message envelope for ChatStore: the random id keeps each message distinct, and
     * attrs is always an empty object.
     */
    private static JsonObject message(String to, String chatType, String type, JsonObject body) {
        JsonObject m = new JsonObject();
        m.addProperty("id", UUID.randomUUID().toString());
        m.addProperty("to", to);
        m.addProperty("type", type);
        m.addProperty("chatType", chatType);
        m.add("body", body);
        m.add("attrs", new JsonObject());
        return m;
    }

    /** Sends a text as the user does: encrypted. */
    private static void say(Store.User from, String to, String chatType, String text) {
        JsonObject body = new JsonObject();
        // The text is encrypted with the same AesUtils the app uses, so the app decrypts it like a
        // real message.
        body.addProperty("text", AesUtils.I().encryptI(text));
        ChatStore.of(server.store).send(from.id, message(to, chatType, "TXT", body));
    }

    /** Calls the backend as the user would through the app; returns the answer's code. */
    private static int api(Store.User as, String name, String... kv) throws Exception {
        // Each call gets a new token for the user. kv must alternate key and value; values are
        // URL-encoded, but keys are written as given.
        StringBuilder form = new StringBuilder("token=").append(server.store.newToken(as));
        for (int i = 0; i < kv.length; i += 2) form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.store.baseUrl + "/api/" + name).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the form as body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Only the code field of the JSON answer is returned; an HTTP error status makes
        // getInputStream throw instead.
        try (InputStream in = c.getInputStream()) {
            String answer = new String(readAll(in), StandardCharsets.UTF_8);
            return new com.google.gson.JsonParser().parse(answer).getAsJsonObject().get("code").getAsInt();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Syncs the user's conversations from ChatStore and collects every message of the one whose id
     * matches; an unknown id gives an empty list.
     */
    private static List<JsonObject> stored(String user, String conversation) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray convs = ChatStore.of(server.store).sync(user).getAsJsonArray("conversations");
        for (int i = 0; i < convs.size(); i++) {
            JsonObject c = convs.get(i).getAsJsonObject();
            if (!c.get("id").getAsString().equals(conversation)) continue;
            for (int j = 0; j < c.getAsJsonArray("messages").size(); j++) out.add(c.getAsJsonArray("messages").get(j).getAsJsonObject());
        }
        return out;
    }

    /** The texts of user's copy of a conversation on the chat server, as stored. */
    private static List<String> history(String user, String conversation) {
        List<String> out = new ArrayList<>();
        // Each stored message must have a body with a text field, or this throws.
        for (JsonObject m : stored(user, conversation)) out.add(m.getAsJsonObject("body").get("text").getAsString());
        return out;
    }

    private static int unread(String user, String conversation) {
        int n = 0;
        // Counts the messages whose unread flag is true.
        for (JsonObject m : stored(user, conversation)) if (m.get("unread").getAsBoolean()) n++;
        return n;
    }

    private static List<String> listOf(String... texts) {
        // Arrays.asList gives a fixed-size list that assertEquals compares element by element with
        // the adapter row's texts.
        return java.util.Arrays.asList(texts);
    }
    /** The chat title bar's right button (the stand-in title bar gives it no id: left, right, title). */
    private static View titleButton(Activity chat) {
        return ((ViewGroup) chat.findViewById(R.id.chat_x_title_bar)).getChildAt(1);
    }

    /** The sender's avatar on the chat row showing the text. */
    private static View avatar(Activity chat, String text) throws Exception {
        // A one-element array lets the lambda pass the found view out.
        View[] v = new View[1];
        assertTrue(runUntil(() -> (v[0] = findText(chat.getWindow().getDecorView(), text)) != null, 5000));
        View row = v[0];
        while (!(row instanceof EaseChatRow)) row = (View) row.getParent();
        // The avatar is taken to be the first clickable ImageView, depth first, within that row.
        ImageView avatar = firstImage(row);
        assertTrue(avatar != null && avatar.hasOnClickListeners());
        return avatar;
    }

    /**
     * Depth-first search that returns the first ImageView with a click listener, or null when the
     * tree has none.
     */
    private static ImageView firstImage(View v) {
        if (v instanceof ImageView && v.hasOnClickListeners()) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = firstImage(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View row(RecyclerView list, int position) {
        // An explicit measure and layout at 1080 by 4000 px makes the RecyclerView bind its first
        // rows. Without a layout pass, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}

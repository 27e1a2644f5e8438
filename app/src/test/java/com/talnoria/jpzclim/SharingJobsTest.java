/*
 * Robolectric tests for group-send, sharing a contact card, searching the chat list, and
 * forwarding, all run against the in-process stub server in `server.store`. Helpers set up data on
 * the server before login. They create users with distinct phones, make them friends, and inject
 * messages through `ChatStore`. They read a peer's synced history back to check what arrived. UI
 * helpers build a message row straight from the chat list's adapter, long-press its bubble to open
 * `ContextMenuActivity`, and hand the menu's result code back to the chat with `receiveResult`.
 * Results from the forward and pick screens are also passed on by hand. The store is shared by all
 * tests, so each test makes fresh users.
 */
package com.talnoria.jpzclim;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.chatuidemo.ui.ContextMenuActivity;
import com.hyphenate.chatuidemo.ui.ForwardMessageActivity;
import com.hyphenate.easeui.utils.AesUtils;
import com.talnoria.jpzclim.activity.AllMsgActivity;
import com.talnoria.jpzclim.activity.AuxiliaryActivity;
import com.talnoria.jpzclim.activity.CardActivity;
import com.talnoria.jpzclim.activity.PickContactXActivity;
import com.talnoria.jpzclim.activity.SearchActivity;
import com.talnoria.jpzclim.activity.UserDetaXActivity;
import com.talnoria.jpzclim.activity.UserProfileXActivity;
import com.talnoria.jpzclim.activity.UserSetActivity;
import com.talnoria.jpzclim.activity.WholeActivity;
import com.talnoria.jpzclim.bean.ChatListBean;
import com.talnoria.jpzclim.bean.PickContactXBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ChatStore;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing: group-send, contact cards, local search, forwarding. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest extends AppTestBase {
    /**
     * The counter starts at nanoTime mod 10000 times 100, so runs started at different moments
     * draw from different number ranges. For example, a nanoTime ending in 4321 starts at 432100.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 10000) * 100);

    /**
     * `incrementAndGet` gives each call its own number, zero-padded to eight digits. With a
     * counter of 432101 the phone is 13600432101. Every user gets the password pass1234.
     */
    private static Store.User newUser() {
        return server.store.createUser("136" + String.format("%08d", PHONES.incrementAndGet()), "pass1234");
    }

    /**
     * The new user sends the request and me accepts it, so the returned user is already a
     * confirmed friend of me on the server.
     */
    private static Store.User friendOf(Store.User me) {
        Store.User other = newUser();
        server.store.addFriendRequest(other.id, me.id, "hi");
        server.store.acceptFriendRequest(me.id, other.id);
        return other;
    }

    /** A text (encrypted as the app sends it) from one user to a user or group, through the chat service. */
    private static void write(Store.User from, String to, boolean group, String plain) {
        JsonObject body = new JsonObject();
        // The text is encrypted with the same `AesUtils` instance the app uses. `plainText`
        // reverses it.
        body.addProperty("text", AesUtils.I().encryptI(plain));
        JsonObject m = new JsonObject();
        // Every message gets a fresh random id.
        m.addProperty("id", UUID.randomUUID().toString());
        m.addProperty("to", to);
        m.addProperty("type", "TXT");
        // `chatType` chooses group or one-to-one delivery, and `to` must then be a group id or a
        // user id to match.
        m.addProperty("chatType", group ? "GroupChat" : "Chat");
        m.add("body", body);
        m.add("attrs", new JsonObject());
        ChatStore.of(server.store).send(from.id, m);
    }

    /** The messages the peer's copy of the conversation with conv holds on the chat server. */
    private static List<JsonObject> history(String user, String conv) {
        // If the user has no conversation with that id, the result is an empty list.
        List<JsonObject> out = new ArrayList<>();
        // `sync` returns all of the user's conversations. Only those whose id equals `conv` are
        // kept, and their messages are appended in the order the server lists them.
        JsonArray convs = ChatStore.of(server.store).sync(user).getAsJsonArray("conversations");
        for (int i = 0; i < convs.size(); i++) {
            JsonObject c = convs.get(i).getAsJsonObject();
            if (!c.get("id").getAsString().equals(conv)) continue;
            for (int j = 0; j < c.getAsJsonArray("messages").size(); j++) out.add(c.getAsJsonArray("messages").get(j).getAsJsonObject());
        }
        return out;
    }

    private static String plainText(JsonObject msg) {
        // Works only on a text message, because it reads `body.text`.
        return AesUtils.I().decryptI(msg.getAsJsonObject("body").get("text").getAsString());
    }

    private static boolean toastSays(String text) throws Exception {
        // Polls for up to 5000 ms. Only the latest toast is compared, so a matching toast that a
        // later one replaced does not count.
        return runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /**
     * The index is the child's position in the bottom bar. The tests use 2 to reach 辅助功能 and 1 to
     * reach the friends list.
     */
    private static void tab(MainXActivity main, int i) {
        ((ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(i).performClick();
    }

    /** The chat's row of the message for which test holds, built as the list builds it. */
    private static View messageRow(ChatActivity chat, java.util.function.Predicate<com.hyphenate.chat.EMMessage> test) throws Exception {
        // A breadth-first search below `chat_x_message_list` for the first `ListView`. The id may
        // name a wrapper around the list.
        ListView messages = null;
        List<View> all = new ArrayList<>();
        all.add(chat.findViewById(R.id.chat_x_message_list));
        while (messages == null && !all.isEmpty()) {
            View v = all.remove(0);
            if (v instanceof ListView) messages = (ListView) v;
            else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.add(((ViewGroup) v).getChildAt(i));
        }
        ListView list = messages;
        // The one-element array lets the lambda record the match. The loop does not stop early, so
        // the last matching position wins.
        int[] pos = {-1};
        assertTrue("message shown", runUntil(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object m = list.getAdapter().getItem(i);
                if (m instanceof com.hyphenate.chat.EMMessage && test.test((com.hyphenate.chat.EMMessage) m)) pos[0] = i;
            }
            return pos[0] >= 0;
        }, 10000));
        // With a null `convertView` the adapter inflates and binds a fresh row. Clicks on it run
        // the listeners the adapter set, even though the row is not attached to the list.
        return list.getAdapter().getView(pos[0], null, list);
    }

    /** Long-presses the text's bubble and picks the forward item; returns the forward screen. */
    private static ForwardMessageActivity forward(ChatActivity chat, String plain) throws Exception {
        // The bubble's long-press leads through the context menu, and `chooseForward` returns the
        // menu's answer to the chat. The chat then starts the forward screen that `follow` waits
        // for.
        chooseForward(chat, textRow(chat, plain));
        return follow(ForwardMessageActivity.class, 5000);
    }

    private static View textRow(ChatActivity chat, String plain) throws Exception {
        return messageRow(chat, m -> m.getBody() instanceof com.hyphenate.chat.EMTextMessageBody
                && plain.equals(AesUtils.I().decryptI(((com.hyphenate.chat.EMTextMessageBody) m.getBody()).getMessage())));
    }

    /** Long-presses the row's bubble and picks the forward item in the menu. */
    private static void chooseForward(ChatActivity chat, View row) throws Exception {
        // Breadth-first, the first long-clickable `LinearLayout` in the row is taken as the
        // bubble.
        List<View> views = new ArrayList<>();
        views.add(row);
        while (!views.isEmpty()) {
            View v = views.remove(0);
            if (v instanceof LinearLayout && v.isLongClickable()) {
                v.performLongClick();
                break;
            }
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        Activity menu = follow(ContextMenuActivity.class, 5000);
        Intent menuRequest = menu.getIntent();
        // Pressing forward finishes the menu with result code 3. The test checks that code and
        // then passes it to the chat together with the menu's request intent, since the chat
        // reacts only to a delivered result.
        menu.findViewById(R.id.tv_menu_forward).performClick();
        assertEquals(3, shadowOf(menu).getResultCode());
        shadowOf(chat).receiveResult(menuRequest, 3, null);
    }

    /** 我 → 辅助功能 → 开始群发, pick two friends, write once: each gets it, the third friend nothing. */
    @Test
    public void groupSendReachesThePickedFriends() throws Exception {
        Store.User me = newUser();
        // c is never picked, so it checks that the message reaches only the chosen friends.
        Store.User a = friendOf(me), b = friendOf(me), c = friendOf(me);
        MainXActivity main = loginAs(me.phone, me.password);
        tab(main, 2);
        tapText(main, "辅助功能");
        tapText(follow(AuxiliaryActivity.class, 5000), "开始群发");
        WholeActivity whole = follow(WholeActivity.class, 5000);
        // Waiting for c's nick shows that the whole friend list has loaded before anything is
        // tapped.
        assertTrue(runUntil(() -> showsText(whole, c.nick), 5000));

        // Pressing "next" with nobody picked only shows a toast. `startNext` is null because no
        // screen was started.
        whole.findViewById(R.id.right_layout).performClick();
        assertEquals("请选择成员", ShadowToast.getTextOfLatestToast());
        assertNull(startNext());
        tapText(whole, a.nick);
        tapText(whole, b.nick);
        // The button's label counts the picked friends: two taps give (2).
        assertTrue(showsText(whole, "下一步(2)"));
        whole.findViewById(R.id.right_layout).performClick();
        AllMsgActivity send = follow(AllMsgActivity.class, 5000);
        assertTrue(runUntil(() -> showsText(send, "你将发消息给2位朋友:"), 3000));
        // A second screen is built from the same intent and recreated to check that the header
        // appears exactly once after a configuration change. It is destroyed afterwards, and the
        // test goes on with `send`.
        ActivityController<AllMsgActivity> turned = Robolectric.buildActivity(AllMsgActivity.class, send.getIntent()).setup().recreate();
        assertEquals("one page after a rotation", 1, java.util.Collections.frequency(visibleTexts(screenRoot(turned.get())), "你将发消息给2位朋友:"));
        turned.pause().stop().destroy();

        // Sending with an empty box is refused with a toast.
        send.findViewById(R.id.tv_allmsg_send).performClick();
        assertEquals("请输入群发内容", ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.edit_allmsg)).setText("周末聚餐");
        send.findViewById(R.id.tv_allmsg_send).performClick();
        assertTrue(toastSays("发送成功"));
        // A successful send closes both the composer and the picker.
        assertTrue(send.isFinishing());
        assertTrue(whole.isFinishing());
        // Each picked friend's copy of the chat with me must hold exactly one message.
        assertTrue(runUntil(() -> history(a.id, me.id).size() == 1 && history(b.id, me.id).size() == 1, 5000));
        assertEquals("周末聚餐", plainText(history(a.id, me.id).get(0)));
        assertEquals("周末聚餐", plainText(history(b.id, me.id).get(0)));
        assertTrue(history(c.id, me.id).isEmpty());
        assertTrue("kept out of the sender's own chats", runUntil(() -> {
            // Idling the main looper 200 ms on each poll lets the app's pending local work run.
            // Only after that is the local conversation with a checked, and it must be missing or
            // empty.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            EMConversation conv = EMClient.getInstance().chatManager().getAllConversations().get(a.id);
            return conv == null || conv.getAllMessages().isEmpty();
        }, 5000));
    }

    /** A friend's settings → 分享名片, pick another friend: they get a [名片] that opens the card's user. */
    @Test
    public void shareCardSendsACardThatOpensTheUser() throws Exception {
        Store.User me = newUser();
        Store.User owner = friendOf(me), to = friendOf(me);
        MainXActivity main = loginAs(me.phone, me.password);
        tab(main, 1);
        tapText(main, owner.nick);
        UserProfileXActivity profile = follow(UserProfileXActivity.class, 5000);
        UserSetActivity settings = clickUntil(profile.findViewById(R.id.right_layout), UserSetActivity.class);
        settings.findViewById(R.id.line_userset_cardsend).performClick();
        CardActivity card = follow(CardActivity.class, 5000);
        assertTrue(runUntil(() -> showsText(card, to.nick), 5000));
        // The friend whose card is shared is left out of the recipient list.
        assertFalse("the card's own user is not offered", showsText(card, owner.nick));
        EditText box = card.findViewById(R.id.edit_xsearch);
        // A synthetic down and up at (5, 5), 50 ms apart, stands in for a finger tap on the search
        // box.
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue("a tap on the search box lets the user type", box.isFocused());
        tapText(card, to.nick);
        // Tapping a friend opens a confirm dialog, and only its OK button sends.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue(toastSays("发送成功"));
        assertTrue(runUntil(() -> history(to.id, me.id).size() == 1, 5000));
        JsonObject sent = history(to.id, me.id).get(0);
        // The card's body text is compared raw: it is the plain marker [名片]. The user it points to
        // travels in attrs as `type` "person" and `id`.
        assertEquals("[名片]", sent.getAsJsonObject("body").get("text").getAsString());
        assertEquals("person", sent.getAsJsonObject("attrs").get("type").getAsString());
        assertEquals(owner.id, sent.getAsJsonObject("attrs").get("id").getAsString());

        // Me logs out, and the test waits until the logout has finished before logging in as the
        // recipient, who must see the card in their own chat.
        DemoHelper.getInstance().logout(true, null);
        assertTrue(runUntil(() -> !DemoHelper.getInstance().isLoggedIn(), 5000));
        ChatActivity chat = openChat(loginAs(to.phone, to.password), me.id);
        // `getStringAttribute` with the default "" lets messages without a `type` attribute be
        // skipped.
        View row = messageRow(chat, m -> "person".equals(m.getStringAttribute("type", "")));
        tapText(row, "个人名片");
        UserDetaXActivity opened = follow(UserDetaXActivity.class, 5000);
        // The detail screen receives the card owner's id in the "userid" extra.
        assertEquals(owner.id, opened.getIntent().getStringExtra("userid"));
    }

    /** The chat list's search bar finds friends (nick, 畅撩号) and groups in the caches and opens their chats. */
    @Test
    public void searchFindsFriendsAndGroupsAndOpensTheirChats() throws Exception {
        Store.User me = newUser();
        Store.User friend = friendOf(me);
        // Dropping the nick's first two characters gives a key that is part of both the friend's
        // nick and the group's name. One query is therefore expected to find both.
        String key = friend.nick.substring(2);
        Store.Group group = server.store.createGroup(me.id, "群" + key, "", 1);
        MainXActivity main = loginAs(me.phone, me.password);
        // The search reads the local caches, so the test waits until they hold exactly one friend
        // and one group. The main looper is idled 500 ms on each try.
        assertTrue("friends and groups cached", runUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return FriendsCacheManager.getAll().size() == 1 && GroupListManager.getAll().size() == 1;
        }, 10000));
        main.findViewById(R.id.tv_chatlist_search).performClick();
        SearchActivity search = follow(SearchActivity.class, 5000);
        EditText box = search.findViewById(R.id.edit_xsearch);
        RecyclerView results = search.findViewById(R.id.rl_acti_fragment);

        box.setText(key);
        // A group result also shows the label 群聊.
        assertTrue(runUntil(() -> showsText(search, friend.nick) && showsText(search, "群" + key) && showsText(search, "群聊"), 5000));
        box.setText("");
        // These counts are read at once, with no wait. Clearing the box or typing a query with no
        // match must empty the results straight away.
        assertEquals("an empty query shows nothing", 0, results.getAdapter().getItemCount());
        box.setText("无此人");
        assertEquals(0, results.getAdapter().getItemCount());
        // Searching by `accountId` instead of nick must give exactly one row, the friend.
        box.setText(friend.accountId);
        assertTrue(runUntil(() -> showsText(search, friend.nick), 3000));
        assertEquals(1, results.getAdapter().getItemCount());

        tapText(search, friend.nick);
        // A one-to-one chat is started with `userId` and no `chatType`. A group chat carries
        // `chatType` 2 and the group's id as `userId`.
        Intent single = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(friend.id, single.getStringExtra("userId"));
        assertFalse(single.hasExtra("chatType"));
        box.setText(key);
        tapText(search, "群" + key);
        Intent groupChat = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), groupChat.getComponent().getClassName());
        assertEquals(group.id, groupChat.getStringExtra("userId"));
        assertEquals(2, groupChat.getIntExtra("chatType", 0));
    }

    /**
     * Long-press a friend's text → 转发 → 选择联系人, pick the friend under the second letter, confirm: the
     * receiver gets the same text, encrypted in transit.
     */
    @Test
    public void forwardTextToAnotherFriend() throws Exception {
        Store.User me = newUser();
        // The nicks are set so the picker sorts them under the letters C and Y. The remark 老楚
        // belongs to me's friendship with a, so searching for the remark must find a's nick.
        Store.User b = friendOf(me), a = friendOf(me);
        a.nick = "楚云";
        b.nick = "燕歌";
        server.store.friend(me.id, a.id).remark = "老楚";
        write(a, me.id, false, "转发这句 forward");
        ChatActivity chat = openChat(loginAs(me.phone, me.password), a.id);
        ForwardMessageActivity pick = forward(chat, "转发这句 forward");
        pick.findViewById(R.id.tv_pickcontactnew_friend).performClick();
        PickContactXActivity friends = follow(PickContactXActivity.class, 5000);
        assertTrue(runUntil(() -> visibleTexts(screenRoot(friends)).containsAll(Arrays.asList("C", "楚云", "Y", "燕歌")), 5000));
        EditText box = friends.findViewById(R.id.edit_xsearch);
        box.setText("老楚");
        assertTrue("the search finds a friend by remark", runUntil(() -> showsText(friends, "楚云") && !showsText(friends, "燕歌"), 3000));
        box.setText("");
        assertTrue(runUntil(() -> showsText(friends, "燕歌"), 3000));
        tapText(friends, b.nick);
        assertTrue(friends.isFinishing());
        // The pick screen finishes with a result, and the test passes that result to the forward
        // screen by hand. The screen then opens the confirm dialog naming b.
        shadowOf(pick).receiveResult(friends.getIntent(), shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(showsText(confirm, "确定转发到:" + b.nick + "?"));
        confirm.findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue(toastSays("发送成功"));
        assertTrue(pick.isFinishing());
        assertTrue(runUntil(() -> history(b.id, me.id).size() == 1, 5000));
        JsonObject got = history(b.id, me.id).get(0);
        // The forwarded copy is sent from me, not from a, the original author.
        assertEquals(me.id, got.get("from").getAsString());
        // The raw text stored on the server must not contain the readable word, so it travels
        // encrypted. Decrypting it gives the original sentence.
        assertFalse(got.getAsJsonObject("body").get("text").getAsString().contains("forward"));
        assertEquals("转发这句 forward", plainText(got));
    }

    /** Forwarding checks: a group is refused until the server's forward list has come, and then when I am muted in it. */
    @Test
    public void forwardToGroupRefusedBeforeTheListAndWhenMuted() throws Exception {
        Store.User me = newUser();
        // owner is not me's friend. Me joins owner's group and is put on its muted list.
        Store.User a = friendOf(me), owner = newUser();
        Store.Group muted = server.store.createGroup(owner.id, "禁言群", "", 1);
        server.store.addMember(muted, me.id, owner.id);
        muted.muted.add(me.id);
        // The group message gives me a group conversation. `pickRow` needs the group to have a row
        // in the forward picker.
        write(owner, muted.id, true, "群里一句");
        write(a, me.id, false, "转发这句");
        ChatActivity chat = openChat(loginAs(me.phone, me.password), a.id);
        chooseForward(chat, textRow(chat, "转发这句"));
        ForwardMessageActivity pick;
        // While this block holds the store's monitor, server work that locks the store waits. The
        // first tap on the group row therefore happens before the forward list can arrive.
        synchronized (server.store) { // the server is slow: the forward list has not come yet
            pick = follow(ForwardMessageActivity.class, 5000);
            pickRow(pick, muted.id);
            assertEquals("网络缓慢,不能转发到群!", ShadowToast.getTextOfLatestToast());
        }
        // Once the lock is released, the tap is retried until the list has come and the muted
        // refusal is shown.
        assertTrue(runUntil(() -> {
            pickRow(pick, muted.id);
            return "您被禁言,不能转发!".equals(ShadowToast.getTextOfLatestToast());
        }, 5000));
        // Neither refusal may open the forward confirmation, and the forward screen stays open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && visibleTexts(screenRoot(d)).toString().contains("确定转发到"));
        }
        assertFalse(pick.isFinishing());
    }

    /** Forwarding a video: one not downloaded yet is fetched through the download dialog, then forwarded. */
    @Test
    public void forwardVideoDownloadsItFirst() throws Exception {
        Store.User me = newUser();
        Store.User a = friendOf(me), b = friendOf(me);
        // b's earlier text gives b a conversation with me. It also means that b's copy later holds
        // two messages, with the video second.
        write(b, me.id, false, "在吗");
        JsonObject body = new JsonObject();
        body.addProperty("fileName", "clip.mp4");
        // The video is a 5-byte upload. `size` matches it, so after the download the local file
        // must be exactly 5 bytes.
        body.addProperty("url", server.store.fileUrl(server.store.saveUpload(new byte[]{1, 2, 3, 4, 5}, "video/mp4", ".mp4")));
        body.addProperty("size", 5);
        body.addProperty("duration", 2);
        JsonObject m = new JsonObject();
        m.addProperty("id", UUID.randomUUID().toString());
        m.addProperty("to", me.id);
        m.addProperty("type", "VIDEO");
        m.add("body", body);
        ChatStore.of(server.store).send(a.id, m);
        ChatActivity chat = openChat(loginAs(me.phone, me.password), a.id);
        com.hyphenate.chat.EMMessage[] video = {null};
        // The assignment inside the predicate records the video message while matching. It is
        // always non-null for a real message, so the condition depends only on the type.
        View row = messageRow(chat, x -> x.getType() == com.hyphenate.chat.EMMessage.Type.VIDEO && (video[0] = x) != null);
        String local = ((com.hyphenate.chat.EMVideoMessageBody) video[0].getBody()).getLocalUrl();
        // The video has not been downloaded, so its local path does not exist yet.
        assertFalse(new java.io.File(local).exists());
        // The shadow retriever answers for the local path with the values registered here, keyed
        // as they stand. A frame is registered at 1000000 microseconds.
        ShadowMediaMetadataRetriever.addMetadata(local, 18, "64"); // what a player would read off the file
        ShadowMediaMetadataRetriever.addMetadata(local, 19, "64");
        ShadowMediaMetadataRetriever.addMetadata(local, 9, "2000");
        ShadowMediaMetadataRetriever.addFrame(local, 1000000L, android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888));

        chooseForward(chat, row);
        ForwardMessageActivity pick = follow(ForwardMessageActivity.class, 5000);
        tapText(pick, b.nick);
        // The first OK confirms the forward. Because the file is missing, a `DownLoadDialog`
        // follows, and its OK starts the download that comes before the send.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue("download asked", runUntil(() -> ShadowDialog.getLatestDialog() instanceof com.talnoria.jpzclim.dialog.DownLoadDialog, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue(runUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(5, new java.io.File(local).length());
        assertTrue(runUntil(() -> history(b.id, me.id).size() == 2, 5000));
        JsonObject got = history(b.id, me.id).get(1);
        assertEquals("VIDEO", got.get("type").getAsString());
        assertEquals(me.id, got.get("from").getAsString());
    }

    /** Taps the forward picker's row of this chat, as its list binds it. */
    @SuppressWarnings("unchecked")
    private static void pickRow(ForwardMessageActivity pick, String chatId) throws Exception {
        RecyclerView rv = pick.findViewById(R.id.rv_pickcontactnew);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        // The adapter's private `mItems` list is read by reflection from `BaseRecyclerAdapter`. If
        // that field is renamed, `getDeclaredField` throws.
        java.lang.reflect.Field f = com.talnoria.jpzclim.adapter.BaseRecyclerAdapter.class.getDeclaredField("mItems");
        f.setAccessible(true);
        List<PickContactXBean> items = (List<PickContactXBean>) f.get(adapter);
        for (int i = 0; i < items.size(); i++) {
            if (!chatId.equals(items.get(i).getUserid())) continue;
            // A fresh holder is created and bound for that position. The click then runs exactly
            // the listener the adapter binds, whether or not the row is laid out on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            holder.itemView.findViewById(R.id.list_itease_layout).performClick();
            return;
        }
        // No item with that chat id exists, so the test fails.
        throw new AssertionError("no row for " + chatId);
    }
}

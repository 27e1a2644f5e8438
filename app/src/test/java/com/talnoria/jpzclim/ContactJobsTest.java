/*
 * Runs the app's contact features end to end under Robolectric against a stub server. Each test
 * seeds users, friendships, requests or messages straight into the server's store, logs in through
 * the UI and clicks through the screens. It then checks both what the views show and what the
 * store now holds. Static helpers create users with fresh phone numbers, make friendships, find
 * and click views by their text, fake pull-to-refresh drags and post chat messages on a user's
 * behalf. The static main field keeps the main screen of the latest login, so login must run
 * before any step that reads it.
 */
package com.talnoria.jpzclim;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.talnoria.jpzclim.activity.AddContXActivity;
import com.talnoria.jpzclim.activity.ReportActivity;
import com.talnoria.jpzclim.activity.ModifyUserActivity;
import com.talnoria.jpzclim.activity.UserProfileXActivity;
import com.talnoria.jpzclim.activity.UserSetActivity;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.activity.UserDetaXActivity;
import com.talnoria.jpzclim.activity.UserFrRemarkActivity;
import com.talnoria.jpzclim.fragment.ContclListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts: the contact list, friend requests, a friend's profile and settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest extends AppTestBase {
    /**
     * Seeded from System.nanoTime() modulo one million, so separate runs start from different
     * numbers and repeated runs against the same store are unlikely to reuse a phone. Starting
     * below one million, the counter cannot overflow in practice.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    /** A new user on the server with its own phone number and the given nickname. */
    private static Store.User user(String nick) {
        // The modulo keeps the counter to eight digits, so the number is always eleven characters;
        // a counter of 123457 gives "13500123457". Every user gets the password "pass123", which
        // login relies on.
        Store.User u = server.store.createUser(String.format("135%08d", PHONES.incrementAndGet() % 100000000), "pass123");
        // The nickname is written onto the store's record directly, not through any app screen.
        u.nick = nick;
        return u;
    }

    private static void befriend(Store.User a, Store.User b) {
        // A request between the two is recorded with an empty reason and accepted at once in the
        // store, so the pair are friends before any screen loads.
        server.store.addFriendRequest(b.id, a.id, "");
        server.store.acceptFriendRequest(a.id, b.id);
    }

    /** The main screen of the last login. */
    private static MainXActivity main;

    private static MainXActivity login(Store.User u) throws Exception {
        // Besides returning the main screen, this overwrites the static main field, which later
        // helpers and tests read.
        return main = loginAs(u.phone, "pass123");
    }

    /** The contacts tab of the main screen, chosen by its bottom tab. */
    private static ContclListFragment contactsTab(MainXActivity main) {
        ((android.view.ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(1).performClick();
        // Idling the main looper lets the fragment transaction started by the tab click commit
        // before the fragment list is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first fragment of the contacts-list type wins; if none is attached yet, the
        // AssertionError below fails the test.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContclListFragment) return (ContclListFragment) f;
        }
        throw new AssertionError("no contacts tab");
    }

    /** Pulls the view down with a finger as far as a refresh needs. */
    private static void pullDown(View v) {
        // Every event reuses the same down time and event time; the gesture is judged only by its
        // positions.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
        // Ten MOVE events at y = 40, 80, …, 400 follow the DOWN at y = 10, so the finger travels
        // 390 pixels before lifting at 400.
        for (int y = 40; y <= 400; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 400, 0));
    }

    /** Clicks the view showing the text; fails when none does. */
    private static void clickText(View root, String text) {
        // The failure message lists the texts that are visible, to show what the screen held
        // instead.
        View v = withText(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text + ": " + visibleTexts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static View withText(View v, String text) {
        // Visibility is checked on each node, so a hidden or gone parent hides its whole subtree
        // from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matching is exact on the full text, not a substring; "Amy" does not match "Amy2".
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                // Depth-first in child order: the first visible match found is returned, even if
                // later ones exist.
                View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String toast() {
        // Only the latest toast is read, so after several toasts an assertion sees only the last.
        return ShadowToast.getTextOfLatestToast();
    }

    // ------------------------------------------------------------------ the contact list

    @Test
    public void browseContacts_starredFirstThenByLetter_pullRefreshes_offlineSays() throws Exception {
        Store.User me = user("Me"), zed = user("Zed"), amy = user("Amy"), bob = user("Bob");
        befriend(me, zed);
        befriend(me, amy);
        befriend(me, bob);
        // The star flag is set directly on me's friend entry for Bob. That makes Bob sort into the
        // starred section ahead of the letter sections, although "B" would come after "A".
        server.store.friend(me.id, bob.id).star = 1;
        ContclListFragment tab = contactsTab(login(me));
        ListView list = tab.listView;
        // The friend list loads asynchronously, so the test waits up to five seconds for all three
        // beans.
        assertTrue(runUntil(() -> tab.dataBeans.size() == 3, 5000));
        List<String> texts = visibleTexts(list);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("星标朋友", "Bob", "A", "Amy", "Z", "Zed")));
        // Expected order: starred header, Bob, then section "A" with Amy, then section "Z" with
        // Zed.
        assertTrue(texts.indexOf("Bob") < texts.indexOf("Amy") && texts.indexOf("Amy") < texts.indexOf("Zed"));

        // a friend made elsewhere shows after a pull
        Store.User cat = user("Cat");
        befriend(me, cat);
        // The drag goes to the list's parent, the container that turns a long enough pull into a
        // refresh.
        pullDown((View) list.getParent());
        assertTrue(runUntil(() -> tab.dataBeans.size() == 4, 5000));
        assertTrue(visibleTexts(list).contains("Cat"));

        // offline: a pull says so and keeps the rows
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the pull should only show the
        // network toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            pullDown((View) list.getParent());
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("网络不给力，请检查网络设置", toast());
            // The four rows already loaded are kept rather than cleared.
            assertEquals(4, tab.dataBeans.size());
        } finally {
            // Restored in finally so later steps, and any test running after a failure, see a
            // connected Wi-Fi network again.
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        }

        // the letter index: touching "Z" scrolls down to Zed's row
        for (int i = 0; i < 12; i++) befriend(me, user("Kim" + i));
        pullDown((View) list.getParent());
        assertTrue(runUntil(() -> tab.dataBeans.size() == 16, 5000));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Precondition: the last row is still off screen before the index is touched.
        assertTrue(list.getLastVisiblePosition() < list.getCount() - 1);
        View sidebar = tab.getView().findViewById(R.id.sidebar);
        // The sidebar is taken as 27 equal slots, and 25.5/27 hits the middle of the 26th, which
        // the test treats as "Z". With a height of 270 the touch lands at y = 255.
        float z = sidebar.getHeight() * 25.5f / 27;
        long t = SystemClock.uptimeMillis();
        sidebar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, z, 0));
        sidebar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, z, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the jump the list has scrolled: its first visible row is past the top and its last
        // row is on screen.
        assertTrue(list.getFirstVisiblePosition() > 1 && list.getLastVisiblePosition() == list.getCount() - 1);
        assertTrue(visibleTexts(list).contains("Zed"));
    }

    // ------------------------------------------------------------------ adding a friend

    @Test
    public void addFriendBySearch_sendsRequestWithRemark() throws Exception {
        Store.User me = user("Me"), other = user("Other");
        MainXActivity main = login(me);
        // The add icon opens a popup menu. The item at index 1 is chosen by calling its click
        // listener directly, not by clicking a menu view.
        main.findViewById(R.id.iv_chatlist_add).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        AddContXActivity add = follow(AddContXActivity.class, 3000);
        ((EditText) add.findViewById(R.id.edit_xsearch)).setText(other.accountId);
        // right_layout acts as the search action for the account id typed above.
        add.findViewById(R.id.right_layout).performClick();
        // ll_user turns visible once the search returns a user; its texts should include the found
        // nickname.
        assertTrue(runUntil(() -> add.findViewById(R.id.ll_user).getVisibility() == View.VISIBLE, 5000));
        assertTrue(visibleTexts(add.findViewById(R.id.ll_user)).contains("Other"));
        clickText(add.findViewById(R.id.ll_user), "查看");
        UserDetaXActivity detail = follow(UserDetaXActivity.class, 3000);
        // The add button is shown only after the detail screen has loaded, so the click waits for
        // it.
        assertTrue(runUntil(() -> detail.findViewById(R.id.btn_userdetax_add).getVisibility() == View.VISIBLE, 5000));
        detail.findViewById(R.id.btn_userdetax_add).performClick();
        UserFrRemarkActivity remark = follow(UserFrRemarkActivity.class, 3000);
        ((EditText) remark.findViewById(R.id.edit_xsearch)).setText("Hello from me");
        remark.findViewById(R.id.right_layout).performClick();
        // Robolectric does not return activity results on its own. The test hands the remark
        // screen's result code and intent back to the detail screen, which then sends the request.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                shadowOf(remark).getResultCode(), shadowOf(remark).getResultIntent());
        assertTrue(runUntil(() -> "好友申请已发送".equals(toast()), 5000));
        // Exactly one request should reach the other user, from me, with the typed remark as its
        // reason.
        List<Store.FriendRequest> reqs = server.store.requestsTo(other.id);
        assertEquals(1, reqs.size());
        assertEquals(me.id, reqs.get(0).from);
        assertEquals("Hello from me", reqs.get(0).reason);
    }

    @Test
    public void addFriendBySearch_refusesEmptyInputAndOwnId() throws Exception {
        Store.User me = user("Me");
        login(me);
        // The search screen is started straight from an intent rather than through the popup menu.
        AddContXActivity add = (AddContXActivity) launch(new android.content.Intent(RuntimeEnvironment.getApplication(), AddContXActivity.class));
        // Searching with an empty field raises a dialog, not a network call.
        add.findViewById(R.id.right_layout).performClick();
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请输入用户名"));
        // Dismissed so the check below reads the next dialog rather than this one.
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) add.findViewById(R.id.edit_xsearch)).setText(me.phone);
        add.findViewById(R.id.right_layout).performClick();
        assertTrue(runUntil(() -> add.findViewById(R.id.ll_user).getVisibility() == View.VISIBLE, 5000));
        clickText(add.findViewById(R.id.ll_user), "查看");
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("不能添加自己为好友"));
        // The assertion expects no further screen to have been started after the refusal.
        assertNull(startNext());
    }

    // ------------------------------------------------------------------ friend requests

    /** The unread badge of the contacts tab ("" when none shows). */
    private static String contactsBadge(MainXActivity main) {
        List<String> texts = visibleTexts(((android.view.ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(1));
        // The tab shows its label and, when there is one, the badge as its last text; texts
        // [label, "2"] give "2", and a lone label gives "".
        return texts.size() > 1 ? texts.get(texts.size() - 1) : "";
    }

    @Test
    public void acceptFriendRequest_fromNewFriends_bothSeeFriend_badgeClears() throws Exception {
        Store.User me = user("Me"), asker = user("Asker"), early = user("Early");
        stubserver.ChatStore.of(server.store).addContact(early.id, me.id, "while you were away");
        MainXActivity main = login(me);
        stubserver.ChatStore.of(server.store).addContact(asker.id, me.id, "let us talk");
        assertTrue(runUntil(() -> "2".equals(contactsBadge(main)), 8000));
        ContclListFragment tab = contactsTab(main);
        // application_item is the requests entry at the top of the contacts tab.
        tab.getView().findViewById(R.id.application_item).performClick();
        Activity requests = follow(com.talnoria.jpzclim.activity.NewXFriendsActivity.class, 3000);
        assertTrue(runUntil(() -> findText(screenRoot(requests), "Early") != null && findText(screenRoot(requests), "Asker") != null, 5000));
        // the request sent while I was logged out is refused: its row goes at once
        View row = findText(screenRoot(requests), "Early");
        while (row.findViewById(R.id.refuse) == null) row = (View) row.getParent();
        row.findViewById(R.id.refuse).performClick();
        assertTrue(runUntil(() -> findText(screenRoot(requests), "Early") == null, 5000));
        // Only Asker's request is left on the server after Early's is refused.
        assertEquals(1, server.store.requestsTo(me.id).size());
        // With one row left, the first agree button found from the screen's root belongs to
        // Asker's request.
        requests.findViewById(R.id.agree).performClick();
        assertTrue(runUntil(() -> server.store.areFriends(asker.id, me.id), 5000));
        assertTrue(server.store.requestsTo(me.id).isEmpty());
        // the asker hears of it on the chat side
        StringBuilder heard = new StringBuilder();
        // Each retry appends the latest poll to heard, so the text grows across attempts. The wait
        // ends once "accepted" appears anywhere in it.
        assertTrue(runUntil(() -> heard.append(stubserver.ChatStore.of(server.store).poll(asker.id, 0)).indexOf("accepted") >= 0, 5000));
        // Asker's synced state must now list my id among its contacts.
        assertTrue(stubserver.ChatStore.of(server.store).sync(asker.id).getAsJsonObject("state").getAsJsonArray("contacts").toString().contains(me.id));
        // back on the main screen: the badge is gone and the contact list holds the new friend
        assertTrue(runUntil(() -> "".equals(contactsBadge(main)) && tab.dataBeans.size() == 1, 5000));
        assertEquals("Asker", tab.dataBeans.get(0).getTarget_user_nickname());
    }

    @Test
    public void refuseFriendRequest_fromFriendsInfo() throws Exception {
        Store.User me = user("Me"), asker = user("Asker2");
        MainXActivity main = login(me);
        stubserver.ChatStore.of(server.store).addContact(asker.id, me.id, "hello");
        assertTrue(runUntil(() -> !"".equals(contactsBadge(main)), 8000));
        // This request list opens from the main screen's entry, a different route from the
        // contacts-tab entry used in the test above.
        main.findViewById(R.id.line_chatlist_newfriends).performClick();
        Activity requests = follow(com.talnoria.jpzclim.activity.FriendsXActivity.class, 3000);
        android.support.v7.widget.RecyclerView rows = requests.findViewById(R.id.rl_friends_fragment);
        // The single pending request should give exactly one row.
        assertTrue(runUntil(() -> rows.getChildCount() == 1, 5000));
        Thread.sleep(600);
        rows.getChildAt(0).findViewById(R.id.iv_invitexmsg_item).performClick();
        Activity info = follow(com.talnoria.jpzclim.activity.FriendsInfoActivity.class, 3000);
        assertTrue(visibleTexts(info.getWindow().getDecorView()).toString(), visibleTexts(info.getWindow().getDecorView()).contains("hello"));
        // Refusing should finish the info screen with result code 121, remove the request on the
        // server and leave the pair unfriended.
        info.findViewById(R.id.iv_newfriendinfo_refuse).performClick();
        assertTrue(runUntil(info::isFinishing, 5000));
        assertEquals(121, shadowOf(info).getResultCode());
        assertTrue(server.store.requestsTo(me.id).isEmpty());
        assertTrue(!server.store.areFriends(me.id, asker.id));
        // The result is handed back by hand, as Robolectric will not deliver it, and the list
        // should then drop the row.
        shadowOf(requests).receiveResult(shadowOf(requests).getNextStartedActivityForResult().intent, 121, shadowOf(info).getResultIntent());
        assertTrue(runUntil(() -> rows.getChildCount() == 0, 5000));
    }

    // ------------------------------------------------------------------ a friend's profile

    /** Logs in as me and opens the friend's profile from the contacts tab. */
    private static UserProfileXActivity openProfile(Store.User me, Store.User friend) throws Exception {
        ContclListFragment tab = contactsTab(login(me));
        // The friend list loads asynchronously, so this waits until the friend's bean arrives
        // before searching for its index.
        assertTrue(runUntil(() -> {
            for (ContXBean.DataBean b : tab.dataBeans) if (b.getUser_id().equals(friend.id)) return true;
            return false;
        }, 5000));
        int row = 0;
        while (!tab.dataBeans.get(row).getUser_id().equals(friend.id)) row++;
        // Item positions count the list's header views, so one header with the friend at index 2
        // gives position 3.
        tab.listView.performItemClick(null, row + tab.listView.getHeaderViewsCount(), 0);
        UserProfileXActivity profile = follow(UserProfileXActivity.class, 3000);
        // The profile is ready once it shows the friend's account id after its label prefix.
        assertTrue(runUntil(() -> visibleTexts(profile.getWindow().getDecorView()).contains("畅撩号:" + friend.accountId), 5000));
        return profile;
    }

    private static UserSetActivity openSettings(UserProfileXActivity profile) throws Exception {
        // Settings open from the profile's right_layout, repeating the click until the settings
        // screen starts.
        return clickUntil(profile.findViewById(R.id.right_layout), UserSetActivity.class);
    }

    @Test
    public void viewProfile_friendSeesRows_nonFriendIsTurnedAway() throws Exception {
        Store.User me = user("Me"), pal = user("Pal"), stranger = user("Stranger");
        befriend(me, pal);
        UserProfileXActivity profile = openProfile(me, pal);
        List<String> texts = visibleTexts(profile.getWindow().getDecorView());
        // A friend's profile shows its title, the nickname and both the send-message and call
        // buttons.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("个人资料", "Pal", "发送消息", "语音视频通话")));

        // The same launch path opens a profile for a user who is not my friend.
        UserProfileXActivity.launch(profile, stranger.id);
        UserProfileXActivity other = follow(UserProfileXActivity.class, 3000);
        assertTrue(runUntil(() -> visibleTexts(other.getWindow().getDecorView()).contains("Stranger"), 5000));
        // A stranger gets no send-message button, and editing the remark is refused with a toast
        // and no new screen.
        assertTrue(!visibleTexts(other.getWindow().getDecorView()).contains("发送消息"));
        other.findViewById(R.id.line_userprofilex_editname).performClick();
        assertEquals("您需要先加好友！", toast());
        assertNull(startNext());
    }

    @Test
    public void setRemark_savedOnServer_emptyRefused() throws Exception {
        Store.User me = user("Me"), pal = user("Pal");
        befriend(me, pal);
        UserProfileXActivity profile = openProfile(me, pal);
        ModifyUserActivity modify = clickUntil(profile.findViewById(R.id.line_userprofilex_editname), ModifyUserActivity.class);
        ((EditText) modify.findViewById(R.id.edit_xsearch)).setText("");
        // An empty remark is refused with a toast and the screen stays open.
        modify.findViewById(R.id.right_layout).performClick();
        assertEquals("请填写内容", toast());
        ((EditText) modify.findViewById(R.id.edit_xsearch)).setText("Old Pal");
        modify.findViewById(R.id.right_layout).performClick();
        assertTrue(runUntil(modify::isFinishing, 5000));
        // A saved remark finishes the screen with result code 23 and is stored on my friend entry.
        assertEquals(23, shadowOf(modify).getResultCode());
        assertEquals("Old Pal", server.store.friend(me.id, pal.id).remark);
        // the contact list shows the remark, and so does the profile once the list has been read again
        ContclListFragment tab = contactsTab(main);
        assertTrue(runUntil(() -> visibleTexts(tab.listView).contains("Old Pal"), 5000));
        // Rerunning the profile's resume path lets it reread the list, after which it should show
        // the remark after its nickname label.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        assertTrue(runUntil(() -> visibleTexts(profile.getWindow().getDecorView()).contains("昵称:Old Pal"), 5000));
    }

    @Test
    public void pinMuteStar_switchesMoveOnTheServersYes() throws Exception {
        Store.User me = user("Me"), pal = user("Pal"), bob = user("Bob");
        befriend(me, pal);
        befriend(me, bob);
        sendText(pal, me, "earlier");
        // The 5 ms pause gives Bob's message a later time, so the chat list starts as Bob above
        // Pal.
        Thread.sleep(5);
        sendText(bob, me, "later");
        UserSetActivity set = openSettings(openProfile(me, pal));
        // listsChats is given the ids in the order the chats are expected to appear on the main
        // screen.
        assertTrue(listsChats(main, bob.id, pal.id));
        EaseSwitchButton pin = set.findViewById(R.id.switch_one), mute = set.findViewById(R.id.switch_two),
                star = set.findViewById(R.id.switch_three);
        pin.performClick();
        assertTrue(runUntil(pin::isSwitchOpen, 5000));
        // A pinned chat is stored in my pins as "1:" followed by the friend's id.
        assertTrue(server.store.pins(me.id).contains("1:" + pal.id));
        assertTrue("the pinned chat goes on top", listsChats(main, pal.id, bob.id));
        mute.performClick();
        assertTrue(runUntil(mute::isSwitchOpen, 5000));
        // Muting sets shield to 1 and starring sets star to 1 on my friend entry, each after the
        // switch shows open.
        assertEquals(1, server.store.friend(me.id, pal.id).shield);
        star.performClick();
        assertTrue(runUntil(star::isSwitchOpen, 5000));
        assertEquals(1, server.store.friend(me.id, pal.id).star);
        pin.performClick();
        assertTrue(runUntil(() -> !pin.isSwitchOpen(), 5000));
        // Unpinning empties the pins, and the list falls back to time order with Bob first.
        assertTrue(server.store.pins(me.id).isEmpty());
        assertTrue("back in time order", listsChats(main, bob.id, pal.id));

        // the server says no (no longer friends): the switch stays, its message shows
        server.store.removeFriend(me.id, pal.id);
        star.performClick();
        assertTrue(runUntil(() -> "对方不是你的好友".equals(toast()), 5000));
        assertTrue(star.isSwitchOpen());
    }

    @Test
    public void mutedFriend_noSoundAndNotCounted() throws Exception {
        Store.User me = user("Me"), quiet = user("Quiet"), loud = user("Loud");
        befriend(me, quiet);
        befriend(me, loud);
        UserSetActivity set = openSettings(openProfile(me, quiet));
        EaseSwitchButton mute = set.findViewById(R.id.switch_two);
        mute.performClick();
        assertTrue(runUntil(mute::isSwitchOpen, 5000));
        set.finish();
        android.os.Vibrator vibrator = (android.os.Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Thirty seconds of looper time let pending posted work run before the vibrator record is
        // reset, so nothing from setup counts below.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        org.robolectric.shadows.ShadowVibrator.reset();

        sendText(quiet, me, "psst");
        // Once the muted friend's conversation exists, the message has arrived; it must not have
        // made the phone vibrate.
        assertTrue(runUntil(() -> EMClient.getInstance().chatManager().getAllConversations().containsKey(quiet.id), 8000));
        assertTrue(!shadowOf(vibrator).isVibrating());
        Thread.sleep(1100); // the notifier rings at most once a second, by the wall clock
        sendText(loud, me, "HEY");
        // The unmuted friend's message must vibrate within eight seconds.
        assertTrue(runUntil(() -> shadowOf(vibrator).isVibrating(), 8000));
        // the messages tab counts only the loud friend's message
        List<String> badge = visibleTexts(((android.view.ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(0));
        // The messages tab badge is its last text, and it counts only the loud friend's one
        // message.
        assertEquals("1", badge.get(badge.size() - 1));
    }

    private static void sendText(Store.User from, Store.User to, String text) {
        // A text message is built with a random id, the recipient, type TXT and the text under
        // body, then posted as sent by from.
        com.google.gson.JsonObject msg = new com.google.gson.JsonObject();
        msg.addProperty("id", java.util.UUID.randomUUID().toString());
        msg.addProperty("to", to.id);
        msg.addProperty("type", "TXT");
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("text", text);
        msg.add("body", body);
        stubserver.ChatStore.of(server.store).send(from.id, msg);
    }

    // ------------------------------------------------------------------ a friend's settings and calls

    /** Clicks the confirm button of the dialog on top. */
    private static void confirm() {
        // Finds the dialog's confirm text and clicks it, then idles the main looper so work posted
        // by the click runs before the caller checks results.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void clearChatHistory_fromTheChatsSettings() throws Exception {
        Store.User me = user("Me"), pal = user("Pal");
        befriend(me, pal);
        sendText(pal, me, "old words");
        login(me);
        ListView chats = main.findViewById(R.id.list_chatlist);
        // Pal's one message should produce exactly one conversation row before it is opened.
        assertTrue(runUntil(() -> chats.getAdapter() != null && chats.getAdapter().getCount() == 1, 8000));
        chats.performItemClick(null, 0, 0);
        ChatActivity chat = follow(ChatActivity.class, 3000);
        // The conversation is read from the chat SDK's local store and must hold the one message
        // before clearing.
        EMConversation conv = EMClient.getInstance().chatManager().getAllConversations().get(pal.id);
        assertEquals(1, conv.getAllMessages().size());
        // The title bar's right-hand layout sits in a private field, so reflection reads it to
        // click through to the profile.
        java.lang.reflect.Field right = com.hyphenate.easeui.widget.EaseChatTitleBar.class.getDeclaredField("rightLayout");
        right.setAccessible(true);
        ((View) right.get(chat.findViewById(R.id.chat_x_title_bar))).performClick();
        UserProfileXActivity profile = follow(UserProfileXActivity.class, 3000);
        // Waits until the profile shows its right_layout before opening settings from it.
        assertTrue(runUntil(() -> profile.findViewById(R.id.right_layout).getVisibility() == View.VISIBLE, 5000));
        UserSetActivity set = openSettings(profile);
        set.findViewById(R.id.rl_switch_empty).performClick();
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("确定要清空Pal消息记录吗?"));
        confirm();
        // Clearing must empty the local conversation and then remove the text from my server-side
        // sync data.
        assertTrue(runUntil(() -> conv.getAllMessages().isEmpty(), 3000));
        assertTrue(runUntil(() -> !stubserver.ChatStore.of(server.store).sync(me.id).toString().contains("old words"), 3000));
    }

    @Test
    public void call_voiceReachesTheFriend_videoToo_notConnectedRefused() throws Exception {
        Store.User me = user("Me"), pal = user("Pal");
        befriend(me, pal);
        UserProfileXActivity profile = openProfile(me, pal);
        // The call button opens a dialog that offers voice or video.
        clickText(profile.getWindow().getDecorView(), "语音视频通话");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "语音通话");
        Activity voice = follow(com.hyphenate.chatuidemo.ui.VoiceNewCallHXActivity.class, 3000);
        assertTrue(visibleTexts(voice.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Pal", "正在等待对方接受邀请...")));
        // A one-element array lets the lambda keep the invite it found, while runUntil keeps
        // polling until one shows up.
        com.google.gson.JsonObject[] invite = new com.google.gson.JsonObject[1];
        assertTrue(runUntil(() -> (invite[0] = callInvite(pal)) != null, 5000));
        // The invite's attrs must mark the call as voice.
        assertEquals("voice", invite[0].getAsJsonObject("attrs").get("calltype").getAsString());
        // the friend answers: the call is on
        com.google.gson.JsonObject accept = new com.google.gson.JsonObject();
        accept.addProperty("id", java.util.UUID.randomUUID().toString());
        accept.addProperty("to", me.id);
        accept.addProperty("type", "CMD");
        accept.add("body", new com.google.gson.JsonObject());
        // The answer reuses a deep copy of the invite's attrs with action set to accept. It goes
        // back from Pal to me as a CMD message, which should switch the screen to in-call.
        com.google.gson.JsonObject attrs = invite[0].getAsJsonObject("attrs").deepCopy();
        attrs.addProperty("action", "accept");
        accept.add("attrs", attrs);
        stubserver.ChatStore.of(server.store).send(pal.id, accept);
        assertTrue(runUntil(() -> visibleTexts(voice.getWindow().getDecorView()).contains("通话中"), 8000));
        // Hanging up ends the first call before the video call is tried.
        voice.findViewById(R.id.btn_call_hangup).performClick();

        clickText(profile.getWindow().getDecorView(), "语音视频通话");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "视频通话");
        follow(com.hyphenate.chatuidemo.ui.VideoNewCallHXActivity.class, 3000);
        assertTrue(runUntil(() -> callInvite(pal) != null, 5000));

        // not connected to the chat service: no call screen
        EMClient.getInstance().logout(false);
        clickText(profile.getWindow().getDecorView(), "语音视频通话");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "语音通话");
        assertEquals("未连接到服务器", toast());
        assertNull(startNext());
    }

    /** The call invitation waiting for the user on the chat side, or null. */
    private static com.google.gson.JsonObject callInvite(Store.User u) {
        // Polls from offset 0 each time and scans every event. Events without a msg object are
        // skipped.
        for (com.google.gson.JsonElement e : stubserver.ChatStore.of(server.store).poll(u.id, 0).getAsJsonArray("events")) {
            com.google.gson.JsonObject m = e.getAsJsonObject().getAsJsonObject("msg");
            // The whole message's JSON text must contain both "callhx" and "invite" as substrings;
            // the first such message is returned.
            if (m != null && m.toString().contains("callhx") && m.toString().contains("invite")) return m;
        }
        return null;
    }

    @Test
    public void deleteFriend_goneOnBothSides_screensClosed() throws Exception {
        Store.User me = user("Me"), pal = user("Pal");
        befriend(me, pal);
        UserProfileXActivity profile = openProfile(me, pal);
        UserSetActivity set = openSettings(profile);
        set.findViewById(R.id.rl_switch_userdele).performClick();
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("确定要删除Pal吗?"));
        confirm();
        // Confirming closes both the settings and profile screens and ends the friendship in both
        // directions.
        assertTrue(runUntil(() -> set.isFinishing() && profile.isFinishing(), 8000));
        assertTrue(!server.store.areFriends(me.id, pal.id) && !server.store.areFriends(pal.id, me.id));
        ContclListFragment tab = contactsTab(main);
        // The contacts tab should then hold no friends at all.
        assertTrue(runUntil(() -> tab.dataBeans.isEmpty(), 5000));
    }

    @Test
    public void deleteFriend_serverSaysNo_dialogGoesScreensClosed() throws Exception {
        Store.User me = user("Me"), pal = user("Pal");
        befriend(me, pal);
        UserProfileXActivity profile = openProfile(me, pal);
        UserSetActivity set = openSettings(profile);
        synchronized (server.store) { // the login has run out on the server: it answers 401
            // Every token mapped to my id is removed while holding the store's monitor.
            server.store.tokens.values().removeIf(me.id::equals);
        }
        set.findViewById(R.id.rl_switch_userdele).performClick();
        confirm();
        // Even when the server refuses, both screens close and the dialog is no longer showing.
        assertTrue(runUntil(() -> set.isFinishing() && profile.isFinishing(), 8000));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void reportUser_nothingGivenRefused_reasonsSent() throws Exception {
        Store.User me = user("Me"), pal = user("Pal");
        befriend(me, pal);
        UserSetActivity set = openSettings(openProfile(me, pal));
        set.findViewById(R.id.rl_switch_report).performClick();
        ReportActivity report = follow(ReportActivity.class, 3000);
        // Sending with nothing chosen or written is refused with a toast.
        report.findViewById(R.id.tv_report).performClick();
        assertEquals("请填写信息", toast());
        report.findViewById(R.id.line_report_one).performClick();
        // Reasons one and three are chosen before the text is filled in.
        report.findViewById(R.id.line_report_three).performClick();
        ((EditText) report.findViewById(R.id.edit_report)).setText("spam");
        report.findViewById(R.id.tv_report).performClick();
        assertTrue(runUntil(() -> "举报成功".equals(toast()) && report.isFinishing(), 5000));
        // The newest report record must hold my id, Pal's id, the chosen reasons as "1,3", the
        // text, and "1".
        String[] sent = server.store.reports.get(server.store.reports.size() - 1);
        assertEquals(java.util.Arrays.asList(me.id, pal.id, "1,3", "spam", "1"), java.util.Arrays.asList(sent));
    }
}

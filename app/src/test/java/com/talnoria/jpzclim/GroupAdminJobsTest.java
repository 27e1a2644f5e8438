/*
 * Robolectric tests that drive the app's group-management screens against the in-process stub
 * server's store and check the store and the chat service afterwards. Each test seeds fresh users
 * and a group straight into the store, then logs in through the UI and walks from the group list
 * and chat title into the group details. From there it acts on management, kick, profile or
 * nickname screens. The helpers share one counter so phones, group names and message ids differ.
 * Results between screens are handed over with returnResult, since each test checks the result
 * codes that pass along the chain.
 */
package com.talnoria.jpzclim;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.cache.SqliteHelper;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.hyphenate.chatuidemo.ui.VoiceNewCallHXActivity;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.talnoria.jpzclim.activity.EditGroupNameActivity;
import com.talnoria.jpzclim.activity.GroupAddAdminActivity;
import com.talnoria.jpzclim.activity.GroupAuthorityActivity;
import com.talnoria.jpzclim.activity.GroupMemberActivity;
import com.talnoria.jpzclim.activity.GroupProfileXActivity;
import com.talnoria.jpzclim.activity.GroupXDelActivity;
import com.talnoria.jpzclim.activity.GroupXStarActivity;
import com.talnoria.jpzclim.activity.UserDetaXActivity;
import com.talnoria.jpzclim.activity.GroupDetailsXActivity;
import com.talnoria.jpzclim.activity.GroupListActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.widget.EaseChatTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ChatStore;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group administration, reached from the group chat's title through group details. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminJobsTest extends AppTestBase {
    /**
     * Starts at the clock's last four millisecond digits times 100, so runs started at different
     * times begin at different numbers: a clock ending in 1234 gives 123400, and the first user's
     * phone becomes "13700123401".
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 10000) * 100);

    /** A fresh user with a password. */
    private static Store.User newUser() {
        // %08d pads the counter to eight digits, so each phone is "137" plus eight digits, eleven
        // in all, while the counter stays below 100000000.
        return server.store.createUser("137" + String.format("%08d", SEQ.incrementAndGet()), "secret1");
    }

    /** A group of owner, then managers, then plain members. */
    private static Store.Group newGroup(Store.User owner, Store.User[] managers, Store.User... members) {
        // The counter suffix keeps each group's name unique, which openDetails relies on when it
        // finds the group in the list by its name.
        Store.Group g = server.store.createGroup(owner.id, "管理群" + SEQ.incrementAndGet(), "", 2);
        for (Store.User u : managers) {
            // Each manager joins as a member before its id goes into the store's manager set, so
            // managers count toward the member total that openDetails waits for.
            server.store.addMember(g, u.id, owner.id);
            g.managers.add(u.id);
        }
        for (Store.User u : members) server.store.addMember(g, u.id, owner.id);
        return g;
    }

    /** Logs in as the user and opens the group's details as a user would: contacts, group list, the chat, its title. */
    private static GroupDetailsXActivity openDetails(Store.User me, Store.Group g) throws Exception {
        // Logging out first lets one test open details as several users in turn; logOut returns at
        // once when no token is stored.
        logOut();
        MainXActivity main = loginAs(me.phone, me.password);
        ViewGroup tabs = main.findViewById(R.id.bottom_nav);
        // The bottom bar's second child is the tab that lists the group_item row.
        tabs.getChildAt(1).performClick();
        runUntil(() -> main.findViewById(R.id.group_item) != null, 5000);
        main.findViewById(R.id.group_item).performClick();
        GroupListActivity list = follow(GroupListActivity.class, 5000);
        // The group list loads asynchronously, so the name is polled for before click looks it up;
        // click would throw if the row were not there yet.
        assertTrue(runUntil(() -> findText(list.getWindow().getDecorView(), g.name) != null, 5000));
        click(list, g.name);
        ChatActivity chat = follow(ChatActivity.class, 5000);
        // byType finds the first EaseChatTitleBar depth-first, and its second child is the view
        // tapped to open the details.
        View right = ((ViewGroup) byType(chat.getWindow().getDecorView(), EaseChatTitleBar.class)).getChildAt(1);
        // The three-argument follow taps again every 200 ms until the details screen starts, since
        // one tap may come before the chat is ready.
        GroupDetailsXActivity details = follow(GroupDetailsXActivity.class, 8000, () -> right.performClick());
        // The member count text is built from the store's member map, so the wait ends only once
        // the details show the store's current membership.
        assertTrue(runUntil(() -> texts(details).contains(g.members.size() + "个群成员"), 5000));
        return details;
    }

    /** Logs out as the settings' logout does (chat client, token, local caches), when someone is logged in. */
    private static void logOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (TextUtils.isEmpty(ShareTokenUtils.getToken(app))) return;
        // A one-element array lets the anonymous callback set a flag that the polling lambda below
        // reads.
        boolean[] done = new boolean[1];
        DemoHelper.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String message) {
                // An error also ends the wait, so a failed chat logout still goes on to clear the
                // local state.
                done[0] = true;
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        // The wait's result is ignored: after 5000 ms the caches and token are cleared anyway.
        runUntil(() -> done[0], 5000);
        // The caches are emptied so the next user's screens don't show groups or members cached
        // for the previous user.
        UserCacheManager.getDeleAll();
        UserCacheManager.getDeleGroupUsers();
        GusNCacheManager.deleAll();
        GroupListManager.deleAll();
        // Clearing the token last is what makes the next logOut call see an empty token and return
        // early.
        ShareTokenUtils.setCleanToken(app);
    }

    /** Where the member is in the details' member list (-1 when not there). */
    private static int position(ListView list, Store.User member) {
        // A linear scan over the adapter; items that aren't member beans are skipped, and a member
        // absent from every row gives -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof GroupUserListBean.DataBean && member.id.equals(((GroupUserListBean.DataBean) item).getUser_id())) return i;
        }
        return -1;
    }

    /** Taps the member's row in the details' member list. */
    private static void tapMember(GroupDetailsXActivity details, Store.User member) throws Exception {
        ListView list = details.findViewById(R.id.list_groupdetails);
        // The wait fails the test if the member never shows up within 5000 ms.
        assertTrue(runUntil(() -> position(list, member) >= 0, 5000));
        Thread.sleep(1000);
        // The position is read again after the pause instead of reusing the one that satisfied the
        // wait, so a list redrawn in the meantime is tapped at the member's current row.
        int pos = position(list, member);
        // performItemClick is given a freshly built row view and the adapter's id, which reaches
        // the list's item click listener as a real tap would.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
    }

    /** Like follow, clicking again (the screen waits for its data) until the screen comes. */
    private static <T extends Activity> T follow(Class<T> type, long millis, Runnable click) throws Exception {
        // Holds the latest screen startNext produced across polls; a screen of another type stays
        // here and the clicking goes on.
        Activity[] reached = new Activity[1];
        runUntil(() -> {
            Activity next = startNext();
            if (next != null) reached[0] = next;
            if (!type.isInstance(reached[0])) {
                // Each retry lets the main looper run 200 ms of posted work before tapping again,
                // so with 8000 ms there are at most about forty taps.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                click.run();
            }
            return type.isInstance(reached[0]);
        }, millis);
        // runUntil's result is not trusted alone; the check here throws with the screen's class
        // name when none of the right type came.
        if (!type.isInstance(reached[0])) throw new AssertionError("did not reach " + type.getSimpleName());
        return type.cast(reached[0]);
    }

    /**
     * Depth-first search that can return the root itself; null when no view in the tree has the
     * type.
     */
    private static View byType(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = byType(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the row that shows the text (its nearest clickable view). */
    private static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    /**
     * The error lists the visible texts so a missing label can be diagnosed from the failure
     * message.
     */
    private static void click(View root, String text) {
        View v = findText(root, text);
        if (v == null) throw new AssertionError("no " + text + " in " + visibleTexts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Hands a finished screen's result to the screen that started it, as the system does. */
    private static void returnResult(Activity parent, Activity child) {
        // Robolectric does not pass a finished screen's result back by itself, so the child's
        // starting intent, result code and result intent are delivered to the parent here.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Clicks the confirm button of the dialog on top. */
    private static void confirmDialog() {
        // Always the most recent dialog; tests call this right after the step that opened it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sendmsg_ok).performClick();
    }

    private static String dialogTexts() {
        // Throws if no dialog has been shown, so callers first make sure one has appeared.
        return visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    /** What the chat service holds for the user to pick up (new messages, CMD messages). */
    private static String pending(Store.User u) {
        // Polls from position 0 and returns the events array as text, which the tests search for
        // marker strings.
        return ChatStore.of(server.store).poll(u.id, 0).get("events").toString();
    }

    /** Sends a text into the group as the user through the chat service; the error number when refused, else 0. */
    private static int sendAs(Store.User u, Store.Group g) {
        // A text message to the group with a fresh counter-based id, so every send has its own id.
        JsonObject msg = new JsonObject();
        msg.addProperty("id", "m" + SEQ.incrementAndGet());
        msg.addProperty("to", g.id);
        msg.addProperty("type", "TXT");
        msg.addProperty("chatType", "GroupChat");
        JsonObject body = new JsonObject();
        body.addProperty("message", "hi");
        msg.add("body", body);
        try {
            ChatStore.of(server.store).send(u.id, msg);
            return 0;
        } catch (ChatStore.ChatError e) {
            // The refusal's code is returned instead of thrown, so tests compare it with 215 for a
            // blocked sender and 0 for an accepted one.
            return e.code;
        }
    }

    private static String texts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView()).toString();
    }

    /** Opens group management from the details' 群管理 row. */
    private static GroupAuthorityActivity openManagement(GroupDetailsXActivity details) throws Exception {
        // The 群管理 row is waited for before clicking, since click throws when the text is not yet
        // on screen.
        assertTrue(runUntil(() -> findText(details.getWindow().getDecorView(), "群管理") != null, 5000));
        click(details, "群管理");
        return follow(GroupAuthorityActivity.class, 3000);
    }

    /** Opens the profile of the member (a row of the details' member list). */
    private static GroupProfileXActivity openProfile(GroupDetailsXActivity details, Store.User member) throws Exception {
        tapMember(details, member);
        GroupProfileXActivity profile = follow(GroupProfileXActivity.class, 3000);
        // The wait's result is not asserted; callers go on to check the profile's own controls.
        runUntil(() -> profile.findViewById(R.id.switch_grouppro) != null && texts(profile).contains(member.nick), 5000);
        return profile;
    }

    @Test
    public void managementShowsTransferAndManagersToTheOwnerOnly() throws Exception {
        Store.User owner = newUser(), manager = newUser(), member = newUser();
        Store.Group g = newGroup(owner, new Store.User[]{manager}, member);
        // Each openDetails logs out the previous user, so the owner's and the manager's views come
        // from separate sessions.
        String seen = texts(openManagement(openDetails(owner, g)));
        assertTrue(seen, seen.contains("全员禁言") && seen.contains("转让群主") && seen.contains("设置群管理员"));
        seen = texts(openManagement(openDetails(manager, g)));
        assertTrue(seen, seen.contains("全员禁言"));
        // A manager gets the mute-all row but neither of the two owner-only rows.
        assertFalse(seen, seen.contains("转让群主") || seen.contains("设置群管理员"));
    }

    @Test
    public void muteAllStopsMembersUntilLiftedAnd501ResyncsTheSwitch() throws Exception {
        Store.User owner = newUser(), member = newUser();
        Store.Group g = newGroup(owner, new Store.User[0], member);
        GroupAuthorityActivity auth = openManagement(openDetails(owner, g));
        EaseSwitchButton sw = auth.findViewById(R.id.switch_two);
        assertFalse(sw.isSwitchOpen());
        sw.performClick();
        assertTrue(runUntil(sw::isSwitchOpen, 5000));
        // The switch turning on is checked both on screen and in the store's group flag.
        assertTrue(g.muteAll);
        assertEquals(215, sendAs(member, g));
        assertEquals(0, sendAs(owner, g));
        // Turning mute-all on leaves an event containing "grouptype" in the member's pending
        // events.
        assertTrue(runUntil(() -> pending(member).contains("grouptype"), 5000));
        sw.performClick();
        assertTrue(runUntil(() -> !sw.isSwitchOpen(), 5000));
        assertFalse(g.muteAll);
        assertEquals(0, sendAs(member, g));
        // Someone else turned it on meanwhile: the server says so (501) and the switch follows.
        g.muteAll = true;
        // The store's flag is set behind the app's back, so this click asks to turn on what is
        // already on.
        sw.performClick();
        assertTrue(runUntil(sw::isSwitchOpen, 5000));
        assertEquals("已经开启全员禁言", ShadowToast.getTextOfLatestToast());
        assertTrue(g.muteAll);
    }

    @Test
    public void ownerAppointsAndRemovesAManagerSeenByOthers() throws Exception {
        Store.User owner = newUser(), member = newUser(), other = newUser();
        Store.Group g = newGroup(owner, new Store.User[0], member, other);
        GroupAuthorityActivity auth = openManagement(openDetails(owner, g));
        auth.findViewById(R.id.rl_switch_five).performClick();
        GroupAddAdminActivity admins = follow(GroupAddAdminActivity.class, 3000);
        assertTrue(runUntil(() -> findText(admins.getWindow().getDecorView(), member.nick) != null, 5000));
        // The owner is not offered as a manager candidate.
        assertFalse(texts(admins).contains(owner.nick));
        // Polled once before the change with its result unused, ahead of the checks below that the
        // later polls carry qun_auth.
        pending(other);
        click(admins, member.nick);
        assertTrue(runUntil(() -> g.managers.contains(member.id), 5000));
        assertTrue(runUntil(() -> pending(other).contains("qun_auth"), 5000));
        // After the appointment the member's row offers 取消管理, which the next click uses to remove
        // the manager.
        assertTrue(runUntil(() -> findText(admins.getWindow().getDecorView(), "取消管理") != null, 5000));
        click(admins, "取消管理");
        assertTrue(runUntil(() -> !g.managers.contains(member.id), 5000));
        assertTrue(runUntil(() -> pending(other).contains("qun_auth"), 5000));
        admins.finish();
        // Finishing the manager screen sets result code 99, and handing it back makes the
        // management screen finish with 233.
        assertEquals(99, shadowOf(admins).getResultCode());
        returnResult(auth, admins);
        assertTrue(auth.isFinishing());
        assertEquals(233, shadowOf(auth).getResultCode());
    }

    @Test
    public void ownerTransfersTheGroupAndTheNewOwnerHasTheOwnersRows() throws Exception {
        Store.User owner = newUser(), member = newUser();
        Store.Group g = newGroup(owner, new Store.User[0], member);
        GroupDetailsXActivity details = openDetails(owner, g);
        GroupAuthorityActivity auth = openManagement(details);
        auth.findViewById(R.id.rl_switch_three).performClick();
        GroupXStarActivity star = follow(GroupXStarActivity.class, 3000);
        assertTrue(runUntil(() -> findText(star.getWindow().getDecorView(), member.nick) != null, 5000));
        click(star, member.nick);
        // The confirm dialog names the chosen member followed by "?".
        assertTrue(dialogTexts(), dialogTexts().contains(member.nick + "?"));
        confirmDialog();
        assertTrue(runUntil(star::isFinishing, 5000));
        assertEquals(member.id, g.ownerId);
        // The new owner's pending events carry "qunAdmin" after the transfer.
        assertTrue(runUntil(() -> pending(member).contains("qunAdmin"), 5000));
        returnResult(auth, star);
        assertTrue(auth.isFinishing());
        // The result passes up the chain: transfer finishes management, and management's result
        // then finishes the details.
        returnResult(details, auth);
        assertTrue(runUntil(details::isFinishing, 5000));
        String seen = texts(openManagement(openDetails(member, g)));
        // Opening the details again as the former member shows the two owner-only rows to the new
        // owner.
        assertTrue(seen, seen.contains("转让群主") && seen.contains("设置群管理员"));
    }

    @Test
    public void aTransferTheServerRefusesLeavesTheCachedOwner() throws Exception {
        Store.User owner = newUser(), member = newUser();
        Store.Group g = newGroup(owner, new Store.User[0], member);
        GroupDetailsXActivity details = openDetails(owner, g);
        details.findViewById(R.id.line_groupinfo_memb).performClick(); // the member list fills the member cache
        GroupMemberActivity members = follow(GroupMemberActivity.class, 5000);
        // Waits until the member cache marks the owner's row as administrator and holds a row for
        // the member.
        assertTrue(runUntil(() -> cachedAdmins(g, owner.id) == 1 && GusNCacheManager.getGroupUsInfo(g.id, member.id) != null, 5000));
        members.finish();
        GroupAuthorityActivity auth = openManagement(details);
        auth.findViewById(R.id.rl_switch_three).performClick();
        GroupXStarActivity star = follow(GroupXStarActivity.class, 3000);
        assertTrue(runUntil(() -> findText(star.getWindow().getDecorView(), member.nick) != null, 5000));
        server.store.removeMember(g, member.id); // the member leaves meanwhile
        click(star, member.nick);
        confirmDialog();
        // The member left the store before the confirmation, so the server refuses and the toast
        // reads 该用户不是群成员.
        assertTrue(runUntil(() -> "该用户不是群成员".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(star.isFinishing());
        assertEquals(owner.id, g.ownerId);
        // The refused transfer leaves the cached rows as they were: the owner still flagged, the
        // member not.
        assertEquals(1, cachedAdmins(g, owner.id));
        assertEquals(0, cachedAdmins(g, member.id));
    }

    /** 1 when the app's member cache holds the user as the group's owner, else 0. */
    private static long cachedAdmins(Store.Group g, String userId) throws Exception {
        // Counts rows of the member cache for this group and user whose is_administrator is "1".
        return SqliteHelper.getInstance().getGusNDao().queryBuilder().where().eq("group_id", g.id)
                .and().eq("user_id", userId).and().eq("is_administrator", "1").countOf();
    }

    @Test
    public void kickSeveralMembers() throws Exception {
        Store.User owner = newUser(), manager = newUser(), a = newUser(), b = newUser(), c = newUser();
        Store.Group g = newGroup(owner, new Store.User[]{manager}, a, b, c);
        GroupDetailsXActivity details = openDetails(manager, g);
        assertTrue(runUntil(() -> details.findViewById(R.id.line_groupinfo_del).getVisibility() == View.VISIBLE, 5000));
        details.findViewById(R.id.line_groupinfo_del).performClick();
        GroupXDelActivity del = follow(GroupXDelActivity.class, 3000);
        assertTrue(runUntil(() -> findText(del.getWindow().getDecorView(), a.nick) != null, 5000));
        String seen = texts(del);
        // The manager's kick list omits the owner and the manager himself.
        assertFalse(seen, seen.contains(owner.nick) || seen.contains(manager.nick));
        assertTrue(seen, seen.contains(b.nick) && seen.contains(c.nick));
        del.findViewById(R.id.right_layout).performClick();
        // Confirming with nothing picked only shows a toast and stays on the screen.
        assertEquals("请选择成员", ShadowToast.getTextOfLatestToast());

        details.finish();
        GroupDetailsXActivity ownerDetails = openDetails(owner, g);
        assertTrue(runUntil(() -> ownerDetails.findViewById(R.id.line_groupinfo_del).getVisibility() == View.VISIBLE, 5000));
        ownerDetails.findViewById(R.id.line_groupinfo_del).performClick();
        GroupXDelActivity ownerDel = follow(GroupXDelActivity.class, 3000);
        assertTrue(runUntil(() -> findText(ownerDel.getWindow().getDecorView(), manager.nick) != null, 5000));
        seen = texts(ownerDel);
        // The owner's kick list omits the owner but, as the next clicks use, includes the manager.
        assertFalse(seen, seen.contains(owner.nick));
        click(ownerDel, manager.nick);
        click(ownerDel, a.nick);
        // A search that hides the manager leaves him picked.
        ((EditText) ownerDel.findViewById(R.id.edit_xsearch)).setText(a.accountId);
        ownerDel.findViewById(R.id.right_layout).performClick();
        assertTrue(dialogTexts().contains("确定要踢吗?"));
        confirmDialog();
        assertTrue(runUntil(ownerDel::isFinishing, 5000));
        // The kick screen finishes with result code 2333; returning it to the details refreshes
        // their member list below.
        assertEquals(2333, shadowOf(ownerDel).getResultCode());
        assertFalse(g.members.containsKey(manager.id) || g.members.containsKey(a.id));
        assertTrue(g.members.containsKey(b.id) && g.members.containsKey(c.id));
        returnResult(ownerDetails, ownerDel);
        ListView list = ownerDetails.findViewById(R.id.list_groupdetails);
        // The list refreshes from the server: a kicked, b still there.
        assertTrue(runUntil(() -> position(list, a) < 0 && position(list, b) >= 0, 5000));
    }

    @Test
    public void muteAndFollowOneMember() throws Exception {
        Store.User owner = newUser(), member = newUser();
        Store.Group g = newGroup(owner, new Store.User[0], member);
        GroupProfileXActivity profile = openProfile(openDetails(owner, g), member);
        profile.findViewById(R.id.btn_grouppro_shield).performClick();
        assertTrue(dialogTexts().contains("确定要禁言吗?"));
        confirmDialog();
        assertTrue(runUntil(profile::isFinishing, 5000));
        // Muting one member puts the id in the store's muted set, makes that member's sends come
        // back as 215 and leaves a qun_shield event for the member.
        assertTrue(g.muted.contains(member.id));
        assertEquals(215, sendAs(member, g));
        assertTrue(runUntil(() -> pending(member).contains("qun_shield"), 5000));

        GroupProfileXActivity again = openProfile(openDetails(owner, g), member);
        // A reopened profile shows the muted state, and the same button now asks to lift it.
        assertTrue(texts(again).contains("取消禁言"));
        again.findViewById(R.id.btn_grouppro_shield).performClick();
        assertTrue(dialogTexts().contains("确定要取消禁言吗?"));
        confirmDialog();
        assertTrue(runUntil(again::isFinishing, 5000));
        assertFalse(g.muted.contains(member.id));
        assertEquals(0, sendAs(member, g));

        GroupProfileXActivity third = openProfile(openDetails(owner, g), member);
        // The follow switch reflects the store's focus set kept for the owner.
        EaseSwitchButton follow = third.findViewById(R.id.switch_grouppro);
        assertFalse(follow.isSwitchOpen());
        third.findViewById(R.id.rl_switch_grouppro).performClick();
        assertTrue(runUntil(follow::isSwitchOpen, 5000));
        assertTrue(g.focus.get(owner.id).contains(member.id));
        third.findViewById(R.id.rl_switch_grouppro).performClick();
        assertTrue(runUntil(() -> !follow.isSwitchOpen(), 5000));
        assertFalse(g.focus.get(owner.id).contains(member.id));
        // Followed meanwhile elsewhere: the server answers 501 and the switch follows its data.
        g.focus.get(owner.id).add(member.id);
        // The store already holds the member in the owner's focus set, so this click asks to
        // follow again and the toast 已经关注 is expected.
        third.findViewById(R.id.rl_switch_grouppro).performClick();
        assertTrue(runUntil(follow::isSwitchOpen, 5000));
        assertEquals("已经关注", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kickOneMemberAndAnUnknownMember() throws Exception {
        Store.User owner = newUser(), manager = newUser(), member = newUser(), gone = newUser();
        Store.Group g = newGroup(owner, new Store.User[]{manager}, member, gone);
        GroupDetailsXActivity details = openDetails(owner, g);
        GroupProfileXActivity managerProfile = openProfile(details, manager);
        // A manager's profile, seen by the owner, has no kick button.
        assertEquals(View.GONE, managerProfile.findViewById(R.id.btn_grouppro_kick).getVisibility());
        managerProfile.finish();
        GroupProfileXActivity profile = openProfile(details, member);
        profile.findViewById(R.id.btn_grouppro_kick).performClick();
        assertTrue(dialogTexts().contains("确定要踢"));
        confirmDialog();
        assertTrue(runUntil(profile::isFinishing, 5000));
        // Kicking from the profile finishes it with result code 666 and removes the member from
        // the store.
        assertEquals(666, shadowOf(profile).getResultCode());
        assertFalse(g.members.containsKey(member.id));
        // Gone from the group since the list was loaded: the profile says so and closes.
        server.store.removeMember(g, gone.id);
        // The details list was loaded before the removal, so the gone user's row is still there to
        // tap.
        tapMember(details, gone);
        GroupProfileXActivity unknown = follow(GroupProfileXActivity.class, 3000);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && dialogTexts().contains("没有发现该用户信息!"), 5000));
        confirmDialog();
        // Confirming the 没有发现该用户信息! dialog closes the profile.
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void setAMembersGroupNickname() throws Exception {
        Store.User owner = newUser(), member = newUser();
        Store.Group g = newGroup(owner, new Store.User[0], member);
        GroupProfileXActivity profile = openProfile(openDetails(owner, g), member);
        click(profile, "群昵称");
        EditGroupNameActivity edit = follow(EditGroupNameActivity.class, 3000);
        EditText name = edit.findViewById(R.id.edit_xsearch);
        // A name of spaces gets the same 请填写内容 toast as an empty one, so blank input is refused
        // either way.
        name.setText("  ");
        edit.findViewById(R.id.right_layout).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        name.setText("");
        edit.findViewById(R.id.right_layout).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        name.setText("小明Tom");
        edit.findViewById(R.id.right_layout).performClick();
        assertTrue(runUntil(edit::isFinishing, 5000));
        // The saved nickname is the member's entry in the store, and it shows on the profile once
        // the edit screen's result comes back.
        assertEquals("小明Tom", g.members.get(member.id).nickname);
        returnResult(profile, edit);
        assertTrue(texts(profile).contains("小明Tom"));
    }

    @Test
    public void addToContactsSendAMessageAndCall() throws Exception {
        Store.User owner = newUser(), member = newUser();
        Store.Group g = newGroup(owner, new Store.User[0], member);
        GroupDetailsXActivity details = openDetails(owner, g);
        GroupProfileXActivity profile = openProfile(details, member);
        click(profile, "添加到通讯录");
        UserDetaXActivity deta = follow(UserDetaXActivity.class, 3000);
        assertTrue(runUntil(() -> texts(deta).contains(member.nick), 5000));
        deta.finish();

        click(profile, "语音视频通话");
        // The call row opens a dialog whose 语音通话 entry starts the voice call screen for the
        // member.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "语音通话");
        Activity call = follow(VoiceNewCallHXActivity.class, 3000);
        assertEquals(member.id, call.getIntent().getStringExtra("username"));
        call.finish();

        click(profile, "发送消息");
        ChatActivity chat = follow(ChatActivity.class, 3000);
        // Sending a message closes both the profile and the details and opens a chat with the
        // member's id.
        assertTrue(profile.isFinishing() && details.isFinishing());
        assertEquals(member.id, chat.getIntent().getStringExtra("userId"));
    }
}

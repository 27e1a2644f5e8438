/*
 * Robolectric tests that drive the app's group screens against an in-process stub server, checking
 * both the screens and the server's stored data. Each test creates its users, friendships, groups
 * and messages directly in `server.store`, then logs in through the UI and walks from the main
 * screen to the screen under test. Many assertions read the store's Group and User objects right
 * after a UI action, because the screens write through to the same objects. The helpers
 * `openDetails`, `pickPicture`, `row` and `pull` carry the multi-step navigation, picture picking,
 * list binding and touch gestures that the tests share. Because of `relogin`, one test can switch
 * between users while the server state stays the same.
 */
package com.talnoria.jpzclim;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.talnoria.jpzclim.activity.GroupDetailsXActivity;
import com.talnoria.jpzclim.activity.GroupListActivity;
import com.talnoria.jpzclim.activity.GroupMemberActivity;
import com.talnoria.jpzclim.activity.GroupNameActivity;
import com.talnoria.jpzclim.activity.GroupNoticeActivity;
import com.talnoria.jpzclim.activity.GroupProfileXActivity;
import com.talnoria.jpzclim.activity.GroupXActivity;
import com.talnoria.jpzclim.activity.GroupXAddActivity;
import com.talnoria.jpzclim.activity.ModifyGroupActivity;
import com.talnoria.jpzclim.activity.ModifyGroupNameActivity;
import com.talnoria.jpzclim.activity.ReportActivity;
import com.talnoria.jpzclim.dialog.HeadDialog;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.ChatStore;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups: creating, listing and running a group, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends AppTestBase {
    /**
     * Shared password for every user made by `user()`, so `loginAs` and `relogin` can sign anyone
     * in.
     */
    private static final String PW = "secret123";
    /**
     * Counter that keeps generated phone numbers and picked-file names apart within a run; it is
     * seeded from the clock so separate runs tend to start at different values.
     */
    private static int next = (int) (System.nanoTime() % 9000);

    // ------------------------------------------------------------------ creating and listing groups

    @Test
    public void createGroupFromPickedFriends() throws Exception {
        // The picker should list exactly the two friends made here, which the row count check
        // below relies on.
        Store.User me = user(), a = user(), b = user();
        befriend(me, a);
        befriend(me, b);
        MainXActivity main = loginAs(me.phone, PW);
        main.findViewById(R.id.iv_chatlist_add).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 1 of the add popup is what opens the member picker.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        GroupXActivity pick = follow(GroupXActivity.class, 5000);
        RecyclerView list = pick.findViewById(R.id.rv_grouplistx);
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        pick.findViewById(R.id.right_layout).performClick();
        // Submitting with nothing picked must only show a toast and stay on the picker.
        assertEquals("请选择成员", ShadowToast.getTextOfLatestToast());
        // Tapping each row's background toggles its pick; both friends end up picked.
        for (int i = 0; i < 2; i++) row(list, i).findViewById(R.id.line_group_bg).performClick();
        // A search that hides b leaves b picked.
        ((EditText) pick.findViewById(R.id.edit_xsearch)).setText(a.accountId);
        pick.findViewById(R.id.right_layout).performClick();

        // Empty name and missing avatar are checked in that order, so the name must be filled in
        // before the avatar toast can appear.
        GroupNameActivity name = follow(GroupNameActivity.class, 5000);
        name.findViewById(R.id.right_layout).performClick();
        assertEquals("请添加群名称", ShadowToast.getTextOfLatestToast());
        ((EditText) name.findViewById(R.id.edit_xsearch)).setText("周末登山");
        name.findViewById(R.id.right_layout).performClick();
        assertEquals("请添加头像", ShadowToast.getTextOfLatestToast());
        name.findViewById(R.id.iv_grouptwo_head).performClick();
        pickPicture(name);
        name.findViewById(R.id.right_layout).performClick();
        // Submitting a complete form opens a confirmation dialog; its confirm view is clicked by
        // id in the dialog's decor view.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_group_one);

        ChatActivity chat = follow(ChatActivity.class, 10000);
        // The chat is addressed to the new group's id, which is how the test finds the group in
        // the store.
        String groupId = chat.getToChatUsername();
        Store.Group g = server.store.group(groupId);
        assertEquals("周末登山", g.name);
        // Type 1 is the same value `group()` passes to `createGroup`, so screen-made and test-made
        // groups match.
        assertEquals(1, g.type);
        assertEquals(me.id, g.ownerId);
        // Members must be me, a and b; b being present proves the pick survived the search that
        // hid it.
        assertEquals(new HashSet<>(Arrays.asList(me.id, a.id, b.id)), g.members.keySet());
        // The stored portrait must point at a non-empty upload, so the cropped picture really
        // reached the server.
        assertTrue(server.store.upload(g.portrait).bytes.length > 0);
        assertTrue(name.isFinishing());
    }

    @Test
    public void browseMyGroupsAndOpenTheChat() throws Exception {
        Store.User me = user(), other = user();
        // Only the logged-in user's groups are listed: here one, owned by me.
        Store.Group g = group(me, "读书会");
        MainXActivity main = loginAs(me.phone, PW);
        GroupListActivity groups = openGroupList(main);
        RecyclerView list = groups.findViewById(R.id.rl_grouplist);
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertTrue(visibleTexts(row(list, 0)).contains("读书会"));

        // This group is created after the list has loaded, so it only shows up once the list is
        // refreshed by the pull below.
        Store.Group g2 = group(other, "跑步群", me);
        pullDown(groups.findViewById(R.id.refresh_grouplist));
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        // Row 1 is the newly added group, because it comes after the one already listed.
        row(list, 1).performClick();
        ChatActivity chat = follow(ChatActivity.class, 5000);
        assertEquals(g2.id, chat.getToChatUsername());
        assertTrue(runUntil(() -> visibleTexts(chat.findViewById(R.id.chat_x_title_bar)).contains("跑步群"), 5000));
    }

    // ------------------------------------------------------------------ running a group

    @Test
    public void detailsShowEachRoleItsRowsAndPageTheMembers() throws Exception {
        Store.User owner = user(), manager = user(), member = user();
        Store.User[] more = new Store.User[20];
        for (int i = 0; i < more.length; i++) more[i] = user();
        Store.Group g = group(owner, "家长群", manager, member);
        // Type and manager are set straight on the stored group before anyone logs in, so the
        // details screen reads them on load.
        g.type = 2;
        g.managers.add(manager.id);
        // Twenty more members plus owner, manager and member make the 23 that the count text must
        // show.
        for (Store.User u : more) server.store.addMember(g, u.id, owner.id);

        GroupDetailsXActivity d = openDetails(loginAs(owner.phone, PW), g);
        List<String> texts = visibleTexts(d.getWindow().getDecorView());
        // The joined list of texts is the failure message, so a failed check shows what the screen
        // actually rendered.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("家长群", "23个群成员", "我在本群昵称", "群管理", "群公告")));
        assertShown(d, true, R.id.btn_exitdel_group, R.id.line_groupinfo_head, R.id.line_groupinfo_add, R.id.line_groupinfo_del, R.id.line_groupinfo_memb);
        assertShown(d, false, R.id.btn_exit_grp);
        ListView members = d.findViewById(R.id.list_groupdetails);
        // The first load shows one entry more than a page of 20 members; after loading more it
        // shows one more than all 23.
        assertTrue(runUntil(() -> members.getAdapter().getCount() == 1 + 20, 5000));
        // Jumping to the last row, then letting the main looper run, puts the list at its bottom
        // so an upward pull is taken as load-more.
        members.setSelection(20);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pull(d.findViewById(R.id.refresh_group_deta), false);
        assertTrue(runUntil(() -> members.getAdapter().getCount() == 1 + 23, 5000));

        // The owner's run left the store changed, so the manager sees the same group with the
        // owner's edits.
        d = openDetails(relogin(manager), g);
        assertTrue(visibleTexts(d.getWindow().getDecorView()).containsAll(Arrays.asList("群管理", "群公告")));
        assertShown(d, true, R.id.btn_exit_grp, R.id.line_groupinfo_head, R.id.line_groupinfo_add, R.id.line_groupinfo_del, R.id.line_groupinfo_memb);
        assertShown(d, false, R.id.btn_exitdel_group);

        d = openDetails(relogin(member), g);
        texts = visibleTexts(d.getWindow().getDecorView());
        assertTrue(texts.contains("群公告"));
        assertTrue(!texts.contains("群管理"));
        assertShown(d, true, R.id.btn_exit_grp);
        // A plain member sees none of the editing rows and cannot disband, only leave.
        assertShown(d, false, R.id.btn_exitdel_group, R.id.line_groupinfo_head, R.id.line_groupinfo_add, R.id.line_groupinfo_del, R.id.line_groupinfo_memb);
    }

    @Test
    public void ownerRenamesTheGroup() throws Exception {
        Store.User owner = user();
        Store.Group g = group(owner, "旧名字", user());
        GroupDetailsXActivity d = openDetails(loginAs(owner.phone, PW), g);

        d.findViewById(R.id.line_new_set_head).performClick();
        ModifyGroupActivity rename = follow(ModifyGroupActivity.class, 5000);
        EditText field = rename.findViewById(R.id.edit_xsearch);
        // Whitespace-only and empty input must both give the same fill-in toast and leave the name
        // unchanged.
        field.setText("  ");
        rename.findViewById(R.id.right_layout).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        field.setText("");
        rename.findViewById(R.id.right_layout).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        field.setText("新名字Pro");
        rename.findViewById(R.id.right_layout).performClick();
        assertTrue(runUntil(rename::isFinishing, 5000));
        // The store object itself changes, so no fetch is needed to check the rename.
        assertEquals("新名字Pro", g.name);
        // The details screen only refreshes its title once the rename screen's result is delivered
        // to it.
        giveBack(d, rename);
        assertTrue(runUntil(() -> visibleTexts(d.getWindow().getDecorView()).contains("新名字Pro"), 5000));
    }

    @Test
    public void memberSetsHisNicknameInTheGroup() throws Exception {
        Store.User me = user();
        Store.Group g = group(user(), "兴趣群", me);
        GroupDetailsXActivity d = openDetails(loginAs(me.phone, PW), g);
        clickText(d.getWindow().getDecorView(), "我在本群昵称");
        ModifyGroupNameActivity nick = follow(ModifyGroupNameActivity.class, 5000);
        EditText nickField = nick.findViewById(R.id.edit_xsearch);
        nickField.setText("  ");
        nick.findViewById(R.id.right_layout).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        nickField.setText("");
        nick.findViewById(R.id.right_layout).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        nickField.setText("老王Leo");
        nick.findViewById(R.id.right_layout).performClick();
        assertTrue(runUntil(nick::isFinishing, 5000));
        // The nickname is stored per member on the group entry, not on the user.
        assertEquals("老王Leo", g.members.get(me.id).nickname);
        giveBack(d, nick);
        assertTrue(runUntil(() -> visibleTexts(d.getWindow().getDecorView()).contains("老王Leo"), 5000));
    }

    @Test
    public void managerChangesTheGroupAvatar() throws Exception {
        Store.User owner = user(), manager = user();
        Store.Group g = group(owner, "摄影群", manager);
        g.managers.add(manager.id);
        // The portrait id before the change; waiting for it to differ is how the test knows the
        // upload finished.
        String before = g.portrait;
        GroupDetailsXActivity d = openDetails(loginAs(manager.phone, PW), g);
        d.findViewById(R.id.line_groupinfo_head).performClick();
        pickPicture(d);
        assertTrue(runUntil(() -> !before.equals(g.portrait), 5000));
        assertTrue(server.store.upload(g.portrait).bytes.length > 0);
    }

    @Test
    public void pinTheGroupChat() throws Exception {
        Store.User me = user(), owner = user();
        Store.Group g = group(owner, "公司群", me), other = group(owner, "闲聊群", me);
        sendAs(owner, g, "earlier");
        // The pause makes the second message strictly later, so the other group starts at the top
        // of the chat list.
        Thread.sleep(5);
        sendAs(owner, other, "later");
        MainXActivity main = loginAs(me.phone, PW);
        GroupDetailsXActivity d = openDetails(main, g);
        EaseSwitchButton pin = d.findViewById(R.id.switch_deta_zhiding);
        // Before pinning, the chat list order is newest message first.
        assertTrue(listsChats(main, other.id, g.id));

        d.findViewById(R.id.rl_date_zhiding).performClick();
        assertTrue(runUntil(pin::isSwitchOpen, 5000));
        // The pin is stored for the user as the group id with the prefix the code writes.
        assertTrue(server.store.pins(me.id).contains("2:" + g.id));
        // With the pin set, the pinned group goes first even though its message is older.
        assertTrue("the pinned group goes on top", listsChats(main, g.id, other.id));
        d.findViewById(R.id.rl_date_zhiding).performClick();
        assertTrue(runUntil(() -> !pin.isSwitchOpen(), 5000));
        assertTrue(!server.store.pins(me.id).contains("2:" + g.id));
        assertTrue("back in time order", listsChats(main, other.id, g.id));
    }

    @Test
    public void muteTheGroupsNotifications() throws Exception {
        Store.User me = user();
        Store.Group g = group(user(), "通知群", me);
        GroupDetailsXActivity d = openDetails(loginAs(me.phone, PW), g);
        EaseSwitchButton mute = d.findViewById(R.id.switch_deta_pingbi);
        d.findViewById(R.id.rl_date_pingbi).performClick();
        assertTrue(runUntil(mute::isSwitchOpen, 5000));
        // Muting is recorded twice: on the server in the group's set, and locally under the user
        // id followed by the group id.
        assertTrue(g.pingbi.contains(me.id));
        assertTrue(ShareTokenUtils.getUserShield(d, me.id + g.id));
        d.findViewById(R.id.rl_date_pingbi).performClick();
        assertTrue(runUntil(() -> !mute.isSwitchOpen(), 5000));
        assertTrue(!g.pingbi.contains(me.id));
    }

    @Test
    public void inviteFriendsLeavesOutThoseAlreadyIn() throws Exception {
        Store.User owner = user(), inside = user(), outside = user();
        befriend(owner, inside);
        befriend(owner, outside);
        Store.Group g = group(owner, "同学群", inside);
        GroupDetailsXActivity d = openDetails(loginAs(owner.phone, PW), g);
        d.findViewById(R.id.line_groupinfo_add).performClick();
        GroupXAddActivity add = follow(GroupXAddActivity.class, 5000);
        RecyclerView list = add.findViewById(R.id.rl_acti_fragment);
        // Only one row appears: the friend already in the group is left out.
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertTrue(visibleTexts(row(list, 0)).contains(outside.nick));
        add.findViewById(R.id.right_layout).performClick();
        assertEquals("请选择成员", ShadowToast.getTextOfLatestToast());
        row(list, 0).findViewById(R.id.line_group_bg).performClick();
        add.findViewById(R.id.right_layout).performClick();
        assertTrue(runUntil(add::isFinishing, 5000));
        assertTrue(g.members.containsKey(outside.id));
        giveBack(d, add);
        ListView members = d.findViewById(R.id.list_groupdetails);
        // After the add, the list shows owner, inside and outside plus the one extra entry.
        assertTrue(runUntil(() -> members.getAdapter().getCount() == 1 + 3, 5000));
    }

    @Test
    public void viewAndSearchTheMembersOfAPublicGroup() throws Exception {
        Store.User owner = user(), me = user(), other = user();
        Store.Group g = group(owner, "羽毛球", me, other);
        // The nickname is changed on the server before login, so the member list shows the new
        // name.
        server.store.user(other.id).nick = "小红帽";
        GroupDetailsXActivity d = openDetails(loginAs(me.phone, PW), g);
        d.findViewById(R.id.line_groupinfo_memb).performClick();
        GroupMemberActivity members = follow(GroupMemberActivity.class, 5000);
        RecyclerView list = members.findViewById(R.id.rv_pick);
        assertTrue(runUntil(() -> rowWith(list, "小红帽") != null && rowWith(list, owner.nick) != null, 5000));
        // The viewer's own row is not listed among the members.
        assertEquals(null, rowWith(list, me.nick));
        ((EditText) members.findViewById(R.id.edit_xsearch)).setText("小红");
        // The search text keeps only rows whose shown text matches, so the owner's row is gone.
        assertEquals(null, rowWith(list, owner.nick));
        rowWith(list, "小红帽").performClick();
        GroupProfileXActivity profile = follow(GroupProfileXActivity.class, 5000);
        assertNotNull(profile);
    }

    @Test
    public void ownerPublishesTheNoticeAndMembersReadIt() throws Exception {
        Store.User owner = user(), member = user();
        Store.Group g = group(owner, "业主群", member);
        GroupDetailsXActivity d = openDetails(loginAs(owner.phone, PW), g);
        clickText(d.getWindow().getDecorView(), "群公告");
        GroupNoticeActivity notice = follow(GroupNoticeActivity.class, 5000);
        EditText edit = notice.findViewById(R.id.edit_groupnotice);
        // The edit box only becomes visible once the screen knows the viewer may publish.
        assertTrue(runUntil(() -> edit.getVisibility() == View.VISIBLE, 5000));
        edit.setText("周六停水");
        clickText(notice.getWindow().getDecorView(), "发布");
        assertTrue(runUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("周六停水", g.notice);

        d = openDetails(relogin(member), g);
        clickText(d.getWindow().getDecorView(), "群公告");
        GroupNoticeActivity read = follow(GroupNoticeActivity.class, 5000);
        TextView text = read.findViewById(R.id.tv_groupnotice);
        // A plain member sees the notice as text, with no edit box and no publish action.
        assertTrue(runUntil(() -> "周六停水".contentEquals(text.getText()), 5000));
        assertTrue(runUntil(() -> read.findViewById(R.id.edit_groupnotice).getVisibility() != View.VISIBLE, 5000));
        assertTrue(!visibleTexts(read.getWindow().getDecorView()).contains("发布"));
    }

    @Test
    public void inviteFriendsPickedBeforeASearchHidesThem() throws Exception {
        Store.User owner = user(), a = user(), b = user();
        befriend(owner, a);
        befriend(owner, b);
        // The group has only its owner, so both friends are offered.
        Store.Group g = group(owner, "搜索群");
        openDetails(loginAs(owner.phone, PW), g).findViewById(R.id.line_groupinfo_add).performClick();
        GroupXAddActivity add = follow(GroupXAddActivity.class, 5000);
        RecyclerView list = add.findViewById(R.id.rl_acti_fragment);
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        for (int i = 0; i < 2; i++) row(list, i).findViewById(R.id.line_group_bg).performClick();
        ((EditText) add.findViewById(R.id.edit_xsearch)).setText(a.accountId);
        add.findViewById(R.id.right_layout).performClick();
        assertTrue(runUntil(add::isFinishing, 5000));
        assertTrue(g.members.containsKey(a.id) && g.members.containsKey(b.id));
    }

    @Test
    public void clearTheGroupsHistory() throws Exception {
        Store.User me = user(), other = user();
        Store.Group g = group(other, "闲聊", me);
        sendAs(other, g, "大家好");
        GroupDetailsXActivity d = openDetails(loginAs(me.phone, PW), g);
        // The last argument asks for an existing conversation without creating one, so the size
        // check shows the message really arrived.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(g.id, EMConversation.EMConversationType.GroupChat, false);
        assertTrue(conversation.getAllMessages().size() > 0);
        d.findViewById(R.id.line_groupinfo_empty).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(ask.getWindow().getDecorView()).contains("确定要清空群消息记录吗?"));
        // The dialog's confirm view clears the local history of the conversation, which the wait
        // below checks.
        ask.findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue(runUntil(() -> conversation.getAllMessages().isEmpty(), 5000));
    }

    @Test
    public void reportTheGroup() throws Exception {
        Store.User me = user();
        Store.Group g = group(user(), "广告群", me);
        GroupDetailsXActivity d = openDetails(loginAs(me.phone, PW), g);
        d.findViewById(R.id.line_groupinfo_report).performClick();
        ReportActivity report = follow(ReportActivity.class, 5000);
        report.findViewById(R.id.tv_report).performClick();
        // Submitting without a reason is refused with a toast.
        assertEquals("请填写信息", ShadowToast.getTextOfLatestToast());
        // Choosing a reason row makes the next submit go through.
        report.findViewById(R.id.line_report_two).performClick();
        report.findViewById(R.id.tv_report).performClick();
        assertTrue(runUntil(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        String[] last = server.store.reports.get(server.store.reports.size() - 1);
        // The latest report row must name the reporter, the group and the value "2" in its first,
        // second and fifth fields.
        assertEquals(Arrays.asList(me.id, g.id, "2"), Arrays.asList(last[0], last[1], last[4]));
    }

    @Test
    public void memberLeavesTheGroup() throws Exception {
        Store.User owner = user(), me = user();
        Store.Group g = group(owner, "临时群", me);
        // A second group keeps the group list from being empty after leaving, so the check below
        // can confirm which one stays.
        group(owner, "长期群", me);
        sendAs(owner, g, "开会");
        MainXActivity main = loginAs(me.phone, PW);
        GroupDetailsXActivity d = openDetails(main, g);
        // `openDetails` passed through the group's chat, so that chat screen is grabbed now to
        // check it closes along with the details.
        ChatActivity chat = ChatActivity.activityInstance;
        d.findViewById(R.id.btn_exit_grp).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(ask.getWindow().getDecorView()).contains("确定要退出吗?"));
        ask.findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue(runUntil(d::isFinishing, 5000));
        assertTrue(chat.isFinishing());
        assertTrue(!g.members.containsKey(me.id));
        // Leaving also drops the local conversation, not just the server membership.
        assertEquals(null, EMClient.getInstance().chatManager().getAllConversations().get(g.id));
        GroupListActivity groups = openGroupList(main);
        RecyclerView list = groups.findViewById(R.id.rl_grouplist);
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertTrue(visibleTexts(row(list, 0)).contains("长期群"));
    }

    @Test
    public void ownerDisbandsTheGroupAndItClosesForTheOthersToo() throws Exception {
        Store.User owner = user(), member = user();
        Store.Group g = group(owner, "散伙群", member);
        GroupDetailsXActivity d = openDetails(loginAs(owner.phone, PW), g);
        ChatActivity chat = ChatActivity.activityInstance;
        d.findViewById(R.id.btn_exitdel_group).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(ask.getWindow().getDecorView()).contains("确定要解散群吗?"));
        ask.findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue(runUntil(d::isFinishing, 5000));
        assertTrue(chat.isFinishing());
        // Disbanding removes the whole group from the store.
        assertEquals(null, server.store.group(g.id));

        // Another group of the member's is disbanded by its owner while the member has its chat open.
        Store.Group g2 = group(owner, "第二个群", member);
        // `relogin` switches to the member; the chat `openDetails` opened for them is the one
        // expected to close.
        openDetails(relogin(member), g2);
        ChatActivity theirs = ChatActivity.activityInstance;
        // The stub server can read the store from another thread, so the direct removal holds the
        // store's lock.
        synchronized (server.store) {
            server.store.groups.remove(g2.id);
        }
        // Nothing in the UI is touched; the member's open chat must notice on its own that the
        // group is gone and close.
        assertTrue(runUntil(theirs::isFinishing, 5000));
    }

    @Test
    public void seeTheGroupAvatarLarge() throws Exception {
        Store.User me = user();
        Store.Group g = group(user(), "头像群", me);
        GroupDetailsXActivity d = openDetails(loginAs(me.phone, PW), g);
        d.findViewById(R.id.iv_group_head).performClick();
        Dialog head = ShadowDialog.getLatestDialog();
        // Tapping the group's head shows a `HeadDialog`, and tapping its image closes it.
        assertTrue(head instanceof HeadDialog && head.isShowing());
        head.findViewById(R.id.iv_dialog_qrcode).performClick();
        assertTrue(!head.isShowing());
    }

    // ------------------------------------------------------------------ helpers


    /** Logs the current user out of the chat service and logs another one in. */
    private static MainXActivity relogin(Store.User u) throws Exception {
        // Logging out of the chat client first keeps the next login from running on top of the
        // previous user's session.
        EMClient.getInstance().logout(true);
        return loginAs(u.phone, PW);
    }

    /** Opens the group's chat from the group list, then its details from the chat's title. */
    private static GroupDetailsXActivity openDetails(MainXActivity main, Store.Group g) throws Exception {
        // Starts from the group list because that is the only route the tests use into a group's
        // chat.
        GroupListActivity groups = openGroupList(main);
        RecyclerView list = groups.findViewById(R.id.rl_grouplist);
        int[] at = {-1};
        // Rows are scanned until one shows the group name; if several do, the last match is taken.
        assertTrue(runUntil(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (visibleTexts(row(list, i)).contains(g.name)) at[0] = i;
            return at[0] >= 0;
        }, 5000));
        row(list, at[0]).performClick();
        ChatActivity chat = follow(ChatActivity.class, 5000);
        // The title bar's second child is the view that opens the details screen.
        View details = ((ViewGroup) chat.findViewById(R.id.chat_x_title_bar)).getChildAt(1);
        Activity[] got = {null};
        // Each pass idles the main looper 100 ms, taps the details view once it is visible and
        // starts any pending screen, until a details screen appears or 10 seconds pass.
        assertTrue("no details", runUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (details.getVisibility() == View.VISIBLE) details.performClick();
            Activity a = startNext();
            if (a instanceof GroupDetailsXActivity) got[0] = a;
            return got[0] != null;
        }, 10000));
        GroupDetailsXActivity d = (GroupDetailsXActivity) got[0];
        // The nickname row text shows up once the details have loaded, so callers get a ready
        // screen.
        assertTrue(runUntil(() -> visibleTexts(d.getWindow().getDecorView()).contains("我在本群昵称"), 5000));
        return d;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void giveBack(Activity parent, Activity child) {
        // Robolectric matches the result to the child's request by the intent that started the
        // child, so `child.getIntent()` must be passed.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void assertShown(Activity a, boolean shown, int... ids) {
        for (int id : ids) {
            // The view's resource name is the failure message, so a failure names the view that
            // was wrong.
            assertEquals(a.getResources().getResourceEntryName(id), shown, a.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /** A text message from u to the group, sent on the chat server. */
    private static void sendAs(Store.User u, Store.Group g, String text) {
        JsonObject msg = new JsonObject();
        // Ids come from the clock so that repeated messages are not taken for the same one.
        msg.addProperty("id", "m" + System.nanoTime());
        msg.addProperty("to", g.id);
        msg.addProperty("type", "TXT");
        msg.addProperty("chatType", "GroupChat");
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        msg.add("body", body);
        // The message goes through the stub chat store as if sent by u, so the logged-in client
        // receives it like a real group message.
        ChatStore.of(server.store).send(u.id, msg);
    }

    private static String phone() {
        // Gives "137" plus exactly eight digits: the sum is cut to below 100000000 and
        // zero-padded, so a sum of 123 gives "13700000123".
        return "137" + String.format("%08d", (next++ * 7919L + System.nanoTime() / 1000) % 100000000L);
    }

    private static Store.User user() {
        return server.store.createUser(phone(), PW);
    }

    private static void befriend(Store.User a, Store.User b) {
        // A request from a that b then accepts makes them friends on both sides.
        server.store.addFriendRequest(a.id, b.id, "");
        server.store.acceptFriendRequest(b.id, a.id);
    }

    private static String picture() {
        // Stores a small PNG as an upload and returns its id, used as a group portrait.
        return server.store.saveUpload(pngBytes(), "image/png", ".png");
    }

    /** A group made on the server by its owner, with the given members. */
    private static Store.Group group(Store.User owner, String name, Store.User... members) {
        // Every test group has type 1, and the owner adds each member, as the app's own create
        // flow would.
        Store.Group g = server.store.createGroup(owner.id, name, picture(), 1);
        for (Store.User u : members) server.store.addMember(g, u.id, owner.id);
        return g;
    }

    private static byte[] pngBytes() {
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A solid 40 by 40 PNG, which is never empty and so meets the upload length checks.
        bmp.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Picks a picture from the gallery in the chooser just shown, and crops it as UCrop would. */
    private static void pickPicture(Activity activity) throws Exception {
        // FileProvider keeps its roots in a static cache, but each test has its own storage folder.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // Clearing the cache makes FileProvider read its roots again from this test's storage
        // folder.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // The chooser dialog must already be showing; its gallery option starts a pick for a
        // result.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        // Each started request is consumed in turn, so the gallery request has to be taken before
        // the crop request.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        File src = new File(android.os.Environment.getExternalStorageDirectory(), "pick" + next++ + ".png");
        src.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(pngBytes());
        }
        // Answering the gallery request with a real file makes the screen start UCrop next.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The test writes the picture where the crop request asked for output, since UCrop itself
        // does not run.
        File dest = new File(output.getPath());
        dest.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(pngBytes());
        }
        // Sends the crop result back carrying the same output URI, as UCrop returns it.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    private static GroupListActivity openGroupList(MainXActivity main) throws Exception {
        ((ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(1).performClick();
        // Idling lets the tab switch finish before the group entry is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.group_item).performClick();
        return follow(GroupListActivity.class, 5000);
    }

    /** The row of the list that shows the text, or null. */
    private static View rowWith(RecyclerView list, String text) {
        // Returns the first row whose shown text includes the text; `row` fails the test if that
        // row is not bound.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (visibleTexts(row(list, i)).contains(text)) return row(list, i);
        return null;
    }

    private static View row(RecyclerView list, int position) {
        // An exact 1080 by 4000 measure and layout makes the RecyclerView bind rows; rows that do
        // not fit have no holder and fail the assert.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static void clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull("nothing shows " + text, v);
        v.performClick();
    }

    private static void clickText(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static View find(View v, String text) {
        // On a text match the nearest clickable ancestor is returned, falling back to the text
        // view itself if none is clickable.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (c != null && !c.isClickable()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
            return c == null ? v : c;
        }
        // Children are searched depth-first in order, so the first match in layout order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void pullDown(View layout) {
        pull(layout, true);
    }

    /** Pulls the refresh layout down (refresh) or up (load more) far enough, as a finger would. */
    private static void pull(View layout, boolean down) {
        // All events share one down time and are spread 10 ms apart, with the release at 200 ms,
        // so they read as a single drag.
        long t = SystemClock.uptimeMillis();
        // A pull down starts at y 100 and a pull up at y 900.
        float x = 100, y = down ? 100 : 900;
        int dir = down ? 1 : -1;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 80 pixels each give 800 pixels in all, so a pull down runs from 100 to
            // 900.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dir * i * 80, 0));
        }
        // The finger lifts at the full 800-pixel offset, far enough to start the refresh or load.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dir * 800, 0));
    }
}

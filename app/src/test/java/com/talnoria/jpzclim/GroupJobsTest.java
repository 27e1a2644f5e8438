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
import android.widget.PopupMenu;
import android.widget.TextView;

import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.talnoria.jpzclim.activity.GroupListActivity;
import com.talnoria.jpzclim.activity.GroupNameActivity;
import com.talnoria.jpzclim.activity.GroupXActivity;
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

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group jobs E1-E16: creating, listing and running a group, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends AppTestBase {
    private static final String PW = "secret123";
    private static int next = (int) (System.nanoTime() % 9000);

    // ------------------------------------------------------------------ E1, E2

    @Test
    public void createGroupFromPickedFriends() throws Exception {
        Store.User me = user(), a = user(), b = user();
        befriend(me, a);
        befriend(me, b);
        MainXActivity main = loginAs(me.phone, PW);
        main.findViewById(R.id.iv_chatlist_add).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        GroupXActivity pick = follow(GroupXActivity.class, 5000);
        RecyclerView list = pick.findViewById(R.id.rv_grouplistx);
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        pick.findViewById(R.id.right_layout).performClick();
        assertEquals("请选择成员", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 2; i++) row(list, i).findViewById(R.id.line_group_bg).performClick();
        pick.findViewById(R.id.right_layout).performClick();

        GroupNameActivity name = follow(GroupNameActivity.class, 5000);
        name.findViewById(R.id.right_layout).performClick();
        assertEquals("请添加群名称", ShadowToast.getTextOfLatestToast());
        ((EditText) name.findViewById(R.id.edit_xsearch)).setText("周末登山");
        name.findViewById(R.id.right_layout).performClick();
        assertEquals("请添加头像", ShadowToast.getTextOfLatestToast());
        name.findViewById(R.id.iv_grouptwo_head).performClick();
        pickPicture(name);
        name.findViewById(R.id.right_layout).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_group_one);

        ChatActivity chat = follow(ChatActivity.class, 10000);
        String groupId = chat.getToChatUsername();
        Store.Group g = server.store.group(groupId);
        assertEquals("周末登山", g.name);
        assertEquals(1, g.type);
        assertEquals(me.id, g.ownerId);
        assertEquals(new HashSet<>(Arrays.asList(me.id, a.id, b.id)), g.members.keySet());
        assertTrue(server.store.upload(g.portrait).bytes.length > 0);
        assertTrue(name.isFinishing());
    }

    @Test
    public void browseMyGroupsAndOpenTheChat() throws Exception {
        Store.User me = user(), other = user();
        Store.Group g = group(me, "读书会");
        MainXActivity main = loginAs(me.phone, PW);
        GroupListActivity groups = openGroupList(main);
        RecyclerView list = groups.findViewById(R.id.rl_grouplist);
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertTrue(visibleTexts(row(list, 0)).contains("读书会"));

        Store.Group g2 = group(other, "跑步群", me);
        pullDown(groups.findViewById(R.id.refresh_grouplist));
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        row(list, 1).performClick();
        ChatActivity chat = follow(ChatActivity.class, 5000);
        assertEquals(g2.id, chat.getToChatUsername());
    }

    // ------------------------------------------------------------------ helpers

    private static String phone() {
        return "137" + String.format("%08d", (next++ * 7919L + System.nanoTime() / 1000) % 100000000L);
    }

    private static Store.User user() {
        return server.store.createUser(phone(), PW);
    }

    private static void befriend(Store.User a, Store.User b) {
        server.store.addFriendRequest(a.id, b.id, "");
        server.store.acceptFriendRequest(b.id, a.id);
    }

    private static String picture() {
        return server.store.saveUpload(pngBytes(), "image/png", ".png");
    }

    /** A group made on the server by its owner, with the given members. */
    private static Store.Group group(Store.User owner, String name, Store.User... members) {
        Store.Group g = server.store.createGroup(owner.id, name, picture(), 1);
        for (Store.User u : members) server.store.addMember(g, u.id, owner.id);
        return g;
    }

    private static byte[] pngBytes() {
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Picks a picture from the gallery in the chooser just shown, and crops it as UCrop would. */
    private static void pickPicture(Activity activity) throws Exception {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        File src = new File(android.os.Environment.getExternalStorageDirectory(), "pick" + next++ + ".png");
        src.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(pngBytes());
        }
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        File dest = new File(output.getPath());
        dest.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(pngBytes());
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    private static GroupListActivity openGroupList(MainXActivity main) throws Exception {
        ((ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.group_item).performClick();
        return follow(GroupListActivity.class, 5000);
    }

    private static View row(RecyclerView list, int position) {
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
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (c != null && !c.isClickable()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
            return c == null ? v : c;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Pulls the refresh layout down far enough to refresh, as a finger would. */
    private static void pullDown(View layout) {
        long t = SystemClock.uptimeMillis();
        float x = 100, y = 100;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 800, 0));
    }
}

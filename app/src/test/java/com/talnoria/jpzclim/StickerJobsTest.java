/*
 * Robolectric tests for custom stickers: adding one through the sticker manager, the checks on
 * adding, deleting, refreshing, and collecting a sticker from a message and sending it. Data is
 * placed on the stub server before login: users from a phone counter, friends who have already
 * written, and uploaded stickers. Helpers walk view trees to open the chat's sticker area and list
 * its clickable tiles. They lay out the manager's grid to reach tiles by position, and feed
 * activity results back by hand. `openStickerManager` stores the manager's request in
 * `managerRequest`, and `backToChat` uses it to answer the chat. The two must therefore be called
 * in that order.
 */
package com.talnoria.jpzclim;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.chatuidemo.cache.ExprCacheManager;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.chatuidemo.ui.ContextMenuActivity;
import com.hyphenate.easeui.widget.EaseChatStickerMenu;
import com.talnoria.jpzclim.activity.AddExpressionActivity;
import com.talnoria.jpzclim.bean.ChatListBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.ChatStore;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickerJobsTest extends AppTestBase {

    /**
     * The counter is seeded from nanoTime mod 100000 and goes up by one on each call, which
     * spreads numbers across runs.
     */
    private static int phoneSeq = (int) (System.nanoTime() % 100000);

    private static String newPhone() {
        // Eight zero-padded digits after 139. A counter of 12345 gives 13900012345.
        return String.format("139%08d", phoneSeq++);
    }

    /** A new user who is the friend of me and has written to me, so the chat shows in my list. */
    private static Store.User friendWhoWrote(Store.User me) {
        // friend sends the request and me accepts it. The greeting then puts a conversation with
        // friend in me's list.
        Store.User friend = server.store.createUser(newPhone(), "pw123456");
        server.store.addFriendRequest(friend.id, me.id, "");
        server.store.acceptFriendRequest(me.id, friend.id);
        send(friend, me, "你好", null);
        return friend;
    }

    /** A text message from one user to another through the chat service. */
    private static void send(Store.User from, Store.User to, String text, JsonObject attrs) {
        JsonObject body = new JsonObject();
        // The text is stored exactly as given, without encryption.
        body.addProperty("text", text);
        JsonObject msg = new JsonObject();
        msg.addProperty("id", UUID.randomUUID().toString());
        msg.addProperty("to", to.id);
        msg.addProperty("type", "TXT");
        msg.add("body", body);
        // With null attrs the message carries no `attrs` key at all.
        if (attrs != null) msg.add("attrs", attrs);
        ChatStore.of(server.store).send(from.id, msg);
    }

    /** A sticker already on the server in the user's collection; its URL. */
    private static String serverSticker(Store.User user) {
        // Stores a 3-byte PNG upload and appends a `Phiz` record to the user's collection. The
        // record has a new id, the upload's URL and an empty size. The URL is returned so tests
        // can compare it later.
        String name = server.store.saveUpload(new byte[]{1, 2, 3}, "image/png", ".png");
        Store.Phiz x = new Store.Phiz();
        x.id = server.store.nextId();
        x.url = server.store.fileUrl(name);
        x.size = "";
        server.store.phizOf(user.id).add(x);
        return x.url;
    }

    /**
     * A depth-first search in preorder that includes `root` itself, so results come in layout
     * order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** The chat's sticker area, opened with its "表情" button; its first tile is "+". */
    private static EaseChatStickerMenu stickerArea(ChatActivity chat) {
        // Clicks the first visible `TextView` whose text is 表情, then takes the first
        // `EaseChatStickerMenu` under the window. If the menu is not visible, the test fails here.
        View root = chat.getWindow().getDecorView();
        for (TextView t : find(root, TextView.class)) {
            if ("表情".contentEquals(t.getText()) && t.getVisibility() == View.VISIBLE) {
                t.performClick();
                break;
            }
        }
        EaseChatStickerMenu menu = find(root, EaseChatStickerMenu.class).get(0);
        assertEquals(View.VISIBLE, menu.getVisibility());
        return menu;
    }

    /** The tiles of the sticker area (the "+" tile first). */
    private static List<View> tiles(EaseChatStickerMenu menu) {
        List<View> tiles = new ArrayList<>();
        // The menu's first child is taken as a grid of rows. Only cells with click listeners
        // count, so empty cells are skipped. The count is one "+" tile plus one per sticker.
        ViewGroup grid = (ViewGroup) menu.getChildAt(0);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).hasOnClickListeners()) tiles.add(row.getChildAt(i));
        }
        return tiles;
    }

    /** The request with which the chat opened the sticker manager last. */
    private static Intent managerRequest;

    private static AddExpressionActivity openStickerManager(ChatActivity chat) throws Exception {
        // Tile 0 is the "+" tile, which opens the manager.
        tiles(stickerArea(chat)).get(0).performClick();
        AddExpressionActivity screen = follow(AddExpressionActivity.class, 5000);
        managerRequest = screen.getIntent();
        return screen;
    }

    /** Leaves the sticker manager: the chat gets its answer back. */
    private static void backToChat(AddExpressionActivity screen, ChatActivity chat) {
        screen.findViewById(R.id.left_layout).performClick();
        // Pressing back does not deliver a result to the chat on its own, so a cancelled result is
        // passed with the saved request. The chat reloads its stickers from that result.
        shadowOf(chat).receiveResult(managerRequest, Activity.RESULT_CANCELED, null);
    }

    /** The user's pull-to-refresh gesture on the sticker manager's list. */
    private static void pullToRefresh(AddExpressionActivity screen) {
        View layout = screen.findViewById(R.id.refresh_expr);
        long t = SystemClock.uptimeMillis();
        // A downward drag at x = 100: down at y = 20, moves to 200 and 420, and up at 420, with
        // events 50 ms apart. The pull is 400 px, enough for the refresh layout to fire.
        float[] ys = {20, 200, 420, 420};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
            layout.dispatchTouchEvent(e);
            // Each event is recycled once the layout has handled it.
            e.recycle();
        }
    }

    /**
     * The count includes the add tile, so an empty collection gives 1.
     */
    private static int gridCount(AddExpressionActivity screen) {
        return grid(screen).getAdapter().getItemCount();
    }

    private static void startOfMainScreen() {
        // Idles the main looper for 2 seconds, so delayed work the main screen posted at start,
        // such as loading stickers, gets to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** The grid of the sticker manager: the add tile plus one tile per sticker. */
    private static RecyclerView grid(AddExpressionActivity screen) {
        return screen.findViewById(R.id.rl_expr_list);
    }

    private static View gridTile(AddExpressionActivity screen, int position) {
        RecyclerView grid = grid(screen);
        // An explicit 480 by 800 measure and layout creates view holders. Without it,
        // `findViewHolderForAdapterPosition` returns null and the next call throws.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rela_expr_item_bg);
    }

    private static File imageFile(String name, int size) throws Exception {
        // The file holds `size` zero bytes in the cache dir. The tests pick sizes for the checks:
        // 0 for a damaged image, 2048 to upload, and 3 MiB to be too large.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** Answers the picker the sticker manager started with the given file. */
    private static void pick(AddExpressionActivity screen, File file) {
        // The manager must have started a chooser through the application. It is answered with
        // `RESULT_OK` and a file URI for the given file.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("picker started", picker);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String[] photoPermissions() {
        // The order matters: the results arrays passed to `onRequestPermissionsResult` line up
        // with these four entries.
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /** From the chat's sticker area, add an image (permissions asked first); the grid and the chat offer it. */
    @Test
    public void addCustomSticker() throws Exception {
        String phone = newPhone();
        Store.User me = server.store.createUser(phone, "pw123456");
        Store.User friend = friendWhoWrote(me);
        ChatActivity chat = openChat(loginAs(phone, "pw123456"), friend.id);
        AddExpressionActivity screen = openStickerManager(chat);
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains("添加单个表情"));

        // Position 0 of the grid is the add tile. Tapping it asks for permissions, with the camera
        // first.
        gridTile(screen, 0).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(photoPermissions());
        // The request code 1212 is passed as it stands. 0 is `PERMISSION_GRANTED` for each of the
        // four permissions.
        screen.onRequestPermissionsResult(1212, photoPermissions(), new int[]{0, 0, 0, 0});
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        pick(screen, imageFile("sticker.png", 2048));

        // A count of 2 means the add tile plus the new sticker. The server then holds one record
        // whose file is the picked 2048 bytes.
        assertTrue("uploaded and listed", runUntil(() -> gridCount(screen) == 2, 10000));
        List<Store.Phiz> mine = server.store.phizOf(me.id);
        assertEquals(1, mine.size());
        // The upload is looked up by the last path segment of the sticker's URL.
        assertEquals(2048, server.store.upload(mine.get(0).url.substring(mine.get(0).url.lastIndexOf('/') + 1)).bytes.length);

        backToChat(screen, chat);
        EaseChatStickerMenu area = stickerArea(chat);
        // Two tiles in the chat: "+" and the new sticker.
        assertTrue("the chat offers it", runUntil(() -> tiles(area).size() == 2, 5000));
    }

    /** Adding checks: permissions refused, a damaged and a too large image; nothing uploaded. No 整理 without images. */
    @Test
    public void addStickerChecks() throws Exception {
        String phone = newPhone();
        Store.User me = server.store.createUser(phone, "pw123456");
        Store.User friend = friendWhoWrote(me);
        ChatActivity chat = openChat(loginAs(phone, "pw123456"), friend.id);
        AddExpressionActivity screen = openStickerManager(chat);
        // The result of the wait is ignored, and the assertion that follows does the checking:
        // with no stickers, 整理 is `INVISIBLE`, not `GONE`.
        runUntil(() -> screen.findViewById(R.id.right_layout).getVisibility() != View.VISIBLE, 5000);
        assertEquals("整理 hidden without images", View.INVISIBLE, screen.findViewById(R.id.right_layout).getVisibility());

        gridTile(screen, 0).performClick();
        // -1 is `PERMISSION_DENIED` for all four permissions. The manager shows a toast and opens
        // the app's system settings page.
        screen.onRequestPermissionsResult(1212, photoPermissions(), new int[]{-1, -1, -1, -1});
        assertEquals("授权失败,您需要去设置应用权限", ShadowToast.getTextOfLatestToast());
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(photoPermissions());
        // The number of uploads is recorded before the two bad picks, so the test can check that
        // neither uploads anything.
        int uploads = server.store.uploads.size();
        gridTile(screen, 0).performClick();
        pick(screen, imageFile("broken.png", 0));
        assertEquals("图片损坏", ShadowToast.getTextOfLatestToast());
        gridTile(screen, 0).performClick();
        // 3 * 1024 * 1024 = 3145728 bytes is rejected, so the limit lies below exactly 3 MiB.
        pick(screen, imageFile("big.gif", 3 * 1024 * 1024));
        assertEquals("图片过大,图片必须小于3M", ShadowToast.getTextOfLatestToast());
        // A condition that is never true makes this a plain 300 ms wait, giving a stray upload
        // time to show up.
        runUntil(() -> false, 300);
        assertEquals(uploads, server.store.uploads.size());
        assertTrue(server.store.phizOf(me.id).isEmpty());
    }

    /** 整理, tick two of four stickers, delete: gone on the server, from the grid and from the chat's sticker menu. */
    @Test
    public void deleteStickers() throws Exception {
        String phone = newPhone();
        Store.User me = server.store.createUser(phone, "pw123456");
        List<String> keep = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String url = serverSticker(me);
            // Even indexes 0 and 2 are kept. Grid positions are the sticker index plus one, so the
            // ticked tiles 2 and 4 are stickers 1 and 3.
            if (i % 2 == 0) keep.add(url);
        }
        Store.User friend = friendWhoWrote(me);
        MainXActivity main = loginAs(phone, "pw123456");
        startOfMainScreen();
        ChatActivity chat = openChat(main, friend.id);
        AddExpressionActivity screen = openStickerManager(chat);
        // 5 = the add tile plus four stickers.
        assertTrue(runUntil(() -> gridCount(screen) == 5, 5000));

        // 整理 switches the grid to select mode and shows the bottom bar with the delete button.
        screen.findViewById(R.id.right_layout).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.line_expr_bottom).getVisibility());
        gridTile(screen, 2).performClick();
        gridTile(screen, 4).performClick();
        screen.findViewById(R.id.tv_expr_dele).performClick();
        // 3 = the add tile plus the two kept stickers. The server keeps them in their original
        // order.
        assertTrue("deleted", runUntil(() -> gridCount(screen) == 3, 10000));
        assertEquals(2, server.store.phizOf(me.id).size());
        for (int i = 0; i < 2; i++) assertEquals(keep.get(i), server.store.phizOf(me.id).get(i).url);
        // Once the delete has finished, the manager leaves select mode and hides the bar again.
        assertEquals(View.GONE, screen.findViewById(R.id.line_expr_bottom).getVisibility());
        backToChat(screen, chat);
        EaseChatStickerMenu area = stickerArea(chat);
        assertTrue("the chat offers what is left", runUntil(() -> tiles(area).size() == 3, 5000));
    }

    /** The main screen's start loads the stickers for the chat; pull to refresh brings one added elsewhere. */
    @Test
    public void refreshStickerList() throws Exception {
        String phone = newPhone();
        Store.User me = server.store.createUser(phone, "pw123456");
        serverSticker(me);
        Store.User friend = friendWhoWrote(me);
        MainXActivity main = loginAs(phone, "pw123456");
        startOfMainScreen();
        // Start-up has to fill the sticker cache with the one server sticker before the chat is
        // opened.
        assertTrue("cached at the start", runUntil(() -> ExprCacheManager.getAll().size() == 1, 10000));
        ChatActivity chat = openChat(main, friend.id);
        EaseChatStickerMenu area = stickerArea(chat);
        assertTrue("the chat offers it", runUntil(() -> tiles(area).size() == 2, 5000));

        // The second sticker is added on the server only. The manager first shows the cached two
        // tiles, and the pull must fetch the third.
        String added = serverSticker(me);
        AddExpressionActivity screen = openStickerManager(chat);
        assertTrue(runUntil(() -> gridCount(screen) == 2, 5000));
        pullToRefresh(screen);
        assertTrue("refreshed", runUntil(() -> gridCount(screen) == 3, 10000));
        // The newly added sticker becomes the second cache entry, after the first one.
        assertEquals(added, ExprCacheManager.getAll().get(1).getImgbighttp());
    }

    /** Collect the sticker a friend sent (long press, add), then send it from the sticker area. */
    @Test
    public void collectStickerFromChatAndSendIt() throws Exception {
        String phone = newPhone();
        Store.User me = server.store.createUser(phone, "pw123456");
        Store.User friend = friendWhoWrote(me);
        String url = server.store.fileUrl(server.store.saveUpload(new byte[]{7, 7, 7}, "image/gif", ".gif"));
        JsonObject attrs = new JsonObject();
        // These attrs mark the message as a big sticker whose image is at `url`. The sticker menu
        // and the collect action read that path.
        attrs.addProperty("em_is_big_expression", true);
        attrs.addProperty("jpzim_is_big_expression", true);
        attrs.addProperty("jpzim_big_expression_path", url);
        send(friend, me, "[动画表情]", attrs);
        ChatActivity chat = openChat(loginAs(phone, "pw123456"), friend.id);

        // The message list view is the first `ListView` under `chat_x_message_list`.
        ListView messages = find(chat.findViewById(R.id.chat_x_message_list), ListView.class).get(0);
        int[] pos = {-1};
        assertTrue(runUntil(() -> {
            for (int i = 0; i < messages.getCount(); i++) {
                Object m = messages.getAdapter().getItem(i);
                // Every non-null item is cast to `EMMessage` and matched by its path attribute,
                // defaulting to "". The last match wins.
                if (m != null && url.equals(((com.hyphenate.chat.EMMessage) m).getStringAttribute("jpzim_big_expression_path", ""))) pos[0] = i;
            }
            return pos[0] >= 0;
        }, 10000));
        View row = messages.getAdapter().getView(pos[0], null, messages);
        // The first long-clickable `LinearLayout` in preorder is taken as the bubble.
        for (LinearLayout l : find(row, LinearLayout.class)) {
            if (l.isLongClickable()) {
                l.performLongClick();
                break;
            }
        }
        Activity menu = follow(ContextMenuActivity.class, 5000);
        Intent menuRequest = menu.getIntent();
        menu.findViewById(R.id.tv_menu_expression).performClick();
        // The menu's sticker item finishes with result code 7. The test passes that code to the
        // chat, which then adds the sticker to me's collection on the server.
        assertEquals(7, shadowOf(menu).getResultCode());
        shadowOf(chat).receiveResult(menuRequest, 7, null);
        assertTrue("collected", runUntil(() -> server.store.phizOf(me.id).size() == 1, 10000));
        assertEquals(url, server.store.phizOf(me.id).get(0).url);

        EaseChatStickerMenu area = stickerArea(chat);
        assertTrue("offered in the chat", runUntil(() -> tiles(area).size() == 2, 5000));
        // Tile 1 is the collected sticker, since tile 0 is "+". Tapping it sends a message to
        // friend.
        tiles(area).get(1).performClick();
        assertTrue("sent", runUntil(() -> {
            com.google.gson.JsonArray convs = ChatStore.of(server.store).sync(friend.id).getAsJsonArray("conversations");
            for (com.google.gson.JsonElement c : convs) {
                for (com.google.gson.JsonElement m : c.getAsJsonObject().getAsJsonArray("messages")) {
                    JsonObject o = m.getAsJsonObject();
                    // The send counts as arriving once friend's sync holds a message from me whose
                    // path attribute equals the collected URL.
                    if (me.id.equals(o.get("from").getAsString()) && o.has("attrs")
                            && url.equals(o.getAsJsonObject("attrs").get("jpzim_big_expression_path").getAsString())) return true;
                }
            }
            return false;
        }, 10000));
    }
}

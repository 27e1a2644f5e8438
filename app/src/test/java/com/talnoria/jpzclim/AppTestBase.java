package com.talnoria.jpzclim;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.talnoria.jpzclim.activity.LoginXActivity;
import com.talnoria.jpzclim.bean.ChatListBean;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stub server in-process on the app's address, and screens run as the app runs them. */
public abstract class AppTestBase {
    protected static StubServer server;

    /** Starts the stub server, once for the class, on the address the app is set to use. */
    @Before
    public void startServer() throws Exception {
        if (server != null) return;
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        server = new StubServer(url.getHost(), url.getPort());
        server.start();
    }

    /**
     * Lets the answers still on their way reach the screens before the test ends. xUtils keeps GET answers in a
     * cache and, on a repeated GET, holds its worker until the main thread has answered onCache: a test that ends
     * first leaves that worker waiting for good, and once all are taken no request leaves in later tests.
     */
    @After
    public void letAnswersArrive() throws Exception {
        runUntil(() -> false, 1000);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs what is due on the main looper (its clock stands still) until the condition holds or the time is up; says which. */
    protected static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the app last asked to start, as the system would; null when none was asked for. */
    protected static Activity startNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null && intent.getComponent() == null) System.out.println("[test] not an app screen: " + intent);
        return intent == null || intent.getComponent() == null ? null : launch(intent);
    }

    /** Starts an activity as the system does: one that finishes in onCreate is not resumed. */
    @SuppressWarnings("unchecked")
    protected static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /** Starts the screens the app asks for, one after the other, until one of the given type is reached. */
    protected static <T extends Activity> T follow(Class<T> type, long millis) throws Exception {
        Activity[] reached = new Activity[1];
        boolean ok = runUntil(() -> {
            Activity next = startNext();
            if (next != null) reached[0] = next;
            return type.isInstance(reached[0]);
        }, millis);
        if (!ok) throw new AssertionError("did not reach " + type.getSimpleName() + ", last screen: " + reached[0]);
        return type.cast(reached[0]);
    }

    /** Logs in with a password through the login screen, as the user would, making the account on the server first if need be. */
    protected static MainXActivity loginAs(String phone, String password) throws Exception {
        if (server.store.userByPhone(phone) == null) server.store.createUser(phone, password);
        Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginXActivity.class));
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_code)).setText(password);
        login.findViewById(R.id.btn_xlogin).performClick();
        return follow(MainXActivity.class, 10000);
    }

    /** The first visible view under root showing exactly this text. */
    protected static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The views of a screen: an activity's, a dialog's, or the view itself. */
    protected static View screenRoot(Object screen) {
        if (screen instanceof View) return (View) screen;
        return screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView() : ((Activity) screen).getWindow().getDecorView();
    }

    /** Taps what shows the text, once it shows: the list row holding it (not a chat row), or its nearest clickable view. */
    protected static void tapText(Object screen, String text) throws Exception {
        View[] v = new View[1];
        if (!runUntil(() -> (v[0] = findText(screenRoot(screen), text)) != null, 8000)) {
            throw new AssertionError("no \"" + text + "\" on " + screen + ": " + visibleTexts(screenRoot(screen)));
        }
        for (View view = v[0]; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getParent() instanceof AdapterView && !(view instanceof EaseChatRow)) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int pos = list.getPositionForView(view);
                list.performItemClick(view, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" cannot be tapped");
    }


    /**
     * Clicks the view until the app starts a screen (the click may wait for data), letting the
     * looper's clock run meanwhile: the chat asks for the group's detail 100 ms after it opens.
     */
    protected static <T extends Activity> T clickUntil(View view, Class<T> type) throws Exception {
        Activity[] next = new Activity[1];
        if (!runUntil(() -> {
            view.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            next[0] = startNext();
            return next[0] != null;
        }, 8000)) throw new AssertionError("nothing started: " + type.getSimpleName());
        return type.cast(next[0]);
    }

    /** Opens the chat with the peer from the main screen's chat list. */
    protected static ChatActivity openChat(MainXActivity main, String peerId) throws Exception {
        ListView list = main.findViewById(R.id.list_chatlist);
        int[] pos = {-1};
        assertTrue("chat in the list", runUntil(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof ChatListBean && peerId.equals(((ChatListBean) item).getUserid())) pos[0] = i;
            }
            return pos[0] >= 0;
        }, 10000));
        list.performItemClick(null, pos[0], pos[0]);
        return follow(ChatActivity.class, 5000);
    }

    /** Goes to the contacts tab and back to the messages tab, and waits until it lists these chats in this order (others aside). */
    protected static boolean listsChats(MainXActivity main, String... ids) throws Exception {
        ViewGroup tabs = main.findViewById(R.id.bottom_nav);
        tabs.getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tabs.getChildAt(0).performClick();
        ListView list = main.findViewById(R.id.list_chatlist);
        List<String> shown = new ArrayList<>();
        return runUntil(() -> {
            shown.clear();
            for (int i = 0; i < list.getCount(); i++) shown.add(((ChatListBean) list.getItemAtPosition(i)).getUserid());
            shown.retainAll(Arrays.asList(ids));
            return shown.equals(Arrays.asList(ids));
        }, 5000);
    }

    /** Whether the screen shows the text. */
    protected static boolean showsText(Object screen, String text) {
        return visibleTexts(screenRoot(screen)).contains(text);
    }

    /** The texts a user sees on the screen. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}

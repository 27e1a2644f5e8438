package com.talnoria.jpzclim;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnoria.jpzclim.activity.GroupAuthorityActivity;
import com.talnoria.jpzclim.activity.GroupDetailsXActivity;
import com.talnoria.jpzclim.activity.GroupListActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.widget.EaseChatTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group administration (jobs F1-F6), reached from the group chat's title through group details. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminJobsTest extends AppTestBase {
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 10000) * 100);

    /** A fresh user with a password. */
    private static Store.User newUser() {
        return server.store.createUser("137" + String.format("%08d", SEQ.incrementAndGet()), "secret1");
    }

    /** A group of owner, then managers, then plain members. */
    private static Store.Group newGroup(Store.User owner, Store.User[] managers, Store.User... members) {
        Store.Group g = server.store.createGroup(owner.id, "管理群" + SEQ.incrementAndGet(), "", 2);
        for (Store.User u : managers) {
            server.store.addMember(g, u.id, owner.id);
            g.managers.add(u.id);
        }
        for (Store.User u : members) server.store.addMember(g, u.id, owner.id);
        return g;
    }

    /** Logs in as the user and opens the group's details as a user would: contacts, group list, the chat, its title. */
    private static GroupDetailsXActivity openDetails(Store.User me, Store.Group g) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainXActivity main = loginAs(me.phone, me.password);
        ViewGroup tabs = main.findViewById(R.id.bottom_nav);
        tabs.getChildAt(1).performClick();
        runUntil(() -> main.findViewById(R.id.group_item) != null, 5000);
        main.findViewById(R.id.group_item).performClick();
        GroupListActivity list = follow(GroupListActivity.class, 5000);
        assertTrue(runUntil(() -> find(list.getWindow().getDecorView(), g.name) != null, 5000));
        click(list, g.name);
        ChatActivity chat = follow(ChatActivity.class, 5000);
        View right = ((ViewGroup) byType(chat.getWindow().getDecorView(), EaseChatTitleBar.class)).getChildAt(1);
        return follow(GroupDetailsXActivity.class, 8000, () -> right.performClick());
    }

    /** Like follow, clicking again (the screen waits for its data) until the screen comes. */
    private static <T extends Activity> T follow(Class<T> type, long millis, Runnable click) throws Exception {
        Activity[] reached = new Activity[1];
        runUntil(() -> {
            Activity next = startNext();
            if (next != null) reached[0] = next;
            if (!type.isInstance(reached[0])) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                click.run();
            }
            return type.isInstance(reached[0]);
        }, millis);
        if (!type.isInstance(reached[0])) throw new AssertionError("did not reach " + type.getSimpleName());
        return type.cast(reached[0]);
    }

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

    private static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the row that shows the text (its nearest clickable view). */
    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text + " in " + visibleTexts(a.getWindow().getDecorView()));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void f1_ownerAndManagerOpenGroupManagement() throws Exception {
        Store.User owner = newUser(), manager = newUser(), member = newUser();
        Store.Group g = newGroup(owner, new Store.User[]{manager}, member);
        GroupDetailsXActivity details = openDetails(owner, g);
        assertTrue(runUntil(() -> find(details.getWindow().getDecorView(), "群管理") != null, 5000));
        click(details, "群管理");
        GroupAuthorityActivity auth = follow(GroupAuthorityActivity.class, 3000);
        System.out.println(visibleTexts(auth.getWindow().getDecorView()));
    }
}

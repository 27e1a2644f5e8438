package com.talnoria.jpzclim;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnoria.jpzclim.activity.LoginXActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the stub server in-process on the app's address, and screens run as the app runs them. */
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

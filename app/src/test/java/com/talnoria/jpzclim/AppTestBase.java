package com.talnoria.jpzclim;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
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

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer("127.0.0.1", 8765);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds or the time is up; says which. */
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
        return intent == null ? null : launch(intent);
    }

    /** Starts an activity as the system does: one that finishes in onCreate is not resumed. */
    @SuppressWarnings("unchecked")
    protected static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller.get();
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

package com.talnoria.jpzclim;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: launches the manifest's launcher activity beside the
 * stub server, lets the clock run, follows the screens the app starts and prints the one it reaches.
 * Not part of the test suite: mvn -B -q install -DskipTests && mvn -B test -pl app -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = launch(launch);
        for (int second = 0; second < 15; second++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            runUntil(() -> false, 200);
            Activity next = startNext();
            if (next != null) screen = next;
        }
        System.out.println("Screen reached: " + screen.getClass().getName());
        System.out.println("Texts shown: " + visibleTexts(screen.getWindow().getDecorView()));
    }
}

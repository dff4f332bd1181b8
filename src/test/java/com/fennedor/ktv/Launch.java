/*
 * The start (not a test; surefire skips it): Robolectric hosts the app as Android would. It builds
 * MainActivity and keeps the main looper turning until the process is stopped. A started
 * PlayerActivity is built from its intent, or gets onNewIntent when one runs (SINGLE_TOP |
 * CLEAR_TOP), and is destroyed once it finishes, when the picker resumes. The KTV log goes to
 * stdout. Run: mvn -q test-compile exec:exec@start
 */
package com.fennedor.ktv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<PlayerActivity> player = null;
        while (true) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(PlayerActivity.class.getName())) {
                if (player != null) player.newIntent(i);
                else { main.pause().stop(); player = Robolectric.buildActivity(PlayerActivity.class, i).setup(); }
            }
            if (player != null && player.get().isFinishing()) {
                player.pause().stop().destroy();
                player = null;
                main.restart().resume();
            }
        }
    }
}

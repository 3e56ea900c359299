/*
 * Base for Robolectric tests that need the running app. Before each test it reuses or starts the
 * one loopback AppServer and empties its records, then resets Push.g_ifconnect. It also brings
 * MainActivity to the resumed state and opens an index.html Page, which registers itself with SDK.
 * After each test every page SDK holds is closed, since SDK's list is static and would otherwise
 * carry pages into the next test. await and awaitStarted poll a condition while draining the main
 * looper, so work that background requests post to the main thread gets to run.
 */
package testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.AppServer;
import com.welvitor.push.Push;
import io.dcloud.MainActivity;
import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.common.DHInterface.IWebview;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** The app started as Android starts it, with the main page open and the app's server on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppServer server;
    protected ActivityController<MainActivity> mainController;
    protected Activity main;
    protected Page page;

    @Before
    public void startApp() throws Exception {
        server = AppServer.start();
        // start() hands every test the same server, so forms recorded by earlier tests are dropped
        // here.
        server.clear();
        Push.g_ifconnect = 0;
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        page = new Page(main, "index.html");
    }

    @After
    public void closePages() {
        // obtainAllIWebview returns a copy, so closing pages while iterating does not disturb the
        // loop.
        for (IWebview webview : SDK.obtainAllIWebview()) {
            SDK.closeWebview(webview);
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the tasks queued on Robolectric's main looper. The sleep then gives
            // background threads time before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next activity that activity started, waiting for it. */
    protected static Intent awaitStarted(Activity activity) throws Exception {
        // A one-element array lets the lambda store the intent. getNextStartedActivity removes it
        // from the queue, so each call returns the next one.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }
}

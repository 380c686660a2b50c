package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.monitor.AppConfig;
import app.monitor.FeedbackService;
import app.net.util.UserManager;

import com.meldarel.yoyovpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

import server.AppServer;

/**
 * Starts the server stand-in on a free loopback port and points the app's saved server address at
 * it, as SessionStore.refreshIp would have saved it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PWD = "secret1";
    protected AppServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        UserManager.Account.clearAccount();
        UserManager.currentNode = null;
        UserManager.pendingNode = null;
        AppConfig.baseConfig = null;
        MainActivity.lastOperateTime = 0;
        server = AppServer.start(0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.DATASERVERINFO_NAME), 0).edit()
                .putString(context.getString(R.string.DATASERVERINFO_KEY), "localhost:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Registers and logs in through the app's own calls (ACTION 2, 1, 3), without the screens. */
    protected void account(String email) {
        FeedbackService service = new FeedbackService();
        assertEquals(0, service.requestRegisterCode(email));
        assertEquals(0, service.register(email, server.lastMailTo(email), PWD, ""));
        assertEquals(0, service.login(email, PWD));
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the screen and checks that the receiver it registered on the application is gone. */
    protected void assertReleasedOnDestroy(ActivityController<?> screen, BroadcastReceiver receiver) {
        screen.destroy();
        for (ShadowApplication.Wrapper each : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotSame(receiver, each.broadcastReceiver);
        }
    }

    /** Opens Welcome and follows it to MainActivity, then waits until the config is loaded. */
    protected MainActivity startMain() throws InterruptedException {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor(() -> Welcome.isConfigEnabled() && AppConfig.baseConfig != null);
        return main.get();
    }
}

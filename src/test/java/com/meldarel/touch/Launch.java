package com.meldarel.touch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.monitor.AppConfig;

import com.meldarel.yoyovpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: builds Welcome, follows it to MainActivity, waits for
 * the config from the server that the server_domain setting names, and prints the main screen.
 * Run it with the README's start command while the server stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppTestBase.waitFor(() -> Welcome.isConfigEnabled() && AppConfig.baseConfig != null
                && text(main, R.id.tv_simpleinfo_node_nation_text).length() > 0);
        System.out.println("node:    " + text(main, R.id.tv_simpleinfo_node_nation_text));
        System.out.println("level:   " + text(main, R.id.tv_simpleinfo_user_level));
        System.out.println("expiry:  " + text(main, R.id.tv_simpleinfo_user_expiretime));
        System.out.println("button:  " + text(main, R.id.btn_connect));
        System.out.println("info:    " + text(main, R.id.tv_info));
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}

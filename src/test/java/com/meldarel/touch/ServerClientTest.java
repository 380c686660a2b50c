/*
 * Checks the app's server clients against the test server, then against a closed port. With the
 * stored address, the config loads with code 0 and its first node is US. With a closed address,
 * loadConfig, sendRegisterCode and queryOrder all report 16, and queryOrder does so under both
 * result keys. The test ends by parsing one tab-separated feedback record into one entry.
 */
package com.meldarel.touch;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.monitor.FeedbackService;
import app.monitor.FeedbackService2;
import app.monitor.SessionStore;
import app.monitor.StringApiClient;
import app.monitor.UserApi;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;
import app.net.util.UserManager;

import com.meldarel.touch.base.BaseInfoLocal;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public class ServerClientTest extends AppTestBase {

    @Test
    public void configComesFromTheServerAndALostReplyIs16ForEveryParser() throws Exception {
        new BaseInfoLocal().loadConfig(context);
        UserManager.sessionStore = new SessionStore(context);
        UserManager.sessionStore.load();
        assertEquals(0, new FeedbackService().loadConfig(context));
        assertEquals("US", app.monitor.AppConfig.baseConfig.getNodeInfo().get(0).getArea());

        int closedPort;
        // The port is bound and closed at once, so nothing answers there.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        context.getSharedPreferences(BaseInfoLocal.dataServerInfoName, Context.MODE_PRIVATE).edit()
                .putString(BaseInfoLocal.dataServerInfoKey, "localhost:" + closedPort).commit();
        // Reloaded so the session store picks up the address just written to its preferences.
        UserManager.sessionStore.load();
        assertEquals(16, new FeedbackService().loadConfig(context));
        assertEquals(16, new UserApi().sendRegisterCode("lost@example.com"));
        JsonBox lost = new JsonBox(new StringApiClient().queryOrder("A1"));
        assertEquals("16", lost.getString(ConfigKeys.RESULT));
        assertEquals("16", lost.getString(ConfigKeys.resultKey));

        // a record whose last field is empty, after a leading separator, is still listed
        FeedbackService2 records = new FeedbackService2();
        // The record has two leading separators and ends with an empty field after the last tab,
        // and its content "slow" must still be found.
        String list = new JSONObject().put("feedbacklist", "\t\t7\tann@example.com\t1\tslow\t2026-12-01 10:00:00\t-\t0\t").toString();
        assertEquals(0, records.parseFeedbackList(new JSONObject().put("code", "0").put("data", list).toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, records.getFeedbackList().size());
        assertEquals("slow", records.getFeedbackList().get(0).getContent());
    }
}

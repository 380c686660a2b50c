package com.meldarel.touch;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.monitor.FeedbackService;
import app.monitor.SessionStore;
import app.monitor.StringApiClient;
import app.monitor.UserApi;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;
import app.net.util.UserManager;

import com.meldarel.touch.base.BaseInfoLocal;

import org.junit.Test;

import java.net.ServerSocket;

public class ServerClientTest extends AppTestBase {

    @Test
    public void configComesFromTheServerAndALostReplyIs16ForEveryParser() throws Exception {
        new BaseInfoLocal().loadConfig(context);
        UserManager.sessionStore = new SessionStore(context);
        UserManager.sessionStore.load();
        assertEquals(0, new FeedbackService().loadConfig(context));
        assertEquals("US", app.monitor.AppConfig.baseConfig.getNodeInfo().get(0).getArea());

        int closedPort;
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        context.getSharedPreferences(BaseInfoLocal.dataServerInfoName, Context.MODE_PRIVATE).edit()
                .putString(BaseInfoLocal.dataServerInfoKey, "localhost:" + closedPort).commit();
        UserManager.sessionStore.load();
        assertEquals(16, new FeedbackService().loadConfig(context));
        assertEquals(16, new UserApi().fetchBalance("lost@example.com"));
        JsonBox lost = new JsonBox(new StringApiClient().postQuery("A1"));
        assertEquals("16", lost.getString(ConfigKeys.RESULT));
        assertEquals("16", lost.getString(ConfigKeys.resultKey));
    }
}

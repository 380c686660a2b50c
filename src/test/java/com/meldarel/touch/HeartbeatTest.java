package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.monitor.FeedbackService;
import app.monitor.HeartbeatMonitor;
import app.net.util.UserManager;

import org.junit.Test;

public class HeartbeatTest extends AppTestBase {

    @Test
    public void heartbeatKeepsTheLoginOn0AndLogsOutOn23() throws Exception {
        startMain();
        FeedbackService service = new FeedbackService();
        assertEquals(0, service.pollFeedback("beat@example.com"));
        assertEquals(0, service.updateProfile("beat@example.com", server.lastMailTo("beat@example.com"), "secret1", ""));
        assertEquals(0, service.changePassword("beat@example.com", "secret1"));
        HeartbeatMonitor monitor = new HeartbeatMonitor(context);

        monitor.heartbeat();
        assertTrue(UserManager.Account.isLoggedIn());

        UserManager.Account.saveAccountInfo(UserManager.Account.getUserId(), UserManager.Account.getLevel(),
                UserManager.Account.getExpireTime(), "stale-token", "beat@example.com", "secret1", "");
        monitor.heartbeat();
        assertFalse(UserManager.Account.isLoggedIn());
    }
}

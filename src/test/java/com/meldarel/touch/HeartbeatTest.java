/*
 * Checks HeartbeatMonitor against a logged-in account, following the codes in the test's name. A
 * heartbeat with a valid token keeps the login. A token the server does not know logs the user out
 * but keeps the email. After a new login, the server locks the account and the next heartbeat logs
 * out and clears the email too.
 */
package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.monitor.FeedbackService;
import app.monitor.HeartbeatMonitor;
import app.net.util.UserManager;

import org.junit.Test;

public class HeartbeatTest extends AppTestBase {

    @Test
    public void heartbeatKeepsTheLoginOn0AndLogsOutOn23And38() throws Exception {
        startMain();
        account("beat@example.com");
        // The monitor is built directly and heartbeat is called by hand, so each step is checked
        // without waiting for a timer.
        HeartbeatMonitor monitor = new HeartbeatMonitor(context);

        monitor.heartbeat();
        assertTrue(UserManager.Account.isLoggedIn());

        // Keeps the user id, level, expiry, email and password as they are and swaps only the
        // token, so the server rejects just the token.
        UserManager.Account.saveAccountInfo(UserManager.Account.getUserId(), UserManager.Account.getLevel(),
                UserManager.Account.getExpireTime(), "stale-token", "beat@example.com", PWD, "");
        monitor.heartbeat();
        assertFalse(UserManager.Account.isLoggedIn());
        assertTrue("23 keeps the email for the next login", "beat@example.com".equals(UserManager.Account.getEmail()));

        // Logs in again so that the account is logged in before it is locked.
        assertEquals(0, new FeedbackService().login("beat@example.com", PWD));
        server.lockAccount("beat@example.com");
        monitor.heartbeat();
        assertFalse(UserManager.Account.isLoggedIn());
        // Unlike the stale token, locking the account also removes the saved email.
        assertNull(UserManager.Account.getEmail());
    }
}

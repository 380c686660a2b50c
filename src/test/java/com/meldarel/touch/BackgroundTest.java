/*
 * Checks the background timers once a user is logged in and connected. A broadcast adds 70 MiB
 * (70L << 20 = 73,400,320 bytes) to FlowMonitor.flowBytes. The timers then upload the traffic and
 * clear the counter to 0, and the server records one device report. Moving the last activity time
 * 11 minutes back makes the app log out and drop the token.
 */
package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.monitor.FlowMonitor;
import app.net.util.UserManager;

import com.meldarel.touch.base.Constants;

import org.junit.Test;

public class BackgroundTest extends AppTestBase {

    @Test
    public void flowMonitorUploadsTrafficReportsTheDeviceAndEndsAnIdleLogin() throws Exception {
        MainActivity main = startMain();
        account("flow@example.com");
        ConnectTest.connect(main);

        long before = FlowMonitor.flowBytes;
        // The broadcast is limited to the app's own package so that only the app's receiver gets
        // the flow_size extra.
        context.sendBroadcast(new Intent(Constants.code1026).putExtra("flow_size", 70L << 20).setPackage(context.getPackageName()));
        // The count is taken before the broadcast, so the wait checks for the added amount rather
        // than a fixed total.
        waitFor(() -> FlowMonitor.flowBytes == before + (70L << 20));
        // the 10 s timers upload the traffic (ACTION 18) and report the device (COMMAND 19)
        waitFor(() -> FlowMonitor.flowBytes == 0 && server.deviceReportCount() == 1);
        assertTrue(UserManager.Account.isLoggedIn());

        // Sets the last activity 11 minutes in the past and leaves the timers to do the logout, so
        // the test does not wait that long in real time.
        UserManager.lastActiveTime = System.currentTimeMillis() - 11 * 60_000;
        waitFor(() -> !UserManager.Account.isLoggedIn());
        assertEquals(null, UserManager.Account.getToken());
    }
}

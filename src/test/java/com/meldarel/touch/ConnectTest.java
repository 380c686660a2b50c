/*
 * Drives MainActivity's connect button and VPN consent prompt under Robolectric, and checks the
 * running config, the button text and the status text. The helpers answerConsent, connect and text
 * are static so that other tests can connect the same way. The tests cover a connect and
 * disconnect, starting and stopping by broadcast, and the refusals that leave the VPN off. These
 * are a cancelled consent, an invalid config, an unreachable port, a node without permission and
 * no node selected.
 */
package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meldarel.yoyovpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.monitor.AppConfig;
import app.net.util.UserManager;
import io.github.trojan_gfw.igniter.TrojanConfig;
import trojan.core.proxy.VpnEngineManager;

import java.net.ServerSocket;
import java.util.ArrayList;

public class ConnectTest extends AppTestBase {

    /** Answers the VPN consent prompt (Welcome's start of the main screen is passed over). */
    static void answerConsent(MainActivity main, int resultCode) throws InterruptedException {
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        // Each poll takes the next started-for-result intent off the queue and skips any that
        // names a component, so only the prompt without a component is answered. The one-element
        // array lets the lambda hand the intent it found back to this method.
        waitFor(() -> (consent[0] = shadow.getNextStartedActivityForResult()) != null && consent[0].intent.getComponent() == null);
        shadow.receiveResult(consent[0].intent, resultCode, null);
    }

    /**
     * Other tests call this helper to connect: press, approve the prompt, then wait until
     * connectState is 1, the state in which this file expects the stop button and the connected
     * text.
     */
    static void connect(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.btn_connect).performClick();
        answerConsent(main, Activity.RESULT_OK);
        waitFor(() -> main.connectState == 1);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        MainActivity main = startMain();
        connect(main);
        TrojanConfig running = VpnEngineManager.getRunningConfig();
        // Joins address, port and password on both sides, so a mismatch in any one of them fails
        // the single assertion.
        assertEquals(UserManager.currentNode.getAddr() + ":" + UserManager.currentNode.getPort() + ":" + UserManager.currentNode.getPasswd(),
                running.getRemoteAddr() + ":" + running.getRemotePort() + ":" + running.getPassword());
        assertEquals(main.getString(R.string.button_service__stop), text(main, R.id.btn_connect));
        assertEquals(main.getString(R.string.tv_connected), text(main, R.id.tv_info));

        main.findViewById(R.id.btn_connect).performClick();
        // A second press right after connecting is turned away with the operate-later toast;
        // setting lastOperateTime to 0 lets the next press go through.
        assertEquals(main.getString(R.string.tips_operate_later), ShadowToast.getTextOfLatestToast());
        MainActivity.lastOperateTime = 0;
        main.findViewById(R.id.btn_connect).performClick();
        // After disconnecting, state 3 comes with no running config and the button and status
        // texts go back to their idle ones.
        waitFor(() -> main.connectState == 3);
        assertNull(VpnEngineManager.getRunningConfig());
        assertEquals(main.getString(R.string.button_service__start), text(main, R.id.btn_connect));
        assertEquals(main.getString(R.string.tv_none_connect), text(main, R.id.tv_info));
    }

    @Test
    public void reconnectAndStopBroadcasts() throws Exception {
        MainActivity main = startMain();
        main.sendBroadcast(new Intent("100000002").setPackage(main.getPackageName()));
        // The test expects this broadcast to bring up the same consent prompt as the button does.
        answerConsent(main, Activity.RESULT_OK);
        waitFor(() -> main.connectState == 1);
        // a guest gets the last shared node with no timeouts
        assertEquals("stub-jp1", VpnEngineManager.getRunningConfig().getPassword());
        // The second broadcast is expected to stop the connection and clear the running config.
        main.sendBroadcast(new Intent("100000001").setPackage(main.getPackageName()));
        waitFor(() -> main.connectState == 3);
        assertNull(VpnEngineManager.getRunningConfig());
    }

    @Test
    public void refusalsLeaveTheVpnOff() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btn_connect).performClick();
        // With the prompt cancelled, the button must still read start and stay enabled so that the
        // user can try again.
        answerConsent(main, Activity.RESULT_CANCELED);
        assertEquals(main.getString(R.string.button_service__start), text(main, R.id.btn_connect));
        assertTrue(main.findViewById(R.id.btn_connect).isEnabled());

        // a reachable node whose config is not valid
        MainActivity.lastOperateTime = 0;
        String password = UserManager.currentNode.getPasswd();
        // An empty password makes the config invalid; the real password is put back after the
        // check, so the steps that follow use a valid node.
        UserManager.currentNode.setPasswd("");
        main.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> main.getString(R.string.invalid_configuration).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.button_service__start), text(main, R.id.btn_connect));
        assertTrue(main.findViewById(R.id.btn_connect).isEnabled());
        UserManager.currentNode.setPasswd(password);

        try (ServerSocket socket = new ServerSocket(0)) {
            // Binds a free port and closes it when the try block ends, so the node points at a
            // port where nothing listens.
            UserManager.currentNode.setPort("" + socket.getLocalPort());
        }
        main.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> main.getString(R.string.tips_proxylist_selecte_valid).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.button_service__start), text(main, R.id.btn_connect));

        // each refusal above and below clears the 3 s wait for the next press
        UserManager.currentNode = AppConfig.baseConfig.getNodeInfo().get(4);
        // A guest choosing node 4 is refused at once with the no-permission toast, with nothing to
        // wait for.
        main.findViewById(R.id.btn_connect).performClick();
        assertEquals(main.getString(R.string.tips_no_permission_to_node), ShadowToast.getTextOfLatestToast());

        UserManager.currentNode = null;
        // The new ArrayList copies nodes 2 to 4 out of the subList view. With no current node the
        // press is refused with the none-selected toast, and the last assertion confirms that
        // nothing is running.
        AppConfig.baseConfig.setNodeInfo(new ArrayList<>(AppConfig.baseConfig.getNodeInfo().subList(2, 5)));
        main.findViewById(R.id.btn_connect).performClick();
        assertEquals(main.getString(R.string.tips_proxylist_none_selected), ShadowToast.getTextOfLatestToast());
        assertNull(VpnEngineManager.getRunningConfig());
    }
}

/*
 * Checks the start-up screens. The main screen shows the first config node (USA1), the start label
 * and the not-connected info. An update check with an empty dependent version still shows a
 * dialog. The second test builds Welcome, destroys it, and expects its screenReceiver released and
 * no network callbacks left.
 */
package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import app.item.UpdateDialogs;
import app.monitor.AppConfig;

import com.meldarel.yoyovpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

    @Test
    public void welcomeOpensTheEnabledMainScreenWithTheConfigsNode() throws Exception {
        MainActivity main = startMain();
        TextView node = main.findViewById(R.id.tv_simpleinfo_node_nation_text);
        // The node name is filled in after start-up, so the test waits for it before comparing.
        waitFor(() -> node.getText().length() > 0);
        assertEquals("USA1", node.getText().toString());
        assertEquals(main.getString(R.string.button_service__start), ((Button) main.findViewById(R.id.btn_connect)).getText().toString());
        assertEquals(main.getString(R.string.tv_none_connect), ((TextView) main.findViewById(R.id.tv_info)).getText().toString());

        // a config with no dependent version forces no update and still shows its notices
        AppConfig.baseConfig.getVersionApp().setDependentVersion("");
        // Cleared so that the dialog found next can only come from checkVersion.
        ShadowAlertDialog.reset();
        UpdateDialogs.checkVersion(main);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aClosedWelcomeLeavesNoReceiverOrNetworkCallback() {
        ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
        assertReleasedOnDestroy(welcome, welcome.get().screenReceiver);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}

/*
 * Drives the node picker from a connected main screen. A tap on the node line starts
 * NodeSelectActivity for a result, and the picker is built from that same intent. The test checks
 * the third row (private label, count 12, Singapore flag), then picks the second row and backs
 * out. It expects the picker's nodeReceiver released, the VPN stopped with no running config, and
 * the main screen showing Japan1.
 */
package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldarel.touch.ui.NodeSelectActivity;
import com.meldarel.yoyovpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import trojan.core.proxy.VpnEngineManager;

public class NodeSelectTest extends AppTestBase {

    /**
     * Reads a TextView inside one row of the list. getChildAt counts only the row views now
     * attached, so the row must be on screen.
     */
    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void pickWhileConnectedStopsAndShowsTheNode() throws Exception {
        MainActivity main = startMain();
        ConnectTest.connect(main);
        MainActivity.lastOperateTime = 0;
        main.findViewById(R.id.tv_simpleinfo_node).performClick();
        ShadowActivity shadow = shadowOf(main);
        // Takes the intent that main started for a result, so the picker below gets exactly what
        // main sent.
        ShadowActivity.IntentForResult open = shadow.getNextStartedActivityForResult();
        ActivityController<NodeSelectActivity> screen = Robolectric.buildActivity(NodeSelectActivity.class, open.intent).setup();
        NodeSelectActivity select = screen.get();
        RecyclerView list = select.findViewById(R.id.recyclerview_server);
        // rows from COMMAND 4: US shared, JP shared, SG private, ...
        waitFor(() -> list.getChildCount() > 2);
        assertEquals(main.getString(R.string.tv_proxynode_private) + " 12", text(list, 2, R.id.server_type) + " " + text(list, 2, R.id.server_connected_num));
        assertEquals(R.mipmap.ic_flag_singapore, shadowOf(((ImageView) list.getChildAt(2).findViewById(R.id.server_nation_icon)).getDrawable()).getCreatedFromResId());

        list.getChildAt(1).performClick();
        select.onBackPressed();
        assertReleasedOnDestroy(screen, select.nodeReceiver);
        // The result is handed back by hand, with code 0 and no data, so whatever main shows next
        // cannot come from a returned intent.
        shadow.receiveResult(open.intent, 0, null);
        waitFor(() -> main.connectState == 3);
        assertNull(VpnEngineManager.getRunningConfig());
        assertEquals("Japan1", ((TextView) main.findViewById(R.id.tv_simpleinfo_node_nation_text)).getText().toString());
    }
}

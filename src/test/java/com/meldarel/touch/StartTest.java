package com.meldarel.touch;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import com.meldarel.yoyovpn.R;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void welcomeOpensTheEnabledMainScreenWithTheConfigsNode() throws Exception {
        MainActivity main = startMain();
        TextView node = main.findViewById(R.id.tv_simpleinfo_node_nation_text);
        waitFor(() -> node.getText().length() > 0);
        assertEquals("USA1", node.getText().toString());
        assertEquals(main.getString(R.string.button_service__start), ((Button) main.findViewById(R.id.btn_connect)).getText().toString());
        assertEquals(main.getString(R.string.tv_none_connect), ((TextView) main.findViewById(R.id.tv_info)).getText().toString());
    }
}

package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.meldarel.yoyovpn.R;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void welcomeOpensMainScreenWithTheServersConfig() throws Exception {
        MainActivity main = startMain();
        waitFor(() -> !((TextView) main.findViewById(R.id.tv_info)).getText().toString().isEmpty());
        assertEquals(main.getString(R.string.button_service__start), ((Button) main.findViewById(R.id.btn_connect)).getText().toString());
        assertEquals(main.getString(R.string.tv_none_connect), ((TextView) main.findViewById(R.id.tv_info)).getText().toString());
        assertTrue(Welcome.isConfigEnabled());
    }
}

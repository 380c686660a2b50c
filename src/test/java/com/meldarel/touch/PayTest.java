package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.monitor.AppConfig;
import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.touch.ui.PayGooglePlayActivity;
import com.meldarel.touch.ui.PayZfbActivity;
import com.meldarel.touch.ui.PayZfbQrActivity;
import com.meldarel.yoyovpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class PayTest extends AppTestBase {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Orders the first Alipay plan and opens the QR screen that PayZfbActivity starts. */
    private ActivityController<PayZfbQrActivity> orderFirstPlan() throws Exception {
        PayZfbActivity pay = Robolectric.buildActivity(PayZfbActivity.class).setup().get();
        pay.findViewById(R.id.ll_01).performClick();
        pay.findViewById(R.id.btn_zfb_comfirm).performClick();
        // The QR screen opens only once the order is placed. peek leaves the intent queued, so the
        // next line can still take it.
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PayZfbQrActivity.class, shadowOf(pay).getNextStartedActivity()).setup();
    }

    /**
     * Depth-first search for the first ListView under the view, giving null if there is none; the
     * popup's content view is a container, not the list itself.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void payMenuShowsTheConfigsWaysAndPayPalSaysClosed() throws Exception {
        MainActivity main = startMain();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_menu_pay, 0);
        // The pay item opens a popup menu, which Robolectric records as the app's latest popup
        // window.
        ListView list = findList(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView());
        List<String> titles = new ArrayList<>();
        // Each adapter item is the MenuItem of its row, so the titles come out in menu order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()));
        assertEquals(List.of("Alipay", "PayPal", "Google Play"), titles);

        // Rows are clicked by position with no view. Position 1 is PayPal, which only shows the
        // closed toast and starts nothing.
        list.performItemClick(null, 1, 0);
        assertEquals(main.getString(R.string.tips_tmp_close), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        assertEquals(PayZfbActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 2, 0);
        assertEquals(PayGooglePlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alipayOrderShowsAmountAndCountdownAndThePaidViewOncePaid() throws Exception {
        startMain();
        account("zfb@example.com");
        PayZfbQrActivity qr = orderFirstPlan().get();
        assertEquals("6", text(qr, R.id.tv_zfb_qr_amount));
        assertEquals("7 days", text(qr, R.id.tv_zfb_qr_productname));
        // After setup the counter must read between 04:50 and 04:59, so a run that takes ten
        // seconds or more to get here would not match.
        assertTrue(text(qr, R.id.tv_zfb_qr_counter).matches("04:5\\d"));
        assertEquals("waiting", server.orderStatus(UserManager.orderNo));
        assertEquals(View.INVISIBLE, qr.findViewById(R.id.im_zfb_qr_pay_done).getVisibility());

        // Nothing is clicked after this: the QR screen must notice the paid order by itself, and
        // then the counter shows the done text.
        server.markOrderPaid(UserManager.orderNo);
        waitFor(() -> qr.findViewById(R.id.im_zfb_qr_pay_done).getVisibility() == View.VISIBLE);
        assertEquals(qr.getString(R.string.btn_zfb_qr_pay_done), text(qr, R.id.tv_zfb_qr_counter));
        assertEquals("7", server.levelOf("zfb@example.com"));
    }

    @Test
    public void cancelSendsTheOrderAndAnOrderPastFiveMinutesOpensExpired() throws Exception {
        startMain();
        account("cancel@example.com");
        ActivityController<PayZfbQrActivity> page = orderFirstPlan();
        PayZfbQrActivity qr = page.get();
        qr.findViewById(R.id.btn_zfb_qr_cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(qr::isFinishing);
        assertEquals("cancelled", server.orderStatus(UserManager.orderNo));
        assertReleasedOnDestroy(page, qr.payReceiver);

        // Moves the stored order time 301 s back, one second past five minutes. The new screen is
        // built without an intent, so it works from stored state.
        AppUtils.putLong(AppUtils.appPreferences(), UserManager.orderTimeKey, System.currentTimeMillis() - 301_000L);
        PayZfbQrActivity late = Robolectric.buildActivity(PayZfbQrActivity.class).setup().get();
        assertEquals(late.getString(R.string.tips_zfb_qr_order_expired), text(late, R.id.tv_zfb_qr_counter));
        late.findViewById(R.id.btn_zfb_qr_cancel).performClick();
        assertEquals(late.getString(R.string.tips_zfb_qr_cancel_no_need), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayRowWithoutAProductStaysUnchosenAndALostOrderReplyShowsInTheLocale() throws Exception {
        startMain();
        account("rows@example.com");
        // Keeps only the first three Alipay products, copied out of the subList view, so the fifth
        // row has no plan behind it and the confirm tap only toasts.
        AppConfig.baseConfig.setProductListA(new ArrayList<>(AppConfig.baseConfig.getProductListA().subList(0, 3)));
        PayZfbActivity pay = Robolectric.buildActivity(PayZfbActivity.class).setup().get();
        pay.findViewById(R.id.ll_05).performClick();
        pay.findViewById(R.id.btn_zfb_comfirm).performClick();
        assertEquals(pay.getString(R.string.tips_please_select_plan), ShadowToast.getTextOfLatestToast());

        pay.findViewById(R.id.ll_01).performClick();
        // Binds a free port and closes it at once, so requests to that address get no reply.
        try (ServerSocket free = new ServerSocket(0)) {
            UserManager.sessionStore.serverAddress = "localhost:" + free.getLocalPort();
        }
        // The error text depends on this static flag, so it is set before the tap and reset
        // afterwards. As ServerClientTest checks, 16 is the code a lost reply gives.
        BaseInfoLocal.chineseLocale = true;
        pay.findViewById(R.id.btn_zfb_comfirm).performClick();
        waitFor(() -> Constants.getErrorMessage(16).equals(ShadowToast.getTextOfLatestToast()));
        BaseInfoLocal.chineseLocale = false;
    }

    @Test
    public void googlePlayStaysUnpaidUnlessAllowedAndASavedPurchaseIsCreditedOnRecheck() throws Exception {
        startMain();
        account("gp@example.com");
        // a purchased leftover is consumed once the billing client connects
        BillingStandIn.ownedPurchases().add(new Purchase("{\"purchaseToken\":\"left\",\"productId\":\"gp_7\",\"purchaseState\":0}", ""));
        PayGooglePlayActivity pay = Robolectric.buildActivity(PayGooglePlayActivity.class).setup().get();
        waitFor(() -> BillingStandIn.ownedPurchases().isEmpty());

        pay.findViewById(R.id.btn_payage_pay_googlepay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(pay, R.id.tv_payage_tips_googlepay));
        assertNull(pay.findUnfinishedPurchase());
        assertEquals("1", server.levelOf("gp@example.com"));

        // bought, consumed and saved, but the verification's reply is lost
        String address = UserManager.sessionStore.serverAddress;
        try (ServerSocket free = new ServerSocket(0)) {
            UserManager.sessionStore.serverAddress = "localhost:" + free.getLocalPort();
        }
        // Only this next purchase is answered as PURCHASED, because launchBillingFlow clears the
        // flag as it uses it.
        BillingStandIn.allowNextPurchase();
        pay.lastClickTime = 0;
        pay.findViewById(R.id.btn_payage_pay_googlepay).performClick();
        // Waits until the purchase is saved as unfinished and the order is no longer pending. The
        // empty owned list checked next shows it was consumed even though no reply came.
        waitFor(() -> pay.findUnfinishedPurchase() != null && !pay.orderPending);
        assertTrue(BillingStandIn.ownedPurchases().isEmpty());
        assertEquals("1", server.levelOf("gp@example.com"));

        UserManager.sessionStore.serverAddress = address;
        // The server now accepts this saved token, so the recheck credits level 7 and clears the
        // saved purchase.
        server.markPurchasePaid(pay.findUnfinishedPurchase().getPurchaseToken());
        pay.findViewById(R.id.tv_payage_recheck_payment_googlepay).performClick();
        waitFor(() -> "7".equals(server.levelOf("gp@example.com")) && pay.findUnfinishedPurchase() == null);
        assertEquals(pay.getString(R.string.tips_payage_pay_succeed), text(pay, R.id.tv_payage_tips_googlepay));
    }
}

/*
 * Robolectric tests that drive the account, redeem, invite, feedback, about and website-guide
 * screens through their views, as a user would. Each test opens MainActivity in openMain, reaches
 * a screen through the navigation drawer or a click, and then builds the started activity from the
 * recorded intent, so the screen sees the extras its caller really sent. Work on background
 * threads is awaited with waitFor, and a finished screen's result is passed back with
 * returnResult. Effects on the server side are checked through AppTestBase's server object, which
 * gives the mailed codes and user levels.
 */
package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.AppConfig;
import app.monitor.ConfigManager;
import app.net.util.UserManager;

import com.google.android.material.navigation.NavigationView;
import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.touch.ui.AboutActivity;
import com.meldarel.touch.ui.ChangePwdActivity;
import com.meldarel.touch.ui.FeedbackRecordActivity;
import com.meldarel.touch.ui.FeedbackSubmitActivity;
import com.meldarel.touch.ui.InvitationActivity;
import com.meldarel.touch.ui.LoginAccount;
import com.meldarel.touch.ui.RedeemCodeActivity;
import com.meldarel.touch.ui.RegisterAccountActivity;
import com.meldarel.touch.ui.WebSiteGuideActivity;
import com.meldarel.yoyovpn.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Account, feedback and info screens, each job from its screen through the server stand-in and back. */
public class AccountTest extends AppTestBase {
    /**
     * The register test types this address with a trailing space, which must not reach the drawer
     * header.
     */
    static final String ANN = "ann@example.com";
    MainActivity main;

    @Before
    public void openMain() throws Exception {
        // Each test starts from a new main screen.
        main = startMain();
    }

    /** Picks a drawer item. */
    void pick(int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Builds the screen that the given one just started. */
    static <T extends Activity> T started(Activity from, Class<T> screen) {
        // The recorded intent is taken off the queue, so a second call gets the next started
        // screen, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if the click opened a different screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup runs the screen's lifecycle up to resumed and visible, with the caller's intent
        // and its extras.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    <T extends Activity> T fromDrawer(int item, Class<T> screen) {
        pick(item);
        return started(main, screen);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity from, Activity done) {
        // The done screen's own intent goes back as the request, together with its result code and
        // data, so that the caller's onActivityResult runs. This is how a new password reaches the
        // login field.
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /**
     * setText skips key events but still fires TextWatchers, such as the ones EditClearBinder
     * adds.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        // performClick runs the listener on the test thread before it returns.
        a.findViewById(id).performClick();
    }

    static void waitForText(Activity a, int id, int string) throws InterruptedException {
        // Compares against the resolved string resource rather than its id.
        waitFor(() -> text(a, id).equals(a.getString(string)));
    }

    static void waitForToast(String text) throws InterruptedException {
        // Only the most recent toast counts, so a later toast hides an earlier one.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lays the screen out as a frame would (a spinner's selected view, a list's rows). */
    static void layOut(Activity a) {
        View root = a.getWindow().getDecorView();
        // Measures and lays out at a fixed 1080 by 1920. Without this layout pass a RecyclerView
        // creates no rows and a spinner builds no selected view.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static String clip(Activity a) {
        // Throws if nothing has been copied, because the primary clip is then null.
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static String link(String key, int index) {
        // The config value holds links separated by whitespace: for "a b", index 1 gives "b".
        return ConfigManager.getConfigValue(key).trim().split("\\s+")[index];
    }

    /** Logs in on the login screen as it stands and waits until it closes. */
    static void logIn(LoginAccount login) throws InterruptedException {
        click(login, R.id.btn_loginpage_login);
        waitFor(login::isFinishing);
    }

    @Test
    public void registerLogInShowsTheAccountAndTheDrawerLogsOut() throws Exception {
        LoginAccount login = fromDrawer(R.id.nav_login, LoginAccount.class);
        click(login, R.id.tv_loginpage_to_registerpage);
        RegisterAccountActivity reg = started(login, RegisterAccountActivity.class);
        // The trailing space checks that the screen trims the address.
        type(reg, R.id.et_register_acc, ANN + " ");
        click(reg, R.id.tv_register_code);
        waitForText(reg, R.id.tv_register_tips, R.string.tips_get_code_succeed);
        // The code has to be the one the server mailed to this address.
        type(reg, R.id.et_register_code, server.lastMailTo(ANN));
        type(reg, R.id.et_register_pwd, PWD);
        click(reg, R.id.btn_register);
        waitFor(reg::isFinishing);

        returnResult(login, reg);
        // The password comes back from the register screen's result.
        assertEquals(PWD, text(login, R.id.et_login_pwd));
        logIn(login);
        TextView header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tv_nav_header_account);
        assertEquals(ANN, header.getText().toString());
        assertEquals(Constants.getUserLevelName("1"), text(main, R.id.tv_simpleinfo_user_level));

        pick(R.id.nav_logout);
        // Logging out asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> header.getText().toString().equals(main.getString(R.string.nav_header_notlogin)));
        // restore re-reads the preferences, so this checks the stored state, not only the state in
        // memory.
        UserManager.Account.restore();
        assertFalse(UserManager.Account.isLoggedIn());
        // the password is not kept on the device: the next login screen has the email only
        assertFalse(context.getSharedPreferences(BaseInfoLocal.userInfoName, 0).contains(BaseInfoLocal.userInfoPassword));
        LoginAccount again = fromDrawer(R.id.nav_login, LoginAccount.class);
        assertEquals(ANN, text(again, R.id.et_login_acc));
        assertEquals("", text(again, R.id.et_login_pwd));
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        account(ANN);
        // After logout the stored email remains, which is why the reset screen arrives already
        // filled in with it.
        UserManager.Account.logout();
        LoginAccount login = fromDrawer(R.id.nav_login, LoginAccount.class);
        click(login, R.id.tv_loginpage_to_forgotpwdpage);
        ChangePwdActivity reset = started(login, ChangePwdActivity.class);
        assertEquals(ANN, text(reset, R.id.et_resetpwd_acc));
        click(reset, R.id.tv_resetpwd_code);
        waitForText(reset, R.id.tv_resetpwd_tips, R.string.tips_get_code_succeed);
        type(reset, R.id.et_resetpwd_code, server.lastMailTo(ANN));
        type(reset, R.id.et_resetpwd_pwd, "newpass1");
        click(reset, R.id.btn_resetpwd);
        waitFor(reset::isFinishing);

        returnResult(login, reset);
        assertEquals("newpass1", text(login, R.id.et_login_pwd));
        logIn(login);
        assertTrue(UserManager.Account.isLoggedIn());
    }

    @Test
    public void screensRefuseBadInputAndGuestsWithTheirOwnMessage() throws Exception {
        LoginAccount login = fromDrawer(R.id.nav_login, LoginAccount.class);
        // The address has no domain after the @, so the email pattern rejects it.
        type(login, R.id.et_login_acc, "ann@");
        type(login, R.id.et_login_pwd, PWD);
        click(login, R.id.btn_loginpage_login);
        assertEquals(login.getString(R.string.tips_invalid_email), text(login, R.id.tv_loginpage_tips));
        type(login, R.id.et_login_acc, ANN);
        type(login, R.id.et_login_pwd, "12345");
        click(login, R.id.btn_loginpage_login);
        // A five-character password is turned down on the screen before any request is sent.
        assertEquals(login.getString(R.string.tips_password_short), text(login, R.id.tv_loginpage_tips));
        // an unknown account: the server's answer shows, and nothing is kept for next time
        type(login, R.id.et_login_pwd, PWD);
        click(login, R.id.btn_loginpage_login);
        // Error 6 is the server's answer for an unknown account; a server reply needs waitFor,
        // unlike the checks above.
        waitFor(() -> text(login, R.id.tv_loginpage_tips).equals(Constants.getErrorMessage(6)));
        // A new login screen starts with an empty account field, so a failed login saves nothing.
        assertEquals("", text(fromDrawer(R.id.nav_login, LoginAccount.class), R.id.et_login_acc));

        RegisterAccountActivity reg = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        type(reg, R.id.et_register_acc, ANN);
        type(reg, R.id.et_register_code, "12345");
        type(reg, R.id.et_register_pwd, PWD);
        click(reg, R.id.btn_register);
        // This is checked straight after the click with no waiting, so the code check runs on the
        // screen itself.
        assertEquals(reg.getString(R.string.tips_invalid_code), text(reg, R.id.tv_register_tips));

        ChangePwdActivity reset = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        type(reset, R.id.et_resetpwd_acc, "");
        click(reset, R.id.tv_resetpwd_code);
        // An empty address is refused when the code is requested, before anything is sent.
        assertEquals(reset.getString(R.string.tips_invalid_email), text(reset, R.id.tv_resetpwd_tips));

        String pleaseLogin = main.getString(R.string.tips_please_login);
        click(fromDrawer(R.id.nav_redemption, RedeemCodeActivity.class), R.id.btn_redemption_comfirm);
        assertEquals(pleaseLogin, ShadowToast.getTextOfLatestToast());
        // The toast record is reset between screens so that each assertion sees its own toast.
        ShadowToast.reset();
        click(fromDrawer(R.id.nav_invite, InvitationActivity.class), R.id.btn_invitation_comfirm);
        assertEquals(pleaseLogin, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(fromDrawer(R.id.nav_about, AboutActivity.class), R.id.ll_about_reward_update);
        assertEquals(pleaseLogin, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applyForACodeAndRedeemIt() throws Exception {
        account(ANN);
        RedeemCodeActivity redeem = fromDrawer(R.id.nav_redemption, RedeemCodeActivity.class);
        click(redeem, R.id.tv_apply_redeemcode);
        waitForText(redeem, R.id.tv_redemption_tips, R.string.tips_redemption_apply_succeed);
        type(redeem, R.id.et_redemption_code, server.lastMailTo(ANN));
        click(redeem, R.id.btn_redemption_comfirm);
        waitForText(redeem, R.id.tv_redemption_tips, R.string.tips_redemption_succeed);
        // Redeeming the code raises the account's level on the server to "5".
        assertEquals("5", server.levelOf(ANN));
    }

    @Test
    public void invitationShowsAndCopiesCodeAndLinksAndBindsTheInviter() throws Exception {
        account("bob@example.com");
        String bobsCode = UserManager.Account.getInviteCode();
        account(ANN);
        InvitationActivity invite = fromDrawer(R.id.nav_invite, InvitationActivity.class);
        String own = text(invite, R.id.tv_invitation_code_my);
        assertEquals(UserManager.Account.getInviteCode(), own);
        click(invite, R.id.iv_invitation_code_copy);
        assertEquals(own, clip(invite));
        assertEquals(link("download_apk_url", 1), text(invite, R.id.tv_invitation_url_dl2));
        click(invite, R.id.iv_invitation_url_dl_copy2);
        assertEquals(link("download_apk_url", 1), clip(invite));

        // Dropping the first character makes the code invalid, and the screen refuses it with a
        // toast.
        type(invite, R.id.et_invitation_code_input, bobsCode.substring(1));
        click(invite, R.id.btn_invitation_comfirm);
        assertEquals(invite.getString(R.string.tips_input_invalid), ShadowToast.getTextOfLatestToast());
        type(invite, R.id.et_invitation_code_input, bobsCode);
        click(invite, R.id.btn_invitation_comfirm);
        waitForText(invite, R.id.tv_invitation_tips, R.string.tips_invited_succeed);
        assertEquals("5", server.levelOf(ANN));
    }

    @Test
    public void submittedFeedbackIsListedUnderTheAccount() throws Exception {
        account(ANN);
        FeedbackSubmitActivity submit = fromDrawer(R.id.nav_feedback, FeedbackSubmitActivity.class);
        assertEquals(ANN, text(submit, R.id.et_feedback_email));
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) submit.findViewById(R.id.spinner_feedback_type)).setSelection(1);
        layOut(submit);
        waitFor(() -> submit.selectedType == 1);
        assertEquals(1, submit.selectedType);
        type(submit, R.id.et_feedback_content, "The connection drops every few minutes.");
        click(submit, R.id.btn_feedback_submit);
        waitForText(submit, R.id.tv_feedback_submit_tips, R.string.tips_submitfeedback_succeed);

        click(submit, R.id.iv_feedback_record);
        FeedbackRecordActivity records = started(submit, FeedbackRecordActivity.class);
        // The records load in the background, so the count is awaited.
        waitFor(() -> text(records, R.id.tv_feedback_record_count).equals("1"));
        layOut(records);
        RecyclerView list = records.findViewById(R.id.recyclerview_feedback);
        // Rows exist only after the layOut call above.
        TextView content = list.getChildAt(0).findViewById(R.id.feedback_content);
        assertEquals("The connection drops every few minutes.", content.getText().toString());

        // another account has no records: a reload clears the rows
        account("bob@example.com");
        // code1019 asks the records screen to reload. The package is set because AppUtils
        // registers receivers as not exported.
        records.sendBroadcast(new Intent(Constants.code1019).setPackage(records.getPackageName()));
        waitFor(() -> text(records, R.id.tv_feedback_record_count).equals("0"));
        layOut(records);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aboutShowsVersionsOpensAndCopiesLinksAndGivesTheUpdateReward() throws Exception {
        AboutActivity about = fromDrawer(R.id.nav_about, AboutActivity.class);
        // Shows the installed version label while the config holds no newer version.
        assertEquals("v1.89", text(about, R.id.tv_about_version_label));
        assertEquals(about.getString(R.string.tv_about_version_is_latest), text(about, R.id.tv_about_version_renewable));
        click(about, R.id.ll_about_update);
        waitForToast(about.getString(R.string.tips_about_check_update_no_need));

        account(ANN);
        // Raising the config's version to 90, "v1.90", makes the screen show the not-latest text
        // and the update link.
        AppConfig.baseConfig.getVersionApp().setVersionCode("90");
        AppConfig.baseConfig.getVersionApp().setVersionName("v1.90");
        AboutActivity newer = fromDrawer(R.id.nav_about, AboutActivity.class);
        assertEquals(String.format(newer.getString(R.string.tv_about_version_not_latest), "v1.90"), text(newer, R.id.tv_about_version_renewable));
        click(newer, R.id.ll_about_update2);
        // The update link opens asynchronously, so the started activity is awaited before it is
        // taken.
        waitFor(() -> shadowOf(newer).peekNextStartedActivity() != null);
        assertEquals(link("download_apk_url", 1), shadowOf(newer).getNextStartedActivity().getDataString());
        click(newer, R.id.ll_about_server_terms);
        assertEquals(link("url_terms_of_service", 1), shadowOf(newer).getNextStartedActivity().getDataString());
        click(newer, R.id.ll_about_share);
        // Sharing copies the first download link, while the update button opens the second.
        assertEquals(link("download_apk_url", 0), clip(newer));
        click(newer, R.id.ll_about_reward_update);
        waitForToast(newer.getString(R.string.tips_get_reward_updating_succeed));
        assertEquals("5", server.levelOf(ANN));
    }

    @Test
    public void websiteGuideRowCopiesItsDomain() throws Exception {
        click(main, R.id.tv_website);
        WebSiteGuideActivity guide = started(main, WebSiteGuideActivity.class);
        // The row copies its domain string resource to the clipboard.
        click(guide, R.id.ll_website_netflix3);
        assertEquals(guide.getString(R.string.tv_website_domain_netflix), clip(guide));
    }
}

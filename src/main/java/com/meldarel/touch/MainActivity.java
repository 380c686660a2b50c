package com.meldarel.touch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.monitor.AppConfig;
import app.monitor.ConfigManager;
import app.monitor.FlowMonitor;
import app.monitor.HeartbeatMonitor;
import app.monitor.NodeManager;
import app.monitor.StartupGate;
import app.item.NodeAdapter;
import app.item.UpdateDialogs;
import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.navigation.NavigationView;
import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.touch.pojo.NodeVO;
import com.meldarel.touch.ui.AboutActivity;
import com.meldarel.touch.ui.AppFilterActivity;
import com.meldarel.touch.ui.ChangePwdActivity;
import com.meldarel.touch.ui.FeedbackSubmitActivity;
import com.meldarel.touch.ui.InvitationActivity;
import com.meldarel.touch.ui.LoginAccount;
import com.meldarel.touch.ui.NodeSelectActivity;
import com.meldarel.touch.ui.PayGooglePlayActivity;
import com.meldarel.touch.ui.PayZfbActivity;
import com.meldarel.touch.ui.RedeemCodeActivity;
import com.meldarel.touch.ui.WebSiteGuideActivity;
import com.meldarel.yoyovpn.R;

import trojan.core.Globals;
import trojan.core.LogHelper;
import trojan.core.TrojanHelper;
import trojan.core.common.prefs.PreferenceHelper;
import trojan.core.common.thread.WorkerTask;
import trojan.core.common.thread.WorkerThreads;
import trojan.core.connection.TrojanConnection;
import trojan.core.proxy.VpnEngineManager;
import trojan.core.service.aidl.ITrojanService;

import io.github.trojan_gfw.igniter.TrojanConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Serves as the TrojanConnection callback for serviceClient; of the callback methods here, only
 * onTestResult and onBinderDied do real work, while the others log or do nothing.
 */
public class MainActivity extends AppCompatActivity implements TrojanConnection.Callback {
    // 消息定义
    public final int MSG_PERMISSION = 104;
    /**
     * Message codes are instance constants read by handleMessage; background work posts them so
     * that every view change happens on the main looper, and codes posted from one thread are
     * handled in the order they were queued.
     */
    public final int MSG_REFRESH = 107;
    public final int MSG_INITIALIZING = 110;
    public final int MSG_START_PROXY = 111;
    public final int MSG_NODE_INVALID = 112;
    public final int MSG_CONNECTING = 113;

    // 最后操作时间，用于防误操作
    public static long lastOperateTime;

    /**
     * Set in initViews and used as a second connect control: it gets the same click handler as
     * connectButton and is enabled and disabled together with it in updateConnectionState.
     */
    public LottieAnimationView animationView;
    public Button connectButton;

    /**
     * Bound to the service in initActivityLaunchers with this activity as callback, and released
     * in onBinderDied and onDestroy.
     */
    public final TrojanConnection serviceClient = new TrojanConnection(false);
    // 连接状态：-1 未连接，0 连接中，1 已连接，2 断开中，3 已断开
    public int connectState = -1;
    /**
     * Passed to UpdateDialogs.checkNotifications and replaced by its return value, so the flag
     * carries over between the code1014 and code1022 broadcasts instead of starting fresh each
     * time.
     */
    public boolean notificationsShown = false;

    // 主Activity实例，用于在异步中传递Activity上下文
    @SuppressLint("StaticFieldLeak")
    public MainActivity activity;

    // VPN权限请求启动器
    public ActivityResultLauncher<Intent> vpnPermissionLauncher = null;

    // 主Handler实例，用于处理异步消息
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so every branch may touch views even when the message was
        // posted from the reachability thread started in toggleConnection.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH:
                    // updateNodeInfo reads UserManager.currentNode when the message is handled, so
                    // several queued refreshes all show the latest node.
                    updateNodeInfo();
                    break;
                case MSG_PERMISSION:
                    ActivityCompat.requestPermissions(activity, new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                    break;
                case MSG_START_PROXY:
                    // startVpn writes the running config and then either asks for VPN consent or
                    // starts the service.
                    startVpn();
                    break;
                case MSG_INITIALIZING:
                    UpdateDialogs.showToast(activity, activity.getString(R.string.tips_initializing));
                    break;
                case MSG_NODE_INVALID:
                    // 节点无效
                    UpdateDialogs.showToast(activity, activity.getString(R.string.tips_proxylist_selecte_valid));
                    // State -1 falls to the default branch of updateConnectionState, which shows
                    // the start text, re-enables both controls and resets the animation.
                    updateConnectionState(-1);
                    // Clearing the stamp lets the user retry at once instead of waiting out the
                    // three-second window that toggleConnection set.
                    lastOperateTime = 0;
                    break;
                case MSG_CONNECTING:
                    // Posted first by the reachability thread, so the connecting text and disabled
                    // controls show before the test result arrives.
                    updateConnectionState(0);
                    break;
                default:
                    break;
            }
        }
    };

    // 用于监听服务状态的广播接收器
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared with the registered constants one by one; an action matching
            // none of the branches leaves everything as it was.
            String action = intent.getAction();
            if (Constants.code1010.equals(action)) {
                // 节点已变更时断开当前连接
                if(UserManager.currentNode!=null && !UserManager.currentNode.equals(UserManager.pendingNode)) {
                    // stopProxy returns unless connectState is 1, so a changed node only drops a
                    // live connection and never touches one that is starting or stopping.
                    stopProxy();
                }
                // The pending node becomes current even when it is null or equal, so after this
                // branch both static fields hold the same value.
                UserManager.currentNode = UserManager.pendingNode;
            } else if (Constants.code1014.equals(action)) {
                // 标记账户需要刷新，并刷新用户信息
                UserManager.account.setNeedRefresh(true);
                refreshAccountInfo();
                notificationsShown=UpdateDialogs.checkNotifications(activity,notificationsShown);
            } else if (Constants.code1020.equals(action)) {
                // Redraws the current state first, then restores the saved node, which posts
                // MSG_REFRESH only when one is found.
                updateConnectionState(connectState);
                loadSavedNode();
                // 检查版本
                UpdateDialogs.checkVersion(activity);
            } else if (Constants.code1022.equals(action)) {
                // 刷新用户信息
                refreshAccountInfo();
                // 在此检测系统通知设置
                notificationsShown=UpdateDialogs.checkNotifications(activity,notificationsShown);
            } else if (Constants.code1023.equals(action)) {
                // 已连接时断开
                if(connectState!=1)return;
                stopProxy();
            } else if (Constants.code1025.equals(action)) {
                // 连接状态变更
                connectState = intent.getIntExtra("state", 3);
                // 保存到全局状态
                UserManager.connectState=connectState;
                // When the state extra is missing the default 3 is used, which
                // updateConnectionState shows as disconnected with the disconnected toast.
                updateConnectionState(connectState);
            } else if(Constants.code1018.equals(action)){
                // 清除并保存用户信息
                UserManager.account.clearAccount();
                UserManager.account.saveAccount();
            } else if("100000001".equals(action)){
                AppUtils.logDebug("ddddddd:"+UserManager.currentNode);
                // Like a user tap, this branch stops only a live connection and honours the
                // three-second window; it stamps lastOperateTime itself, so a tap within the next
                // three seconds is refused by toggleConnection.
                if(connectState!=1)return;
                long currentTimeMillis = System.currentTimeMillis();
                // 防误操作
                if ((currentTimeMillis - lastOperateTime) < 3 * 1000) return;
                lastOperateTime = currentTimeMillis;
                stopProxy();
            } else if("100000002".equals(action)){
                AppUtils.logDebug("ddddddd:"+UserManager.currentNode);
                // reconnectNode picks a fresh node and starts it, but only when nothing is
                // connected, connecting or disconnecting.
                reconnectNode();
            }
        }
    };

    /**
     * 停止 VPN 连接
     */
    public final void stopProxy() {
        // 只有在已连接状态下才允许断开
        if (connectState != 1) return;
        // 调用VPN服务停止方法
        VpnEngineManager.stopVpnService(getApplicationContext());
    }

    /**
     * 将已保存配置中的服务器信息写入当前配置
     */
    public final void applyTrojanConfig(TrojanConfig config) {
        // Copies the seven remote server fields of the given config onto the global config
        // instance in place; other fields of the global keep their values, and a null config
        // leaves the global untouched.
        TrojanConfig overrideConfig = Globals.getTrojanConfigInstance();
        if(config!=null){
            String remoteServerRemark = config.getRemoteServerRemark();
            String remoteAddr = config.getRemoteAddr();
            String sni = config.getSNI();
            int remotePort = config.getRemotePort();
            String password = config.getPassword();
            boolean verifyCert = config.getVerifyCert();
            boolean iPv6 = config.getEnableIpv6();

            overrideConfig.setRemoteServerRemark(remoteServerRemark);
            overrideConfig.setSNI(sni);
            overrideConfig.setRemoteAddr(remoteAddr);
            overrideConfig.setRemotePort(remotePort);
            overrideConfig.setPassword(password);
            overrideConfig.setVerifyCert(verifyCert);
            overrideConfig.setEnableIpv6(iPv6);
        }

    }

    /**
     * 发送应用内广播
     */
    public final void sendRefreshBroadcast() {
        // Sent on a long press of back, just before the task goes to the background; setPackage
        // keeps the broadcast inside this app's package.
        Intent intent = new Intent();
        intent.setAction(Constants.code1000);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Left empty; connectState changes arrive instead through the code1025 broadcast handled in
     * statusReceiver.
     */
    @Override
    public void onStatusChanged(int state, String message) {
    }

    @Override
    public void onTestResult(String server, boolean isReachable, long latencyMs, String error) {
        // runOnUiThread runs the lambda at once when already on the main thread and otherwise
        // posts it there, so the toast is always shown from the UI thread.
        runOnUiThread(() -> notifyConnectResult(server, isReachable, latencyMs, error));
    }

    private void notifyConnectResult(String server, boolean isReachable, long latencyMs, String error) {
        showConnectToast(server, isReachable, latencyMs, error);
    }

    /**
     * 开始连接动画
     */
    public final void startConnectAnimation() {
        // 设置连接动画
        animationView.setAnimation(R.raw.anim_connect_on);
        animationView.playAnimation();
    }

    /**
     * 停止连接动画
     */
    public final void stopConnectAnimation() {
        // 淡入显示动画视图
        showViewWithAnimation(this, R.id.la_animation, R.anim.fade_in_1000, true);
        // 重置动画
        animationView.cancelAnimation();
        // 设置断开动画
        animationView.setAnimation(R.raw.anim_connect_off);
        // The off animation is not played: it is loaded and held at one fixed progress so a still
        // frame stays on screen until startConnectAnimation loads the other animation.
        animationView.setProgress(0.396343f);
    }

    public final void showConnectToast(String server, boolean isReachable, long latencyMs, String error) {
        Context context;
        String msg;
        // Both outcomes use the application context; a reachable server formats the server name
        // and the latency in milliseconds as text, an unreachable one formats the server name and
        // the error message.
        if (isReachable) {
            context = getApplicationContext();
            msg = getString(R.string.connected_to__in__ms, server, String.valueOf(latencyMs));
        } else {
            context = getApplicationContext();
            msg = getString(R.string.failed_to_connect_to__, server, error);
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 按键事件分发处理
     * @param event 分发事件
     * @return 是否已处理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A handled back press either closes the drawer or moves the task to the background; none
        // of the cases finishes the activity, so the receiver, handler and service binding stay in
        // place.
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A long press wins over the drawer: the task goes to the background even when the
            // drawer is open.
            if (event.isLongPress()) {
                // 长按返回键时，将应用移至后台
                moveTaskToBack(true);
                sendRefreshBroadcast();
                return true;
            } else if (!event.isLongPress() && event.getRepeatCount() == 0) {
                if (isDrawerOpen()) {
                    closeDrawer();
                    return true;
                } else {
                    moveTaskToBack(true);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 设置视图可见性并播放动画
     */
    public final void showViewWithAnimation(Context context, int viewId, int animId, boolean visible) {
        // Hidden views become INVISIBLE rather than GONE, so the layout keeps their space; the
        // animation starts in both cases.
        View view = findViewById(viewId);
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(context, animId));
    }

    /**
     * 启动连接，如果弹出VPN权限对话框则需用户确认
     */
    public final void startVpn() {
        // 连接当前节点
        new NodeManager().startVpn(this, UserManager.currentNode);

        // 验证配置有效性
        if (!Globals.getTrojanConfigInstance().isValidRunningConfig()) {
            // The check runs on the global config instance after NodeManager.startVpn has been
            // given the current node, so a node that leaves the config unusable stops here with a
            // toast.
            UpdateDialogs.showToast(this, getString(R.string.invalid_configuration));
            // Puts the button back from connecting, and resets so the user can retry immediately.
            updateConnectionState(-1);
            lastOperateTime = 0;
            return;
        }
        // In any other state the click ends here silently. startVpn has still run.
        if (connectState == -1 || connectState == 3) {
            // 写入运行配置文件
            TrojanHelper.writeTrojanConfig(Globals.getTrojanConfigInstance(), Globals.getTrojanConfigPath());
            // 需要时请求VPN权限，否则直接启动代理
            Intent vpnIntent = VpnService.prepare(getApplicationContext());
            // VpnService.prepare returns an Intent when the user has not yet agreed to this app
            // running a VPN, and null when consent is already held, in which case the service
            // starts directly.
            if (vpnIntent != null) {
                // The consent result comes back to the callback registered in
                // initActivityLaunchers, which calls startProxy only on RESULT_OK.
                vpnPermissionLauncher.launch(vpnIntent);
            } else {
                startProxy();
            }
        }
    }

    /**
     * 启动VPN服务
     */
    public final void startProxy() {
        // Starting the service does not change connectState here; in this class the field is only
        // written when a code1025 broadcast arrives.
        AppUtils.logDebug("startProxy");
        VpnEngineManager.startVpnService(getApplicationContext());
    }

    @Override
    public void onServiceDisconnected() {
    }

    /**
     * 注册VPN权限启动器，复制资源文件并连接服务
     */
    public final void initActivityLaunchers() {

        // VPN权限请求（必要时）
        vpnPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result->{
                    // Only RESULT_OK starts the proxy. A cancelled prompt puts the button back and
                    // leaves lastOperateTime set.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        startProxy();
                    } else {
                        updateConnectionState(-1);
                    }
                }
        );

        // 复制raw资源到内部目录
        copyRawResource(R.raw.cacert, Globals.getCaCertPath(), true);
        // The certificate and country files are overwritten on every call, so each launch restores
        // them from the bundled resources; the clash config is copied only when no file exists
        // yet, keeping any file already there.
        copyRawResource(R.raw.country, Globals.getCountryDbPath(), true);
        copyRawResource(R.raw.clash_config, Globals.getClashConfigPath(), false);

        // Binds to the service with this activity as both context and callback; onServiceConnected
        // and the other callbacks arrive later.
        serviceClient.connect(this, this);
        // 在工作线程中记录已非首次启动
        WorkerThreads.getInstance().runOnWorkThread(new WorkerTask() {
            @Override
            public void onRun() {
                // The preference write goes through a content provider URI and is run on a worker
                // thread, so the content resolver call does not run on the main thread.
                PreferenceHelper.putBoolean(MainActivity.this.getContentResolver(),
                        Uri.parse("content://com.meldarel.yoyovpn/preferences"), "first_start", false);
            }
        });

    }

    /**
     * 登出确认对话框
     */
    public void showLogoutDialog(){
        // The dialog is created first and configured through its setters; show is called only
        // after both buttons are set.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.dlg_logout_tittle));
        dialog.setMessage(getString(R.string.dlg_logout_content));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dlg_logout_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // As with the code1018 broadcast, the cleared account is saved too, so a restart
                // does not log in again. The VPN is stopped only if connected.
                UserManager.account.logout();
                // 已连接时先断开
                if(connectState== 1) stopProxy();
                // Redraws the drawer header and menu, which take the logged-out branch of
                // refreshAccountInfo once startup config is ready.
                refreshAccountInfo();
            }
        });
        // The negative button has no action of its own; an AlertDialog button dismisses the dialog
        // when pressed.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dlg_logout_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    /**
     * 连接或断开VPN
     */
    public final void toggleConnection() {
        // Any exception in the checks, such as a non-numeric dependent version or a missing node
        // list, is logged and ends the tap without a toast.
        try {
            if (!Welcome.isConfigEnabled()) {
                UpdateDialogs.showToast(activity, activity.getString(R.string.tips_initializing));
                return;
            }
            if(AppConfig.baseConfig==null){
                UpdateDialogs.showToast(activity, activity.getString(R.string.tips_error_reboot));
                return;
            }
            // Example: a dependent version of 42 and a local version code of 40 gives 40 < 42, so
            // the tap is refused with the version notice.
            long minVersionCode = Long.parseLong(AppConfig.baseConfig.getVersionApp().getDependentVersion());// 最低运行版本
            if(BaseInfoLocal.getVersionCode()<minVersionCode){
                UpdateDialogs.showToast(activity, getString(R.string.tips_notice_by_version));
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            // Debounce example: taps at 10000 ms and 11500 ms differ by 1500 ms, less than 3000,
            // so the second tap is refused with the operate-later toast.
            if ((currentTimeMillis - lastOperateTime) < 3 * 1000) {
                UpdateDialogs.showToast(this, getString(R.string.tips_operate_later));
                return;
            }
            // The stamp is set before the state checks, so a refused tap during state 0 or 2, or a
            // disconnect, also starts a new three-second window.
            lastOperateTime = currentTimeMillis;
            if (connectState== 0 || connectState== 2) {
                UpdateDialogs.showToast(this, getString(R.string.tips_operate_later));
                return;
            }
            // A live connection is stopped; the button and text change only when the service
            // reports the new state.
            if (connectState== 1) {
                stopProxy();
                return;
            }
            NodeManager nodeManager = new NodeManager();

            // The VIP level is turned into a string because the account level is compared as a
            // string.
            String vipLevel = "" + Constants.getVipLevel();
            // && binds tighter than ||, so a new node is picked when there is no current node, or
            // when a logged-in user of the VIP level has a node that timed out
            // more than 5 times (6 or more).
            if (UserManager.currentNode == null
                    || UserManager.account.isLoggedIn() && vipLevel.equals(UserManager.account.getLevel())
                    && UserManager.currentNode.getTimeOutTimes() > 5) {
                // 获取当前可用服务器
                NodeVO node = nodeManager.selectNode(UserManager.account.getLevel(),
                        AppConfig.baseConfig.getNodeInfo());

                // No selectable node ends the tap; lastOperateTime stays set, so the user waits
                // out the window before trying again.
                if (node == null) {
                    UpdateDialogs.showToast(this, getString(R.string.tips_proxylist_none_selected));
                    return;
                } else {
                    // The chosen node is saved through NodeManager as well as held in UserManager,
                    // and MSG_REFRESH redraws the node panel on the main looper.
                    UserManager.currentNode = node;
                    NodeManager.saveSelectedNode(getApplicationContext(), UserManager.currentNode);
                    // 通知UI更新显示区节点信息
                    handler.sendEmptyMessage(MSG_REFRESH);
                }
            }
            // 检查当前节点是否有权限使用
            if (!UserManager.account.canUseNodeType(UserManager.currentNode.getType())) {
                // A node type the account may not use is refused, and the stamp is cleared so
                // another node can be tried at once.
                UpdateDialogs.showToast(this, getString(R.string.tips_no_permission_to_node));
                lastOperateTime = 0;
                return;
            }
            // 异步检测节点可达性，成功则启动VPN
            new Thread(() -> {
                // The reachability test runs on its own thread; the state change, the start and
                // the failure toast all go through the handler, so they run on the main looper in
                // the order posted.
                handler.sendEmptyMessage(MSG_CONNECTING);
                if (NodeManager.isNodeReachable(UserManager.currentNode)) {
                    handler.sendEmptyMessage(MSG_START_PROXY);
                } else {
                    handler.sendEmptyMessage(MSG_NODE_INVALID);
                }
            }).start();

        } catch (Exception e) {
            AppUtils.logError(e.getMessage());
        }
    }

    /**
     * 侧边栏菜单操作
     */
    public final void setupNavigationMenu() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            @SuppressLint("NonConstantResourceId")
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Menu taps pass through the same startup and version gate as the connect button;
                // any exception in the gate, such as a null base config, consumes the tap without
                // acting.
                try {
                    if(!Welcome.isConfigEnabled()) {
                        UpdateDialogs.showToast(activity, activity.getString(R.string.tips_initializing));
                        return true;
                    }
                    long minVersion = Long.parseLong(AppConfig.baseConfig.getVersionApp().getDependentVersion());
                    if(BaseInfoLocal.getVersionCode() < minVersion){
                        UpdateDialogs.showToast(activity, activity.getString(R.string.tips_notice_by_version));
                        return true;
                    }
                }catch (Exception ignored){
                    return true;
                }
                int id = menuItem.getItemId();
                switch (id){
                    case R.id.nav_home:
                        break;
                    case R.id.nav_login:
                        // Login opens only for a logged-out user and logout only for a logged-in
                        // one; otherwise the tap is consumed and the drawer stays open.
                        if(UserManager.account.isLoggedIn()) return true;
                        openLogin();
                        break;
                    case R.id.nav_logout:
                        if(!UserManager.account.isLoggedIn()) return true;
                        showLogoutDialog();
                        return true;
                    case R.id.nav_redemption:
                        openRedeemCode();
                        break;
                    case R.id.nav_invite:
                        openInvitation();
                        break;
                    case R.id.nav_about:
                        openAbout();
                        break;
                    case R.id.nav_app_filter:
                        openAppFilter();
                        break;
                    case R.id.nav_feedback:
                        openFeedback();
                        break;
                    case R.id.nav_password:
                        // Change password, the payment menu and the link open without closing the
                        // drawer, because these cases return instead of breaking.
                        openChangePassword();
                        return true;
                    case R.id.nav_menu_pay:
                        showPayMenu();
                        return true;
                    case R.id.nav_telegram:
                        openTelegram();
                        return true;
                    default:
                        return true;
                }
                // Only cases that break reach this line, so home, login, redemption, invitation,
                // about, app filter and feedback close the drawer.
                closeDrawer();
                return true;
            }
        });
    }

    /**
     * 加载本地保存的节点
     */
    public final void loadSavedNode() {
        Context context = getApplicationContext();
        NodeManager nodeManager = new NodeManager();
        // 加载本地保存的节点
        NodeVO node = nodeManager.findCurrentNode(context);
        // When no saved node is found the current node is kept as it was, and no refresh is
        // posted.
        if (node == null) return;
        UserManager.currentNode = node;
        // 更新UI显示节点信息
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * 注册服务状态监听广播
     */
    public final void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.code1001);
        filter.addAction(Constants.code1002);
        filter.addAction(Constants.code1003);
        filter.addAction(Constants.code1004);
        filter.addAction(Constants.code1010);
        filter.addAction(Constants.code1014);
        filter.addAction(Constants.code1020);
        filter.addAction(Constants.code1022);
        filter.addAction(Constants.code1023);
        filter.addAction(Constants.code1018);
        filter.addAction("100000001");
        filter.addAction("100000002");
        filter.addAction(Constants.code1025);
        // Registered on the application context, which outlives the activity, so onDestroy
        // unregisters from that same context.
        AppUtils.registerReceiverSafely(this.getApplicationContext(), statusReceiver, filter);
    }

    public final boolean isDrawerOpen() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /**
     * 初始化视图及点击事件
     */
    public final void initViews() {
        // 设置动画及点击事件
        animationView = findViewById(R.id.la_animation);
        // Both the animation and the button call toggleConnection, so they share its gates and its
        // three-second window.
        animationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleConnection();
            }
        });
        // 连接/断开按钮
        connectButton = findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConnection();
            }
        });
        findViewById(R.id.btn_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.btn_test2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 节点选中
        findViewById(R.id.tv_simpleinfo_node).setOnClickListener(new View.OnClickListener() {
            // openNodeSelect applies its own startup and debounce checks before the node list
            // opens.
            @Override
            public void onClick(View v) {
                openNodeSelect();
            }
        });

        findViewById(R.id.ll_simpleinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before startup config is ready the tap only shows the initializing toast; once
                // ready, a logged-out user is sent to login and a logged-in one gets nothing.
                if(!Welcome.isConfigEnabled()) {
                    handler.sendEmptyMessage(MSG_INITIALIZING);
                    return;
                }
                if(UserManager.account.isLoggedIn()) return;
                openLogin();
            }
        });

        findViewById(R.id.iv_left_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });

        findViewById(R.id.tv_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebsiteGuide();
            }
        });
        // The receiver is registered before the initial state sync, so broadcasts sent from this
        // point on reach the screen.
        registerStatusReceiver();
        // 初始状态同步
        updateConnectionState(connectState);
        // If updateConnectionState returned early because startup config was not ready, this call
        // still fades the animation view in and sets its off frame.
        stopConnectAnimation();
        loadSavedNode();
        // Each creation of the activity starts a new FlowMonitor, HeartbeatMonitor and StartupGate
        // on the application context.
        new FlowMonitor(getApplicationContext()).start();
        new HeartbeatMonitor(getApplicationContext()).start();
        new StartupGate(getApplicationContext()).start();
    }

    @SuppressLint("SetTextI18n")
    public void updateNodeInfo() {
        // 初始化节点信息显示
        NodeVO currentNode = UserManager.currentNode;
        // With no current node the panel keeps whatever it showed before.
        if (currentNode == null) return;
        TextView nodeTittleV = findViewById(R.id.tv_simpleinfo_node_tittle);
        TextView nodeAreaV = findViewById(R.id.tv_simpleinfo_node_nation_text);
        ImageView nodeFlagV = findViewById(R.id.iv_simpleinfo_node_nation_icon);
        nodeTittleV.setText(getString(R.string.tv_user_proxy_tittle));
        nodeTittleV.getPaint().setAntiAlias(true);
        // The country name and the area number are joined directly, with no separator between
        // them.
        nodeAreaV.setText(Constants.getCountryName(currentNode.getArea())+currentNode.getAreanum());
        nodeAreaV.getPaint().setAntiAlias(true);
        nodeFlagV.setImageResource(getFlagResId(currentNode));
    }

    /**
     * 获取国家国旗文件ID
     */
    public final int getFlagResId(NodeVO node) {
        // Area codes not listed below keep the default flag.
        int flagResId = R.mipmap.ic_flag_default;
        // The area is upper-cased first, so "usa" matches case USA and gives the United States
        // flag; a null area throws here.
        switch (node.getArea().toUpperCase()) {
            case "CA":
                flagResId = R.mipmap.ic_flag_canada;
                break;
            case "KR":
                flagResId = R.mipmap.ic_flag_south_korea;
                break;
            case "JP":
            case "JAPAN":
                flagResId = R.mipmap.ic_flag_japan;
                break;
            case "FR":
                flagResId = R.mipmap.ic_flag_france;
                break;
            case "ISRAEL":
                flagResId = R.mipmap.ic_flag_israel;
                break;
            case "SA":
            case "SOUTH_AFRICA":
                flagResId = R.mipmap.ic_flag_south_africa;
                break;
            case "SG":
            case "SGP":
                flagResId = R.mipmap.ic_flag_singapore;
                break;
            case "HK":
                flagResId = R.mipmap.ic_flag_hongkong;
                break;
            case "CN":
                flagResId = R.mipmap.ic_flag_china;
                break;
            case "RU":
                flagResId = R.mipmap.ic_flag_russia;
                break;
            case "SP":
            case "SPAIN":
            case "SPAN":
                flagResId = R.mipmap.ic_flag_span;
                break;
            case "AU":
                flagResId = R.mipmap.ic_flag_australia;
                break;
            case "UK":
                flagResId = R.mipmap.ic_flag_united_kingdom;
                break;
            case "BR":
            case "BRAZIL":
                flagResId = R.mipmap.ic_flag_brazil;
                break;
            case "IT":
                flagResId = R.mipmap.ic_flag_italy;
                break;
            case "IN":
                flagResId = R.mipmap.ic_flag_india;
                break;
            case "SW":
            case "SWE":
            case "SWEDEN":
                flagResId = R.mipmap.ic_flag_sweden;
                break;
            case "US":
            case "USA":
                flagResId = R.mipmap.ic_flag_united_states;
                break;
            case "TH":
                flagResId = R.mipmap.ic_flag_thailand;
                break;
            case "TW":
                flagResId = R.mipmap.ic_flag_taiwan_republicofchina;
                break;
            case "BG":
            case "DE":
                flagResId = R.mipmap.ic_flag_germany;
                break;
            case "POLAND":
                flagResId = R.mipmap.ic_flag_poland;
                break;
            case "CHILE":
                flagResId = R.mipmap.ic_flag_chile;
                break;
        }
        return flagResId;
    }

    /**
     * 未登录时刷新用户信息
     */
    public void updateUserInfoLoggedOut() {
        // All three texts are fixed defaults, with the level name looked up for the ordinary
        // level.
        String userName = getString(R.string.nav_header_notlogin);
        String userLevel = Constants.getUserLevelName("" + Constants.getOrdinaryLevel());
        String expireTime = getString(R.string.tv_user_expiretime_default);
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem login = navigationView.getMenu().findItem(R.id.nav_login);
        MenuItem logout = navigationView.getMenu().findItem(R.id.nav_logout);
        // Login and logout visibility follow the live account state rather than assuming the user
        // is logged out.
        login.setVisible(!UserManager.account.isLoggedIn());
        logout.setVisible(UserManager.account.isLoggedIn());

        // The account name lives in the first header view of the drawer, not in the main layout.
        TextView userNameV = navigationView.getHeaderView(0).findViewById(R.id.tv_nav_header_account);//account
        TextView userLevelV = findViewById(R.id.tv_simpleinfo_user_level);
        TextView expireTimeV = findViewById(R.id.tv_simpleinfo_user_expiretime);
        userNameV.setText(userName);
        userNameV.getPaint().setAntiAlias(true);
        userLevelV.setText(userLevel);
        userLevelV.getPaint().setAntiAlias(true);
        expireTimeV.setText(expireTime);
        userLevelV.getPaint().setAntiAlias(true);
    }

    /**
     * 页面上刷新用户名、等级、过期时间等信息
     */
    public void updateUserInfoLoggedIn() {
        String userName = UserManager.account.getEmail();
        String userLevel = Constants.getUserLevelName(UserManager.account.getLevel());
        String expireTime = UserManager.account.getExpireTime();
        String memberLevel = "" + Constants.getMemberLevel();
        // A user of the member level sees the default expiry text instead of a date.
        boolean isTmpMember = memberLevel.equals(UserManager.account.getLevel());
        if(isTmpMember) expireTime = getString(R.string.tv_user_expiretime_default);
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem login = navigationView.getMenu().findItem(R.id.nav_login);
        MenuItem logout = navigationView.getMenu().findItem(R.id.nav_logout);
        login.setVisible(!UserManager.account.isLoggedIn());
        logout.setVisible(UserManager.account.isLoggedIn());

        TextView userNameV = navigationView.getHeaderView(0).findViewById(R.id.tv_nav_header_account);//account
        TextView userLevelV = findViewById(R.id.tv_simpleinfo_user_level);
        TextView expireTimeV = findViewById(R.id.tv_simpleinfo_user_expiretime);
        userNameV.setText(userName);
        userNameV.getPaint().setAntiAlias(true);
        userLevelV.setText(userLevel);
        userLevelV.getPaint().setAntiAlias(true);
        // formatExpireTime is applied to whichever text is set, including the default text chosen
        // for the member level.
        expireTimeV.setText(AppUtils.formatExpireTime(expireTime));
        userLevelV.getPaint().setAntiAlias(true);
    }

    /**
     * 根据当前登录状态更新页面上用户信息
     */
    public void refreshAccountInfo() {
        // Before startup config is ready nothing is redrawn, so earlier account changes show only
        // on a later call.
        if(!Welcome.isConfigEnabled()) return;
        if (UserManager.account.isLoggedIn()) {
            updateUserInfoLoggedIn();
        } else {
            updateUserInfoLoggedOut();
        }
    }

    /**
     * 根据连接状态更新UI
     */
    public final void updateConnectionState(int state) {
        // Views are left untouched until startup config is ready; connectState itself is still
        // kept by the receiver, so a later call with it catches the screen up, as the code1020
        // branch does.
        if(!Welcome.isConfigEnabled()) return;
        TextView tv_info=findViewById(R.id.tv_info);
        // States 0 and 2 disable both controls so no second request can start while the service is
        // busy; states 1, 3 and any other value enable them again.
        switch (state) {
            case 1:
                connectButton.setText(R.string.button_service__stop);
                connectButton.setEnabled(true);
                animationView.setEnabled(true);
                startConnectAnimation();
                tv_info.setText(getString(R.string.tv_connected));
                // Within this method only state 1 writes UserManager.isConnected.
                UserManager.isConnected=true;
                UpdateDialogs.showToast(this, getString(R.string.tv_connected));
                break;
            case 3:
                connectButton.setText(R.string.button_service__start);
                connectButton.setEnabled(true);
                animationView.setEnabled(true);
                stopConnectAnimation();
                if(Welcome.isConfigEnabled()) tv_info.setText(getString(R.string.tv_none_connect));
                UpdateDialogs.showToast(this, getString(R.string.tv_disconnected));
                break;
            case 0:
                connectButton.setText(R.string.button_service__starting);
                connectButton.setEnabled(false);
                animationView.setEnabled(false);
                tv_info.setText(getString(R.string.tv_connecting));
                break;
            case 2:
                connectButton.setText(R.string.button_service__stopping);
                connectButton.setEnabled(false);
                animationView.setEnabled(false);
                if(!Welcome.isConfigEnabled()) break;
                tv_info.setText(getString(R.string.tv_disconnecting));
                break;
            // The default branch covers -1 and any value outside 0 to 3.
            default:
                connectButton.setText(R.string.button_service__start);
                connectButton.setEnabled(true);
                animationView.setEnabled(true);
                stopConnectAnimation();
                if(!Welcome.isConfigEnabled()) break;
                tv_info.setText(getString(R.string.tv_none_connect));
        }
    }

    @Override
    public void onBinderDied() {
        LogHelper.info("MainActivity", "onBinderDied");
        // When the service's binder dies, the binding held by serviceClient is released.
        serviceClient.disconnect(this);
    }

    public final int REQUEST_WRITE_EXTERNAL_STORAGE = 1005;
    /**
     * MSG_PERMISSION in handleMessage requests this permission with request code 1005.
     */
    public final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * 主Activity的onCreate方法
     * 负责初始化UI、设置侧边栏菜单、初始化Activity相关启动器
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 调用父类的onCreate方法
        super.onCreate(savedInstanceState);
        // Portrait is forced before the layout is inflated.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout must be set before initViews looks up its views, or every findViewById there
        // would return null.
        setContentView(R.layout.activity_main);
        // 将当前Activity实例赋值给activity变量
        activity = this;
        // 初始化UI
        initViews();

        // 设置侧边栏菜单
        setupNavigationMenu();

        // 初始化Activity相关启动器
        initActivityLaunchers();

    }

    /**
     * Unregisters the receiver, stops a live connection, and releases the service binding after
     * the base class teardown.
     */
    @Override
    public void onDestroy() {
        try {
            // registered on the application context in registerStatusReceiver
            getApplicationContext().unregisterReceiver(statusReceiver);
            // stopProxy acts only when the last reported state was 1.
            stopProxy();
            super.onDestroy();
            serviceClient.disconnect(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // FlowMonitor's idle watch counts from here
        UserManager.lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 读取已保存的配置
        TrojanConfig config = TrojanHelper.readTrojanConfig(Globals.getTrojanConfigPath());
        // Runs after onCreate and onStart; when the read gives null the global config keeps its
        // current values.
        if (config != null) {
            applyTrojanConfig(config);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onServiceConnected(ITrojanService service) {
        // Only logged; nothing here waits for the binding before starting the VPN.
        AppUtils.logDebug("onServiceConnected");
    }

    /**
     * 关闭侧边栏
     */
    public final void closeDrawer() {
        // Does nothing when the drawer is already closed, so any handler may call it.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * 拷贝raw中的资源文件
     */
    public final void copyRawResource(int resourceId, String destPath, boolean overwrite) {
        File dest = new File(destPath);
        // With overwrite false an existing file is kept, and the resource is copied only when the
        // file is missing.
        if (!overwrite && dest.exists()) return;
        try (InputStream in = getResources().openRawResource(resourceId);
             FileOutputStream out = new FileOutputStream(dest)) {
            // Copies in 1024-byte chunks until read returns 0 or -1 at the end of the stream;
            // try-with-resources closes both streams, and any exception ends the copy quietly.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * 显示支付方式菜单
     */
    @SuppressLint("RestrictedApi")
    public final void showPayMenu() {
        NavigationView navigationView = findViewById(R.id.nav_view);

        // 获取菜单项视图
        View view = navigationView.getMenu().findItem(R.id.nav_menu_pay).getActionView();
        // 创建一个PopupMenu对象
        PopupMenu popupMenu = new PopupMenu(this, view);
        // 填充支付方式菜单
        popupMenu.inflate(R.menu.menu_pay_way);
        MenuItem menuAl = popupMenu.getMenu().findItem(R.id.ic_menu_pay_zfb);
        MenuItem menuWc = popupMenu.getMenu().findItem(R.id.ic_menu_pay_vx);
        MenuItem menuGp = popupMenu.getMenu().findItem(R.id.menu_pay_gp);
        // WeChat is hidden in every case; Alipay and Google Play follow the online config.
        menuWc.setVisible(false);
        // 根据在线配置决定是否可见
        menuAl.setVisible(ConfigManager.isAlipayEnabled());
        menuGp.setVisible(ConfigManager.isConfigFlagOn("googlepay"));
        String alipayExcept=ConfigManager.getConfigValue("alipay_except");
        // 当前版本在排除列表中则隐藏支付宝
        boolean userExcept = AppUtils.containsItem(alipayExcept.split("\\s+"),"" + BaseInfoLocal.getVersionCode());
        // Example: an alipay_except value of "120 131" splits on whitespace into 120 and 131; with
        // version code 131 the list contains it and Alipay is hidden.
        if(userExcept) menuAl.setVisible(false);

        // 显示菜单图标，默认情况是隐藏的
        try {
            // PopupMenu hides item icons by default, so its private mPopup helper is read by
            // reflection and told to show them; if the lookup fails, the error is logged and the
            // menu opens without icons.
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper mMenuPopupHelper=(MenuPopupHelper)mPopup.get(popupMenu);
            if(mMenuPopupHelper!=null)mMenuPopupHelper.setForceShowIcon(true);
        }catch (Exception e){
            AppUtils.logError(e.getMessage());
        }

        // The listener is set after show; clicks only come from the user once this method has
        // returned, so none is missed.
        popupMenu.show();
        // 设置点击监听器
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(!Welcome.isConfigEnabled()) {
                    UpdateDialogs.showToast(activity, activity.getString(R.string.tips_initializing));
                    return true;
                }
                int itemId = item.getItemId();
                switch (itemId){
                    case R.id.ic_menu_pay_zfb:
                        openAlipay();
                        break;
                    case R.id.ic_menu_pay_vx:
                        payWechatUnavailable();
                        break;
                    case R.id.menu_pay__paypal:
                        payPaypalUnavailable();
                        break;
                    case R.id.menu_pay_gp:
                        openGooglePlay();
                        // Only the Google Play path closes the drawer here; openAlipay closes it
                        // itself before launching.
                        closeDrawer();
                        break;
                    default:break;
                }
                return false;
            }
        });


    }

    public final void openTelegram(){
        try {
            // The target comes from the online config; a bad value or no app able to open it
            // raises an exception that is logged, so the tap does nothing visible.
            Uri uri = Uri.parse(ConfigManager.getConfigValue("telegram_url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch (Exception e){
            AppUtils.logError(e.getMessage());
        }
    }
    public final void openAbout(){
        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        // Each screen in this group opens through its own launcher registered below; their
        // callbacks are empty, so returning from the screen changes nothing here.
        aboutLauncher.launch(intent);

    }
    public final void openAppFilter() {
        Intent intent = new Intent();
        intent.setClass(this, AppFilterActivity.class);
        appFilterLauncher.launch(intent);
    }

    public final void openChangePassword(){
        Intent intent = new Intent();
        intent.setClass(this, ChangePwdActivity.class);
        changePwdLauncher.launch(intent);
    }
    public final void openFeedback(){
        Intent intent = new Intent();
        intent.setClass(this, FeedbackSubmitActivity.class);
        feedbackLauncher.launch(intent);

    }
    public final void openInvitation(){
        Intent intent = new Intent();
        intent.setClass(this, InvitationActivity.class);
        invitationLauncher.launch(intent);
    }

    public final void openLogin(){
        Intent intent = new Intent();
        intent.setClass(this, LoginAccount.class);
        loginLauncher.launch(intent);
    }
    public final void openAlipay(){
        // A missing base config or an empty Alipay product list is treated as incomplete startup
        // and shown with the initialization error toast.
        if(AppConfig.baseConfig==null|| AppUtils.isNullOrEmpty(AppConfig.baseConfig.getProductListA())){
            UpdateDialogs.showToast(this, getString(R.string.tips_initializing_error));
            return;
        }
        if(!ConfigManager.isConfigFlagOn("alipay")){
            UpdateDialogs.showToast(this,getString(R.string.tips_tmp_close));
            return;
        }
        closeDrawer();
        Intent intent = new Intent();
        // The payway extra is set to alipay for the pay screen.
        intent.putExtra("payway", "alipay");
        intent.setClass(MainActivity.this, PayZfbActivity.class);
        alipayLauncher.launch(intent);
    }
    public final void openDrawer(){
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
    }
    public final void openGooglePlay(){
        // Same gate as openAlipay, checked against the Google Play product list and flag.
        if(AppConfig.baseConfig==null||AppUtils.isNullOrEmpty(AppConfig.baseConfig.getProductListG())){
            UpdateDialogs.showToast(this, getString(R.string.tips_initializing_error));
            return;
        }
        if(!ConfigManager.isConfigFlagOn("googlepay")){
            UpdateDialogs.showToast(this,getString(R.string.tips_tmp_close));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, PayGooglePlayActivity.class);
        googlePlayLauncher.launch(intent);
    }
    public final void payPaypalUnavailable(){
        UpdateDialogs.showToast(this,getString(R.string.tips_tmp_close));
    }
    public final void payWechatUnavailable(){
        UpdateDialogs.showToast(this,getString(R.string.tips_tmp_close));
    }
    public final void openNodeSelect(){
        if(!Welcome.isConfigEnabled()) {
            UpdateDialogs.showToast(activity, activity.getString(R.string.tips_initializing));
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The node list shares the three-second window with the connect button but never sets the
        // stamp, so it only waits after a recent connect tap; a connect tap at 10000 ms blocks the
        // list until 13000 ms.
        if ((currentTimeMillis - lastOperateTime) < 3 * 1000) {
            UpdateDialogs.showToast(this, getString(R.string.tips_operate_later));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, NodeSelectActivity.class);
        nodeSelectLauncher.launch(intent);
    }

    public final void openRedeemCode(){
        Intent intent = new Intent();
        intent.setClass(this, RedeemCodeActivity.class);
        redeemLauncher.launch(intent);
    }

    public final void openWebsiteGuide(){
        Intent intent = new Intent();
        intent.setClass(this, WebSiteGuideActivity.class);
        websiteGuideLauncher.launch(intent);
    }
    /**
     * Launchers are registered in field initializers, which run while the activity is constructed
     * and before it is started, as registerForActivityResult requires.
     */
    public ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                }
            }
    );

    public ActivityResultLauncher<Intent> changePwdLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });

    public ActivityResultLauncher<Intent> appFilterLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });

    public ActivityResultLauncher<Intent> websiteGuideLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });

    public ActivityResultLauncher<Intent> nodeSelectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Node pings are switched off whenever the list closes, whatever its result code.
            NodeAdapter.pingEnabled=false;
            // No pending node means the current node stays unchanged.
            if (UserManager.pendingNode == null) return;
            // 未连接立即选中
            if (connectState != 1) {
                // When not connected, the pending node becomes current at once and is only
                // redrawn; it is not saved through NodeManager here.
                UserManager.currentNode = UserManager.pendingNode;
                // 仅刷新
                handler.sendEmptyMessage(MSG_REFRESH);
                return;
            }
            // 已连接时切换节点并断开当前连接
            if(!UserManager.pendingNode.getKey().equals(UserManager.currentNode.getKey())) {
                // When connected to a node with a different key, the new one becomes current and
                // the live connection is stopped; nothing here restarts it, while the same key
                // keeps the connection running.
                UserManager.currentNode = UserManager.pendingNode;
                handler.sendEmptyMessage(MSG_REFRESH);
                stopProxy();
            }
        }
    });


    public ActivityResultLauncher<Intent> googlePlayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });

    public ActivityResultLauncher<Intent> alipayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });

    public ActivityResultLauncher<Intent> redeemLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });


    public ActivityResultLauncher<Intent> feedbackLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });

    public ActivityResultLauncher<Intent> invitationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });

    public ActivityResultLauncher<Intent> aboutLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });

    /**
     * Reached from the 100000002 broadcast; unlike toggleConnection it has no debounce, version or
     * node permission checks and shows no toast when it stops early.
     */
    public final void reconnectNode() {
        // 连接中、断开中或已连接时不处理
        if(connectState == 0|| connectState == 2) return;
        if(connectState == 1) return;
        NodeManager nodeManager = new NodeManager();
        // A new node for the account level is picked even when a current node exists, then saved
        // and shown before the start.
        NodeVO node = nodeManager.selectNode(UserManager.account.getLevel(),
                AppConfig.baseConfig.getNodeInfo()
        );
        if(node==null) return;
        UserManager.currentNode =node;
        NodeManager.saveSelectedNode(getApplicationContext(), UserManager.currentNode);
        // 更新UI显示节点信息
        handler.sendEmptyMessage(MSG_REFRESH);
        // 连接当前节点
        nodeManager.startVpn(MainActivity.this, UserManager.currentNode);

        // 验证配置有效性
        if (!Globals.getTrojanConfigInstance().isValidRunningConfig()) {
            // An invalid config returns silently, leaving connectState and the controls as they
            // were.
            return;
        }
        if (connectState == -1 || connectState == 3) {
            // 写入运行配置文件
            TrojanHelper.writeTrojanConfig(Globals.getTrojanConfigInstance(), Globals.getTrojanConfigPath());
            // 需要时请求VPN权限，否则直接启动代理
            Intent vpnIntent = VpnService.prepare(getApplicationContext());
            // At this point connectState is none of 0, 1 or 2, so the start goes ahead for -1 and
            // 3; prepare returns an Intent only when VPN consent is still needed.
            if (vpnIntent != null) {
                vpnPermissionLauncher.launch(vpnIntent);
            } else {
                startProxy();
            }
        }
    }

}

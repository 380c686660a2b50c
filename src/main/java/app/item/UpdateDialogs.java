/*
 * Static helpers for user-facing dialogs and overlays. They show a plain message dialog, an update
 * prompt whose button opens the first download URL from config, notices aimed at the current user
 * id or level, and version checks that may force an update prompt or show general and
 * version-specific notices. They also show a centred progress bar that blocks touch on the window,
 * and a toast that replaces the previous one. Settings come from AppConfig.baseConfig and
 * ConfigManager, account data from UserManager.Account, and notice text is taken from getContent_
 * under a Chinese locale and from getContent otherwise.
 */
package app.item;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.monitor.AppConfig;
import app.monitor.ConfigManager;
import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.pojo.NotifyVO;
import com.meldarel.touch.pojo.VersionApp;
import com.meldarel.yoyovpn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateDialogs
{
    /**
     * Holds the last toast shown so showToast can cancel it; static, so it is shared by every
     * caller.
     */
    public static Toast currentToast = null;

    /**
     * One OK button closes the dialog; it can also be dismissed with back or a tap outside.
     */
    public static void showMessageDialog(Context context, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.create();
        dialog.setTitle(context.getString(R.string.dlg_msg_titlle));
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dlg_appupdate_ok), (dlg, which) -> dlg.cancel());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * OK closes the dialog, and the neutral update button opens the download page. A non-empty
     * size is appended to that button's label, e.g. "12MB" gives the update label followed by
     * "(12MB)".
     */
    public static void showUpdateDialog(Context context, String msg, boolean withRewardTips, String pakageSize)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.create();
        dialog.setTitle(context.getString(R.string.dlg_appupdate_titlle));
        // The reward tips are appended only when withRewardTips is true.
        dialog.setMessage(withRewardTips ? msg + context.getString(R.string.dlg_appupdate_content_rewardtips) : msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dlg_appupdate_ok), (dlg, which) -> dlg.cancel());
        String updateLabel = context.getString(R.string.dlg_appupdate_update);
        if (pakageSize != null && !pakageSize.isEmpty())
            updateLabel += "(" + pakageSize + ")";
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, updateLabel, (dlg, which) -> openDownloadPage(context));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Hides the bar with GONE and clears FLAG_NOT_TOUCHABLE so the window takes touches again. It
     * returns null in every case so callers can write bar = hideProgress(activity, bar); with a
     * null bar it returns before touching the window flags.
     */
    public static ProgressBar hideProgress(Activity activity, ProgressBar progressBar)
    {
        if (null == progressBar)
        {
            return null;
        }
        progressBar.setVisibility(View.GONE); // 或者使用INVISIBLE，根据需要选择
        // 允许用户再次触摸屏幕
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);// 清除FLAG_NOT_TOUCHABLE标志,允许触摸屏幕
        return null;
    }

    /**
     * The config value is a whitespace-separated list of URLs and only the first is opened, e.g. "
     * a b " is trimmed, split and yields "a". Any exception, including a missing value or no app
     * to handle the intent, is logged and swallowed.
     */
    public static void openDownloadPage(Context context)
    {
        try
        {
            String strUrls = ConfigManager.getConfigValue("download_apk_url");
            strUrls = strUrls.trim();
            List<String> tempList = new ArrayList<>(Arrays.asList(strUrls.split("\\s+")));
            String durl = tempList.get(0).trim();
            Uri uri = Uri.parse(durl);
            Intent itt = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets this start an activity from a context that is not an activity.
            itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(itt);
        }
        catch (Exception ex)
        {
            AppUtils.logError(ex.getMessage());
        }
    }

    /**
     * The isShowed flag makes the notices show once: a true argument returns at once, and the
     * method returns true after running the checks, so a caller storing the result skips later
     * calls. When logged out, or when there are no notices, it returns the flag unchanged so a
     * later call tries again. Both the user and the level notice can match, giving two dialogs.
     */
    public static boolean checkNotifications(Context context, boolean isShowed)
    {
        if (!UserManager.Account.isLoggedIn())
            return isShowed;
        if (isShowed)
            return true;

        if (AppUtils.isNullOrEmpty(AppConfig.baseConfig.getDlgNotifyDataList()))
            return isShowed;

        ConfigManager appConfig = new ConfigManager();
        NotifyVO notifyVO = appConfig.findNotifyData("user");
        if (null != notifyVO && null != notifyVO.getPara_value())
        {
            try
            {
                // para_value lists user ids separated by whitespace, e.g. "12 45 78" shows the
                // notice to user 45. A failure here is swallowed so the level check still runs.
                List<String> para_values = Arrays.asList(notifyVO.getPara_value().trim().split("\\s+"));
                if (para_values.contains("" + UserManager.Account.getUserId()))
                {
                    // 显示通告信息对话框
                    String msg = BaseInfoLocal.isChineseLocale() ? notifyVO.getContent_() : notifyVO.getContent();
                    UpdateDialogs.showMessageDialog(context, msg);
                }
            }
            catch (Exception ignored)
            {

            }
        }

        notifyVO = appConfig.findNotifyData("level");
        if (null != notifyVO && null != notifyVO.getPara_value())
        {
            try
            {
                List<String> para_values = Arrays.asList(notifyVO.getPara_value().trim().split("\\s+"));
                // Same matching as for users, with the account level turned into a string, e.g.
                // level 3 matches "1 3".
                String strLevel = "" + UserManager.Account.getLevel();
                if (para_values.contains(strLevel))
                {
                    // 显示通告信息对话框
                    String msg = BaseInfoLocal.isChineseLocale() ? notifyVO.getContent_() : notifyVO.getContent();
                    UpdateDialogs.showMessageDialog(context, msg);
                }
            }
            catch (Exception ignored)
            {

            }
        }

        return true;
    }

    /**
     * Order matters: a forced update returns before any notice; otherwise the general notice shows
     * first, then the notice for this version. Both can show.
     */
    public static void checkVersion(Context context)
    {
        if (AppConfig.baseConfig == null)
        {
            return;
        }
        VersionApp versionApp = new ConfigManager().getVersionApp(context);
        if(null == versionApp)
        {
            return;
        }

        // 检测版本设置，强制更新
        String msg;
        String pakageSize = versionApp.getPakageSize();
        // A missing or non-numeric dependent version forces no update.
        long dependent_version = AppUtils.isNumeric(versionApp.getDependentVersion()) ? Long.parseLong(versionApp.getDependentVersion()) : 0;
        // E.g. dependent version "120" with local version code 118 forces the update prompt and
        // skips the notices.
        if (BaseInfoLocal.getVersionCode() < dependent_version)
        {
            UpdateDialogs.showUpdateDialog(context, context.getString(R.string.dlg_appupdate_content_force), false, pakageSize);
            return;
        }

        // 获取版本通告信息
        if (AppUtils.isNullOrEmpty(AppConfig.baseConfig.getDlgNotifyDataList()))
            return;

        ConfigManager appConfig = new ConfigManager();
        NotifyVO notifyVO = appConfig.findNotifyData("all");
        if (null != notifyVO)
        {
            msg = BaseInfoLocal.isChineseLocale() ? notifyVO.getContent_() : notifyVO.getContent();
            // A notice of type "update" opens the update prompt; any other type opens a plain
            // message dialog.
            if ("update".equals(notifyVO.getType()))
            {
                // 升级提示信息
                UpdateDialogs.showUpdateDialog(context, msg, false, pakageSize);
            }
            else
            {
                // 显示通告信息对话框
                UpdateDialogs.showMessageDialog(context, msg);
            }
        }

        notifyVO = appConfig.findNotifyData("version");
        if (null != notifyVO && null != notifyVO.getPara_value())
        {
            try
            {
                List<String> para_values = Arrays.asList(notifyVO.getPara_value().trim().split("\\s+"));
                // para_value lists version codes separated by whitespace; the notice shows only
                // when the local version code is among them.
                if (para_values.contains("" + BaseInfoLocal.getVersionCode()))
                {
                    msg = BaseInfoLocal.isChineseLocale() ? notifyVO.getContent_() : notifyVO.getContent();
                    if ("update".equals(notifyVO.getType()))
                    {
                        // 升级提示信息
                        UpdateDialogs.showUpdateDialog(context, msg, false, pakageSize);
                    }
                    else
                    {
                        // 显示通告信息对话框
                        UpdateDialogs.showMessageDialog(context, msg);
                    }
                }
            }
            catch (Exception ignored)
            {

            }
        }
    }

    /**
     * Hides any bar passed in, then adds a new indeterminate bar centred in the activity's content
     * FrameLayout and sets FLAG_NOT_TOUCHABLE on the window. The window ignores touches until the
     * returned bar is passed to hideProgress, so callers must keep it.
     */
    public static ProgressBar showProgress(Activity activity, ProgressBar progressBar)
    {
        if (null != progressBar)
            hideProgress(activity, progressBar);

        // 获取Activity的视图
        FrameLayout frameLayout = activity.findViewById(android.R.id.content);
        // 创建并添加ProgressBar到布局中
        FrameLayout.LayoutParams param =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(param);
        progressBar.setIndeterminateTintList(activity.getResources().getColorStateList(R.color.colorProgressBar, null));
        progressBar.setVisibility(View.VISIBLE);

        // 禁止用户触摸屏幕
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);// 设置FLAG_NOT_TOUCHABLE标志,禁止触摸屏幕
        frameLayout.addView(progressBar);

        return progressBar;
    }

    /**
     * Cancels the previous toast first, so quick calls replace it instead of queueing behind it.
     * The text is trimmed, so txt must not be null.
     */
    public static void showToast(Context context, String txt)
    {
        if (currentToast != null)
        {
            currentToast.cancel();
            currentToast = null;
        }
        currentToast = Toast.makeText(context, txt.trim(), Toast.LENGTH_SHORT);
        currentToast.setText(txt.trim());
        currentToast.show();
    }
}

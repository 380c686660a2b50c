package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;

import app.net.util.AppUtils;

import com.meldarel.touch.base.BaseInfoLocal;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Knows the address of the app's server: the one saved last time, or the first of the
 * server_domain setting. refreshIp resolves each domain and saves the address that answers.
 */
public class SessionStore {
    public final Context context;
    public volatile String serverAddress;

    public SessionStore(Context context) {
        this.context = context;
    }

    public final SharedPreferences preferences() {
        return context.getSharedPreferences(BaseInfoLocal.dataServerInfoName, Context.MODE_PRIVATE);
    }

    public void load() {
        String saved = AppUtils.getPrefString(preferences(), BaseInfoLocal.dataServerInfoKey);
        serverAddress = AppUtils.isEmptyText(saved) ? BaseInfoLocal.serverDomains.get(0) : saved;
    }

    /**
     * Blocks while it tries each domain, so it runs off the main thread. When none answers, the
     * address stays as it was.
     */
    public void refreshIp() {
        for (String domain : BaseInfoLocal.serverDomains) {
            String[] parts = domain.split(":");
            try (Socket socket = new Socket()) {
                String ip = InetAddress.getByName(parts[0]).getHostAddress();
                socket.connect(new InetSocketAddress(ip, Integer.parseInt(parts[1])), 2000);
                serverAddress = ip + ":" + parts[1];
                AppUtils.putString(preferences(), BaseInfoLocal.dataServerInfoKey, serverAddress);
                return;
            } catch (Exception e) {
                AppUtils.logWarn("server " + domain + " does not answer: " + e);
            }
        }
    }

    public String getServerAddress() {
        return serverAddress;
    }
}

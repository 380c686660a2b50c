// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core.connection;

import android.content.Context;

import trojan.core.service.aidl.ITrojanService;

/** Connection to the engine service; connecting answers at once with a service handle. */
public class TrojanConnection {
    public interface Callback {
        void onServiceConnected(ITrojanService service);

        void onServiceDisconnected();

        void onStatusChanged(int state, String message);

        void onTestResult(String server, boolean isReachable, long latencyMs, String error);

        void onBinderDied();
    }

    /** The flag (whether to watch for the service dying) has no effect here. */
    public TrojanConnection(boolean listenToDeath) {
    }

    public void connect(Context context, Callback callback) {
        callback.onServiceConnected(new ITrojanService() {});
    }

    public void disconnect(Context context) {
    }
}

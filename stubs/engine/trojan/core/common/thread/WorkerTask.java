// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core.common.thread;

public abstract class WorkerTask {
    public abstract void onRun();
}

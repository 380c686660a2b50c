// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks one after another on a single background thread. */
public class WorkerThreads {
    private static final WorkerThreads instance = new WorkerThreads();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static WorkerThreads getInstance() {
        return instance;
    }

    public void runOnWorkThread(WorkerTask task) {
        executor.execute(task::onRun);
    }
}

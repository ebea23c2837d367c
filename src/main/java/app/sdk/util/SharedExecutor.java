/*
 * Provides one process-wide Executor backed by a cached thread pool, which reuses idle threads and
 * starts new ones when all are busy, so tasks do not wait behind each other.
 */
package app.sdk.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedExecutor implements Executor {
    public volatile static SharedExecutor instance;
    public static SharedExecutor getInstance() {
        // Double-checked locking on the volatile field creates the instance once.
        if (instance == null) {
            synchronized (SharedExecutor.class) {
                if (instance == null) {
                    instance = new SharedExecutor();
                }
            }
        }
        return instance;
    }

    public final ExecutorService executor;

    public SharedExecutor(){
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}

package ai.belmetor.library.util.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs the SDK's tasks on the main thread or on a background thread.
 */
public class PoolProvider {

    private static final Executor IO_EXECUTOR = Executors.newCachedThreadPool();

    public static void postMainThreadTask(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Returns a Future that the main thread completes. Blocking on it from the main thread would
     * wait forever.
     */
    public static <T> Future<T> submitMainThreadTask(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        postMainThreadTask(future);
        return future;
    }

    public static void postIOTask(Runnable task) {
        IO_EXECUTOR.execute(task);
    }
}

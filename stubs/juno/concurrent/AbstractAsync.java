// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs doInBackground() on a background thread and posts its result to onResponse, or its error
 * to onFailure, on the main looper. Nothing is delivered once the task is cancelled. An exception
 * thrown by onResponse goes to onFailure. By default both hand the outcome to the Callback given
 * to execute(Callback), if any.
 */
public abstract class AbstractAsync<T> implements Call<T> {
    private static final String TAG = "AbstractAsync";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "juno-async");
        t.setDaemon(true);
        return t;
    });

    private volatile FutureTask<Void> task;
    private volatile boolean cancelled;
    private Callback<T> callback;

    public abstract T doInBackground() throws Exception;

    public void onResponse(T response) throws Exception {
        if (callback != null) callback.onResponse(response);
    }

    public void onFailure(Exception e) {
        if (callback != null) callback.onFailure(e);
        else Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public void execute() {
        FutureTask<Void> t = new FutureTask<>(() -> {
            try {
                T result = doInBackground();
                delivery(() -> {
                    try {
                        onResponse(result);
                    } catch (Exception e) {
                        onFailure(e);
                    }
                });
            } catch (Exception e) {
                delivery(() -> onFailure(e));
            }
            return null;
        });
        task = t;
        EXECUTOR.execute(t);
    }

    @Override public void execute(Callback<T> callback) {
        this.callback = callback;
        execute();
    }

    /** Posts r to the main looper; it is dropped if the task is cancelled before it runs. */
    public void delivery(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cancelled) r.run();
        });
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        FutureTask<Void> t = task;
        return t != null && t.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The background part has ended (or was cancelled). */
    public boolean isDone() {
        FutureTask<Void> t = task;
        return t != null && t.isDone();
    }

    /** Started and not yet done. */
    public boolean isRunning() {
        FutureTask<Void> t = task;
        return t != null && !t.isDone();
    }
}

/*
 * Runs a low-priority daemon thread that wakes every few minutes and, when the sync backend's
 * files differ from the last logged state, opens the sync screen. The thread is created lazily by
 * thread() and stopped by interrupting it. A check is skipped while the task registered in
 * TaskSync is still running.
 */
package com.belviria.movil.movilpost.lib.sync;

import android.content.Intent;
import android.util.Log;

import com.belviria.movil.movilpost.App;

public final class SyncTimer implements Runnable {
    private static String
            TAG = "SyncTimer";

    /**
     * Interval in milliseconds; a value below 1 ends the loop after the current wait.
     */
    private long delay;
    private Thread thread;

    private SyncTimer() {
    }

    private static SyncTimer appTimer;
    public static SyncTimer getAppTimer() {
        if (appTimer == null) {
            appTimer = new SyncTimer();
        }
        return appTimer;
    }

    /**
     * A terminated thread cannot be restarted, so it is replaced by a fresh one in the NEW state.
     */
    private Thread thread() {
        if (thread != null && (thread.getState() == Thread.State.TERMINATED)) {
            thread = null;
        }
        if (thread == null) {
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
        }
        return thread;
    }

    public void start() {
        stop();
        thread().start();
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Unlike start(), this leaves a live thread alone and only starts one still in the NEW state;
     * with min 0 nothing is started.
     */
    public void startIfNecessary(int min) {
        setMin(min);
        if (delay < 1) {
            return;
        }
        Thread t = thread();
        if (t.getState() == Thread.State.NEW) {
            t.start();
        }
    }

    /**
     * Converts minutes to milliseconds, e.g. 5 becomes 300000.
     */
    public void setMin(int min) {
        delay = min * 60000;
    }

    @Override
    public void run() {
        synchronized (this) {
            while (delay > 0) {
                try {
                    // An interrupt from stop() ends the loop here.
                    wait(delay);
                } catch (InterruptedException e) {
                    break;
                }
                // If the interval was set to 0 during the wait, continue re-checks the while
                // condition and exits.
                if (delay < 1) {
                    continue;
                }
                try {
                    // The check is skipped while the registered sync task runs. lock is held
                    // only to read it, so a sync started during the check is not held up by it.
                    TaskSync back;
                    synchronized (TaskSync.lock) {
                        back = TaskSync.ultimaTarea;
                    }
                    if (back == null || !back.isRunning()) {
                        if (hayCambios()) {
                            Log.w(TAG, "hay cambios");
                            preguntarUsuario();
                        } else {
                            Log.i(TAG, "no hay hay cambios");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean hayCambios() throws Exception {
        Log.d(TAG, "hayCambios");
        // Builds the backend from the stored name, reads its current files and compares them with
        // the logged timestamps; the cast needs that backend to be a DbSync, and
        // try-with-resources closes it even on failure.
        try(TaskSync sync = TaskSync.newTaskSync()) {
            sync.open();
            sync.readFiles();
            return !TaskSync.eq(((DbSync) sync).files());
        }
    }

    private void preguntarUsuario() {
        Log.d(TAG, "preguntarUsuario");
        Intent i = TaskSync.newIntentSync();
        // Required because the activity is started from the application context rather than from
        // an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.context().startActivity(i);
    }
}

/*
 * Runs one low-priority daemon thread that periodically asks whether the remote files have changed
 * and, if they have, opens the sync screen. The singleton holds the delay and the current thread.
 * startIfNecessary converts minutes to milliseconds and starts a thread only when the delay is
 * positive and the thread is new, while start always replaces the thread. The loop waits on the
 * scheduler's own monitor, skips a round while the last sync task is still running, and exits when
 * it is interrupted or when the delay drops below 1.
 */
package com.belviria.movil.movilpost.sync;

import android.content.Intent;
import android.util.Log;

import com.belviria.movil.movilpost.App;

public final class SyncScheduler implements Runnable {
    private static String TAG = SyncScheduler.class.getSimpleName();
    /**
     * getAppTimer creates this instance lazily, and it holds the delay and thread shared by all
     * callers.
     */
    private static SyncScheduler appTimer;
    /**
     * Wait period in milliseconds; a value below 1 ends the loop in run.
     */
    private long delay;
    private Thread thread;

    private SyncScheduler() {
        super();
    }

    public static SyncScheduler getAppTimer() {
        if (appTimer == null) {
            appTimer = new SyncScheduler();
        }
        return appTimer;
    }

    /**
     * A terminated Thread cannot be started again, so it is dropped and a fresh daemon thread is
     * built.
     */
    private Thread thread() {
        if ((thread != null) && (thread.getState() == Thread.State.TERMINATED)) {
            thread = null;
        }
        if (thread == null) {
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
        }
        return thread;
    }

    /**
     * stop runs first so the old thread is interrupted and a new one is created; starting the same
     * Thread twice would throw.
     */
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
     * For example, 5 minutes gives a delay of 300000 ms, while 0 or less returns without starting
     * anything. A thread that is already running is left alone and uses the new delay on its next
     * wait.
     */
    public void startIfNecessary(int minuteWaitToCheckIfHaveChanges) {
        setMin(minuteWaitToCheckIfHaveChanges);
        if (delay < 1) {
            return;
        }
        Thread t = thread();
        if (t.getState() == Thread.State.NEW) {
            t.start();
        }
    }

    public void setMin(int minuteWaitToCheckIfHaveChanges) {
        // The product is computed in int before widening to long, so 35792 minutes or more
        // overflows.
        delay = minuteWaitToCheckIfHaveChanges * 1000 * 60;
    }

    // Runnable

    @Override
    public void run() {
        // wait(delay) requires holding this monitor, and it releases the monitor during the pause.
        synchronized (this) {
            while (delay > 0) {
                try {
                    wait(delay);
                    // If setMin lowered the delay below 1 during the wait, continue re-tests the
                    // loop condition and the thread ends.
                    if (delay < 1) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    // The interrupt sent by stop ends the thread.
                    return;
                }
                try {
                    // A sync that is already running skips this round. lock is held only to read
                    // it, so a sync started during the network check is not held up by it.
                    FileSyncTaskBase sync;
                    synchronized (FileSyncTaskBase.lock) {
                        sync = FileSyncTaskBase.ultimaTarea;
                    }
                    if ((sync != null) && sync.isRunning()) {
                        continue;
                    }
                    if (hayCambios()) {
                        Log.w(TAG, "hay cambios");
                        preguntarUsuario();
                    } else {
                        Log.i(TAG, "no hay hay cambios");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a temporary sync task, reads the file list and compares it with FileSyncTaskBase.eq.
     * Try-with-resources closes the task even when a step throws, and the cast requires
     * newTaskSync to return a FileSyncTask.
     */
    public boolean hayCambios() throws Exception {
        Log.d(TAG, "hayCambios");
        boolean _noHayCambios = false;
        try (FileSyncTaskBase sync = FileSyncTaskBase.newTaskSync()) {
            sync.open();
            sync.readFiles();
            _noHayCambios = FileSyncTaskBase.eq(((FileSyncTask) sync).files());
        }
        return !_noHayCambios;
    }

    private void preguntarUsuario() {
        Log.d(TAG, "preguntarUsuario");
        Intent intent = FileSyncTaskBase.newIntentSync();
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(intent);
    }

}

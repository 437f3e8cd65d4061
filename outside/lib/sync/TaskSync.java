/*
 * Runs the shared sync sequence in the background: open the backend, upload local records, read
 * the remote files, remember the backend name, then sync the files, closing the backend in every
 * case. After a successful sync, file timestamps are kept in preferences as JSON keyed by file
 * name, and eq() compares a newly read file set with them. Static factories pick the backend and
 * the login screen from the stored name.
 */
package com.belviria.movil.movilpost.lib.sync;

import android.content.Intent;
import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.FTPLogin;
import com.belviria.movil.movilpost.app.conf.GoogleDriveActivity;
import com.belviria.movil.movilpost.lib.Regedit;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

import juno.concurrent.AsyncCall;
import juno.util.Util;

import org.json.JSONObject;

/**
 * Base for sync backends. At most one task is registered in ultimaTarea at a time, guarded by lock.
 */
abstract public class TaskSync extends AsyncCall<List<FileSync>> implements Closeable {
    private static final String
            TAG = "TaskSync";

    /**
     * SyncTimer reads this under lock to skip change checks while the task runs.
     */
    static protected TaskSync
            ultimaTarea;
    static final protected Object
            lock = new Object();

    public abstract String name();
    public void open() throws Exception {}
    public void close() {
    }

    @Override
    public void execute() {
        Log.d(TAG, "execute");
        // super.execute() runs inside lock, so a reader of ultimaTarea never sees a task that is
        // registered but not yet started.
        synchronized (lock) {
            // cancelamos la sincronizacion anterior si hay otra nueva
            if (ultimaTarea != null && !ultimaTarea.isCancelled() && !ultimaTarea.isDone()) {
                ultimaTarea.cancel(true);
            }
            ultimaTarea = this;
            super.execute();
        }
    }

    protected void msg(String msg) {
        delivery(() -> onMsg(msg));
    }

    @Override
    public List<FileSync> doInBackground() throws Exception {
        try {
            open();
            msg("Subiendo registros locales");
            upload();
            msg("Explorando archivos...");
            readFiles();
            // The name is saved only after open, upload and readFiles succeed; newTaskSync and
            // newIntentSync read it back.
            App.preferences("SyncTask")
                    .edit()
                    .putString("name", name())
                    .apply();
            return syncFiles();
        } finally {
            // Also runs when a step throws, so the backend is released on failure.
            close();
        }
    }

    public void onMsg(String msg) {
    }

    abstract public void readFiles() throws Exception;
    abstract protected List<FileSync> syncFiles() throws Exception;

    // agregar el nuevo estado de los archivos
    public static boolean writeLogs(List<FileSync> entries) throws Exception {
        JSONObject json = new JSONObject();
        for (FileSync fs : entries) {
            // Files with an error get no entry, so they are not recorded as synced.
            if (fs.error == null) {
                json.put(fs.name, fs.timestamp);
            }
        }
        return writeLogs(json);
    }

    public static boolean writeLogs(JSONObject json) {
        String value = json.toString();
        Log.d(TAG, "writeLogs[" + value + "]");
        // commit() writes synchronously and returns whether the write succeeded.
        return App.preferences("SyncTask")
                .edit()
                .putString("files.logs", value)
                .commit();
    }

    public static JSONObject readLogs() {
        String json = App.preferences("SyncTask").getString("files.logs", null);
        try {
            // A missing, empty or unparsable value gives an empty object.
            return Util.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static boolean eq(Set<FileSync> files, JSONObject logs) {
        // A different count means a file was added or removed; a missing name reads as 0 through
        // optLong. Example: logs {a:5,b:7} with files a@5 and b@8 gives false at b.
        if (logs.length() != files.size()) {
            return false;
        }
        for (FileSync fs : files) {
            long ts = logs.optLong(fs.name);
            if (ts != fs.timestamp) {
                return false;
            }
        }
        return true;
    }

    public static boolean eq(Set<FileSync> files) throws Exception {
        return eq(files, readLogs());
    }

    public static TaskSync newTaskSync() {
        String s = App.preferences("SyncTask").getString("name", "none");
        // Any name other than ftp, including the default none, selects the Drive backend.
        return s.equals("ftp") ? new DbFtpSync() : new DbDriveSync();
    }

    public static Intent newIntentSync() {
        String s = App.preferences("SyncTask").getString("name", "none");
        if (s.equals("ftp")) {
            return new Intent(App.context(), FTPLogin.class).putExtra("sync", true);
        } else if (s.equals("none") && Util.isNotEmpty(App.preferences("FTPLogin").getString("pass", null))) {
            return new Intent(App.context(), FTPLogin.class).putExtra("sync", true);
        } else {
            return new Intent(App.context(), GoogleDriveActivity.class).putExtra("sync", true);
        }
    }

    public boolean cancel(boolean interrupt) {
        // Closes the backend before delegating to AsyncCall's cancel.
        close();
        return super.cancel(interrupt);
    }

    @Override
    public void onResponse(List<FileSync> response) throws Exception {
        super.onResponse(response);
        App.notifica(1, App.crearNotificacion()
                .setSmallIcon(R.drawable.ic_action_check_dark)
                .setContentTitle("Sincronización " + name())
                .setContentText("Sincronización completada")
                .setPriority(0)
                .build());
    }

    @Override
    public void onFailure(Exception e) {
        super.onFailure(e);
    }

    /**
     * Does nothing by default; backends with local records to send override it.
     */
    protected void upload() throws Exception {
    }

    public static String upfilename() {
        // Colons in the device id become dots, e.g. AA:BB gives up-AA.BB.csv.
        return "up-" + Regedit.get().deviceId().replace(":", ".") + ".csv";
    }
}

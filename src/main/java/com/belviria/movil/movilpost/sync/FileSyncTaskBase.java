/*
 * Base for background tasks that push locally created product records to a remote store, list the
 * remote files and hand them to a subclass to sync. doInBackground fixes the order: open, upload,
 * readFiles, save the task name, syncFiles, and then close in a finally block. Progress text goes
 * through notifyMessage to onMsg. The static lock and ultimaTarea make a newly executed task
 * cancel the earlier one if it is still running. The SyncTask preferences are shared state: "name"
 * picks the task and login screen the static factories build, and "files.logs" holds per-file
 * timestamps that eq compares against.
 */
package com.belviria.movil.movilpost.sync;

import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.FTPLoginAct;
import com.belviria.movil.movilpost.app.GoogleDriveActivity;
import com.belviria.movil.movilpost.store.Regedit;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

import juno.concurrent.AbstractAsync;
import juno.util.Strings;

import org.json.JSONObject;

public abstract class FileSyncTaskBase extends AbstractAsync<List<FileSync>> implements Closeable {

  private static final String TAG = FileSyncTaskBase.class.getSimpleName();
  /**
   * Static on the base class, so tasks of different backends also replace each other.
   */
  protected static final Object lock = new Object();
  /**
   * Last task started, guarded by lock, so that only one sync runs at a time.
   */
  protected static FileSyncTaskBase ultimaTarea;

  /**
   * cancela la tarea anterior si sigue activa y ejecuta esta.
   */
  @Override public void execute() {
    Log.d(TAG, "execute");
    // super.execute() runs inside the lock, so a second execute cannot come between recording this
    // task and starting it.
    synchronized (lock) {
      // A finished or already cancelled task is left alone. The cancel override below also closes
      // that task's connection.
      if (ultimaTarea != null && !ultimaTarea.isCancelled() && !ultimaTarea.isDone()) {
        ultimaTarea.cancel(true);
      }
      ultimaTarea = this;
      super.execute();
    }
  }

  protected void notifyMessage(String msg) {
    // Progress text reaches onMsg through delivery, not through a direct call from the worker
    // thread.
    delivery(() -> onMsg(msg));
  }

  @Override public List<FileSync> doInBackground() throws Exception {
    // upload runs before readFiles, so an upload file written in this run appears in the listing.
    try {
      open();
      notifyMessage("Subiendo registros locales");
      upload();
      notifyMessage("Explorando archivos...");
      readFiles();
      //write background for next sync
      App.getSharedPreferences("SyncTask").edit().putString("name", name()).apply();
      // The name is saved only after open, upload and readFiles succeed, so a failing backend
      // never becomes the one newTaskSync builds.
      return syncFiles();
    } finally {
      // close runs on success, failure and cancellation alike. Because cancel() calls it too, it
      // may run twice.
      close();
    }
  }

  /**
   * Only files without an error are logged, keyed by name with their timestamp. A later file with
   * the same name overwrites the earlier entry.
   */
  public static boolean writeLogs(List<FileSync> files) throws Exception {
    JSONObject logs = new JSONObject();
    for (FileSync file : files) {
      if (file.error == null) {
        logs.put(file.name, file.timestamp);
      }
    }
    return writeLogs(logs);
  }

  public static boolean writeLogs(JSONObject logsTasks) {
    String json = logsTasks.toString();
    Log.d(TAG, "writeLogs[" + json + "]");
    // commit writes synchronously and reports whether the value was stored, unlike the apply used
    // in doInBackground.
    return App
        .getSharedPreferences("SyncTask") //
        .edit()
        .putString("files.logs", json)
        .commit();
  }

  public static JSONObject readLogs() {
    String json = App
        .getSharedPreferences("SyncTask") //
        .getString("files.logs", null);
    try {
      // Stored text that is missing, empty or unparsable gives an empty object, so callers never
      // get null.
      return Strings.isEmpty(json) ? new JSONObject() : new JSONObject(json);
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  public static boolean eq(Set<FileSync> files, JSONObject json) {
    // Sizes must match before timestamps are compared. optLong gives 0 for a name missing from the
    // log. Example: log {a:5, b:7} against files a@5 and b@8 differs on b, so the result is false.
    boolean eq = json.length() == files.size();
    if (eq) {
      for (FileSync file : files) {
        long ts1 = json.optLong(file.name);
        long ts2 = file.timestamp;
        if (ts1 != ts2) {
          eq = false;
          break;
        }
      }
    }
    return eq;
  }

  public static boolean eq(Set<FileSync> files) throws Exception {
    return eq(files, readLogs());
  }

  /**
   * Any stored name other than "ftp", including "none", "drive" and "local", falls back to the
   * Drive task.
   */
  public static FileSyncTaskBase newTaskSync() {
    String name = App
        .getSharedPreferences("SyncTask") //
        .getString("name", "none");

    if (name.equals("ftp")) {
      return new FtpFileSync();
    }
    return new GoogleDriveFileSync();
  }

  public static Intent newIntentSync() {
    String name = App
        .getSharedPreferences("SyncTask") //
        .getString("name", "none");

    // The FTP login screen is chosen when FTP is the saved backend, or when nothing is saved yet
    // but an FTP password is stored. Otherwise the Drive screen is used. Every intent carries
    // sync=true.
    if (name.equals("ftp")) {
      return new Intent(App.getAppContext(), FTPLoginAct.class) //
          .putExtra("sync", true);
    } else if (name.equals("none") && Strings.isNotEmpty(App
        .getSharedPreferences("FTPLogin") //
        .getString("pass", null))) {
      return new Intent(App.getAppContext(), FTPLoginAct.class) //
          .putExtra("sync", true);
    }
    return new Intent(App.getAppContext(), GoogleDriveActivity.class) //
        .putExtra("sync", true);
  }

  @Override public boolean cancel(boolean mayInterruptIfRunning) {
    // Closing first makes sure the task's connection does not outlive the cancel request.
    close();
    return super.cancel(mayInterruptIfRunning);
  }

  @Override public void onResponse(List<FileSync> filesSync) throws Exception {
    super.onResponse(filesSync);

    Notification notification = App.crearNotificacion() //
        .setSmallIcon(R.drawable.ic_action_check_dark)
        .setContentTitle("Sincronización " + name())
        .setContentText("Sincronización completada")
        .setPriority(Notification.PRIORITY_DEFAULT)
        .build();
    // Using the fixed id 1 means each completed sync replaces the previous completion
    // notification.
    App.notifica(1, notification);
  }

  @Override public void onFailure(Exception ex) {
    super.onFailure(ex);
  }

  public abstract String name();

  protected abstract List<FileSync> syncFiles() throws Exception;

  /**
   * These hooks are empty by default, so subclasses override only the steps they need.
   */
  public void onMsg(String msg) {
  }

  protected void upload() throws Exception {
  }

  public void open() throws Exception {
  }

  @Override public void close() {
  }

  public static String upfilename() {
    // Colons in the device id become dots, so id AA:BB gives "up-AA.BB.csv". This per-device file
    // is where each backend adds local records.
    return "up-" + Regedit.get().deviceId().replace(":", ".") + ".csv";
  }

  public abstract void readFiles() throws Exception;
}

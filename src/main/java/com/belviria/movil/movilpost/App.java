/*
 * Process-wide entry point: onCreate stores the instance in a static field, loads the settings,
 * makes sure a device id exists, copies the bundled files and starts the periodic sync. The static
 * helpers then give any class the context, preferences, toasts, clipboard, keyboard and
 * notifications through that one instance. Every helper dereferences app, so none of them may run
 * before onCreate has set it.
 */
package com.belviria.movil.movilpost;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.store.Regedit;
import com.belviria.movil.movilpost.sync.LocalAssetsFileSync;
import com.belviria.movil.movilpost.sync.SyncScheduler;

import java.util.UUID;

/**
 * Application: holds the process-wide context and the small helpers the screens share.
 */
public class App extends Application {
    /**
     * Channel id used both to create the channel and to build notifications on Android 8 and
     * above, so the two must match.
     */
    private static final String CHANNEL = "movilpost";
    /**
     * Assigned only in onCreate and never reset.
     */
    private static App app;

    /**
     * The instance is set first: Regedit and AppConfigs read their preferences through it. A
     * device without an Android id gets a random one, kept from then on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // Settings load before the scheduler below, which takes its interval from ftp_sync_min.
        AppConfigs.inst.leer();
        Regedit regedit = Regedit.get();
        // Runs only when no id is stored yet, so later starts keep the id chosen the first time.
        if (regedit.deviceId() == null) {
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // The fallback takes the 32 hex digits of a random UUID without its hyphens and keeps
            // the first 16.
            regedit.setDeviceId(id != null ? id : UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            // Saved at once, before the rest of startup runs.
            regedit.guardar();
        }
        LocalAssetsFileSync.syncIfNecessary();
        // Called on every process start, with AppConfigs.inst.ftp_sync_min as the interval.
        SyncScheduler.getAppTimer().startIfNecessary(AppConfigs.inst.ftp_sync_min);
    }

    public static App getApp() {
        return app;
    }

    /**
     * Returns the same instance as getApp, typed as Context; context() and getAppContext() are
     * interchangeable.
     */
    public static Context context() {
        return app;
    }

    public static Context getAppContext() {
        return app;
    }

    public static Resources getAppResources() {
        return app.getResources();
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Alias of getSharedPreferences(name); both open the private preferences file of that name.
     */
    public static SharedPreferences preferences(String name) {
        return getSharedPreferences(name);
    }

    /**
     * Uses the application context, so any screen or background helper can call it, as long as the
     * call is made on the main thread.
     */
    public static void showToast(CharSequence text, int duration) {
        Toast.makeText(app, text, duration).show();
    }

    /**
     * A finishing activity has no window left to show the dialog in.
     */
    public static void showDialog(Activity activity, Dialog dialog) {
        if (!activity.isFinishing()) dialog.show();
    }

    public static void copiarEnPortapapeles(String text) {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(AppConfigs.APP_NAME, text));
        // The copied text is echoed back in the toast.
        showToast("Copiado: " + text, Toast.LENGTH_SHORT);
    }

    public static void ocultarTecladoVirtual(EditText input) {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token picks the window whose keyboard is hidden, so the field must be
        // attached to a window.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * From Android 8 a notification needs a channel; it is created on first use.
     */
    @SuppressWarnings("deprecation")
    public static Notification.Builder crearNotificacion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return new Notification.Builder(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not add a second one, so this runs safely
        // before every notification.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, AppConfigs.APP_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(app, CHANNEL);
    }

    /**
     * The id names the notification: posting again with the same id replaces the earlier one.
     */
    public static void notifica(int id, Notification notification) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}

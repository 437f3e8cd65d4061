/*
 * Connects an EditText to a barcode scanner by two routes. On the keyboard-wedge route the scanner
 * types into the field, which has this class as its key listener; ENTER hands the field's text to
 * onRead, and TAB appends a tab instead of moving focus. On the SDK route, SDKDatalogic registers
 * with the Datalogic BarcodeManager, writes each decoded text into the field and calls the same
 * onRead. An optional Timer keeps focus on the field by posting run to its UI thread. Field edits
 * made from the key handler and the helpers take a shared lock.
 */
package com.belviria.movil.movilpost.widget;

import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeException;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.datalogic.device.ErrorManager;

import java.util.Timer;
import java.util.TimerTask;

public class ScanKeyListener implements View.OnKeyListener, Runnable {

    private static final String TAG = ScanKeyListener.class.getSimpleName();

    public final EditText editText;
    public final OnRead onRead;

    ScanKeyListener(EditText editText, OnRead onRead) {
        this.editText = editText;
        this.onRead = onRead;
        // Registering here means that building an instance is enough to receive the field's key
        // events; this replaces any key listener the field already had.
        this.editText.setOnKeyListener(this);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static class SDKDatalogic extends ScanKeyListener implements ReadListener {

        public SDKDatalogic(EditText editText, OnRead onRead) {
            super(editText, onRead);
        }

        private BarcodeManager mDecoder;

        /**
         * SDK callback: fills the field with the decoded text, then goes through onRead(String),
         * so both routes end at the same OnRead callback.
         */
        @Override
        public void onRead(DecodeResult decodeResult) {
            String text = decodeResult.getText();
            editText.setText(text);
            onRead(text);
        }

        @Override
        public void activarSdk() {

            // The field stays disabled while the SDK delivers scans, so typed or wedge input
            // cannot mix with them; it is enabled again if registration fails.
            editText.setEnabled(false);

            if (mDecoder == null) {
                mDecoder = new BarcodeManager();
            }

            // Turns SDK errors into exceptions, so a failed addReadListener reaches the catch
            // below instead of passing silently.
            ErrorManager.enableExceptions(true);

            try {
                mDecoder.addReadListener(this);
            } catch (DecodeException ex) {
                Log.e(TAG, "Error al intentar vincular un oyente a BarcodeManager", ex);
                editText.setEnabled(true);
            }
        }

        @Override
        public void desactivarSdk() {
            if (mDecoder != null) {
                editText.setEnabled(true);
                try {
                    mDecoder.removeReadListener(this);
                    // Cleared only after a successful removal, so the next activarSdk builds a
                    // fresh BarcodeManager.
                    mDecoder = null;
                } catch (Exception ex) {
                    Log.e(TAG, "Error al intentar eliminar un agente de escucha de BarcodeManager", ex);
                }
            }
        }

        @Override
        public boolean sdk() {
            return true;
        }
    }

    public static class DefaultScanner extends ScanKeyListener {

        public DefaultScanner(EditText editText, OnRead onRead) {
            super(editText, onRead);
        }
    }

    /**
     * Always returns the SDK variant; DefaultScanner is never chosen here.
     */
    public static ScanKeyListener of(EditText et, OnRead onRead) {
        return new SDKDatalogic(et, onRead);
    }

    /**
     * Base hooks do nothing, and sdk() reports false, for subclasses that rely on key events
     * alone.
     */
    public void activarSdk() {
    }

    public void desactivarSdk() {
    }

    public boolean sdk() {
        return false;
    }

    private final Object lock = new Object();

    public interface OnRead {
        void onRead(String code);
    }

    public void limpiarEditText() {

        synchronized (lock) {
            editText.requestFocus();
            editText.setText("");
        }
    }

    /**
     * Appends only to a non-empty field whose last character differs: "123" becomes "123\t", while
     * "123\t" and "" stay as they are.
     */
    void addSuffix(char suffix) {

        synchronized (lock) {

            Editable edt = editText.getText();
            int last_pos_char = edt.length();

            if (last_pos_char > 0) {

                char ch = edt.charAt(last_pos_char - 1);

                if (ch != suffix) {
                    edt.append(suffix);
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        synchronized (lock) {

            // Returning true consumes ENTER on key up and TAB on key down; every other event
            // returns false and reaches the EditText normally.
            if (event.getAction() == KeyEvent.ACTION_UP) {

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    onRead(editText.getText().toString());
                    return true;
                }

            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {

                if (keyCode == KeyEvent.KEYCODE_TAB) {
                    addSuffix('\t');
                    return true;
                }
            }

            return false;
        }
    }

    public void onRead(String code) {
        onRead.onRead(code);
    }

    private Timer timer;

    /**
     * delay and period are in milliseconds. TimerTask runs on the Timer's own thread, so the focus
     * change is posted to the field's UI thread rather than done there.
     */
    public void iniciarFocoTickTock(long delay, long period) {

        timer = new Timer();
        TimerTask repeatedTask = new TimerTask() {
            public void run() {
                editText.post(ScanKeyListener.this);
            }
        };
        timer.schedule(repeatedTask, delay, period);
    }

    public void cancelarFocoTickTock() {
        if (timer != null) {
            timer.cancel();
            // Clearing the reference makes a second cancel a no-op.
            timer = null;
        }
    }

    @Override
    public void run() {
        // Focus is requested only when missing, so most ticks change nothing.
        if (!editText.hasFocus()) {
            editText.requestFocus();
        }
    }
}

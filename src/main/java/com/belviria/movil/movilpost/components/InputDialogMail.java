/*
 * Collects recipient addresses in a dialog and hands them to an email task. The constructor builds
 * one email-type text field, prefilled from AppConfigs.inst.email_to. showDialog puts that field
 * in an OK/Cancel dialog. OK runs enviar, which splits and checks the text, then sets the
 * recipients on task.mail and executes the task.
 */
package com.belviria.movil.movilpost.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.share.EmailAsyncTask;
import com.belviria.movil.movilpost.utils.Utils;

/**
 * Asks for the recipients (separated by ',', ';' or blanks; email_to by default), then sends.
 */
public class InputDialogMail {

    private final Activity activity;
    private final EmailAsyncTask task;
    /**
     * Public, so a caller can read or replace the text before the dialog is shown.
     */
    public final EditText input;

    public InputDialogMail(Activity activity, EmailAsyncTask task) {
        this.activity = activity;
        this.task = task;
        this.input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint("correo@dominio.com");
        input.setText(AppConfigs.inst.email_to);
    }

    public void showDialog() {
        // Cancel has no listener, so it only dismisses the dialog; nothing is sent.
        new AlertDialog.Builder(activity)
                .setTitle("Enviar por correo")
                .setMessage("Destinatarios")
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> enviar())
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * An empty list or an address that is not an email sends nothing.
     */
    void enviar() {
        String[] to = input.getText().toString().trim().split("[,;\\s]+");
        for (String t : to) {
            // The first invalid entry stops the whole send and is named in the toast, so no
            // partial list reaches the task.
            if (Utils.notIsEmail(t)) {
                App.showToast("Correo no válido: " + t, Toast.LENGTH_LONG);
                return;
            }
        }
        // The recipients are set on the task's mail before execute, so they are in place when it
        // runs.
        task.mail.setTo(to);
        task.execute();
    }
}

/*
 * Runs an email send in the background and shows its progress in an indefinite Snackbar. Callers
 * fill mail and adjuntados, then call showDialog, which hands this task to InputDialogMail.
 * execute shows the bar first. doInBackground then posts progress text through delivery, generates
 * and attaches every valid attachment, and calls mail.send(). onResponse or onFailure update the
 * bar and delete the temporary files. Without an explicit Mail, the SMTP notificaciones account is
 * used.
 */
package com.belviria.movil.movilpost.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.belviria.movil.movilpost.components.InputDialogMail;
import com.belviria.movil.movilpost.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import juno.concurrent.AbstractAsync;
import juno.util.Collect;

public class EmailAsyncTask extends AbstractAsync<Boolean> {

    public static final String TAG = "EmailAsyncTask";

    public final Activity activity;

    public final Snackbar snackbar;

    public final Mail mail;

    public final List<Adjuntar> adjuntados = new ArrayList<>();

    public EmailAsyncTask(Activity activity, View view, Mail mail) {
        this.activity = activity;
        // The bar is indefinite, so it stays visible until onResponse dismisses it or the user
        // acts. Its text is replaced by each message.
        this.snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
        this.mail = mail;
    }


    public EmailAsyncTask(Activity activity, View view) {
        this(activity, view, SMTPMail.notificaciones());
    }

    public EmailAsyncTask(Activity activity) {
        // The one-argument form anchors the Snackbar on the activity's content view.
        this(activity, activity.findViewById(android.R.id.content));
    }

    /**
     * msg routes the change through delivery and is what doInBackground uses. onMsg changes the
     * Snackbar directly and is what the result callbacks use.
     */
    public void msg(String s) {
        delivery(() -> onMsg(s));
    }

    public void msg(String titulo, String texto) {
        delivery(() -> onMsg(titulo, texto));
    }

    protected void onMsg(String s) {
        snackbar.setText(s);
    }

    /**
     * The title becomes the bar text. The OK action opens a dialog with the full text, which can
     * only be closed with its button.
     */
    protected void onMsg(String titulo, String texto) {
        snackbar.setText(titulo);
        snackbar.setAction(android.R.string.ok, v -> {
            new AlertDialog
                    .Builder(activity)
                    .setCancelable(false)
                    .setTitle(titulo)
                    .setMessage(texto)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        });
    }

    @Override
    public void execute() {
        // The bar is shown before the work starts, so the first progress message lands on a
        // visible bar.
        snackbar.show();
        super.execute();
    }

    @Override
    public Boolean doInBackground() throws Exception {

        msg("Generando Archivo(s)...");

        // Invalid attachments are skipped. An IOException from generarArchivo leaves
        // doInBackground before anything is sent.
        for (Adjuntar adjuntar : adjuntados) {
            if (adjuntar.isValid())
                mail.attachFile(adjuntar.generarArchivo());
        }

        msg("Enviando email...");

        // The result decides onResponse: true reports success, while false only dismisses the bar,
        // which is the case for IntentEmail.
        return mail.send();
    }

    @Override
    public void onFailure(Exception e) {

        // AuthenticationFailedException is tested first because it is a subclass of
        // MessagingException and would otherwise take the general branch.
        if (e instanceof AuthenticationFailedException) {
            Log.e(TAG, e.getMessage(), e);
            onMsg("Autenticación fallida.", e.getMessage());
        } else if (e instanceof MessagingException) {
            Log.e(TAG, e.getMessage(), e);
            onMsg("Email no enviado.", e.getMessage());
        } else {
            Log.e(TAG, e.getMessage(), e);
            onMsg("Se produjo un error inesperado.", e.getMessage());
        }
        FileManager.eliminarTemporales();
    }

    @Override
    public void onResponse(Boolean res) throws Exception {

        // Temporary files are removed after a result arrives, as after a failure.
        if (res) {
            // On success the title is shown with the recipients joined from mail.getTo().
            onMsg("Email enviado.", Collect.join(mail.getTo()));
        } else {
            snackbar.dismiss();
        }

        FileManager.eliminarTemporales();
    }

    public void showDialog() {
        new InputDialogMail(activity, this).showDialog();
    }

    /**
     * An attachment source: isValid is checked first, and generarArchivo is only called when it
     * returns true.
     */
    public interface Adjuntar {

        File generarArchivo() throws IOException;

        boolean isValid();

    }
}

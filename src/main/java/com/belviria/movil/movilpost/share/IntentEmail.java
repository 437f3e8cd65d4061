/*
 * Implements Mail by handing the message to another app through a send-multiple chooser, rather
 * than sending it itself. Each setter writes its value into the single intent. attachFile exports
 * each file to a Uri and deletes the local file. send adds the collected Uris and starts the
 * chooser.
 */
package com.belviria.movil.movilpost.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.belviria.movil.movilpost.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IntentEmail implements Mail {

    private final Context context;

    private String[] to;

    private String subject = "";

    private final ArrayList<Uri> files = new ArrayList<>();

    private Intent intent;

    public IntentEmail(Context context) {
        this.context = context;
        // The rfc822 type limits the chooser to mail apps, and the read grant lets the chosen app
        // open the exported Uris.
        this.intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("message/rfc822").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    }

    @Override
    public String[] getTo() {
        return to;
    }

    @Override
    public void setTo(String... to) {
        this.to = to;
        this.intent.putExtra(Intent.EXTRA_EMAIL, to);
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
        this.intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    @Override
    public void attachText(String text) {
        this.intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
    }

    @Override
    public void attachFile(File file) {

        // A missing or unreadable file, or an IOException from export, becomes a RuntimeException,
        // which stops the whole send.
        if (file.exists() && file.canRead()) {

            try {

                Uri uri = FileManager.export(file);

                // The local file is deleted once exported; only the exported Uri is passed on.
                file.delete();

                Log.d("IntentEmail export", uri.toString());

                files.add(uri);

            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }

        } else {
            throw new RuntimeException("Attachment Error");
        }
    }

    @Override
    public boolean send() throws Exception {

        // Uris are added only at send time, so all files attached before this call are included.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        context.startActivity(Intent.createChooser(intent, "Send email..."));

        // Always returns false, so EmailAsyncTask just dismisses its bar instead of reporting
        // success.
        return false;
    }
}

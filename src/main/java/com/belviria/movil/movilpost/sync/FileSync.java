/*
 * Holds one remote file, listed from FTP or Google Drive, together with its sync outcome, and
 * renders it as HTML for a sync report. id, name, timestamp, mimeType and ext are fixed when it is
 * built. tag, error, warn and message are set later as the sync goes on. The static toString joins
 * many of them into one Spanned report.
 */
package com.belviria.movil.movilpost.sync;

import android.text.Html;
import android.text.Spanned;

import com.belviria.movil.movilpost.api.drive.GoogleDrive;
import com.belviria.movil.movilpost.utils.FileManager;

import java.util.List;

import juno.util.Strings;

import org.apache.commons.net.ftp.FTPFile;

public class FileSync {
    private static final String TAG = "FileSync";
    public String tag;
    public String error;
    public String warn;
    public String message;
    public final String id;
    public final String name;
    public final long timestamp;
    public final String mimeType;
    public final String ext;

    public FileSync(String id, String name, long timestamp, String mimeType, String ext) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.mimeType = mimeType;
        this.ext = ext;

    }

    /**
     * For FTP the id is the file name, and mimeType is left empty.
     */
    public FileSync(FTPFile ftpFile) {
        this.id = ftpFile.getName();
        this.name = ftpFile.getName();
        // Calendar.getTimeInMillis gives milliseconds since the epoch, the same unit as
        // Date.getTime in the Drive constructor.
        this.timestamp = ftpFile.getTimestamp().getTimeInMillis();
        this.mimeType = "";
        this.ext = FileManager.ext(ftpFile.getName());
    }

    public FileSync(GoogleDrive.File file) {
        this.id = file.id;
        this.name = file.name;
        this.timestamp = file.modifiedTime.getTime();
        this.mimeType = file.mimeType;
        this.ext = file.fileExtension;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * For example, err "descarga" with the exception message "timeout" gives "Error: descarga
     * timeout".
     */
    public void setError(String err, Exception e) {
        setError("Error: " + err + " " + e.getMessage());
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void append(StringBuilder sb) {

        // The tag is shown on its own line, in its own font color, only when it is non-empty.
        if (Strings.isNotEmpty(tag)) {
            sb.append("<font color='#273746'>");
            sb.append(tag);
            sb.append("</font>").append("<br>");
        }

        // An error hides warn and message. Without an error, warn and message may both appear,
        // next to each other with no break between them.
        if (this.error != null) {
            sb.append("<font color='#C70039'>");
            sb.append(this.error);
            sb.append("</font>");
        } else {
            if (this.warn != null) {
                sb.append("<font color='#F57F17'>");
                sb.append(this.warn);
                sb.append("</font>");
            }
            if (this.message != null) {
                sb.append("<font color='#138D75'>");
                sb.append(this.message);
                sb.append("</font>");
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder message = new StringBuilder();
        append(message);
        return message.toString();
    }

    /**
     * The report has a heading, then each file's HTML, separated by two breaks. For two files the
     * result is heading, file 1, two breaks, file 2, converted by Html.fromHtml.
     */
    public static Spanned toString(List<FileSync> files) {
        StringBuilder message = new StringBuilder();

        message.append("<h3>");
        message.append("Informe de sincronización");
        message.append("</h3>");
        message.append("<br>");

        for (int i = 0; i < files.size(); i++) {

            if (i > 0)
                message.append("<br><br>");

            FileSync fileSync = files.get(i);

            fileSync.append(message);
        }

        return Html.fromHtml(message.toString());
    }
}

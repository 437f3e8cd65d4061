/*
 * Builds a report file from an SQL query and offers it as an email attachment, with the output
 * format left to subclasses. generarArchivo first calls loadData, which opens a read cursor with
 * sql() and args. It then copies the column names into columns and every row, as strings, into
 * records. Last it calls toFile, which writes those lists to a file usually made by crearTemp. So
 * sql and args must be set before a file is generated. enviarCorreo adds this report to an
 * EmailAsyncTask, which calls isValid and generarArchivo later, when it runs.
 */
package com.belviria.movil.movilpost.reporte.internal;

import android.app.Activity;
import android.database.Cursor;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.share.EmailAsyncTask;
import com.belviria.movil.movilpost.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ReportIt implements EmailAsyncTask.Adjuntar {

    /**
     * Column names of the last loaded cursor; each array in records holds its values in this same
     * order.
     */
    final List<String> columns = new ArrayList<>();
    final List<Object[]> records = new ArrayList<>();

    public String sql;
    public Object[] args;

    public final String nombre;
    public final String ext;

    public ReportIt(String nombre) {
        // The given name is split once: nombre becomes the mail subject and the temp file prefix,
        // and ext becomes the temp file suffix.
        this.nombre = FileManager.basename(nombre);
        this.ext = FileManager.ext(nombre);
    }

    public String sql() {
        return sql;
    }

    public void setColumns(String... columnas) {
        this.columns.clear();
        this.columns.addAll(Arrays.asList(columnas));
    }

    public Cursor executeQuery() {
        return DB.openRead().rawQuery(sql(), DB.args(args));
    }

    public void loadData() {
        // try-with-resources closes the cursor even when setCursor throws, so no read cursor is
        // left open.
        try (Cursor cursor = executeQuery()) {
            setCursor(cursor);
        }
    }

    public void setCursor(Cursor cursor) {
        setColumns(cursor.getColumnNames());

        // Records are cleared before reading, so loading twice replaces the rows instead of adding
        // the same rows again.
        records.clear();

        while (cursor.moveToNext()) {

            Object[] fila = new Object[columns.size()];

            for (int i = 0; i < columns.size(); i++) {
                // Every value is read with getString, so numbers reach toFile as text.
                fila[i] = cursor.getString(i);
            }

            records.add(fila);
        }
    }

    @Override
    public File generarArchivo() throws IOException {
        loadData();
        return toFile();
    }

    public abstract File toFile() throws IOException;

    /**
     * Removes each listed substring in turn from the text; the order only matters for
     * multi-character entries.
     */
    static String clear(String text, String[] els) {
        for (String el : els) {
            text = text.replace(el, "");
        }
        return text;
    }

    public File crearTemp() {
        // The listed characters are stripped and a dash is added, so a nombre of "inv.2/a" gives
        // the prefix "inv2a-".
        String prefix = clear(nombre, new String[]{"\\", "/", ".", "*", "+", "´", "{", "}", "[", "]", "'", "?", "!", "'¿"}) + "-";

        return FileManager.crearTemp(prefix, "." + ext);
    }

    public void enviarCorreo(Activity activity) {

        EmailAsyncTask email = new EmailAsyncTask(activity);
        email.mail.setSubject(nombre);
        // Only this report is registered here; its file is generated later, when the task's
        // background work runs.
        email.adjuntados.add(this);
        email.showDialog();
    }

    @Override
    public boolean isValid() {
        return true;
    }
}

/*
 * Shared flow of the sync settings screens. A subclass calls setContentView with a layout holding
 * toolbar, txtMsg, progressBar and btnSincronizar, which this class wires up. sincronizar asks the
 * subclass's guardar for a task, locks the button while the task runs, and ends with a report
 * dialog or an error dialog. Progress text arrives through onMsg.
 */
package com.belviria.movil.movilpost.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.sync.FileSync;
import com.belviria.movil.movilpost.sync.FileSyncTaskBase;
import com.belviria.movil.movilpost.widget.Dialogs;

import java.util.List;

import juno.concurrent.Callback;

/**
 * Base of the sync screens: the button saves the settings, runs the sync showing its progress
 * messages, then shows its report. The extra "sync" true starts it at once.
 */
public abstract class SyncActivity extends AppCompatActivity {
    TextView txtMsg;
    View btnSincronizar, progressBar;

    /**
     * Saves the settings on screen and returns a new sync task, or null when they are not valid.
     */
    abstract FileSyncTaskBase guardar();

    @Override
    public void setContentView(int layout) {
        // Overridden so every subclass layout gets the same wiring. The layout must contain
        // btnSincronizar, or the listener call below throws.
        super.setContentView(layout);
        setSupportActionBar(findViewById(R.id.toolbar));
        txtMsg = findViewById(R.id.txtMsg);
        progressBar = findViewById(R.id.progressBar);
        btnSincronizar = findViewById(R.id.btnSincronizar);
        btnSincronizar.setOnClickListener(v -> sincronizar());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Checked in onPostCreate, after the subclass's onCreate has filled the form, so guardar
        // reads the stored values.
        if (getIntent().getBooleanExtra("sync", false)) {
            sincronizar();
        }
    }

    void sincronizar() {
        FileSyncTaskBase tarea = guardar();
        // Invalid settings: guardar has already marked the field, so nothing runs.
        if (tarea == null) return;
        // The button is disabled while the task runs, so a second tap cannot start another sync.
        mostrarProgreso(true);
        tarea.execute(new Callback<List<FileSync>>() {
            @Override
            public void onResponse(List<FileSync> files) {
                mostrarProgreso(false);
                new AlertDialog.Builder(SyncActivity.this)
                        .setTitle(getTitle())
                        .setMessage(FileSync.toString(files))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

            @Override
            public void onFailure(Exception e) {
                mostrarProgreso(false);
                // Progress is hidden first in both outcomes, so the button works again afterwards.
                Dialogs.showError(SyncActivity.this, e);
            }
        });
    }

    /**
     * The task calls this with each step (see FileSyncTaskBase.onMsg).
     */
    void onMsg(String msg) {
        txtMsg.setText(msg);
    }

    private void mostrarProgreso(boolean show) {
        btnSincronizar.setEnabled(!show);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // Clears the last progress step when the task ends.
        if (!show) txtMsg.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only shows the up arrow; no menu items are added.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Settings screen for the Drive sync. It shows the account stored under API_DRIVE. On sync it
 * checks the typed address, signs it in, saves the account and token, and returns a
 * GoogleDriveFileSync whose messages go to this screen.
 */
package com.belviria.movil.movilpost.app;

import android.os.Bundle;
import android.widget.EditText;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.api.drive.GoogleAccountCredential;
import com.belviria.movil.movilpost.sync.FileSyncTaskBase;
import com.belviria.movil.movilpost.sync.GoogleDriveFileSync;
import com.belviria.movil.movilpost.utils.Utils;

import juno.util.Util;
import standin.GoogleSignIn;

/**
 * Signs in to a Google account, stores its credential as "API_DRIVE" for GoogleDriveFileSync,
 * and syncs.
 */
public class GoogleDriveActivity extends SyncActivity {
    /**
     * Name the credential is saved and read under in the GoogleAccountCredential preferences.
     */
    static final String CREDENCIAL = "API_DRIVE";
    EditText editCuenta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive);
        editCuenta = findViewById(R.id.editCuenta);
        GoogleAccountCredential c = GoogleAccountCredential.get(CREDENCIAL);
        // With nothing stored yet, the field starts empty.
        if (c != null) {
            editCuenta.setText(c.account);
        }
    }

    @Override
    FileSyncTaskBase guardar() {
        String cuenta = Util.trim(editCuenta.getText());
        if (Utils.notIsEmail(cuenta)) {
            editCuenta.setError(getString(R.string.input_it_is_not_a_valid_mail));
            editCuenta.requestFocus();
            return null;
        }
        // The token is saved before the task is built, so the sync starts with the credential just
        // obtained.
        GoogleAccountCredential.save(CREDENCIAL, cuenta, GoogleSignIn.signIn(cuenta));
        return new GoogleDriveFileSync() {
            @Override
            public void onMsg(String msg) {
                GoogleDriveActivity.this.onMsg(msg);
            }
        };
    }
}

/*
 * Edits the FTP connection settings in the FTPLogin preferences and syncs with them through
 * SyncActivity. onCreate fills the form from the stored values. guardar checks the host, saves
 * every field with commit and returns a new FtpFileSync that sends its progress to this screen.
 */
package com.belviria.movil.movilpost.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.sync.FileSyncTaskBase;
import com.belviria.movil.movilpost.sync.FtpFileSync;

import juno.util.Convert;
import juno.util.Util;

import org.apache.commons.net.ftp.FTP;

/**
 * The FTP server that FtpFileSync reads from the "FTPLogin" preferences, and its sync.
 */
public class FTPLoginAct extends SyncActivity {
    /**
     * Shared with FtpFileSync by file name, so the keys written here must match the keys it reads.
     */
    final SharedPreferences pref = App.getSharedPreferences("FTPLogin");
    EditText editIp, editPuerto, editUsuario, editUsuarioDom, editPass;
    CheckBox cbTls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftp_login);
        editIp = findViewById(R.id.editIp);
        editPuerto = findViewById(R.id.editPuerto);
        editUsuario = findViewById(R.id.editUsuario);
        editUsuarioDom = findViewById(R.id.editUsuarioDom);
        editPass = findViewById(R.id.editPass);
        cbTls = findViewById(R.id.cbTls);
        // Same defaults as FtpFileSync, so saving an untouched form keeps them; the ip, whose
        // default is only a placeholder host, starts empty and is required.
        editIp.setText(pref.getString("ip", ""));
        // FTP.DEFAULT_PORT is 21.
        editPuerto.setText(String.valueOf(pref.getInt("puerto", FTP.DEFAULT_PORT)));
        editUsuario.setText(pref.getString("usuario", ""));
        editUsuarioDom.setText(pref.getString("usuario_dom", "@sync-host.example"));
        editPass.setText(pref.getString("pass", ""));
        cbTls.setChecked(pref.getBoolean("tls", false));
    }

    @Override
    FileSyncTaskBase guardar() {
        // Only the host is required; the other fields may be saved blank.
        if (Util.isBlank(editIp.getText())) {
            editIp.setError(getString(R.string.input_required_Field));
            editIp.requestFocus();
            return null;
        }
        pref.edit()
                .putString("ip", Util.trim(editIp.getText()))
                .putInt("puerto", Convert.toInt(Util.trim(editPuerto.getText()), FTP.DEFAULT_PORT))
                .putString("usuario", Util.trim(editUsuario.getText()))
                .putString("usuario_dom", Util.trim(editUsuarioDom.getText()))
                .putString("pass", editPass.getText().toString())
                .putBoolean("tls", cbTls.isChecked())
                .commit();
        // Built after saving: FtpFileSync reads the settings when it is created.
        return new FtpFileSync() {
            @Override
            public void onMsg(String msg) {
                // Each progress message goes to the screen's text view.
                FTPLoginAct.this.onMsg(msg);
            }
        };
    }
}

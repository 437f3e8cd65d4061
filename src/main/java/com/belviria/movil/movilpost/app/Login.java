/*
 * Takes the user name and opens the menu. entrar, run by the button or by a scan, trims the name,
 * rejects an empty one, records it with Usuario.login and starts MainMenu without finishing this
 * screen.
 */
package com.belviria.movil.movilpost.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.widget.ScanKeyListener;

import juno.util.Util;

/**
 * Start screen: who is working. The name (typed, or scanned when teclear_usr is off) becomes the
 * session user, then the main menu opens. It stays below the menu, so back from the menu returns
 * here.
 */
public class Login extends AppCompatActivity {
    EditText editUsuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar(findViewById(R.id.toolbar));
        editUsuario = findViewById(R.id.editUsuario);
        // Without teclear_usr the soft keyboard stays closed; a scanner still types into the field.
        editUsuario.setShowSoftInputOnFocus(AppConfigs.inst.teclear_usr);
        // A completed scan signs in at once, without pressing the button; entrar then reads the
        // name from the field.
        ScanKeyListener.of(editUsuario, code -> entrar());
        findViewById(R.id.btnEntrar).setOnClickListener(v -> entrar());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The last user is offered again.
        editUsuario.setText(Usuario.session().username);
        // Selected, so the next scan or keystroke replaces the name instead of appending to it.
        editUsuario.selectAll();
    }

    void entrar() {
        String nombre = Util.trim(editUsuario.getText());
        if (nombre.isEmpty()) {
            editUsuario.setError(getString(R.string.input_required_Field));
            editUsuario.requestFocus();
            return;
        }
        // The session user is set before the menu opens, and the menu shows it as the subtitle.
        Usuario.login(nombre);
        startActivity(new Intent(this, MainMenu.class));
    }
}

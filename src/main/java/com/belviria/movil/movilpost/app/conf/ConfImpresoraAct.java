package com.belviria.movil.movilpost.app.conf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.utils.FileManager;

import java.io.File;

import juno.concurrent.Callback;
import juno.util.Convert;
import juno.util.Util;

import zaldanor.conn.EthernetPrinter;
import zaldanor.conn.FileSocket;
import zaldanor.conn.PrinterSocket;

/**
 * Printer settings: a network printer (ip and port) or output to a file, ESC/POS or ZPL, and the
 * paper width. With "modoConf" false (opened after a failed print) the screen closes once saved.
 */
public class ConfImpresoraAct extends AppCompatActivity {
    private static final String TAG = "ConfImpresora";
    EditText editIp, editPuerto;
    CheckBox cbArchivo, cbEscPos;
    RadioGroup rgrupPulgadas;
    final Prefe prefe = Prefe.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_impresora);
        setSupportActionBar(findViewById(R.id.toolbar));
        editIp = findViewById(R.id.editIp);
        editPuerto = findViewById(R.id.editPuerto);
        cbArchivo = findViewById(R.id.cbArchivo);
        cbEscPos = findViewById(R.id.cbEscPos);
        rgrupPulgadas = findViewById(R.id.rgrupPulgadas);
        // The address only matters for a network printer.
        cbArchivo.setOnCheckedChangeListener((v, archivo) -> {
            editIp.setEnabled(!archivo);
            editPuerto.setEnabled(!archivo);
        });
        cbArchivo.setText(getString(R.string.conf_imp_archivo, prefe.archivo().getPath()));
        findViewById(R.id.btnGuardar).setOnClickListener(v -> guardar());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        editIp.setText(prefe.ip);
        editPuerto.setText(String.valueOf(prefe.puerto));
        cbArchivo.setChecked(prefe.archivo);
        cbEscPos.setChecked(prefe.escPos);
        rgrupPulgadas.check(prefe.rgrupPulgadas);
    }

    private void guardar() {
        if (!cbArchivo.isChecked() && Util.isBlank(editIp.getText())) {
            editIp.setError(getString(R.string.input_required_Field));
            editIp.requestFocus();
            return;
        }
        prefe.ip = Util.trim(editIp.getText());
        prefe.puerto = Convert.toInt(Util.trim(editPuerto.getText()), 9100);
        prefe.archivo = cbArchivo.isChecked();
        prefe.escPos = cbEscPos.isChecked();
        prefe.rgrupPulgadas = rgrupPulgadas.getCheckedRadioButtonId();
        prefe.guardar();
        setResult(RESULT_OK);
        App.showToast(getString(R.string.conf_guardada), Toast.LENGTH_SHORT);
        if (!getIntent().getBooleanExtra("modoConf", true)) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

    /**
     * Announces what a print to a file wrote, with the file's text.
     */
    public static void mostrarNotificacion(File file) {
        mostrarNotificacion(file, FileManager.read(file));
    }

    public static void mostrarNotificacion(File file, String texto) {
        Notification n = App.crearNotificacion()
                .setSmallIcon(R.drawable.ic_action_check_dark)
                .setContentTitle(App.getAppContext().getString(R.string.conf_imp_notificacion))
                .setContentText(file.getPath())
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .build();
        App.notifica(2, n);
    }

    /**
     * Toasts the progress of a print; on failure a dialog offers these settings.
     */
    public static Callback<Boolean> avisos(Activity activity) {
        App.showToast(activity.getString(R.string.imprimiendo), Toast.LENGTH_SHORT);
        return new Callback<Boolean>() {
            @Override
            public void onResponse(Boolean ok) {
                if (ok) App.showToast(activity.getString(R.string.impreso), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(Exception e) {
                App.showDialog(activity, new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(e.getMessage())
                        .setPositiveButton(R.string.action_config, (d, w) -> activity.startActivity(
                                new Intent(activity, ConfImpresoraAct.class).putExtra("modoConf", false)))
                        .setNegativeButton(R.string.action_cancel, null)
                        .create());
            }
        };
    }

    /**
     * The stored printer settings, read again by every getInstance so a print uses the latest.
     */
    public static class Prefe {
        public String ip;
        public int puerto;
        public boolean archivo, escPos;
        /** R.id.rbtn2pulgadas or R.id.rbtn3pulgadas. */
        public int rgrupPulgadas;

        public static Prefe getInstance() {
            Prefe p = new Prefe();
            p.leer();
            return p;
        }

        public void leer() {
            SharedPreferences p = App.getSharedPreferences(TAG);
            ip = p.getString("ip", "");
            puerto = p.getInt("puerto", 9100);
            archivo = p.getBoolean("archivo", false);
            escPos = p.getBoolean("esc_pos", false);
            // The width is stored in inches, since resource ids may change between builds.
            rgrupPulgadas = p.getInt("pulgadas", 2) == 3 ? R.id.rbtn3pulgadas : R.id.rbtn2pulgadas;
        }

        void guardar() {
            App.getSharedPreferences(TAG).edit()
                    .putString("ip", ip)
                    .putInt("puerto", puerto)
                    .putBoolean("archivo", archivo)
                    .putBoolean("esc_pos", escPos)
                    .putInt("pulgadas", rgrupPulgadas == R.id.rbtn3pulgadas ? 3 : 2)
                    .commit();
        }

        public boolean esEscPos() {
            return escPos;
        }

        public File archivo() {
            return FileManager.file(FileManager.publicFilesDir(), "impresion.txt");
        }

        public PrinterSocket getPrinterSocket() {
            return archivo ? new FileSocket(archivo()) : new EthernetPrinter(ip, puerto);
        }
    }
}

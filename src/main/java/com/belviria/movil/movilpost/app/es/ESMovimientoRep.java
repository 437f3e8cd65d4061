/*
 * Shows a summary of one warehouse movement folio, chosen by the "id_almacen_folio" extra: its
 * item count, summed quantity, current time and date, and the user who created it. onPostCreate
 * loads the folio and fills the items, itemsCount, cantidad and folio fields. imprimir and
 * preguntarCorreo reuse those fields, so both rely on that load having found a folio. When the
 * "print" extra is true, a ticket is printed as soon as the screen is filled. From here the user
 * can email the summary with a CSV attachment, print, start a new folio in ESExistencias or return
 * to MainMenu.
 */
package com.belviria.movil.movilpost.app.es;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.app.conf.ConfMenu;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.print.ESMovimientoTicket;
import com.belviria.movil.movilpost.share.EmailAsyncTask;
import com.belviria.movil.movilpost.reporte.ReportesCsv;

import java.util.Date;
import java.util.List;

import juno.concurrent.Callback;
import juno.util.Util;

public class ESMovimientoRep extends AppCompatActivity {

    private static final String TAG = ESMovimientoRep.class.getSimpleName();
    /**
     * Request code used when a print failure leads the user to the printer configuration screen.
     */
    public static final int REQUEST_CODE_PRINT = 235;
    TextView txtItems,txtCantidad,txtHora,txtDia,txtUsuario,txtFolio;
    List<AlmacenMovimiento> items;
    int itemsCount;
    /**
     * Running total of the folio's movement quantities; it starts at 0 and is only added to in
     * onPostCreate.
     */
    double cantidad=0;
    AlmacenFolio folio;
    View btnEnviarCorreo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_s_movimiento_rep);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        txtItems=findViewById(R.id.txtItems);
        txtCantidad=findViewById(R.id.txtCantidad);
        txtHora=findViewById(R.id.txtHora);
        txtDia=findViewById(R.id.txtDia);
        txtUsuario=findViewById(R.id.txtUsuario);
        txtFolio=findViewById(R.id.txtFolio);
        // The view with id btnImprimir is the email trigger here, and SendEmailAsyncTask toggles
        // its enabled state while a send runs.
        btnEnviarCorreo=findViewById(R.id.btnImprimir);

        btnEnviarCorreo.setOnClickListener(v -> preguntarCorreo());
        findViewById(R.id.btnNuevo).setOnClickListener(v -> abrirNuevoFolio());
        findViewById(R.id.btnSalir).setOnClickListener(v -> abrirMenu());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        boolean print=getIntent().getBooleanExtra("print",false);
        // A missing extra yields id 0; if no folio comes back, the else branch logs the id and
        // closes the screen.
        long id=getIntent().getLongExtra("id_almacen_folio",0);
        folio= AlmacenFolio.dao().findById(id);
        if(folio!=null) {
            items=folio.movimientos();
            itemsCount=items.size();
            txtFolio.setText(String.valueOf(folio.id));
            // Quantities are summed as doubles, e.g. movements of 2 and 3.5 give cantidad 5.5,
            // which Formato.fnum then formats for display.
            for(AlmacenMovimiento it:items) {
                cantidad+=it.cantidad;
            }
            txtItems.setText(Integer.toString(itemsCount));
            txtCantidad.setText(Formato.fnum(cantidad));
            // Time and date are taken when the screen opens, not from the folio; the email body
            // uses folio.fecha_creacion instead.
            txtHora.setText(Formato.horaLarga(new Date()));
            txtDia.setText(Formato.fechaCorta(new Date()));
            Usuario u=folio.usuarioCreo();
            if(u!=null) {
                txtUsuario.setText(u.username);
            }
            getSupportActionBar().setSubtitle("Folio: "+folio.id);
            // Printing runs only after the fields are filled, because imprimir reads the username
            // back from txtUsuario.
            if(print) {
                imprimir();
            }
        } else {
            Log.e(TAG,"No se encontró el registro con el id = "+id);
            finish();
        }
    }

    private void imprimir() {
        ESMovimientoTicket t=ESMovimientoTicket.fabrica();
        // The username comes from the TextView, so it stays empty when the folio has no creating
        // user.
        t.usuario=txtUsuario.getText().toString();
        t.itemsCount=itemsCount;
        t.cant=cantidad;
        t.folio=folio;
        t.almacen=folio.almacen();
        t.setItems(items);

        App.showToast("Imprimiendo Ticket...",Toast.LENGTH_SHORT);
        // A true response shows a toast and a false one does nothing; a failure shows a dialog
        // whose positive button opens the printer configuration.
        t.execute(new Callback<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if(response) App.showToast("¡Ticket Impreso!",Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(Exception e) {
                AlertDialog d=new AlertDialog.Builder(ESMovimientoRep.this)
                            .setTitle("Error")
                            .setMessage(e.getMessage())
                            .setPositiveButton(R.string.action_config, (dialog, which) -> abrirConfiguracionImp())
                            .setNegativeButton(R.string.action_cancel,null)
                            .create();
                App.showDialog(ESMovimientoRep.this,d);
            }
        });
    }

    private void abrirMenu() {
        Intent i=new Intent(getApplicationContext(),MainMenu.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainMenu instance and finishes the
        // activities above it in the task, this one included.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void abrirNuevoFolio(){
        Intent i = new Intent(getApplicationContext(),ESExistencias.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The new folio screen gets the current folio's warehouse id, so the next folio starts in
        // the same warehouse.
        i.putExtra("id_almacen",folio.id_almacen);
        startActivity(i);
    }

    private void abrirConfiguracionImp(){
        Intent i = new Intent(getApplicationContext(),ConfImpresoraAct.class);
        i.putExtra("modoConf",false);
        // Started for a result under REQUEST_CODE_PRINT.
        startActivityForResult(i,REQUEST_CODE_PRINT);
    }


    /**
     * Builds an HTML body from the values already shown on screen plus the folio's creation date,
     * attaches the movements CSV, then lets the task's dialog drive the send.
     */
    void preguntarCorreo(){
        SendEmailAsyncTask send=new SendEmailAsyncTask(this);
        send.mail.setSubject("Movimientos - Folio: "+folio.id);

        send.mail.attachText(Util.concat(
                "Recibió un nuevo mensaje de inventarios en linea.<br><br>",

                "<b>Folio                  :</b> ", folio.id,				" <br>",
                "<b>Usuario                :</b> ", txtUsuario.getText(),	" <br>",
                "<b>Fecha de creación      :</b> ", Formato.fechaHoraLarga(folio.fecha_creacion)			," <br>",
                "<b>Items                  :</b> ", txtItems.getText(),	" <br>",
                "<b>Cantidad               :</b> ", txtCantidad.getText()				," <br>"
        ));

        send.adjuntados.add(ReportesCsv.movimientos(folio));

        send.showDialog();
    }

/*Menu*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_es_reporte, menu);
        // Enables the up arrow; the android.R.id.home case below handles it by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.action_print:
                imprimir();
                return true;

            case R.id.action_config:
                startActivity(new Intent(getApplicationContext(),ConfMenu.class));
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Keeps btnEnviarCorreo disabled while a send is running so it cannot be started twice. The button
     * is enabled again on both success and failure.
     */
    class SendEmailAsyncTask extends EmailAsyncTask
    {
        public SendEmailAsyncTask(Activity activity) {
            super(activity);
        }
        /**
         * Disables the button before delegating, so a second tap cannot start another send.
         */
        public void execute() {
            btnEnviarCorreo.setEnabled(false);
            super.execute();
        }
        @Override
        public void onResponse(Boolean response) throws Exception {
            // Calls the base handler first, then enables the button again.
            super.onResponse(response);
            btnEnviarCorreo.setEnabled(true);
        }
        @Override
        public Boolean doInBackground() throws Exception {
            // Posts a progress message before the base class does its background work.
            msg("Generando Archivos...");
            return super.doInBackground();
        }
        @Override
        public void onFailure(Exception e) {
            super.onFailure(e);
            btnEnviarCorreo.setEnabled(true);
        }
    }

}

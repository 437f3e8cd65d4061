package com.belviria.movil.movilpost.app.es;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Captura;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.lib.Sonidos;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.modelo.ProductoExistencia;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.widget.Dialogs;
import com.belviria.movil.movilpost.widget.ScanKeyListener;

import juno.util.Util;

/**
 * Captures codes and quantities of one operation ("Entrada" or "Salida") of an almacen
 * ("id_almacen", "operacion") into a folio: the one in "id_almacen_folio", else a new one saved
 * with the first movement. Ending it opens the folio's report, which prints the ticket.
 */
public class ESMovimiento extends AppCompatActivity {
    private static final String TAG = ESMovimiento.class.getSimpleName();
    final AppConfigs settings = AppConfigs.inst;
    Almacen almacen;
    String operacion;
    AlmacenFolio folio;
    ArrayAdapter<String> listAdapter;
    ScanKeyListener keyListener;
    TextView txtTotales;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_s_movimiento);
        setSupportActionBar(findViewById(R.id.toolbar));
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        txtTotales = findViewById(R.id.txtTotales);
        EditText editCodigo = findViewById(R.id.editCodigo);
        editCodigo.setShowSoftInputOnFocus(settings.es_con_teclado);
        keyListener = ScanKeyListener.of(editCodigo, this::leerCodigo);
        findViewById(R.id.btnTerminar).setOnClickListener(v -> terminar());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent i = getIntent();
        long id_almacen = i.getLongExtra("id_almacen", 0L);
        almacen = Almacen.dao().findById(id_almacen);
        operacion = i.getStringExtra("operacion");
        folio = AlmacenFolio.dao().findById(i.getLongExtra("id_almacen_folio", 0L));
        if (almacen == null || operacion == null) {
            Log.e(TAG, "No se encontró el registro con el id = " + id_almacen);
            finish();
            return;
        }
        getSupportActionBar().setTitle(operacion);
        getSupportActionBar().setSubtitle(almacen.nombre);
        refrescarLista();
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyListener.limpiarEditText();
    }

    void refrescarLista() {
        listAdapter.clear();
        double cantidad = 0;
        if (folio != null) {
            for (AlmacenMovimiento m : folio.movimientos()) {
                listAdapter.add(m.codigo + "   " + Formato.fnum(m.cantidad) + (Util.isEmpty(m.nombre) ? "" : "\n" + m.nombre));
                cantidad += m.cantidad;
            }
        }
        txtTotales.setText(getString(R.string.es_totales, folio == null ? "-" : String.valueOf(folio.id),
                listAdapter.getCount(), Formato.fnum(cantidad)));
    }

    void leerCodigo(String leido) {
        String codigo = Captura.codigo(leido);
        keyListener.limpiarEditText();
        if (codigo != null) {
            Captura.cantidad(this, codigo, settings.es_con_cod_cant, this::registrar);
        }
    }

    void registrar(String codigo, double cantidad) {
        // With es_valid_existencia an exit may not take more than the almacen holds.
        if (AlmacenFolio.SALIDA.equals(operacion) && settings.es_valid_existencia) {
            double existencia = ProductoExistencia.existencia(almacen.id, codigo);
            if (existencia < cantidad) {
                Sonidos.getSonidos().warning();
                Dialogs.showMessage(this, codigo, getString(R.string.es_sin_existencia, Formato.fnum(existencia)));
                return;
            }
        }
        if (folio == null) {
            folio = AlmacenFolio.crear(almacen.id, operacion);
        }
        folio.agregar(codigo, cantidad);
        refrescarLista();
        Sonidos.getSonidos().ok();
    }

    private void terminar() {
        if (folio != null) {
            Intent i = new Intent(this, ESMovimientoRep.class);
            i.putExtra("id_almacen_folio", folio.id);
            i.putExtra("print", true);
            startActivity(i);
        }
        finish();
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
}

/*
 * Records per-unit concepts for one inventory item, found from the "id_grupo" and "codigo" extras.
 * Each accepted description, from a scan or the floating button, adds one to the item's count and
 * marks it as concept-controlled. It also inserts an InventarioConcepto holding the typed
 * description and the configured concept label, refreshes the list and returns the new count
 * through the result intent. Every onResume first checks the item: if it has units but no concept
 * control, the user must zero it or leave. An observer on the list adapter keeps the header
 * showing the item's code, description, location and count.
 */
package com.belviria.movil.movilpost.app.invent;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.InventConcepAdapter;
import com.belviria.movil.movilpost.adapter.InventItemAdapter;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.lib.Sonidos;
import com.belviria.movil.movilpost.modelo.InventarioConcepto;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.widget.ScanKeyListener;

import juno.util.Util;

public class InventConceptos extends AppCompatActivity {

    private static final String TAG = InventConceptos.class.getSimpleName();
    ViewGroup constraintLayout;
    EditText editDescripcion;
    SwitchCompat switchCompat;
    ListView listView;
    View header;
    InventarioGrupo grupo;
    InventarioItem.View item;
    AppConfigs settings = AppConfigs.inst;
    ScanKeyListener keyListener;
    public static final String EXTRA_CODIGO = "codigo";
    public static final String EXTRA_CANT = "cant";
    InventItemAdapter.Holder holder;
    InventConcepAdapter listAdapter;
    /**
     * A completed scan takes the same save path as the floating button.
     */
    ScanKeyListener.OnRead readListener=new ScanKeyListener.OnRead() {
        @SuppressWarnings("Convert2Lambda")
        @Override
        public void onRead(String code) {
            guardarDescripcion();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invent_list_concep);
        View toolbar=findViewById(R.id.toolbar_view);

        holder= new InventItemAdapter.Holder(toolbar);

        toolbar.setOnClickListener(v-> finish());

        listAdapter=new InventConcepAdapter(this);
        // Registered before the list has data, so the header is redrawn on every change the
        // adapter reports.
        listAdapter.registerDataSetObserver(observadorCantidades);

        listView=findViewById(R.id.listView);
        header =getLayoutInflater().inflate(R.layout.header_ctrl_concept,listView,false);
        header.findViewById(R.id.btnSalir).setOnClickListener(view -> finish());
        switchCompat=header.findViewById(R.id.switchCompat);
        switchCompat.setOnCheckedChangeListener(new OnCheckedChangeListener());


        listView.addHeaderView(header);
        listView.setAdapter(listAdapter);

        constraintLayout= findViewById(R.id.constraintLayout);
        editDescripcion= findViewById(R.id.editDescripcion);
        keyListener =ScanKeyListener.of(editDescripcion,readListener);
        FloatingActionButton fab= findViewById(R.id.fab);
        fab.setOnClickListener(this::guardarDescripcion);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The hint holds the configured concept label; isInputValid rejects saves when it is
        // blank, and guardarDescripcion stores it as concepto.
        editDescripcion.setHint(settings.concepto);
        switchCompat.setChecked(settings.concepto_auto_cerrar);
        long id_grupo=getIntent().getLongExtra("id_grupo",0L);
        String code=getIntent().getStringExtra(EXTRA_CODIGO);
        grupo=InventarioGrupo.obtenerPorId(id_grupo);
        if(grupo!=null) {
            item =grupo.itemViewPorCodigo(code);
            listAdapter.setInventarioItem(item);
            refrescarLista();
        } else {
            Log.e(TAG,"No se encontró el registro con el id = "+id_grupo);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        elItemEsValido();
        limpiarDescripcion();
    }

    private boolean elItemEsValido() {
        // Example: an item with cantidad 5 and no concept control opens a dialog that cannot be
        // cancelled. Cancel closes the screen, while apply sets ctrl_serie, zeroes the count,
        // updates the record and sets RESULT_OK without a count extra.
        if(!item.ctrl_serie && item.cantidad >0) {
            new AlertDialog.Builder(this).setCancelable(false)
                    .setTitle("Advertencia")
                    .setMessage("El código "+ item.codigo +"\n" +
                            "tiene "+ Formato.fnum(item.cantidad)+" artículo(s) escaneado(s).\n\n" +
                            "Para activar el control de conceptos es necesario eliminar el número de artículos escaneados.\n\n" +
                            "¿Deseas continuar?")
                    .setNegativeButton(R.string.action_cancel, (dialog, which) -> finish())
                    .setPositiveButton(R.string.action_aplicar, (dialog, which) -> {
                        item.ctrl_serie =true;
                        item.cantidad=0;
                        item.update();
                        listAdapter.notifyDataSetChanged();
                        setResult(RESULT_OK);
                    }).create().show();
            return false;
        }
        return true;
    }

    private void notificarActivity() {
        Intent i=getIntent();
        // Reuses the launching intent as result data, so the caller gets its own extras back plus
        // the new cant.
        i.putExtra(EXTRA_CANT, item.cantidad);
        setResult(RESULT_OK,i);
    }

    /**
     * Checks run in order, and the first failure sets an error and selects the text so the next
     * scan replaces it. Input equal to the item's code is rejected, so rescanning the item's
     * barcode is not taken as a description.
     */
    public boolean isInputValid() {
        String s= Util.trim(editDescripcion.getText());
        if(Util.isBlank(s)){
            editDescripcion.setError("Se requiere el campo");
            editDescripcion.selectAll();
            return false;
        }
        if(item.codigo.equals(s)){
            editDescripcion.setError("El concepto no puede ser igual que el código ");
            editDescripcion.selectAll();
            return false;
        }
        if(listAdapter.existeDesc(s)){
            editDescripcion.setError("Ya existe esta descripción");
            editDescripcion.selectAll();
            return false;
        }
        if(Util.isBlank(editDescripcion.getHint())){
            editDescripcion.setError("Se requiere el concepto");
            editDescripcion.selectAll();
            return false;
        }
        return true;
    }

    private void guardarDescripcion() {
        if (!isInputValid()) {
            Sonidos.getSonidos().warning();
            Log.w(TAG,"Hay un problema en el formulario");
            return;
        }
        // Each saved concept counts as one unit, e.g. three accepted descriptions raise cantidad
        // from 0 to 3.
        item.ctrl_serie =true;
        item.cantidad++;
        item.guardar();

        // The concept is built from the item after the item has been saved with its new count.
        InventarioConcepto concepto=new InventarioConcepto(item);
        concepto.descripcion=Util.trim(editDescripcion.getText());
        concepto.concepto=Util.trim(editDescripcion.getHint());
        concepto.insert();

        refrescarLista();
        limpiarDescripcion();
        // The result is refreshed after every save, so the caller sees the latest count however
        // this screen is closed.
        notificarActivity();

        // The auto-close switch ends the screen after a single successful entry.
        if(switchCompat.isChecked()) {
            finish();
        }
    }

    protected void limpiarDescripcion() {
        keyListener.limpiarEditText();
    }

    @SuppressWarnings("Convert2Lambda")
    final DataSetObserver observadorCantidades=new DataSetObserver() {
        @Override
        public void onChanged() {
            holder.getCodigo().setText(item.codigo);
            holder.getCat_desc().setText(item.cat_desc);
            holder.getCat_ubica().setText(item.cat_ubica);
            // setText writes the label and append adds the formatted count, giving the label, a
            // space and the number.
            holder.getCantidad().setText(R.string.cant_tag);
            holder.getCantidad().append(" "+Formato.fnum(item.cantidad));
            holder.validar(item);
        }
    };

    /**
     * Overload with a View parameter so the floating button can use a method reference.
     */
    public void guardarDescripcion(View view) {
        guardarDescripcion();
    }

    class OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Persisted at once so the next opening restores it in onPostCreate.
            settings.concepto_auto_cerrar=isChecked;
            settings.guardar();
        }
    }

    private void refrescarLista(){
        // Reloads the item's concepts from its model into the adapter.
        listAdapter.setItems(item.conceptos());
    }

}

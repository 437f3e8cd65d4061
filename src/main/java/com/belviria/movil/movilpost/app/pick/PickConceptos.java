/*
 * Records free-text concepts against one picking item. The item is looked up from the id_picking
 * and codigo extras, and its saved concepts fill the list. Each scanner read or FAB tap runs
 * preGuardarDescripcion, which validates the field and warns when the scanned count already
 * reaches the requested quantity. guardarDescripcion then marks the item, adds one to its partial
 * count, inserts a PickingConcepto and refreshes the list. After a save, the result either goes
 * back to the caller (auto-close switch on) or to a live PickItems screen held in a static field.
 */
package com.belviria.movil.movilpost.app.pick;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.PickConcepAdapter;
import com.belviria.movil.movilpost.adapter.PickItemAdapter;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.lib.Sonidos;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingConcepto;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.widget.ScanKeyListener;

import juno.util.Util;

public class PickConceptos extends AppCompatActivity {

    public static final String EXTRA_CODIGO = "codigo";
    private static final String TAG = PickConceptos.class.getSimpleName();
    AppConfigs settings = AppConfigs.inst;
    /**
     * Static, so it is shared through the class, and onDestroy clears it. When it is non-null
     * after a save, notificarActivity refreshes that screen instead of returning a result.
     */
    static PickItems pickItems;

    EditText editDescripcion;
    SwitchCompat switchCompat;

    ScanKeyListener keyListener;
    View header;

    Picking picking;
    PickingItem.View item;
    ListView listView;
    PickItemAdapter.Holder holder;
    PickConcepAdapter listAdapter;
    ViewGroup constraintLayout;

    /**
     * Scanner reads take the same validated path as the FAB, so a scanned value becomes the
     * description.
     */
    ScanKeyListener.OnRead readListener = new ScanKeyListener.OnRead() {
        @Override
        public void onRead(String text) {
            preGuardarDescripcion();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_list_concep);
        View toolbar = findViewById(R.id.toolbar_view);
        holder = new PickItemAdapter.Holder(toolbar);

        toolbar.setOnClickListener(view -> finish());

        listAdapter = new PickConcepAdapter(this);
        // The header fields are repainted from item whenever the adapter reports a change. Each
        // refrescarLista therefore also refreshes the counters.
        listAdapter.registerDataSetObserver(observadorCantidades);

        listView = findViewById(R.id.listView);
        header = getLayoutInflater().inflate(R.layout.header_ctrl_concept, listView, false);
        header.findViewById(R.id.btnSalir).setOnClickListener(view -> finish());
        switchCompat = header.findViewById(R.id.switchCompat);
        switchCompat.setOnCheckedChangeListener(new OnCheckedChangeListener());
        listView.addHeaderView(header);
        listView.setAdapter(listAdapter);
        constraintLayout = findViewById(R.id.constraintLayout);
        editDescripcion = findViewById(R.id.editDescripcion);
        keyListener = ScanKeyListener.of(editDescripcion, readListener);
        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(view -> guardarDescripcion(view));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The hint carries the configured concept name. guardarDescripcion stores it as the
        // concepto of each record, and isInputValid refuses to save while it is blank.
        editDescripcion.setHint(settings.concepto);
        switchCompat.setChecked(settings.concepto_auto_cerrar);
        Intent i = getIntent();
        long id_picking = i.getLongExtra("id_picking", 0L);
        String codigo = i.getStringExtra(EXTRA_CODIGO);
        // A missing extra gives id 0. If no record is found, the screen closes before item is
        // read.
        picking = Picking.dao().findById(id_picking);
        if (picking == null) {
            Log.e(TAG, "No se encontró el registro con el id = " + id_picking);
            finish();
            return;
        }

        item = picking.itemViewPorCodigo(codigo);
        listAdapter.setPickingItem(item);
        refrescarLista();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after onPostCreate, so item is set. The returned flag is not used; the dialog
        // itself ends the screen.
        elItemEsValido();
        limpiarDescripcion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pickItems = null;
    }


    /**
     * Blocks concepts for an item that already has scans but is not under concept control. The
     * dialog cannot be cancelled and its only button closes the screen. Once guardarDescripcion
     * sets ctrl_serie, later resumes pass this check.
     */
    private boolean elItemEsValido() {
        if (!item.ctrl_serie && item.escaneados() > 0) {
            AlertDialog.Builder b = new AlertDialog.Builder(this).setCancelable(false).setTitle("Advertencia").setMessage("El código " + item.codigo + "\ntiene " + Formato.fnum(item.escaneados()) + " artículo(s) escaneado(s).\n\n");
            b.setNegativeButton(R.string.action_cancel, (dialog, which) -> finish()).create().show();
            return false;
        }

        return true;
    }

    /**
     * Picks one of three outcomes after a save. With auto-close on, the original intent goes back
     * with the item code and the screen closes. Otherwise a live PickItems screen is refreshed and
     * may sound. Otherwise only RESULT_OK is set and the screen stays open for more entries.
     */
    private void notificarActivity() {
        if (switchCompat.isChecked()) {
            Intent intent = getIntent();
            intent.putExtra(PickConceptos.EXTRA_CODIGO, item.codigo);
            setResult(RESULT_OK, intent);
            finish();
        } else if (pickItems != null) {
            pickItems.refrescarLista();
            pickItems.sonarAlCompletar(item.codigo);
        } else {
            setResult(RESULT_OK);
        }
    }

    /**
     * Checks in order and stops at the first failure: blank text, text equal to the item code, a
     * description already in the list, and a blank hint. Each failure flags the field and selects
     * its text, so the next scan replaces it.
     */
    public boolean isInputValid() {
        String desc = Util.trim(editDescripcion.getText());

        if (Util.isBlank(desc)) {
            editDescripcion.setError("Se requiere el campo");
            editDescripcion.selectAll();
            return false;
        }

        if (item.codigo.equals(desc)) {
            editDescripcion.setError("El concepto no puede ser igual que el código ");
            editDescripcion.selectAll();
            return false;
        }

        if (listAdapter.existeDesc(desc)) {
            editDescripcion.setError("Ya existe esta descripción");
            editDescripcion.selectAll();
            return false;
        }

        if (Util.isBlank(editDescripcion.getHint())) {
            editDescripcion.setError("Se requiere el concepto");
            editDescripcion.selectAll();
            return false;
        }

        return true;
    }

    private void preGuardarDescripcion() {
        if (!isInputValid()) {
            Sonidos.getSonidos().warning();
            Log.w(TAG, "Hay un problema en el formulario");
            return;
        }

        // Both sides get the same +1, so this holds when the requested quantity pl is not above
        // the scanned count. For example, pl 5 with 5 scanned gives 6 <= 6 and warns, while 4
        // scanned gives 6 <= 5 and saves directly.
        if ((float) item.pl + 1.0f <= (float) item.escaneados() + 1.0f) {
            Sonidos.getSonidos().warning();
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.mipmap.ic_caja_azul)
                    .setTitle(item.codigo)
                    .setMessage("Se excedió la cantidad solicitada.")
                    .setNegativeButton("Descartar", (dialog, which) -> limpiarDescripcion());
            // With pick_bloquear_limit on, only Descartar is offered, so the limit cannot be
            // passed. Otherwise Guardar saves anyway; validation has already passed by this point.
            if (!settings.pick_bloquear_limit) {
                b.setPositiveButton("Guardar", (dialog, which) -> guardarDescripcion());
            }
            App.showDialog(this, b.create());
            return;
        }

        guardarDescripcion();
    }

    /**
     * Saves without validating; it is called by preGuardarDescripcion and by its over-limit
     * dialog. The description is read from the field text and the concept from the hint, so the
     * field is cleared only after the insert.
     */
    void guardarDescripcion() {
        // Setting ctrl_serie makes elItemEsValido accept this item on later visits.
        item.ctrl_serie = true;
        item.parcial += 1;
        item.guardar();

        PickingConcepto concepto = new PickingConcepto(item);
        concepto.descripcion = Util.trim(editDescripcion.getText());
        concepto.concepto = Util.trim(editDescripcion.getHint());
        concepto.insert();
        // refrescarLista fires the data-set observer, so the header counters show the new count
        // before the caller is notified.
        refrescarLista();
        limpiarDescripcion();
        notificarActivity();
    }

    protected void limpiarDescripcion() {
        keyListener.limpiarEditText();
    }

    public void guardarDescripcion(View v) {
        preGuardarDescripcion();
    }

    private void refrescarLista() {
        listAdapter.setItems(item.conceptos());
    }

    /**
     * Repaints the toolbar from item on every adapter change. It reads item, so item must be set
     * before the first setItems, which onPostCreate does.
     */
    final DataSetObserver observadorCantidades = new DataSetObserver() {
        @Override
        public void onChanged() {
            holder.getIcon().setImageResource(PickItemAdapter.getImageResource(item));
            holder.getCodigo().setText(item.codigo);
            holder.getCat_desc().setText(item.cat_desc);
            holder.getCat_ubica().setText(item.cat_ubica);
            holder.getPl().setText(R.string.pl_tag);
            holder.getPl().append(" " + Formato.fnum(item.pl));
            holder.getEs().setText(R.string.es_tag);
            holder.getEs().append(" " + Formato.fnum(item.escaneados()));
            holder.validar();
        }
    };

    class OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            // Persisted at once, so the next opening starts with the same auto-close state.
            settings.concepto_auto_cerrar = isChecked;
            settings.guardar();
        }
    }
}

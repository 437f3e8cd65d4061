/*
 * Lists pickings filtered by the search text, and opens the screens that create, edit and work on
 * them. A tap opens PickItems for that picking. The FAB and an EXTRA_NUEVO intent open PickFolio
 * with id 0, and a long press offers edit, copy, delete or details. Delete and detailed-report
 * actions depend on KeyGen's key being active; without it, their demo entries open CodigoReg
 * instead. The list reloads on each resume and on every query change, and the menu is rebuilt on
 * resume so its visibility follows the list and key state.
 */
package com.belviria.movil.movilpost.app.pick;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.PickFolioAdapter;
import com.belviria.movil.movilpost.app.CodigoReg;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.reporte.ReportesCsv;

import java.util.LinkedHashMap;
import java.util.Map;

import juno.util.Util;

public class PickFolios extends AppCompatActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    public static final String EXTRA_NUEVO = "NUEVO";
    PickFolioAdapter listAdapter;
    SearchView searchView;
    /**
     * Trimmed search text. It stays null until the user types, and every refresh passes it to
     * listSemaforos.
     */
    String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_folios);
        setSupportActionBar(findViewById(R.id.toolbar));
        listAdapter = new PickFolioAdapter(getApplicationContext());
        ListView listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> abrirFormFolio(0L));
    }

    /**
     * Runs when the activity is brought back with a new intent. A true EXTRA_NUEVO opens the
     * new-folio form, and the flag is reset on that intent object.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(EXTRA_NUEVO, false)) {
            intent.putExtra(EXTRA_NUEVO, false);
            abrirFormFolio(0L);
        }
    }

    @Override
    protected void onResume() {
        // Reloads on every return, so changes made in PickFolio or PickItems show up.
        // invalidateOptionsMenu re-runs onPrepareOptionsMenu against the fresh list.
        super.onResume();
        refrescarLista();
        invalidateOptionsMenu();
    }

    /**
     * PickFolio edits the record found for this id and starts a new one when none is found. The
     * FAB passes 0.
     */
    private void abrirFormFolio(long id) {
        Intent i = new Intent(getApplicationContext(), PickFolio.class);
        i.putExtra("id_picking", id);
        startActivity(i);
    }

    void refrescarLista() {
        listAdapter.setItems(Picking.View.listSemaforos(query));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Picking picking = (Picking) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, PickItems.class);
        intent.putExtra("id_picking", picking.id);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Picking picking = (Picking) parent.getItemAtPosition(position);

        // Insertion order is kept so row positions match the keys. Only one of keys 2 and 3 is
        // added, so the chosen row is mapped back through opt. With the key active the keys are
        // 0,1,2,4 and row 3 means details; without it they are 0,1,3,4 and row 2 opens CodigoReg.
        Map<Integer, Object> options = new LinkedHashMap<>();
        options.put(0, getString(R.string.pick_folio_options_editar));
        options.put(1, getString(R.string.pick_folio_options_copiar));
        if (KeyGen.get().llave_activa()) {
            options.put(2, getString(R.string.pick_folio_options_eliminar));
        } else {
            // Html.fromHtml returns styled text, which is why the map holds Object and the values
            // are copied to a CharSequence array.
            options.put(3, Html.fromHtml(getString(R.string.pick_folio_options_eliminar_pro)));
        }
        options.put(4, getString(R.string.pick_folio_options_detalles));

        Integer[] opt = options.keySet().toArray(new Integer[0]);
        CharSequence[] items = options.values().toArray(new CharSequence[0]);

        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_picking)
                .setTitle(picking.folio)
                .setItems(items, (dialog, which) -> {
                    switch (opt[which]) {
                        case 0:
                            abrirFormFolio(picking.id);
                            break;
                        case 1:
                            App.copiarEnPortapapeles(picking.folio);
                            break;
                        case 2:
                            eliminar(picking);
                            break;
                        case 3:
                            CodigoReg.show(PickFolios.this);
                            break;
                        case 4:
                            verDetalles(picking);
                            break;
                    }
                }).create().show();
        return true;
    }

    /**
     * Asks for confirmation first; the list reloads only after the delete.
     */
    private void eliminar(Picking picking) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete)
                .setIcon(R.drawable.ic_action_delete_dark)
                .setMessage(getString(R.string.desea_eliminar_el_folio, picking.folio))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Picking.dao().delete(picking);
                    refrescarLista();
                })
                .setNegativeButton(android.R.string.cancel, null).create().show();
    }


    /**
     * Shows the client and both timestamps as a read-only list. It is not cancelable, so it closes
     * through the close button.
     */
    private void verDetalles(Picking picking) {
        String[] detalles = {
                "Descripción : " + picking.cliente,
                "Fecha de creación : " + Formato.fechaHoraLarga(picking.fecha_creacion),
                "Fecha de actualización : " + Formato.fechaHoraLarga(picking.fecha_actualizacion)
        };

        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_catalogo)
                .setTitle(picking.folio)
                .setCancelable(false)
                .setItems(detalles, null)
                .setNegativeButton(R.string.action_cerrar, (dialog, which) -> dialog.dismiss())
                .create().show();
    }


    /**
     * Back first collapses an open search; only when the search is closed does it leave the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);

        } else {
            finish();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on each change. Returning false leaves submit to the
        // SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke re-queries the list with the trimmed text.
        this.query = Util.trim(newText);
        refrescarLista();
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_pick_folios, menu);
        // Kept in a field so back and up can collapse it.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.pick_buscar_folio_cliente));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final AppConfigs settings = AppConfigs.inst;
        final boolean llaveActiva = KeyGen.get().llave_activa();

        // Delete-all shows only with a non-empty list and an active key, and it is disabled unless
        // pick_permiso_eliminar_todo allows it. The demo variants show exactly when the key is
        // inactive.
        menu.findItem(R.id.action_delete_all)
            .setVisible(listAdapter.isNotEmpty() && llaveActiva)
            .setEnabled(settings.pick_permiso_eliminar_todo);
        menu.findItem(R.id.action_delete_all_demo).setVisible(!llaveActiva);

        menu.findItem(R.id.action_report_detallado).setVisible(llaveActiva);
        menu.findItem(R.id.action_report_detallado_demo).setVisible(!llaveActiva);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Same as back: collapse the search if it is open, otherwise onBackPressed
                // finishes.
                if (searchView != null && !searchView.isIconified()) {
                    searchView.setIconified(true);

                } else {
                    onBackPressed();
                }
                return true;

            case R.id.action_delete_all:
                eliminarTodo();
                return true;

            case R.id.action_delete_all_demo:
                CodigoReg.show(this);
                return true;

            // The grouped and partial-movement reports are not tied to the key. Each report comes
            // from a ReportesCsv factory and is handed this activity through enviarCorreo.
            case R.id.action_report_agrupado:
                ReportesCsv.pickAgrupado().enviarCorreo(this);
                return true;

            case R.id.action_report_detallado:
                ReportesCsv.pickDetallado().enviarCorreo(this);
                return true;

            case R.id.action_report_parciales:
                ReportesCsv.pickMovimientosP().enviarCorreo(this);
                return true;

            case R.id.action_report_detallado_demo:
                CodigoReg.show(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation. On OK, deleteAll runs and the list reloads.
     */
    private void eliminarTodo() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete_all)
                .setIcon(R.drawable.ic_action_delete_dark)
                .setMessage(R.string.desea_eliminar_todos_los_folios)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Picking.dao().deleteAll();
                    refrescarLista();
                })
                .setNegativeButton(android.R.string.cancel, null).create().show();
    }
}

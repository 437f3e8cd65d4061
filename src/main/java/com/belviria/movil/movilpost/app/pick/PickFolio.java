/*
 * Creates or edits the folio and client of a picking. onPostCreate loads the record named by the
 * id_picking extra and fills both fields; when none is found, it starts a new Picking and marks
 * the toolbar as new. The FAB validates, saves the trimmed values and replaces this screen with
 * PickItems for the saved record.
 */
package com.belviria.movil.movilpost.app.pick;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.modelo.Picking;

import juno.util.Util;

public class PickFolio extends AppCompatActivity {
    EditText editFolio, editCliente;
    Picking picking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_folio);
        setSupportActionBar(findViewById(R.id.toolbar));
        editFolio = findViewById(R.id.editFolio);
        editCliente = findViewById(R.id.editCliente);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> continuar());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent i = getIntent();
        // A missing extra gives 0. The findById result decides whether this is an edit or a new
        // record.
        long id_picking = i.getLongExtra("id_picking", 0L);
        picking = Picking.dao().findById(id_picking);

        if (picking != null) {
            editFolio.setText(picking.folio);
            editCliente.setText(picking.cliente);
            getSupportActionBar().setSubtitle(R.string.action_editar);
        } else {
            picking = new Picking();
            getSupportActionBar().setSubtitle(R.string.action_nuevo);
        }
    }

    /**
     * Writes the trimmed field values into the current record and saves it. abrirListaPicking then
     * reads picking.id, so this must run first.
     */
    private void guardar() {
        picking.folio = editFolio.getText().toString().trim();
        picking.cliente = editCliente.getText().toString().trim();
        Picking.dao().save(picking);
    }

    /**
     * Stops at the first bad field, showing its error and focusing it. The checks are: empty
     * folio, a folio that Picking.existe reports for this record's id and the trimmed text, and an
     * empty client.
     */
    private boolean isInputValid() {
        if (Util.isBlank(editFolio.getText())) {
            editFolio.setError(getString(R.string.input_required_Field));
            editFolio.requestFocus();
            return false;
        }

        if (Picking.existe(picking.id, Util.trim(editFolio.getText().toString()))) {
            editFolio.setError(getString(R.string.input_el_folio_ya_exite));
            editFolio.requestFocus();
            return false;
        }

        if (Util.isBlank(editCliente.getText())) {
            editCliente.setError(getString(R.string.input_required_Field));
            editCliente.requestFocus();
            return false;
        }

        return true;

    }

    private void continuar() {
        if (isInputValid()) {
            guardar();
            abrirListaPicking();
        }
    }

    /**
     * finish removes the form from the back stack, so going back from PickItems skips it.
     */
    private void abrirListaPicking() {
        Intent i = new Intent(this, PickItems.class);
        i.putExtra("id_picking", picking.id);
        startActivity(i);
        finish();
    }

    private void delete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete)
                .setIcon(R.drawable.ic_action_delete_dark)
                .setMessage(getString(R.string.desea_eliminar_el_folio, picking.folio))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    invalidateOptionsMenu();
                    Picking.dao().delete(picking);
                    picking = null;
                    editFolio.setText("");
                    editCliente.setText("");
                })
                .setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running MainMenu and closes the activities above it,
     * instead of stacking a new copy.
     */
    private void abrirMenu() {
        Intent i = new Intent(getApplicationContext(), MainMenu.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_pick_folio, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_delete).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just closes the form without saving.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_salir:
                abrirMenu();
                return true;
            case R.id.action_delete:
                delete();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Creates or edits an inventory header: its folio, description and group-control flag. The
 * "id_inventario" extra selects an existing Inventario; if none is found, a new one is started.
 * For an existing inventory the group-control box is locked to its saved value. For a new one it
 * defaults to the AppConfigs setting only when KeyGen reports an active key; otherwise it is
 * disabled and a notice is shown. The floating button validates, saves and then opens InventGrupos
 * for the saved inventory, closing this form.
 */
package com.belviria.movil.movilpost.app.invent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.modelo.Inventario;

import juno.util.Util;

public class InventFolio extends AppCompatActivity {

    Inventario inventario;
    EditText editFolio;
    EditText editDescripcion;
    CheckBox cbCtrlGrupos;
    TextView txtProCtrlGrupos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invent_folio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        editFolio= findViewById(R.id.editFolio);
        editDescripcion= findViewById(R.id.editDescripcion);
        cbCtrlGrupos= findViewById(R.id.cbCtrlGrupos);
        txtProCtrlGrupos= findViewById(R.id.txtProCtrlGrupos);

        FloatingActionButton fab= findViewById(R.id.fab);
        fab.setOnClickListener(view -> continuar());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        long id=getIntent().getLongExtra("id_inventario",0);
        inventario= Inventario.dao.find(id);
        if(inventario!=null) {
            editFolio.setText(inventario.folio);
            editDescripcion.setText(inventario.descripcion);

            cbCtrlGrupos.setChecked(inventario.ctrl_grupo);
            // Once an inventory exists, its group-control flag cannot be changed from this screen.
            cbCtrlGrupos.setEnabled(false);

            getSupportActionBar().setSubtitle(R.string.action_editar);
        } else {
            inventario=new Inventario();
            getSupportActionBar().setSubtitle(R.string.action_nuevo);
            // Without an active key, the group-control option is shown as unavailable and the box
            // stays unchecked.
            if(KeyGen.get().llave_activa()) {
                AppConfigs c=AppConfigs.inst;
                cbCtrlGrupos.setChecked(c.inv_ctrl_grupos);
            } else {
                txtProCtrlGrupos.setVisibility(View.VISIBLE);
                cbCtrlGrupos.setEnabled(false);
            }
        }
    }

    private void guardar() {
        // Folio and description are stored trimmed, matching the trimmed folio used in the
        // duplicate check.
        inventario.folio=editFolio.getText().toString().trim();
        inventario.descripcion=editDescripcion.getText().toString().trim();
        inventario.ctrl_grupo=cbCtrlGrupos.isChecked();
        inventario.save();
    }


    private boolean isInputValid() {
        if(Util.isBlank(editFolio.getText())){
            editFolio.setError(getString(R.string.input_required_Field));
            editFolio.requestFocus();
            return false;
        }
        // The duplicate check receives the current inventory's id together with the trimmed folio.
        if(Inventario.existe(inventario.id,Util.trim(editFolio.getText().toString()))){
            editFolio.setError(getString(R.string.input_el_folio_ya_exite));
            editFolio.requestFocus();
            return false;
        }
        if(Util.isBlank(editDescripcion.getText())){
            editDescripcion.setError(getString(R.string.input_required_Field));
            editDescripcion.requestFocus();
            return false;
        }

        return true;
    }

    private void continuar(){
        if(isInputValid()) {
            guardar();
            abrirListaInventario();
        }
    }

    private void abrirListaInventario() {
        Intent i = new Intent(this,InventGrupos.class);
        // The id is read after guardar has saved the record.
        i.putExtra("id_inventario",inventario.id);
        startActivity(i);
        // Finishing here means going back from the group list skips this form.
        finish();
    }


    /**
     * No menu is inflated; this only turns on the up arrow handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home: // botón de retroceder
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



}

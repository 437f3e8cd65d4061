package com.belviria.movil.movilpost.app.invent;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.InventFolioAdapter;
import com.belviria.movil.movilpost.modelo.Inventario;

/**
 * List of inventories. A tap opens the groups, a long press offers editing the folio, and the
 * button creates a new inventory.
 */
public class InventFolios extends AppCompatActivity {

    InventFolioAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invent_folios);
        setSupportActionBar(findViewById(R.id.toolbar));
        listAdapter = new InventFolioAdapter(this);
        ListView listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, InventGrupos.class).putExtra("id_inventario", listAdapter.getItem(position).id)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            Inventario inventario = listAdapter.getItem(position);
            new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_inventario)
                    .setTitle(inventario.folio)
                    .setItems(new CharSequence[]{getString(R.string.action_editar)}, (dialog, which) -> abrirFormFolio(inventario.id))
                    .create().show();
            return true;
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        // Id 0 makes InventFolio start a new inventory.
        fab.setOnClickListener(view -> abrirFormFolio(0L));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so that new and edited folios show.
        listAdapter.setItems(Inventario.dao.findAll());
    }

    private void abrirFormFolio(long id) {
        startActivity(new Intent(this, InventFolio.class).putExtra("id_inventario", id));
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

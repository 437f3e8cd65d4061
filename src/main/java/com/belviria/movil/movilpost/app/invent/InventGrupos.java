package com.belviria.movil.movilpost.app.invent;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.InventGrupoAdapter;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Grupo;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.print.InventarioTicket;
import com.belviria.movil.movilpost.utils.Formato;

import java.util.List;

/**
 * The groups of one inventory ("id_inventario") with their totals: one per Grupo with group
 * control, else a single group. A group opens its items.
 */
public class InventGrupos extends AppCompatActivity {
    private static final String TAG = InventGrupos.class.getSimpleName();
    Inventario inventario;
    InventGrupoAdapter listAdapter;
    TextView txtTotales;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invent_grupos);
        setSupportActionBar(findViewById(R.id.toolbar));
        txtTotales = findViewById(R.id.txtTotales);
        listAdapter = new InventGrupoAdapter(this);
        ListView listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            InventarioGrupo g = (InventarioGrupo) parent.getItemAtPosition(position);
            startActivity(new Intent(this, InventItems.class).putExtra("id_grupo", g.id));
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        long id = getIntent().getLongExtra("id_inventario", 0L);
        inventario = Inventario.dao.find(id);
        if (inventario == null) {
            Log.e(TAG, "No se encontró el registro con el id = " + id);
            finish();
            return;
        }
        getSupportActionBar().setTitle(inventario.folio);
        getSupportActionBar().setSubtitle(inventario.descripcion);
        // Groups are created once by name, so groups synced later are added on the next visit.
        if (inventario.ctrl_grupo) {
            for (Grupo g : Grupo.dao().findAll()) inventario.grupo(g.grupo);
        } else {
            inventario.grupo(getString(R.string.invent_grupo_general));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (inventario == null) return;
        listAdapter.setItems(inventario.grupos());
        txtTotales.setText(getString(R.string.invent_totales, listAdapter.totalItems(), Formato.fnum(listAdapter.totalCantidad())));
    }

    private void imprimir() {
        List<InventarioItem.View> items = inventario.items();
        InventarioTicket t = InventarioTicket.fabrica();
        t.inventario = inventario;
        t.usuario = Usuario.session().username;
        t.setItems(items);
        t.itemsCount = items.size();
        t.cant = listAdapter.totalCantidad();
        t.execute(ConfImpresoraAct.avisos(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_invent_grupos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_print:
                imprimir();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

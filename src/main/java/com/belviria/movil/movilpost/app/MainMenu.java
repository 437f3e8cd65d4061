/*
 * Main menu grid: onResume builds the visible modules from the menu_* settings and hands them to
 * MenuAdapter. A tap opens the module's screen, except the stock module, which first asks for an
 * almacen in a dialog and passes its id as the extra id_almacen.
 */
package com.belviria.movil.movilpost.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.MenuAdapter;
import com.belviria.movil.movilpost.adapter.MenuAdapter.GridItem;
import com.belviria.movil.movilpost.app.conf.ConfMenu;
import com.belviria.movil.movilpost.app.es.ESExistencias;
import com.belviria.movil.movilpost.app.invent.InventFolios;
import com.belviria.movil.movilpost.app.pick.PickFolios;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.Usuario;

import java.util.ArrayList;
import java.util.List;

import juno.util.Util;

/**
 * The modules as a grid, each shown by its menu_* setting.
 */
public class MainMenu extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Refilled on each resume, so the grid always matches the current settings.
     */
    MenuAdapter menuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        setSupportActionBar(findViewById(R.id.toolbar));
        menuAdapter = new MenuAdapter(this);
        GridView gridView = findViewById(R.id.gridView);
        gridView.setAdapter(menuAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume: a sync may have imported other settings.
        getSupportActionBar().setSubtitle(Usuario.session().username);
        AppConfigs c = AppConfigs.inst;
        List<GridItem> items = new ArrayList<>();
        // The order of these lines is the grid order; with every menu_* setting off, the grid is
        // empty.
        if (c.menu_pick) items.add(item(R.string.menu_picking, android.R.color.holo_blue_dark, R.mipmap.ic_picking, PickFolios.class));
        if (c.menu_inv) items.add(item(R.string.menu_inventario, android.R.color.holo_green_dark, R.mipmap.ic_cajas, InventFolios.class));
        if (c.menu_es) items.add(item(R.string.menu_es, android.R.color.holo_orange_dark, R.mipmap.ic_catalogo, ESExistencias.class));
        if (c.menu_conf) items.add(item(R.string.menu_conf, android.R.color.darker_gray, android.R.drawable.ic_menu_preferences, ConfMenu.class));
        menuAdapter.setItems(items);
    }

    private GridItem item(int titulo, int color, int icono, Class<?> pantalla) {
        // The title is turned into text here; the color and icon are resource ids passed on as
        // they are.
        return new GridItem(getString(titulo), color, icono, pantalla);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read from the adapter, so the position maps into the same filtered list that is shown.
        Class<?> pantalla = ((GridItem) parent.getItemAtPosition(position)).getActionClass();
        // Compared by class identity: only ESExistencias needs an almacen first.
        if (pantalla == ESExistencias.class) {
            elegirAlmacen();
        } else {
            startActivity(new Intent(this, pantalla));
        }
    }

    /**
     * Stock moves need an almacen: one from the list, or a new one named in the field.
     */
    private void elegirAlmacen() {
        // Loaded again on every tap, so almacenes created earlier appear in the list.
        List<Almacen> almacenes = Almacen.dao().findAll();
        // The names keep the order of almacenes, so the tapped index which picks the matching
        // Almacen.
        String[] nombres = new String[almacenes.size()];
        for (int i = 0; i < nombres.length; i++) {
            nombres[i] = almacenes.get(i).nombre;
        }
        EditText input = new EditText(this);
        input.setHint(R.string.main_nuevo_almacen);
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_almacen)
                .setItems(nombres, (d, which) -> abrirAlmacen(almacenes.get(which)))
                .setView(input)
                .setPositiveButton(R.string.action_crear, (d, which) -> crearAlmacen(Util.trim(input.getText())))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void crearAlmacen(String nombre) {
        // An empty name only shows a toast. The dialog has already closed, so the user must tap
        // the module again.
        if (nombre.isEmpty()) {
            App.showToast(getString(R.string.input_required_Field), Toast.LENGTH_SHORT);
            return;
        }
        Almacen a = new Almacen();
        a.nombre = nombre;
        // Inserted before opening, because the next screen receives only a.id.
        Almacen.dao().insert(a);
        abrirAlmacen(a);
    }

    private void abrirAlmacen(Almacen a) {
        // ESExistencias gets the almacen only as the id_almacen extra.
        startActivity(new Intent(this, ESExistencias.class).putExtra("id_almacen", a.id));
    }
}

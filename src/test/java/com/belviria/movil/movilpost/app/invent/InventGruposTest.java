/*
 * Checks an inventory saved with ctrl_grupo true. The edit form shows group control checked and
 * locked, and the groups screen lists the synced groups once each. A group row passes its group to
 * the items screen, and an unknown inventory id finishes the groups screen.
 */
package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.*;

import android.content.Intent;

import com.belviria.movil.movilpost.modelo.Inventario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InventGruposTest {

    @Test
    public void withGroupControlTheSyncedGroupsAreListedOnceEach() {
        // an inventory kept from a licensed period: group control stays fixed on it
        Inventario inv = new Inventario();
        inv.folio = "G-1";
        inv.descripcion = "Por zonas";
        inv.ctrl_grupo = true;
        inv.save();
        InventFolio f = Inv.editar(Inv.lista(), 0);
        assertTrue(f.cbCtrlGrupos.isChecked());
        assertFalse(f.cbCtrlGrupos.isEnabled());
        Intent i = new Intent().putExtra("id_inventario", inv.id);
        // The groups screen is opened twice with the same intent; the count of 3 on the second
        // opening shows the groups were not added again.
        Inv.open(i, InventGrupos.class);
        InventGrupos g = Inv.open(i, InventGrupos.class);
        assertEquals(3, g.listAdapter.getCount()); // assets/drive/grupos.csv
        assertEquals("Bodega", g.listAdapter.getItem(1).nombre);
        InventItems it = Inv.open(Inv.grupo(g, 1), InventItems.class);
        assertEquals("Bodega", it.grupo.nombre);
        // 999 is an id with no stored inventory, so the screen finishes itself.
        assertTrue(Inv.open(new Intent().putExtra("id_inventario", 999L), InventGrupos.class).isFinishing());
    }
}

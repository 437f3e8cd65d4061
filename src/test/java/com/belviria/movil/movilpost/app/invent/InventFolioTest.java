package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.modelo.Inventario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InventFolioTest {

    @Test
    public void newInventoryFromMenuIsSavedTrimmedAndOpensItsGroups() {
        InventFolio f = Inv.menu();
        assertFalse(f.cbCtrlGrupos.isChecked());
        assertFalse(f.cbCtrlGrupos.isEnabled());
        assertEquals(View.VISIBLE, f.txtProCtrlGrupos.getVisibility());
        Inv.fill(f, "  F-1 ", " Conteo anual ");
        Intent i = Inv.next(f, InventGrupos.class);
        assertTrue(f.isFinishing());
        Inventario inv = Inventario.dao.find(i.getLongExtra("id_inventario", 0));
        assertEquals("F-1", inv.folio);
        assertEquals("Conteo anual", inv.descripcion);
        assertFalse(inv.ctrl_grupo);
    }

    @Test
    public void blankFolioTakenFolioAndBlankDescriptionAreRefusedOnTheirFields() {
        Inv.nuevo("F-1");
        InventFolio f = Inv.menu();
        String req = f.getString(R.string.input_required_Field);
        Inv.fill(f, " ", "x");
        assertEquals(req, f.editFolio.getError());
        Inv.fill(f, " F-1 ", "x");
        assertEquals(f.getString(R.string.input_el_folio_ya_exite), f.editFolio.getError());
        Inv.fill(f, "F-2", " ");
        assertEquals(req, f.editDescripcion.getError());
        assertNull(shadowOf(f).getNextStartedActivity());
        assertFalse(f.isFinishing());
        assertEquals(1, Inventario.dao.count("id > 0"));
    }

    @Test
    public void existingInventoryFillsTheFormLocksGroupControlAndKeepsItsOwnFolio() {
        long id = Inv.nuevo("F-1").inventario.id;
        InventFolio f = Inv.open(new Intent().putExtra("id_inventario", id), InventFolio.class);
        assertEquals("F-1", f.editFolio.getText().toString());
        assertEquals("Conteo", f.editDescripcion.getText().toString());
        assertFalse(f.cbCtrlGrupos.isEnabled());
        assertEquals(View.GONE, f.txtProCtrlGrupos.getVisibility());
        Inv.fill(f, "F-1", "Recuento");
        assertEquals(id, Inv.next(f, InventGrupos.class).getLongExtra("id_inventario", 0));
        assertEquals("Recuento", Inventario.dao.find(id).descripcion);
        assertEquals(1, Inventario.dao.count("id > 0"));
    }
}

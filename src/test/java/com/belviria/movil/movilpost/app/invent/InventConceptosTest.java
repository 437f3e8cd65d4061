/*
 * Tests InventConceptos, which InventItems opens for a result when a code under concept control is
 * scanned. Each saved description becomes one InventarioConcepto of the item. The item's cantidad
 * follows the number of concepts and is reported back in the EXTRA_CANT result. items builds a new
 * inventory F-1 and opens its first group, and item reads the counted line back from the group by
 * code.
 */
package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.InventarioConcepto;
import com.belviria.movil.movilpost.modelo.InventarioItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventConceptosTest {

    static InventItems items() {
        return Inv.open(Inv.grupo(Inv.nuevo("F-1"), 0), InventItems.class);
    }

    static InventarioItem item(InventConceptos c) {
        return c.grupo.itemViewPorCodigo(c.item.codigo);
    }

    static void save(InventConceptos c, String desc) {
        c.editDescripcion.setText(desc);
        c.findViewById(com.belviria.movil.movilpost.R.id.fab).performClick();
    }

    @Test
    public void eachDescriptionIsOneConceptDeletingOneLowersTheCountAutoCloseEnds() {
        InventConceptos c = Inv.open(Inv.scanConceptos(items(), Inv.TV), InventConceptos.class);
        // With the switch off, concepto_auto_cerrar is false, so the screen stays open after each
        // save.
        c.switchCompat.setChecked(false);
        assertFalse(AppConfigs.inst.concepto_auto_cerrar);
        // The spaces are trimmed, and the Enter key-up saves the description.
        Inv.read(c.editDescripcion, " SN-1 "); // a scanner read saves it
        save(c, "SN-2");
        assertFalse(c.isFinishing());
        List<InventarioConcepto> l = item(c).conceptos();
        assertEquals(2, l.size());
        assertEquals("SN-1", l.get(0).descripcion);
        assertEquals(AppConfigs.inst.concepto, l.get(0).concepto);
        // Two concepts give cantidad 2, which appears as "Cant: 2" and in the result extra.
        assertEquals(2, item(c).cantidad, 0);
        assertEquals("Cant: 2", c.holder.getCantidad().getText().toString());
        assertEquals(2, shadowOf(c).getResultIntent().getDoubleExtra(InventConceptos.EXTRA_CANT, 0), 0);

        ListView lv = c.listView;
        // Measuring and laying out the list makes it create child views; child 0 is the header.
        lv.measure(0, 0);
        lv.layout(0, 0, 1080, 1920);
        lv.getChildAt(1).findViewById(com.belviria.movil.movilpost.R.id.btnDelete).performClick(); // SN-1, below the header
        // Confirming the delete removes SN-1, leaving SN-2 and a count of 1.
        Inv.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, item(c).cantidad, 0);
        assertEquals("SN-2", item(c).conceptos().get(0).descripcion);
        assertEquals("Cant: 1", c.holder.getCantidad().getText().toString());

        c.switchCompat.setChecked(true);
        // With auto-close on, saving SN-3 finishes the screen and returns a count of 2, for SN-2
        // and SN-3.
        save(c, "SN-3");
        assertTrue(c.isFinishing());
        assertEquals(2, shadowOf(c).getResultIntent().getDoubleExtra(InventConceptos.EXTRA_CANT, 0), 0);
    }

    @Test
    public void blankOwnCodeRepeatedAndNoConceptAreRefusedInThatOrder() {
        InventItems it = items();
        Inv.read(Inv.open(Inv.scanConceptos(it, Inv.TV), InventConceptos.class).editDescripcion, "SN-1");
        AppConfigs.inst.concepto = ""; // no concept configured: every check before it still comes first
        InventConceptos c = Inv.open(Inv.scanConceptos(it, Inv.TV), InventConceptos.class);
        // The cases are checked in order, each failing a rule the one before it passed: a blank
        // value, the item's own code, a repeated description, and then a missing concept. None of
        // them is saved.
        String[][] cases = {{" ", "Se requiere el campo"}, {Inv.TV, "El concepto no puede ser igual que el código "},
                {"SN-1", "Ya existe esta descripción"}, {"SN-2", "Se requiere el concepto"}};
        for (String[] k : cases) {
            save(c, k[0]);
            assertEquals(k[1], String.valueOf(c.editDescripcion.getError()));
        }
        assertEquals(1, item(c).cantidad, 0);
        assertEquals(1, item(c).conceptos().size());
        assertFalse(c.isFinishing());
    }

    @Test
    public void itemCountedWithoutConceptsWarnsCancelLeavesItAplicarResetsIt() {
        InventItems it = items();
        Inv.scan(it, Inv.ARROZ);
        Inv.scan(it, Inv.ARROZ);
        // ARROZ was counted twice before concept control applied, so it now has 2 units and no
        // concepts.
        AppConfigs.inst.inv_con_ctrl_concepto = true; // concept control turned on for every code
        Intent i = Inv.scanConceptos(it, Inv.ARROZ);
        InventConceptos c = Inv.open(i, InventConceptos.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The warning cannot be dismissed without a choice, and it cites the 2 units already
        // counted.
        assertFalse(shadowOf(d).isCancelable());
        assertTrue(shadowOf(d).getMessage().toString().contains("tiene 2 artículo(s)"));
        // The negative button closes the screen and keeps the quantity at 2.
        Inv.button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(c.isFinishing());
        assertEquals(2, item(c).cantidad, 0);

        // The same intent is reopened; the positive button resets the count to 0, sets ctrl_serie
        // and returns RESULT_OK while the screen stays open.
        c = Inv.open(i, InventConceptos.class);
        Inv.button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(0, item(c).cantidad, 0);
        assertTrue(item(c).ctrl_serie);
        assertEquals("Cant: 0", c.holder.getCantidad().getText().toString());
    }
}

/*
 * Tests counting on the inventory items screen. Repeated scans add to one row per code, and an
 * unknown code gets its own row with origin "Local". A code under concept control goes through
 * InventConceptos, whose result returns to the items screen and adds one to that code. The totals
 * text is checked at each stage as the number of codes and the summed count.
 */
package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.modelo.InventarioItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InventItemsTest {

    @Test
    public void scansCountPerCodeAndAConceptCodeComesBackWithItsCount() {
        ActivityController<InventItems> ctl = Robolectric.buildActivity(InventItems.class, Inv.grupo(Inv.nuevo("F-1"), 0)).setup();
        InventItems it = ctl.get();
        Inv.scan(it, Inv.ARROZ);
        Inv.scan(it, Inv.ARROZ);
        Inv.scan(it, "X-9");
        // Row 0 is the catalog code scanned twice; row 1 is X-9, which has no catalog entry.
        InventarioItem.View arroz = it.listAdapter.getItem(0), nuevo = it.listAdapter.getItem(1);
        assertEquals(2, arroz.cantidad, 0);
        assertEquals("Arroz blanco 1 kg", arroz.cat_desc);
        assertEquals("X-9", nuevo.codigo);
        assertEquals(1, nuevo.cantidad, 0);
        assertEquals("Local", nuevo.cat_origen); // kept for the next upload
        // Totals show 2 distinct codes and a summed count of 3 (2 + 1).
        assertEquals(it.getString(R.string.invent_totales, 2, "3"), it.txtTotales.getText().toString());

        // The concept screen is built from the intent the scan started, and reading a description
        // there finishes it.
        Intent i = Inv.scanConceptos(it, Inv.TV);
        InventConceptos c = Inv.open(i, InventConceptos.class);
        Inv.read(c.editDescripcion, "SN-1");
        assertTrue(c.isFinishing());
        // The result is delivered while the items screen is paused, then the screen is resumed,
        // just as when returning from another activity.
        ctl.pause();
        shadowOf(it).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        ctl.resume();
        assertEquals(Inv.TV, it.listAdapter.getItem(2).codigo);
        assertEquals(1, it.listAdapter.getItem(2).cantidad, 0);
        assertEquals(Inv.TV + "  Cant: 1", ShadowToast.getTextOfLatestToast());
        // After the concept scan there are 3 codes and a count of 4 (3 + 1).
        assertEquals(it.getString(R.string.invent_totales, 3, "4"), it.txtTotales.getText().toString());
    }
}

/*
 * Tests the picking concept screen, where each unit of a concept-controlled code is recorded with
 * its own description. Helpers from PickFoliosTest and PickItemsTest create a picking, set the PL
 * for TV and open PickConceptos from the intent the items screen starts. The tests cover saving
 * and deleting concepts with the item's parcial kept in step, the four input refusals, the
 * over-limit dialog with and without blocking, and the items row refreshing while this screen is
 * on top. AppConfigs.inst.concepto is a shared static setting that gives the concept name stored
 * with each description.
 */
package com.belviria.movil.movilpost.app.pick;

import static com.belviria.movil.movilpost.app.pick.PickFoliosTest.*;
import static com.belviria.movil.movilpost.app.pick.PickItemsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.ToneGenerator;
import android.view.View;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.PickingConcepto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PickConceptosTest {
    /** A catalog code under concept control (assets/drive/catalogo.csv). */
    static final String TV = "7501000000080";

    /**
     * Scans TV on the items screen, builds the concept screen from the intent that scan started,
     * and sets its auto-close switch. With the switch on, saving a concept finishes the screen, as
     * guardaConceptos shows.
     */
    static ActivityController<PickConceptos> abrir(PickItems a, boolean autoCerrar) {
        leer(a, R.id.editCodigo, TV);
        ActivityController<PickConceptos> c = Robolectric.buildActivity(PickConceptos.class, shadowOf(a).getNextStartedActivity()).setup();
        c.get().switchCompat.setChecked(autoCerrar);
        return c;
    }

    /**
     * Renders every row as "description/concept;" followed by a space and the item's parcial, for
     * example "SN1/IMEI;SN2/IMEI; 2.0".
     */
    static String conceptos(PickConceptos c) {
        StringBuilder s = new StringBuilder();
        for (PickingConcepto o : c.listAdapter) s.append(o.descripcion).append('/').append(o.concepto).append(';');
        return s + " " + c.item.parcial;
    }

    @Test
    public void guardaConceptos() {
        AppConfigs.inst.concepto = "IMEI";
        PickItems a = nuevo("P1", "Ana").get();
        pl(a, TV, "2");
        PickConceptos c = abrir(a, false).get();
        // The spaces around SN1 are trimmed when it is saved.
        leer(c, R.id.editDescripcion, " SN1 ");
        leer(c, R.id.editDescripcion, "SN2");
        assertEquals("SN1/IMEI;SN2/IMEI; 2.0", conceptos(c));
        // 2 of 2 requested turns the row green and plays the acknowledge tone.
        assertEquals(TV + " 2 / 2 ic_caja_verde", fila(a, 0));
        assertEquals(ToneGenerator.TONE_PROP_ACK, tono());

        // Deleting asks for confirmation. After ok() the parcial drops from 2.0 to 1.0, both in
        // this screen and in the picking's item view.
        c.listAdapter.getView(0, null, c.listView).findViewById(R.id.btnDelete).performClick();
        ok();
        assertEquals("SN2/IMEI; 1.0", conceptos(c));
        assertEquals(1.0, a.picking.itemViewPorCodigo(TV).parcial, 0);

        c.switchCompat.setChecked(true);
        leer(c, R.id.editDescripcion, "SN3");
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(TV, shadowOf(c).getResultIntent().getStringExtra(PickConceptos.EXTRA_CODIGO));
    }

    @Test
    public void cuatroControles() {
        AppConfigs.inst.concepto = "IMEI";
        PickItems a = nuevo("P1", "Ana").get();
        pl(a, TV, "5");
        PickConceptos c = abrir(a, false).get();
        leer(c, R.id.editDescripcion, "SN1");
        c.finish();
        // The concept name is cleared before reopening, so that the fourth refusal, a missing
        // concept, is reached after the other three checks pass.
        AppConfigs.inst.concepto = "";
        c = abrir(a, false).get();
        // Each pair is an input and its expected error: blank, equal to the code, a description
        // already stored, and no concept configured. Every case must play the error tone.
        String[][] casos = {{" ", "Se requiere el campo"}, {TV, "El concepto no puede ser igual que el código "},
                {"SN1", "Ya existe esta descripción"}, {"SN2", "Se requiere el concepto"}};
        for (String[] k : casos) {
            leer(c, R.id.editDescripcion, k[0]);
            assertEquals(k[1], c.editDescripcion.getError().toString());
            assertEquals(ToneGenerator.TONE_SUP_ERROR, tono());
        }
        // Only the concept saved on the first screen is stored.
        assertEquals("SN1/IMEI; 1.0", conceptos(c));
    }

    @Test
    public void limite() {
        AppConfigs.inst.concepto = "IMEI";
        PickItems a = nuevo("P1", "Ana").get();
        pl(a, TV, "1");
        PickConceptos c = abrir(a, false).get();
        // With a PL of 1 the first concept fits and no dialog appears; the second goes over and
        // shows a dialog that can still be accepted.
        leer(c, R.id.editDescripcion, "SN1");
        assertFalse(dialogo().isShowing());
        leer(c, R.id.editDescripcion, "SN2");
        assertEquals("Se excedió la cantidad solicitada.", shadowOf(dialogo()).getMessage());
        ok();
        // With blocking on, the accept button is hidden. Declining leaves two concepts stored and
        // clears the input.
        AppConfigs.inst.pick_bloquear_limit = true;
        leer(c, R.id.editDescripcion, "SN3");
        assertEquals(View.GONE, dialogo().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("SN1/IMEI;SN2/IMEI; 2.0", conceptos(c));
        assertEquals("", c.editDescripcion.getText().toString());
    }

    @Test
    public void refrescaLaListaAlGuardar() {
        ActivityController<PickItems> ic = nuevo("P1", "Ana");
        pl(ic.get(), TV, "3");
        // Two rounds with the items screen paused while the concept screen works. After each save,
        // row 0 shows n of 3 in yellow.
        for (int n = 1; n <= 2; n++) {
            ActivityController<PickConceptos> c = abrir(ic.get(), false);
            ic.pause();
            leer(c.get(), R.id.editDescripcion, "SN" + n);
            assertEquals(TV + " " + n + " / 3 ic_caja_amarillo", fila(ic.get(), 0));
            // Back: the list resumes before the closed screen is destroyed.
            c.pause();
            // The list is resumed first and the concept screen destroyed afterwards; the next
            // round checks that the row keeps counting from there.
            ic.resume();
            c.stop().destroy();
        }
    }
}

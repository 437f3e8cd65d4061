/*
 * Tests the picking items screen, where each scan counts one unit of a code against its requested
 * quantity (PL). Helpers set a PL through the admin keyboard dialog, count a scan and confirm it,
 * render a row as "code count / PL icon", and read the last tone played. The tests cover colour
 * and tone progression, leading-zero padding by length, and over-limit or unrequested codes with
 * and without blocking. They also cover the jump to the concept screen and successive partial
 * closes, each of which stores only what was counted since the previous close.
 */
package com.belviria.movil.movilpost.app.pick;

import static com.belviria.movil.movilpost.app.pick.PickFoliosTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.media.ToneGenerator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.PickFolioAdapter;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingMovimientoP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickItemsTest {

    static void contar(PickItems a, String codigo) {
        // A counting scan raises a dialog that has to be accepted before the count is kept.
        leer(a, R.id.editCodigo, codigo);
        ok();
    }

    /** The PL typed for the code in admin mode (pick_admin_teclado). */
    static void pl(PickItems a, String codigo, String pl) {
        // The admin flag is on only for this scan, so the scan opens the PL dialog, whose first
        // child is the EditText. It is turned off again so later scans count normally.
        AppConfigs.inst.pick_admin_teclado = true;
        leer(a, R.id.editCodigo, codigo);
        ((EditText) ((ViewGroup) shadowOf(dialogo()).getView()).getChildAt(0)).setText(pl);
        ok();
        AppConfigs.inst.pick_admin_teclado = false;
    }

    static String fila(PickItems a, int i) {
        View v = a.listAdapter.getView(i, null, a.findViewById(R.id.listView));
        // The box icon is identified by the resource it was created from, converted to its entry
        // name such as ic_caja_verde.
        int caja = shadowOf(((ImageView) v.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
        return ((TextView) v.findViewById(R.id.txtCodigo)).getText() + " " + ((TextView) v.findViewById(R.id.txtPL)).getText()
                + " " + a.getResources().getResourceEntryName(caja);
    }

    static int tono() {
        List<ShadowToneGenerator.Tone> t = ShadowToneGenerator.getPlayedTones();
        // Returns the type of the last tone played; with no tones played, get(-1) throws.
        return t.get(t.size() - 1).type();
    }

    @Test
    public void cuentaContraPL() {
        PickItems a = nuevo("P1", "Ana").get();
        pl(a, "A1", "2");
        // The icon goes from white at 0 of 2, to yellow with a beep at 1, to green with the
        // acknowledge tone at 2 of 2.
        assertEquals("A1 0 / 2 ic_caja_blanca", fila(a, 0));
        contar(a, "A1");
        assertEquals("A1 1 / 2 ic_caja_amarillo", fila(a, 0));
        assertEquals(ToneGenerator.TONE_PROP_BEEP, tono());
        contar(a, "A1");
        assertEquals("A1 2 / 2 ic_caja_verde", fila(a, 0));
        assertEquals(ToneGenerator.TONE_PROP_ACK, tono());
        assertEquals(a.getString(R.string.pick_totales, "2", "2", "2"), ((TextView) a.findViewById(R.id.txtTotales)).getText().toString());
    }

    /** Only the 11-digit option is on: an 11-digit code gets its leading zero, a 7-digit one keeps its own. */
    @Test
    public void cadaRellenoTocaSoloSuLongitud() {
        AppConfigs.inst.cod_agr_cero_izq_11 = true;
        PickItems a = nuevo("P1", "Ana").get();
        // The 11-digit code gets a leading zero, becoming 12 digits, while the 7-digit code is
        // left as typed.
        pl(a, "12345678901", "1");
        pl(a, "1234567", "1");
        assertEquals("012345678901 0 / 1 ic_caja_blanca", fila(a, 0));
        assertEquals("1234567 0 / 1 ic_caja_blanca", fila(a, 1));
    }

    @Test
    public void limiteYColores() {
        PickItems a = nuevo("P1", "Ana").get();
        pl(a, "A1", "1");
        contar(a, "A1");
        contar(a, "A1");
        // The second count goes past the PL of 1. Accepting keeps it, and the row shows 2 of 1 in
        // blue.
        assertEquals("Se excedió la cantidad solicitada.", shadowOf(dialogo()).getMessage());
        ok();
        assertEquals("A1 2 / 1 ic_caja_azul", fila(a, 0));
        // B1 has no PL, so counting it adds a red row showing 1 of 0.
        contar(a, "B1");
        ok();
        assertEquals("B1 1 / 0 ic_caja_rojo", fila(a, 1));
        // The first status from listSemaforos maps to the blue box, matching the over-count on A1.
        assertEquals(R.mipmap.ic_caja_azul, PickFolioAdapter.getImageResource(Picking.View.listSemaforos(null).get(0)));

        // With blocking on, the over-limit dialog hides its accept button, and declining leaves B1
        // at 1.
        AppConfigs.inst.pick_bloquear_limit = true;
        contar(a, "B1");
        assertEquals(View.GONE, dialogo().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("B1 1 / 0 ic_caja_rojo", fila(a, 1));
    }

    @Test
    public void abreConceptos() {
        PickItems a = nuevo("P1", "Ana").get();
        // This concept-controlled code opens PickConceptos with the code and picking id, and the
        // items screen is kept in the static PickConceptos.pickItems.
        leer(a, R.id.editCodigo, "7501000000080");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PickConceptos.class.getName(), i.getComponent().getClassName());
        assertEquals("7501000000080", i.getStringExtra(PickConceptos.EXTRA_CODIGO));
        assertEquals(a.picking.id, i.getLongExtra("id_picking", 0));
        assertSame(a, PickConceptos.pickItems);
        // With pick_con_ctrl_concepto on, any code, A1 here, also goes to the concept screen.
        AppConfigs.inst.pick_con_ctrl_concepto = true;
        leer(a, R.id.editCodigo, "A1");
        assertEquals("A1", shadowOf(a).getNextStartedActivity().getStringExtra(PickConceptos.EXTRA_CODIGO));
    }

    @Test
    public void parcialesSucesivos() {
        App.getSharedPreferences("ConfImpresora").edit().putBoolean("archivo", true).commit();
        PickItems a = nuevo("P1", "Ana").get();
        pl(a, "A1", "5");
        pl(a, "B1", "5");
        contar(a, "A1");
        contar(a, "A1");
        // The first partial closes with A1 counted twice; B1 and A1 are then counted once each
        // before the second close.
        shadowOf(a).clickMenuItem(R.id.action_cerrar_parcial);
        ok();
        contar(a, "B1");
        contar(a, "A1");
        shadowOf(a).clickMenuItem(R.id.action_cerrar_parcial);
        ok();
        // The second partial holds only the counts since the first, A1 1.0 and B1 1.0. The rows
        // keep the running totals, 3 and 1 of 5.
        List<PickingFolioP> f = PickingFolioP.dao().findAll();
        StringBuilder s = new StringBuilder();
        for (PickingMovimientoP m : f.get(1).movimientos()) s.append(m.codigo).append(m.cantidad).append(';');
        assertEquals("A11.0;B11.0;", s.toString());
        assertEquals("A1 3 / 5 ic_caja_amarillo", fila(a, 0));
        assertEquals("B1 1 / 5 ic_caja_amarillo", fila(a, 1));

        // A third close with nothing new shows pick_sin_parcial and stores no partial, so there
        // are still 2.
        shadowOf(a).clickMenuItem(R.id.action_cerrar_parcial);
        ok();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.pick_sin_parcial)));
        assertEquals(2, PickingFolioP.dao().findAll().size());
    }
}

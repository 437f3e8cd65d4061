/*
 * Covers the warehouse stock screens. ESExistencias lists entries, exits and stock per product for
 * one Almacen. ESMovimiento captures a folio by scanning a code and confirming a quantity,
 * ESMovimientoRep summarises a finished folio, and ESFolios lists a warehouse's folios. Data is
 * seeded directly through the model: almacen inserts a warehouse, and folio creates an
 * AlmacenFolio and adds code/quantity pairs. totales joins the five header counters and rows
 * prints each adapter row as code:entries-exits=stock, so each test compares a single string. The
 * list loads through a background search, so await polls both looper time and real time until a
 * condition holds.
 */
package com.belviria.movil.movilpost.app.es;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.ProductoExistencia;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.store.Regedit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ESExistenciasTest {

    @Before
    public void setUp() {
        // Every test runs with "Ana" in session; folios record her id, and the report shows her
        // name.
        Usuario.login("Ana");
    }

    @Test
    public void nuevoAlmacenSinExistenciasYSalidaAbreSuCaptura() {
        ESExistencias es = existencias(almacen("Central"));
        assertEquals("Central", es.getActionBar().getSubtitle());
        // The five counters are txtC, txtE, txtS, txtSF and txtExis, in that order; a new
        // warehouse shows zero in all of them.
        assertEquals("0 0 0 0 0", totales(es));
        // The button is found by its text. It must start ESMovimiento with operation SALIDA and
        // this warehouse's id.
        find(es, v -> v instanceof TextView && "- Salida".contentEquals(((TextView) v).getText())).performClick();
        Intent salida = shadowOf(es).getNextStartedActivity();
        assertEquals(ESMovimiento.class.getName(), salida.getComponent().getClassName());
        assertEquals(AlmacenFolio.SALIDA, salida.getStringExtra("operacion"));
        assertEquals(es.almacen.id, salida.getLongExtra("id_almacen", 0));
    }

    @Test
    public void entradaRegistraFolioYAbreSuReporte() {
        ESExistencias es = existencias(almacen("Central"));
        find(es, v -> v instanceof TextView && "+ Entrada".contentEquals(((TextView) v).getText())).performClick();
        ESMovimiento m = open(ESMovimiento.class, shadowOf(es).getNextStartedActivity());
        scan(m, "A1", "3");
        scan(m, "B2", "2");
        // A repeated code adds to its existing line instead of creating a new one: A1 becomes 3 +
        // 1.5 = 4.5, B2 stays 2, so there are 2 items and 6.5 in total.
        scan(m, "A1", "1.5");
        assertEquals("Folio: " + m.folio.id + "   Items: 2   Cantidad: 6.5", ((TextView) m.findViewById(R.id.txtTotales)).getText().toString());
        assertEquals("B2   2", ((ListView) m.findViewById(R.id.listView)).getItemAtPosition(1)); // no catalog name, no second line

        // The folio is already stored after the scans, carrying the operation, the warehouse, the
        // session user and a non-empty device id.
        AlmacenFolio f = AlmacenFolio.dao().findById(m.folio.id);
        assertEquals(AlmacenFolio.ENTRADA, f.operacion);
        assertEquals(es.almacen.id, f.id_almacen);
        assertEquals(Usuario.session().id, f.id_usuario);
        assertEquals(Regedit.get().deviceId(), f.id_dispositivo);
        assertFalse(f.id_dispositivo.isEmpty());
        List<AlmacenMovimiento> movs = f.movimientos();
        assertEquals(2, movs.size());
        assertEquals(4.5, movs.get(0).cantidad, 0);

        // Terminar finishes the capture and starts the report for this folio with print set to
        // true.
        m.findViewById(R.id.btnTerminar).performClick();
        Intent rep = shadowOf(m).getNextStartedActivity();
        assertTrue(m.isFinishing());
        assertEquals(ESMovimientoRep.class.getName(), rep.getComponent().getClassName());
        assertEquals(f.id, rep.getLongExtra("id_almacen_folio", 0));
        assertTrue(rep.getBooleanExtra("print", false));
    }

    @Test
    public void reporteMuestraTotalesYVuelve() {
        Almacen a = almacen("Central");
        AlmacenFolio f = folio(a, AlmacenFolio.ENTRADA, "A1", 3, "B2", 2.5);
        ESMovimientoRep r = open(ESMovimientoRep.class, new Intent().putExtra("id_almacen_folio", f.id));
        // The report shows 2 items, 3 + 2.5 = 5.5 units, the session user and the folio id.
        assertEquals("2 5.5 Ana " + f.id, text(r, R.id.txtItems) + " " + text(r, R.id.txtCantidad) + " " + text(r, R.id.txtUsuario) + " " + text(r, R.id.txtFolio));
        // Nuevo returns to the stock of the same warehouse; Salir goes to MainMenu.
        r.findViewById(R.id.btnNuevo).performClick();
        Intent nuevo = shadowOf(r).getNextStartedActivity();
        assertEquals(ESExistencias.class.getName(), nuevo.getComponent().getClassName());
        assertEquals(a.id, nuevo.getLongExtra("id_almacen", 0));
        r.findViewById(R.id.btnSalir).performClick();
        assertEquals(MainMenu.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void foliosListaYReabreElFolio() {
        Almacen a = almacen("Central");
        folio(a, AlmacenFolio.ENTRADA, "A1", 4);
        AlmacenFolio salida = folio(a, AlmacenFolio.SALIDA, "A1", 1);
        ESExistencias es = existencias(a);
        shadowOf(es).clickMenuItem(R.id.action_folios);
        ESFolios folios = open(ESFolios.class, shadowOf(es).getNextStartedActivity());
        ListView list = folios.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // The exit folio, created last, is at position 0, and its row text begins with the folio
        // number inside <b> tags.
        assertTrue(list.getItemAtPosition(0).toString().startsWith("<b>Folio " + salida.id + "</b> - Salida"));

        shadowOf(list).performItemClick(0);
        ESMovimiento m = open(ESMovimiento.class, shadowOf(folios).getNextStartedActivity());
        assertEquals(AlmacenFolio.SALIDA, m.getActionBar().getTitle());
        // Reopening the exit folio and scanning A1 for 2 more raises its line from 1 to 3, so
        // stock becomes 4 - 3 = 1 and the totals read 1 4 3 0 1.
        scan(m, "A1", "2");
        assertEquals(3, AlmacenFolio.dao().findById(salida.id).movimientos().get(0).cantidad, 0);
        assertEquals("1 4 3 0 1", totales(existencias(a)));
    }

    @Test
    public void totalesTrasMovimientosMixtos() {
        Almacen a = almacen("Central"), otro = almacen("Otro");
        folio(a, AlmacenFolio.ENTRADA, "A1", 10, "B2", 4, "C3", 1);
        folio(a, AlmacenFolio.SALIDA, "A1", 3, "B2", 4);
        folio(a, AlmacenFolio.ENTRADA, "A1", 2);
        folio(otro, AlmacenFolio.ENTRADA, "Z9", 50);
        ESExistencias es = existencias(a);
        // The totals are 3 products, 17 in (10 + 4 + 1 + 2), 7 out (3 + 4), 0, and 10 in stock (9
        // + 0 + 1); Z9 from the other warehouse is not counted.
        assertEquals("3 17 7 0 10", totales(es));
        assertEquals("A1:12-3=9 B2:4-4=0 C3:1-0=1 ", rows(es));
    }

    @Test
    public void salidaNoTomaMasDeLaExistencia() {
        // Clearing earlier tones makes index 0 the tone of this scan.
        ShadowToneGenerator.reset();
        Almacen a = almacen("Central");
        folio(a, AlmacenFolio.ENTRADA, "A1", 2);
        ESMovimiento m = open(ESMovimiento.class, new Intent().putExtra("id_almacen", a.id).putExtra("operacion", AlmacenFolio.SALIDA));
        // Asking for 3 with only 2 in stock shows the available amount, plays an error tone and
        // creates no folio.
        scan(m, "A1", "3");
        assertEquals("Existencia insuficiente: 2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(ToneGenerator.TONE_SUP_ERROR, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertNull(m.folio);
        scan(m, "A1", "2");
        // Stock is already zero here, so this 0.5 is refused as well: exits stay at 2 and stock at
        // 0.
        scan(m, "A1", "0.5");
        assertEquals("1 2 2 0 0", totales(existencias(a)));

        // With es_valid_existencia off, the stock check is skipped and stock can go negative: 2 -
        // 3 = -1.
        AppConfigs.inst.es_valid_existencia = false;
        scan(m, "A1", "1");
        assertEquals("1 2 3 0 -1", totales(existencias(a)));
    }

    @Test
    public void paginaSiguienteAlFinalDeLaLista() {
        Almacen a = almacen("Central");
        AlmacenFolio f = AlmacenFolio.crear(a.id, AlmacenFolio.ENTRADA);
        // 35 distinct codes, P00 to P34, go into one folio so that the stock list needs more than
        // one page.
        for (int i = 0; i < 35; i++) f.agregar(String.format("P%02d", i), 1);
        ESExistencias es = existencias(a);
        ListView list = es.findViewById(R.id.listView);
        // The first page holds 30 rows.
        assertEquals(30, list.getCount());
        // The first scroll to the end loads the remaining 5, giving 35; the second finds nothing
        // more and leaves the count at 35.
        for (int expected : new int[]{35, 35}) {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Selecting the last row and reporting SCROLL_STATE_IDLE is what triggers the next
            // page; the listener is called directly.
            es.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // The page counts as loaded only once the search has stopped and the progress bar is
            // hidden.
            await(() -> !es.search.isRunning() && es.progressBar.getVisibility() == View.GONE);
            assertEquals(expected, list.getCount());
        }
        assertEquals("P34", ((ProductoExistencia.View) list.getItemAtPosition(34)).codigo);
    }

    @Test
    public void buscaPorCodigoODescripcionYEnterAvisa() {
        Almacen a = almacen("Central");
        folio(a, AlmacenFolio.ENTRADA, "A1", 1, "B2", 1, "C3", 1);
        // C3 gets a catalog description, so the query "B" returns B2 by its code and C3 through
        // that description, leaving A1 out.
        Producto p = new Producto();
        p.codigo = "C3";
        p.descripcion = "Caja blanca";
        Producto.dao().insert(p);
        ESExistencias es = existencias(a);
        es.searchView.setQuery("B", false);
        await(() -> es.listAdapter.getCount() == 2);
        assertEquals("B2:1-0=1 C3:1-0=1 ", rows(es));
        // The totals still cover all three products, not just the two filtered rows.
        assertEquals("3 3 0 0 3", totales(es));

        // Enter pressed on the screen, whether it has rows or none, must play an error tone and
        // start nothing.
        for (ESExistencias e : new ESExistencias[]{es, existencias(almacen("Vacio"))}) { // with rows and empty
            ShadowToneGenerator.reset();
            e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ToneGenerator.TONE_SUP_ERROR, ShadowToneGenerator.getPlayedTones().get(0).type());
            assertNull(shadowOf(e).getNextStartedActivity());
        }
    }

    @Test
    public void almacenDesconocidoCierraLaPantalla() {
        Intent i = new Intent().putExtra("id_almacen", 999L);
        // The lifecycle is driven only up to postCreate, and an id with no Almacen must already
        // have both screens finishing by then.
        assertTrue(Robolectric.buildActivity(ESExistencias.class, i).create().start().postCreate(null).get().isFinishing());
        assertTrue(Robolectric.buildActivity(ESFolios.class, i).create().start().postCreate(null).get().isFinishing());
    }

    private static Almacen almacen(String nombre) {
        Almacen a = new Almacen();
        a.nombre = nombre;
        Almacen.dao().insert(a);
        return a;
    }

    /**
     * codCant alternates a code and a quantity, and any Number is accepted; for example, ("A1", 3,
     * "B2", 2.5) adds two lines.
     */
    private static AlmacenFolio folio(Almacen a, String operacion, Object... codCant) {
        AlmacenFolio f = AlmacenFolio.crear(a.id, operacion);
        for (int i = 0; i < codCant.length; i += 2) f.agregar((String) codCant[i], ((Number) codCant[i + 1]).doubleValue());
        return f;
    }

    private static ESExistencias existencias(Almacen a) {
        return open(ESExistencias.class, new Intent().putExtra("id_almacen", a.id));
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * The Enter key-up on the code field opens a quantity dialog; its first EditText receives the
     * amount, and the looper is drained after confirming.
     */
    private static void scan(ESMovimiento m, String codigo, String cantidad) {
        EditText cod = m.findViewById(R.id.editCodigo);
        cod.setText(codigo);
        cod.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(shadowOf(q).getView(), v -> v instanceof EditText)).setText(cantidad);
        q.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(Activity a, Predicate<View> p) {
        return find(a.getWindow().getDecorView(), p);
    }

    /**
     * Searches depth-first and returns the first match, which can be v itself, or null if nothing
     * matches.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View e = find(((ViewGroup) v).getChildAt(i), p);
            if (e != null) return e;
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String totales(ESExistencias es) {
        return text(es, R.id.txtC) + " " + text(es, R.id.txtE) + " " + text(es, R.id.txtS) + " " + text(es, R.id.txtSF) + " " + text(es, R.id.txtExis);
    }

    /**
     * The int casts truncate, so a fractional quantity prints as its whole part.
     */
    private static String rows(ESExistencias es) {
        StringBuilder sb = new StringBuilder();
        for (ProductoExistencia.View v : es.listAdapter)
            sb.append(v.codigo).append(':').append((int) v.entradas).append('-').append((int) (v.salidas + v.salidas_rf)).append('=').append((int) v.existencias).append(' ');
        return sb.toString();
    }

    /**
     * Runs up to 100 rounds of 100 ms of looper time plus 100 ms of real sleep, about 10 s in all;
     * the real sleep lets background work run. On timeout it returns quietly, and the caller's
     * next assertion fails.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

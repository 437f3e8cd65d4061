/*
 * Robolectric tests of the licence screen CodigoReg: opening it from ConfMenu, rejecting bad input
 * on screen, handling a refusing or unreachable LicenseServer, the buy and trial buttons, and
 * checking that PRO-only actions stay closed without a key. Every CodigoReg is built through open,
 * which records its controller so close can destroy it after each test. activate saves a server
 * URL, fills valid input and waits on the main looper until the request finishes.
 */
package com.belviria.movil.movilpost.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Toolbar;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfMenu;
import com.belviria.movil.movilpost.app.es.ESExistencias;
import com.belviria.movil.movilpost.app.invent.InventFolio;
import com.belviria.movil.movilpost.app.pick.PickFolios;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.store.Regedit;
import com.belviria.movil.movilpost.utils.KeyGen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class CodigoRegTest {
    /**
     * Controllers of every CodigoReg built in the current test, including those reached through
     * assertLicence.
     */
    private final List<ActivityController<CodigoReg>> opened = new ArrayList<>();

    /** CodigoReg runs a Timer until it is destroyed. */
    @After
    public void close() {
        for (ActivityController<CodigoReg> c : opened) c.destroy();
    }

    @Test
    public void confMenuOpensLicenceScreenShowingDeviceId() {
        ConfMenu conf = Robolectric.buildActivity(ConfMenu.class).setup().get();
        ((ListView) conf.findViewById(R.id.listView)).performItemClick(null, 3, 3);
        CodigoReg reg = open(shadowOf(conf).getNextStartedActivity());
        assertEquals(Regedit.get().deviceId(), reg.txtMacAddr.getText().toString());
        assertNotNull(Regedit.get().deviceId());
    }

    @Test
    public void emptyCodeAndBadEmailAreRefusedOnScreen() {
        CodigoReg reg = open(null);
        reg.btnActivar.performClick();
        // With an empty code, the code field shows the required-field error.
        assertEquals(reg.getString(R.string.input_required_Field), reg.editCodActiva.getError());
        reg.editCodActiva.setText("ABC-123");
        reg.editEmail.setText("ana@tienda");
        reg.btnActivar.performClick();
        assertEquals(reg.getString(R.string.input_it_is_not_a_valid_mail), reg.editEmail.getError());
        // The progress bar stays gone, so no request was started.
        assertEquals(View.GONE, reg.progressBar.getVisibility());
    }

    @Test
    public void serverRefusalShowsOnCodeFieldAndNothingIsStored() throws Exception {
        LicenseServer server = new LicenseServer().start(0);
        try {
            CodigoReg reg = activate(server.url());
            // The server's refusal text lands on the code field.
            assertEquals(LicenseServer.REFUSAL, reg.editCodActiva.getError().toString());
            // No dialog was shown, so the refusal appears only as the field error.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.stop();
        }
        // After a refusal, the in-memory key, the saved preference and KeyGen all show no
        // activation.
        assertEquals(0, Regedit.get().llave);
        assertEquals(0, App.getSharedPreferences("regedit").getLong("llave", 0));
        assertFalse(KeyGen.get().llave_activa());
    }

    @Test
    public void unreachableServerShowsErrorDialog() throws Exception {
        LicenseServer server = new LicenseServer().start(0);
        // Stopping the server right after starting it leaves a URL with nothing listening, so the
        // connection is refused.
        server.stop();
        CodigoReg reg = activate(server.url());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialog title is the simple class name of the exception.
        assertEquals("ConnectException", shadowOf(d).getTitle().toString());
        // A connection failure leaves the code field without an error.
        assertNull(reg.editCodActiva.getError());
        assertFalse(KeyGen.get().llave_activa());
    }

    @Test
    public void buyOpensPaymentPageAndTrialReturnsOk() {
        CodigoReg reg = open(null);
        reg.btnComprar.performClick();
        Intent pay = shadowOf(reg).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The buy button opens an https page with ACTION_VIEW.
        assertEquals("https", pay.getData().getScheme());
        assertTrue(reg.btnPrueba.isEnabled());
        reg.btnPrueba.performClick();
        // The trial button finishes the screen with RESULT_OK.
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
    }

    /** Without a granted key every PRO entry is closed and its demo entry leads to CodigoReg. */
    @Test
    public void proGatesStayClosedAndDemoEntriesOpenLicence() {
        KeyGen k = KeyGen.get();
        assertFalse(k.llave_activa());
        // Without a key, KeyGen still reports errors.
        assertNotNull(k.errors());

        Picking p = new Picking();
        p.folio = "F-1";
        // A stored picking gives PickFolios a row to long-click.
        Picking.dao().insert(p);
        PickFolios pick = Robolectric.buildActivity(PickFolios.class).setup().get();
        Menu m = menu(pick);
        assertFalse(m.findItem(R.id.action_delete_all).isVisible());
        assertFalse(m.findItem(R.id.action_report_detallado).isVisible());
        // Each demo menu item is visible in place of its hidden PRO item and opens CodigoReg.
        for (int id : new int[]{R.id.action_delete_all_demo, R.id.action_report_detallado_demo}) {
            assertTrue(m.findItem(id).isVisible());
            assertLicence(pick, shadowOf(pick).clickMenuItem(id));
        }
        ListView list = pick.findViewById(R.id.listView);
        pick.onItemLongClick(list, null, 0, p.id);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The third option of the long-click dialog is marked as PRO.
        assertTrue(options.getListView().getAdapter().getItem(2).toString().contains("(PRO)"));
        shadowOf(options).clickOnItem(2);
        // There is no menu-click result here, so true is passed and only the started CodigoReg is
        // checked.
        assertLicence(pick, true);
        // The picking is still stored, so the PRO action did not run.
        assertEquals(1, Picking.dao().count("1 = 1"));

        Almacen a = new Almacen();
        a.nombre = "Centro";
        Almacen.dao().insert(a);
        // ESExistencias is given the new warehouse id through the id_almacen extra.
        ESExistencias es = Robolectric.buildActivity(ESExistencias.class, new Intent().putExtra("id_almacen", a.id)).setup().get();
        m = menu(es);
        assertFalse(m.findItem(R.id.action_report_movimientos).isVisible());
        assertLicence(es, shadowOf(es).clickMenuItem(R.id.action_report_movimientos_demo));

        InventFolio inv = Robolectric.buildActivity(InventFolio.class).setup().get();
        // InventFolio disables the group control and shows its PRO notice.
        assertFalse(inv.findViewById(R.id.cbCtrlGrupos).isEnabled());
        assertEquals(View.VISIBLE, inv.findViewById(R.id.txtProCtrlGrupos).getVisibility());
    }

    private static Menu menu(Activity a) {
        // Idling the main looper runs pending main-thread work, such as menu setup, before the
        // toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private void assertLicence(Activity from, boolean handled) {
        assertTrue(handled);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(CodigoReg.class.getName(), next.getComponent().getClassName());
        // The licence screen is built too, which registers it so close destroys it.
        open(next);
    }

    private CodigoReg open(Intent intent) {
        ActivityController<CodigoReg> c = Robolectric.buildActivity(CodigoReg.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** A well-formed request to the server at url, waited for until the progress bar hides. */
    private CodigoReg activate(String url) throws Exception {
        // The URL is saved before the screen is opened and the request is sent.
        App.getSharedPreferences("Route").edit().putString("url", url).commit();
        CodigoReg reg = open(null);
        reg.editCodActiva.setText("ABC-123");
        reg.editEmail.setText("ana@tienda.example");
        reg.btnActivar.performClick();
        // A visible progress bar shows that validation passed and the request started.
        assertEquals(View.VISIBLE, reg.progressBar.getVisibility());
        // Waits up to 100 rounds of about 100 ms, roughly ten seconds, idling the main looper each
        // round so the request's result can reach the screen and hide the bar.
        for (int i = 0; i < 100 && reg.progressBar.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The bar is still visible here only if the request did not finish within the wait.
        assertEquals(View.GONE, reg.progressBar.getVisibility());
        return reg;
    }
}

/*
 * Tests picking folios: the list opened from the main menu, the form that creates or edits a
 * picking, the long-press options, search, and e-mailed reports. Static helpers here are also
 * imported by the other picking tests. leer types into a field and presses Enter, dialogo and ok
 * handle the latest alert dialog, and nuevo walks through menu, list, form and items screen in
 * that order. Helpers that trigger work end by idling the main looper, so posted tasks and dialogs
 * exist before anything is asserted.
 */
package com.belviria.movil.movilpost.app.pick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.share.EmailAsyncTaskTest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class PickFoliosTest {

    /**
     * Runs every task queued on the main looper, so dialogs, list refreshes and posted callbacks
     * have happened before the caller checks them.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric tracks the most recently created AlertDialog, so tests call this right after the
     * action that should show one.
     */
    static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        // Clicks the positive button, then idles so the work posted by the click is done.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into a scan field and presses Enter. */
    static void leer(Activity a, int campo, String texto) {
        EditText e = a.findViewById(campo);
        e.setText(texto);
        // Only an ACTION_UP Enter event is sent; the screens act on the scanned text at that
        // event.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** MainMenu → Picking. */
    static PickFolios folios() {
        // Item 0 of the menu grid opens picking, and the list is built from the intent the menu
        // started.
        MainMenu m = Robolectric.buildActivity(MainMenu.class).setup().get();
        ((GridView) m.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        return Robolectric.buildActivity(PickFolios.class, shadowOf(m).getNextStartedActivity()).setup().get();
    }

    static PickFolio form(Intent i, String folio, String cliente) {
        // The form's fab saves it. Afterwards the form is either finishing with a started intent,
        // or still open with field errors.
        PickFolio f = Robolectric.buildActivity(PickFolio.class, i).setup().get();
        f.editFolio.setText(folio);
        f.editCliente.setText(cliente);
        f.findViewById(R.id.fab).performClick();
        return f;
    }

    /** A new picking through the list's button and the form; the items screen it opens. */
    static ActivityController<PickItems> nuevo(String folio, String cliente) {
        // Every call builds a fresh menu and list, so several calls in one test create several
        // pickings.
        PickFolios l = folios();
        l.findViewById(R.id.fab).performClick();
        PickFolio f = form(shadowOf(l).getNextStartedActivity(), folio, cliente);
        return Robolectric.buildActivity(PickItems.class, shadowOf(f).getNextStartedActivity()).setup();
    }

    /**
     * Joins each row's title followed by ';', using views built by the adapter, so the text is
     * what is rendered; an empty list gives "".
     */
    static String filas(PickFolios a) {
        ListView lv = a.findViewById(R.id.listView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.listAdapter.getCount(); i++) {
            TextView t = a.listAdapter.getView(i, null, lv).findViewById(R.id.title);
            s.append(t.getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void nuevoFolio() {
        PickFolios l = folios();
        l.findViewById(R.id.fab).performClick();
        Intent i = shadowOf(l).getNextStartedActivity();
        // A new picking is started with id_picking 0.
        assertEquals(0L, i.getLongExtra("id_picking", -1));
        // The spaces around folio and client are trimmed, as the lookup by "F-1" shows.
        PickFolio f = form(i, "  F-1 ", " Ana ");
        Picking p = Picking.dao().first("folio = ?", "F-1");
        assertEquals("Ana", p.cliente);
        Intent items = shadowOf(f).getNextStartedActivity();
        assertEquals(PickItems.class.getName(), items.getComponent().getClassName());
        assertEquals(p.id, items.getLongExtra("id_picking", 0));
        assertTrue(f.isFinishing());

        // A new intent carrying EXTRA_NUEVO makes the list open the form again for a new picking.
        l.onNewIntent(new Intent().putExtra(PickFolios.EXTRA_NUEVO, true));
        assertEquals(0L, shadowOf(l).getNextStartedActivity().getLongExtra("id_picking", -1));
    }

    @Test
    public void folioRechazado() {
        nuevo("F1", "Ana");
        Context ctx = RuntimeEnvironment.getApplication();
        String requerido = ctx.getString(R.string.input_required_Field);
        // Each case gives a folio, a client, the expected folio error and the expected client
        // error, where null means no error. The cases are a blank folio, a duplicate after
        // trimming, and a blank client.
        Object[][] casos = {{" ", "Ana", requerido, null}, {" F1 ", "Beto", ctx.getString(R.string.input_el_folio_ya_exite), null},
                {"F2", "  ", null, requerido}};
        for (Object[] c : casos) {
            PickFolio f = form(new Intent(), (String) c[0], (String) c[1]);
            assertEquals(c[2], f.editFolio.getError() == null ? null : f.editFolio.getError().toString());
            assertEquals(c[3], f.editCliente.getError() == null ? null : f.editCliente.getError().toString());
            assertNull(shadowOf(f).getNextStartedActivity());
        }
        // Editing keeps its own folio: no duplicate of itself, saved in place.
        Picking p = Picking.dao().first("folio = ?", "F1");
        // Editing with the picking's own id and the same folio passes the duplicate check and
        // updates that row in place, so the count stays 1.
        PickFolio f = form(new Intent().putExtra("id_picking", p.id), "F1", "Ana María");
        assertNotNull(shadowOf(f).getNextStartedActivity());
        assertEquals("Ana María", Picking.dao().findById(p.id).cliente);
        assertEquals(1, Picking.dao().findAll().size());
    }

    @Test
    public void listaYOpciones() {
        nuevo("F1", "Ana");
        nuevo("F2", "Beto");
        PickFolios l = folios();
        // The newest picking is listed first, since F2 was created last.
        assertEquals("F2;F1;", filas(l));
        ListView lv = l.findViewById(R.id.listView);
        long id2 = l.listAdapter.getItem(0).id;
        lv.performItemClick(null, 0, 0);
        Intent i = shadowOf(l).getNextStartedActivity();
        assertEquals(PickItems.class.getName(), i.getComponent().getClassName());
        assertEquals(id2, i.getLongExtra("id_picking", 0));

        for (int op : new int[]{0, 1, 3}) { // 2, Eliminar (PRO): CodigoRegTest
            // The long-press listener is called directly on row 0 (F2), and every round reopens
            // the four-option dialog.
            lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
            assertEquals("[Editar, Copiar folio, Eliminar (PRO), Detalles]", Arrays.toString(shadowOf(dialogo()).getItems()));
            shadowOf(dialogo()).clickOnItem(op);
            idle();
            Intent next = shadowOf(l).getNextStartedActivity();
            switch (op) {
                case 0:
                    assertEquals(id2, next.getLongExtra("id_picking", 0));
                    assertEquals(PickFolio.class.getName(), next.getComponent().getClassName());
                    break;
                case 1:
                    assertEquals("F2", l.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
                    break;
                case 3:
                    // Details opens another dialog whose first item is the description line, which
                    // holds the picking's client.
                    assertEquals("Descripción : Beto", shadowOf(dialogo()).getItems()[0]);
            }
        }
    }

    @Test
    public void buscaPorFolioOCliente() {
        nuevo("F1", "Ana");
        nuevo("X9", "Beto F1");
        nuevo("F2", "Carla");
        PickFolios l = folios();
        // Search ignores case and surrounding spaces and matches folio or client. " f1 " finds F1
        // and also X9, whose client contains F1; an empty query brings back all three.
        String[][] casos = {{" f1 ", "X9;F1;"}, {"carla", "F2;"}, {"zz", ""}, {"", "F2;X9;F1;"}};
        for (String[] c : casos) {
            l.searchView.setQuery(c[0], false);
            assertEquals(c[0], c[1], filas(l));
        }
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void reportesPorCorreo() throws Exception {
        EmailAsyncTaskTest.trustGreenMail();
        // GreenMail serves SMTPS on a free port. The mail settings in AppConfigs.inst point at it,
        // and the account registered with setUser matches email_from and email_psw.
        GreenMail gm = new GreenMail(ServerSetup.SMTPS.dynamicPort());
        gm.start();
        try {
            AppConfigs c = AppConfigs.inst;
            gm.setUser("pick@tienda.test", "pick@tienda.test", "clave");
            c.email_host = gm.getSmtps().getBindTo();
            c.email_port = c.email_sport = String.valueOf(gm.getSmtps().getPort());
            c.email_from = "pick@tienda.test";
            c.email_psw = "clave";
            c.email_to = "jefe@tienda.test";
            App.getSharedPreferences("ConfImpresora").edit().putBoolean("archivo", true).commit();
            PickItems items = nuevo("F1", "Ana").get();
            // A catalog code is scanned on a picking that has no PL, and the two ok() calls accept
            // the dialogs that follow. A partial is then closed and confirmed so both reports have
            // data.
            leer(items, R.id.editCodigo, "7501000000011");
            ok();
            ok();
            shadowOf(items).clickMenuItem(R.id.action_cerrar_parcial);
            ok();
            PickFolios l = folios();
            int[] reportes = {R.id.action_report_agrupado, R.id.action_report_parciales};
            // Expected CSV fragments for each report. The partials report is matched in two pieces
            // around a field the test does not fix, and its row ends in CRLF.
            String[][] filas = {{"F1,Ana,7501000000011,Arroz blanco 1 kg,0,1,-1"}, {"F1,Ana,1,", ",7501000000011,Arroz blanco 1 kg,1\r\n"}};
            for (int r = 0; r < 2; r++) {
                shadowOf(l).clickMenuItem(reportes[r]);
                ok();
                // Polls up to 100 times, 100 ms apart (about 10 seconds), idling the looper each
                // time, until message number r has arrived, since delivery is not immediate.
                for (int t = 0; t < 100 && gm.getReceivedMessages().length <= r; t++) {
                    idle();
                    Thread.sleep(100);
                }
                MimeMessage m = gm.getReceivedMessages()[r];
                MimeMultipart mp = (MimeMultipart) m.getContent();
                // The CSV is read from the last body part of the multipart message.
                String csv = new String(mp.getBodyPart(mp.getCount() - 1).getInputStream().readAllBytes());
                for (String f : filas[r]) assertTrue(csv, csv.contains(f));
                assertEquals("jefe@tienda.test", m.getAllRecipients()[0].toString());
            }
        } finally {
            // The server is stopped even when an assertion fails.
            gm.stop();
        }
    }
}

/*
 * Robolectric tests of the inventory folio form and the screens around it. They cover creating an
 * inventory from the menu, refusing a bad folio or description, and reopening an inventory from
 * the list to scan, edit and print it. Each test moves between screens through the intent one
 * activity hands to the next. It then checks both the widgets and the rows that Inventario.dao has
 * stored. The last test shares state with the print path through the "ConfImpresora" preferences,
 * which point the printer at a local socket so the ticket text can be read back.
 */
package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Login;
import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.modelo.Inventario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class InventFolioTest {

    @Test
    public void newInventoryFromMenuIsSavedTrimmedAndOpensItsGroups() {
        // On a new inventory the group-control checkbox starts unchecked and disabled, and
        // txtProCtrlGrupos is shown.
        InventFolio f = Inv.menu();
        assertFalse(f.cbCtrlGrupos.isChecked());
        assertFalse(f.cbCtrlGrupos.isEnabled());
        assertEquals(View.VISIBLE, f.txtProCtrlGrupos.getVisibility());
        // Both inputs carry surrounding spaces; the stored folio and description asserted below
        // show they are saved trimmed.
        Inv.fill(f, "  F-1 ", " Conteo anual ");
        Intent i = Inv.next(f, InventGrupos.class);
        assertTrue(f.isFinishing());
        // The saved inventory is found through the id_inventario extra of the intent that opens
        // its groups; the default of 0 applies when the extra is absent.
        Inventario inv = Inventario.dao.find(i.getLongExtra("id_inventario", 0));
        assertEquals("F-1", inv.folio);
        assertEquals("Conteo anual", inv.descripcion);
        assertFalse(inv.ctrl_grupo);
    }

    @Test
    public void blankFolioTakenFolioAndBlankDescriptionAreRefusedOnTheirFields() {
        // F-1 already exists, so the second fill below is a duplicate even with spaces around it,
        // because the folio is compared after trimming.
        Inv.nuevo("F-1");
        InventFolio f = Inv.menu();
        String req = f.getString(R.string.input_required_Field);
        // The same form is reused for each attempt, and only the field at fault gets the error
        // text.
        Inv.fill(f, " ", "x");
        assertEquals(req, f.editFolio.getError());
        Inv.fill(f, " F-1 ", "x");
        assertEquals(f.getString(R.string.input_el_folio_ya_exite), f.editFolio.getError());
        Inv.fill(f, "F-2", " ");
        assertEquals(req, f.editDescripcion.getError());
        // No refused attempt starts another screen or finishes the form, and only the inventory
        // created first is stored.
        assertNull(shadowOf(f).getNextStartedActivity());
        assertFalse(f.isFinishing());
        assertEquals(1, Inventario.dao.count("id > 0"));
    }

    @Test
    public void anInventoryIsReopenedFromTheListCountedEditedAndPrintedAgain() throws Exception {
        // Logs in through the Login screen, then builds MainMenu from the intent Login started.
        Login login = Inv.open(null, Login.class);
        ((EditText) login.findViewById(R.id.editUsuario)).setText("Ana");
        login.findViewById(R.id.btnEntrar).performClick();
        MainMenu m = Inv.open(Inv.next(login, MainMenu.class), MainMenu.class);
        // One scan is counted in the first group of INV-1, and INV-2 is created afterwards so the
        // list has two entries.
        InventItems it = Inv.open(Inv.grupo(Inv.nuevo("INV-1"), 0), InventItems.class);
        Inv.scan(it, Inv.ARROZ);
        Inv.nuevo("INV-2");

        ((GridView) m.findViewById(R.id.gridView)).performItemClick(null, 1, 1); // back in the menu, Inventario again
        // The controller is kept so the list can be paused and resumed at the end to reload its
        // rows.
        ActivityController<InventFolios> lc = Robolectric.buildActivity(InventFolios.class, Inv.next(m, InventFolios.class)).setup();
        InventFolios l = lc.get();
        ListView lv = l.findViewById(R.id.listView);
        assertEquals(2, l.listAdapter.getCount());
        View row = l.listAdapter.getView(0, null, lv);
        assertEquals("INV-1", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Conteo", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        lv.performItemClick(null, 0, 0);
        InventGrupos g = Inv.open(Inv.next(l, InventGrupos.class), InventGrupos.class);
        // Without group control the inventory has a single general group.
        assertEquals(g.getString(R.string.invent_grupo_general), g.listAdapter.getItem(0).nombre); // one group without group control
        // A second code, X-9, is scanned so the inventory ends up with two items.
        Inv.scan(Inv.open(Inv.grupo(g, 0), InventItems.class), "X-9");

        InventFolio f = Inv.editar(l, 0);
        assertEquals("INV-1", f.editFolio.getText().toString());
        // When editing, the checkbox stays disabled and the hint text is hidden.
        assertFalse(f.cbCtrlGrupos.isEnabled());
        assertEquals(View.GONE, f.txtProCtrlGrupos.getVisibility());
        Inv.fill(f, "INV-1", "Recuento");
        g = Inv.open(Inv.next(f, InventGrupos.class), InventGrupos.class);
        assertEquals("Recuento", g.getActionBar().getSubtitle());
        // Totals read 2 items with a count of "2", one scan for each code, and the inventory count
        // stays at 2, so the edit saved in place.
        assertEquals(g.getString(R.string.invent_totales, 2, "2"), g.txtTotales.getText().toString());
        assertEquals(2, Inventario.dao.count("id > 0"));

        String ticket;
        // A loopback server socket on an ephemeral port, with a backlog of one, stands in as the
        // printer. Its address and port are stored in ConfImpresora before the print action is
        // clicked.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            App.getSharedPreferences("ConfImpresora").edit().putString("ip", printer.getInetAddress().getHostAddress())
                    .putInt("puerto", printer.getLocalPort()).commit();
            shadowOf(g).clickMenuItem(R.id.action_print);
            // The 10-second timeouts on accept and on read keep the test from hanging if nothing
            // connects or nothing is sent.
            printer.setSoTimeout(10000);
            try (Socket s = printer.accept()) {
                s.setSoTimeout(10000);
                // readAllBytes returns only when the sender closes its side, so the whole ticket
                // is captured.
                ticket = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(ticket, ticket.contains("FOLIO : INV-1") && ticket.contains("DESC : Recuento") && ticket.contains("ITEMS : 2"));

        // Pausing and resuming the list reloads its rows, which now show the edited description.
        lc.pause().resume(); // back to the list
        assertEquals("Recuento", l.listAdapter.getItem(0).descripcion);
    }
}

package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class InventGruposTest {

    @Test
    public void oneGroupWithItsTotalsOpensItsItemsAndPrintsToTheNetworkPrinter() throws Exception {
        InventGrupos g = Inv.nuevo("F-1");
        assertEquals(1, g.listAdapter.getCount());
        assertEquals(g.getString(R.string.invent_grupo_general), g.listAdapter.getItem(0).nombre);
        InventItems it = Inv.open(Inv.grupo(g, 0), InventItems.class);
        Inv.scan(it, Inv.ARROZ);
        Inv.scan(it, Inv.ARROZ);
        Inv.scan(it, "X-9");
        g = Inv.open(g.getIntent(), InventGrupos.class); // back from the items
        InventarioGrupo.View v = g.listAdapter.getItem(0);
        assertEquals(2, v.items);
        assertEquals(3, v.total, 0);
        assertEquals(g.getString(R.string.invent_totales, 2, "3"), g.txtTotales.getText().toString());

        String ticket;
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            App.getSharedPreferences("ConfImpresora").edit().putString("ip", printer.getInetAddress().getHostAddress())
                    .putInt("puerto", printer.getLocalPort()).commit();
            shadowOf(g).clickMenuItem(R.id.action_print);
            printer.setSoTimeout(10000);
            try (Socket s = printer.accept()) {
                s.setSoTimeout(10000);
                ticket = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(ticket, ticket.contains("FOLIO : F-1") && ticket.contains("ITEMS : 2") && ticket.contains("CANTIDAD : 3"));
        for (int t = 0; t < 100 && !g.getString(R.string.impreso).equals(ShadowToast.getTextOfLatestToast()); t++) {
            Thread.sleep(100);
            Inv.idle();
        }
        assertEquals(g.getString(R.string.impreso), ShadowToast.getTextOfLatestToast());
    }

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
        Inv.open(i, InventGrupos.class);
        InventGrupos g = Inv.open(i, InventGrupos.class);
        assertEquals(3, g.listAdapter.getCount()); // assets/drive/grupos.csv
        assertEquals("Bodega", g.listAdapter.getItem(1).nombre);
        InventItems it = Inv.open(Inv.grupo(g, 1), InventItems.class);
        assertEquals("Bodega", it.grupo.nombre);
        assertTrue(Inv.open(new Intent().putExtra("id_inventario", 999L), InventGrupos.class).isFinishing());
    }
}

package com.belviria.movil.movilpost.print;

import static com.belviria.movil.movilpost.app.conf.ConfImpresoraActTest.fill;
import static com.belviria.movil.movilpost.app.conf.ConfImpresoraActTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.app.es.ESMovimientoRep;
import com.belviria.movil.movilpost.app.invent.InventGrupos;
import com.belviria.movil.movilpost.app.pick.PickItems;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.Usuario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Every ticket and label through the screen that prints it, to a loopback printer or a file. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    static final String CUT = "\u001bd\u0004\u001dV\u0000";
    ServerSocket printer;
    AlmacenFolio folio;
    Picking picking;

    @Before
    public void datos() throws Exception {
        Usuario.login("Ana");
        Almacen almacen = new Almacen();
        almacen.nombre = "Central";
        Almacen.dao().insert(almacen);
        Producto p = new Producto();
        p.codigo = "A1";
        p.descripcion = "Tornillo";
        Producto.dao().insert(p);
        folio = AlmacenFolio.crear(almacen.id, AlmacenFolio.SALIDA);
        folio.agregar("A1", 2);
        folio.agregar("B2", 3.5);
        picking = new Picking();
        picking.folio = "P-7";
        picking.cliente = "Ferretería";
        Picking.dao().insert(picking);
    }

    static <T> T await(Callable<T> c) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = c.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timeout");
    }

    static void has(String doc, String... parts) {
        for (String p : parts) assertTrue(p + " in\n" + doc, doc.contains(p));
    }

    void conf(boolean archivo, boolean escPos, int pulgadas) {
        fill(open(new Intent()), "127.0.0.1", String.valueOf(printer.getLocalPort()), archivo, escPos, pulgadas);
    }

    /** What the printer at 127.0.0.1 receives from the print started by r. */
    String print(Runnable r, String toast) throws Exception {
        Future<String> doc = Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        ShadowToast.reset();
        r.run();
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return doc.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void esMovimientoTicketInZplAndEscPosAtBothWidths() throws Exception {
        Intent rep = new Intent().putExtra("id_almacen_folio", folio.id).putExtra("print", true);
        Runnable imprimir = () -> Robolectric.buildActivity(ESMovimientoRep.class, rep).setup();
        String[] head = {"Folio : " + folio.id, "Usuario : Ana", "Almacén : Central", "Almacén desc : ^FS",
                "Items : 2", "Cantidad : 5.5"};
        try (ServerSocket s = printer = new ServerSocket(0)) {
            conf(false, false, R.id.rbtn2pulgadas);
            String zpl = print(imprimir, "¡Ticket Impreso!");
            has(zpl, "^PW406^LL380^FO70,30^A0N,39,40^FH^FDSalida^FS", "^FO30,330^FH^FDCantidad : 5.5^FS",
                    "^FD- A1^FS^FO30,24^A0N,14,12^FH^FD  Tornillo^FS^FO315,0^FH^FD2^FS",
                    "^FD- B2^FS^FO30,24^A0N,14,12^FH^FD  B2^FS^FO315,0^FH^FD3.5^FS");
            has(zpl, head);
            assertTrue(zpl.endsWith("^PW406^LL70^PQ1^XZ"));
            conf(false, false, R.id.rbtn3pulgadas);
            zpl = print(imprimir, "¡Ticket Impreso!");
            has(zpl, "^PW609^LL260", "^FO270,210^FH^FDCantidad : 5.5^FS",
                    "^FDA1^FS^FO195,0^FH^FDTornillo^FS^FO495,0^FH^FD2^FS", "^FDB2^FS^FO195,0^FH^FDB2^FS^FO495,0^FH^FD3.5^FS");
            has(zpl, head);
            assertTrue(zpl.endsWith("^PW609^LL70^PQ1^XZ"));

            conf(false, true, R.id.rbtn2pulgadas);
            String pos = print(imprimir, "¡Ticket Impreso!");
            has(pos, "   Salida\n", "Folio    : " + folio.id + "\n", "USUARIO  : Ana\n", "ALMACEN  : Central\nALMACEN  DESC : \n",
                    "ITEMS    : 2\n", "CANTIDAD : 5.5\n", String.format("%-25s %14s\n  Tornillo\n", "- A1", "2"),
                    String.format("%-25s %14s\n  B2\n", "- B2", "3.5"));
            assertTrue(pos.endsWith(CUT));
            conf(false, true, R.id.rbtn3pulgadas);
            pos = print(imprimir, "¡Ticket Impreso!");
            has(pos, String.format("%-30s %-30s\n", "USUARIO  : Ana", "DISPOSITIVO : " + folio.id_dispositivo),
                    String.format("%-30s %-30s\n", "ITEMS    : 2", "CANTIDAD : 5.5"),
                    String.format("%-18s %-30s %11s\n", "A1", "Tornillo", "2"), String.format("%-18s %-30s %11s\n", "B2", "B2", "3.5"));
            assertTrue(pos.endsWith(CUT));
        }
    }

    @Test
    public void pickingTicketInZplAndEscPos() throws Exception {
        for (String codigo : new String[]{"A1", "B2"}) {
            PickingItem item = new PickingItem();
            item.id_picking = picking.id;
            item.codigo = codigo;
            item.pl = 3;
            item.es = 1;
            item.parcial = 0.5;
            item.guardar();
        }
        PickItems a = Robolectric.buildActivity(PickItems.class, new Intent().putExtra("id_picking", picking.id)).setup().get();
        Runnable imprimir = () -> a.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        try (ServerSocket s = printer = new ServerSocket(0)) {
            conf(false, false, R.id.rbtn2pulgadas);
            has(print(imprimir, "¡Impreso!"), "^FDPicking^FS", "^FDFOLIO : P-7^FS", "^FDCLIENTE : Ferretería^FS",
                    "^FDUSUARIO : Ana^FS", "^FDITEMS : 2^FS", "^FDPL : 6^FS", "^FDES : 3^FS^PQ1^XZ");
            conf(false, true, R.id.rbtn3pulgadas);
            String pos = print(imprimir, "¡Impreso!");
            has(pos, "   Picking\n", "Folio    : P-7\n", "ITEMS    : 2\nPL       : 6\nES       : 3\nUSUARIO  : Ana\n");
            // ESC/POS text goes out in code page 437, which print() reads as UTF-8.
            has(pos, new String("CLIENTE  : Ferretería\n".getBytes("IBM437"), StandardCharsets.UTF_8));
            assertTrue(pos.endsWith(CUT));
        }
    }

    @Test
    public void partialLabelPagesItsRecordsIntoTheFile() throws Exception {
        for (int i = 1; i <= 12; i++) {
            PickingItem item = new PickingItem();
            item.id_picking = picking.id;
            item.codigo = String.format("C%02d", i);
            item.parcial = i;
            item.guardar();
        }
        try (ServerSocket s = printer = new ServerSocket(0)) {
            conf(true, false, R.id.rbtn2pulgadas);
        }
        PickItems a = Robolectric.buildActivity(PickItems.class, new Intent().putExtra("id_picking", picking.id)).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_cerrar_parcial));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String doc = archivo("¡Impreso!");
        has(doc, "^FDPicking P-7^FS", "^FDCliente: Ferretería^FS", "^FDPag. 1/2^FS", "^FDPag. 2/2^FS",
                "^FO30,190^A0N,26,26^FH^FDC01^FS\n^FO600,190^A0N,26,26^FH^FD1.0^FS",
                "^FO30,460^A0N,26,26^FH^FDC10^FS", "^FO30,490^GB752,2,2^FS",
                "^FO30,190^A0N,26,26^FH^FDC11^FS", "^FO30,220^A0N,26,26^FH^FDC12^FS\n^FO600,220^A0N,26,26^FH^FD12.0^FS",
                "^FO30,250^GB752,2,2^FS", "^BQN,2,3^FH^FDMA,^FS");
        assertEquals(2, doc.split("\\^XA", -1).length - 1);
        assertFalse(doc, doc.contains("%"));
    }

    @Test
    public void inventarioTicketToFileInZplAndEscPos() throws Exception {
        Inventario inv = new Inventario();
        inv.folio = "I-3";
        inv.descripcion = "Anual";
        inv.save();
        InventarioItem item = new InventarioItem();
        item.id_inventario_grupo = inv.grupo("General").id;
        item.codigo = "A1";
        item.cantidad = 4;
        item.guardar();
        InventGrupos a = Robolectric.buildActivity(InventGrupos.class, new Intent().putExtra("id_inventario", inv.id)).setup().get();
        try (ServerSocket s = printer = new ServerSocket(0)) {
            conf(true, false, R.id.rbtn3pulgadas);
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
            has(archivo("¡Impreso!"), "^FDInventario^FS", "^FDFOLIO : I-3^FS", "^FDDESC : Anual^FS",
                    "^FDUSUARIO : Ana^FS", "^FDITEMS : 1^FS", "^FDCANTIDAD : 4^FS^PQ1^XZ");
            conf(true, true, R.id.rbtn2pulgadas);
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
            String pos = archivo("¡Impreso!");
            has(pos, "   Inventario\n", "FOLIO    : I-3\n", "DESC     : Anual\n", "USUARIO  : Ana\nITEMS    : 1\nCANTIDAD : 4\n");
            assertTrue(pos.endsWith(CUT));
        }
    }

    /** The print file once the print is announced, checked against its notification. */
    static String archivo(String toast) throws Exception {
        ShadowToast.reset();
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        java.io.File file = ConfImpresoraAct.Prefe.getInstance().archivo();
        String doc = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        NotificationManager nm = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("Impresión en archivo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(file.getPath(), n.extras.getString(Notification.EXTRA_TEXT));
        // The notification keeps the first 1024 characters.
        assertTrue(doc.startsWith(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()));
        return doc;
    }

    @Test
    public void aRefusedConnectionShowsTheErrorAndOffersTheSettings() throws Exception {
        try (ServerSocket s = printer = new ServerSocket(0)) {
            conf(false, false, R.id.rbtn2pulgadas);
        }
        ESMovimientoRep rep = Robolectric.buildActivity(ESMovimientoRep.class,
                new Intent().putExtra("id_almacen_folio", folio.id).putExtra("print", true)).setup().get();
        AlertDialog d = await(ShadowAlertDialog::getLatestAlertDialog);
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Error al imprimir"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent conf = shadowOf(rep).getNextStartedActivityForResult().intent;
        assertEquals(ConfImpresoraAct.class.getName(), conf.getComponent().getClassName());
        assertFalse(conf.getBooleanExtra("modoConf", true));

        ShadowAlertDialog.reset();
        PickingItem item = new PickingItem();
        item.id_picking = picking.id;
        item.codigo = "A1";
        item.parcial = 1;
        item.guardar();
        PickItems pick = Robolectric.buildActivity(PickItems.class, new Intent().putExtra("id_picking", picking.id)).setup().get();
        pick.onOptionsItemSelected(new RoboMenuItem(R.id.action_cerrar_parcial));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        d = await(ShadowAlertDialog::getLatestAlertDialog);
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Error al imprimir"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfImpresoraAct screen = open(shadowOf(pick).getNextStartedActivity());
        fill(screen, "127.0.0.1", "9100", false, false, R.id.rbtn2pulgadas);
        assertTrue(screen.isFinishing());
    }
}

/*
 * Starts a GreenMail SMTPS server on a free port and points the app's email settings at it. It
 * then drives the email flows from the screens: the folio summary with its CSV attachment, the
 * stock report, a wrong password, a stopped server, an invalid recipient, and handing the message
 * to an Android chooser. Sending runs in the background, so the helpers press the dialog's OK
 * button, then repeatedly drain the main looper and scan every TextView on screen until the
 * expected status text appears.
 */
package com.belviria.movil.movilpost.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.es.ESExistencias;
import com.belviria.movil.movilpost.app.es.ESMovimientoRep;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.reporte.ReportesCsv;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SMTPS enables anonymous suites Conscrypt rejects
public class EmailAsyncTaskTest {
    /**
     * A dynamic port lets parallel or repeated runs avoid clashing on a fixed SMTPS port.
     */
    private final GreenMail smtp = new GreenMail(ServerSetup.SMTPS.dynamicPort());
    private Almacen almacen;
    private AlmacenFolio folio;

    @Before
    public void setUp() {
        // This must run before smtp.start(), because the socket factory property only takes effect
        // at the JVM's first default SSLSocketFactory lookup.
        trustGreenMail();
        smtp.start();
        // The login name equals the sender address, so authentication uses the configured from
        // address and password.
        smtp.setUser("avisos@tienda.test", "avisos@tienda.test", "secreto");
        AppConfigs c = AppConfigs.inst;
        c.email_host = smtp.getSmtps().getBindTo();
        // Both the plain and the secure port fields point at the single SMTPS listener, whichever
        // of them the sender picks.
        c.email_port = c.email_sport = String.valueOf(smtp.getSmtps().getPort());
        c.email_from = "avisos@tienda.test";
        c.email_psw = "secreto";
        c.email_to = "jefe@tienda.test";
        c.guardar();
        // Saving and then reading back makes the app work from the stored settings rather than
        // only the in-memory fields.
        c.leer();
        Usuario.login("Ana");
        almacen = new Almacen();
        almacen.nombre = "Central";
        Almacen.dao().insert(almacen);
        Producto p = new Producto();
        p.codigo = "A1";
        p.descripcion = "Caja, chica";
        Producto.dao().insert(p);
        folio = AlmacenFolio.crear(almacen.id, AlmacenFolio.ENTRADA);
        folio.agregar("A1", 3);
        folio.agregar("B2", 2.5);
    }

    @After
    public void tearDown() {
        smtp.stop();
    }

    @Test
    public void enviaElResumenDelFolioConSuCsv() throws Exception {
        // Without the print extra, the btnImprimir button on this screen opens the email dialog
        // instead of printing.
        ESMovimientoRep rep = Robolectric.buildActivity(ESMovimientoRep.class, new Intent().putExtra("id_almacen_folio", folio.id)).setup().get();
        View enviar = rep.findViewById(R.id.btnImprimir);
        enviar.performClick();
        // The dialog's view is a single EditText prefilled with the configured recipient.
        EditText to = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("jefe@tienda.test", to.getText().toString());
        // Adding a second address after a semicolon makes GreenMail store two received messages,
        // one per recipient.
        to.append("; ana@tienda.test");
        ok();
        // The button stays disabled while the send is running and is enabled again once the result
        // is shown.
        assertFalse(enviar.isEnabled());
        await(rep, "Email enviado.");
        assertTrue(enviar.isEnabled());

        MimeMessage[] got = smtp.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("Movimientos - Folio: " + folio.id, got[0].getSubject());
        assertEquals("[Notificaciones Suite Mobile POS <avisos@tienda.test>]", java.util.Arrays.toString(got[0].getFrom()));
        Multipart parts = (Multipart) got[0].getContent();
        String html = (String) parts.getBodyPart(0).getContent();
        // The HTML labels are padded with spaces to a common width, so the checks include that
        // padding.
        assertTrue(html, parts.getBodyPart(0).isMimeType("text/html") && html.contains("<b>Usuario                :</b> Ana")
                && html.contains("<b>Items                  :</b> 2") && html.contains("<b>Cantidad               :</b> 5.5"));
        Part csv = parts.getBodyPart(1);
        assertEquals(Part.ATTACHMENT, csv.getDisposition());
        assertTrue(csv.getFileName().startsWith("Movimientos folio " + folio.id + "-"));
        // The CSV attachment uses CRLF line ends. It holds a header and one row per item.
        String[] rows = new String(csv.getInputStream().readAllBytes()).split("\r\n");
        assertEquals("FOLIO,OPERACION,FECHA,USUARIO,DISPOSITIVO,CODIGO,DESCRIPCION,CANTIDAD", rows[0]);
        // The description contains a comma, so it is quoted. The quantity may print as 3 or 3.0,
        // and the pattern accepts both.
        assertTrue(rows[1], rows[1].matches(folio.id + ",Entrada,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,Ana," + folio.id_dispositivo + ",A1,\"Caja, chica\",3(\\.0)?"));
        // B2 has no product record, so its description column is empty.
        assertTrue(rows[2], rows[2].endsWith(",B2,,2.5"));
        assertEquals(3, rows.length);
        // After the send, FileManager.eliminarTemporales returns 0.
        assertEquals(0, com.belviria.movil.movilpost.utils.FileManager.eliminarTemporales());
    }

    @Test
    public void reporteDeExistenciasDesdeSuPantalla() throws Exception {
        ESExistencias es = Robolectric.buildActivity(ESExistencias.class, new Intent().putExtra("id_almacen", almacen.id)).setup().get();
        shadowOf(es).clickMenuItem(R.id.action_report_existencias);
        ok();
        await(es, "Email enviado.");
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("Existencias Central", m.getSubject());
        Part csv = ((Multipart) m.getContent()).getBodyPart(1);
        // Removing ".0" before each comma makes whole-number middle columns compare the same
        // whether they print as integers or decimals. Values like 2.5 are left as they are.
        assertEquals("CODIGO,DESCRIPCION,ENTRADAS,SALIDAS,EXISTENCIAS\r\nA1,\"Caja, chica\",3,0,3\r\nB2,,2.5,0,2.5\r\n",
                new String(csv.getInputStream().readAllBytes()).replace(".0,", ","));
    }

    @Test
    public void claveErroneaYServidorCaido() {
        ESMovimientoRep rep = Robolectric.buildActivity(ESMovimientoRep.class, new Intent().putExtra("id_almacen_folio", folio.id)).setup().get();
        // This changes only the in-memory setting, so the next send authenticates with a wrong
        // password.
        AppConfigs.inst.email_psw = "otra";
        rep.findViewById(R.id.btnImprimir).performClick();
        ok();
        await(rep, "Autenticación fallida.");
        assertTrue(rep.findViewById(R.id.btnImprimir).isEnabled());
        smtp.stop();
        AppConfigs.inst.email_psw = "secreto";
        // Calling enviarCorreo on a report directly raises the same recipient dialog, which ok()
        // then confirms.
        ReportesCsv.existencias(almacen).enviarCorreo(rep);
        ok();
        await(rep, "Email no enviado.");
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void destinatarioInvalidoNoEnvia() {
        ESMovimientoRep rep = Robolectric.buildActivity(ESMovimientoRep.class, new Intent().putExtra("id_almacen_folio", folio.id)).setup().get();
        rep.findViewById(R.id.btnImprimir).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("jefe@tienda.test, jefe@");
        ok();
        // The toast names only the invalid address, and nothing is sent.
        assertEquals("Correo no válido: jefe@", ShadowToast.getTextOfLatestToast());
        assertTrue(rep.findViewById(R.id.btnImprimir).isEnabled());
    }

    @Test
    public void intentEmailPasaElMensajeAUnSelector() {
        ESMovimientoRep rep = Robolectric.buildActivity(ESMovimientoRep.class, new Intent().putExtra("id_almacen_folio", folio.id)).setup().get();
        // With IntentEmail in place of SMTP, the task builds an Android send intent instead of
        // contacting the server.
        EmailAsyncTask task = new EmailAsyncTask(rep, rep.findViewById(android.R.id.content), new IntentEmail(rep));
        task.mail.setSubject("Existencias");
        task.adjuntados.add(ReportesCsv.existencias(almacen));
        task.showDialog();
        ok();
        // Waits until an activity has been started and the progress text is gone, so the chooser
        // is read only after the task has finished.
        await(rep, () -> shadowOf(rep).peekNextStartedActivity() != null && !texts(rep.getWindow().getDecorView()).contains("email..."));
        Intent chooser = shadowOf(rep).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Existencias", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The recipient comes from the configured address, because the dialog was accepted without
        // edits.
        assertArrayEquals(new String[]{"jefe@tienda.test"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The single attachment travels as a stream extra in the wrapped send intent.
        ArrayList<?> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
    }

    /**
     * Test-only trust of GreenMail's self-signed certificate (its documented way): the JDK reads
     * this property once, at the JVM's first SSLSocketFactory.getDefault().
     */
    public static void trustGreenMail() {
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
    }

    /**
     * Presses the latest dialog's positive button, then drains the main looper so any work it
     * posted runs before the caller continues.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Activity a, String text) {
        await(a, () -> texts(a.getWindow().getDecorView()).contains(text));
    }

    /**
     * Polls up to 100 times, sleeping 100 ms each time (about 10 seconds). Each round idles the
     * main looper so results posted by the background task get delivered. The final assertion
     * prints all screen text if the condition never holds.
     */
    private static void await(Activity a, BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(texts(a.getWindow().getDecorView()), done.getAsBoolean());
    }

    private static String texts(View v) {
        // Walks the view tree depth-first and joins every TextView's text with a pipe after each
        // one. This gives a flat string that the checks search.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}

/*
 * Runs the Google Drive sync through GoogleDriveActivity against a DriveServer on a loopback port,
 * then checks the Drive folder and the local Producto, Cliente and Grupo tables. start() writes
 * the server's url into the "GoogleDrive" preferences and builds a separate GoogleDrive client
 * signed in as a different account. The tests use that client to seed, edit and inspect the LDDATA
 * folder outside the activity. report() runs one sync as the account typed into editCuenta and
 * returns the report text. dir() and folder() find the folder by name on each call, so they work
 * only after a sync or createFolder has made it.
 */
package com.belviria.movil.movilpost.sync;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.api.drive.GoogleAccountCredential;
import com.belviria.movil.movilpost.api.drive.GoogleDrive;
import com.belviria.movil.movilpost.app.GoogleDriveActivity;
import com.belviria.movil.movilpost.modelo.Cliente;
import com.belviria.movil.movilpost.modelo.Grupo;
import com.belviria.movil.movilpost.modelo.Producto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DriveServer;
import standin.GoogleSignIn;
import tormeren.RequestBody;

/** catalog sync from the Google Drive screen against the Drive stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveFileSyncTest {
    DriveServer server;
    GoogleDrive drive;

    @Before public void start() throws Exception {
        // start(0) takes any free port, so its url is only known now and must be stored before any
        // activity or client is built.
        server = new DriveServer().start(0);
        // commit() writes synchronously, so the url is in place before report() creates the
        // activity.
        App.getSharedPreferences("GoogleDrive").edit().putString("url", server.url()).commit();
        drive = new GoogleDrive(GoogleSignIn.signIn("otro@gmail.com"));
    }

    @After public void stop() {
        server.stop();
    }

    String report(List<String> msgs) throws Exception {
        GoogleDriveActivity a = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editCuenta)).setText("ana@gmail.com");
        // The run and the message collection are left to the helper shared with the FTP sync test.
        return FtpFileSyncTest.report(a, msgs);
    }

    String dir() throws Exception {
        // The lookup is by folder name, so it assumes a single LDDATA folder exists.
        return drive.find("name = 'LDDATA'").id;
    }

    List<GoogleDrive.File> folder() throws Exception {
        // Drive query syntax: a quoted folder id followed by "in parents" lists that folder's
        // direct children.
        return drive.list("'" + dir() + "' in parents").files;
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * First sync for a new account, after products and clients are wiped. The folder is seeded
     * from the app's assets and imported (8 catalog rows, 3 clients, 3 groups). A second sync then
     * imports only what changed on Drive.
     */
    @Test public void newAccountSeedsFolderThenImportsChangedFiles() throws Exception {
        Producto.eliminarTodo(false);
        Cliente.dao().deleteAll();
        List<String> msgs = new ArrayList<>();

        String r = report(msgs);

        // The account typed into the screen, not the one the test client signed in with, becomes
        // the API_DRIVE credential.
        assertEquals("ana@gmail.com", GoogleAccountCredential.get("API_DRIVE").account);
        assertTrue(msgs.toString(), msgs.containsAll(List.of("Subiendo registros locales", "Explorando archivos...")));
        TreeSet<String> names = new TreeSet<>();
        for (GoogleDrive.File f : folder()) names.add(f.name);
        // The folder holds exactly one file per asset under drive. The names are compared as
        // sorted sets, so listing order does not matter.
        assertEquals(new TreeSet<>(Arrays.asList(App.getAppContext().getAssets().list("drive"))), names);
        assertTrue(r, r.contains("catalogo.csv con 8 registros"));
        assertEquals(8, Producto.dao().count("origen = ?", "FTP"));
        assertEquals(3, Cliente.dao().count("1 = 1"));
        assertEquals(3, Grupo.dao().count("1 = 1"));

        GoogleDrive.File catalogo = drive.find("name = 'catalogo.csv'");
        // Rewrites catalogo.csv to one row and adds a Sheets file named Hoja. After this, 3
        // FTP-origin products remain, which shows the earlier 8 were replaced rather than added
        // to.
        drive.update(catalogo, RequestBody.create("text/csv", b("CODIGO,DESCRIPCION\n1,Uno\n"), false));
        drive.create("Hoja", b("CODIGO,DESCRIPCION\n2,Dos\n3,Tres\n"), "application/vnd.google-apps.spreadsheet", dir());
        r = report(msgs);

        assertTrue(r, r.contains("catalogo.csv con 1 registros") && r.contains("Hoja con 2 registros"));
        assertEquals(3, Producto.dao().count("origen = ?", "FTP"));
        // Code 3 exists only in the spreadsheet, so its description proves the Sheets file was
        // read.
        assertEquals("Tres", Producto.dao().first("codigo = ?", "3").descripcion);
    }

    /**
     * With no signed-in account the background task throws, and neither the local products nor the
     * server's files change.
     */
    @Test public void noCredentialFailsAndWipesNothing() throws Exception {
        long productos = Producto.dao().count("1 = 1");
        try {
            new GoogleDriveFileSync().doInBackground();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Account no login", e.getMessage());
        }
        assertEquals(productos, Producto.dao().count("1 = 1"));
        assertTrue(server.files.isEmpty());
    }

    /** An existing folder is not seeded again; the upload file there gets the new rows appended. */
    @Test public void localProductsAppendToUploadFile() throws Exception {
        // The folder and an upload file already exist, so the sync must use them instead of
        // seeding.
        String dir = drive.createFolder("LDDATA").id, up = FileSyncTaskBase.upfilename();
        String id = drive.create(up, b("CODIGO,CODIGO_INT,FECHA,USUARIO\r\n111,,x,Ana\r\n"), "text/csv", dir).id;
        Producto.registrarLocal("999");

        String r = report(new ArrayList<>());

        String text = new String(drive.get(id).in.readAllBytes(), StandardCharsets.UTF_8);
        // The existing header and row stay first, and 999 follows with an empty CODIGO_INT.
        assertTrue(text, text.startsWith("CODIGO,CODIGO_INT,FECHA,USUARIO\r\n111,,x,Ana\r\n999,,"));
        // split gives one more piece than there are matches, hence the minus 1: the header is not
        // repeated when rows are appended.
        assertEquals(1, text.split("CODIGO_INT").length - 1);
        assertEquals(1, folder().size());
        // the fresh upload file replaces the listed one: imported once, with both rows
        assertEquals(r, r.indexOf(up), r.lastIndexOf(up));
        assertTrue(r, r.contains(up + " con 2 registros"));
        // After the sync, no product keeps origen Local.
        assertEquals(0, Producto.dao().count("origen = ?", "Local"));
    }
}

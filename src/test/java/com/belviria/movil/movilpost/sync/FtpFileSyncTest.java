/*
 * Starts an Apache FtpServer on loopback with one user whose home is a temporary folder, and fills
 * that folder with catalog files. Sync then runs either from the FTP login screen, recording its
 * progress messages and final report dialog, or by calling FtpFileSync.doInBackground directly
 * with stored login preferences. The tests check what is imported locally and what is uploaded, a
 * denied login, a failed upload, TLS data connections, appending to an existing upload file, the
 * change check driven by the sync log, and the rule that log stamps must match exactly.
 */
package com.belviria.movil.movilpost.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.FTPLoginAct;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Cliente;
import com.belviria.movil.movilpost.modelo.Grupo;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.store.Regedit;
import com.belviria.movil.movilpost.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** catalog sync from the FTP screen against Apache FtpServer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FtpFileSyncTest {
    /**
     * The numeric loopback address is used both as the listen address and in the text the screen
     * shows while connecting.
     */
    static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    FtpServer server;
    int port;
    File home;

    /**
     * Each test gets a fresh home folder, so files never carry over between tests.
     */
    @Before public void start() throws Exception {
        home = tmp.newFolder();
        serve(new FtpServerFactory(), new ListenerFactory());
    }

    /**
     * Port 0 lets the system pick a free port, which is read back after start. The user name joins
     * the screen's separate user and domain fields.
     */
    void serve(FtpServerFactory f, ListenerFactory l) throws Exception {
        l.setServerAddress(HOST);
        l.setPort(0);
        f.addListener("default", l.createListener());
        BaseUser u = new BaseUser();
        u.setName("ana@tienda");
        u.setPassword("secreta");
        u.setHomeDirectory(home.getPath());
        u.setAuthorities(List.of(new WritePermission()));
        f.getUserManager().save(u);
        server = f.createServer();
        server.start();
        // Only the started listener knows the actual bound port, so the server is cast to
        // DefaultFtpServer to reach it.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @After public void stop() {
        server.stop();
    }

    void put(String name, String text) throws Exception {
        Files.writeString(new File(home, name).toPath(), text);
    }

    String upload() throws Exception {
        // Reads the upload file from the server's home folder, under the name FileSyncTaskBase
        // gives it.
        return Files.readString(new File(home, FileSyncTaskBase.upfilename()).toPath());
    }

    FTPLoginAct screen(String pass) {
        FTPLoginAct a = Robolectric.buildActivity(FTPLoginAct.class).setup().get();
        String[] v = {HOST, "" + port, "ana", "@tienda", pass};
        int[] ids = {R.id.editIp, R.id.editPuerto, R.id.editUsuario, R.id.editUsuarioDom, R.id.editPass};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(v[i]);
        return a;
    }

    /** Taps Sincronizar, records the progress shown and returns the text of the dialog at the end. */
    static String report(Activity a, List<String> msgs) throws InterruptedException {
        ((TextView) a.findViewById(R.id.txtMsg)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                msgs.add(s.toString());
            }
        });
        // Clearing old dialogs ensures the polling below returns the report of this sync only.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.btnSincronizar).performClick();
        return await();
    }

    /**
     * Polls up to 200 times at 100 ms (about 20 seconds), idling the main looper each time, until
     * a dialog appears. It then returns that dialog's message.
     */
    static String await() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null) return shadowOf(d).getMessage().toString();
            Thread.sleep(100);
        }
        throw new AssertionError("sin informe");
    }

    @Test public void syncFromScreenUploadsLocalsAndImportsEveryFile() throws Exception {
        // After sync ftp_sync_min stays 0, and the report shows the PRO-only message for this
        // setting.
        put("config.properties", "ftp_sync_min=5\n");
        // The second row has spaces around it and is expected to be imported as the trimmed value
        // "B".
        put("grupos.csv", "grupo\nA\n B \n");
        put("clientes.csv", "CODIGO,RAZON_SOCIAL,RFC,LISTA_PRECIOS\n7,Cli,R1,2\n");
        StringBuilder cat = new StringBuilder("\uFEFFCOD,DES\n");
        // 120 catalog rows are written, but the report says the FREE version loaded 100, and
        // exactly 100 FTP products exist afterwards.
        for (int i = 1; i <= 120; i++) cat.append(i).append(",P").append(i).append('\n');
        put("lista.csv", cat.toString());
        // This headers file maps the catalog's COD and DES column names to code and description.
        put("lista.headers", "cat_col_codigo=COD\ncat_col_descripcion=DES\n");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        // The bytes are compared unchanged after the logo is copied.
        Files.write(new File(home, "logo.png").toPath(), png);
        put("precio.eti", "^XA^XZ");
        // These stale format and header files must disappear, leaving the local folders holding
        // only what the server has.
        Files.writeString(FileManager.getFormato("viejo.eti").toPath(), "x");
        Files.writeString(new File(FileManager.dirHeaders(), "viejo.headers").toPath(), "x");
        // The local record is uploaded first and then leaves the Local origin, as the count of 0
        // below shows.
        Producto.registrarLocal("999");
        List<String> msgs = new ArrayList<>();

        String r = report(screen("secreta"), msgs);

        assertTrue(msgs.toString(), msgs.containsAll(List.of("Conectando a '" + HOST + "':" + port,
                "Subiendo registros locales", "Explorando archivos...", "Procesando Catalogo")));
        for (String s : new String[]{"solo está disponible en la versión PRO", "grupo grupos.csv",
                "clientes.csv con 1 registros", "encabezado lista.headers",
                "lista.csv con 100 registros. La versión FREE solo puede cargar 100", "logo logo.png", "formato precio.eti"})
            assertTrue(s + " in " + r, r.contains(s));
        assertEquals("ftp", App.getSharedPreferences("SyncTask").getString("name", null));
        assertEquals(0, AppConfigs.inst.ftp_sync_min);
        assertTrue(upload(), upload().startsWith("CODIGO,CODIGO_INT,FECHA,USUARIO\r\n999,,"));
        assertEquals(0, Producto.dao().count("origen = ?", "Local"));
        assertEquals(100, Producto.dao().count("origen = ?", "FTP"));
        assertEquals("P1", Producto.dao().first("codigo = ?", "1").descripcion);
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(Grupo.dao().findAll().get(0).grupo, Grupo.dao().findAll().get(1).grupo));
        Cliente c = Cliente.dao().findAll().get(0);
        assertEquals("7 Cli R1 2", c.codigo + " " + c.razon_social + " " + c.rfc + " " + c.columna_precio);
        assertEquals("logo.png", Regedit.get().logo);
        assertArrayEquals(png, Files.readAllBytes(FileManager.logo().toPath()));
        assertArrayEquals(new String[]{"precio.eti"}, FileManager.dirFormatos().list());
        assertArrayEquals(new String[]{"lista.headers"}, FileManager.dirHeaders().list());
        // The home folder holds seven files plus the upload file after the sync, and the log keeps
        // eight stamps.
        assertEquals(8, FileSyncTaskBase.readLogs().length());
    }

    @Test public void wrongPasswordIsDeniedAndWipesNothing() throws Exception {
        put("grupos.csv", "grupo\nA\n");
        Producto.registrarLocal("999");
        // The counts are taken before the failed login so they can be compared afterwards: a
        // denied login must change nothing.
        long productos = Producto.dao().count("1 = 1"), grupos = Grupo.dao().count("1 = 1");

        assertEquals("Acceso denegado.", report(screen("mala"), new ArrayList<>()));
        assertEquals(productos, Producto.dao().count("1 = 1"));
        assertEquals(grupos, Grupo.dao().count("1 = 1"));
        assertEquals(1, Producto.dao().count("origen = ?", "Local"));
        // No upload file is created, so local records are never sent without a successful login.
        assertFalse(new File(home, FileSyncTaskBase.upfilename()).exists());
    }

    /** The server takes the rows and then reports the transfer failed: the rows stay local. */
    @Test public void aFailedUploadKeepsTheLocalRecords() throws Exception {
        // The server is rebuilt with an ftplet, so the upload arrives through the append command.
        server.stop();
        FtpServerFactory f = new FtpServerFactory();
        f.setFtplets(new HashMap<>(Map.of("falla", new DefaultFtplet() {
            @Override public FtpletResult onAppendStart(FtpSession s, FtpRequest r) throws FtpException, IOException {
                s.write(new DefaultFtpReply(150, "Abriendo"));
                try {
                    // The data is read fully and thrown away, so the client finishes writing
                    // before the failure reply arrives.
                    s.getDataConnection().openConnection().transferFromClient(s, OutputStream.nullOutputStream());
                } catch (Exception e) {
                    throw new IOException(e);
                }
                s.getDataConnection().closeDataConnection();
                s.write(new DefaultFtpReply(451, "Disco lleno"));
                // SKIP stops the server's default handling from writing the file or sending a
                // reply of its own.
                return FtpletResult.SKIP;
            }
        })));
        serve(f, new ListenerFactory());
        Producto.registrarLocal("999");

        // The report shows the server's reply code and text exactly as sent.
        assertEquals("451 Disco lleno", report(screen("secreta"), new ArrayList<>()));
        assertEquals(1, Producto.dao().count("origen = ?", "Local"));
    }

    /** With TLS on, the server takes data connections only under TLS as well. */
    @Test public void tlsProtectsTheDataConnections() throws Exception {
        server.stop();
        File ks = new File(tmp.getRoot(), "ftp.p12");
        // keytool creates a self-signed RSA keystore for the loopback host name, and the test
        // stops unless it exits with 0.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "ftp", "-dname", "CN=" + HOST, "-keystore", ks.getPath(), "-storepass", "secreta").start().waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(ks);
        ssl.setKeystorePassword("secreta");
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Implicit SSL on the data channel means plain-text transfers fail, so the sync below only
        // succeeds if its data connections use TLS.
        data.setImplicitSsl(true);
        ListenerFactory l = new ListenerFactory();
        l.setSslConfiguration(ssl.createSslConfiguration());
        l.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serve(new FtpServerFactory(), l);
        // The login is stored in preferences because the sync runs below without going through the
        // screen.
        login();
        App.getSharedPreferences("FTPLogin").edit().putBoolean("tls", true).commit();
        put("grupos.csv", "grupo\nA\n");
        Producto.registrarLocal("999");

        // Runs the sync on the test thread. No screen or dialog is involved.
        new FtpFileSync().doInBackground();

        assertTrue(upload(), upload().startsWith("CODIGO,CODIGO_INT,FECHA,USUARIO\r\n999,,"));
        assertEquals("A", Grupo.dao().findAll().get(0).grupo);
    }

    void login() {
        App.getSharedPreferences("FTPLogin").edit().putString("ip", HOST).putInt("puerto", port)
                .putString("usuario", "ana").putString("usuario_dom", "@tienda").putString("pass", "secreta").commit();
    }

    /** The upload file already on the server gets the new rows without a second header. */
    @Test public void uploadAppendsToExistingFile() throws Exception {
        login();
        // The upload file already holds a header and one row, written with CRLF line ends.
        put(FileSyncTaskBase.upfilename(), "CODIGO,CODIGO_INT,FECHA,USUARIO\r\n111,,x,Ana\r\n");
        Producto.registrarLocal("999");

        new FtpFileSync().doInBackground();

        assertTrue(upload(), upload().startsWith("CODIGO,CODIGO_INT,FECHA,USUARIO\r\n111,,x,Ana\r\n999,,"));
        // The header appears only once.
        assertEquals(1, upload().split("CODIGO_INT").length - 1);
        // the upload file is the only catalog: its rows come back from the terminal, to be validated
        assertEquals(2, Producto.dao().count("origen = ? AND estado = ?", "Local FTP", "Por Validar"));
        // No group file is on the server, so no groups are imported.
        assertEquals(0, Grupo.dao().count("1 = 1"));
    }

    @Test public void changeCheckFindsChangedFilesAndOpensFtpScreen() throws Exception {
        login();
        put("grupos.csv", "grupo\nA\n");
        // The first sync writes a log of file stamps, and the change check compares against it.
        new FtpFileSync().doInBackground();
        SyncScheduler timer = SyncScheduler.getAppTimer();

        assertFalse(timer.hayCambios());
        // Moving the modification time 400 days back gives grupos.csv a new stamp, so the check
        // reports a change.
        new File(home, "grupos.csv").setLastModified(System.currentTimeMillis() - 400L * 86400000);
        assertTrue(timer.hayCambios());
        // The sync intent opens the FTP login screen with sync set, which starts a sync as soon as
        // the screen is built.
        Intent i = FileSyncTaskBase.newIntentSync();
        assertEquals(FTPLoginAct.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("sync", false));
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(FTPLoginAct.class, i).setup();
        assertTrue(await().contains("grupos.csv"));
        // That sync rewrote the log with the new stamp, so no change remains.
        assertFalse(timer.hayCambios());
    }

    @Test public void eqNeedsSameCountAndEveryStamp() throws Exception {
        // The third constructor argument is the stamp that eq compares against the log's value
        // under the same name.
        FileSync a = new FileSync("a", "a", 5, "", "csv"), b = new FileSync("b", "b", 7, "", "csv");
        Set<FileSync> files = new LinkedHashSet<>(List.of(a, b));
        assertTrue(FileSyncTaskBase.eq(files, new JSONObject("{a:5,b:7}")));
        assertFalse(FileSyncTaskBase.eq(files, new JSONObject("{a:5,b:8}")));
        // An extra name in the log also fails the match, as does a missing one in the next line.
        assertFalse(FileSyncTaskBase.eq(files, new JSONObject("{a:5,b:7,c:1}")));
        assertFalse(FileSyncTaskBase.eq(files, new JSONObject("{a:5}")));
        // a file that failed is left out of the log, so the next check sees it as changed
        b.setError("x");
        FileSyncTaskBase.writeLogs(List.of(a, b));
        assertFalse(FileSyncTaskBase.eq(files));
        // Only a's stamp was written, so eq against both files is false.
        assertEquals("{\"a\":5}", FileSyncTaskBase.readLogs().toString());
    }
}

/*
 * FTP backend. The constructor reads host, port, user and the TLS choice from the FTPLogin
 * preferences and builds one client, which open, upload, readFiles and openFile all share. open
 * connects and logs in, upload appends local product records as CSV to the device's upload file,
 * and readFiles lists the working directory as FileSync entries. A streamed transfer leaves a
 * server reply pending, so completeCommand must follow each stream before the next command.
 * completeFile is that step for reads. close logs out and disconnects, ignoring errors.
 */
package com.belviria.movil.movilpost.sync;

import android.content.SharedPreferences;
import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.modelo.Producto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpFileSync extends FileSyncTask {

  private static final String TAG = FtpFileSync.class.getSimpleName();
  private static final Charset ENCODING = StandardCharsets.UTF_8;
  public final FTPClient client;
  public String ip;
  public int puerto;
  public String usuario;
  public String pass;

  public FtpFileSync() {
    final SharedPreferences pref = App.getSharedPreferences("FTPLogin");

    ip = pref.getString("ip", "ftp.sync-host.example");
    puerto = pref.getInt("puerto", FTP.DEFAULT_PORT);
    // The user is the stored name followed by the stored domain suffix, so an empty usuario still
    // yields the suffix on its own.
    usuario = pref.getString("usuario", "") + pref.getString("usuario_dom", "@sync-host.example");
    pass = pref.getString("pass", "");

    boolean usarTLS = pref.getBoolean("tls", false);
    // The client type is fixed at construction, so changing the tls setting only affects tasks
    // created afterwards.
    client = usarTLS ? new FTPSClient() : new FTPClient();
  }

  @Override public void open() throws IOException {
    notifyMessage("Conectando a '" + ip + "':" + puerto);
    client.setConnectTimeout(14 * 1000);
    // With UTF-8 on the control connection, file names with non-ASCII characters keep their text.
    client.setControlEncoding(ENCODING.displayName());
    client.setAutodetectUTF8(true);
    client.connect(ip, puerto);

    notifyMessage("Validando a '" + usuario + "'");
    // login returns false instead of throwing when the server refuses the credentials, so that
    // case is turned into an IOException here.
    if (!client.login(usuario, pass)) {
      throw new IOException("Acceso denegado.");
    }
    // Binary type keeps bytes unchanged, and passive mode makes the client open the data
    // connections. The server takes TYPE only once logged in.
    client.setFileType(FTP.BINARY_FILE_TYPE);
    client.enterLocalPassiveMode();
    // With TLS the data connections are protected as well, not only the control connection.
    if (client instanceof FTPSClient) {
      ((FTPSClient) client).execPBSZ(0);
      ((FTPSClient) client).execPROT("P");
    }
  }

  @Override public void close() {
    // Only a connected client is closed. Each step swallows its own exception, so disconnect still
    // runs when logout fails, and the second call that follows a cancel does nothing.
    if (client.isConnected()) {
      try {
        client.logout();
      } catch (Exception e) {
      }
      try {
        client.disconnect();
      } catch (Exception e) {
      }
    }
  }

  @Override protected void completeFile() {
    completeCommand();
  }

  @Override public InputStream openFile(FileSync file) throws IOException {
    // Obtenemos el contenido del archivo en un InputStream
    // No olvide llamar a completePendingCommand o abortPendingCommand
    return openReadSocket(file.name);
  }

  @Override public void readFiles() throws Exception {
    Log.d(TAG, "readFiles");
    clear();
    for (FTPFile file : client.listFiles()) {
      // Every entry that listFiles returns for the current working directory becomes one FileSync.
      add(new FileSync(file));
    }
  }

  @Override protected void upload() throws Exception {
    Log.d(TAG, "upload");
    final List<Producto> list = Producto.listarPorOrigen(ProductoMetadata.ORIGEN_LOCAL);
    // With no local records, nothing is sent and the upload file is left untouched.
    if (list.isEmpty()) return;

    final String pathUpload = upfilename();
    // Existence is checked before appending, because the append creates the file and the CSV
    // header belongs only in a new file.
    final boolean exist = hasFile(pathUpload);
    // Appending adds to the end of the file, so rows from this device's earlier uploads are kept.
    try (OutputStream out = client.appendFileStream(pathUpload)) {
      final CSVPrinter printer = //
          new CSVPrinter(new PrintWriter(out), CSVFormat.DEFAULT);
      if (!exist) {
        ProductoMetadata.append_header_csv(printer);
      }
      ProductoMetadata.append_records_csv(printer, list);
      printer.flush();
    } finally {
      notifyMessage("Completando escritura");
    }
    // The transfer reply must be read before the next command. Local records are deleted only
    // once the server confirms the transfer.
    if (!completeCommand()) {
      throw new IOException(client.getReplyString().trim());
    }
    Producto.eliminarTodoLocal();
  }

  public InputStream openReadSocket(String pathFileDir) throws IOException {
    notifyMessage("Leyendo '" + pathFileDir + "'");
    // The returned stream leaves the transfer open. After reading it, completeFile must consume
    // the server's closing reply.
    return client.retrieveFileStream(pathFileDir);
  }

  private boolean completeCommand() {
    try {
      // Failures are rethrown unchecked unless the task was cancelled. In that case close has
      // already run, so failing is expected and false is returned.
      return client.completePendingCommand();
    } catch (Exception ex) {
      if (!isCancelled()) {
        throw new RuntimeException(ex.getMessage(), ex);
      }
      return false;
    }
  }

  private void descargarArchivo(String pathFileDir, File fileDir) //
      throws IOException {
    final File file = new File(fileDir, pathFileDir);
    try (FileOutputStream out = new FileOutputStream(file)) {
      notifyMessage("Descargando '" + pathFileDir + "' en '" + fileDir + "'");
      client.retrieveFile(pathFileDir, out);
      if (!file.exists()) {
        throw new IOException("No se pudo guardar '" + file + "'");
      }
    }
  }

  private boolean hasFile(String pathFile) throws IOException {
    // Matches the exact, case-sensitive name among the names listed in the working directory.
    String[] names = client.listNames();
    for (String name : names) {
      if (name.equals(pathFile)) {
        return true;
      }
    }
    return false;
  }

  @Override public String name() {
    return "ftp";
  }

}

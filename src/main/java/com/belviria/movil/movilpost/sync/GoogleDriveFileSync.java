/*
 * Google Drive backend. An access token from the stored API_DRIVE credential builds the client,
 * and drive() creates it lazily when open has not run. All files live in one folder named LDDATA,
 * which is looked up once per task and cached in dataDir. When that folder is absent, it is
 * created and seeded with every file under the drive assets folder. upload merges local product
 * records into the device's CSV upload file and keeps the result in upfile. syncFiles then puts
 * that file's fresh metadata into the catalog list. openFile exports spreadsheets as CSV and
 * downloads other files as they are.
 */
package com.belviria.movil.movilpost.sync;

import android.content.res.AssetManager;
import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.api.drive.GoogleAccountCredential;
import com.belviria.movil.movilpost.api.drive.GoogleDrive;
import com.belviria.movil.movilpost.modelo.Producto;

import tormeren.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

import juno.io.IOUtils;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class GoogleDriveFileSync extends FileSyncTask {

  private static final String TAG = GoogleDriveFileSync.class.getSimpleName();

  private GoogleDrive drive;
  private GoogleDrive.File dataDir;
  public boolean uploadDefaultFiles;
  public GoogleDrive.File upfile;

  /**
   * Synchronized on the task, so concurrent callers build only one client. open() assigns drive,
   * so after a successful open the field is set.
   */
  public GoogleDrive drive() throws Exception {
    synchronized (this) {
      if (drive == null) {
        open();
      }
      return drive;
    }
  }

  @Override public void open() throws Exception {
    Log.d(TAG, "open");
    final GoogleAccountCredential account = GoogleAccountCredential.get("API_DRIVE");
    // Without a stored credential the task fails with an unchecked exception before any network
    // call.
    if (account == null) {
      throw new RuntimeException("Account no login");
    }
    final String token = account.getToken();
    Log.d(TAG, "access_token obtenido");
    drive = new GoogleDrive(token);
  }

  @Override public InputStream openFile(FileSync file) throws Exception {
    // Native spreadsheets have no binary content to download, so they are exported. mimeType must
    // not be null here.
    if (file.mimeType.equals("application/vnd.google-apps.spreadsheet")) {
      // Export the spreadsheet as CSV
      return drive().export(file.id, "text/csv").in;
    } else {
      // Use the normal download link
      return drive().get(file.id).in;
    }
  }

  @Override public void readFiles() throws Exception {
    Log.d(TAG, "readFiles");
    clear();
    for (GoogleDrive.File file : listFiles().files) {
      add(new FileSync(file));
    }
  }

  private void uploadDefaultFiles(GoogleDrive.File dataDir) throws Exception {
    Log.d(TAG, "uploadDefaultFiles[" + dataDir + "]");
    // The flag records that this task created and seeded a new data folder.
    this.uploadDefaultFiles = true;
    final AssetManager assets = App.getAppContext().getAssets();
    // Each asset is uploaded under its own name as generic binary content. Any failure stops the
    // rest of the seeding and propagates out of getDataDir.
    for (String assetName : assets.list("drive")) {
      try (InputStream in = assets.open("drive/" + assetName)) {
        drive().create(assetName, in, "application/octet-stream", dataDir.id);
      }
    }
  }

  public synchronized GoogleDrive.File getDataDir() throws Exception {
    Log.d(TAG, "getDataDir");
    // Cached for the life of the task, so later calls make no query.
    if (dataDir != null) return dataDir;
    final String folderName = "LDDATA";
    final String folderType = "application/vnd.google-apps.folder";
    dataDir = drive().find("name = '" + folderName + "'" + " and " //
        + "mimeType = '" + folderType + "'" + " and " //
        + "trashed = false");
    // The query matches any non-trashed folder named LDDATA visible to the token. A new one is
    // created and filled only when none is found.
    if (dataDir == null) {
      dataDir = drive().createFolder(folderName);
      uploadDefaultFiles(dataDir);
    }
    return dataDir;
  }

  public GoogleDrive.FileList listFiles() throws Exception {
    GoogleDrive.File dataDir = getDataDir();
    Log.d(TAG, "listFiles[" + dataDir + "]");
    // Lists only direct children of the data folder, leaving out subfolders and trashed items.
    return drive().list("'" + dataDir.id + "' in parents and "
        + "mimeType != 'application/vnd.google-apps.folder' and "
        + "trashed = false");
  }

  public GoogleDrive.File getFile(String fileName) throws Exception {
    final GoogleDrive.File dataDir = getDataDir();
    // Returns null when no file of that exact name is in the data folder, which upload treats as a
    // new file.
    return drive().find( //
        "'" + dataDir.id + "' in parents and "
            + "mimeType != 'application/vnd.google-apps.folder' and " //
            + "trashed = false and " //
            + "name = '" + fileName + "'");
  }

  @Override protected void upload() throws Exception {
    Log.d(TAG, "upload");
    List<Producto> list = Producto.listarPorOrigen(ProductoMetadata.ORIGEN_LOCAL);
    if (list.isEmpty()) return;

    final String upfilename = upfilename();
    upfile = getFile(upfilename);
    // Drive offers no append here, so the whole file is rebuilt in memory: existing bytes first,
    // then the new rows.
    try (ByteArrayOutputStream arrOut = IOUtils.arrayOutputStream()) {
      final CSVPrinter printer = //
          new CSVPrinter(new PrintWriter(arrOut), CSVFormat.DEFAULT);
      final boolean exist = upfile != null;
      if (exist) {
        // The old content is copied into the buffer before the printer writes, so the header
        // appears once, at the top. Example: a file with a header and 3 rows, plus 2 local
        // records, is sent back as a header and 5 rows.
        drive().get(upfile.id).writeTo(arrOut);
      } else {
        ProductoMetadata.append_header_csv(printer);
      }
      ProductoMetadata.append_records_csv(printer, list);
      printer.flush();

      if (exist) {
        // The merged bytes replace the content of the existing file identified by upfile, and
        // upfile takes the returned metadata.
        byte[] bytes = arrOut.toByteArray();
        RequestBody data = RequestBody.create("text/csv", bytes, false);
        upfile = drive().update(upfile, data);
        Log.i(TAG, "update " + upfile.name + ":" + upfile.modifiedTime.getTime());
      } else {
        byte[] bytes = arrOut.toByteArray();
        String mimeType = "text/csv";
        String dataDirId = getDataDir().id;
        upfile = drive().create(upfilename, bytes, mimeType, dataDirId);
      }
      // Local records are deleted only after the update or create call has returned without an
      // exception.
      Producto.eliminarTodoLocal();
      notifyMessage("Completando escritura");
    } catch (Exception e) {
      // The exception is logged and rethrown, so the local records stay and doInBackground still
      // closes the task and reports the failure.
      Log.e(TAG, e.getMessage(), e);
      throw e;
    }
  }

  @Override public String name() {
    return "drive";
  }

  @Override public List<FileSync> syncFiles() throws Exception {
    // upfile is set only when upload sent records in this run. Its entry from readFiles, matched
    // by id, is swapped for one built from upfile, so the list carries the metadata returned by
    // the update or create.
    if (upfile != null) {
      for (FileSync catalogo : catalogos) {
        if (upfile.id.equals(catalogo.id)) {
          catalogos.remove(catalogo);
          break;
        }
      }
      FileSync catalogo = new FileSync(upfile);
      catalogos.add(catalogo);
    }
    return super.syncFiles();
  }
}

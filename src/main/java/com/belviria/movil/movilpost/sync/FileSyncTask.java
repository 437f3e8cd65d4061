/*
 * Sorts incoming synced files into slots by name and type, then replaces the device's local data
 * with their contents in this order: configuration, groups, clients, headers, product catalogs,
 * logo, label formats. add() classifies each file, files() lists what is queued, and syncFiles()
 * runs the import, deleting the old data of each kind before loading new data, even when no file
 * of that kind was queued. Each procesar method reads through the abstract openFile, records a
 * message, warning or error on the FileSync instead of throwing, and reports completion through
 * the completeFile hook. Catalog rows share the catalogoCount counter across files, which clear()
 * does not reset.
 */
package com.belviria.movil.movilpost.sync;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Cliente;
import com.belviria.movil.movilpost.modelo.Grupo;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.reporte.internal.ReportTxt;
import com.belviria.movil.movilpost.store.Regedit;
import com.belviria.movil.movilpost.utils.CsvReader;
import com.belviria.movil.movilpost.utils.FileManager;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import juno.io.IOUtils;

/**
 * Subclasses supply openFile for the file source and may override completeFile to track progress.
 */
public abstract class FileSyncTask extends FileSyncTaskBase {

    private static final String TAG = FileSyncTask.class.getSimpleName();
    /**
     * Used only to read config.properties; catalogs use AppConfigs.inst.cat_encoding instead.
     */
    private static final Charset ENCODING = StandardCharsets.UTF_8;

    /**
     * Names starting with "up-" sort after all others. Names of the same kind compare by String
     * order, so two catalogs with the same name compare as equal and the TreeSet keeps only the
     * first one added.
     */
    static final Comparator<FileSync> ORDER_BY_NAME = (o1, o2) -> {
        String name1 = o1.name;
        String name2 = o2.name;

        // For example, "up-precios.csv" against "base.csv" returns 1 here, so "base.csv" is
        // imported first.
        if (name1.startsWith("up-") && !name2.startsWith("up-")) {
            return 1;
        }

        if (name2.startsWith("up-") && !name1.startsWith("up-")) {
            return -1;
        }

        return name1.compareTo(name2);
    };

    /**
     * Single slots: a later file of the same kind replaces the one queued earlier.
     */
    public FileSync config;
    public FileSync clientes;
    public FileSync grupos;
    public FileSync logo;

    /**
     * HashSet iteration order is unspecified, so headers and formats are processed in no fixed
     * order.
     */
    public Set<FileSync> formatos = new HashSet<>();
    public Set<FileSync> headers = new HashSet<>();
    public Set<FileSync> catalogos = new TreeSet<>(ORDER_BY_NAME);
    /**
     * When true, each CSV import wraps its rows in one SQLite transaction, so an exception on any
     * row rolls back every row of that file.
     */
    public boolean dbTransaction = true;

    /** usado para controlar el limite de productos cuando es version free */
    public int catalogoCount = 0;

    private static final int LIMIT_COUNT_FREE = 100;

    public boolean add(FileSync file) {
        // Lowercased only for matching; the FileSync keeps its original name, which later becomes
        // the saved file name.
        String name = file.name.toLowerCase();
        switch (name) {
            case "config.properties":
                config = file;
                return true;
        }

        // A Google Sheets file counts as CSV whatever its name, so mimeType must be non-null for
        // names not ending in ".csv".
        if (name.endsWith(".csv") || file.mimeType.equals("application/vnd.google-apps.spreadsheet")) {

            // Prefix match: "grupos_norte.csv" and "GRUPOS.csv" both land in this single slot.
            if (name.startsWith("grupos")) {
                grupos = file;
            } else if (name.startsWith("clientes")) {
                clientes = file;
            } else {
                catalogos.add(file);
            }
            return true;
        }

        if (name.endsWith(".eti")) {
            formatos.add(file);
            return true;
        }

        if (name.endsWith(".headers")) {
            headers.add(file);
            return true;
        }

        // Only one logo is kept; whichever image is added last wins.
        if (name.endsWith(".png") || name.endsWith(".jpg")) {
            logo = file;
            return true;
        }
        // Unrecognised files, such as "notas.txt", are rejected and not queued.
        return false;
    }

    /**
     * catalogoCount and dbTransaction are left as they are.
     */
    public void clear() {
        Log.d(TAG, "clear()");
        config = null;
        clientes = null;
        grupos = null;
        logo = null;

        formatos.clear();
        headers.clear();
        catalogos.clear();
    }

    public Set<FileSync> files() {
        Log.d(TAG, "files()");
        // The 4 covers the config, clientes, grupos and logo slots.
        Set<FileSync> set = new LinkedHashSet<>(4 + formatos.size() + headers.size() + catalogos.size());

        if (config != null) {
            set.add(config);
        }

        if (clientes != null) {
            set.add(clientes);
        }

        if (grupos != null) {
            set.add(grupos);
        }

        set.addAll(headers);
        set.addAll(catalogos);
        set.addAll(formatos);

        if (logo != null) {
            set.add(logo);
        }

        return set;
    }

    @Override
    public List<FileSync> syncFiles() throws Exception {
        Log.d(TAG, "syncFiles");
        List<FileSync> lista = new ArrayList<>();

        if (config != null) {
            notifyMessage("Procesando archivo de configuración");
            lista.add(procesarConfig(config));
        }

        notifyMessage("Eliminando Grupos");
        // The table is emptied even without a groups file, so a sync with no groups file leaves no
        // groups.
        Grupo.dao().deleteAll();
        if (grupos != null) {
            notifyMessage("Procesando archivo de grupos");
            lista.add(procesarGrupos(grupos));
        }

        notifyMessage("Eliminando clientes");
        Cliente.dao().deleteAll();
        if (clientes != null) {
            notifyMessage("Procesando clientes");
            lista.add(procesarClientes(clientes));
        }

        notifyMessage("Eliminando Headers");
        FileManager.borrar(FileManager.dirHeaders());
        for (FileSync header : headers) {
            notifyMessage("Procesando Headers");
            lista.add(procesarHeader(header));
        }

        notifyMessage("Eliminando antiguo Catalogo");
        // Products are cleared once before any catalog loads, and Producto.syncTableOfCopy runs
        // once after all of them, so every catalog adds to the same fresh set.
        Producto.eliminarTodo(true);
        for (FileSync file : catalogos) {
            notifyMessage("Procesando Catalogo");
            lista.add(procesarCAT(file));
        }
        Producto.syncTableOfCopy();

        notifyMessage("Eliminando el logo");
        // This local shadows the field; this.logo is the queued file, while this File is the copy
        // already on the device.
        File logo = FileManager.logo();
        if (logo.exists()) {
            logo.delete();
        }
        if (this.logo != null) {
            notifyMessage("Procesando Logo");
            lista.add(procesarLogo(this.logo));
        }

        File formatos = FileManager.dirFormatos();
        notifyMessage("Eliminando formatos de '" + formatos + "'");
        FileManager.borrar(formatos);
        for (FileSync file : this.formatos) {
            notifyMessage("Procesando Formatos");
            lista.add(procesarETI(file));
        }

        notifyMessage("Proceso de informe terminado.");
        // Called only after every step, since each procesar method stores its failure on the
        // FileSync rather than throwing.
        writeLogs(lista);

        return lista;
    }

    public FileSync procesarLogo(FileSync fs) {
        fs.tag = "Logo";
        try {
            descargarEnCarpeta(fs, FileManager.privateFilesDir());

            // The name is saved only after the download succeeds; on failure the catch skips it.
            Regedit py = Regedit.get();
            py.logo = fs.name;
            py.guardar();

            fs.setMessage("Se importó el logo <strong>" + fs.name + "</strong>");
        } catch (Exception e) {
            fs.setError("No se pudo importar el archivo <strong>" + fs.name + "</strong>", e);
        }
        return fs;
    }

    public FileSync procesarETI(FileSync fs) {
        fs.tag = "Etiqueta";
        try {
            descargarEnCarpeta(fs, FileManager.dirFormatos());

            fs.setMessage("Se importó el formato <strong>" + fs.name + "</strong>");
        } catch (Exception e) {
            fs.setError("No se pudo importar el archivo <strong>" + fs.name + "</strong>", e);
        }
        return fs;
    }

    public FileSync procesarHeader(FileSync fs) {
        fs.tag = "Header";
        try {
            descargarEnCarpeta(fs, FileManager.dirHeaders());

            fs.setMessage("Se importó el encabezado <strong>" + fs.name + "</strong>");
        } catch (Exception e) {
            fs.setError("No se pudo importar el archivo <strong>" + fs.name + "</strong>", e);
        }
        return fs;
    }

    public FileSync procesarConfig(FileSync fs) {
        fs.tag = "Configuración";

        KeyGen lisence = KeyGen.get();
        // Without an active key the file is only flagged with a warning, and this early return
        // skips the completeFile call.
        if (!lisence.llave_activa()) {
            fs.warn = "El archivo <strong>" + fs.name + "</strong> <br/> solo está disponible en la versión PRO";
            return fs;
        }

        try (InputStream in = openFile(fs)) {
            AppConfigs configs = AppConfigs.inst;
            SharedPreferences props = configs.leerProp(new InputStreamReader(in, ENCODING));
            // Saved before MascaraCapQR and ReportTxt read the same properties.
            configs.guardar();

            MascaraCapQR.escribirProp(props);
            ReportTxt.Conf.escribirProp(props);

            fs.setMessage("Se importó el archivo <strong>" + fs.name + "</strong>");

        } catch (Exception e) {
            fs.setError("No se pudo importar el archivo <strong>" + fs.name + "</strong>", e);
        } finally {
            notifyMessage("Completando '" + fs.name + "'");
        }
        // Runs after the finally block, so completion is reported on success and on error alike.
        this.completeFile();
        return fs;
    }

    public FileSync procesarGrupos(FileSync fs) {
        fs.tag = "Grupos";
        try (InputStream in = openFile(fs);
             CsvReader csv = new CsvReader.Builder(in).build()) {
            Grupo grupo;

            SQLiteDatabase db = DB.openWrite();
            boolean usarTransaccion = this.dbTransaction;
            try {
                if (usarTransaccion) {
                    db.beginTransaction();
                }
                while (csv.next()) {
                    // A row that throws ends the transaction without success, so no group from
                    // this file is kept and the catch records the error.
                    grupo = GrupoMetadata.csvToGrupo(csv);
                    Grupo.dao().insert(grupo);
                }
                if (usarTransaccion) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (usarTransaccion) {
                    db.endTransaction();
                }
            }

            fs.setMessage("Se importó el grupo <strong>" + fs.name + "</strong>");
        } catch (Exception e) {
            fs.setError("No se pudo importar el archivo <strong>" + fs.name + "</strong>", e);
        } finally {
            notifyMessage("Completando '" + fs.name + "'");
        }
        this.completeFile();
        return fs;
    }

    public FileSync procesarClientes(FileSync fs) {
        fs.tag = "Clientes";
        try (InputStream in = openFile(fs);
             CsvReader csv = new CsvReader.Builder(in).build()) {
            int cont = 0;
            Cliente cliente;

            SQLiteDatabase db = DB.openWrite();
            boolean usarTransaccion = this.dbTransaction;
            try {
                if (usarTransaccion) {
                    db.beginTransaction();
                }
                while (csv.next()) {
                    cliente = ClienteMetadata.csvToCliente(csv);

                    // cont counts only rows whose sync() returns true, so the message may report
                    // fewer records than the file has.
                    if (cliente.sync()) {
                        cont++;
                    }
                }
                if (usarTransaccion) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (usarTransaccion) {
                    db.endTransaction();
                }
            }

            fs.setMessage("Se importó el catálogo <strong>" + fs.name + "</strong>" + " con <strong>" + cont + "</strong> registros.");
        } catch (Exception e) {
            fs.setError("No se pudo importar el archivo <strong>" + fs.name + "</strong>", e);
        } finally {
            notifyMessage("Completando '" + fs.name + "'");
        }
        this.completeFile();
        return fs;
    }

    public FileSync procesarCAT(FileSync fs) {
        fs.tag = "Catalogo";
        try (InputStream in = openFile(fs);
             CsvReader csv = new CsvReader.Builder(in, AppConfigs.inst.cat_encoding).build()) {

            int cont = 0;
            ProductoMetadata productoMetadata;
            Producto producto;

            SQLiteDatabase db = DB.openWrite();
            boolean usarTransaccion = this.dbTransaction;
            try {
                if (usarTransaccion) {
                    db.beginTransaction();
                }

                // The column names decide once per file how every row is read.
                boolean esDeUnaTerminal = ProductoMetadata.esDeUnaTerminal(csv.getColumnNames());
                productoMetadata = ProductoMetadata.of(fs.name, fs.ext);

                // The key is checked once per file, not per row.
                boolean isProActivo = KeyGen.get().llave_activa();
                if (isProActivo) {
                    while (csv.next()) {
                        producto = productoMetadata.csvToProducto(csv, esDeUnaTerminal);
                        if (producto.sincronizar()) {
                            cont++;
                        }
                    }
                    fs.setMessage("Se importó el catálogo <strong>" + fs.name + "</strong>" + " con <strong>" + cont + "</strong> registros.");
                } else {
                    // catalogoCount counts rows read, not rows stored, and carries over between
                    // catalogs: with files of 150 and 40 rows, the first stops after 100 and the
                    // second loads none.
                    while (csv.next() && catalogoCount < LIMIT_COUNT_FREE) {
                        producto = productoMetadata.csvToProducto(csv, esDeUnaTerminal);
                        if (producto.sincronizar()) {
                            cont++;
                        }
                        catalogoCount++;
                    }

                    // The warning depends on the shared counter, so a file of exactly 100 rows
                    // gets it even though nothing was skipped.
                    if (catalogoCount >= LIMIT_COUNT_FREE) {
                        fs.warn = "Se importó el catálogo <strong>" + fs.name + "</strong>"
                                + " con <strong>" + cont + "</strong> registros."
                                + " La versión FREE solo puede cargar 100 registros."
                                + " Para actualizar todos los registros, por favor, actualice a la versión PRO.";
                    } else {
                        fs.setMessage("Se importó el catálogo <strong>" + fs.name + "</strong>" + " con <strong>" + cont + "</strong> registros.");
                    }
                }

                // Reached only when no row threw, so the rows are committed only when every row
                // went through.
                if (usarTransaccion) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (usarTransaccion) {
                    db.endTransaction();
                }
            }

        } catch (Exception e) {
            fs.setError("No se pudo importar el archivo <strong>" + fs.name + "</strong>", e);
        } finally {
            notifyMessage("Completando '" + fs.name + "'");
        }
        this.completeFile();
        return fs;
    }

    /**
     * Copies the file into carpeta under its own name, rejecting names that would resolve outside
     * carpeta.
     */
    public void descargarEnCarpeta(FileSync fs, File carpeta) throws Exception {
        File out = new File(carpeta, fs.name);
        String base = carpeta.getCanonicalPath();
        // The trailing separator stops a sibling folder from passing: with base "/files/formatos",
        // a path under "/files/formatos2" would otherwise match the prefix.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        // For example, "../logo.png" resolves to the parent of carpeta, fails this check and is
        // never opened.
        if (!out.getCanonicalPath().startsWith(base)) {
            // completeFile is called on rejection and in the finally below, so each call reports
            // completion whether it succeeds or fails.
            this.completeFile();
            throw new IOException("Nombre de archivo no válido '" + fs.name + "'");
        }
        notifyMessage("Descargando '" + fs.name + "' en '" + carpeta + "'");
        // The output file is created or overwritten before copying, so a failed copy can leave a
        // partial file behind.
        try (InputStream in = openFile(fs);
             FileOutputStream fout = new FileOutputStream(out);
        ) {
            IOUtils.copy(in, fout);
        } finally {
            this.completeFile();
        }
        // Checked after both streams are closed, so a successful copy is already complete on disk.
        if (!out.exists()) {
            throw new IOException("No se pudo guardar '" + out + "'");
        }
    }

    /**
     * Empty by default; each import step calls it once, whether directly or through
     * descargarEnCarpeta, so an override can count finished files.
     */
    protected void completeFile() {

    }

    /**
     * Each call must return a new stream, since every caller closes it when its try-with-resources
     * block ends.
     */
    public abstract InputStream openFile(FileSync fs) throws Exception;
}

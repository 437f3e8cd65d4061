/*
 * Static helpers for app storage paths and file operations on Android. path() and file() join
 * segments and create missing directories before returning, so callers can write immediately.
 * Temporary files are created in the private cache with a timestamp suffix and recorded in a
 * static list, which eliminarTemporales() drains as deletions succeed. read() and write() log an
 * IOException and return null or false. export() copies a file into the shared Documents area,
 * through MediaStore on Android 11 and later and through a direct file path before that.
 */
package com.belviria.movil.movilpost.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.store.Regedit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import juno.io.Files;
import juno.io.IOUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * Clase para el acceso rápido archivos desde la
 * carpeta priada o publica del almacenamiento de la app
 *
 */
public final class FileManager {

    private static final String TAG = "FileManager";
    /**
     * String path to Android/data on external storage, computed once at class load.
     */
    public static final String androidData = Environment.getExternalStorageDirectory()
            + File.separator
            + "Android"
            + File.separator
            + "data";

    /**
     * Process-wide list of files made by crearTemp that eliminarTemporales has not yet deleted.
     */
    private static final ArrayList<File> temporales = new ArrayList<>();

    /**
     * Hidden file named .smpp in the public files directory; file() creates that directory if
     * needed.
     */
    public static File prueba() {
        return file(publicFilesDir(), ".smpp");
    }

    /**
     * The logo file name is read from the Regedit settings.
     */
    public static File logo() {
        return file(privateFilesDir(), Regedit.get().logo);
    }

    public static File dirFormatos() {
        return path(privateFilesDir(), "formatos");
    }

    public static File dirHeaders() {
        return path(privateFilesDir(), "headers");
    }

    public static File getFormato(String nombre) {
        return new File(dirFormatos(), nombre);
    }

    /**
     * Keeps names ending in .eti but not .blade.eti, compared in lower case, so "Caja.ETI" is
     * listed while "base.blade.eti" is not; the result is sorted by path.
     */
    public static File[] formatos() {
        File[] archivos = dirFormatos().listFiles(file -> {
            String name = file.getName().toLowerCase();
            return name.endsWith(".eti") && !name.endsWith(".blade.eti");
        });
        Arrays.sort(archivos);
        return archivos;
    }

    /**
     * The name is basename, then a seconds-resolution timestamp, then ext, which must include its
     * dot, e.g. ("ticket", ".pdf") gives ticket<yyyyMMdd_HHmmss>.pdf. Two calls in the same second
     * with the same arguments get the same file. deleteOnExit is a second route to removal if
     * eliminarTemporales is never called.
     */
    public static File crearTemp(String basename, String ext) {
        String fecha = Formatter.fdate("yyyyMMdd_HHmmss");
        File temp = file(privateCacheDir(), basename + fecha + ext);
        temporales.add(temp);
        temp.deleteOnExit();
        Log.i(TAG, "crearTemp: " + temp);
        return temp;
    }

    /**
     * Returns how many files were deleted in this call; files whose delete fails stay in the list
     * so a later call retries them.
     */
    public static int eliminarTemporales() {
        if (temporales.isEmpty())
            return 0;

        ArrayList<File> eliminados = new ArrayList<>();

        for (File temp : temporales) {
            try {
                if (temp.delete())
                    eliminados.add(temp);
            } catch (Exception ignore) {}
        }
        // Removing after the loop, rather than inside it, avoids modifying the list while
        // iterating over it.
        temporales.removeAll(eliminados);
        return eliminados.size();
    }

    /**
     * The temp file keeps the asset's base name and extension, e.g. asset "fmt/a.eti" becomes
     * a<timestamp>.eti in the private cache. The try-with-resources closes both the asset stream
     * and the output stream.
     */
    public static File assetToFile(String asset) throws Exception {
        InputStream is = App.getAppContext().getAssets().open(asset);
        File file = new File(asset);
        file = crearTemp(basename(file), "." + ext(file));
        try (is; FileOutputStream fos = new FileOutputStream(file)) {
            IOUtils.copy(is, fos);
        }
        return file;
    }

    public static File publicFilesDir() {
        return App.getApp().getExternalFilesDir(null);
    }

    public static File publicCacheDir() {
        return App.getApp().getExternalCacheDir();
    }

    public static File privateFilesDir() {
        return App.getApp().getFilesDir();
    }

    public static File privateCacheDir() {
        return App.getAppContext().getCacheDir();
    }

    /**
     * Joins items with the separator, skipping it when the path built so far already ends with
     * one, e.g. ('/', "a/", "b", "c") gives "a/b/c". A leading separator on a later item is not
     * checked, so ("a", "/b") gives "a//b"; an empty array gives "".
     */
    public static String fPath(char separator, Object[] items) {
        StringBuilder path = new StringBuilder();

        for (int i = 0; i < items.length; ++i) {
            if (i > 0 && path.charAt(path.length() - 1) != separator)
                path.append(separator);
            path.append(items[i]);
        }
        return path.toString();
    }

    public static String fPath(Object... items) {
        return fPath(File.separatorChar, items);
    }

    /**
     * Creates the directory and its parents when missing and returns it either way; a null
     * directory passes through, which file() relies on when a path has no parent.
     */
    public static File path(File directory) {
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
            Log.i(TAG, "Creates the directory : " + directory);
        }
        return directory;
    }

    public static File path(String directory) {
        return path(new File(directory));
    }

    public static File path(Object... items) {
        return path(fPath(items));
    }

    /**
     * Creates only the parent directories; the file itself is not created.
     */
    public static File file(String path) {
        File file = new File(path);
        path(file.getParentFile());
        return file;
    }

    public static File file(Object... items) {
        return file(fPath(items));
    }

    public static void copy(File file, OutputStream output) throws IOException {
        Files.copy(file, output);
    }

    /**
     * Returns null both when the file does not exist and when reading fails, so callers cannot
     * tell the two apart.
     */
    public static String read(File file) {
        try {
            return file.exists() ? Files.readString(file, "UTF-8") : null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Writes content.toString(), appending or overwriting as the flag says.
     */
    public static boolean write(File file, Object content, boolean append) {
        try {
            Files.write(file, content.toString(), append);
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    public static String ext(File file) {
        return ext(file.toString());
    }

    public static String ext(String file) {
        return FilenameUtils.getExtension(file);
    }

    public static String basename(File file) {
        return basename(file.toString());
    }

    public static String basename(String file) {
        return FilenameUtils.getBaseName(file);
    }

    /**
     * Deletes depth-first, emptying a directory before deleting it because File.delete cannot
     * remove a directory that still has entries; delete results are not checked.
     */
    public static void borrar(File file) {
        if (file.isDirectory())
            borrar(file.listFiles());
        Log.d(TAG, "borrar: " + file);
        file.delete();
    }

    /**
     * A null array, which listFiles returns when it cannot list a directory, is ignored.
     */
    public static void borrar(File... files) {
        if (files == null)
            return;

        for (File file : files) {
            borrar(file);
        }
    }

    public static void borrar(List<File> files) {
        borrar(files.toArray(new File[0]));
    }

    /**
     * FilenameUtils returns an empty string, not null, for a name without an extension, and that
     * string is still passed to the MIME lookup.
     */
    public static String getMimeType(String path) {
        String extension = ext(path);
        if (extension != null)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return null;
    }

    public static Uri export(File file) throws IOException {
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
            // Places the file in a fixed subfolder of the shared Documents directory.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/Suite Mobile POS Legacy");

            ContentResolver resolver = App.getAppContext().getContentResolver();
            // insert returns null when no record could be created, which is turned into an
            // IOException.
            uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);

            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) {
                    throw new IOException("Failed to open output stream.");
                }

                copy(file, stream);
            }

        } else {
            // Before Android 11 the copy goes into a Reportes subfolder of that same Documents
            // folder; file() creates the missing directories.
            File target = file(
                    Environment.getExternalStorageDirectory(),
                    Environment.DIRECTORY_DOCUMENTS,
                    "Suite Mobile POS Legacy",
                    "Reportes",
                    file.getName()
            );

            try (OutputStream stream = new FileOutputStream(target)) {
                copy(file, stream);
            }

            uri = Uri.parse("file://" + target.getAbsolutePath());
        }

        return uri;
    }
}

// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class Files {
    private Files() {
    }

    /** The file's text, read as UTF-8. */
    public static char[] readCharArray(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return IOUtils.readCharArray(in);
        }
    }

    public static String readString(File file, String charset) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), charset);
    }

    /** Writes text as UTF-8, appending or replacing the file. */
    public static void write(File file, String text, boolean append) throws IOException {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Copies the file's bytes to out, which stays open. */
    public static void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            IOUtils.copy(in, out);
        }
    }
}

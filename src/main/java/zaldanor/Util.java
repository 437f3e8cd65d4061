/*
 * Static helpers for the printer code: a stream copy with a 4096-byte buffer, closing that skips
 * nulls, a sleep that respects interrupts, reading a whole file into memory, and reversing an
 * array in place. The private constructor prevents instances.
 */
package zaldanor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilidades de entrada/salida y de hilos para los sockets de impresora.
 */
public final class Util {

    private Util() {
    }

    /**
     * Copies until the end of the stream. Neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 only at the end of the stream, so a short read simply loops again.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Null entries are skipped and close errors are ignored.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c == null) {
                continue;
            }
            try {
                // Only IOException is swallowed; any other exception propagates and skips the
                // remaining closeables.
                c.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * An interrupt ends the wait early and keeps the thread's interrupted flag set.
     */
    public static void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Setting the flag again lets code further up the stack see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public static byte[] readAsBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // file.length() only sizes the initial buffer; the stream grows if more bytes arrive,
            // and the file is closed by try-with-resources even when the copy fails.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            copy(in, out);
            return out.toByteArray();
        }
    }

    /**
     * Reverses the array in place.
     */
    public static <T> void reverse(T[] array) {
        // Example: length 5 swaps 0 with 4 and 1 with 3 and leaves 2 in place; for an empty array
        // j starts at -1, so nothing runs.
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            T tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }
}

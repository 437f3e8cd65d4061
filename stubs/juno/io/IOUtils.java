// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class IOUtils {
    private IOUtils() {
    }

    /** Copies everything from in to out and returns the number of bytes; neither is closed. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long count = 0;
        for (int n; (n = in.read(buf)) != -1; count += n) {
            out.write(buf, 0, n);
        }
        out.flush();
        return count;
    }

    /** Closes c, ignoring null and any IOException. */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads the rest of the stream as UTF-8 text; the stream stays open. */
    public static char[] readCharArray(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) != -1; ) {
            sb.append(buf, 0, n);
        }
        char[] chars = new char[sb.length()];
        sb.getChars(0, sb.length(), chars, 0);
        return chars;
    }

    /** Same as readCharArray(InputStream). */
    public static char[] toCharArray(InputStream in) throws IOException {
        return readCharArray(in);
    }

    /** An in-memory output stream. */
    public static ByteArrayOutputStream arrayOutputStream() {
        return new ByteArrayOutputStream();
    }
}

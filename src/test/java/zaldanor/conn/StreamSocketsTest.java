/*
 * Checks two simple sockets. OutputStreamSocket passes string bytes to its stream and closes it.
 * DebuggerSocket copies raw bytes to System.out. BYTES is the UTF-8 encoding of the label, so ñ
 * takes two bytes, and both tests compare against it.
 */
package zaldanor.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class StreamSocketsTest {
    static final byte[] BYTES = "^XA^FDAño^FS^XZ".getBytes(StandardCharsets.UTF_8);

    @Test
    public void outputStreamSocketPassesBytesOnAndClosesTheStream() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        OutputStreamSocket socket = new OutputStreamSocket(out);
        socket.open();
        socket.writeString("^XA^FDAño^FS^XZ");
        socket.close();
        // writeString encodes the text as UTF-8, matching BYTES byte for byte.
        assertArrayEquals(BYTES, out.toByteArray());
        assertTrue(closed.get());
    }

    @Test
    public void debuggerSocketWritesToStandardOutput() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is redirected to a buffer and restored in finally, so a failing write cannot
        // leave later tests printing into it.
        System.setOut(new PrintStream(out));
        try {
            DebuggerSocket socket = new DebuggerSocket();
            socket.open();
            // The bytes come out exactly as given, with no newline added.
            socket.write(BYTES);
            socket.close();
        } finally {
            System.setOut(stdout);
        }
        assertArrayEquals(BYTES, out.toByteArray());
    }
}

/*
 * Checks how writeAsciiBuffer splits text into chunks. The socket is an OutputStreamSocket
 * subclass that records each write's length in chunks, then passes the bytes on to out.
 */
package zaldanor.conn;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PrinterSocketTest {

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final List<Integer> chunks = new ArrayList<>();
    final PrinterSocket socket = new OutputStreamSocket(out) {
        @Override
        public void write(byte[] buf, int off, int len) throws java.io.IOException {
            chunks.add(len);
            super.write(buf, off, len);
        }
    };

    @Test
    public void writeAsciiBufferSendsChunks() throws Exception {
        char[] text = new char[2500];
        Arrays.fill(text, 'x');
        text[2499] = 'z';
        socket.writeAsciiBuffer(new String(text), 1024);
        // 2500 chars at 1024 per chunk gives 1024 + 1024 + 452 = 2500.
        assertEquals(Arrays.asList(1024, 1024, 452), chunks);
        // Read back as ISO-8859-1, one byte per char. The final z shows the short tail chunk
        // arrived last and intact.
        assertEquals(new String(text), out.toString("ISO-8859-1"));
    }

    @Test
    public void emptyTextWritesNothing() throws Exception {
        // The one-argument form with empty text makes no write call at all.
        socket.writeAsciiBuffer("");
        assertEquals(Collections.emptyList(), chunks);
    }
}

/*
 * Checks FileSocket, which sends printer output to a file. Written bytes land in the file and
 * read() returns them, and every open truncates the file.
 */
package zaldanor.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSocketTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheFileAndReopeningEmptiesIt() throws Exception {
        File file = new File(tmp.getRoot(), "ticket.prn");
        FileSocket socket = new FileSocket(file);
        socket.open();
        socket.writeString("CLS\r\n");
        // read() returns the bytes written since open, before close.
        assertArrayEquals("CLS\r\n".getBytes(StandardCharsets.UTF_8), socket.read());
        socket.close();
        assertEquals("CLS\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Opening again empties the file even when nothing is written.
        socket.open();
        socket.close();
        assertEquals(0, file.length());
    }

    @Test(expected = IOException.class)
    public void aDirectoryCannotBeOpened() throws Exception {
        // A directory cannot be opened as an output file, so open throws IOException.
        new FileSocket(tmp.getRoot()).open();
    }
}

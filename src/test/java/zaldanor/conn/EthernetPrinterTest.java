/*
 * Checks EthernetPrinter over TCP against a ServerSocket bound to loopback. Written bytes must
 * reach the accepting side, and connecting to a port with no listener must fail with IOException.
 */
package zaldanor.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EthernetPrinterTest {

    @Test
    public void writesToTheListener() throws Exception {
        // Port 0 picks a free port, and backlog 1 allows the single pending connection the printer
        // makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            EthernetPrinter printer = new EthernetPrinter("127.0.0.1", server.getLocalPort());
            printer.open();
            // accept comes after open, because open is what connects; until then the backlog holds
            // the connection.
            try (Socket client = server.accept()) {
                printer.writeString("^XA^FDÑ^FS^XZ");
                assertTrue(printer.isConnected());
                printer.close();
                assertFalse(printer.isConnected());
                // readAllBytes returns only once the printer has closed, so it sees every byte
                // written, including the two UTF-8 bytes of Ñ.
                byte[] got = client.getInputStream().readAllBytes();
                assertEquals("^XA^FDÑ^FS^XZ", new String(got, StandardCharsets.UTF_8));
            }
        }
    }

    @Test(expected = IOException.class)
    public void refusedConnectionFails() throws Exception {
        int port;
        // The port is bound and released at once, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        new EthernetPrinter("127.0.0.1", port).open(2000);
    }
}

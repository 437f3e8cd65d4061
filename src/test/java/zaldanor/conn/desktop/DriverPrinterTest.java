/*
 * Checks DriverPrinter, which sends raw bytes to a named print queue through javax.print. The
 * first test uses lpadmin to point the queue at a loopback ServerSocket, prints two documents, and
 * reads each one as a separate connection. The second test drives waitForPrint with a proxy
 * DocPrintJob that reports failure. The third opens a queue that does not exist. The queue name is
 * the only thing the tests share.
 */
package zaldanor.conn.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.event.PrintJobListener;

import org.junit.Test;

/**
 * Needs CUPS and its raw queue "zaldanor_test", which .ci/run adds; the test points that queue's
 * device at a loopback listener of its own.
 */
public class DriverPrinterTest {
    static final String QUEUE = "zaldanor_test";

    @Test
    public void printsRawBytesThroughTheCupsQueue() throws Exception {
        // Fails early with a clear message when the queue is missing, instead of failing later in
        // lpadmin or open.
        assertTrue("CUPS queue " + QUEUE + " (.ci/run) is not listed",
                Arrays.stream(DriverPrinter.printers()).anyMatch(p -> p.name().equals(QUEUE)));
        try (ServerSocket server = new ServerSocket(0)) {
            // A 30 second accept timeout makes a job that never arrives fail the test instead of
            // hanging it.
            server.setSoTimeout(30000);
            String uri = "socket://127.0.0.1:" + server.getLocalPort();
            // lpadmin -v sets the queue's device URI; exit code 0 means the change was accepted.
            assertEquals(0, new ProcessBuilder("lpadmin", "-p", QUEUE, "-v", uri).inheritIO().start().waitFor());
            DriverPrinter printer = new DriverPrinter(QUEUE);
            // The printer reports the device URI that was just set, so it reads the connection
            // from the queue as it is after lpadmin.
            assertEquals(uri, printer.getPrinterConnection());
            printer.open();
            printer.writeString("^XA^FDAño^FS^XZ");
            // a chunk sent before close is a job of its own
            printer.out.flush();
            printer.writeString("^XA^XZ");
            printer.close();
            // Each document arrives on a separate connection, in print order, and is read to end
            // of stream.
            for (String doc : new String[]{"^XA^FDAño^FS^XZ", "^XA^XZ"}) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    assertEquals(doc, out.toString("UTF-8"));
                }
            }
        }
    }

    /** A job that the service reports failed is an error, not a print. */
    @Test
    public void aFailedJobIsAnError() {
        PrintJobListener[] listener = new PrintJobListener[1];
        // The proxy keeps the listener passed to addPrintJobListener and calls printJobFailed when
        // print is invoked. So waitForPrint must register its listener before printing, and must
        // turn the failure into a PrintException.
        DocPrintJob job = (DocPrintJob) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DocPrintJob.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addPrintJobListener")) listener[0] = (PrintJobListener) args[0];
                    if (method.getName().equals("print")) listener[0].printJobFailed(null);
                    return null;
                });
        assertThrows(PrintException.class, () -> new DriverPrinter(QUEUE).waitForPrint(job, null, null));
    }

    @Test(expected = java.io.IOException.class)
    public void anUnknownQueueCannotBeOpened() throws Exception {
        // A queue name the system does not know fails at open with IOException.
        new DriverPrinter("zaldanor_no_such_queue").open();
    }
}

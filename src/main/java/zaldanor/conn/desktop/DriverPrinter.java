/*
 * Wraps one print service, known by its name, as a byte-stream printer connection. `open` creates
 * a print job, and bytes written go into a flushing stream. Each flushed chunk is sent as one raw
 * document, and the call waits for the job to report back. Printer details (name, info and
 * resolution from the service, then driver, connection and manufacturer from the registry or from
 * CUPS commands) load whenever a service is set. The getters trigger a lookup by id on first use.
 * Static helpers list services in reversed lookup order, find one by exact name and fill a combo
 * box.
 */
package zaldanor.conn.desktop;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.swing.JComboBox;

import zaldanor.Util;
import zaldanor.conn.PrinterSocket;
import zaldanor.conn.desktop.internal.CupsUtils;
import zaldanor.conn.desktop.internal.WinUtils;
import zaldanor.conn.internal.FlushOutputStream;

public class DriverPrinter extends PrinterSocket {

    /**
     * Name the printer was requested by, never null because of the constructor check. It is used
     * for lookup, for `name()` and for the Windows registry path.
     */
    public final String printerId;
    private PrinterResolution printerResolution;
    private String printerInfo;
    private String printerName;
    private String printerManufacturer;
    private String printerDriver;
    private String printerConnection;
    private PrintService printerService;
    /**
     * Job that the next flushed chunk will use. It is null before `open` and after `close`, which
     * is all `isConnected` checks.
     */
    protected DocPrintJob mJob;
    protected FlushOutputStream out;

    /**
     * Any object is accepted and its `toString` becomes the id. No lookup happens here; it waits
     * until `getPrinterService` is first called.
     */
    public DriverPrinter(Object printerName) {
        if (printerName == null) {
            throw new RuntimeException("printername == null");
        }
        this.printerId = printerName.toString();
    }

    /**
     * The id comes from the service name, and `setPrinterService` loads the details at once. So
     * this constructor reads attributes and may run registry reads or `lpoptions`/`lpstat`.
     */
    public DriverPrinter(PrintService p) {
        this(p.getName());
        setPrinterService(p);
    }

    /**
     * The null test is on the argument, but attributes are read from the `printerService` field.
     * Callers must assign the field first, as `setPrinterService` does.
     */
    public void load(PrintService p) {
        if (p == null) {
            return;
        }
        AttributeSet aset = printerService.getAttributes();
        PrinterName pname = (PrinterName) aset.get(PrinterName.class);
        if (pname != null) {
            setPrinterName(pname.getValue());
        }
        PrinterInfo pinfo = ((PrinterInfo) aset.get(PrinterInfo.class));
        if (pinfo != null) {
            setPrinterInfo(pinfo.getValue());
        }
        // This stays null when the service has no default resolution; `toString` skips the density
        // line in that case.
        setPrinterResolution((PrinterResolution) printerService.getDefaultAttributeValue(PrinterResolution.class));

        // The platform helpers overwrite driver, connection and manufacturer. The CUPS path calls
        // `getPrinterName()`, which returns at once because the field is already set here.
        if (WinUtils.isWindows()) {
            WinUtils.fillAttributes(this);
        } else {
            CupsUtils.fillAttributes(this);
        }

    }

    /**
     * Lazy lookup by id. If no service matches, the field stays null, so this lookup runs again on
     * every later getter call.
     */
    public PrintService getPrinterService() {
        if (printerService == null) {
            printerService = findPrintService(printerId);
            setPrinterService(printerService);
        }
        return printerService;
    }

    public void setPrinterService(PrintService printerService) {
        this.printerService = printerService;
        load(printerService);
    }

    public String getPrinterName() {
        // Calling this first makes sure the loaded details are filled before the field is
        // returned.
        getPrinterService();
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getPrinterInfo() {
        getPrinterService();
        return printerInfo;
    }

    public void setPrinterInfo(String printerInfo) {
        this.printerInfo = printerInfo;
    }

    public PrinterResolution getPrinterResolution() {
        getPrinterService();
        return printerResolution;
    }

    public void setPrinterResolution(PrinterResolution printerResolution) {
        this.printerResolution = printerResolution;
    }

    public String getPrinterDriver() {
        getPrinterService();
        return printerDriver;
    }

    public void setPrinterDriver(String printerDriver) {
        this.printerDriver = printerDriver;
    }

    public String getPrinterConnection() {
        getPrinterService();
        return printerConnection;
    }

    public void setPrinterConnection(String printerConnection) {
        this.printerConnection = printerConnection;
    }

    public String getPrinterManufacturer() {
        getPrinterService();
        return printerManufacturer;
    }

    public void setPrinterManufacturer(String printerManufacturer) {
        this.printerManufacturer = printerManufacturer;
    }

    /**
     * Asks for every media value the service supports, with no flavor or attribute filter, and
     * casts the result to a `Media` array.
     */
    public Media[] getSupportedMedia() {
        return (Media[]) getPrinterService().getSupportedAttributeValues(Media.class, null, null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Id: ").append(printerId).append("\n");
        sb.append("Name: ").append(getPrinterName()).append("\n");
        sb.append("Driver: ").append(getPrinterDriver()).append("\n");
        PrinterResolution pr = getPrinterResolution();
        if (pr != null) {
            // Only the feed-direction resolution is shown, in dots per inch.
            int idpi = pr.getFeedResolution(PrinterResolution.DPI);
            sb.append("Density: ").append(idpi).append("dpi").append("\n");
        }
        sb.append("Connection: ").append(getPrinterConnection()).append("\n");
        sb.append("Manufacturer: ").append(getPrinterManufacturer()).append("\n");
        return sb.toString();
    }

    @Override
    public void open(int timeout) throws IOException {
        // Dropping any earlier job and stream first lets `open` be called again on an already open
        // printer.
        close();
        PrintService ps = getPrinterService();
        if (ps == null) {
            throw new IOException("not found " + printerId);
        }
        mJob = ps.createPrintJob();
        // Each chunk passed to writeTo goes out as its own document. A job takes only one, so the
        // first chunk uses the job created here and each chunk leaves a new one for the next.
        out = new FlushOutputStream() {
            @Override
            public void writeTo(byte[] data) throws IOException {
                DocPrintJob job = mJob;
                mJob = ps.createPrintJob();
                // `doPrint` blocks until the job reports an event, so each flush waits for its own
                // document before returning.
                doPrint(job, data);
            }
        };
    }

    @Override
    public boolean isConnected() throws IOException {
        // True from `open` until `close`; the device itself is not queried.
        return mJob != null;
    }

    @Override
    public void close() {
        Util.closeQuietly(out);
        // Clearing the job makes `isConnected` report false.
        mJob = null;
    }

    @Override
    public String name() {
        return printerId;
    }

    public void doPrint(DocPrintJob job, byte[] data) throws IOException {
        try {
            // `AUTOSENSE` leaves format detection of the raw bytes to the service; no document
            // attributes are passed.
            SimpleDoc pdoc = new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
            HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            aset.add(new JobName("Thermal Printer Raw Print", Locale.getDefault()));
            waitForPrint(job, pdoc, aset);
        } catch (PrintException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Blocks until the job reports any event. A failure or cancellation then throws, and an
     * interrupt ends the wait with an error. There is no timeout.
     */
    protected void waitForPrint(DocPrintJob job, Doc doc, PrintRequestAttributeSet attr) throws PrintException {
        // The listener may run on another thread, so the flag and the failure reason are atomics
        // for the polling loop to see.
        final AtomicBoolean notifier = new AtomicBoolean(false);
        final AtomicReference<String> fallo = new AtomicReference<>();
        // The listener is registered before `print` so events fired during the call are not
        // missed.
        job.addPrintJobListener(new PrintJobListener() {
            @Override
            public void printDataTransferCompleted(
                    PrintJobEvent pje
            ) {
                System.out.println(".printDataTransferCompleted()");
                // Data transfer completing also ends the wait, so the method can return before the
                // page is actually printed.
                notifier.set(true);
            }

            @Override
            public void printJobCompleted(
                    PrintJobEvent pje
            ) {
                System.out.println(".printJobCompleted()");
                notifier.set(true);
            }

            @Override
            public void printJobFailed(
                    PrintJobEvent pje
            ) {
                System.out.println(".printJobFailed()");
                // The reason is stored before the flag is set, so once the loop sees the flag the
                // reason check below finds it.
                fallo.set("failed");
                notifier.set(true);
            }

            @Override
            public void printJobCanceled(
                    PrintJobEvent pje
            ) {
                System.out.println(".printJobCanceled()");
                fallo.set("canceled");
                notifier.set(true);
            }

            @Override
            public void printJobNoMoreEvents(
                    PrintJobEvent pje
            ) {
                System.out.println(".printJobNoMoreEvents()");
                notifier.set(true);
            }

            @Override
            public void printJobRequiresAttention(
                    PrintJobEvent pje
            ) {
                System.out.println(".printJobRequiresAttention()");
                notifier.set(true);
            }
        });
        job.print(doc, attr);
        while (!notifier.get()) {
            try {
                // Polls every 100 ms. If no event ever arrives, this loop never ends.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // Restores the interrupt status that catching the exception cleared, so callers
                // can still see it.
                Thread.currentThread().interrupt();
                throw new PrintException(ex);
            }

        }
        if (fallo.get() != null) {
            throw new PrintException("print job " + fallo.get());
        }
    }

    @Override
    public byte[] read() throws IOException {
        // Reading back from the printer is not offered; this always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void writeByte(int data) throws IOException {
        // Depends on `open` having created `out`.
        out.write(data);
    }

    /**
     * One wrapper per service, each built through the service constructor. Listing therefore loads
     * details and runs the platform helper once per printer.
     */
    public static DriverPrinter[] printers() {
        PrintService[] pss = services();
        int size = pss.length;
        DriverPrinter[] ret = new DriverPrinter[size];
        for (int i = 0; i < size; i++) {
            ret[i] = new DriverPrinter(pss[i]);
        }
        return ret;
    }

    public static PrintService[] services() {
        // Null flavor and null attributes ask for every service the lookup knows.
        PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, null);
        Util.reverse(pss); // Lista as impressoras do bottom pra cima
        return pss;
    }

    /**
     * Tries an exact, case-sensitive name match over all services first. If that fails, it asks
     * the lookup filtered by a `PrinterName` attribute, still checking the exact name. Returns
     * null when neither finds one.
     */
    public static PrintService findPrintService(String printerName) {
        PrintService[] pss = services();
        for (PrintService p : pss) {
            if (p.getName().equals(printerName)) {
                return p;
            }
        }
        return findPrintServiceAset(printerName);
    }

    public static PrintService findPrintServiceAset(String name) {
        Attribute nameAttr = new PrinterName(name, null);
        AttributeSet aset = new HashAttributeSet();
        aset.add(nameAttr);
        PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, aset);
        for (PrintService p : pss) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Uses the same reversed order as `services()`, so item index i is service i. The default
     * service's index is selected; if the default is null or absent, no selection is made here.
     */
    public static void fill(JComboBox cmb) {
        PrintService[] pss = services();
        PrintService default_ = PrintServiceLookup.lookupDefaultPrintService();
        cmb.removeAllItems();
        for (int i = 0; i < pss.length; i++) {
            cmb.addItem(pss[i].getName());
            if (pss[i].equals(default_)) {
                cmb.setSelectedIndex(i);
            }
        }
    }

}

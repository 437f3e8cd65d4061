package zaldanor.conn.desktop.internal;

import java.util.Locale;

import zaldanor.conn.desktop.DriverPrinter;

public final class WinUtils {

    private WinUtils() {
    }

    /**
     * Any failure, including a missing key, returns null; callers treat null as absent.
     */
    public static String readRegString(int root, String path, String key) {
        try {
            return WinReg.readString(root, path, key);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return null;
    }

    public static boolean isWindows() {
        // Case-insensitive substring test on os.name.
        String OS = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        return (OS.contains("win"));
    }

    /**
     * Reads the machine-level printer key named by printerId. The manufacturer comes from its
     * PnPData subkey.
     */
    public static void fillAttributes(DriverPrinter p) {
        String printer = p.printerId;
        String REGISTRY_PATH = "SYSTEM\\CurrentControlSet\\Control\\Print\\Printers\\" + printer;
        final int HKEY_LOCAL_MACHINE = -2147483646;
        final int HKEY_CURRENT_USER = -2147483647;
        String REGISTRY_OPTION = "Printer Driver";
        String driver = readRegString(HKEY_LOCAL_MACHINE, REGISTRY_PATH, REGISTRY_OPTION);
        REGISTRY_OPTION = "Port"; // usb001
        String port = readRegString(HKEY_LOCAL_MACHINE, REGISTRY_PATH, REGISTRY_OPTION);
        REGISTRY_OPTION = "Manufacturer";
        String manufacturer = readRegString(HKEY_LOCAL_MACHINE, REGISTRY_PATH + "\\PnPData", REGISTRY_OPTION);
        // Fall back to the per-user printer connection when no local driver entry exists
        if (driver == null) {
            String GuidPrinter = readRegString(HKEY_CURRENT_USER, "Printers\\Connections\\" + printer, "GuidPrinter");
            if (GuidPrinter != null) {// Acha no rgeistry da impressora
                // Example: ",,srv01,Label" becomes "srv01". An id that does not match the pattern
                // is used unchanged.
                String PATH_MACHINE = "Software\\Microsoft\\Windows NT\\CurrentVersion\\Print\\Providers\\Client Side Rendering Print Provider\\Servers\\"
                        + printer.replaceAll(",,(.+),.+", "$1") + "\\Printers\\"
                        + GuidPrinter;
                driver = readRegString(HKEY_LOCAL_MACHINE, PATH_MACHINE, "Printer Driver");
                // Only driver and port are replaced here; the manufacturer keeps the local lookup
                // result.
                port = readRegString(HKEY_LOCAL_MACHINE, PATH_MACHINE + "\\DsSpooler", "portName");
            }
        }
        p.setPrinterDriver(driver);
        p.setPrinterConnection(port);
        p.setPrinterManufacturer(manufacturer);
    }

    public static void main(String[] args) throws Exception {
        System.out.println(WinReg.readString(-2147483646, "SYSTEM\\CurrentControlSet\\Control\\Print\\Printers\\4BARCODE 4B-2033PA (Copiar 1)\\PnPData", "Manufacturer"));
    }

}

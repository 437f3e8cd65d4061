/*
 * Fills a printer's driver, port and manufacturer from the Windows registry, keyed by the printer
 * id. The driver and port come from the local printer key and the manufacturer from its `PnPData`
 * subkey. If there is no local driver entry, the per-user connection GUID leads to the client-side
 * rendering key for driver and port. `isWindows` picks this class over the CUPS one.
 */
package zaldanor.conn.desktop.internal;

import java.util.Locale;

import zaldanor.conn.desktop.DriverPrinter;

public final class WinUtils {

    private WinUtils() {
    }

    /**
     * Any exception is printed and turned into null, so a missing key or value reads as null.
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
        // Case-insensitive test for "win" anywhere in the `os.name` property.
        String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        return (os.contains("win"));
    }

    public static void fillAttributes(DriverPrinter p) {
        String printer = p.printerId;
        String registryPath = "SYSTEM\\CurrentControlSet\\Control\\Print\\Printers\\" + printer;
        String registryOption = "Printer Driver";
        String driver = readRegString(WinReg.HKEY_LOCAL_MACHINE, registryPath, registryOption);
        registryOption = "Port"; // usb001
        String port = readRegString(WinReg.HKEY_LOCAL_MACHINE, registryPath, registryOption);
        registryOption = "Manufacturer";
        String manufacturer = readRegString(WinReg.HKEY_LOCAL_MACHINE, registryPath + "\\PnPData", registryOption);
        // Fall back to the per-user printer connection when no local driver entry exists
        if (driver == null) {
            String guidPrinter = readRegString(WinReg.HKEY_CURRENT_USER, "Printers\\Connections\\" + printer, "GuidPrinter");
            if (guidPrinter != null) {// Acha no rgeistry da impressora
                String machinePath = "Software\\Microsoft\\Windows NT\\CurrentVersion\\Print\\Providers\\Client Side Rendering Print Provider\\Servers\\"
                        + printer.replaceAll(",,(.+),.+", "$1") + "\\Printers\\"
                        + guidPrinter;
                driver = readRegString(WinReg.HKEY_LOCAL_MACHINE, machinePath, "Printer Driver");
                port = readRegString(WinReg.HKEY_LOCAL_MACHINE, machinePath + "\\DsSpooler", "portName");
            }
        }
        // All three values are set even when null. The manufacturer is never re-read in the
        // fallback path.
        p.setPrinterDriver(driver);
        p.setPrinterConnection(port);
        p.setPrinterManufacturer(manufacturer);
    }

    /**
     * Reads one fixed registry value directly through `WinReg`, so exceptions propagate here
     * instead of being swallowed.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(WinReg.readString(WinReg.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Control\\Print\\Printers\\4BARCODE 4B-2033PA (Copiar 1)\\PnPData", "Manufacturer"));
    }

}

/*
 * Builds TSPL command lines from typed arguments and writes each one straight to the PrinterSocket
 * through sendcommand, which appends CR LF and turns IOException into UncheckedIOException. No
 * state is kept, so commands reach the printer exactly in call order: layout settings, cls, the
 * drawing commands, then print. Quoted text passes through escape, while numbers and names are
 * inserted unchanged.
 */
package zaldanor.tspl;

import java.io.IOException;
import java.io.UncheckedIOException;

import zaldanor.Util;
import zaldanor.conn.PrinterSocket;

/**
 * Sends TSPL commands to a printer socket as they are called, each ended by CR LF. Write errors are
 * rethrown as UncheckedIOException with the original message.
 */
public class TSPL {

    private final PrinterSocket socket;

    public TSPL(PrinterSocket socket) {
        this.socket = socket;
    }

    /**
     * Escapes text that goes inside double quotes: a quote becomes \["].
     */
    public static String escape(String text) {
        // Null becomes an empty string; for example, say "hi" becomes say \["]hi\["].
        return text == null ? "" : text.replace("\"", "\\[\"]");
    }

    public void sendcommand(String command) {
        try {
            // The whole line goes out in one write, so commands never interleave within one TSPL
            // object.
            socket.writeString(command + "\r\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    public void delay(int millis) {
        Util.delay(millis);
    }

    /**
     * Clears the image buffer.
     */
    public void cls() {
        sendcommand("CLS");
    }

    /**
     * Label width and height in inches, such as "2.30" and "1.25".
     */
    public void size(String width, String height) {
        // The strings are sent unchanged, so the caller chooses the precision.
        sendcommand("SIZE " + width + "," + height);
    }

    /**
     * Gap between labels and its offset, in inches; 0,0 is continuous paper.
     */
    public void gap(float gap, float offset) {
        // Floats are concatenated with Float.toString, which always uses a dot; for example,
        // gap(0, 0) sends GAP 0.0,0.0.
        sendcommand("GAP " + gap + "," + offset);
    }

    public void setRibbonOff() {
        sendcommand("SET RIBBON OFF");
    }

    /**
     * Print direction (0 or 1) and mirror (0 normal, 1 mirrored).
     */
    public void direction(int direction, int mirror) {
        // Example: direction(1, 0) sends DIRECTION 1,0.
        sendcommand("DIRECTION " + direction + "," + mirror);
    }

    public void reference(int x, int y) {
        sendcommand("REFERENCE " + x + "," + y);
    }

    /**
     * Extra feed after each label, in inches.
     */
    public void offset(float inches) {
        sendcommand("OFFSET " + inches);
    }

    public void codepage(String codepage) {
        sendcommand("CODEPAGE " + codepage);
    }

    /**
     * @param font     a built-in font ("1" to "8") or a downloaded one ("A.FNT")
     * @param rotation 0, 90, 180 or 270 degrees
     */
    public void text(int x, int y, String font, int rotation, int xMul, int yMul, String content) {
        // The font is quoted but not escaped, while the content is escaped; for example, text(10,
        // 20, "3", 0, 1, 1, "A") sends TEXT 10,20,"3",0,1,1,"A".
        sendcommand("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMul + ","
                + yMul + ",\"" + escape(content) + "\"");
    }

    /**
     * Prints the buffer: sets labels, each copies times.
     */
    public void print(int sets, int copies) {
        // Example: print(1, 2) sends PRINT 1,2.
        sendcommand("PRINT " + sets + "," + copies);
    }

    /**
     * @param ecc      error correction: L, M, Q or H
     * @param cell     module width in dots
     * @param mode     A automatic, M manual
     * @param model    M1 or M2
     * @param mask     S0 to S8
     */
    public void qrcode(int x, int y, String ecc, int cell, String mode, int rotation, String model,
                       String mask, String content) {
        // Example: qrcode(10, 10, "L", 4, "A", 0, "M2", "S7", "x") sends QRCODE
        // 10,10,L,4,A,0,M2,S7,"x".
        sendcommand("QRCODE " + x + "," + y + "," + ecc + "," + cell + "," + mode + "," + rotation
                + "," + model + "," + mask + ",\"" + escape(content) + "\"");
    }
}

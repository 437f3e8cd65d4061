/*
 * Assembles ZPL II commands and writes each one to the PrinterSocket as is; a label opens with
 * start and closes with end, with settings and fields in between. Field commands join an origin
 * from origin, which adds sumX to x, with data from field. field escapes the text through
 * formatField under ^FH while autoFormatHex is set. Each enum carries the single character its
 * option puts in a command.
 */
package zaldanor.zpl;

import java.io.IOException;
import java.io.UncheckedIOException;

import zaldanor.Util;
import zaldanor.conn.PrinterSocket;

/**
 * Sends ZPL II commands to a printer socket as they are called. Write errors are rethrown as
 * UncheckedIOException with the original message.
 */
public class Zpl {

    public enum Font {
        /**
         * The code follows ^A or ^CF to name the font.
         */
        ZERO('0'), A('A');

        final char code;

        Font(char code) {
            this.code = code;
        }
    }

    public enum PrintOrientation {
        INVERT('I');

        final char code;

        PrintOrientation(char code) {
            this.code = code;
        }
    }

    public enum TrackingMode {
        CONTINUOUS('N');

        final char code;

        TrackingMode(char code) {
            this.code = code;
        }
    }

    public enum ErrorCorrectionLevel {
        /**
         * Only the name is used, as the first character of the QR field data.
         */
        L
    }

    private final PrinterSocket socket;

    /**
     * Added to every field's x position.
     */
    private int sumX;

    /**
     * When true, field text goes out escaped by formatField under ^FH; when false it is sent as
     * given.
     */
    public boolean autoFormatHex = true;

    /**
     * The socket may be null when only formatField is used.
     */
    public Zpl(PrinterSocket socket) {
        // Each command method writes through the socket, so with a null socket only formatField
        // works.
        this.socket = socket;
    }

    public void sendcommand(String command) {
        try {
            // No separator is added; every ZPL command begins with ^, so concatenated commands
            // stay distinct.
            socket.writeString(command);
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    public void delay(int millis) {
        Util.delay(millis);
    }

    public void start() {
        sendcommand("^XA");
    }

    public void end() {
        sendcommand("^XZ");
    }

    public void print(int copies) {
        sendcommand("^PQ" + copies);
    }

    /**
     * Print width and label length, in dots.
     */
    public void size(int widthDots, int heightDots) {
        // Two commands in one write; for example, size(812, 1218) sends ^PW812^LL1218.
        sendcommand("^PW" + widthDots + "^LL" + heightDots);
    }

    /**
     * Default font for the fields that name none.
     */
    public void font(Font font, int height, int width) {
        // Example: font(Font.A, 30, 20) sends ^CFA,30,20.
        sendcommand("^CF" + font.code + "," + height + "," + width);
    }

    public void text(int x, int y, String text) {
        // Example: with sumX 10 and autoFormatHex on, text(5, 20, "a^b") sends
        // ^FO15,20^FH^FDa_5Eb^FS.
        sendcommand(origin(x, y) + field(text));
    }

    /**
     * The width is left out, so the font keeps its default width.
     */
    public void text(int x, int y, Font font, int height, String text) {
        // N after the font code is the normal, unrotated orientation.
        sendcommand(origin(x, y) + "^A" + font.code + "N," + height + field(text));
    }

    public void text(int x, int y, Font font, int height, int width, String text) {
        // Example: text(0, 0, Font.ZERO, 30, 20, "x") sends ^FO0,0^A0N,30,20 followed by the
        // field.
        sendcommand(origin(x, y) + "^A" + font.code + "N," + height + "," + width + field(text));
    }

    /**
     * QR code with automatic data input, for example ^BQN,2,4^FH^FDLA,data^FS.
     */
    public void qrcode(int x, int y, int model, int magnification, ErrorCorrectionLevel level, String data) {
        // The field text starts with the level letter and A, so level L and data "X" give LA,X;
        // that prefix has no characters formatField changes.
        sendcommand(origin(x, y) + "^BQN," + model + "," + magnification + field(level.name() + "A," + data));
    }

    public void setSumX(int sumX) {
        // Only fields sent after this call are shifted, and y is never changed.
        this.sumX = sumX;
    }

    public void labelTop(int dots) {
        sendcommand("^LT" + dots);
    }

    public void labelShift(int dots) {
        sendcommand("^LS" + dots);
    }

    public void labelHome(int x, int y) {
        sendcommand("^LH" + x + "," + y);
    }

    public void printOrientation(PrintOrientation orientation) {
        sendcommand("^PO" + orientation.code);
    }

    public void trackingMode(TrackingMode mode) {
        sendcommand("^MN" + mode.code);
    }

    /**
     * Turns mirror-image printing off.
     */
    public void printImageOfLabelOff() {
        sendcommand("^PMN");
    }

    /**
     * Module width, wide to narrow ratio and height of the bar codes that follow.
     */
    public void barcodeFieldDefault(int moduleWidth, int ratio, int height) {
        sendcommand("^BY" + moduleWidth + "," + ratio + "," + height);
    }

    /**
     * Field data encoded as UTF-8 (^CI28).
     */
    public void utf8() {
        sendcommand("^CI28");
    }

    /**
     * Escapes the text for a ^FH field: '^', '~', the hex indicator '_' and control characters
     * become _ plus two hex digits, so "a^b" gives "a_5Eb".
     */
    public String formatField(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Every escaped character is below 0x80, so %02X always gives exactly two digits; for
            // example, a tab gives _09 and an underscore gives _5F.
            if (c == '^' || c == '~' || c == '_' || c < 0x20 || c == 0x7F) {
                // Escaping the hex indicator itself keeps a literal underscore from being read as
                // the start of a code.
                sb.append('_').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String origin(int x, int y) {
        return "^FO" + (x + sumX) + "," + y;
    }

    private String field(String text) {
        if (autoFormatHex) {
            // ^FH tells the printer to decode the _XX sequences that formatField produced.
            return "^FH^FD" + formatField(text) + "^FS";
        }
        // Without ^FH the text is sent unchanged, so the caller must keep ^ and ~ out of it.
        return "^FD" + text + "^FS";
    }
}

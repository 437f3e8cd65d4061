/*
 * Wraps a PrinterSocket and turns each call into raw ESC/POS bytes that are written immediately;
 * nothing is buffered here. Byte commands go through write and text through the socket's
 * writeString with the IBM437 charset, and both turn IOException into UncheckedIOException.
 * setBold and the println variants return this so calls can be chained, while the other commands
 * return nothing. QR data is encoded separately as UTF-8.
 */
package zaldanor.escpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import zaldanor.Util;
import zaldanor.conn.PrinterSocket;

/**
 * Sends ESC/POS commands to a printer socket as they are called. Text is encoded in code page 437,
 * the table a printer selects after ESC @. Write errors are rethrown as UncheckedIOException with
 * the original message.
 */
public class ESCPos {

    /**
     * These are the ASCII control codes ESC and GS, which open the two command families.
     */
    private static final byte ESC = 27, GS = 29;

    private final PrinterSocket socket;

    public ESCPos(PrinterSocket socket) {
        this.socket = socket;
    }

    public void write(byte[] data) {
        try {
            socket.write(data);
        } catch (IOException e) {
            // The cause is kept, so callers can unwrap the original IOException.
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    public void delay(int millis) {
        Util.delay(millis);
    }

    /**
     * ESC @: clears the buffer and resets the modes.
     */
    public void init() {
        write(new byte[]{ESC, '@'});
    }

    /**
     * GS ! n: bits 4-6 are the width multiplier minus one and bits 0-2 the height's, so 18 gives
     * double width and triple height.
     */
    public void charSize(int n) {
        // Only the low 8 bits of n are sent.
        write(new byte[]{GS, '!', (byte) n});
    }

    /**
     * ESC a n: 0 left, 1 centre, 2 right.
     */
    public void setAlignment(byte n) {
        write(new byte[]{ESC, 'a', n});
    }

    public ESCPos setBold(boolean bold) {
        write(new byte[]{ESC, 'E', (byte) (bold ? 1 : 0)});
        return this;
    }

    public ESCPos println(String text) {
        try {
            // Every line ends with a bare LF.
            socket.writeString(text + "\n", "IBM437");
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
        return this;
    }

    public ESCPos println() {
        return println("");
    }

    public ESCPos printfln(String format, Object... args) {
        // String.format uses the default locale, so numbers follow its separators.
        return println(String.format(format, args));
    }

    /**
     * ESC d n: prints the buffer and feeds n lines.
     */
    public void feed(int lines) {
        // The count goes out as one byte, so only the low 8 bits of lines reach the printer.
        write(new byte[]{ESC, 'd', (byte) lines});
    }

    /**
     * GS V 0: full cut.
     */
    public void cut() {
        write(new byte[]{GS, 'V', 0});
    }

    /**
     * Prints a QR code with the GS ( k functions of symbol type 49.
     *
     * @param model    50 for model 2, 49 for model 1
     * @param cellSize module size in dots, 1 to 16
     * @param level    error correction: 48 L, 49 M, 50 Q, 51 H
     */
    public void printQR(String data, int model, int cellSize, int level) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // The store command's length counts the three bytes 49, 80, 48 plus the data; for example,
        // 10 data bytes give len 13, sent low byte 13 then high byte 0.
        int len = bytes.length + 3;
        // The capacity is only a hint; the stream grows as needed.
        ByteArrayOutputStream cmd = new ByteArrayOutputStream(bytes.length + 40);
        // The order is model, module size, error level, storing the data, then printing the stored
        // symbol, so the settings are in place before the symbol is stored and printed.
        cmd.write(new byte[]{GS, '(', 'k', 4, 0, 49, 65, (byte) model, 0}, 0, 9);
        cmd.write(new byte[]{GS, '(', 'k', 3, 0, 49, 67, (byte) cellSize}, 0, 8);
        cmd.write(new byte[]{GS, '(', 'k', 3, 0, 49, 69, (byte) level}, 0, 8);
        cmd.write(new byte[]{GS, '(', 'k', (byte) len, (byte) (len >> 8), 49, 80, 48}, 0, 8);
        cmd.write(bytes, 0, bytes.length);
        cmd.write(new byte[]{GS, '(', 'k', 3, 0, 49, 81, 48}, 0, 8);
        // The whole QR sequence goes to the socket in a single write.
        write(cmd.toByteArray());
    }
}

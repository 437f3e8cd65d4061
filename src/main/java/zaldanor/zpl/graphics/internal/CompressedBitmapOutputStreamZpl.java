/*
 * Turns each incoming byte into two inverted hex digits and run-length encodes the stream of
 * digits. append counts repeated digits, and writeRun emits the pending run as ZplCompressed count
 * letters followed by the digit. A run ends when the digit changes, at the end of each array
 * write, and on flush.
 */
package zaldanor.zpl.graphics.internal;

import java.io.IOException;
import java.io.OutputStream;

import zaldanor.zpl.ZplCompressed;

/**
 * Writes bitmap bytes as ZPL ^GFA hex data with run-length compression. The bytes come in with 1
 * for white, as the dithering writes them, and are inverted because ZPL prints 1 as black. Each
 * write(byte[], int, int) call is one row, so runs never cross rows.
 */
public class CompressedBitmapOutputStreamZpl extends OutputStream {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final OutputStream out;
    /**
     * last is the digit of the pending run and count its length; count 0 means no run is pending.
     */
    private char last;
    private int count;

    public CompressedBitmapOutputStreamZpl(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        // Example: input 0x0F inverts to 0xF0, which gives the digits F and 0.
        int v = ~b & 0xFF;
        append(HEX[v >>> 4]);
        append(HEX[v & 0x0F]);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
        // Ending the run after the array keeps one row's run from merging with the next.
        writeRun();
    }

    @Override
    public void flush() throws IOException {
        // A run pending from single-byte writes is emitted before the underlying stream is
        // flushed.
        writeRun();
        out.flush();
    }

    private void append(char c) throws IOException {
        // With count 0 there is nothing to emit, so the first digit simply starts a run.
        if (count > 0 && c != last) {
            writeRun();
        }
        last = c;
        count++;
    }

    /**
     * A run of 1 is the bare digit. Longer runs get count letters, which the printer adds up: 45
     * is "hK" (40 + 5), and runs over 380 repeat "y".
     */
    private void writeRun() throws IOException {
        int n = count;
        // count is reset before anything is written, so the run is emitted only once.
        count = 0;
        if (n == 0) {
            return;
        }
        if (n > 1) {
            while (n >= 20) {
                // Example: a run of 45 writes charVal(40), then charVal(5), then the digit; a run
                // of 400 writes charVal(380), then charVal(20).
                int part = Math.min(n / 20 * 20, 380);
                out.write(ZplCompressed.charVal(part));
                n -= part;
            }
            if (n > 0) {
                out.write(ZplCompressed.charVal(n));
            }
        }
        // out.write keeps the low 8 bits of the char, which is exact for the ASCII hex digits.
        out.write(last);
    }
}

/*
 * Checks compressHex and unCompressHex, ZPL's ASCII compression of hex image rows, as round trips.
 * Compressing a newline-terminated hex string with a given row width in bytes must give the
 * expected packed text. Unpacking it must restore the input exactly.
 */
package zaldanor.zpl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZplCompressedTest {

    @Test
    public void compressesRowsAndRestoresThem() {
        // 2 bytes a row: a row of zeros is ',', of F is '!', a repeated row ':', single digits 'G'.
        String hex = "0000\nFFFF\nFFFF\nA0A0\n";
        String packed = ZplCompressed.compressHex(2, hex);
        assertEquals(",!:GAG0GAG0", packed);
        assertEquals(hex, ZplCompressed.unCompressHex(2, packed).toString());
    }

    @Test
    public void longRunsAddTwentiesAndUnits() {
        String hex = "A" + "0".repeat(42) + "B\n";
        // A 22-byte row is 44 hex digits: A, 42 zeros, B.
        String packed = ZplCompressed.compressHex(22, hex);
        // In ZPL repeat counts, G to Y count 1 to 19 and g to z count in twenties, so hH before 0
        // is 40 plus 2 zeros.
        assertEquals("GAhH0GB", packed);
        assertEquals(hex, ZplCompressed.unCompressHex(22, packed).toString());
        // 400: 380 + 20
        hex = "A" + "0".repeat(400) + "B\n";
        // A 201-byte row is 402 hex digits: A, 400 zeros, B.
        packed = ZplCompressed.compressHex(201, hex);
        assertEquals("GAyg0GB", packed);
        assertEquals(hex, ZplCompressed.unCompressHex(201, packed).toString());
    }
}

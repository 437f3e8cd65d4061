/*
 * Thresholds each pixel of a ZplImage to one bit and writes the rows as ZPL ^GFA hex, compressed
 * through ZplCompressed unless setCompressHex(false) is called. getZplCode computes the row width
 * in bytes and prepends the GraphicsZpl header. It then builds one hex line per pixel row and
 * appends ^XZ when a trailer is wanted. The static methods go the other way, turning ^GFA data
 * back into a matrix of ARGB pixels.
 */
package zaldanor.zpl.graphics;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import zaldanor.zpl.ZplCompressed;
import zaldanor.zpl.image.ZplImage;

/**
 * Converts an image to a black and white ZPL graphic field using a fixed blackness threshold.
 */
public class BlackWhiteGraphicsZpl extends GraphicsZpl {

    private ZplImage image;

    /**
     * Summed RGB value above which a pixel is treated as white.
     */
    private int blackLimit = 380;

    /**
     * Bytes per pixel row, recomputed on each getZplCode call.
     */
    private int widthBytes;

    /**
     * widthBytes times height, the uncompressed byte count given in the header.
     */
    private int total;

    private boolean compressHex = true;

    public BlackWhiteGraphicsZpl(ZplImage image) {
        this.image = image;
        // This replaces the 380 default with 384, that is 256*50*3/100.
        setBlacknessLimitPercentage(50);
    }


    /**
     * Packs 8 pixels per byte, most significant bit first; a row's last byte is padded with '0'
     * bits, and every row ends with '\n' as compressHex expects.
     */
    private String getBody(ZplImage image, final int width, final int height) {
        StringBuilder body = new StringBuilder();

        final char[] bits = new char[]{'0', '0', '0', '0', '0', '0', '0', '0'};
        int j = 0;
        for (int i = 0; i < height; i++) {
            final int[] row = image.getRow(i);

            for (int ii = 0; ii < width; ii++) {

                bits[j] = toBit(row[ii]);

                // A byte is emitted when 8 bits are gathered or at the row's last pixel, so j
                // restarts at each row.
                if (++j == 8 || ii == width - 1) {

                    final String strNibble = new String(bits);
                    final String hex = binaryToHex(strNibble);
                    body.append(hex);

                    clearAuxBinaryChar(bits);
                    j = 0;
                }
            }
            body.append("\n");
        }
        return body.toString();
    }

    /**
     * Alpha is ignored, and '1' marks black; with the default limit of 384, gray 0x808080 sums to
     * 384, which is not above it, so it is black.
     */
    public char toBit(final int argb) {
        final int r = (argb >> 16) & 0xff;
        final int g = (argb >> 8) & 0xff;
        final int b = argb & 0xff;

        final int rgb = r + g + b;
        return rgb > blackLimit ? '0' : '1';
    }

    static final void clearAuxBinaryChar(final char[] newChar) {
        for (int i = 0; i < newChar.length; i++) {
            newChar[i] = '0';
        }
    }

    /**
     * The result is always two uppercase digits; "00001010" gives 10 and then "0A".
     */
    private String binaryToHex(final String bits) {
        final int hexInt = Integer.parseInt(bits, 2);
        if (hexInt > 0xf) {
            return Integer.toString(hexInt, 16).toUpperCase();
        }
        return "0" + Integer.toString(hexInt, 16).toUpperCase();
    }


    public void setCompressHex(final boolean compressHex) {
        this.compressHex = compressHex;
    }

    /**
     * Sets the blackness threshold as a percentage (0 to 100) of the maximum summed RGB value.
     */
    public void setBlacknessLimitPercentage(final int percentage) {
        // The percentage is scaled against 768. At 100 the limit exceeds any possible sum of 765,
        // so every pixel is black; at 0, only sums of 0 are black.
        this.blackLimit = 256 * percentage * 3 / 100;
    }

    @Override
    public void scale(final int newWidth, final int newHeight) {
        image.scaleImage(newWidth, newHeight);
    }

    @Override
    public void writeTo(final OutputStream output, final boolean noHeaderTrailer) throws IOException {
        final String dat = getZplCode(noHeaderTrailer);
        for (int i = 0; i < dat.length(); i++) {
            // Each char is written as one byte, its low 8 bits; the generated text is ASCII.
            output.write(dat.charAt(i));
        }
    }

    @Override
    public String getZplCode(final boolean noHeaderTrailer) {

        final int width = image.getWidth(), height = image.getHeight();

        // This rounds up, so a width of 10 gives 2 bytes.
        widthBytes = (width / 8) + ((width % 8 == 0) ? 0 : 1);

        total = widthBytes * height;

        final StringBuilder dat = new StringBuilder();

        dat.append(getBodyHeader(noHeaderTrailer, widthBytes, total));

        String body = getBody(image, width, height);

        // The header totals stay the uncompressed counts even when the body is compressed.
        if (compressHex) {
            body = ZplCompressed.compressHex(widthBytes, body);
        }

        dat.append(body);

        if (!noHeaderTrailer) {
            dat.append("^XZ");
        }

        return dat.toString();
    }

    /**
     * Expands each hex digit to 4 binary digits and keeps the newlines, so rows stay separated.
     */
    public static CharSequence dataHexToBinary(CharSequence gfaHex) {
        StringBuilder bmp = new StringBuilder();
        for (int i = 0; i < gfaHex.length(); i++) {
            char digit = gfaHex.charAt(i);
            if (digit == '\n') {
                bmp.append(digit);
            } else {
                bmp.append(hexToBinary(String.valueOf(digit), 4));
            }
        }
        return bmp;
    }

    static String hexToBinary(String hexa, int digits) {
        String binary = new BigInteger(hexa, 16).toString(2);

        int l = binary.length();
        // Left-pads with zeros, so "3" gives "11" and then "0011".
        if (l < digits) {
            StringBuilder tmp = new StringBuilder(l + digits - binary.length());
            for (int i = 0, size = digits - binary.length(); i < size; i++) {
                tmp.append(0);
            }
            binary = tmp.append(binary).toString();
        }
        return binary;
    }

    public static int[][] gfaToBmp(int totalBytes, int bytesPerRow, String data) throws IOException {
        // Rows follow from the header values, and each row is 8 pixels wide per byte.
        int rows = totalBytes / bytesPerRow;

        CharSequence body = dataHexToBinary(ZplCompressed.unCompressHex(bytesPerRow, data));

        int[][] bmp = new int[rows][8 * bytesPerRow];

        int line = 0, column = 0;
        for (int i = 0; i < body.length(); i++) {
            char digit = body.charAt(i);
            if (digit == '\n') {
                line += 1;
                column = 0;
            } else {
                // '0' becomes opaque white 0xFFFFFFFF, and anything else becomes opaque black
                // 0xFF000000.
                bmp[line][column] = digit == '0' ? -1 : -16777216;
                column += 1;
            }
        }
        return bmp;
    }

    public static int[][] gfToBmp(String tipo, int totalBytes, int bytesPerRow, String data) throws IOException {
        if ("A".equals(tipo)) {
            return gfaToBmp(totalBytes, bytesPerRow, data);
        }
        // Only type "A" is handled; any other type returns null.
        return null;
    }

    public ZplImage image() {
        return image;
    }
}

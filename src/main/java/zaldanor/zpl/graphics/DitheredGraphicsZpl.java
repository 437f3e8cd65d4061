/*
 * Dithers a ZplImage to 1 bit per pixel with Floyd-Steinberg error diffusion and writes it as a
 * ZPL ^GFA field. writeTo writes the GraphicsZpl header, then streams each packed row through a
 * CompressedBitmapOutputStreamZpl wrapped around the output. It flushes that stream and appends
 * ^XZ unless told not to. getZplCode runs the same path into memory.
 */
package zaldanor.zpl.graphics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import zaldanor.zpl.graphics.internal.CompressedBitmapOutputStreamZpl;
import zaldanor.zpl.image.ZplImage;

public class DitheredGraphicsZpl extends GraphicsZpl {

    private ZplImage image;

    public DitheredGraphicsZpl(ZplImage image) {
        this.image = image;
    }

    @Override
    public void writeTo(final OutputStream output, final boolean noHeaderTrailer) throws IOException {

        final int width = image.getWidth(), height = image.getHeight(),
                widthBytes = (width + 7) / 8, total = widthBytes * height;

        // The header uses the uncompressed total: (width + 7) / 8 bytes per row, times the height.
        output.write(getBodyHeader(noHeaderTrailer, widthBytes, total).getBytes());

        printBody(output);

        if (!noHeaderTrailer) {
            output.write(("^XZ").getBytes());
        }
    }

    public void printBody(final OutputStream output) throws IOException {

        final CompressedBitmapOutputStreamZpl compressorStream = new CompressedBitmapOutputStreamZpl(output);

        getDitheredImage(image, compressorStream);
        // The stream is flushed before writeTo adds ^XZ.
        compressorStream.flush();
    }

    @Override
    public void scale(final int newWidth, final int newHeight) {
        image.scaleImage(newWidth, newHeight);
    }

    @Override
    public String getZplCode(final boolean noHeaderTrailer) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream(image.getWidth() * image.getHeight());

        writeTo(output, noHeaderTrailer);

        // The bytes are decoded with the platform default charset.
        return new String(output.toByteArray());
    }

    public static void getDitheredImage(final ZplImage image, final OutputStream output) throws IOException {
        getDitheredImage(image.getWidth(), image.getHeight(), image, output);
    }

    protected static void getDitheredImage(final int width, final int height, final ZplImage image, final OutputStream output) throws IOException {


        // cr holds the current row as gray levels plus diffused error, and nr holds the row below;
        // only cr is converted to gray up front.
        int[] cr = image.getRow(0);
        int[] nr = image.getRow(1);

        // Bytes per row and number of padding bits in the last byte
        int w = width / 8, r = width % 8,
                rowBytes = w + ((r == 0) ? 0 : 1),
                offsetBits = 8 - r,
                paddingPxs = (offsetBits == 8) ? 0 : offsetBits;

        byte[] output0 = new byte[rowBytes];

        for (int x = 0; x < width; x++) {

            cr[x] = toGrayscale(cr[x]);
        }

        for (int y = 0; y < height; y++) {

            for (int i = 0; i < rowBytes; i++) {
                output0[i] = (byte) 0;
            }

            byte mask = (byte) 0b1000_0000;
            int offset = 0;
            for (int x = 0; x < width; x++) {

                // The mask restarts at the top bit for each new byte.
                if (x % 8 == 0) {
                    mask = (byte) 0x80;
                }

                final int grayscaleIntAt = cr[x];
                offset = x / 8;

                // Gray above 127 sets the pixel's bit and rounds to 255; 127 or less leaves the
                // bit clear and rounds to 0.
                final int map = (grayscaleIntAt < 128) ? 0 : 255,
                        v = (grayscaleIntAt > 127) ? 1 : 0;

                output0[offset] = (byte) (output0[offset] | ((mask) & (byte) (v * 0xff)));

                // Floyd-Steinberg error diffusion to the neighbouring pixels
                final int error = (grayscaleIntAt - (map & 0xff));

                // With gray 100 the error is 100, so the right neighbour gets 43, below-left 18,
                // below 31 and below-right 6. Division truncates toward zero, so gray 200 gives
                // error -55 and -24 to the right.
                if (x < width - 1) {
                    cr[x + 1] += (error * 7 / 16);
                }
                if (x > 0 && y < height - 1) {
                    nr[x - 1] += (error * 3 / 16);
                }
                if (y < height - 1) {
                    if (x == 0) {
                        // Next-row pixels are turned into gray just before their first error
                        // lands, nr[0] here and each nr[x + 1] below, so none is converted after
                        // receiving error.
                        nr[x] = toGrayscale(nr[x]);
                    }

                    nr[x] += (error * 5 / 16);
                }
                if (y < height - 1 && x < width - 1) {
                    nr[x + 1] = toGrayscale(nr[x + 1]);
                    nr[x + 1] += (error * 1 / 16);
                }

                mask = (byte) ((mask & 0xFF) >>> 1);
            }

            // Sets the padding bits of the last byte: a width of 10 leaves 6 spare bits and ORs in
            // 0x3F, while a width divisible by 8 ORs in 0.
            output0[offset] = (byte) (output0[offset] | (0xFF >>> (8 - paddingPxs)));

            output.write(output0);

            // The row below, already carrying its error, becomes the current row.
            cr = nr;
            nr = image.getRow(y + 2);
        }
    }

    public static int toGrayscale(final int argb) {

        final int r = (argb & 0xff0000) >>> 16;
        final int g = (argb & 0xff00) >>> 8;
        final int b = argb & 0xff;

        // The weights are 30, 59 and 11 percent, so pure red 0xFF0000 gives 7650/100 = 76.
        int weightedRGB = (30 * r + 59 * g + 11 * b) / 100;

        weightedRGB = weightedRGB > 255 ? 255 : weightedRGB;
        weightedRGB = weightedRGB < 0 ? 0 : weightedRGB;
        return weightedRGB;
    }


    public ZplImage image() {
        return image;
    }
}

/*
 * Builds ARGB pixel arrays, wraps them in ZplImageSwing and turns them into ZPL with a
 * black-and-white or dithered GraphicsZpl. It then cuts the hex data out of the ^GFA field and
 * decodes it with BlackWhiteGraphicsZpl.gfaToBmp to check the dots row by row. It also checks that
 * an image file is scaled or refused, and that dithered mid gray keeps about half its dots.
 */
package zaldanor.zpl.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import zaldanor.zpl.image.ZplImageSwing;

public class GraphicsZplTest {

    /**
     * These are opaque ARGB black and white, and the assertions expect gfaToBmp to give back
     * exactly these two values.
     */
    static final int B = 0xFF000000, W = 0xFFFFFFFF;

    /**
     * 10 x 3 pixels, so each row has 2 bytes and 6 padding bits.
     */
    static int[][] pattern() {
        int[][] px = new int[3][10];
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 10; x++) {
                // The pattern is diagonal, so any shift of a row or column shows: row 0 is black
                // at x = 0, 3, 6 and 9, and row 1 at x = 2, 5 and 8.
                px[y][x] = (x + y) % 3 == 0 ? B : W;
            }
        }
        return px;
    }

    /**
     * The code is a whole label whose ^GFA data decodes to the pixels, padding white.
     */
    static void assertLabel(int[][] px, GraphicsZpl g) throws Exception {
        String code = g.getZplCode(false);
        // In ZPL's ^GFA,a,b,c,d form, this means ASCII hex with 6 data bytes, a 6-byte field and 2
        // bytes per row. Each row's 10 pixels round up to 16 bits, which is 2 bytes, and 3 rows
        // give 6 bytes.
        String header = "^XA^FO0,0^GFA,6,6,2,";
        assertTrue(code, code.startsWith(header) && code.endsWith("^XZ"));
        // Drops the header and the trailing three-character ^XZ, leaving only the hex data.
        String data = code.substring(header.length(), code.length() - 3);
        int[][] bmp = BlackWhiteGraphicsZpl.gfaToBmp(6, 2, data);
        for (int y = 0; y < 3; y++) {
            // The decoder gives 16 pixels per row, and the 6 padding bits after the 10 real pixels
            // must come back white.
            int[] row = new int[16];
            java.util.Arrays.fill(row, W);
            System.arraycopy(px[y], 0, row, 0, 10);
            assertArrayEquals(row, bmp[y]);
        }
    }

    @Test
    public void swingImageToZpl() throws Exception {
        assertLabel(pattern(), new BlackWhiteGraphicsZpl(new ZplImageSwing(pattern())));
        // Pure black and white must pass through dithering unchanged.
        assertLabel(pattern(), new DitheredGraphicsZpl(new ZplImageSwing(pattern())));
    }

    /** A gray-and-alpha PNG reads back as a custom image type and still scales; a file in no image format is refused. */
    @Test
    public void imageFilesScaleOrAreRefused() throws Exception {
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        File png = File.createTempFile("gris", ".png");
        png.deleteOnExit();
        // A fresh raster is all zero, so this 4x4 image is fully transparent.
        ImageIO.write(new BufferedImage(cm, cm.createCompatibleWritableRaster(4, 4), false, null), "png", png);
        ZplImageSwing image = new ZplImageSwing(png);
        assertTrue(image.scaleImage(2, 2));
        assertEquals(2, image.getRow(1).length);

        // The same .png path now holds plain text.
        Files.writeString(png.toPath(), "no es imagen");
        assertThrows(IOException.class, () -> new ZplImageSwing(png));
    }

    @Test
    public void midGrayDithersToAboutHalfTheDots() throws Exception {
        int[][] gray = new int[16][16];
        for (int[] row : gray) {
            // Opaque gray at level 128 of 255, which is about half.
            java.util.Arrays.fill(row, 0xFF808080);
        }
        String code = new DitheredGraphicsZpl(new ZplImageSwing(gray)).getZplCode(true);
        // The hex data is whatever follows the last comma. The 16-pixel rows give 2 bytes each,
        // and 16 rows give 32 bytes.
        int[][] bmp = BlackWhiteGraphicsZpl.gfaToBmp(32, 2, code.substring(code.lastIndexOf(',') + 1));
        int black = 0;
        for (int[] row : bmp) {
            for (int v : row) {
                black += v == B ? 1 : 0;
            }
        }
        // That is 128 black dots of 256 give or take 32, so between 37.5% and 62.5% of the dots
        // may be black.
        assertTrue("black=" + black, black > 96 && black < 160);
    }
}

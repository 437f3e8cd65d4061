package zaldanor.zpl.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zaldanor.zpl.image.ZplImageSwing;

public class GraphicsZplTest {

    static final int B = 0xFF000000, W = 0xFFFFFFFF;

    /**
     * 10 x 3 pixels, so each row has 2 bytes and 6 padding bits.
     */
    static int[][] pattern() {
        int[][] px = new int[3][10];
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 10; x++) {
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
        String header = "^XA^FO0,0^GFA,6,6,2,";
        assertTrue(code, code.startsWith(header) && code.endsWith("^XZ"));
        String data = code.substring(header.length(), code.length() - 3);
        int[][] bmp = BlackWhiteGraphicsZpl.gfaToBmp(6, 2, data);
        for (int y = 0; y < 3; y++) {
            int[] row = new int[16];
            java.util.Arrays.fill(row, -1);
            System.arraycopy(px[y], 0, row, 0, 10);
            assertArrayEquals(row, bmp[y]);
        }
    }

    @Test
    public void swingImageToZpl() throws Exception {
        assertLabel(pattern(), new BlackWhiteGraphicsZpl(new ZplImageSwing(pattern())));
        assertLabel(pattern(), new DitheredGraphicsZpl(new ZplImageSwing(pattern())));
    }

    @Test
    public void midGrayDithersToAboutHalfTheDots() throws Exception {
        int[][] gray = new int[16][16];
        for (int[] row : gray) {
            java.util.Arrays.fill(row, 0xFF808080);
        }
        String code = new DitheredGraphicsZpl(new ZplImageSwing(gray)).getZplCode(true);
        int[][] bmp = BlackWhiteGraphicsZpl.gfaToBmp(32, 2, code.substring(code.lastIndexOf(',') + 1));
        int black = 0;
        for (int[] row : bmp) {
            for (int v : row) {
                black += v == B ? 1 : 0;
            }
        }
        assertTrue("black=" + black, black > 96 && black < 160);
    }
}

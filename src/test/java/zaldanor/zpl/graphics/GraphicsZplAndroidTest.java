/*
 * Runs the shared GraphicsZplTest label checks on ZplImageAndroid under Robolectric, using the
 * same pixel pattern for both the black-and-white and the dithered converter.
 */
package zaldanor.zpl.graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zaldanor.zpl.image.ZplImageAndroid;

@RunWith(RobolectricTestRunner.class)
public class GraphicsZplAndroidTest {

    @Test
    public void androidImageToZpl() throws Exception {
        int[][] px = GraphicsZplTest.pattern();
        GraphicsZplTest.assertLabel(px, new BlackWhiteGraphicsZpl(new ZplImageAndroid(px)));
        GraphicsZplTest.assertLabel(px, new DitheredGraphicsZpl(new ZplImageAndroid(px)));
    }
}

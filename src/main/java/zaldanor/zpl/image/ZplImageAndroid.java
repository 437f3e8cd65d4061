/*
 * Wraps an Android Bitmap as a ZplImage, built from a bitmap, file path, stream or 2D array of
 * ARGB ints. Rows are read back as int pixel arrays, and scaling swaps in a new bitmap that later
 * calls then see.
 */
package zaldanor.zpl.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ZplImageAndroid implements ZplImage {

    private Bitmap bitmap;

    public ZplImageAndroid(Bitmap bitmap) {
        if (bitmap == null)
            throw new IllegalArgumentException("bitmap arg cannot be null");

        this.bitmap = bitmap;
    }

    public ZplImageAndroid(String imagePath) throws IOException {
        if (imagePath == null)
            throw new IllegalArgumentException("image path arg cannot be null");

        // decodeFile returns null when the file cannot be decoded, which becomes the IOException
        // below.
        bitmap = BitmapFactory.decodeFile(imagePath);

        if (bitmap == null)
            throw new IOException("unknown image type");
    }

    public ZplImageAndroid(InputStream inputStream) throws IOException {
        bitmap = BitmapFactory.decodeStream(inputStream);

        if (bitmap == null)
            throw new IOException("unknown image type");
    }

    public ZplImageAndroid(int[][] array) {
        // Width comes from the first row and height from the row count, so 3 rows of 2 values give
        // a bitmap 2 wide and 3 high.
        bitmap = Bitmap.createBitmap(array[0].length, array.length, Bitmap.Config.ARGB_8888);

        // Populating bitmap with data
        int i = 0;
        for (int[] a : array) {
            int j = 0;
            for (int b : a) {
                bitmap.setPixel(j, i, b);
                j++;
            }
            i++;
        }
    }

    @Override
    public int[] getRow(int n) {
        if (n >= bitmap.getHeight())
            return null;

        int width = bitmap.getWidth();
        int[] result = new int[width];

        // With stride equal to width, this copies exactly row n into result.
        bitmap.getPixels(result, 0, width, 0, n, width, 1);

        return result;
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public boolean scaleImage(int width, int height) {
        if ((width > 0) && (height > 0)) {
            // Non-positive sizes skip this and leave the bitmap unchanged; true requests filtered
            // scaling.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            return true;
        } else {
            return false;
        }
    }
}

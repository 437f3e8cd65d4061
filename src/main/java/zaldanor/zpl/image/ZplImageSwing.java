package zaldanor.zpl.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.imageio.ImageIO;

/**
 * ZplImage wrapper for a Java BufferedImage.
 */
public class ZplImageSwing implements ZplImage {

    BufferedImage image;

    public ZplImageSwing(BufferedImage image) {
        this.image = image;
    }

    public ZplImageSwing(File imageFile) throws IOException {
        // ImageIO.read gives null for a format that no reader knows.
        this(Optional.ofNullable(ImageIO.read(imageFile))
                .orElseThrow(() -> new IOException("unsupported image: " + imageFile)));
    }

    public ZplImageSwing(int[][] array) {
        int width = array[0].length;
        int height = array.length;

        // The image stores gray levels. setRGB converts each color to gray, so getRow returns gray
        // values rather than the colors passed in.
        image = new BufferedImage(width, height,
                BufferedImage.TYPE_BYTE_GRAY);

        // Populating image with data
        int i = 0;
        for (int[] a : array) {
            int j = 0;
            for (int b : a) {
                image.setRGB(j, i, b);
                j++;
            }
            i++;
        }
    }

    @Override
    public int[] getRow(int n) {
        if (n >= getHeight())
            return null;

        int width = getWidth();
        int[] result = new int[width];

        for (int i = 0; i < width; i++)
            result[i] = image.getRGB(i, n);

        return result;
    }

    @Override
    public boolean scaleImage(int width, int height) {
        // Keeps the source pixel type, or ARGB for a custom one, which the constructor does not take.
        // A non-positive size throws from the constructor instead of returning false.
        BufferedImage scaledImage = new BufferedImage(width, height,
                image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());

        Graphics2D g = scaledImage.createGraphics();
        // Drawing into the new size does the scaling. No observer is needed for an in-memory
        // image.
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();

        image = scaledImage;

        return true;
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }
}

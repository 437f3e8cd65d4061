package zaldanor.zpl.image;

/**
 * Interface for ZPL image methods.
 */
public interface ZplImage {

    /**
     * @return the image height
     */
    int getHeight();

    /**
     * @return the image width
     */
    int getWidth();

    /**
     * Get the specified row as an array of RGB values.
     *
     * @param n the row index
     * @return an array of RGB values for the row, null if not found
     */
    int[] getRow(int n);

    /**
     * Scale this image.
     *
     * @param width the desired width
     * @param height the desired height
     * @return true if successful
     */
    public boolean scaleImage(int width, int height);
}

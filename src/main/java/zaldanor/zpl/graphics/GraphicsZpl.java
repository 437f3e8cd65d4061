/*
 * Base for ZPL graphic fields: subclasses supply the body and output, while this class keeps the
 * field position and builds the shared ^XA, ^FO and ^GFA header.
 */
package zaldanor.zpl.graphics;

import java.io.IOException;
import java.io.OutputStream;

public abstract class GraphicsZpl {
    // x and y position
    protected Integer x;
    /**
     * The chained assignment starts both at 0, so ^FO0,0 is written until point sets other values.
     */
    protected Integer y = x = 0;

    public void point(final Integer x, final Integer y) {
        this.x = x;
        this.y = y;
    }

    public String getBodyHeader(final boolean noHeaderTrailer, final int widthBytes, final int totalBytes) {
        StringBuilder header = new StringBuilder();
        if (!noHeaderTrailer) {
            header.append("^XA");
        }

        if (x != null && y != null) {
            header.append("^FO").append(x).append(",").append(y);
        }

        // Total bytes is written twice, then bytes per row, and the body follows the trailing
        // comma.
        header.append("^GFA").append(",").append(totalBytes).append(",").append(totalBytes).append(",").append(widthBytes).append(",");

        return header.toString();
    }

    public abstract String getZplCode(boolean noHeaderTrailer) throws IOException;

    public abstract void scale(int newWidth, int newHeight);

    public abstract void writeTo(OutputStream output, boolean noHeaderTrailer) throws IOException;

}

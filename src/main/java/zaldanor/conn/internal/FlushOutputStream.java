/*
 * Buffers written bytes in memory and, on each flush or close, hands everything gathered since the
 * last flush to the subclass's writeTo(byte[]) as one array.
 */
package zaldanor.conn.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class FlushOutputStream extends ByteArrayOutputStream {

    public FlushOutputStream() {
        super(1024);

    }

    @Override
    public void flush() throws IOException {
        try {
            if (this.count > 0) {
                this.writeTo(this.toByteArray());
            }
        } finally {
            // This runs in finally, so the batch is dropped even when writeTo throws.
            this.count = 0;
            this.buf = new byte[this.buf.length];

            super.flush();
        }
    }


    @Override
    public void close() throws IOException {
        this.flush();
        super.close();
    }

    public abstract void writeTo(byte[] data) throws IOException;

}

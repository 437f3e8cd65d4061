/*
 * Adapts an OutputStream the caller supplies to PrinterSocket. open does nothing, isConnected
 * always reports true, read is unsupported, and close closes the wrapped stream, so the caller
 * should not use it afterwards.
 */
package zaldanor.conn;

import java.io.IOException;
import java.io.OutputStream;

import zaldanor.Util;

public class OutputStreamSocket extends PrinterSocket {

    public final OutputStream outputStream;

    public OutputStreamSocket(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void open(int timeout) throws IOException {

    }

    @Override
    public boolean isConnected() throws IOException {
        return true;
    }

    @Override
    public void close() {
        Util.closeQuietly(outputStream);
    }

    @Override
    public byte[] read() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void writeByte(int bt) throws IOException {
        outputStream.write(bt);
    }

    @Override
    public String name() {
        return "BytesSocket";
    }
}

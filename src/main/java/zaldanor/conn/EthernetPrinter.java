/*
 * Sends printer data over a plain TCP socket. open connects with a timeout and keeps the socket's
 * streams; writeByte sends one byte per call and read copies the input stream through Util.copy.
 * close closes both streams and then the socket, discarding any IOException.
 */
package zaldanor.conn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import zaldanor.Util;

public class EthernetPrinter extends PrinterSocket {

    public final InetSocketAddress socketAddress;
    private Socket socket;
    private OutputStream out;
    private InputStream in;

    public EthernetPrinter(String host) {
        // A host given alone defaults to port 9100.
        this(host, 9100);
    }

    public EthernetPrinter(String host, int port) {
        this(new InetSocketAddress(host, port));
    }

    public EthernetPrinter(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    @Override
    public void open(int timeout) throws IOException {

        socket = new Socket();
        // A timeout of 0, the PrinterSocket default used by open(), means connect waits without
        // limit.
        socket.connect(socketAddress, timeout);
        out = socket.getOutputStream();
        in = socket.getInputStream();
    }

    @Override
    public boolean isConnected() {
        // isConnected stays true once connected, so a closed socket is checked apart.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void close() {

        if (socket != null) {
            try {
                Util.closeQuietly(out, in);
                // The socket reference is kept after closing, and isConnected then returns false
                // through isClosed.
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public String name() {
        // getHostName may do a reverse lookup when the address was built from an IP.
        return socketAddress.getHostName();
    }

    @Override
    public byte[] read() throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        Util.copy(in, encoded);
        return encoded.toByteArray();
    }

    @Override
    public void writeByte(int bt) throws IOException {
        out.write(bt);
    }
}

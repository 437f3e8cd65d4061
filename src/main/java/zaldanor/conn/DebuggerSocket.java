/*
 * A printer socket that writes each byte to System.out and reads by draining System.in through
 * Util.copy. open and close do nothing, and isConnected always reports false.
 */
package zaldanor.conn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import zaldanor.Util;

/**
 * Imprimir la salida en el System.out, para hacer un debug de las etiquetas
 */
public class DebuggerSocket extends PrinterSocket {


    @Override
    public void open(int timeout) throws IOException {
    }

    @Override
    public boolean isConnected() throws IOException {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public String name() {
        return "DebuggerPrinter";
    }

    @Override
    public byte[] read() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Util.copy(System.in, out);
        return out.toByteArray();
    }

    @Override
    public void writeByte(int bt) throws IOException {
        System.out.write(bt);
    }

}

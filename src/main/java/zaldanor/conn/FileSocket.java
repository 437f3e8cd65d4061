/*
 * Uses a file as the printer: open starts a write stream and a read stream on the same file,
 * writeByte appends to it, and read copies from the read stream. isConnected is a plain flag set
 * by open and cleared by close.
 */
package zaldanor.conn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import zaldanor.Util;

public class FileSocket extends PrinterSocket {

    final File file;
    FileOutputStream outputStream;
    FileInputStream inputStream;
    boolean isConnected;

    public FileSocket(File file) {
        this.file = file;
    }

    public FileSocket(String file) {
        this(new File(file));
    }

    @Override
    public void open(int timeout) throws IOException {
        // The output stream is opened first and truncates the file, so read sees only bytes
        // written since this open.
        outputStream = new FileOutputStream(file);
        inputStream = new FileInputStream(file);
        isConnected = true;
    }

    @Override
    public boolean isConnected() throws IOException {
        return isConnected;
    }

    @Override
    public void close() {
        Util.closeQuietly(outputStream);
        Util.closeQuietly(inputStream);
        isConnected = false;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String name() {
        return file.toString();
    }

    @Override
    public byte[] read() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Util.copy(inputStream, out);
        return out.toByteArray();
    }

    @Override
    public void writeByte(int i) throws IOException {
        outputStream.write(i);
    }

}

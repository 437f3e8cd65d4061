package zaldanor.conn;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import zaldanor.Util;

/**
 * Interfaz para el para el manejo de socket para archivo,tcp,usb, etc...
 */
public abstract class PrinterSocket implements Closeable {

    public static void delay(long delay) {
        Util.delay(delay);
    }

    /**
     * Abrir la conexión
     *
     * @param timeout total en milesegundos, para lanzar un error si no se logra conectar
     * @throws IOException si hay un error de entrada y/o salida
     */
    public abstract void open(int timeout) throws IOException;

    public void open() throws IOException {
        open(getOpenTimeout());
    }

    /**
     * Saber si la conexion esta abierta
     *
     * @return true si esta conectado sin ningún problema
     * @throws IOException si hay un error de entrada y/o salida
     */
    public abstract boolean isConnected() throws IOException;

    /**
     * Cierre la conexión
     */
    @Override
    public abstract void close();

    /**
     * delay always runs before close().
     */
    public void close(int delay) {
        delay(delay);
        close();
    }

    /**
     * El nombre de este socket
     *
     * @return nombre
     */
    public abstract String name();

    public abstract byte[] read() throws IOException;

    public abstract void writeByte(int c) throws IOException;

    /**
     * Escribir bytes dentro buffer que va a ser enviado al dispositivo
     *
     * @param buf byte[] a ser escrito
     * @param off posición inicial
     * @param len número de bytes a escribir
     * @throws IOException si hay un error de entrada y/o salida
     */
    public void write(byte[] buf, int off, int len) throws IOException {

        Objects.requireNonNull(buf);
        // The (off + len) < 0 check catches int overflow. The length check runs before the len ==
        // 0 return, so off == buf.length with len 0 is accepted.
        if (off < 0 || off > buf.length || len < 0
                || (off + len) > buf.length || (off + len) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        for (int i = 0; i < len; i++) {
            writeByte(buf[off + i]);
        }
    }

    /**
     * Escribir bytes dentro buffer que va a ser enviado al dispositivo
     *
     * @param buf byte[]
     * @throws IOException si hay un error de entrada y/o salida
     */
    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    /**
     * Keeps only the low 8 bits of each int: 0x1B stays 0x1B, and 256 becomes 0.
     */
    public void write(int[] buffer) throws IOException {
        int len = buffer.length;
        byte[] binary = new byte[len];
        for (int i = 0; i < len; i++) {
            binary[i] = (byte) buffer[i];
        }
        write(binary);
    }

    public void writeString(String str, String charsetName) throws IOException {
        write(str.getBytes(charsetName));
    }

    public void writeString(String str) throws IOException {
        writeString(str, "UTF-8");
    }

    public void writeFile(File file) throws IOException {
        write(Util.readAsBytes(file));
    }

    public void writeFile(String file) throws IOException {
        writeFile(new File(file));
    }

    /**
     * Sends each char as one byte value. Characters above 0xFF do not fit in one byte, so use
     * writeString for them.
     */
    public void writeAscii(CharSequence text) throws IOException {
        for (int i = 0; i < text.length(); i++) {
            writeByte(text.charAt(i));
        }
    }

    /**
     * Sends the text in chunks of bufferCount bytes, each char cast to byte. 2500 chars with
     * bufferCount 1024 go out as 1024, 1024 and 452. Empty text writes nothing.
     */
    public void writeAsciiBuffer(CharSequence text, int bufferCount) throws IOException {

        int len = Math.min(text.length(), bufferCount);
        byte[] buf = new byte[len];
        int bufIndex = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (bufIndex < len) {
                buf[bufIndex++] = (byte) ch;
            }
            if (bufIndex >= len || i == text.length() - 1) {
                write(buf, 0, bufIndex);
                bufIndex = 0;
            }

        }
    }

    public void writeAsciiBuffer(CharSequence text) throws IOException {
        writeAsciiBuffer(text, 1024);
    }


    /**
     * Reads the entire stream into memory before writing.
     */
    public void writeInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Util.copy(inputStream, out);
        write(out.toByteArray());
    }

    /**
     * 0 means no timeout is passed on to open(int).
     */
    private int openTimeout = 0;

    public int getOpenTimeout() {
        return openTimeout;
    }

    public void setOpenTimeout(int openTimeout) {
        this.openTimeout = openTimeout;
    }

}

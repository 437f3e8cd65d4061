/*
 * Base for background print jobs: doInBackground reads the printer settings, opens the configured
 * socket, hands it to the subclass's imprimir and closes it even on failure. onResponse shows a
 * notification when the output went to a file. Shared helpers cover a vertical cursor kept in _y,
 * the label width for the chosen paper size, ZPL and TSPL printer setup, and single text lines,
 * separators and a blank feed printed as their own labels.
 */
package com.belviria.movil.movilpost.print;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;

import java.io.IOException;

import juno.concurrent.AsyncCall;
import juno.io.IOUtils;

import zaldanor.conn.FileSocket;
import zaldanor.conn.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

public abstract class TicketTask extends AsyncCall<Boolean> {
    protected final ConfImpresoraAct.Prefe confImpresora = ConfImpresoraAct.Prefe.getInstance();
    /**
     * Kept as a field so onResponse can tell whether the last job wrote to a file.
     */
    PrinterSocket _socket;
    private int _y;
    public String usuario;

    TicketTask() {
    }

    @Override
    public Boolean doInBackground() throws Exception {
        // If opening or printing throws, finally still closes the socket; an IOException is
        // rethrown as a plain Exception with a Spanish message prefix, while other exceptions pass
        // through unchanged.
        try {
            confImpresora.leer();
            _socket = confImpresora.getPrinterSocket();
            _socket.open();
            boolean rs = imprimir(_socket);
            PrinterSocket.delay(200);   // Esperar 200 ms antes de cerrar el socket
            return rs;
        } catch (IOException e) {
            throw new Exception("Error al imprimir: \n" + e.getMessage());
        } finally {
            IOUtils.closeQuietly(_socket);
        }
    }

    @Override
    public void onResponse(Boolean rsp) throws Exception {
        super.onResponse(rsp);
        // Only a true result can trigger the file notification.
        if (rsp) {
            // Mostrar notificación si imprime en un archivo
            if (_socket instanceof FileSocket) {
                ConfImpresoraAct.mostrarNotificacion(((FileSocket) _socket).getFile());
            }
        }
    }

    public abstract boolean imprimir(PrinterSocket socket) throws Exception;

    /**
     * Moves the shared cursor down by py and returns the new position; sety sets it outright and
     * y() reads it without moving, which lets two fields share one row.
     */
    protected int y(int py) {
        _y += py;
        return _y;
    }

    protected int y() {
        return _y;
    }

    protected int sety(int py) {
        _y = py;
        return py;
    }

    /**
     * Sends one configuration block: inverted orientation, continuous tracking, UTF-8 text, and
     * label top, shift and home all at zero.
     */
    public void setup(Zpl imp) {
        imp.start();
        imp.setSumX(20);
        imp.labelTop(0);

        imp.labelShift(0);
        imp.labelHome(0, 0);
        imp.printOrientation(Zpl.PrintOrientation.INVERT);
        imp.trackingMode(Zpl.TrackingMode.CONTINUOUS);
        imp.printImageOfLabelOff();
        imp.sendcommand("^JMA");
        imp.barcodeFieldDefault(2, 3, 10);
        imp.utf8();
        imp.end();
    }

    /**
     * 609 dots for the 3-inch setting and 406 for any other, which is 3 and 2 inches at 203 dots
     * per inch.
     */
    public int widthDots() {
        return (confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas) ? 609 : 406;
    }


    public void imprimirSeparador(Zpl imp) {
        if(confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas){
            imprimetxt(imp, "----------------------------------------------------------------------------------------------------");
        }else if (confImpresora.rgrupPulgadas==R.id.rbtn2pulgadas){
            imprimetxt(imp, "-------------------------------------------------------------------");
        }
    }

    /**
     * Each call prints one label: 32 dots tall with font height 16 on 3-inch paper, or 20 dots
     * with font 10 by 6 on 2-inch; any other setting prints nothing.
     */
    public void imprimetxt(Zpl imp, String text) {

        if (confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas) {
            imp.start();
            imp.size(widthDots(), 32);
            imp.text(1, 1, Zpl.Font.A, 16, text);
            imp.print(1);
            imp.end();
        }else if(confImpresora.rgrupPulgadas==R.id.rbtn2pulgadas){

            imp.start();
            imp.size(widthDots(), 20);
            imp.text(1, 1, Zpl.Font.A, 10,6,text);
            imp.print(1);
            imp.end();

        }
    }

    /**
     * Clears the buffer, sets the label to ancho by largo inches with no gap, and clears again so
     * the next content starts on an empty image.
     */
    public void setup(TSPL imp, String ancho, String largo) {
        imp.cls();
        imp.size(ancho, largo);
        imp.gap(0f, 0f);
        imp.setRibbonOff();
        imp.direction(0, 0);
        imp.reference(0, 0);
        imp.offset(0f);
        imp.cls();
    }
    /**
     * Prints an empty 0.3-inch label to advance the paper after the last label.
     */
    public void imprimirFeed(TSPL imp) {
        imp.size("2", "0.3");
        imp.text(5, 10, "2", 0, 1, 1, "");
        imp.print(1, 1);
        imp.cls();
    }
    public void imprimetxt(TSPL imp, String texto) {
        if (confImpresora.rgrupPulgadas==R.id.rbtn3pulgadas){
            imp.size("2.30", "0.16");
            imp.text(1, 1, "B.FNT", 0, 1, 2, texto);
            imp.print(1, 1);
            imp.cls();    // Vaciamos la matriz
        }else if (confImpresora.rgrupPulgadas==R.id.rbtn2pulgadas){
            imp.size("2", "0.10");
            imp.text(1, 1, "A.FNT", 0, 1, 2, texto);
            imp.print(1, 1);
            imp.cls();
        }
    }

    /**
     * init resets earlier formatting first; then the mode command that the existing comment marks
     * as small letters is sent.
     */
    public void setTextSizeSmall(ESCPos imp) {
        imp.init();
        imp.write(new byte[]{27, '!', 3});    // Letra pequena
    }

}

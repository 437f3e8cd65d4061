/*
 * Prints a sales-note ticket on a TSPL printer as a series of separate labels. The first label
 * carries a bundled bitmap logo and fixed company header lines, and the second carries the note
 * id, time, date, user, item count and quantity from inherited fields. The product list and QR
 * codes then follow through inherited helpers, and the ticket ends with a feed.
 */
package com.belviria.movil.movilpost.print;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.Formato;

import java.io.InputStream;
import java.util.Date;

import zaldanor.connection.PrinterSocket;
import zaldanor.tspl.TSPL;

public class RompeFilasRosyTspl extends RompeFilasTicket.RompeFilasTspl {
    /**
     * Opens the bundled logo asset as a stream, which imprimir passes straight to downloadfile.
     */
    public InputStream leerLogo() throws Exception {
        return App.context().getAssets().open("jocoque_logo.bmp");
    }


    @Override
    public boolean imprimir(PrinterSocket socket) throws Exception {
        final String time = Formato.horaLarga(new Date());
        final String date = Formato.fechaCorta(new Date());

        TSPL tspl = new TSPL(socket);
        setup(tspl, "2.30", "2");
        // The bitmap must be stored on the printer under the name logo.BMP before putbmp can place
        // it by that name.
        tspl.downloadfile("logo.BMP", leerLogo());      //manda logo bmp
        tspl.putbmp(130, 50, "logo.BMP");
        tspl.codepage("UTF-8");
        tspl.text(30 , 210 , "3", 0 , 1 , 1, "EMPRESA EJEMPLO S.A. de C.V");
        tspl.text(75 , 250 , "2", 0 , 1 , 1, "R.F.C. XAX-010101-000");
        tspl.text(6 , 300 , "2", 0 , 1 , 1, "MATRIZ: Calle Ejemplo #100");
        tspl.text(1 , 330 , "2", 0 , 1 , 1, "Col. Centro C.P. 00000");
        tspl.text(100 , 360 , "2", 0 , 1 , 1, "Ciudad Ejemplo");
        tspl.text(110 , 390 , "2", 0 , 1 , 1, "Tel:(000)000 0000");
        // Printing and then clearing the buffer ends the first label, so the shorter 1.25 size
        // below applies only to the next block.
        tspl.print(1, 1); tspl.cls();
        tspl.size("2.30", "1.25");
        tspl.text(1 , 40 , "2", 0 , 1 , 1, "Nota de venta : " + rf.id);
        tspl.text(1 , 70 , "2", 0 , 1 , 1, "HORA     : " + time);
        tspl.text(1 , 100 , "2", 0 , 1 , 1, "DIA      : " + date);
        tspl.text(1 , 130 , "2", 0 , 1 , 1, "USUARIO  : " + usuario);
        tspl.text(1 , 160 , "2", 0 , 1 , 1, "ITEMS    : " + itemsCount);
        tspl.text(1 , 190 , "2", 0 , 1 , 1, "CANTIDAD : " + Formato.fnum(cant));
        tspl.print(1, 1); tspl.cls();

        imprimirListaProductos(tspl);
        imprimirQrs(tspl, qrItems);

        imprimirFeed(tspl);
        return true;
    }
}

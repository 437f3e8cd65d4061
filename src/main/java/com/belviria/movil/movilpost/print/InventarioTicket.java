/*
 * Prints an inventory count ticket: a header with folio, description, time, date, user, item count
 * and quantity, then QRs for the items through the inherited imprimirQrs. Unlike the movement
 * ticket, it prints no item table. fabrica chooses the ESC/POS or ZPL variant from the printer
 * preference, and InventarioTspl lays out the same header in TSPL with a fixed vertical step.
 * Callers set inventario, itemsCount and cant and call setItems before imprimir runs.
 */
package com.belviria.movil.movilpost.print;

import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaldanor.conn.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

public abstract class InventarioTicket extends TicketMascaraTask {
    public Inventario inventario;
    /**
     * Package-private and filled through setItems, which may repeat an entry once per unit.
     */
    List<InventarioItem.View> items = new ArrayList<InventarioItem.View>();
    public int itemsCount = 0;
    /**
     * Printed as given; setItems never recomputes itemsCount or cant.
     */
    public double cant = 0;

    InventarioTicket(){
        super(MascaraCapQR.fabrica("inv"));
    }

    /**
     * When the mask registers by quantity, each item is repeated round(cantidad) times, so
     * cantidad 3 gives three entries and 0.4 gives none. Otherwise the items are copied one to
     * one. The list is cleared first so that a second call replaces it.
     */
    public void setItems(List<InventarioItem.View> items) {
        this.items.clear();
        if(mascaraCapQR.esRegistroPorCant()){
            // se va a capturar un QR por cada cant del item
            for (InventarioItem.View item : items) {
                int j = (int)Math.round(item.cantidad);
                for (int i = 0; i < j; i++) {
                    this.items.add(item);
                }
            }
        }else{
            this.items.addAll(items);
        }
    }

    /**
     * Reads the preference on every call, and only the ESC/POS or ZPL variant comes out of here.
     */
    public static InventarioTicket fabrica() {
        boolean escPos = ConfImpresoraAct.Prefe.getInstance().esEscPos();
        if(escPos){
            return new InventarioESCPos();
        }else{
            return new InventarioZpl();
        }
    }

    public static class InventarioTspl extends InventarioTicket{

        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {

            Date ahora = new Date();

            String hora = Formato.horaLarga(ahora);
            String fecha = Formato.fechaCorta(ahora);

            TSPL tspl = new TSPL(socket);
            setup(tspl, "2", "1.60");
            // The code page is set before any text is sent, so all of the header is encoded the
            // same way.
            tspl.codepage("UTF-8");

            // y starts at 40. The title in font "5" takes 80 dots and each later line 30, so
            // CANTIDAD lands at y 300.
            int y = 40, x = 1, xMult = 1, yMult = 1;
            tspl.text(x,y, "5", 0, xMult, yMult,"Inventario");

            y+=80;
            tspl.text(x, y, "2", 0, xMult, yMult,"FOLIO    : " + inventario.folio);

            y += 30;
            tspl.text(x, y, "2", 0, xMult, yMult, "DESC     : " + inventario.descripcion);
            y += 30;
            tspl.text(x, y, "2", 0, xMult, yMult, "HORA     : " + hora);
            y += 30;
            tspl.text(x, y, "2", 0, xMult, yMult, "DIA      : " + fecha);
            y += 30;
            tspl.text(x, y, "2", 0, xMult, yMult, "USUARIO  : " + usuario);
            y += 30;
            tspl.text(x, y, "2", 0, xMult, yMult, "ITEMS    : " + itemsCount);
            y += 30;
            tspl.text(x, y, "2", 0, xMult, yMult, "CANTIDAD : " + Formato.fnum(cant));


            // print(1,1) outputs the header label, and cls then clears the image buffer so the QR
            // labels start from an empty page.
            tspl.print(1,1);
            tspl.cls();

            imprimirQrs(tspl, items);

            imprimirFeed(tspl);

            return true;
        }

    }

    public static class InventarioESCPos extends InventarioTicket{

        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {

            Date ahora = new Date();

            String hora = Formato.horaLarga(ahora);
            String fecha = Formato.fechaCorta(ahora);

            ESCPos escpos = new ESCPos(socket);
            escpos.init();
            escpos.delay(50);
            escpos.charSize(18);
            escpos.setAlignment((byte) 0);
            escpos.setBold(true);
            escpos.println("   Inventario");
            escpos.setBold(false).println();

            setTextSizeSmall(escpos);

            escpos.setBold(true);
            escpos.println("FOLIO    : " + inventario.folio);
            escpos.setBold(false);
            escpos.println("DESC     : " + inventario.descripcion);
            escpos.println("HORA     : " + hora)
            .println("DIA      : " + fecha)
            .println("USUARIO  : " + usuario)
            .println("ITEMS    : " + itemsCount)
            .println("CANTIDAD : " + Formato.fnum(cant))
            ;

            // The blank line separates the header from the QRs, and feed(4) and cut() follow once
            // all QRs are sent.
            escpos.println();

            imprimirQrs(escpos, items);

            escpos.feed(4);
            escpos.cut();

            return true;
        }

    }

    public static class InventarioZpl extends InventarioTicket{

        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {
            Date ahora = new Date();

            String hora = Formato.horaLarga(ahora);
            String fecha = Formato.fechaCorta(ahora);

            Zpl zpl = new Zpl(socket);
            setup(zpl);

            zpl.start();
            // The fixed 405 by 250 dot size ignores the configured width. DIA and HORA share a row
            // at x 10 and x 185, and so do ITEMS and CANTIDAD.
            zpl.size(405, 250);
            zpl.text(50, sety(30), Zpl.Font.ZERO, 39, 40, "Inventario");

            zpl.font(Zpl.Font.ZERO, 20, 19);
            zpl.text(10, sety(90), "FOLIO : " + inventario.folio);
            zpl.text(10, y(30), "DESC : " + inventario.descripcion);
            zpl.text(10, y(30), "DIA : " + fecha);
            zpl.text(185, y(), "HORA : " + hora);
            zpl.text(10, y(30), "USUARIO : " + usuario);
            zpl.text(10, y(30), "ITEMS : " + itemsCount);
            zpl.text(185, y(), "CANTIDAD : " + Formato.fnum(cant));
            zpl.print(1);
            zpl.end();

            // The header label is closed with end before imprimirQrs sends its own output.
            imprimirQrs(zpl, items);

            return true;
        }

    }
}

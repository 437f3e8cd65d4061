/*
 * Prints a warehouse movement ticket in three parts: a header (folio operation, folio id, time,
 * date, user, device, warehouse and totals), a list of the moved items, and QRs for the items
 * through the inherited imprimirQrs. fabrica picks the ESC/POS or ZPL subclass from the printer
 * preference. Each subclass then branches on the configured paper width, a 2 or 3 inch radio
 * button id, to choose its layout. Callers set almacen, folio, itemsCount and cant and call
 * setItems before imprimir runs, because the header and the list both read them.
 */
package com.belviria.movil.movilpost.print;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import juno.text.Texts;
import juno.util.Convert;
import juno.util.Util;

import zaldanor.conn.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.zpl.Zpl;

public abstract class ESMovimientoTicket extends TicketMascaraTask{

    /**
     * Read by the header for nombre and des, so it must be non-null before imprimir is called.
     */
    public Almacen almacen;
    public AlmacenFolio folio;
    /**
     * Final and refilled by setItems, so the same movement object can appear several times in a
     * row.
     */
    public final List<AlmacenMovimiento> items = new ArrayList<AlmacenMovimiento>();
    /**
     * Printed in the header as given; setItems never computes itemsCount or cant, so the caller
     * must keep them in line with the list.
     */
    public int itemsCount = 0;
    public double cant = 0;
    public double total = 0;

    public ESMovimientoTicket(){
        super(MascaraCapQR.fabrica("inv"));
    }

    /**
     * When the mask registers by quantity, each movement is repeated round(cantidad) times so that
     * later steps get one entry per unit. For example, cantidad 2.6 gives 3 entries, while 0.4 or
     * any negative amount gives none and the item is dropped. Otherwise the list is copied one to
     * one.
     */
    public void setItems(List<AlmacenMovimiento> items) {
        // Clearing first makes a second call replace the list rather than append to it.
        this.items.clear();
        if(mascaraCapQR.esRegistroPorCant()){
            // se va a capturar un QR por cada cant del item
            for (AlmacenMovimiento item : items) {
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
     * Reads the preference on every call, so a changed printer setting applies to the next ticket;
     * any printer that is not ESC/POS gets the ZPL variant.
     */
    public static ESMovimientoTicket fabrica() {
        boolean escPos = ConfImpresoraAct.Prefe.getInstance().esEscPos();
        if(escPos){
            return new ESMovimientoESCPos();
        }else{
            return new ESMovimientoZpl();
        }
    }
    
    public static class ESMovimientoESCPos extends ESMovimientoTicket{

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
            escpos.println("   " + folio.operacion);
            escpos.setBold(false).println();
            
            setTextSizeSmall(escpos);
            
            escpos.setBold(true);
            escpos.println("Folio    : " + folio.id);
            escpos.setBold(false);
            // The width comes from the selected radio button id; if it matches neither id, only
            // the title and folio are printed before the item list.
            if(confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas){
                // Two left-aligned 30-char columns and a space make 61-char rows, which is the
                // same width as the 3-inch item table.
                escpos.printfln("%1$-30s %2$-30s", "HORA     : " + hora, "DIA      : " + fecha);
                escpos.printfln("%1$-30s %2$-30s", "USUARIO  : " + usuario, "DISPOSITIVO : " + folio.id_dispositivo);
                escpos.printfln("%1$-30s %2$-30s", "ALMACEN  : " + almacen.nombre, "ALMACEN  DESC : " + almacen.des);
                escpos.printfln("%1$-30s %2$-30s", "ITEMS    : " + itemsCount, "CANTIDAD : " + Formato.fnum(cant));
            }else if(confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas){
                escpos
                .println("HORA     : " + hora)
                .println("DIA      : " + fecha)
                .println("USUARIO  : " + usuario)
                .println("DISPOSITIVO : " + folio.id_dispositivo)
                .println("ALMACEN  : " + almacen.nombre)
                .println("ALMACEN  DESC : " + almacen.des)
                .println("ITEMS    : " + itemsCount)
                .println("CANTIDAD : " + Formato.fnum(cant))
                ;
            }


            // The list goes before the QRs, and feed(4) and cut() run only after both, so the
            // paper is cut once at the very end.
            imprimirListaProductos(escpos);

            imprimirQrs(escpos, items);

            escpos.feed(4);
            escpos.cut();

            return true;
        }

        /**
         * At 2 inches each item takes two lines, with code and quantity on the first and the
         * shortened name on the second; any other width uses one 61-char row per item.
         */
        public void imprimirListaProductos(ESCPos escpos) {

            if(confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas){
                escpos.println();
                escpos.setBold(true);
                // 25 + 1 + 14 gives 40 chars per row. String.format pads but never truncates, so a
                // code longer than 23 chars pushes the quantity to the right.
                escpos.printfln("%1$-25s %2$14s", "  CODIGO", "CANT.");
                escpos.setBold(false);
                escpos.println("-----------------------------------------");

                for (AlmacenMovimiento item : items) {
                    // The nested ifEmpty calls choose the label, with "N/A" as the last fallback
                    // when neither name nor code is usable.
                    String nom = Util.ifEmpty(item.nombre, Util.ifEmpty(item.codigo, "N/A"));
                    nom = Texts.abbreviate(nom, 25);
                    escpos.printfln("%1$-25s %2$14s", "- " + item.codigo, Formato.fnum(item.cantidad));
                    escpos.println("  " + nom);
                }

                escpos.println("-----------------------------------------");
                escpos.println();
            }else{
                escpos.println("-------------------------------------------------------------");
                // 18 + 1 + 30 + 1 + 11 = 61 chars, matching the dash lines; the name is cut to 30
                // chars but the code is not cut.
                escpos.setBold(true).printfln("%1$-18s %2$-30s %3$11s", "CODIGO", "ARTICULO", "CANT.");
                escpos.setBold(false);
                escpos.println("-------------------------------------------------------------");

                for (AlmacenMovimiento prod : items) {
                    String nom = Util.ifEmpty(prod.nombre, Util.ifEmpty(prod.codigo, "N/A"));
                    nom = Texts.abbreviate(nom, 30);
                    escpos.printfln("%1$-18s %2$-30s %3$11s", prod.codigo, nom, Formato.fnum(prod.cantidad));
                }

                escpos.println();
            }
        }
    }
    
    /**
     * Sends each part as its own ZPL label format: the header, one label per item row, the
     * separators and a blank trailer, and then the QRs.
     */
    public static class ESMovimientoZpl extends ESMovimientoTicket{

        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {
            Date ahora = new Date();

            String hora = Formato.horaLarga(ahora);
            String fecha = Formato.fechaCorta(ahora);

            Zpl zpl = new Zpl(socket);
            setup(zpl);

            zpl.start();
            // The 3-inch branch puts a second column at x 250 and uses y() for it, while the
            // 2-inch branch stacks every field at x 10 with y(30), which is why it needs 380 dots
            // instead of 260. If the width matches neither id, an empty label is sent.
            if(confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas){
                zpl.size(widthDots(), 260);
                zpl.text(50, sety(30), Zpl.Font.ZERO, 39, 40, folio.operacion);

                zpl.font(Zpl.Font.ZERO, 20, 19);
                zpl.text(10, sety(90), "Folio : " + folio.id);
                zpl.text(10, y(30), "Día : " + fecha);
                zpl.text(250, y(), "Hora : " + hora);
                zpl.text(10, y(30), "Usuario : " + usuario);
                zpl.text(250, y(), "Dispositivo : " + folio.id_dispositivo);
                zpl.text(10, y(30), "Almacén : " + almacen.nombre);
                zpl.text(250, y(), "Almacén desc : " + almacen.des);
                zpl.text(10, y(30), "Items : " + itemsCount);
                zpl.text(250, y(), "Cantidad : " + Formato.fnum(cant));
            }else if(confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas){
                zpl.size(widthDots(), 380);
                zpl.text(50, sety(30), Zpl.Font.ZERO, 39, 40, folio.operacion);

                zpl.font(Zpl.Font.ZERO, 20, 19);
                zpl.text(10, sety(90), "Folio : " + folio.id);
                zpl.text(10, y(30), "Día : " + fecha);
                zpl.text(10, y(30), "Hora : " +hora);
                zpl.text(10, y(30), "Usuario : " + usuario);
                zpl.text(10, y(30), "Dispositivo : " + folio.id_dispositivo);
                zpl.text(10, y(30), "Almacén : " + almacen.nombre);
                zpl.text(10, y(30), "Almacén desc : " + almacen.des);
                zpl.text(10, y(30), "Items : " + itemsCount);
                zpl.text(10, y(30), "Cantidad : " + Formato.fnum(cant));
            }

            // print(1) and end close the header label before the item list starts sending labels
            // of its own.
            zpl.print(1);
            zpl.end();

            imprimirListaProductos(zpl);

            imprimirQrs(zpl, items);

            return true;
        }

        /**
         * Prints one table row as a separate label sized to the row: 26 dots for a single line at
         * 3 inches, or 52 dots at 2 inches, where the name moves to a second line at y 24 in a
         * smaller font. Convert.toString lets header text and item values share this code, and the
         * name is cut to 35 chars.
         */
        public void imprimirItem(Zpl zpl, Object col1, Object col2, Object col3) {
            zpl.start();
            if(confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas){
                zpl.size(widthDots(), 26);
                zpl.font(Zpl.Font.ZERO, 16, 16);
                zpl.text(10 , 0, Convert.toString(col1));
                zpl.text(175, 0, Texts.abbreviate(Convert.toString(col2), 35));
                zpl.text(475, 0, Convert.toString(col3));
            }else if(confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas){
                zpl.size(widthDots(), 52);
                zpl.font(Zpl.Font.ZERO, 16, 16);
                zpl.text(10 , 0, "- " + Convert.toString(col1));
                zpl.text(10 , 24, Zpl.Font.ZERO , 14, 12, Texts.abbreviate("  " + Convert.toString(col2), 35));
                zpl.text(295, 0, Convert.toString(col3));
            }
            zpl.print(1);
            zpl.end();
        }

        public void imprimirListaProductos(Zpl zpl) {

            // The header row also goes through imprimirItem, so at 2 inches it gets the "- "
            // prefix too and ARTICULO lands on the second line.
            imprimirItem(zpl,"CODIGO", "ARTICULO", "CANT.");

            imprimirSeparador(zpl);

            for (AlmacenMovimiento item : items) {
                String nom = Util.ifEmpty(item.nombre, Util.ifEmpty(item.codigo, "N/A"));
                // The name is passed in full here; imprimirItem is what cuts it to 35 chars.
                imprimirItem(zpl, item.codigo, nom, Formato.fnum(item.cantidad));
            }

            imprimirSeparador(zpl);

            // A blank 70-dot label that leaves space between the list and the QRs.
            zpl.start();
            zpl.size(widthDots(), 70);
            zpl.print(1);
            zpl.end();
        }

    }
}

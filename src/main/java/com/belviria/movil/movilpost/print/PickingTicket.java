/*
 * Prints a picking summary ticket followed by one QR per item, with one subclass for each printer
 * language: TSPL, ESC/POS and ZPL. Callers set picking, the counts and the items. setItems can
 * repeat each row by its scanned quantity when the "pick" QR mask works per quantity. fabrica
 * chooses the ESC/POS or ZPL variant from the printer preferences and never returns PickingTspl.
 * Each imprimir writes the header block and then passes items to the inherited imprimirQrs.
 */
package com.belviria.movil.movilpost.print;

import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaldanor.conn.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

public abstract class PickingTicket extends TicketMascaraTask {
    public Picking picking;
    /**
     * Each entry becomes one QR record, so a row appears once per unit when setItems expands it.
     */
    final List<PickingItem.View> items = new ArrayList<>();
    /**
     * itemsCount, pl and escaneados are only printed; each subclass shows them as ITEMS, PL and
     * ES.
     */
    public int itemsCount=0;
    public double pl =0;
    public double escaneados =0;

    //region Fabricas

    PickingTicket() {
        super(MascaraCapQR.fabrica("pick"));
    }

    public void setItems(List<PickingItem.View> items) {
        this.items.clear();
        // In per-quantity mode a row is added round(es) times. For example, es 2.6 gives 3 copies,
        // while es 0 or a negative value gives none, because the loop never runs.
        if (mascaraCapQR.esRegistroPorCant()) {
            for (PickingItem.View row: items) {
                int cant = (int)Math.round(row.es);
                for (int x = 0; x< cant; x++) {
                    this.items.add(row);
                }
            }
        } else {
            this.items.addAll(items);
        }
    }

    /**
     * ESC/POS is returned when the preferences say so, and ZPL in every other case.
     */
    public static PickingTicket fabrica() {
        if (ConfImpresoraAct.Prefe.getInstance().esEscPos()) {
            return new PickingESCPos();
        } else {
            return new PickingZpl();
        }
    }
    //endregion

    //region TSPL
    public static class PickingTspl extends PickingTicket {

        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {
            final String time = Formato.horaLarga(new Date());
            final String date = Formato.fechaCorta(new Date());

            TSPL tspl = new TSPL(socket);
            setup(tspl, "2", "1.75");
            tspl.codepage("UTF-8");
            tspl.text(1 , 40 , "5", 0 , 1 , 1, "Picking");
            tspl.text(1 , 120 , "2", 0 , 1 , 1, "FOLIO   : " + picking.folio);
            tspl.text(1 , 150 , "2", 0 , 1 , 1, "CLIENTE : " + picking.cliente);
            tspl.text(1 , 180 , "2", 0 , 1 , 1, "HORA    : " + time);
            tspl.text(1 , 210 , "2", 0 , 1 , 1, "DIA     : " + date);
            tspl.text(1 , 240 , "2", 0 , 1 , 1, "ITEMS   : " + itemsCount);
            tspl.text(1 , 270 , "2", 0 , 1 , 1, "PL      : " + Formato.fnum(pl));
            tspl.text(1 , 300 , "2", 0 , 1 , 1, "ES      : " + Formato.fnum(escaneados));
            tspl.text(1 , 330 , "2", 0 , 1 , 1, "USUARIO : " + usuario);
            // Printing and then clearing the buffer ends the header label before the QR labels are
            // sent.
            tspl.print(1, 1); tspl.cls();
            imprimirQrs(tspl, items);
            imprimirFeed(tspl);
            return true;
        }
    }
    //endregion

    //region ESC/POS
    public static class PickingESCPos extends PickingTicket {
        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {

            final String time = Formato.horaLarga(new Date());
            final String date = Formato.fechaCorta(new Date());

            // The printer is reset with init and briefly delayed before any text is sent.
            ESCPos pos = new ESCPos(socket); pos.init(); pos.delay(50);
            pos.charSize(18);
            pos.setAlignment((byte) 0);
            pos.setBold(true);
            pos.println("   Picking"); pos.setBold(false);
            pos.println(); setTextSizeSmall(pos);
            pos.setBold(true); pos.println("Folio    : " + picking.folio); pos.setBold(false);
            pos.println("CLIENTE  : " + picking.cliente);
            pos.println("HORA     : " + time); pos.println("DIA      : " + date);
            pos.println("ITEMS    : " + itemsCount);
            pos.println("PL       : " + Formato.fnum(pl));
            pos.println("ES       : " + Formato.fnum(escaneados));
            pos.println("USUARIO  : " + usuario);
            pos.println();
            imprimirQrs(pos, items);
            // ESC/POS finishes with four feed lines and a cut instead of the imprimirFeed used by
            // TSPL.
            pos.feed(4); pos.cut();
            return true;
        }
    }
    //endregion

    //region ZPL
    public static class PickingZpl extends PickingTicket {
        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {
            final String time = Formato.horaLarga(new Date());
            final String date = Formato.fechaCorta(new Date());
            Zpl zpl = new Zpl(socket);
            setup(zpl);
            zpl.start();
            zpl.size(405,285);
            zpl.text(50, sety(30), Zpl.Font.ZERO, 39, 40,"Picking");
            zpl.font(Zpl.Font.ZERO, 20,19);
            zpl.text(10, sety(90), "FOLIO : " + picking.folio);
            // Lines at x=10 step the row with y(30), while the x=185 lines use y() with no step,
            // pairing DIA with HORA and PL with ES as a second column.
            zpl.text(10, y(30), "CLIENTE : " + picking.cliente);
            zpl.text(10, y(30), "DIA : " + date);
            zpl.text(185, y(), "HORA : " + time);
            zpl.text(10, y(30), "USUARIO : " + usuario);
            zpl.text(10, y(30), "ITEMS : " + itemsCount);
            zpl.text(10, y(30), "PL : " + Formato.fnum(pl));
            zpl.text(185, y(), "ES : " + Formato.fnum(escaneados));
            // The header format is printed and closed before imprimirQrs sends the QR labels.
            zpl.print(1);
            zpl.end();
            imprimirQrs(zpl, items);
            return true;
        }
    }
    //endregion
}

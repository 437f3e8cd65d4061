/*
 * Prints a ticket for a RompeFilas record, followed by QR labels for its items, in one of three
 * printer command languages (ESC/POS, TSPL or ZPL). rf, usuario, itemsCount, cant and total are
 * public fields that nothing here computes, so they must be set before printing. setItems fills
 * the product table list and the QR list. Each subclass's imprimir prints a header block, then the
 * product table with its total, then the QR labels through the shared imprimirQrs. Page width and
 * column layout follow the 2- or 3-inch setting in the printer configuration.
 */
package com.belviria.movil.movilpost.print;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.RompeFilas;
import com.belviria.movil.movilpost.modelo.RompeFilasItem;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import juno.text.Texts;
import juno.util.Convert;
import juno.util.Util;

import zaldanor.connection.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

public abstract class RompeFilasTicket extends TicketMascaraTask {
    /**
     * Must be set before imprimir, since every layout reads rf.id and rf.cli_codigo.
     */
    public RompeFilas.View rf;

    /**
     * One table row per element; setItems replaces its contents.
     */
    public final List<RompeFilasItem.View> _list = new ArrayList<>();
    /**
     * Source list for the QR labels; an item can appear here several times when the mask registers
     * by quantity.
     */
    public final List<RompeFilasItem.View> qrItems = new ArrayList<>();
    /**
     * Printed in the header as set; setItems does not recompute itemsCount, cant or total from the
     * list.
     */
    public int itemsCount = 0;
    /**
     * total is what the table footer prints, not a sum of the printed rows.
     */
    public double cant = 0, total = 0;

    /**
     * The mask is built once per ticket from the "rf" key, and its settings decide both how
     * setItems expands items and how imprimirQrs splits them.
     */
    public RompeFilasTicket() {
        super(MascaraCapQR.fabrica("rf"));
    }

    /**
     * Clears both lists first, so repeated calls replace the items instead of adding to them.
     */
    public void setItems(List<RompeFilasItem.View> items) {
        _list.clear();
        _list.addAll(items);

        qrItems.clear();
        // In quantity mode each item is repeated Math.round(cantidad) times: 2.6 gives 3 copies,
        // 2.4 gives 2, and 0.4 or any negative quantity gives none, so that item gets no QR entry.
        if (mascaraCapQR.esRegistroPorCant()) {
            for (RompeFilasItem.View item : items) {
                int cant = (int) Math.round(item.cantidad);
                for (int i = 0; i < cant; i++)
                    qrItems.add(item);
            }
        } else {
            qrItems.addAll(items);
        }
    }

    /**
     * Uses the stored printer setting: ESC/POS when esEscPos() is true, otherwise
     * RompeFilasRosyTspl.
     */
    public static RompeFilasTicket fabrica() {
        return (ConfImpresoraAct.Prefe.getInstance().esEscPos()) ? new RompeFilasESCPos() : new RompeFilasRosyTspl();
    }

    public static class RompeFilasESCPos extends RompeFilasTicket {

        /**
         * Streams one continuous receipt: title, header, product table, QR labels, then four line
         * feeds and a cut.
         */
        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {
            final String textoHora = Formato.horaLarga(new Date());
            final String textoFecha = Formato.fechaCorta(new Date());
            // A client code above zero adds the client name and RFC lines to the header.
            final boolean tieneCliente = rf.cli_codigo > 0;
            final ESCPos imp = new ESCPos(socket);

            imp.init();
            imp.delay(50);
            imp.charSize(18);         // 18  usar para tickets normaless
            imp.setAlignment((byte) 0);
            imp.setBold(true);
            imp.println("   Rompe Filas");
            imp.setBold(false);
            imp.println();
            // setTextSizeSmall calls init again, which drops the title's charSize(18) and bold, so
            // bold is switched on after it rather than before.
            setTextSizeSmall(imp);
            imp.setBold(true);

            imp.println("Folio    : " + rf.id);
            imp.setBold(false);
            imp.println("HORA     : " + textoHora);
            imp.println("DIA      : " + textoFecha);
            imp.println("USUARIO  : " + usuario);
            if (tieneCliente) {
                // The client name is cut to 36 characters and printed without a label prefix.
                imp.println(Texts.abbreviate("" + rf.cli_razon_social, 36));
                imp.println("RFC      : " + rf.cli_rfc);

            }
            imp.println("ITEMS    : " + itemsCount);
            imp.println("CANTIDAD : " + Formato.fnum(cant));
            imp.println();

            imprimirListaProductos(imp);
            imprimirQrs(imp, qrItems);
            imp.feed(4);
            imp.cut();
            return true;
        }

        /**
         * With the 2-inch setting each article name goes on its own line above its numbers; any
         * other setting puts quantity, name, unit price and line total on one row of 6, 25, 8 and
         * 10 characters.
         */
        public void imprimirListaProductos(ESCPos imp) {
            if (confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas) {
                imp.println("-----------------------------------------");
                imp.setBold(true);
                imp.printfln("%1$-12s %2$-14s %3$14s", "CANT.", Formato.fmoneda("UNIT."), Formato.fmoneda("TOTAL"));
                imp.setBold(false);
                imp.println("-----------------------------------------");
                for (RompeFilasItem.View item : _list) {
                    // The name falls back through Util.ifEmpty from cat_desc to codigo to "N/A"
                    // and is cut to 25 characters.
                    imp.println("ARTICULO: " + Texts.abbreviate(Util.ifEmpty(item.cat_desc, Util.ifEmpty(item.codigo, "N/A")).toString(), 25));
                    // Unit price and line total are passed as raw doubles to %s, so precio 12.5
                    // with cantidad 3 prints 12.5 and 37.5.
                    imp.printfln("%1$-12s %2$-14s %3$14s", Formato.fnum(item.cantidad), item.precio, item.precio * item.cantidad);
                }
                imp.println("-----------------------------------------");
                imp.setBold(true);
                imp.printfln("%1$-10s %2$15s", "TOTAL    : ", Formato.fmoneda(total));
                imp.setBold(false);
                imp.println("-----------------------------------------");
                imp.println();
            } else {
                imp.println("---------------------------------------------------");
                imp.setBold(true);
                imp.printfln("%1$-6s %2$-25s %3$8s %4$10s", "CANT.", "ARTICULO", Formato.fmoneda("UNIT."), Formato.fmoneda("TOTAL"));
                imp.setBold(false);
                imp.println("---------------------------------------------------");
                for (RompeFilasItem.View item : _list) {
                    String articulo = Texts.abbreviate(Util.ifEmpty(item.cat_desc, Util.ifEmpty(item.codigo, "N/A")).toString(), 25);
                    imp.printfln("%1$-6s %2$-25s %3$8s %4$10s", Formato.fnum(item.cantidad), articulo, item.precio, item.precio * item.cantidad);
                }
                imp.println("---------------------------------------------------");
                imp.setBold(true);
                imp.printfln("%1$-10s %2$15s", "TOTAL    : ", Formato.fmoneda(total));
                imp.setBold(false);
                imp.println("---------------------------------------------------");
                imp.println();
            }

        }

    }

    //Imprimn detalles de rompe filas
    public static class RompeFilasTspl extends RompeFilasTicket {
        /**
         * Prints the header as one TSPL label, then each table line and each QR code as separate
         * labels, and ends with a blank feed label.
         */
        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {
            final String textoHora = Formato.horaLarga(new Date());
            final String textoFecha = Formato.fechaCorta(new Date());
            final boolean tieneCliente = rf.cli_codigo > 0;

            TSPL imp = new TSPL(socket);
            // The label is 2 inches wide and 2.03 inches long with a client or 1.60 without, to
            // fit the three extra client lines.
            setup(imp, "2", tieneCliente ? "2.03" : "1.60");
            imp.codepage("UTF-8");
            // sety starts the cursor at 40 dots for the title; each later y(n) moves down n dots,
            // so Folio lands at 120 and Hora at 150.
            imp.text(1, sety(40), "5", 0, 1, 1, "Rompe Filas");

            imp.text(1, y(80), "2", 0, 1, 1, "Folio    : " + rf.id);
            imp.text(1, y(30), "2", 0, 1, 1, "Hora     : " + textoHora);
            imp.text(1, y(30), "2", 0, 1, 1, "Día      : " + textoFecha);
            imp.text(1, y(30), "2", 0, 1, 1, "Usuario  : " + usuario);

            if (tieneCliente) {
                imp.text(1, y(30), "2", 0, 1, 1, "Cliente  : " + rf.cli_codigo);
                imp.text(1, y(30), "1", 0, 1, 2, Texts.abbreviate("" + rf.cli_razon_social, 36));
                imp.text(1, y(30), "2", 0, 1, 1, "RFC      : " + rf.cli_rfc);
            }
            imp.text(1, y(30), "2", 0, 1, 1, "Items    : " + itemsCount);
            imp.text(1, y(30), "2", 0, 1, 1, "Cantidad : " + Formato.fnum(cant));
            // Emits the header label; cls then empties the buffer before the table labels are
            // built.
            imp.print(1, 1);
            imp.cls();

            imprimirListaProductos(imp);
            imprimirQrs(imp, qrItems);
            imprimirFeed(imp);
            return true;
        }

        /**
         * Every line, the column header included, is formatted to columns of 6, 25, 8 and 10
         * characters and printed through imprimetxt as its own small label at either paper width.
         */
        public void imprimirListaProductos(TSPL imp) {
            String linea = String.format("%1$-6s %2$-25s %3$8s %4$10s", "CANT.", "ARTICULO", Formato.fmoneda("UNIT."), Formato.fmoneda("TOTAL"));
            imprimetxt(imp, linea);
            for (RompeFilasItem.View item : _list) {
                String articulo = Texts.abbreviate(Util.ifEmpty(item.cat_desc, Util.ifEmpty(item.codigo, "N/A")).toString(), 25);
                linea = String.format("%1$-6s %2$-25s %3$8s %4$10s", Formato.fnum(item.cantidad), articulo, item.precio, item.precio * item.cantidad);
                imprimetxt(imp, linea);
            }

            // The total label is 2.30 inches wide for 3-inch paper and 2 inches for 2-inch paper;
            // with any other setting no total is printed.
            if (confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas) {
                linea = String.format("%1$-12s %2$-30s", "", "TOTAL : " + Formato.fmoneda(total));
                imp.size("2.30", "0.20");
                imp.text(1, 10, "3", 0, 1, 1, linea);
                imp.print(1, 1);
                imp.cls();

            } else if (confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas) {
                linea = String.format("%1$-2s %2$-47s", "", "TOTAL : " + Formato.fmoneda(total));
                imp.size("2", "0.20");
                imp.text(1, 10, "3", 0, 1, 1, linea);
                imp.print(1, 1);
                imp.cls();
            }

        }

    }

    public static class RompeFilasZpl extends RompeFilasTicket {
        /**
         * Prints the header as one ZPL label whose height is 320 dots with a client and 235
         * without, then the table and QR labels.
         */
        @Override
        public boolean imprimir(PrinterSocket socket) throws Exception {
            final String textoHora = Formato.horaLarga(new Date());
            final String textoFecha = Formato.fechaCorta(new Date());
            final boolean tieneCliente = rf.cli_codigo > 0;

            Zpl imp = new Zpl(socket);

            // setup sends its own configuration block before this label's start.
            setup(imp);
            imp.start();
            imp.size(widthDots(), tieneCliente ? 320 : 235);
            imp.text(50, sety(30), Zpl.Font.ZERO, 39, 40, "Rompe Filas");

            imp.font(Zpl.Font.ZERO, 20, 19);
            // Folio sits at 90 dots; Día moves to 120 and Hora uses y() to stay on that row at x
            // 185; Items and Cantidad share a row the same way.
            imp.text(10, sety(90), "Folio : " + rf.id);
            imp.text(10, y(30), "Día : " + textoFecha);
            imp.text(185, y(), "Hora : " + textoHora);
            imp.text(10, y(30), "Usuario : " + usuario);
            if (tieneCliente) {
                imp.text(10, y(30), "Cliente : " + rf.cli_codigo);
                imp.text(10, y(30), Texts.abbreviate("" + rf.cli_razon_social, 36));
                imp.text(10, y(30), "RFC : " + rf.cli_rfc);
            }

            imp.text(10, y(30), "Items : " + itemsCount);
            imp.text(185, y(), "Cantidad : " + Formato.fnum(cant));

            imp.print(1);
            imp.end();

            imprimirListaProductos(imp);
            imprimirQrs(imp, qrItems);
            return true;

        }


        /**
         * Prints one table row as its own label, 26 dots tall on 3-inch paper and 24 on 2-inch,
         * with columns at fixed x positions; the article is cut to 30 or 25 characters.
         */
        public void imprimirItem(Zpl imp, Object cant, Object articulo, Object p_uni, Object tot) {
            imp.start();
            if (confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas) {
                imp.size(widthDots(), 26);
                imp.font(Zpl.Font.ZERO, 16, 16);
                imp.text(10, 0, Convert.toString(cant));
                imp.text(69, 0, Texts.abbreviate(Convert.toString(articulo), 30));
                // autoFormatHex is cleared only while the price columns are written and set back
                // to true afterwards, so text written later has it enabled again.
                imp.autoFormatHex = false;
                imp.text(355, 0, Convert.toString(p_uni));
                imp.text(455, 0, Convert.toString(tot));
                imp.autoFormatHex = true;
            } else if (confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas) {
                imp.size(widthDots(), 24);
                imp.font(Zpl.Font.ZERO, 14, 14);
                imp.text(10, 0, Convert.toString(cant));
                imp.text(48, 0, Zpl.Font.ZERO, 14, 12, Texts.abbreviate(Convert.toString(articulo), 25));
                imp.autoFormatHex = false;
                imp.text(225, 0, Convert.toString(p_uni));
                imp.text(295, 0, Convert.toString(tot));
                imp.autoFormatHex = true;
            }
            imp.print(1);
            imp.end();
        }

        public void imprimirListaProductos(Zpl imp) {
            // The column titles go through imprimirItem as well, so they line up with the data
            // rows.
            imprimirItem(imp, "CANT.", "ARTICULO", Formato.fmoneda("UNIT."), Formato.fmoneda("TOTAL"));
            imprimirSeparador(imp);
            for (RompeFilasItem.View i : _list) {
                String articulo = Util.ifEmpty(i.cat_desc, Util.ifEmpty(i.codigo, "N/A"));
                // Prices here are formatted with Formato.monedaSinEspacio, while the ESC/POS and
                // TSPL tables print raw doubles.
                imprimirItem(imp, Formato.fnum(i.cantidad), articulo, Formato.monedaSinEspacio(i.precio), Formato.monedaSinEspacio(i.precio * i.cantidad));
            }

            // The total label is 70 dots tall with font height 28 on 3-inch paper and 60 dots with
            // height 24 on 2-inch; any other setting prints neither separator nor total.
            if (confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas) {
                imprimirSeparador(imp);
                String linea = String.format("%1$-12s %2$-30s", "", "TOTAL : " + Formato.fmoneda(total));
                imp.start();
                imp.size(widthDots(), 70);
                imp.autoFormatHex = false;
                imp.text(10, 10, Zpl.Font.ZERO, 28, linea);
                imp.autoFormatHex = true;
                imp.print(1);
                imp.end();

            }else if (confImpresora.rgrupPulgadas==R.id.rbtn2pulgadas){

                imprimirSeparador(imp);
                imp.start();
                imp.size(widthDots(), 60);
                imp.autoFormatHex = false;
                imp.text(10, 10, Zpl.Font.ZERO, 24, "TOTAL : " + Formato.fmoneda(total));
                imp.autoFormatHex = true;
                imp.print(1);
                imp.end();

            }

        }

    }

}

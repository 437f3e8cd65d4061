/*
 * Prints a shelf label for one product from a template file, as a background task. doInBackground
 * opens the configured printer socket, reads the template, and calls imprimir, which handles the
 * template as ZPL when it is bracketed by ^XA and ^XZ and as TSPL otherwise. The socket is closed
 * whether or not printing succeeds. ZPL templates get their placeholders replaced in the text,
 * while TSPL gets the values first as printer variables. Both paths then keep the price or offer
 * section and stream the template. When the socket writes to a file, that content is kept and
 * shown in a notification after a successful run.
 */
package com.belviria.movil.movilpost.print;

import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.utils.Formato;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import juno.concurrent.AsyncCall;
import juno.io.Files;
import juno.io.IOUtils;
import juno.util.Convert;
import juno.util.Util;

import zaldanor.conn.FileSocket;
import zaldanor.conn.PrinterSocket;
import zaldanor.tspl.TSPL;

public class MarbeteTask extends AsyncCall<Boolean> {

    private static final String TAG = "MarbeteTask";
    public static final Charset ENCODING = StandardCharsets.ISO_8859_1;
    /**
     * File content captured after printing, for use in the notification.
     */
    String _print;
    PrinterSocket _socket;
    /**
     * An empty product by default, so the task can run even without setProducto.
     */
    Producto p = new Producto();
    String strFormato;
    /**
     * Sent unquoted as CANTIDAD, so it must hold a number as text; a null would be sent as the
     * word null.
     */
    public String copias;
    final File fileFormato;

    public MarbeteTask(File f){
        fileFormato = f;
    }

    public void setProducto(Producto p) {
        this.p = p;
    }

    @Override
    public Boolean doInBackground() throws Exception {

        // A fresh socket is taken from the preference on every run.
        _socket = ConfImpresoraAct.Prefe.getInstance().getPrinterSocket();
        try {
            _socket.open();
            // Must run before imprimir, since it sets strFormato, which every later step reads and
            // rewrites; reading it again also discards any replacements from an earlier run.
            leerFormato();
            boolean res = imprimir(_socket);
            if(_socket instanceof FileSocket){
                // Read before finally closes the socket.
                _print = toString(((FileSocket)_socket).getFile());
            }
            return res;
        } finally {
            IOUtils.closeQuietly(_socket);
        }
    }

    public boolean imprimir(PrinterSocket socket) throws Exception {
        boolean zebra = EtiBuild.substrWith(strFormato, "^XA", "^XZ");
        if(zebra){
            return imprimirComoZebra(socket);
        }else{
            return imprimirComoTSC(socket);
        }
    }

    /**
     * Declares each value as a TSPL variable, strings with a $ suffix and in quotes, numbers bare,
     * so the template sent afterwards can refer to them by name. Product text goes through
     * TSPL.escape before it is quoted.
     */
    public boolean imprimirComoTSC(PrinterSocket socket) throws Exception {
        TSPL tspl = new TSPL(socket);

        Calendar now = Calendar.getInstance();
        tspl.sendcommand("DIA$=\"" + Formato.dayAsStr(now) + "\"");
        tspl.sendcommand("MES$=\"" + Formato.monthAsStr(now)  + "\"");
        tspl.sendcommand("ANYO$=\"" + Formato.yearAsStr(now) + "\"");
        tspl.sendcommand("HORA$=\"" + Formato.hourAsStr(now) + "\"");
        tspl.sendcommand("MINUTO$=\"" + Formato.minuteAsStr(now) + "\"");
        tspl.sendcommand("MONEDA$=\"" + Formato.fmoneda("") + "\"");
        tspl.sendcommand("OFERTA10=" + (p.tieneOferta() ? "1" : "0") + "");
        tspl.sendcommand("OFERTA$=\"" + Formato.fmoneda(p.oferta) + "\"");
        // Price and offer are rounded to two decimals before they are split, so the integer and
        // decimal parts come from the same rounded value.
        tspl.sendcommand("OFERTA_ENT$=\"" + Formato.ent(Util.roundAvoid(p.oferta, 2)) + "\"");
        tspl.sendcommand("OFERTA_DEC$=\"" + Formato.f2dec(Util.roundAvoid(p.oferta, 2)) + "\"");
        tspl.sendcommand("PRECIO$=\"" + Formato.fmoneda(p.precio) + "\"");
        tspl.sendcommand("PRECIO_ENT$=\"" + Formato.ent(Util.roundAvoid(p.precio, 2)) + "\"");
        tspl.sendcommand("PRECIO_DEC$=\"" + Formato.f2dec(Util.roundAvoid(p.precio, 2)) + "\"");
        tspl.sendcommand("CODIGO$=\"" + TSPL.escape(p.codigo)+ "\"");
        tspl.sendcommand("CODIGO_INT$=\"" + TSPL.escape(p.codigo_interno) + "\"");
        tspl.sendcommand("DESCRIPCION$=\"" + TSPL.escape(p.descripcion) + "\"");
        tspl.sendcommand("UNIDAD$=\"" + TSPL.escape(p.unidad) + "\"");
        tspl.sendcommand("UBICACION$=\"" + TSPL.escape(p.ubicacion) + "\"");
        tspl.sendcommand("OBSERVACION$=\"" + TSPL.escape(p.observacion) + "\"");
        tspl.sendcommand("CANTIDAD=" + copias);
        // Ends the variable block before the template itself is streamed.
        tspl.sendcommand("\n");

        writeTo(socket);
        // Clears the printer image buffer after the template has been sent.
        tspl.cls();

        return true;
    }

    /**
     * Substitutes placeholders directly in the template text with String.replace, which replaces
     * every literal match. No name here is contained in another (for example, OFERTA$ is not part
     * of OFERTA_ENT$), so the order of calls does not matter; a new name that contains an existing
     * one would make order matter.
     */
    private boolean imprimirComoZebra(PrinterSocket socket) throws Exception {
        Calendar now = Calendar.getInstance();
        replaceVar("DIA$", Formato.dayAsStr(now));
        replaceVar("MES$", Formato.monthAsStr(now));
        replaceVar("ANYO$", Formato.yearAsStr(now));
        replaceVar("HORA$", Formato.hourAsStr(now));
        replaceVar("MINUTO$", Formato.minuteAsStr(now));
        replaceVar("MONEDA$", Formato.fmoneda(""));
        replaceVar("OFERTA10", p.tieneOferta() ? "1" : "0");
        replaceVar("OFERTA$", Formato.fmoneda(p.oferta));
        replaceVar("OFERTA_ENT$", Formato.ent(Util.roundAvoid(p.oferta, 2)));
        replaceVar("OFERTA_DEC$", Formato.f2dec(Util.roundAvoid(p.oferta, 2)));
        replaceVar("PRECIO$", Formato.fmoneda(p.precio));
        replaceVar("PRECIO_ENT$", Formato.ent(Util.roundAvoid(p.precio, 2)));
        replaceVar("PRECIO_DEC$", Formato.f2dec(Util.roundAvoid(p.precio, 2)));
        replaceVar("CODIGO$", p.codigo);
        replaceVar("CODIGO_INT$", p.codigo_interno);
        replaceVar("DESCRIPCION$", p.descripcion);
        replaceVar("UNIDAD$", p.unidad);
        replaceVar("UBICACION$", p.ubicacion);
        replaceVar("OBSERVACION$", p.observacion);
        replaceVar("CANTIDAD", copias);
        writeTo(socket);

        return true;
    }

    // si el formato trae ambas etiquetas (precio y oferta), se queda solo con la que corresponde
    private void ofertaTemplate(boolean offer) {
        final String START_MARK_PRECIO = "@label_precio";
        final String START_MARK_OFERTA = "@label_oferta";
        final String END_MARK = "@end";

        String ofertaLabel = null;
        String precioLabel = EtiBuild.substr(strFormato, START_MARK_PRECIO, END_MARK);
        if(precioLabel != null){
            ofertaLabel = EtiBuild.substr(strFormato, START_MARK_OFERTA, END_MARK);
        }
        if(ofertaLabel != null){
            if(offer){
                strFormato = ofertaLabel;
            }else{
                strFormato = precioLabel;
            }
        }
    }

    /**
     * Convert.toString turns the value into text, and every occurrence of the name in strFormato
     * is then replaced.
     */
    public void replaceVar(String varName, Object varValue) {
        strFormato = strFormato.replace(varName, Convert.toString(varValue));
    }

    public String leerFormato() throws IOException {
        return strFormato = toString(fileFormato);
    }

    public static String toString(File file) throws IOException {
        char[] txt = Files.readCharArray(file);
        return  new String(txt);
    }

    /**
     * Keeps the price or offer section first, then sends the template one char at a time through
     * writeByte, and calls Util.delay(1000) before returning.
     */
    public void writeTo(PrinterSocket socket) throws IOException  {
        ofertaTemplate(p.tieneOferta());
        for (int i = 0; i < strFormato.length(); i++) {
            socket.writeByte(strFormato.charAt(i));
        }
        Util.delay(1000);
    }

    @Override
    public void onResponse(Boolean bool) throws Exception {
        super.onResponse(bool);
        if(bool && _socket instanceof FileSocket){
            ConfImpresoraAct.mostrarNotificacion(((FileSocket)_socket).getFile(), _print);
        }
    }
}

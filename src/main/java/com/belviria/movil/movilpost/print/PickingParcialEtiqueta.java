/*
 * Prints a partial-picking label from a template file. doInBackground reads the printer settings,
 * opens the socket and calls imprimir. imprimir loads the picking for the folio, fills the
 * template's header parameters and hands itself to EtiBuild as the EtiBuild.It callback. The
 * callbacks share two lists: items is filled in imprimir and read by size and record. qrRecords is
 * cleared by header, grown by record and encoded by footer, so the footer QR covers only the
 * records added since the last header. onResponse shows a notification when the output went to a
 * file instead of a printer.
 */
package com.belviria.movil.movilpost.print;

import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingMovimientoP;
import com.belviria.movil.movilpost.print.build.EtiBuild;
import com.belviria.movil.movilpost.utils.FileManager;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import juno.concurrent.AsyncCall;
import juno.io.IOUtils;
import juno.util.Convert;

import zaldanor.conn.FileSocket;
import zaldanor.conn.PrinterSocket;
import zaldanor.zpl.Zpl;

public class PickingParcialEtiqueta extends AsyncCall<Boolean> implements EtiBuild.It{
    private final String TAG = PickingParcialEtiqueta.class.getSimpleName();
    protected final ConfImpresoraAct.Prefe confImpresora = ConfImpresoraAct.Prefe.getInstance();
    protected final MascaraCapQR mascaraCapQR = MascaraCapQR.fabrica("pick_movimientos_p");
    final List<PickingMovimientoP> items = new ArrayList<>();
    final List<PickingMovimientoP> qrRecords = new ArrayList<>();
    /**
     * Built without a socket, this Zpl instance is used only to format field values and never
     * sends anything.
     */
    final Zpl zpl = new Zpl(null);
    final PickingFolioP folioP;
    /**
     * Kept as a field so that doInBackground can close it in finally and onResponse can check
     * whether the output was a FileSocket.
     */
    PrinterSocket _socket;

    public PickingParcialEtiqueta(PickingFolioP folioP) {
        this.folioP = folioP;
    }

    /**
     * A format file from FileManager.getFormato takes precedence over the bundled asset, so a label
     * can be customised without rebuilding.
     */
    public InputStream defaultFormat() throws Exception {
        File formato = FileManager.getFormato("lbl_pick_parcial.blade.eti");
        if (formato.exists()) {
            return new FileInputStream(formato);
        } else {
            return App.context().getAssets().open("picking_parcial/lbl_pick_parcial.blade.eti");
        }
    }

    public boolean imprimir(PrinterSocket socket) throws Exception {
        Log.d(TAG, "imprimir()");
        Picking picking = Picking.dao().findById(folioP.id_picking);
        // Clearing first keeps a reused instance from printing the movements of an earlier run
        // twice.
        items.clear();
        items.addAll(folioP.movimientos());

        HashMap<String, Object> map = new HashMap<>();
        map.put("id_picking", picking.id);
        map.put("folio", picking.folio);
        map.put("cliente", picking.cliente);
        map.put("folio_p_fecha", Formato.fdate("yyyy-MM-dd", folioP.fecha_creacion));
        map.put("folio_p_id", folioP.id);
        map.put("date", Formato.fdate("yyyy-MM-dd", new Date()));
        map.put("datetime", Formato.fdate("yyyy-MM-dd HH:mm:ss", new Date()));

        // The parameters must be set before print, because the callbacks add per-record and footer
        // values on top of them.
        EtiBuild etiBuild = EtiBuild.of(defaultFormat());
        etiBuild.setParams(map);
        Log.d(TAG, "etiBuild=\n" + etiBuild.toString());
        etiBuild.print(this, socket);
        Log.d(TAG, "etiBuild.printed");
        return true;
    }

    @Override
    public void header(Map<String, Object> defaultValues)  {
        Log.d(TAG, "header["+defaultValues+"]");
        qrRecords.clear();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void record(Map<String, Object> defaultValues, int position) {
        Log.d(TAG, "record[values:" + defaultValues + ",position:"+position+"]");
        // position indexes items, so it must lie between 0 and size() minus 1.
        PickingMovimientoP item = items.get(position);
        qrRecords.add(item);

        // Each mask value is converted to a string and passed through zpl.formatField. The result
        // replaces the value under the same key, so the set of keys stays the same.
        Map<String, Object> map = mascaraCapQR.toMap(item);
        for (Map.Entry<String, Object> entry: map.entrySet()) {
            String value = Convert.toString(entry.getValue());
            map.put(entry.getKey(), zpl.formatField(value));
        }
        // putAll overwrites any default value that has the same key as a mask field.
        defaultValues.putAll(map);
    }

    @Override
    public void footer(Map<String, Object> defaultValues) {
        Log.d(TAG, "footer["+defaultValues+"]");
        // Encodes every movement collected in qrRecords into a single QR payload.
        String qr = mascaraCapQR.qr(qrRecords);
        defaultValues.put("qr", qr);
        // The QR is offered both raw and ZPL-formatted, so the template can use whichever it
        // needs.
        defaultValues.put("qr_zpl", zpl.formatField(qr));
        defaultValues.put("qr_ancho_celda", mascaraCapQR.getAnchoCelda());
    }

    @Override
    public Boolean doInBackground() throws Exception {
        try {
            // The settings are read again on every run, so printer changes made since the last
            // print take effect.
            confImpresora.leer();
            _socket = confImpresora.getPrinterSocket();
            _socket.open();
            boolean ok = this.imprimir(_socket);
            // This pause happens before the finally block closes the socket.
            PrinterSocket.delay(200);
            return ok;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // The new exception carries only the original message text, and the full stack trace
            // is logged on the line above.
            throw new Exception("Error al imprimir: \n" + e.getMessage());
        } finally {
            Log.d(TAG, "finally");
            // Runs on success and on failure, so the socket opened above is closed either way.
            IOUtils.closeQuietly(_socket);
        }
    }

    @Override
    public void onFailure(Exception e) {
        Log.d(TAG, "onFailure()");
        super.onFailure(e);
        e.printStackTrace();
    }

    @Override
    public void onResponse(Boolean ok) throws Exception {
        Log.d(TAG, "onResponse()");
        super.onResponse(ok);
        if (ok) {
            // A notification is shown only when printing succeeded and the socket wrote to a file.
            if (_socket instanceof FileSocket) {
                ConfImpresoraAct.mostrarNotificacion(
                        ((FileSocket)_socket).getFile()
                );
            }
        }
    }
}

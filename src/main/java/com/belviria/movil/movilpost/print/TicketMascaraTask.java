/*
 * Adds QR label printing for the three printer command languages to a ticket task. The
 * MascaraCapQR fixed at construction splits the item list into partitions and encodes each
 * partition as one QR string. Each partition becomes one label headed by its position, the
 * partition count and its item count. The mask also supplies the QR cell width and a bottom margin
 * that lengthens each label or adds feed after it.
 */
package com.belviria.movil.movilpost.print;

import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.List;

import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

/*para mascara*/
public abstract class TicketMascaraTask extends TicketTask {
    /**
     * Also read by subclasses, which consult it when building their item lists.
     */
    protected final MascaraCapQR mascaraCapQR;

    TicketMascaraTask(MascaraCapQR mcq) {
        mascaraCapQR = mcq;
    }

    public <V> void imprimirQrs(Zpl imp, List<V> qrItems) {
        List<List<V>> particiones = mascaraCapQR.particionar(qrItems);

        // If particionar returns partitions of 2, 2 and 1 items, three labels print, the first
        // headed "Label 1 of 3 w/ 2 item(s)".
        for (int idx = 0; idx < particiones.size(); idx++) {
            List<V> particion = particiones.get(idx);
            String qr = mascaraCapQR.qr(particion);
            imp.delay(100);
            imp.start();
            // Base height is 370 dots; the margin in millimetres is added as dots at 203 dots per
            // inch, for example 10 mm gives 80 dots.
            imp.size(widthDots(), 370 + Math.round(mascaraCapQR.getMargenInferiorQR() * 203 / 25.4f));
            imp.text(5, 20, Zpl.Font.ZERO, 14, "Label " + (idx + 1) + " of " + particiones.size() + " w/ " + particion.size() + " item(s)");
            imp.qrcode(10, 40, 2, mascaraCapQR.getAnchoCelda(), Zpl.ErrorCorrectionLevel.L, qr);
            imp.print(1);
            imp.end();
        }
    }

    public <V> void imprimirQrs(TSPL imp, List<V> qrItems) {
        List<List<V>> particiones = mascaraCapQR.particionar(qrItems);

        for (int idx = 0; idx < particiones.size(); idx++) {
            List<V> particion = particiones.get(idx);
            String qr = mascaraCapQR.qr(particion);

            imp.delay(100);
            // Label length in inches is 2.3 plus the margin converted from millimetres, so a 10 mm
            // margin gives about 2.69 inches.
            imp.size("2", Float.toString(2.3f + mascaraCapQR.getMargenInferiorQR() / 25.4f));
            imp.text(5, 50, "1", 0, 1, 1, "Label " + (idx + 1) + " of " + particiones.size() + " w/ " + particion.size() + " item(s)");
            imp.qrcode(5, 90, "M", mascaraCapQR.getAnchoCelda(), "A", 0, "M2", "S7", qr);
            imp.print(1, 1);
            imp.cls();
        }
    }

    public <V> void imprimirQrs(ESCPos imp, List<V> qrItems) {
        List<List<V>> particiones = mascaraCapQR.particionar(qrItems);

        for (int idx = 0; idx < particiones.size(); idx++) {
            List<V> particion = particiones.get(idx);
            String qr = mascaraCapQR.qr(particion);

            imp.delay(100);
            imp.println("Label " + (idx + 1) + " of " + particiones.size() + " w/ " + particion.size() + " item(s)");
            imp.printQR(qr, 50, mascaraCapQR.getAnchoCelda(), 49);
            // The margin is cast to int, so 7.9 feeds 7 and any margin below 1 passes 0.
            imp.feed((int) mascaraCapQR.getMargenInferiorQR());
            imp.println();
        }
    }

}

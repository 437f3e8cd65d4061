/*
 * Shared capture steps: codigo cleans and validates a read code, then cantidad decides how much to
 * count and hands the code and quantity to the screen's Contar. A null from codigo means nothing
 * is to be counted.
 */
package com.belviria.movil.movilpost.app;

import android.app.Activity;

import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.lib.Sonidos;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.widget.Dialogs;

import juno.util.Convert;
import juno.util.Util;

/**
 * The scan step the capture screens (PickItems, InventItems, ESMovimiento) share.
 */
public final class Captura {

    /**
     * Implemented by the screen to add a quantity for a code.
     */
    public interface Contar {
        void contar(String codigo, double cantidad);
    }

    private Captura() {
    }

    /**
     * The read code as AppConfigs.codigo cleans it, kept as a Local product when the catalog
     * lacks it so the next sync uploads it. A blank read only sounds a warning and gives null.
     */
    public static String codigo(String leido) {
        String codigo = AppConfigs.inst.codigo(leido);
        if (Util.isEmpty(codigo)) {
            Sonidos.getSonidos().warning();
            return null;
        }
        // Runs on every non-blank read, before any quantity is asked for.
        Producto.registrarLocal(codigo);
        return codigo;
    }

    /**
     * Counts 1, or with conCant (the *_con_cod_cant settings) the quantity typed in a dialog; a
     * quantity not above 0 only sounds a warning.
     */
    public static void cantidad(Activity activity, String codigo, boolean conCant, Contar contar) {
        if (!conCant) {
            contar.contar(codigo, 1);
            return;
        }
        new Dialogs(activity).title(codigo).inputDecimal(1).onClickListener((dialogs, ok) -> {
            double cantidad = Convert.toDouble(Util.trim(dialogs.getInputStr()));
            // Cancel counts nothing and sounds nothing.
            if (!ok) return;
            // For example, 2.5 counts 2.5, while 0 or a negative number only sounds the warning.
            if (cantidad > 0) contar.contar(codigo, cantidad);
            else Sonidos.getSonidos().warning();
        }).show();
    }
}

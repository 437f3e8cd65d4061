/*
 * Reads the QR label settings of one module from preferences and uses them to fill a text mask
 * with the fields of records. A caller gets an instance from fabrica, splits its records with
 * particionar, then calls qr on each group to get the text of one QR. escribirProp refreshes every
 * module's settings from a synced copy. getMascara checks the licence on each call, so losing the
 * activation empties the mask and the groups at once.
 */
package com.belviria.movil.movilpost.utils.barcode;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.KeyGen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import juno.util.Convert;

/**
 * QR mask of a module ("inv", "pick", "pick_movimientos_p"), kept in the "MascaraCapQR"
 * preferences and copied from config.properties by escribirProp. Keys, each prefixed by the module
 * and '_':
 * <ul>
 * <li>mascara_qr: text of one record, with %campo% for each public field of the record;</li>
 * <li>qr_registros: records per QR (0: all in one);</li>
 * <li>qr_por_cant: one record per unit counted;</li>
 * <li>qr_ancho_celda: QR cell size (3);</li>
 * <li>qr_margen_inferior: extra margin below the QR (0).</li>
 * </ul>
 * Masks are PRO: without an active licence the mask is empty and nothing is partitioned.
 */
public class MascaraCapQR {
    private static final String TAG = "MascaraCapQR";
    private static final String[] MODULOS = {"inv", "pick", "pick_movimientos_p"};
    private final SharedPreferences in = App.getSharedPreferences(TAG);
    private final String name;

    private MascaraCapQR(String name) {
        // The trailing underscore lets each getter build keys such as pick_mascara_qr by plain
        // concatenation.
        this.name = name + "_";
    }

    public static MascaraCapQR fabrica(String name) {
        return new MascaraCapQR(name);
    }

    public String getMascara() {
        return KeyGen.get().llave_activa() ? in.getString(name + "mascara_qr", "") : "";
    }

    public boolean esRegistroPorCant() {
        // The mask must also be non-empty, so without a licence this reads false even when the
        // stored flag is true.
        return !getMascara().isEmpty() && in.getBoolean(name + "qr_por_cant", false);
    }

    public int getAnchoCelda() {
        return in.getInt(name + "qr_ancho_celda", 3);
    }

    public float getMargenInferiorQR() {
        return in.getFloat(name + "qr_margen_inferior", 0f);
    }

    /**
     * Splits the records into groups of qr_registros, one per QR label; no mask gives no group.
     */
    public <V> List<List<V>> particionar(List<V> items) {
        List<List<V>> out = new ArrayList<>();
        if (getMascara().isEmpty()) return out;
        int n = in.getInt(name + "qr_registros", 0);
        // Zero or a negative size means one group holding every record. The max with 1 keeps the
        // step positive for an empty list, where the loop adds no group. For example, with
        // qr_registros 3, seven records give groups of 3, 3 and 1.
        if (n < 1) n = Math.max(items.size(), 1);
        for (int i = 0; i < items.size(); i += n) {
            // Each group is copied, so it does not follow later changes to the list passed in.
            out.add(new ArrayList<>(items.subList(i, Math.min(i + n, items.size()))));
        }
        return out;
    }

    /**
     * The mask filled in once per record, records on separate lines.
     */
    public <V> String qr(List<V> items) {
        String mascara = getMascara();
        StringBuilder sb = new StringBuilder();
        for (V item : items) {
            String line = mascara;
            for (Map.Entry<String, Object> e : toMap(item).entrySet()) {
                // Placeholders are replaced in field order with no escaping, and a %name% with no
                // matching field stays in the text.
                line = line.replace("%" + e.getKey() + "%", Convert.toString(e.getValue()));
            }
            // Records are joined by newlines with no trailing one; an empty list gives an empty
            // string.
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * The public instance fields of the record by name.
     */
    public Map<String, Object> toMap(Object item) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            // getFields returns public fields including inherited ones, so a View subclass also
            // exposes its parent's columns.
            for (Field f : item.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) map.put(f.getName(), f.get(item));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /**
     * Copies every module's keys from the synced properties; a key missing there gets its default.
     */
    public static void escribirProp(SharedPreferences p) {
        SharedPreferences.Editor out = App.getSharedPreferences(TAG).edit();
        for (String m : MODULOS) {
            // Putting null removes the key, so getMascara then falls back to the empty string.
            out.putString(m + "_mascara_qr", p.getString(m + "_mascara_qr", null));
            out.putInt(m + "_qr_registros", p.getInt(m + "_qr_registros", 0));
            out.putBoolean(m + "_qr_por_cant", p.getBoolean(m + "_qr_por_cant", false));
            out.putInt(m + "_qr_ancho_celda", p.getInt(m + "_qr_ancho_celda", 3));
            out.putFloat(m + "_qr_margen_inferior", p.getFloat(m + "_qr_margen_inferior", 0f));
        }
        // commit writes synchronously, so the new settings are stored when the method returns.
        out.commit();
    }
}

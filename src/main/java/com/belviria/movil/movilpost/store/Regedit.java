package com.belviria.movil.movilpost.store;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.Cifrar;
import com.belviria.movil.movilpost.utils.Utils;

import java.util.Calendar;

/**
 * Loaded once at class initialization from the "regedit" preferences. Field changes stay in memory
 * until guardar() runs.
 */
public final class Regedit {
    private static final String TAG = "regedit";
    public String versionAct;
    public String codAct;
    public String emailCli;
    public String logo;
    public long llave;
    public int activaciones;
    public long fecha_inicio;
    public long fecha_fin;
    public long fecha_uso;
    private String deviceId;

    /* Referencia a la unica instancia de esta clase */
    private final static Regedit INSTANCE = new Regedit(App.preferences(TAG));

    /**
     * Cargar los datos del registro desde {@link SharedPreferences}
     *
     * @param p {@link SharedPreferences}
     */
    private Regedit(SharedPreferences p) {
        versionAct = p.getString("versionAct", null);
        codAct = p.getString("codAct", "");
        emailCli = p.getString("emailCli", "");
        llave = p.getLong("llave", 0);
        deviceId = p.getString("addr", null);
        activaciones = p.getInt("activaciones", -1);
        logo = p.getString("logo", null);
        fecha_inicio = p.getLong("fecha_inicio", 0);
        fecha_fin = p.getLong("fecha_fin", 0);
        fecha_uso = p.getLong("fecha_uso", 0);
    }

    /**
     * Escribir los datos del registro en un {@link SharedPreferences.Editor}
     *
     * @param editor {@link SharedPreferences.Editor}
     */
    public void guardar(SharedPreferences.Editor editor) {
        editor.putString("versionAct", versionAct);
        editor.putString("codAct", codAct);
        editor.putString("emailCli", emailCli);
        editor.putLong("llave", llave);
        editor.putString("addr", deviceId);
        editor.putInt("activaciones", activaciones);
        editor.putString("logo", logo);
        editor.putLong("fecha_inicio", fecha_inicio);
        editor.putLong("fecha_fin", fecha_fin);
        editor.putLong("fecha_uso", fecha_uso);
    }

    /**
     * Guarda los cambios del registro
     *
     * @return el resultado de {@link SharedPreferences.Editor#commit()}
     */
    public boolean guardar() {
        SharedPreferences.Editor e = App.preferences(TAG).edit();
        guardar(e);
        // commit writes synchronously and reports whether it succeeded.
        return e.commit();
    }

    /**
     * Obtener la única instancia de esta clase
     */
    public static Regedit get() {
        return Regedit.INSTANCE;
    }

    /**
     * Obtener MAC address del dispositivo, descifrada
     *
     * @param defVal {@link String} valor por defecto
     */
    public String deviceId(String defVal) {
        // When nothing is stored, defVal is returned without decrypting.
        if (deviceId == null) return defVal;
        String descifrado = Cifrar.descifrar(deviceId, defVal);
        return descifrado == null ? null : descifrado.replace("@_#", "");
    }

    /**
     * Obtener MAC address del dispositivo, descifrada
     */
    public String deviceId() {
        return deviceId(null);
    }

    /**
     * Establecer MAC address del dispositivo cifrado
     *
     * @param dataStr {@link String} cadena que se envia a cifrar
     */
    public void setDeviceId(String dataStr) {
        // The "@_#" prefix is added before encryption and stripped after decryption.
        this.deviceId = Cifrar.cifrar("@_#" + Utils.limpiarMac(dataStr), null);
    }

    public static Calendar today() {
        Calendar now = Calendar.getInstance();
        Utils.removeTime(now);
        return now;
    }

    public boolean vigente() {
        long dateNowMilis = today().getTimeInMillis();
        // Returns false if the current day is earlier than the last recorded use, or later than
        // fecha_fin. The end day itself still counts as valid.
        if (fecha_uso > dateNowMilis || dateNowMilis > fecha_fin) {
            return false;
        } else if (fecha_uso != dateNowMilis) {
            fecha_uso = dateNowMilis;
            guardar();
        }
        return true;
    }
}

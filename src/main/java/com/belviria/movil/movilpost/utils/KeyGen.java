/*
 * Decides whether this device is licensed by comparing the key stored in Regedit with one
 * recomputed from the device id, and explains why a check fails. The single shared instance holds
 * no state. Every call reads Regedit afresh, so llave_activa and errors always reflect the latest
 * stored activation.
 */
package com.belviria.movil.movilpost.utils;

import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.store.Regedit;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Licence check. The key is a one-way hash of the device id; CodigoReg stores it in Regedit only
 * when the licence server grants an activation, together with its validity dates.
 */
public final class KeyGen {
    private static final KeyGen INSTANCE = new KeyGen();

    private KeyGen() {
    }

    public static KeyGen get() {
        return INSTANCE;
    }

    /**
     * First 8 bytes of SHA-256("movilpost|" + APP_KEY + "|" + deviceId); never 0, which Regedit
     * uses for "no key".
     */
    public long key(String deviceId) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("movilpost|" + AppConfigs.APP_KEY + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
            // getLong reads the first 8 bytes big-endian. ORing with 1 sets the lowest bit, so the
            // key is odd and never 0.
            return ByteBuffer.wrap(d).getLong() | 1L;
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 must exist on every Java platform, so this is not expected at run time.
            throw new IllegalStateException(e);
        }
    }

    public boolean isKey(long llave) {
        String deviceId = Regedit.get().deviceId();
        // A device without an id never matches, whatever llave holds.
        return deviceId != null && llave == key(deviceId);
    }

    /**
     * Active only with the stored key of this device and while the stored dates are valid
     * (vigente also records today as the last day of use).
     */
    public boolean llave_activa() {
        Regedit r = Regedit.get();
        return isKey(r.llave) && r.vigente();
    }

    /**
     * The free version can always be used.
     */
    public boolean puedeProbar() {
        return true;
    }

    /**
     * Why the stored activation is not valid, or null when it is.
     */
    public String errors() {
        Regedit r = Regedit.get();
        // Today as milliseconds, the unit in which the stored dates are compared.
        long hoy = Regedit.today().getTimeInMillis();
        // The checks run in this order and only the first failure is reported. For example, a
        // wrong key on an expired licence reports the key.
        if (r.deviceId() == null) return "Dispositivo sin identificador";
        if (!isKey(r.llave)) return "Llave no válida para este dispositivo";
        if (r.fecha_fin < hoy) return "Licencia vencida";
        // A last-use date after today means the device clock has gone back since then.
        if (r.fecha_uso > hoy) return "La fecha del dispositivo es anterior a su último uso";
        return null;
    }
}

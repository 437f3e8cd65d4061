/*
 * Plays three fixed-length feedback tones through a lazily created singleton. Its ToneGenerator is
 * built once, on the notification stream at full volume. Callers get the instance with getSonidos
 * and call ok, completo or warning.
 */
package com.belviria.movil.movilpost.lib;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short beeps on the platform's tone generator: ok for a counted code, completo when an item
 * reaches its quantity, warning for a refused code or an exceeded limit.
 */
public final class Sonidos {
    private static Sonidos sonidos;
    private final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    public static synchronized Sonidos getSonidos() {
        if (sonidos == null) sonidos = new Sonidos();
        return sonidos;
    }

    public void ok() {
        // Durations are in milliseconds: 150 here, 300 for completo and 500 for warning, so
        // warning lasts longest.
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    public void completo() {
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 300);
    }

    public void warning() {
        tone.startTone(ToneGenerator.TONE_SUP_ERROR, 500);
    }
}

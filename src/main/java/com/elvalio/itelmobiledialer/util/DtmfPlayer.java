/*
 * Plays short local key tones. The constructor opens a ToneGenerator on the DTMF stream at volume
 * 80, play starts a 150 ms tone for a key index, and stop releases the generator, after which play
 * does nothing.
 */
package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the local DTMF feedback tone for a pad key: 0-9, 10 for * and 11 for #.
 */
public final class DtmfPlayer {
    /**
     * Indexed by key: 0-9 map to their digit tones, 10 to TONE_DTMF_S (star) and 11 to TONE_DTMF_P
     * (pound).
     */
    private static final int[] TONES = {
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P
    };

    private ToneGenerator toneGenerator;

    public DtmfPlayer() {
        try {
            this.toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
        } catch (RuntimeException e) {
            // no tone generator on this device: keys stay silent
            e.printStackTrace();
        }
    }

    public void play(int digit) {
        // Keys outside 0-11 and a missing generator are ignored without error.
        if (this.toneGenerator != null && digit >= 0 && digit < TONES.length) {
            this.toneGenerator.startTone(TONES[digit], 150);
        }
    }

    public void stop() {
        if (this.toneGenerator != null) {
            this.toneGenerator.release();
            this.toneGenerator = null;
        }
    }
}

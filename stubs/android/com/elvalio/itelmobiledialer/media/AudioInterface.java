// Stand-in for a G.729 decoder, which no served Java package provides: no real codec here.
package com.elvalio.itelmobiledialer.media;

/**
 * Turns each frame (10 bytes, or a 2-byte SID frame) into 80 samples of a quiet waveform made
 * from the frame's bytes, so the audio path runs end to end.
 */
public final class AudioInterface {
    private static AudioInterface instance;

    private AudioInterface() {
    }

    public static synchronized AudioInterface getInstance() {
        if (instance == null) {
            instance = new AudioInterface();
        }
        return instance;
    }

    public void decode(byte[] src, int offset, int length, short[] pcm, int pcmOffset) {
        int start = pcmOffset * 80;
        for (int i = 0; i < 80; i++) {
            // each frame byte is held for 80 / length samples; a SID frame gives softer noise
            int value = length > 0 ? src[offset + i * length / 80] : 0;
            pcm[start + i] = (short) (length == 2 ? value : value * 8);
        }
    }
}

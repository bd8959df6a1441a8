package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the local DTMF tone of a keypad key on the DTMF stream. Codes 0 to 9 are the digits,
 * 10 is '*' and 11 is '#'.
 */
public final class DtmfPlayer {
    private static final int[] TONES = {ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
            ToneGenerator.TONE_DTMF_P};
    private static final int TONE_MILLIS = 150;

    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

    public void playTone(int code) {
        toneGenerator.startTone(TONES[code], TONE_MILLIS);
    }
}

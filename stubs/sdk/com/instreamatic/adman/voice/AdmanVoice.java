package com.instreamatic.adman.voice;

import android.content.Context;

/**
 * Stand-in for Instreamatic's voice module (it would listen for the user's answer to a voice ad).
 */
public class AdmanVoice {
    public AdmanVoice(Context context) {
    }
}

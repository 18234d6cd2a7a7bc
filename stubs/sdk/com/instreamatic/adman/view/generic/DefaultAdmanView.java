package com.instreamatic.adman.view.generic;

import android.content.Context;

/**
 * Stand-in for Instreamatic's ad view module: shows nothing.
 */
public class DefaultAdmanView {
    public DefaultAdmanView(Context context) {
    }

    public void close() {
        // nothing is shown
    }
}

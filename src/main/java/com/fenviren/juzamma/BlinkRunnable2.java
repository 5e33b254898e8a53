package com.fenviren.juzamma;

import android.view.View;

/**
 * Runnable for blinking current time view.
 */
final class BlinkRunnable2 implements Runnable {
    final Audio138200 audio;

    BlinkRunnable2(Audio138200 activity) {
        this.audio = activity;
    }

    /**
     * Each run sets visibility from the old value of blinkVisible and then flips it. For example, true
     * shows the view and leaves false. It never reposts itself.
     */
    @Override
    public final void run() {
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkVisible) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}

package com.fenviren.juzamma;

import android.view.View;

/**
 * Each run flips the time label's visibility, so repeated posting makes it blink.
 */
final class BlinkRunnable implements Runnable {
    final Audio138195 owner;
    
    BlinkRunnable(Audio138195 activity) {
        this.owner = activity;
    }
    
    public final void run() {
        if (this.owner.currentTimeView != null) {
            // The flag is read before being flipped: visible when true, invisible when false.
            if (this.owner.wasPlaying) {
                this.owner.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.owner.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.owner.wasPlaying = !this.owner.wasPlaying;
        }
    }
}

/*
 * Toggles an Audio138213 time view between visible and invisible on each run and flips the owner's
 * blinkVisible flag. It never reposts itself, so repeated blinking depends on the caller posting
 * it again.
 */
package com.fenviren.juzamma;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio138213 owner;
    
    BlinkRunnable(Audio138213 activity) {
        this.owner = activity;
    }
    
    public final void run() {
        if (this.owner.currentTimeView != null) {
            if (this.owner.blinkVisible) {
                this.owner.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.owner.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.owner.blinkVisible = !this.owner.blinkVisible;
        }
    }
}

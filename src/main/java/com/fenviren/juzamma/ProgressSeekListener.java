/*
 * Seeks the audio service while the user drags the progress bar and updates the elapsed time label
 * to match.
 */
package com.fenviren.juzamma;

import android.widget.SeekBar;

final class ProgressSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    final Audio138202 activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Progress set by code, such as the periodic updater, has fromUser false and is ignored.
        if(fromUser && activity.audioService != null)
        {
            if(activity.isPlayingThisPlaylist())
                activity.audioService.seekTo(progress);
            // The label follows the drag even when another playlist plays and no seek is made.
            activity.setCurrentTime(TimeFormatter.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    ProgressSeekListener(Audio138202 audio)
    {
        activity = audio;
    }
}

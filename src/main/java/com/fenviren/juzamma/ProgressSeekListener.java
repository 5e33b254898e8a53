package com.fenviren.juzamma;

import android.widget.SeekBar;

final class ProgressSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    final Audio138210 activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags act here. ProgressUpdateTask's setProgress calls arrive with fromUser
        // false.
        if(fromUser && activity.audioService != null)
        {
            // Seeks only when this playlist is the one playing, but the time label always follows
            // the thumb.
            if(activity.isPlayingThisPlaylist())
                activity.audioService.seekTo(progress);
            activity.setTimeCurrent(Audio138210.access$3000(progress));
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

    ProgressSeekListener(Audio138210 audio)
    {
        activity = audio;
    }
}

/*
 * Copies the service's playback position into the seek bar and time label once, and posts the
 * screen's progressUpdater again after 1000 ms while playing, so pausing or stopping ends the
 * cycle.
 */
package com.fenviren.juzamma;

final class ProgressUpdateTask
    implements Runnable
{

    final Audio138202 activity;

    @Override
    public final void run()
    {
        if(activity.audioService != null)
            if(activity.seekBar != null)
            {
                int position = activity.audioService.getCurrentPosition();
                // A position of -1 shows 0:00 in the label, while the bar still receives -1.
                if(position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.formatTime(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            } else
            {
                // Without a seek bar the whole playback UI is refreshed instead.
                activity.updatePlaybackUi();
            }
    }

    ProgressUpdateTask(Audio138202 audio)
    {
        activity = audio;
    }
}

package com.fenviren.juzamma;

/**
 * Refreshes the seek bar and time label once. It reposts itself every second only while playing,
 * so the loop ends when playback stops.
 */
final class ProgressUpdateTask
    implements Runnable
{

    final Audio138204 activity;

    @Override
    public final void run()
    {
        if(activity.audioService != null)
            if(activity.seekBar != null)
            {
                int position = activity.audioService.getCurrentPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if(position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.formatTime(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent("0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            } else
            {
                activity.syncSeekBar();
            }
    }

    ProgressUpdateTask(Audio138204 audio)
    {
        activity = audio;
    }
}

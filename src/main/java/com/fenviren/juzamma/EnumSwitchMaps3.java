/*
 * Maps the ordinals of four player enums to small fixed case numbers, so a switch over one of
 * these enums can switch on a stable int. Entries start at 1; an ordinal left at 0 matches no case
 * and falls to default. The static block fills all tables once, when the class is first used.
 */
package com.fenviren.juzamma;

// Ordinal lookup tables used by switches on the player enums.
final class EnumSwitchMaps3
{
    /**
     * Sized by values().length at run time, so each table covers every constant present then.
     */
    static final int[] PLAY_ORDER = new int[PlayOrder.values().length];
    static final int[] PLAYLIST_ERROR;
    static final int[] PLAYBACK_STATE;
    static final int[] REPEAT_MODE;

    static
    {
        // Each store is guarded on its own: if a constant is absent at run time, NoSuchFieldError
        // skips only that entry and the rest of the table is still filled.
        try
        {
            PLAY_ORDER[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            PLAY_ORDER[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        PLAYLIST_ERROR = new int[PlaylistError.values().length];
        try
        {
            PLAYLIST_ERROR[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            PLAYLIST_ERROR[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            PLAYLIST_ERROR[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        PLAYBACK_STATE = new int[PlaybackState.values().length];
        try
        {
            PLAYBACK_STATE[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            PLAYBACK_STATE[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            PLAYBACK_STATE[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            PLAYBACK_STATE[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }
        REPEAT_MODE = new int[RepeatMode.values().length];
        try
        {
            REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }
}

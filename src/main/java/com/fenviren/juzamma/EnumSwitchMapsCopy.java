package com.fenviren.juzamma;

// Ordinal lookup tables used by switches on the player enums.
final class EnumSwitchMapsCopy
{
    /**
     * Each table maps an enum constant's ordinal to a case number starting at 1. Ordinals left
     * unset stay 0, so a switch that reads them falls to its default branch.
     */
    static final int[] $SwitchMap$com$fenviren$juzamma$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$fenviren$juzamma$PlaylistError;
    static final int[] $SwitchMap$com$fenviren$juzamma$PlaybackState;
    static final int[] $SwitchMap$com$fenviren$juzamma$RepeatMode;

    static
    {
        // Each store has its own try. If a constant is missing from the enum at run time, only
        // that entry is skipped and the rest of the table still fills.
        try
        {
            $SwitchMap$com$fenviren$juzamma$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$juzamma$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        // Sized from values() when the class loads, so every current ordinal is a valid index.
        $SwitchMap$com$fenviren$juzamma$PlaylistError = new int[PlaylistError.values().length];
        try
        {
            $SwitchMap$com$fenviren$juzamma$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$juzamma$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$juzamma$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$fenviren$juzamma$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$fenviren$juzamma$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$juzamma$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$juzamma$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$juzamma$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$fenviren$juzamma$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$fenviren$juzamma$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$juzamma$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$juzamma$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }
}

/*
 * Holds one immutable history entry, which DefaultPersistence matches to an activity by component
 * so that it can add the weight.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;

/**
 * One past choice in IntentChooserModel's history: the activity, when it was chosen and how much
 * the choice counts.
 */
final class HistoricalRecord
{
    final ComponentName activity;
    final long time;
    /**
     * Added as it is to the activity's total; no range is enforced.
     */
    final float weight;

    HistoricalRecord(ComponentName activity, long time, float weight)
    {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }
}

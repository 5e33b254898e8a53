/*
 * Pairs a resolved activity with a sort weight, so that a sorted list of records puts the highest
 * weight first.
 */
package com.fenviren.juzamma;

import android.content.pm.ResolveInfo;

/**
 * An activity that takes IntentChooserModel's intent, with the weight its history gives it.
 * Records order by weight, highest first.
 */
final class ActivityRecord implements Comparable<ActivityRecord>
{
    final ResolveInfo resolveInfo;
    float weight;

    /**
     * weight starts at 0.0 until a caller sets it.
     */
    ActivityRecord(IntentChooserModel model, ResolveInfo resolveInfo)
    {
        this.resolveInfo = resolveInfo;
    }

    public int compareTo(ActivityRecord other)
    {
        // The arguments are swapped compared with Float.compare(weight, other.weight), so a weight
        // of 3.0 sorts before 1.0.
        return Float.compare(other.weight, weight);
    }
}

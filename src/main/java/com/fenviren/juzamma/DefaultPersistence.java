/*
 * Ranks IntentChooserModel's activity records by summing the history weights of each activity and
 * then sorting. It indexes the records by package and class name, adds each matching history
 * weight to its record, and sorts the given list in place. The change shows in the caller's list,
 * not in a returned value.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives each activity the sum of the weights of its history records and puts the heaviest
 * first. Activities of equal weight keep their order.
 */
final class DefaultPersistence implements PersistenceStrategy
{
    /**
     * Takes the model and a byte but keeps neither, so the strategy holds no state of its own.
     */
    DefaultPersistence(IntentChooserModel model, byte unused)
    {
    }

    public void apply(List activities, List historicalRecords)
    {
        Map<ComponentName, ActivityRecord> byComponent = new HashMap<ComponentName, ActivityRecord>();
        for(Object o : activities)
        {
            ActivityRecord record = (ActivityRecord)o;
            // Weights are reset first, so calling apply twice on the same list does not count the
            // history twice.
            record.weight = 0.0F;
            byComponent.put(new ComponentName(record.resolveInfo.activityInfo.packageName, record.resolveInfo.activityInfo.name), record);
        }
        for(Object o : historicalRecords)
        {
            HistoricalRecord historicalRecord = (HistoricalRecord)o;
            ActivityRecord record = byComponent.get(historicalRecord.activity);
            // A history record for an activity that is not in the list is skipped. Two records for
            // one activity add up: 1.0 and 0.5 give 1.5.
            if(record != null)
                record.weight += historicalRecord.weight;
        }
        // Sorts in place by ActivityRecord's own ordering.
        Collections.sort(activities);
    }
}

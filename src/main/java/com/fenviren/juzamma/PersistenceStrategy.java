/*
 * Declares the one step that reorders the activity list in place from the history records.
 */
package com.fenviren.juzamma;

import java.util.List;

/**
 * Orders IntentChooserModel's activity records by its history records.
 */
interface PersistenceStrategy
{
    void apply(List activities, List historicalRecords);
}

/*
 * Saves IntentChooserModel's history by copying the record list under model.lock and then writing
 * that copy without the lock. ReadHistoryTask reads the same file back using the tag and attribute
 * constants here, so the two must change together.
 */
package com.fenviren.juzamma;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes IntentChooserModel's history records, oldest first, to its history file in the app's
 * files, as XML: a historical-records element holding one historical-record per choice.
 */
final class WriteHistoryTask implements Runnable
{
    static final String TAG_RECORDS = "historical-records";
    static final String TAG_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";
    private final IntentChooserModel model;

    WriteHistoryTask(IntentChooserModel model, byte unused)
    {
        this.model = model;
    }

    public void run()
    {
        List records;
        synchronized(model.lock)
        {
            // Copying under the lock lets the slow file write run unlocked while the model keeps
            // changing its list.
            records = new ArrayList(model.historicalRecords);
        }
        try
        {
            // MODE_PRIVATE replaces any earlier file, so each run writes the full history afresh.
            FileOutputStream out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
            try
            {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, TAG_RECORDS);
                for(Object o : records)
                {
                    HistoricalRecord record = (HistoricalRecord)o;
                    serializer.startTag(null, TAG_RECORD);
                    // flattenToString pairs with unflattenFromString in ReadHistoryTask; time and
                    // weight are written as decimal text that parseLong and parseFloat read back.
                    serializer.attribute(null, ATTRIBUTE_ACTIVITY, record.activity.flattenToString());
                    serializer.attribute(null, ATTRIBUTE_TIME, String.valueOf(record.time));
                    serializer.attribute(null, ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                    serializer.endTag(null, TAG_RECORD);
                }
                serializer.endTag(null, TAG_RECORDS);
                serializer.endDocument();
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException e)
        {
            // A failed write is only logged; the model's records in memory stay as they were.
            Log.e(IntentChooserModel.LOG_TAG, "Error writing history file " + model.historyFileName, e);
        }
    }
}

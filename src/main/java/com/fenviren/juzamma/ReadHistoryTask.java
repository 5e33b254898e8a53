/*
 * Loads the history file into IntentChooserModel in two stages. run parses the XML on whatever
 * thread calls it, matching the tag and attribute names WriteHistoryTask writes, and collects each
 * record into a local list. It then posts a Runnable to model.handler that merges that list into
 * model.historicalRecords under model.lock and resorts the activities.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads IntentChooserModel's history file (as WriteHistoryTask writes it) off the main thread,
 * then, on the model's handler, puts the records read before those chosen since, and reorders
 * the activities. A missing file is an empty history.
 */
final class ReadHistoryTask implements Runnable
{
    private final IntentChooserModel model;

    ReadHistoryTask(IntentChooserModel model, byte unused)
    {
        this.model = model;
    }

    public void run()
    {
        // Kept local until the post below, so this thread never touches the model's list.
        final List records = new ArrayList();
        try
        {
            FileInputStream in = model.context.openFileInput(model.historyFileName);
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                // Other elements, such as the historical-records wrapper, are passed over; a
                // record whose time or weight attribute is missing or not a number throws and
                // lands in the RuntimeException catch.
                for(int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
                    if(type == XmlPullParser.START_TAG && WriteHistoryTask.TAG_RECORD.equals(parser.getName()))
                        records.add(new HistoricalRecord(ComponentName.unflattenFromString(parser.getAttributeValue(null, WriteHistoryTask.ATTRIBUTE_ACTIVITY)),
                                Long.parseLong(parser.getAttributeValue(null, WriteHistoryTask.ATTRIBUTE_TIME)),
                                Float.parseFloat(parser.getAttributeValue(null, WriteHistoryTask.ATTRIBUTE_WEIGHT))));
            }
            finally
            {
                in.close();
            }
        }
        catch(FileNotFoundException e)
        {
            return;
        }
        catch(IOException | XmlPullParserException | RuntimeException e)
        {
            // Any parse failure drops every record read so far, so the model keeps only the
            // records it already had.
            Log.e(IntentChooserModel.LOG_TAG, "Error reading history file " + model.historyFileName, e);
            return;
        }
        model.handler.post(new Runnable() {
            public void run()
            {
                synchronized(model.lock)
                {
                    model.historicalRecords.addAll(0, records);
                    IntentChooserModel.markPendingWrite(model);
                    model.trimHistory();
                }
                model.sortActivities();
            }
        });
    }
}

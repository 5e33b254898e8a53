/*
 * Keeps one shared model per history file name of the activities that can handle an intent,
 * ordered by a persistence strategy from a list of past choices. getInstance creates or reuses the
 * model and queues a history read on one background executor. setIntent queries the package
 * manager and sorts. chooseActivity and setDefaultActivity add weighted records, which trims the
 * history to its limit, queues a write and sorts again. Observers on the DataSetObservable are
 * told after each sort or when the intent is cleared. Most reads and changes of the two lists take
 * the lock field.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class IntentChooserModel extends DataSetObservable
{

    static final String LOG_TAG;
    private static final Object sRegistryLock;
    private static final Map sRegistries;
    /**
     * One shared thread runs the history tasks of every model, in the order they were queued.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();
    private final List activities = new ArrayList();
    private boolean canReadHistory;
    final Context context;
    private ChooseListener listener;
    final String historyFileName;
    final Object lock = new Object();
    final List historicalRecords = new ArrayList();
    /**
     * Reorders activities from the history; sortActivities skips the step when this is null.
     */
    private PersistenceStrategy persistence = new DefaultPersistence(this, (byte)0);
    /**
     * Largest number of history records kept; trimHistory drops the oldest beyond it.
     */
    private int historyLimit;
    private boolean readHistoryStarted;
    /**
     * Starts true so the first getInstance queues a read; addHistoricalRecord clears it when it
     * queues a write, and markPendingWrite sets it again.
     */
    boolean hasPendingWrite;
    final Handler handler;
    private Intent intent;

    /**
     * The name as given is kept for the registry, while the stored file name gets .xml appended
     * when non-empty and lacking it, so "share" becomes "share.xml".
     */
    private IntentChooserModel(Context ctx, String fileName)
    {
        canReadHistory = true;
        readHistoryStarted = false;
        hasPendingWrite = true;
        handler = new Handler();
        historyLimit = 50;
        context = ctx.getApplicationContext();
        if(!TextUtils.isEmpty(fileName) && !fileName.endsWith(".xml"))
        {
            fileName = (new StringBuilder()).append(fileName).append(".xml").toString();
        }
        historyFileName = fileName;
    }

    /**
     * The registry key is the name as passed, before .xml is appended.
     */
    public static IntentChooserModel getInstance(Context context, String fileName)
    {
        IntentChooserModel model;
        synchronized(sRegistryLock)
        {
            model = (IntentChooserModel)sRegistries.get(fileName);
            if(model == null)
            {
                model = new IntentChooserModel(context, fileName);
                sRegistries.put(fileName, model);
            }
            synchronized(model.lock)
            {
                // A read is queued only while both flags are true, and it clears canReadHistory,
                // so later calls queue no further read until a write sets it back; an empty file
                // name marks the read as started without queuing anything.
                if(model.canReadHistory && model.hasPendingWrite)
                {
                    model.canReadHistory = false;
                    model.readHistoryStarted = true;
                    if(!TextUtils.isEmpty(model.historyFileName))
                        sExecutor.execute(new ReadHistoryTask(model, (byte)0));
                }
            }
        }
        return model;
    }

    /**
     * Appends a record, trims, queues a write and sorts again; getInstance must have set
     * readHistoryStarted first, or IllegalStateException is thrown.
     */
    private boolean addHistoricalRecord(HistoricalRecord historicalRecord)
    {
        boolean added;
        synchronized(lock)
        {
            added = historicalRecords.add(historicalRecord);
            if(added)
            {
                hasPendingWrite = true;
                // Trimming comes before the write, so the saved history stays within historyLimit.
                trimHistory();
                synchronized(lock)
                {
                    if(!readHistoryStarted)
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    // hasPendingWrite was set just above, so every successful add queues a write
                    // when a file name exists.
                    if(hasPendingWrite)
                    {
                        hasPendingWrite = false;
                        canReadHistory = true;
                        if(!TextUtils.isEmpty(historyFileName))
                            sExecutor.execute(new WriteHistoryTask(this, (byte)0));
                    }
                }
                sortActivities();
            }
        }
        return added;
    }

    /**
     * Passes the activity list and a read-only view of the history to the strategy, then notifies
     * observers; with no activities neither happens.
     */
    final void sortActivities()
    {
        synchronized(lock)
        {
            if(persistence != null && !activities.isEmpty())
            {
                persistence.apply(activities, Collections.unmodifiableList(historicalRecords));
                notifyChanged();
            }
        }
    }

    /**
     * Removes from the front, where the oldest records sit since adds append; with 53 records and
     * a limit of 50 the first 3 go. Its caller holds the lock.
     */
    final void trimHistory()
    {
        int excess = historicalRecords.size() - historyLimit;
        if(excess > 0)
        {
            hasPendingWrite = true;
            for(int i = 0; i < excess; i++)
                historicalRecords.remove(0);

        }
    }

    /**
     * Sets hasPendingWrite on the given model, which with canReadHistory also true lets the next
     * getInstance queue a read again; returns true every time.
     */
    static boolean markPendingWrite(IntentChooserModel model)
    {
        model.hasPendingWrite = true;
        return true;
    }

    public final int getActivityCount()
    {
        int count;
        synchronized(lock)
        {
            count = activities.size();
        }
        return count;
    }

    /**
     * Compares by reference, not equals, so a ResolveInfo is found only if it is the same object
     * as the stored one; -1 otherwise.
     */
    public final int getActivityIndex(ResolveInfo resolveInfo)
    {
        List list = activities;
        int count = list.size();
        for(int i = 0; i < count; i++)
            if(((ActivityRecord)list.get(i)).resolveInfo == resolveInfo)
                return i;

        return -1;
    }

    public final ResolveInfo getActivity(int i)
    {
        ResolveInfo resolveInfo;
        synchronized(lock)
        {
            resolveInfo = ((ActivityRecord)activities.get(i)).resolveInfo;
        }
        return resolveInfo;
    }

    /**
     * Setting the same intent object again does nothing; a new one rebuilds the list from
     * queryIntentActivities with flags 0 and sorts, and null empties the list and notifies.
     */
    public final void setIntent(Intent newIntent)
    {
        synchronized(lock)
        {
            if(intent != newIntent)
            {
                intent = newIntent;
                activities.clear();
                if(intent != null)
                {
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                    int count = list.size();
                    for(int i = 0; i < count; i++)
                    {
                        ResolveInfo info = list.get(i);
                        activities.add(new ActivityRecord(this, info));
                    }

                    sortActivities();
                } else
                {
                    notifyChanged();
                }
            }
        }
    }

    public final void setOnChooseActivityListener(ChooseListener chooseListener)
    {
        listener = chooseListener;
    }

    /**
     * Builds an explicit copy of the current intent aimed at the chosen component. A listener
     * returning true takes over: null is returned and no history is added; otherwise a record of
     * weight 1 is added.
     */
    public final Intent chooseActivity(int i)
    {
        ActivityRecord record = (ActivityRecord)activities.get(i);
        ComponentName componentName = new ComponentName(record.resolveInfo.activityInfo.packageName, record.resolveInfo.activityInfo.name);
        Intent chosen = new Intent(intent);
        chosen.setComponent(componentName);
        if(listener != null)
        {
            if(listener.onChooseActivity())
                return null;
        }
        addHistoricalRecord(new HistoricalRecord(componentName, System.currentTimeMillis(), 1.0F));
        return chosen;
    }

    public final ResolveInfo getDefaultActivity()
    {
        ResolveInfo resolveInfo;
        synchronized(lock)
        {
            if(!activities.isEmpty())
                resolveInfo = ((ActivityRecord)activities.get(0)).resolveInfo;
            else
                resolveInfo = null;
        }
        return resolveInfo;
    }

    /**
     * Adds a record whose weight is the first entry's weight minus the chosen entry's plus 5; with
     * 3.0 first and 1.0 chosen the record weighs 7.0.
     */
    public final void setDefaultActivity(int i)
    {
        ActivityRecord record = (ActivityRecord)activities.get(i);
        ActivityRecord currentDefault = (ActivityRecord)activities.get(0);
        float weight;
        ComponentName componentName;
        if(currentDefault != null)
            weight = currentDefault.weight - record.weight + 5F;
        else
            weight = 1.0F;
        componentName = new ComponentName(record.resolveInfo.activityInfo.packageName, record.resolveInfo.activityInfo.name);
        HistoricalRecord historicalRecord = new HistoricalRecord(componentName, System.currentTimeMillis(), weight);
        addHistoricalRecord(historicalRecord);
    }

    /**
     * The registry lock and map are shared by all models.
     */
    static 
    {
        LOG_TAG = IntentChooserModel.class.getSimpleName();
        sRegistryLock = new Object();
        sRegistries = new HashMap();
    }
}

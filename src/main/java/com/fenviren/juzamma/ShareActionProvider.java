/*
 * Builds the share submenu from IntentChooserModel and routes taps back to it.
 * setShareHistoryFileName must come first, since setShareIntent, onPrepareSubMenu and
 * onMenuItemClick all look up the model by that name. Each menu item's id is the activity's index
 * in the model, which is how a tap finds its activity.
 */
package com.fenviren.juzamma;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The action provider of the screens' share item. Its submenu lists the activities that take the
 * share intent, most used first by the history file; choosing one starts it with the intent and
 * records the choice there.
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener
{
    private final Context context;
    private String shareHistoryFileName;

    public ShareActionProvider(Context context)
    {
        super(context);
        this.context = context;
    }

    public void setShareHistoryFileName(String shareHistoryFileName)
    {
        this.shareHistoryFileName = shareHistoryFileName;
    }

    public void setShareIntent(Intent shareIntent)
    {
        IntentChooserModel.getInstance(context, shareHistoryFileName).setIntent(shareIntent);
    }

    /**
     * No view of its own: the item shows as a plain item and opens the submenu.
     */
    @Override
    public View onCreateActionView()
    {
        return null;
    }

    @Override
    public boolean hasSubMenu()
    {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu)
    {
        // The submenu is rebuilt on every open, so its ids match the model's current order.
        subMenu.clear();
        IntentChooserModel model = IntentChooserModel.getInstance(context, shareHistoryFileName);
        PackageManager packageManager = context.getPackageManager();
        int count = model.getActivityCount();
        for(int i = 0; i < count; i++)
        {
            ResolveInfo info = model.getActivity(i);
            // Item id and order are both i, so the list shows in the model's order and getItemId
            // gives back the index.
            subMenu.add(Menu.NONE, i, i, info.loadLabel(packageManager)).setIcon(info.loadIcon(packageManager)).setOnMenuItemClickListener(this);
        }
    }

    public boolean onMenuItemClick(MenuItem item)
    {
        Intent intent = IntentChooserModel.getInstance(context, shareHistoryFileName).chooseActivity(item.getItemId());
        if(intent != null)
            context.startActivity(intent);
        // Returning true marks the tap handled even when chooseActivity gives null and nothing
        // starts.
        return true;
    }
}

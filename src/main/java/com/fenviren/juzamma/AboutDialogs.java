package com.fenviren.juzamma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {
    /**
     * Returns the dialog without showing it, so the caller decides when to show it; the title is
     * the app name formatted into about_dialog_title.
     */
    final static AlertDialog createDialog(final Context context) {
        final String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        
        // The themed wrapper is used both to inflate the layout and to build the dialog, so views
        // and dialog share the AboutDialog style, while string lookups still use the plain
        // context.
        final Context contextWrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        final View inflated = View.inflate(contextWrapper, R.layout.about_dialog, null);
        
        final TextView appVersion = (TextView) inflated.findViewById(R.id.app_version);
        if (appVersion != null) {
            // The text is parsed as HTML so markup in the resource is rendered; if the version
            // lookup failed, an empty name is formatted in.
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getVersionName(context))));
        }
        
        final TextView appDeveloper = (TextView) inflated.findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>indonesia</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        
        final TextView buildVersion = (TextView) inflated.findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }
        final TextView copyright = (TextView) inflated.findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }
        
        final View aboutSeparator = inflated.findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }
        final View aboutAndromo = inflated.findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }
        final View andromoLogo = inflated.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        final View andromoBanner = inflated.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        final TextView customText = (TextView) inflated.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
        
        AnalyticsHelper.initialize();
        
        final View analyticsNotice = inflated.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }
        
        // A null click listener on the OK button means a click only dismisses the dialog.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextWrapper).setTitle(title).setView(inflated).setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.setIcon(R.drawable.ic_launcher_icon);
        
        return alertDialogBuilder.create();
    }
    
    /**
     * Reads versionName for this app's own package; a NameNotFoundException is swallowed and the
     * empty string is returned instead.
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return versionName;
    }
}

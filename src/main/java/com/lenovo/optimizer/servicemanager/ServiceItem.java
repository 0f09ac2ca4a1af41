/*
 * Wraps one installed package from the suggestion index, pairing its label and icon with the index
 * entry, and switches the package on or off by running pm through a root shell. The enabled state
 * is never cached: isEnabled asks the package manager on every call, so it shows the effect of
 * disable or enable once the command has taken effect.
 */
package com.lenovo.optimizer.servicemanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;

import unnamed.DisableServiceInfo;
import unnamed.ShellCommand;
import unnamed.ShellTerminal;

/**
 * 系统服务项
 * 
 */
public final class ServiceItem {

    private Context context;
    // label
    private String label;
    private String packageName;
    /**
     * The index entry supplies the description, the highlighted suggestion text and the suggest
     * type. getStatus returns that type, and both the sorting and the disable guard depend on it.
     */
    private DisableServiceInfo suggest;
    private Drawable icon;

    public ServiceItem(Context context, String label,
            DisableServiceInfo suggest, Drawable icon)
    {
        super();
        this.context = context;
        this.label = label;
        // The package name is read from the index entry, so suggest must not be null.
        this.packageName = suggest.getPackageName();
        this.suggest = suggest;
        this.icon = icon;
    }

    public final Drawable getIcon()
    {
        // A null icon is lazily replaced by the platform default app icon, which is then kept for
        // later calls.
        if (icon == null)
        {
            icon = context.getResources().getDrawable(
                    android.R.drawable.sym_def_app_icon);
        }
        return icon;
    }

    public final String getLabel()
    {
        return label;
    }

    public final boolean isEnabled()
    {
        final PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // A null package info and a NameNotFoundException both count as disabled, so a package
            // that has gone since loading sorts with the disabled rows.
            if (info == null)
                return false;
            return info.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public final String getDescription()
    {
        // Returns the suggestion's description, which the row shows on its second line.
        return suggest.getDescription();
    }

    // 获取建议
    public final CharSequence getSuggestion()
    {
        return suggest.getHighlightedText(context);
    }

    public final int getStatus()
    {
        return suggest.getSuggestType();
    }

    /**
     * Runs "pm disable" through the "galdevio_root" shell. An IOException is only logged, so
     * callers learn the outcome by calling isEnabled again.
     */
    public final void disable()
    {
        // suggest type 3 must never be disabled
        if (suggest.getSuggestType() != 3)
        {
            final ShellTerminal st = (ShellTerminal) context
                    .getSystemService("galdevio_root");
            // Each call builds a new command on the shell and closes it after it has run.
            final ShellCommand sc = new ShellCommand(st.getShell());
            try
            {
                sc.append("pm disable " + packageName).run();
                sc.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike disable, enable has no suggest-type check, so any listed package can be switched back
     * on.
     */
    public final void enable()
    {
        final ShellTerminal st = (ShellTerminal) context
                .getSystemService("galdevio_root");
        final ShellCommand sc = new ShellCommand(st.getShell());
        try
        {
            sc.append("pm enable " + packageName).run();
            sc.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * Builds the list of service rows in the background from an asset index of packages. The index is
 * read line by line into a map keyed by package name, skipping entries flagged as needing no
 * action. Each mapped package that is installed becomes a ServiceItem with its loaded label and
 * icon. The result reaches the caller through a QueryCallback on the UI thread. test accepts a
 * package whose flags mark it as a system app or an updated system app.
 */
package com.lenovo.optimizer.servicemanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import unnamed.AppDataHelper;
import unnamed.DisableServiceInfo;
import unnamed.Filter;
import unnamed.QueryCallback;

public final class ServiceListLoader implements Filter {
    private Context context;

    /**
     * This map is reused across loads: readDisabledServices clears it rather than replacing it,
     * and compute then iterates its keys.
     */
    private HashMap<String, DisableServiceInfo> disabledServices;

    private void readDisabledServices() {
        if (disabledServices != null) {
            disabledServices.clear();
        } else {
            disabledServices = new HashMap<String, DisableServiceInfo>();
        }
        try {
            InputStream fs = context.getAssets().open("disableservice.idx");
            BufferedReader r = new BufferedReader(new InputStreamReader(fs));
            String line;
            while ((line = r.readLine()) != null) {
                final DisableServiceInfo info = new DisableServiceInfo(line);
                // When two lines name the same package, the later entry overwrites the earlier one
                // in the map.
                if (!info.isNoAction()) {
                    disabledServices.put(info.getPackageName(), info);
                }
            }
        } catch (IOException e) {
            // A read error keeps the lines parsed before it, so the index can end up partial
            // rather than empty.
            e.printStackTrace();
        }
    }

    @Override
    public final boolean test(Object object) {
        // The cast expects a PackageInfo; any other object throws ClassCastException.
        final PackageInfo info = (PackageInfo) object;
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    final class LoadServicesTask extends AsyncTask<Void, Void, List<ServiceItem>> {
        private QueryCallback<List<ServiceItem>> callback;

        public LoadServicesTask(QueryCallback<List<ServiceItem>> callback) {
            this.callback = callback;
        }

        @Override
        protected final List<ServiceItem> doInBackground(Void... params) {
            return compute();
        }

        @Override
        protected final void onPostExecute(List<ServiceItem> items) {
            // With a null callback the finished result is simply dropped.
            if (callback != null) {
                callback.onResult(items);
            }
        }

        private List<ServiceItem> compute() {
            // ret stays null until the first installed package is found, so when none are
            // installed the callback gets null, not an empty list.
            List<ServiceItem> ret = null;
            readDisabledServices();
            final Set<String> pkgs = disabledServices.keySet();
            final PackageManager pm = context.getPackageManager();
            final AppDataHelper adh = AppDataHelper.getInstance(context);
            for (String pkg : pkgs) {
                PackageInfo info;
                try {
                    info = pm.getPackageInfo(pkg, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package listed in the index but not installed on the device gets no row.
                    continue;
                }
                if (info != null) {
                    if (ret == null) {
                        ret = new ArrayList<ServiceItem>();
                    }
                    final Drawable icon = adh.loadIcon(pkg);
                    final String label = adh.loadLabel(info);
                    ret.add(new ServiceItem(context, label, disabledServices
                            .get(pkg), icon));
                }
            }
            return ret;
        }
    }

    public ServiceListLoader(Context context) {
        this.context = context;
    }
}

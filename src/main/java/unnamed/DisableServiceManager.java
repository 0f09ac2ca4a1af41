/*
 * Holds one process-wide index from package name to DisableServiceInfo. The index is read line by
 * line from the asset disableservice.idx when the singleton is first built, and each lookup
 * returns the highlighted summary text for one package.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class DisableServiceManager {
    private static DisableServiceManager instance = null;

    private HashMap<String, DisableServiceInfo> items;

    private Context context;

    private DisableServiceManager(Context context) {
        this.context = context;
        load();
    }

    /**
     * Synchronized so only one instance is ever built. The Context from the first call is kept,
     * and the contexts passed later are ignored.
     */
    public static synchronized DisableServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DisableServiceManager(context);
        }
        return instance;
    }

    private void load() {
        if (items != null) {
            items.clear();
        } else {
            items = new HashMap<String, DisableServiceInfo>();
        }

        try {
            InputStream is = context.getAssets().open("disableservice.idx");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            DisableServiceInfo info;

            // Each line becomes one entry, and a later line for the same package replaces the
            // earlier one. An IOException stops reading but keeps the lines already read.
            while ((line = br.readLine()) != null) {
                info = new DisableServiceInfo(line);
                items.put(info.getPackageName(), info);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final CharSequence getSuggestion(String packageName) {
        if (items == null) {
            load();
        }

        CharSequence result;
        // A package that is not in the index gets null rather than empty text.
        if (items.containsKey(packageName)) {
            DisableServiceInfo info = items.get(packageName);
            result = info.getSummaryText(context);
        } else {
            result = null;
        }

        return result;
    }
}

/*
 * Collects, for one app package, the IntentEntry groups its receivers belong to, and exposes the
 * app label, a pinyin-based summary and the combined enabled state. addIntent merges a receiver
 * into the entry with the same intent key or creates a new entry, then re-sorts so entries with an
 * enabled receiver come first. hasEnabled, setEnabled and getEnabledIntents walk these entries and
 * need at least one addIntent call first, because entries starts null.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AppSettings;
import unnamed.PinyinHelper;
import unnamed.RootChecker;

public final class ReceiverAppInfo {
    private List<IntentEntry> entries;
    private Context context;
    private String pkgName;
    private String label = null;
    private String cachedSummary = null;
    private String enabledComponents;

    public ReceiverAppInfo(Context context, String appPackageName) {
        this.context = context;
        this.pkgName = appPackageName;
    }

    public final Drawable getIcon() {
        return AppSettings.getInstance(context).getAppIcon(pkgName);
    }

    /**
     * Cached after the first call, with whitespace runs collapsed and trimmed, e.g. "My  App\n"
     * becomes "My App".
     */
    public final String getLabel() {
        if (label == null) {
            label = AppSettings.getInstance(context).getAppLabel(pkgName);
            label = label.replaceAll("\\s+", " ").trim();
        }
        return label;
    }

    /**
     * Cached. Each token of the label contributes its target text when its type is 2 and its
     * source text otherwise, and the parts are joined with no separator.
     */
    public final String getSummary() {
        if (cachedSummary == null) {
            String name = getLabel();
            ArrayList<PinyinHelper.Token> tokens = PinyinHelper.getInstance().tokenize(name);
            int tokenCount = tokens.size();
            String[] parts = new String[tokenCount];
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < tokenCount; i++) {
                PinyinHelper.Token token = tokens.get(i);
                if (2 == token.type) {
                    parts[i] = token.target;
                } else {
                    parts[i] = token.source;
                }
            }
            for (int i = 0; i < parts.length; i++) {
                buffer.append(parts[i]);
            }
            cachedSummary = buffer.toString();
        }
        return cachedSummary;
    }

    public final boolean hasEnabled() {
        for (IntentEntry ie : entries) {
            if (ie.hasEnabled()) {
                Log.d("ReceiverAppsItem", pkgName + " is ture");
                return true;
            }
        }
        return false;
    }

    public final void addIntent(String intentSet, String tag, ReceiverComponent receiver) {
        if (null == entries) {
            entries = new ArrayList<IntentEntry>();
        }
        // Merging uses the exact intent string. When an entry already exists, the new tag is
        // ignored and the first tag is kept.
        int index = indexOfIntent(intentSet);
        if (index != -1) {
            IntentEntry item = entries.get(index);
            item.addReceiver(receiver);
        } else {
            IntentEntry item = new IntentEntry(intentSet, tag, receiver);
            entries.add(item);
        }
        // entries with an enabled receiver come first
        Collections.sort(entries, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                IntentEntry lhs = (IntentEntry) obj1;
                IntentEntry rhs = (IntentEntry) obj2;
                if (lhs.hasEnabled() && !rhs.hasEnabled()) {
                    return -1;
                } else if (!lhs.hasEnabled() && rhs.hasEnabled()) {
                    return 1;
                }
                return 0;
            }
        });
    }

    private int indexOfIntent(String intent) {
        if (entries != null && !entries.isEmpty()) {
            int N = entries.size();
            for (int i = 0; i < N; i++) {
                IntentEntry entry = entries.get(i);
                if (intent.equals(entry.getIntent())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final void setEnabled(boolean enabled, RootChecker pm) {
        for (IntentEntry entry : entries) {
            entry.setEnabled(enabled, pm);
        }
    }

    public final String getPackageName() {
        return pkgName;
    }

    /**
     * Joins the tags of entries with an enabled receiver using commas, e.g. enabled tags "boot"
     * and "net" give "boot,net". It returns an empty string when none is enabled, and the result
     * is rebuilt on every call.
     */
    public final String getEnabledIntents() {
        enabledComponents = "";
        for (IntentEntry entry : entries) {
            if (entry.hasEnabled()) {
                if (!enabledComponents.equals("")) {
                    enabledComponents = enabledComponents + ",";
                }
                enabledComponents = enabledComponents + entry.getTag();
            }
        }
        return enabledComponents;
    }
}

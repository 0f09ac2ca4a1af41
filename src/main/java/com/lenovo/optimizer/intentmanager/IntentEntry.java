/*
 * Groups the receivers of one app that answer the same intent key, together with a display tag.
 * hasEnabled reports whether any of them is enabled, and setEnabled applies one state to all of
 * them through the given RootChecker. The constructor adds the first receiver, so the list is
 * never null after construction.
 */
package com.lenovo.optimizer.intentmanager;

import java.util.ArrayList;
import java.util.List;

import unnamed.RootChecker;

public final class IntentEntry {
    private String intent;
    private String tag;
    private List<ReceiverComponent> receivers;

    public IntentEntry(String intent, String tag, ReceiverComponent receiver) {
        this.intent = intent;
        this.tag = tag;
        addReceiver(receiver);
    }

    public final void addReceiver(ReceiverComponent receiver) {
        if (null == receivers) {
            receivers = new ArrayList<ReceiverComponent>();
        }
        receivers.add(receiver);
    }

    public final String getIntent() {
        return intent;
    }

    /**
     * Stops at the first enabled receiver; false only if every receiver is disabled.
     */
    public final boolean hasEnabled() {
        boolean ret = false;
        for (ReceiverComponent r : receivers) {
            if (r.isEnabled()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public final void setEnabled(boolean enabled, RootChecker pm) {
        for (ReceiverComponent item : receivers) {
            item.setEnabled(enabled, pm);
        }
    }

    public final String getTag() {
        return tag;
    }
}

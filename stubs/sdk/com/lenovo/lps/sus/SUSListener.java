// Stand-in for the update SDK's listener (com.lenovo.lps.sus), which is not served.
package com.lenovo.lps.sus;

/**
 * Called on the main thread for every SUS event.
 */
public interface SUSListener {

    /** param: the query's JSON answer, the downloaded file's path, or null. */
    void onUpdateNotification(EventType eventType, String param);
}

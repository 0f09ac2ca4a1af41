// Stand-in for the update SDK's event kinds (com.lenovo.lps.sus), which is not served.
package com.lenovo.lps.sus;

/**
 * Event kinds that SUS hands to onUpdateNotification.
 */
public enum EventType {
    SUS_FAIL_NETWORKUNAVAILABLE,
    SUS_FAIL_INSUFFICIENTSTORAGESPACE,
    SUS_FAIL_DOWNLOAD_EXCEPTION,
    SUS_WARNING_PENDING,
    SUS_DOWNLOADSTART,
    SUS_DOWNLOADCOMPLETE,
    SUS_QUERY_RESP
}

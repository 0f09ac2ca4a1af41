// Stand-in for the update SDK (com.lenovo.lps.sus), which is not served: the members the app calls.
package com.lenovo.lps.sus;

public final class SUS {

    private static boolean customNotificationActivity = false;
    private static boolean promptDisabled = false;

    public static void setCustomDefNotificationActivityFlag(boolean flag) {
        customNotificationActivity = flag;
    }

    public static void setSDKPromptDisableFlag(boolean flag) {
        promptDisabled = flag;
    }

    public static void finish() {
    }
}

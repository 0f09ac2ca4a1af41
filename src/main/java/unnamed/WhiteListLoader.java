/*
 * Reads signing certificates through the package manager. loadWhiteList takes the certificate of
 * the package named android. getWhiteListEntry gives any package's first certificate as a hex
 * string, so that an app's entry can be compared with the list.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone maker's white list: the certificate the platform ("android") is signed with. A
 * package's entry is the certificate it is signed with, so the apps the maker signed are on it.
 */
public final class WhiteListLoader {

    public static List<String> loadWhiteList(Context context) {
        List<String> list = new ArrayList<String>();
        String platform = getWhiteListEntry(context, "android");
        // When that lookup fails, the list is empty rather than null, so no package matches it.
        if (platform != null) {
            list.add(platform);
        }
        return list;
    }

    /**
     * null for a package that is not installed or not signed.
     */
    public static String getWhiteListEntry(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is used, so a package signed with several certificates is
            // compared by that one alone.
            return signatures == null || signatures.length == 0 ? null : signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

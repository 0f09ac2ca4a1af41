/*
 * Describes an installed package as a JSON string.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用信息工具
 */
public final class AppInfoUtils {

    /**
     * The package's name, version name and version code as a JSON string; only the name when the
     * package is not installed.
     */
    public static String getAppInfo(Context context, String packageName) {
        JSONObject info = new JSONObject();
        try {
            info.put("packageName", packageName);
            // Both failures are swallowed: a missing package leaves only "packageName", and a null
            // versionName is dropped by put. A found package gives, for example,
            // {"packageName":"a.b","versionName":"1.0","versionCode":3}.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            info.put("versionName", packageInfo.versionName);
            info.put("versionCode", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (JSONException e) {
        }
        return info.toString();
    }
}

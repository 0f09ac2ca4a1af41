/*
 * Builds a JSON string describing the device: model, OS release, product, brand, the total and
 * available size of the data partition in bytes, and display details from DisplayUtils.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoCollector {
    public static String collectDeviceInfo(Context ctx) {
        JSONObject informations = new JSONObject();
        // A JSONException stops filling at that point, and the fields put so far are still
        // returned.
        try {
            informations.put("model", android.os.Build.MODEL);
            informations.put("version", android.os.Build.VERSION.RELEASE);
            informations.put("product", android.os.Build.PRODUCT);
            informations.put("brand", android.os.Build.BRAND);
            File data = Environment.getDataDirectory();
            StatFs statData = new StatFs(data.getPath()); // 存储信息
            long sysSize = statData.getBlockSize();
            // Bytes = block count × block size; sysSize is a long, so the product is computed in
            // long: 1,000,000 blocks of 4096 bytes give 4,096,000,000 with no int overflow.
            long allSize = statData.getBlockCount() * sysSize;
            informations.put("totalMem", allSize);
            File data2 = Environment.getDataDirectory();
            StatFs statData2 = new StatFs(data2.getPath()); // 存储信息
            long sysSize2 = statData2.getBlockSize();
            long availableSize = statData2.getAvailableBlocks() * sysSize2;
            informations.put("availableMem", availableSize);

            informations.put("display", DisplayUtils.getDisplayInfo(ctx));
        } catch (JSONException e) {
        }
        return informations.toString();
    }
}

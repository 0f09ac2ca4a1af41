/*
 * Packs the display metrics of the context's resources into JSON; density is the dpi value, not
 * the scale factor.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 屏幕信息工具
 */
public final class DisplayUtils {

    /**
     * The screen's width and height in pixels and its density in dpi.
     */
    public static JSONObject getDisplayInfo(Context context) throws JSONException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject display = new JSONObject();
        // Pixel sizes follow the current orientation, for example
        // {"width":1080,"height":1920,"density":480} in portrait.
        display.put("width", metrics.widthPixels);
        display.put("height", metrics.heightPixels);
        display.put("density", metrics.densityDpi);
        return display;
    }
}

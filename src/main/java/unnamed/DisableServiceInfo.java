/*
 * Parses one semicolon-separated record of package name, description and suggestion type, and
 * turns the type into a localized suggestion that is joined to the description and wrapped in
 * highlight-colored text for display.
 */
package unnamed;

import android.content.Context;

import com.lenovo.optimizer.R;

public final class DisableServiceInfo {

    private String packageName;

    private String description;

    private int suggestType;

    /**
     * A record must split into exactly three fields, as in "pkg;text;0". Any other field count
     * leaves both strings null and the type 0. A non-numeric third field makes Integer.valueOf
     * throw NumberFormatException.
     */
    public DisableServiceInfo(String str) {
        String[] elements = str.split(";");
        if (elements.length == 3) {
            packageName = elements[0];
            description = elements[1];
            suggestType = Integer.valueOf(elements[2]);
        }
    }

    public final String getDescription() {
        return description;
    }

    public final CharSequence getHighlightedText(final Context context) {
        String res = getSuggestText(context);
        return new HighlightText(res, context.getResources().getColor(R.color.highlight)).build();
    }

    private String getSuggestText(final Context context) {
        String res = null;
        // Types 0, 1 and 3 map to string resources. Type 2 and any unknown type give an empty
        // suggestion.
        switch (suggestType) {
            case 0:
                res = context.getString(R.string.memory_clear_suggest_disable_app);
                break;
            case 1:
                res = context.getString(R.string.memory_clear_suggest_enable_app);
                break;
            case 2:
                res = "";
                break;
            case 3:
                res = context.getString(R.string.memory_clear_suggest_cannot_disable);
                break;
            default:
                res = "";
                break;
        }
        return res;
    }

    public final boolean isNoAction() {
        return suggestType == 2;
    }

    public final CharSequence getSummaryText(Context context) {
        // The suggestion follows a comma, so type 2 yields the description with a trailing comma.
        String sb = description + "," + getSuggestText(context);
        return new HighlightText(sb, context.getResources().getColor(R.color.highlight)).build();
    }

    public final int getSuggestType() {
        return suggestType;
    }

    public final String getPackageName() {
        return packageName;
    }
}

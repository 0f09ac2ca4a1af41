/*
 * Wraps a SpannableString. The two-argument constructor colours every number, colorRange and its
 * aliases colour a given range on that same object, and the four getters all hand back that one
 * spannable rather than copies.
 */
package unnamed;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 高亮显示文本: with a colour, every number in the text (with its decimal part) is shown in it.
 */
public final class HighlightText {

    /**
     * Digits with an optional fraction: in "12.5 MB from 3 apps" it matches "12.5" and "3", while
     * "7." matches only "7".
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    private final SpannableString text;

    public HighlightText(String text) {
        this.text = new SpannableString(text);
    }

    public HighlightText(String text, int color) {
        this(text);
        Matcher matcher = NUMBER.matcher(text);
        while (matcher.find()) {
            this.text.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Shows the characters from start to end (not included) in the colour. */
    public final HighlightText colorRange(int color, int start, int end) {
        // setSpan throws IndexOutOfBoundsException when the range lies outside the text.
        text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public final void highlight(int color, int start, int end) {
        colorRange(color, start, end);
    }

    public final void setColorSpan(int color, int start, int end) {
        colorRange(color, start, end);
    }

    public final CharSequence build() {
        return text;
    }

    public final CharSequence getText() {
        return text;
    }

    public final CharSequence toSpannable() {
        return text;
    }

    public final CharSequence getSpannable() {
        return text;
    }
}

/*
 * Turns a label into a sort key whose Chinese characters are spelled as uppercase pinyin without
 * tones. tokenize walks the text one character at a time, asks pinyin4j for a reading first, and
 * gathers ASCII letters, digits and spaces into one running Latin token. getTokens copies those
 * tokens into PinyinToken objects, and getSortKey joins their targets. The shared output format is
 * built once by init, which getInstance calls, so the static toPinyin(String) goes through
 * getInstance and always finds the format ready.
 */
package unnamed;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Sort keys for labels: a Chinese character sorts by its pinyin, other text as it is. A label is
 * cut into tokens: a run of Latin letters, digits and spaces (type 1), one Chinese character with
 * its pinyin (type 2), or any other character (type 3).
 */
public final class PinyinHelper {

    public static final int LATIN = 1;
    public static final int PINYIN = 2;
    public static final int UNKNOWN = 3;

    public static final class Token {
        public int type;
        public String source;
        public String target;
    }

    public static final class PinyinToken {
        public int type;
        public String original;
        public String pinyin;
    }

    /**
     * Both are created lazily under the class lock; format must be set before toPinyin(char) runs,
     * and getInstance makes sure of that.
     */
    private static PinyinHelper instance = null;
    private static HanyuPinyinOutputFormat format = null;

    public static synchronized void init() {
        if (format == null) {
            format = new HanyuPinyinOutputFormat();
            format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        }
    }

    public static synchronized PinyinHelper getInstance() {
        init();
        if (instance == null) {
            instance = new PinyinHelper();
        }
        return instance;
    }

    /**
     * Example: "ab 1汉!" gives a LATIN token "ab 1", a PINYIN token with source "汉" and target
     * "HAN", and an UNKNOWN token "!".
     */
    public final ArrayList<Token> tokenize(String text) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        Token latin = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = toPinyin(c);
            // A character with a reading never joins a Latin run, and the c < 128 test keeps
            // letters and digits of other scripts out of it, so a full-width digit becomes a
            // single UNKNOWN token.
            if (pinyin == null && c < 128 && (Character.isLetterOrDigit(c) || c == ' ')) {
                if (latin == null) {
                    // The run starts empty and grows in place through the returned reference, so a
                    // LATIN token's source and target stay equal.
                    latin = newToken(tokens, LATIN, "", "");
                }
                latin.source += c;
                latin.target += c;
                continue;
            }
            // Any character that is not Latin ends the run, so Latin text that follows starts a
            // new token.
            latin = null;
            if (pinyin != null)
                newToken(tokens, PINYIN, String.valueOf(c), pinyin);
            else
                newToken(tokens, UNKNOWN, String.valueOf(c), String.valueOf(c));
        }
        return tokens;
    }

    private static Token newToken(ArrayList<Token> tokens, int type, String source, String target) {
        Token token = new Token();
        token.type = type;
        token.source = source;
        token.target = target;
        tokens.add(token);
        return token;
    }

    private static String toPinyin(char c) {
        try {
            String[] readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            // A character with several readings uses only the first; no reading, whether null or
            // an empty array, gives null, and the character is then treated as not Chinese.
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    public final ArrayList<PinyinToken> getTokens(String text) {
        ArrayList<PinyinToken> result = new ArrayList<PinyinToken>();
        for (Token token : tokenize(text)) {
            PinyinToken pinyinToken = new PinyinToken();
            pinyinToken.type = token.type;
            pinyinToken.original = token.source;
            pinyinToken.pinyin = token.target;
            result.add(pinyinToken);
        }
        return result;
    }

    /**
     * The label with each Chinese character in pinyin, followed by a space.
     */
    public final String getSortKey(String text) {
        // Example: "ab中国" gives "ab" + "ZHONG " + "GUO ", which trims to "abZHONG GUO". No space
        // is put between Latin text and the pinyin that follows it.
        StringBuilder key = new StringBuilder();
        for (Token token : tokenize(text)) {
            key.append(token.target);
            if (token.type == PINYIN)
                key.append(' ');
        }
        // trim drops the space after a final pinyin token and any spaces at the ends of Latin
        // runs; inner spaces stay.
        return key.toString().trim();
    }

    /**
     * Gives the same result as getSortKey on the shared instance, so callers need not call init
     * themselves.
     */
    public static String toPinyin(String text) {
        return getInstance().getSortKey(text);
    }
}

package dev.soldetix.heaveneyes.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns '&' colour codes into section-sign codes and fills brace placeholders.
 */
public final class TextUtil {

    private static final String CODES = "0123456789abcdefklmnor";
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([^{}]+)}");

    private TextUtil() {
    }

    /**
     * Only an '&' followed by a legacy colour or format code is converted, so "&&a" gives "&§a"
     * and "&z" stays as it is. Codes are lower-cased: "&L" gives "§l". A null text gives "".
     */
    public static String colorize(String text) {
        if (text == null) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&') {
                char code = Character.toLowerCase(chars[i + 1]);
                if (CODES.indexOf(code) >= 0) {
                    chars[i] = '§';
                    chars[i + 1] = code;
                }
            }
        }
        return new String(chars);
    }

    /**
     * Replaces each {key} with its value in one pass, so a value that itself contains "{key}" is
     * not expanded again. Unknown keys are left as they are. The result is colorized.
     */
    public static String format(String template, Map<String, String> placeholders) {
        if (template == null) {
            return "";
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = placeholders != null && placeholders.containsKey(key)
                    ? String.valueOf(placeholders.get(key))
                    : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return colorize(sb.toString());
    }
}

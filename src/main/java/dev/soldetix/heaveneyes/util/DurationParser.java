/*
 * Converts duration text such as "1h 30m" into milliseconds, and formats milliseconds back as
 * days, hours, minutes and seconds. parseMillis validates the whole string first, then sums each
 * number-unit pair, and parse wraps its result in a Duration. Invalid input raises
 * IllegalArgumentException, and a number-unit product too large for a long raises
 * ArithmeticException.
 */
package dev.soldetix.heaveneyes.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {

    /**
     * Case-insensitive; each match is a digit run, optional spaces, then letters, so "1h30m" and
     * "1 h 30 m" both give two pairs.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("(?i)(\\d+)\\s*([a-z]+)");

    private DurationParser() {
    }

    public static long parseMillis(String input) {
        if (input == null || input.trim().isEmpty()) {
            throw new IllegalArgumentException("Duration string cannot be null or empty");
        }

        String trimmed = input.trim();
        
        // Any hyphen is rejected with its own message before matching, since the pattern only
        // captures unsigned digits.
        if (trimmed.contains("-")) {
            throw new IllegalArgumentException("Duration cannot contain negative values");
        }

        // Anything left after removing all number-unit pairs is invalid input
        String stripped = DURATION_PATTERN.matcher(trimmed).replaceAll("").trim();
        // Example: "5m abc" strips to "abc" and "10" strips to "10", so both fail here.
        if (!stripped.isEmpty()) {
            throw new IllegalArgumentException("Invalid duration string: " + input);
        }

        Matcher matcher = DURATION_PATTERN.matcher(trimmed);
        long totalMillis = 0L;
        int matchCount = 0;

        while (matcher.find()) {
            matchCount++;
            String numberStr = matcher.group(1);
            String unitStr = matcher.group(2).toLowerCase(Locale.ROOT);

            long number;
            try {
                // Only a digit run beyond the long range, such as twenty nines, reaches this
                // catch.
                number = Long.parseLong(numberStr);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number in duration: " + numberStr);
            }

            // Rejects zero amounts, so "0s" and "0m 5s" both fail.
            if (number <= 0) {
                throw new IllegalArgumentException("Duration unit values must be positive");
            }

            long multiplier;
            // Units must match one of these spellings exactly after lower-casing; "m" means
            // minutes, so months need "mo".
            switch (unitStr) {
                case "ms":
                case "millis":
                case "millisecond":
                case "milliseconds":
                    multiplier = 1L;
                    break;
                case "s":
                case "sec":
                case "secs":
                case "second":
                case "seconds":
                    multiplier = 1000L;
                    break;
                case "m":
                case "min":
                case "mins":
                case "minute":
                case "minutes":
                    multiplier = 60000L;
                    break;
                case "h":
                case "hr":
                case "hrs":
                case "hour":
                case "hours":
                    multiplier = 3600000L;
                    break;
                case "d":
                case "day":
                case "days":
                    multiplier = 86400000L;
                    break;
                case "w":
                case "week":
                case "weeks":
                    multiplier = 604800000L;
                    break;
                case "mo":
                case "month":
                case "months":
                    // 30 days
                    multiplier = 2592000000L;
                    break;
                case "y":
                case "year":
                case "years":
                    // 365 days
                    multiplier = 31536000000L;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown time unit: '" + unitStr + "'");
            }

            // Example: "1h 30m" adds 1 × 3600000 and 30 × 60000 for a total of 5400000.
            totalMillis += Math.multiplyExact(number, multiplier);
        }

        if (matchCount == 0 || totalMillis <= 0) {
            throw new IllegalArgumentException("Could not parse duration from input: " + input);
        }

        return totalMillis;
    }

    public static Duration parse(String input) {
        return Duration.ofMillis(parseMillis(input));
    }

    /**
     * Splits whole seconds into days, hours, minutes and seconds, dropping leftover milliseconds
     * and zero parts, and months and years come out as days. Example: 5400000 gives 5400 seconds,
     * which formats as "1h 30m".
     */
    public static String format(long millis) {
        if (millis <= 0) {
            return "0s";
        }

        long seconds = millis / 1000L;
        long days = seconds / 86400L;
        long hours = (seconds % 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        // Seconds are written when non-zero or when nothing else was, so 500 ms formats as "0s".
        if (secs > 0 || sb.isEmpty()) sb.append(secs).append("s");

        // trim drops the trailing space left when the last part written is not seconds.
        return sb.toString().trim();
    }
}

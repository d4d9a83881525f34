/*
 * Checks permission node strings. isValidNode accepts dot-separated segments of letters, digits,
 * underscores and hyphens, up to 128 characters after trimming. isDangerousNode matches a fixed
 * set of wildcard nodes, and the combined check requires the first and not the second.
 */
package dev.soldetix.heaveneyes.util;

import java.util.Locale;
import java.util.regex.Pattern;

public final class PermissionValidator {

    /**
     * Example: "a.b-c" passes, while "a..b", ".a" and "a.*" fail.
     */
    private static final Pattern VALID_NODE_PATTERN = Pattern.compile("^[a-zA-Z0-9_\\-]+(\\.[a-zA-Z0-9_\\-]+)*$");

    private PermissionValidator() {
    }

    public static boolean isValidNode(String permission) {
        if (permission == null || permission.trim().isEmpty()) {
            return false;
        }
        String trimmed = permission.trim();
        
        if (trimmed.length() > 128) {
            return false;
        }

        return VALID_NODE_PATTERN.matcher(trimmed).matches();
    }

    public static boolean isDangerousNode(String permission) {
        if (permission == null) {
            return true;
        }
        // Input is trimmed and lower-cased before comparing, so " LuckPerms.* " matches, and null
        // above also counts as a match.
        String trimmed = permission.trim().toLowerCase(Locale.ROOT);
        return trimmed.equals("*") ||
               trimmed.equals("'*'") ||
               trimmed.equals("heaveneyes.*") ||
               trimmed.equals("bukkit.*") ||
               trimmed.equals("minecraft.*") ||
               trimmed.equals("essentials.*") ||
               trimmed.equals("luckperms.*");
    }

    public static boolean isSafeToAssign(String node) {
        return isValidNode(node) && !isDangerousNode(node);
    }
}

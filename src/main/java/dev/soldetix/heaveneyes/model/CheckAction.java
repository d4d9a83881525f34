package dev.soldetix.heaveneyes.model;

/**
 * Enum defining the available thresholds and actions to execute when a player's violation vl
 * exceeds pre-defined punishment conditions.
 */
public enum CheckAction {
    WARN_THEN_TEMPBAN, REVIEW, KICK, BAN, NONE;

    /**
     * Resolves an action name from a configuration string, preserving a safe default fallback.
     *
     * @param name          action name from configuration
     * @param defaultAction action to fall back to on parse failures
     * @return resolved CheckAction
     */
    public static CheckAction fromString(String name, CheckAction defaultAction) {
        // Never throws: null, blank or unknown names give the default. Matching trims and
        // uppercases, so " kick " resolves to KICK.
        if (name == null || name.trim().isEmpty()) {
            return defaultAction;
        }
        try {
            return CheckAction.valueOf(name.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return defaultAction;
        }
    }
}

package dev.soldetix.heaveneyes.model;

/**
 * Groups check types for configuration (checks.yml sections) and display.
 */
public enum CheckCategory {
    MOVEMENT("Movement"),
    COMBAT("Combat"),
    MINING("Mining"),
    ESP("ESP"),
    FREECAM("Freecam");

    private final String displayName;

    CheckCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}

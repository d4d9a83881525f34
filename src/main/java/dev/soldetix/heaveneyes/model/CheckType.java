package dev.soldetix.heaveneyes.model;

/**
 * Enum defining the various player checks supported by the system.
 */
public enum CheckType {
    /**
     * BanRecord stores these constant names, so renaming one makes stored records load with no
     * triggering check.
     */
    SPEED("Speed", CheckCategory.MOVEMENT, "Abnormal horizontal movement speed"),
    FLIGHT("Flight", CheckCategory.MOVEMENT, "Unsupported vertical elevation and floating"),
    NO_FALL("NoFall", CheckCategory.MOVEMENT, "Spoofed on-ground status during fall"),
    TIMER("Timer", CheckCategory.MOVEMENT, "Excessive movement tick rate"),
    STEP("Step", CheckCategory.MOVEMENT, "Abnormal vertical step height"),
    VELOCITY("Velocity", CheckCategory.MOVEMENT, "Invalid velocity and knockback response"),

    REACH("Reach", CheckCategory.COMBAT, "Attack distance exceeding legitimate range"),
    KILL_AURA("KillAura", CheckCategory.COMBAT, "Attack angle or multi-target anomaly"),
    FAST_CLICK("FastClick", CheckCategory.COMBAT, "Click rate exceeding human limit"),
    AIM_SNAP("AimSnap", CheckCategory.COMBAT, "Instantaneous aim rotation snap"),
    CRITICALS("Criticals", CheckCategory.COMBAT, "Critical hit generated without falling"),

    MINING_ANALYTICS("MiningAnalytics", CheckCategory.MINING, "Abnormal ore ratio or direct vein route"),

    CONTAINER_ESP("ContainerESP", CheckCategory.ESP, "Container interaction through occlusion"),

    FREECAM("Freecam", CheckCategory.FREECAM, "Interaction detached from player position");

    /**
     * fromString matches identifiers ignoring case and returns the first hit in declaration order,
     * so identifiers must stay distinct.
     */
    private final String identifier;
    private final CheckCategory category;
    private final String description;

    CheckType(String identifier, CheckCategory category, String description) {
        this.identifier = identifier;
        this.category = category;
        this.description = description;
    }

    /**
     * Retrieves the short identifier of this check (e.g. "Speed", "ContainerESP").
     *
     * @return identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Retrieves the category of this check.
     *
     * @return category
     */
    public CheckCategory getCategory() {
        return category;
    }

    /**
     * Retrieves the detailed diagnostic description of this check.
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Finds a check type by its identifier or constant name.
     *
     * @param name string representation of the check
     * @return matching CheckType or null
     */
    public static CheckType fromString(String name) {
        if (name == null) {
            return null;
        }
        // Hyphens become underscores only for the constant-name match; the identifier match uses
        // the trimmed input as given. Example: "no-fall" hits NO_FALL by name and "nofall" hits it
        // by identifier. "no fall" matches neither and returns null.
        String clean = name.trim().replace("-", "_").toUpperCase();
        for (CheckType type : values()) {
            if (type.name().equalsIgnoreCase(clean) || type.identifier.equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return null;
    }
}

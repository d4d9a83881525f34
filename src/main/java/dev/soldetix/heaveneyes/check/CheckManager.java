/*
 * Owns one instance per check type, builds them all, registers them with Bukkit as event listeners
 * and applies configuration to them. loadConfigurations maps each check's category to a section of
 * the config and pushes enabled state, action and minimum confidence into the check through its
 * setters. The manager also fans out per-player upkeep: decayAllViolations lowers every check's
 * levels, and cleanupPlayer drops a player's state from every check. Checks only receive events
 * through registerAll, which registers the listeners after all checks are stored.
 */
package dev.soldetix.heaveneyes.check;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.combat.AimSnapCheck;
import dev.soldetix.heaveneyes.check.combat.CriticalsCheck;
import dev.soldetix.heaveneyes.check.combat.FastClickCheck;
import dev.soldetix.heaveneyes.check.combat.KillAuraCheck;
import dev.soldetix.heaveneyes.check.combat.ReachCheck;
import dev.soldetix.heaveneyes.check.esp.ContainerEspCheck;
import dev.soldetix.heaveneyes.check.esp.FreecamCheck;
import dev.soldetix.heaveneyes.check.mining.MiningAnalyticsCheck;
import dev.soldetix.heaveneyes.check.movement.FlyCheck;
import dev.soldetix.heaveneyes.check.movement.NoFallCheck;
import dev.soldetix.heaveneyes.check.movement.SpeedCheck;
import dev.soldetix.heaveneyes.check.movement.StepCheck;
import dev.soldetix.heaveneyes.check.movement.TimerCheck;
import dev.soldetix.heaveneyes.check.movement.VelocityCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

public class CheckManager {
    private final HeavenEyesPlugin plugin;
    /**
     * Keyed by type, so there is at most one check per CheckType; registering a second check of
     * the same type replaces the first.
     */
    private final Map<CheckType, AbstractCheck> checks = new ConcurrentHashMap<>();

    public CheckManager(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerAll() {
        register(new SpeedCheck(plugin));
        register(new FlyCheck(plugin));
        register(new NoFallCheck(plugin));
        register(new TimerCheck(plugin));
        register(new StepCheck(plugin));
        register(new VelocityCheck(plugin));

        register(new ReachCheck(plugin));
        register(new KillAuraCheck(plugin));
        register(new FastClickCheck(plugin));
        register(new AimSnapCheck(plugin));
        register(new CriticalsCheck(plugin));

        register(new MiningAnalyticsCheck(plugin));

        register(new ContainerEspCheck(plugin));
        register(new FreecamCheck(plugin));

        // Register all as listeners
        for (AbstractCheck check : checks.values()) {
            // Listeners are registered only here, so a check added later through register alone is
            // stored but receives no events.
            Bukkit.getPluginManager().registerEvents(check, plugin);
        }
    }

    public void register(AbstractCheck check) {
        checks.put(check.getType(), check);
    }

    public AbstractCheck getCheck(CheckType type) {
        return checks.get(type);
    }

    public AbstractCheck getCheck(String name) {
        CheckType type = CheckType.fromString(name);
        // A name that CheckType cannot resolve gives null without a map lookup.
        return type != null ? checks.get(type) : null;
    }

    public Collection<AbstractCheck> getAllChecks() {
        // Read-only view backed by the live map, so later registrations show through it.
        return Collections.unmodifiableCollection(checks.values());
    }

    public int getEnabledCount() {
        int count = 0;
        for (AbstractCheck check : checks.values()) {
            if (check.isEnabled()) count++;
        }
        return count;
    }

    // Configure checks dynamically from config values
    public void loadConfigurations(FileConfiguration config) {
        // Each category reads an action name, a confidence floor and a master switch. The action
        // string goes to CheckAction.fromString with the same action as its default.
        String movActionStr = config.getString("checks.movement.automatic-action", "WARN_THEN_TEMPBAN");
        CheckAction movAction = CheckAction.fromString(movActionStr, CheckAction.WARN_THEN_TEMPBAN);
        double movMinConf = config.getDouble("checks.movement.minimum-confidence", 0.90);
        boolean movEnabled = config.getBoolean("checks.movement.enabled", true);

        String combatActionStr = config.getString("checks.combat.automatic-action", "WARN_THEN_TEMPBAN");
        CheckAction combatAction = CheckAction.fromString(combatActionStr, CheckAction.WARN_THEN_TEMPBAN);
        double combatMinConf = config.getDouble("checks.combat.minimum-confidence", 0.95);
        boolean combatEnabled = config.getBoolean("checks.combat.enabled", true);

        String miningActionStr = config.getString("checks.mining.automatic-action", "REVIEW");
        CheckAction miningAction = CheckAction.fromString(miningActionStr, CheckAction.REVIEW);
        double miningMinConf = config.getDouble("checks.mining.minimum-confidence", 0.95);
        boolean miningEnabled = config.getBoolean("checks.mining.enabled", true);

        String espActionStr = config.getString("checks.esp.automatic-action", "REVIEW");
        CheckAction espAction = CheckAction.fromString(espActionStr, CheckAction.REVIEW);
        boolean espEnabled = config.getBoolean("checks.esp.enabled", true);

        String freecamActionStr = config.getString("checks.freecam.automatic-action", "REVIEW");
        CheckAction freecamAction = CheckAction.fromString(freecamActionStr, CheckAction.REVIEW);
        boolean freecamEnabled = config.getBoolean("checks.freecam.enabled", true);

        for (AbstractCheck check : checks.values()) {
            // Per-check switches exist only for movement and combat, under a key such as
            // checks.combat.<lowercased identifier>.enabled. They can only turn a check off while
            // its category is on. A category not listed here is left unchanged.
            switch (check.getCategory()) {
                case MOVEMENT:
                    check.setEnabled(movEnabled && config.getBoolean("checks.movement." + check.getName().toLowerCase() + ".enabled", true));
                    check.setAction(movAction);
                    check.setMinimumConfidence(movMinConf);
                    break;
                case COMBAT:
                    check.setEnabled(combatEnabled && config.getBoolean("checks.combat." + check.getName().toLowerCase() + ".enabled", true));
                    check.setAction(combatAction);
                    check.setMinimumConfidence(combatMinConf);
                    break;
                case MINING:
                    check.setEnabled(miningEnabled);
                    check.setAction(miningAction);
                    check.setMinimumConfidence(miningMinConf);
                    break;
                // ESP and freecam checks get no minimum confidence here, so they keep the value
                // from their constructor or an earlier setter call.
                case ESP:
                    check.setEnabled(espEnabled);
                    check.setAction(espAction);
                    break;
                case FREECAM:
                    check.setEnabled(freecamEnabled);
                    check.setAction(freecamAction);
                    break;
            }
        }
    }

    public void decayAllViolations(int decayAmount) {
        for (AbstractCheck check : checks.values()) {
            // The same amount is subtracted for every player in every check; levels that reach
            // zero are removed.
            check.decayAll(decayAmount);
        }
    }

    public void cleanupPlayer(UUID uuid) {
        for (AbstractCheck check : checks.values()) {
            // Clears the player's state in each check, including the extra maps that subclasses
            // remove in their cleanup overrides.
            check.cleanup(uuid);
        }
    }
}

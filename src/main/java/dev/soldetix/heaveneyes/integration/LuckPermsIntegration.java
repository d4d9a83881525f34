package dev.soldetix.heaveneyes.integration;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.util.PermissionValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Bukkit;

/**
 * Asynchronous LuckPerms permission node integration.
 *
 * Provides asynchronous methods to add, remove, list, and check permissions via the LuckPerms API.
 * Degrades gracefully if LuckPerms is not installed, returning empty lists or false for queries.
 */
public class LuckPermsIntegration {

    private final HeavenEyesPlugin plugin;
    /**
     * Null until the first isAvailable call, then fixed for the life of this object. LuckPerms
     * being enabled or disabled after that first check is not picked up.
     */
    private Boolean available = null;

    public LuckPermsIntegration(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks if LuckPerms plugin is installed and enabled.
     *
     * @return true if LuckPerms is available
     */
    public boolean isAvailable() {
        if (available == null) {
            available = Bukkit.getPluginManager().isPluginEnabled("LuckPerms");
        }
        return available;
    }

    /**
     * Adds a permission node to the specified player asynchronously.
     *
     * @param uuid       target player UUID
     * @param permission permission node to grant
     * @return CompletableFuture resolving to true if node addition was successful
     */
    public CompletableFuture<Boolean> addPermission(UUID uuid, String permission) {
        // Without LuckPerms, every method here completes at once with false or an empty list,
        // never exceptionally.
        if (!isAvailable()) {
            return CompletableFuture.completedFuture(false);
        }

        // Only an invalid node produces a failed future. Any error inside the async task is logged
        // and turned into false instead.
        if (!PermissionValidator.isValidNode(permission)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid permission node format"));
        }

        // supplyAsync without an executor runs on the common ForkJoinPool. Each join below blocks
        // that pool worker while LuckPerms loads or saves, not the calling thread.
        return CompletableFuture.supplyAsync(() -> new LuckPermsCalls().add(uuid, permission));
    }

    /**
     * Removes a permission node from the specified player asynchronously.
     *
     * @param uuid       target player UUID
     * @param permission permission node to remove
     * @return CompletableFuture resolving to true if node removal was successful
     */
    public CompletableFuture<Boolean> removePermission(UUID uuid, String permission) {
        if (!isAvailable()) {
            return CompletableFuture.completedFuture(false);
        }

        return CompletableFuture.supplyAsync(() -> new LuckPermsCalls().remove(uuid, permission));
    }

    /**
     * Lists all permission nodes granted to the specified player asynchronously.
     *
     * @param uuid target player UUID
     * @return CompletableFuture resolving to list of permission nodes
     */
    public CompletableFuture<List<String>> listPermissions(UUID uuid) {
        if (!isAvailable()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        return CompletableFuture.supplyAsync(() -> new LuckPermsCalls().list(uuid));
    }

    /**
     * Checks if the specified player has a specific permission node asynchronously.
     *
     * @param uuid       target player UUID
     * @param permission permission node to check
     * @return CompletableFuture resolving to true if the permission node is granted
     */
    public CompletableFuture<Boolean> hasPermission(UUID uuid, String permission) {
        if (!isAvailable()) {
            return CompletableFuture.completedFuture(false);
        }

        return CompletableFuture.supplyAsync(() -> new LuckPermsCalls().has(uuid, permission));
    }

    /**
     * The LuckPerms API calls, in a class of their own: it is loaded only once LuckPerms is known to be
     * there, so that this integration still loads, and answers isAvailable, on a server without it.
     */
    private class LuckPermsCalls {
        boolean add(UUID uuid, String permission) {
            try {
                LuckPerms api = LuckPermsProvider.get();
                User user = api.getUserManager().loadUser(uuid).join();
                // A null user is reported as false rather than as an error.
                if (user == null) {
                    return false;
                }

                Node node = PermissionNode.builder(permission)
                        .value(true)
                        .build();

                // Storage is written only when the node actually changed. An unsuccessful mutate,
                // such as a node already held, saves nothing and yields false.
                DataMutateResult result = user.data().add(node);
                if (result.wasSuccessful()) {
                    api.getUserManager().saveUser(user).join();
                    return true;
                }
                return false;
            } catch (Exception e) {
                plugin.getLogger().warning("Error adding permission in LuckPerms: " + e.getMessage());
                return false;
            }
        }

        boolean remove(UUID uuid, String permission) {
            try {
                LuckPerms api = LuckPermsProvider.get();
                User user = api.getUserManager().loadUser(uuid).join();
                if (user == null) {
                    return false;
                }

                Node node = PermissionNode.builder(permission).build();

                // Same rule as adding: save only on a successful change, so removing a node the
                // user lacks yields false.
                DataMutateResult result = user.data().remove(node);
                if (result.wasSuccessful()) {
                    api.getUserManager().saveUser(user).join();
                    return true;
                }
                return false;
            } catch (Exception e) {
                plugin.getLogger().warning("Error removing permission in LuckPerms: " + e.getMessage());
                return false;
            }
        }

        List<String> list(UUID uuid) {
            try {
                LuckPerms api = LuckPermsProvider.get();
                User user = api.getUserManager().loadUser(uuid).join();
                if (user == null) {
                    return Collections.emptyList();
                }

                List<String> list = new ArrayList<>();
                // getNodes holds only the user's own nodes, so group-inherited permissions are not
                // listed. Negated (false) nodes are left out.
                for (Node node : user.getNodes()) {
                    if (node instanceof PermissionNode permNode && permNode.getValue()) {
                        list.add(permNode.getPermission());
                    }
                }
                return list;
            } catch (Exception e) {
                plugin.getLogger().warning("Error listing permissions in LuckPerms: " + e.getMessage());
                return Collections.emptyList();
            }
        }

        boolean has(UUID uuid, String permission) {
            try {
                LuckPerms api = LuckPermsProvider.get();
                User user = api.getUserManager().loadUser(uuid).join();
                if (user == null) {
                    return false;
                }

                // Scans the user's own nodes directly. Case is ignored, and inheritance and
                // contexts are not considered. A negated match is skipped rather than ending the
                // scan, so a later true node with the same permission still returns true.
                for (Node node : user.getNodes()) {
                    if (node instanceof PermissionNode permNode) {
                        if (permNode.getPermission().equalsIgnoreCase(permission) && permNode.getValue()) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                plugin.getLogger().warning("Error checking permission in LuckPerms: " + e.getMessage());
                return false;
            }
        }
    }
}

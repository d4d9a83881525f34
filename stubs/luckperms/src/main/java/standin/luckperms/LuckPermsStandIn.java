// Stand-in for the LuckPerms plug-in: on enable it registers with LuckPermsProvider an implementation of only
// the net.luckperms.api members that Heaven Eyes calls, keeping each user's permission nodes in memory for the run.
package standin.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds every API object as a proxy that answers only the methods listed for it, so any other
 * LuckPerms call throws, unlike the real plug-in, which implements them all.
 */
public class LuckPermsStandIn extends JavaPlugin {
    /** Each user's nodes, keyed by the lower-cased permission. */
    private final Map<UUID, Map<String, Node>> users = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // saveUser stores nothing here, unlike LuckPerms, which writes the user to its storage,
        // and loadUser gives a new empty user the first time instead of reading one back.
        UserManager userManager = proxy(UserManager.class, Map.of(
                "loadUser", args -> CompletableFuture.completedFuture(user((UUID) args[0])),
                "saveUser", args -> CompletableFuture.completedFuture(null)));
        NodeBuilderRegistry registry = proxy(NodeBuilderRegistry.class, Map.of("forPermission", args -> builder()));
        LuckPerms api = proxy(LuckPerms.class, Map.of(
                "getUserManager", args -> userManager,
                "getNodeBuilderRegistry", args -> registry));
        providerCall("register", api);
    }

    @Override
    public void onDisable() {
        providerCall("unregister");
    }

    private User user(UUID uuid) {
        Map<String, Node> nodes = users.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        NodeMap data = proxy(NodeMap.class, Map.of(
                "add", args -> nodes.putIfAbsent(key(args[0]), (Node) args[0]) == null ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS,
                "remove", args -> nodes.remove(key(args[0])) != null ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS));
        return proxy(User.class, Map.of(
                "getUniqueId", args -> uuid,
                "data", args -> data,
                "getNodes", args -> List.copyOf(nodes.values())));
    }

    private static String key(Object node) {
        return ((PermissionNode) node).getPermission().toLowerCase(Locale.ROOT);
    }

    /** A PermissionNode.Builder: permission(..), value(..) and build(). */
    private static PermissionNode.Builder builder() {
        Object[] state = {"", true};
        Object[] self = new Object[1];
        self[0] = proxy(PermissionNode.Builder.class, Map.of(
                "permission", args -> { state[0] = args[0]; return self[0]; },
                "value", args -> { state[1] = args[0]; return self[0]; },
                "build", args -> proxy(PermissionNode.class, Map.of(
                        "getPermission", a -> state[0],
                        "getKey", a -> state[0],
                        "getValue", a -> state[1],
                        "toString", a -> state[0] + "=" + state[1]))));
        return (PermissionNode.Builder) self[0];
    }

    /** An implementation of the interface with just the given methods; any other call is refused. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        return (T) Proxy.newProxyInstance(LuckPermsStandIn.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Function<Object[], Object> body = methods.get(method.getName());
            if (body != null) return body.apply(args == null ? new Object[0] : args);
            return switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == args[0];
                case "toString" -> type.getSimpleName();
                default -> throw new UnsupportedOperationException("The LuckPerms stand-in has no " + type.getSimpleName() + "." + method.getName());
            };
        });
    }

    private static void providerCall(String name, Object... args) {
        try {
            Method method = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot " + name + " with LuckPermsProvider", e);
        }
    }
}

// Stand-in server (not Minecraft): hosts plug-ins through the Bukkit API stand-in. It finds each plug-in
// by its plugin.yml, enables them (soft dependencies first), ticks a main thread 20 times a second, and
// turns console lines (see ../shared/PLAN.md) into commands, players, blocks and events.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable work;
        long due;
        final long period;

        Task(Plugin plugin, Runnable work, long due, long period) {
            this.plugin = plugin;
            this.work = work;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    /** Loads a plug-in's classes, and those it borrows from other plug-ins (such as an API they bundle). */
    private final class PluginLoader extends URLClassLoader {
        PluginLoader(URL url) {
            super(new URL[] {url}, StandInServer.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwn(name);
            } catch (ClassNotFoundException e) {
                for (PluginLoader other : loaders) {
                    if (other == this) continue;
                    try {
                        return other.findOwn(name);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                throw e;
            }
        }

        Class<?> findOwn(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    private final File workDir;
    private final List<File> pluginFiles;
    private final PrintStream out;
    private final StandInWorld world = new StandInWorld();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    /** The players who ever joined, by lower-case name, kept in workDir/known-players.txt as a server's user cache. */
    private final Map<String, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final File knownFile;
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async");
        t.setDaemon(true);
        return t;
    });
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private volatile long tick;
    private volatile boolean running;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }

        // The console holds every node here, even one whose plugin.yml default is false or not op;
        // Bukkit's console, being an operator, lacks such nodes unless they are granted.
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** Plug-in data goes under workDir/plugins/<Name>; each plug-in file is a jar or a folder holding plugin.yml. */
    public StandInServer(File workDir, List<File> pluginFiles, PrintStream out) {
        this.workDir = workDir;
        this.pluginFiles = pluginFiles;
        this.out = out;
        this.knownFile = new File(workDir, "known-players.txt");
        mainThread.setDaemon(true);
    }

    public void start() {
        Bukkit.setServer(this);
        try {
            // One "<uuid> <name>" a line.
            for (String entry : knownFile.isFile() ? Files.readAllLines(knownFile.toPath()) : List.<String>of()) {
                String[] parts = entry.split(" ", 2);
                UUID uuid = UUID.fromString(parts[0]);
                known.put(parts[1].toLowerCase(Locale.ROOT), () -> uuid);
            }
        } catch (IOException e) {
            print("[server] Could not read " + knownFile + ": " + e);
        }
        running = true;
        mainThread.start();
        callOnMain(this::loadPlugins);
    }

    /** Disables the plug-ins (last enabled first) and waits for their background work to end. */
    public void stop() {
        if (!running) return;
        callOnMain(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
        });
        running = false;
        try {
            mainThread.join(5000);
            async.shutdown();
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        print("[server] Stopped");
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean run(String line) {
        String[] t = line.strip().split("\\s+");
        if (t[0].isEmpty() || t[0].startsWith("#")) return running;
        try {
            switch (t[0]) {
                case "wait" -> Thread.sleep(Long.parseLong(t[1]));
                case "stop" -> stop();
                case "join" -> join(t[1], t.length > 2 && t[2].equalsIgnoreCase("op"));
                default -> callOnMain(() -> execute(line, t));
            }
            awaitNextTick();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            print("[server] Bad console line '" + line.strip() + "': " + e);
        }
        return running;
    }

    private void execute(String line, String[] t) {
        switch (t[0]) {
            case "he", "/he" -> dispatch(console, t, 0);
            case "as" -> dispatch(player(t[1]), t, 2);
            case "tab" -> {
                boolean as = t[1].equals("as");
                CommandSender sender = as ? player(t[2]) : console;
                int from = as ? 3 : 1;
                List<String> args = new ArrayList<>(Arrays.asList(t).subList(from + 1, t.length));
                if (line.endsWith(" ")) args.add("");
                PluginCommand command = command(t[from]);
                // A command without a completer gives no options here, whereas Bukkit then offers
                // the names of online players that start with the last argument.
                List<String> options = command == null || command.getTabCompleter() == null ? List.of()
                        : command.getTabCompleter().onTabComplete(sender, command, t[from].replace("/", ""), args.toArray(new String[0]));
                print("[tab] " + String.join(" ", options));
            }
            case "quit" -> quit(player(t[1]));
            case "move" -> {
                StandInPlayer p = player(t[1]);
                Location from = p.getLocation();
                float yaw = from.getYaw(), pitch = from.getPitch();
                int next = 5;
                if (t.length > 6 && t[5].matches("-?[0-9.]+")) {
                    yaw = Float.parseFloat(t[5]);
                    pitch = Float.parseFloat(t[6]);
                    next = 7;
                }
                if (t.length > next) p.onGround = t[next].equals("ground");
                Location to = new Location(world, Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4]), yaw, pitch);
                // The event gets a copy of the destination and the player then takes the parsed
                // one, so a handler's change to the event's destination is not applied here; in
                // Bukkit the player ends at the event's destination.
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, to.clone());
                callEvent(event);
                if (!event.isCancelled()) p.location = to;
            }
            case "state" -> {
                StandInPlayer p = player(t[1]);
                for (String pair : Arrays.copyOfRange(t, 2, t.length)) {
                    String[] kv = pair.split("=", 2);
                    switch (kv[0]) {
                        case "gamemode" -> p.gameMode = GameMode.valueOf(kv[1].toUpperCase(Locale.ROOT));
                        case "ping" -> p.ping = Integer.parseInt(kv[1]);
                        case "fall" -> p.fallDistance = Float.parseFloat(kv[1]);
                        case "ground" -> p.onGround = Boolean.parseBoolean(kv[1]);
                        case "fly" -> p.allowFlight = Boolean.parseBoolean(kv[1]);
                        default -> throw new IllegalArgumentException("unknown state " + kv[0]);
                    }
                }
            }
            case "attack" -> {
                StandInPlayer attacker = player(t[1]), target = player(t[2]);
                EntityDamageByEntityEvent damage = new EntityDamageByEntityEvent(attacker, target, t.length > 3 && t[3].equals("sweep")
                        ? EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK : EntityDamageEvent.DamageCause.ENTITY_ATTACK);
                callEvent(damage);
                if (damage.isCancelled()) return;
                // Knockback 0.4 blocks a tick away from the attacker; straight ahead of it when both stand on one spot.
                double dx = target.location.getX() - attacker.location.getX(), dz = target.location.getZ() - attacker.location.getZ();
                double length = Math.hypot(dx, dz);
                if (length < 1e-6) {
                    double yaw = Math.toRadians(attacker.location.getYaw());
                    dx = -Math.sin(yaw);
                    dz = Math.cos(yaw);
                    length = 1;
                }
                callEvent(new PlayerVelocityEvent(target, new Vector(dx / length * 0.4, 0, dz / length * 0.4)));
            }
            case "swing" -> {
                StandInPlayer p = player(t[1]);
                int n = t.length > 2 ? Integer.parseInt(t[2]) : 1;
                for (int i = 0; i < n; i++) callEvent(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
            }
            case "setblock" -> world.setType(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                    Material.valueOf(t[4].toUpperCase(Locale.ROOT)));
            case "break" -> {
                Block block = world.getBlockAt(Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]));
                BlockBreakEvent event = new BlockBreakEvent(block, player(t[1]));
                callEvent(event);
                if (!event.isCancelled()) world.setType(Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]), Material.AIR);
            }
            case "interact" -> {
                Action action = t[2].equals("right") ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK;
                Block block = world.getBlockAt(Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5]));
                callEvent(new PlayerInteractEvent(player(t[1]), action, block));
            }
            default -> print("[server] Unknown console line: " + line.strip());
        }
    }

    private void dispatch(CommandSender sender, String[] t, int at) {
        PluginCommand command = command(t[at]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        // The executor's result is dropped and the command's permission is not tested here; Bukkit
        // sends the usage text when onCommand returns false and refuses a sender lacking the
        // command's permission.
        command.getExecutor().onCommand(sender, command, t[at].replace("/", ""), Arrays.copyOfRange(t, at + 1, t.length));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label.replace("/", "").toLowerCase(Locale.ROOT)) : null;
            if (command != null) return command;
        }
        return null;
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = online.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException("no player " + name + " is online");
        return p;
    }

    private void join(String name, boolean op) throws InterruptedException {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException(name + " is already online");
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(StandInPlayer.offlineUuid(name));
        try {
            async.submit(() -> callEvent(login)).get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[login refused " + name + "] " + plain(login.kickMessage()));
            return;
        }
        callOnMain(() -> {
            StandInPlayer p = new StandInPlayer(this, name, op, new Location(world, 0.5, 64, 0.5));
            online.put(name.toLowerCase(Locale.ROOT), p);
            if (known.put(name.toLowerCase(Locale.ROOT), p) == null) {
                try {
                    Files.writeString(knownFile.toPath(), p.getUniqueId() + " " + name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    print("[server] Could not write " + knownFile + ": " + e);
                }
            }
            print("[server] " + name + " joined the game");
            callEvent(new PlayerJoinEvent(p));
        });
    }

    void quit(StandInPlayer p) {
        if (online.remove(p.getName().toLowerCase(Locale.ROOT)) == null) return;
        p.online = false;
        print("[server] " + p.getName() + " left the game");
        callEvent(new PlayerQuitEvent(p));
    }

    /** The default that the enabled plug-ins' plugin.yml give the node; an undeclared node is for ops. */
    String permissionDefault(String node) {
        for (JavaPlugin plugin : plugins) {
            String def = plugin.getDescription().getPermissionDefaults().get(node);
            if (def != null) return def.toLowerCase(Locale.ROOT);
        }
        return "op";
    }

    private void loadPlugins() {
        Map<String, Object[]> found = new LinkedHashMap<>();
        for (File file : pluginFiles) {
            try {
                URL base = file.isDirectory() ? file.toURI().toURL() : new URL("jar:" + file.toURI() + "!/");
                try (InputStream in = new URL(base, "plugin.yml").openStream()) {
                    PluginDescriptionFile description = new PluginDescriptionFile(in);
                    found.put(description.getName(), new Object[] {file, base, description});
                }
            } catch (Exception e) {
                print("[server] Could not load " + file + ": " + e);
            }
        }
        // Only soft dependencies shape the order here; Bukkit also puts hard dependencies and
        // loadbefore entries first, and skips a plug-in whose hard dependency is absent.
        List<String> order = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        found.keySet().forEach(name -> visit(name, found, order, seen));
        for (String name : order) {
            Object[] entry = found.get(name);
            PluginDescriptionFile description = (PluginDescriptionFile) entry[2];
            try {
                PluginLoader loader = new PluginLoader(((File) entry[0]).toURI().toURL());
                loaders.add(loader);
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
                plugin.init(description, new File(workDir, "plugins/" + name), (URL) entry[1], out);
                plugins.add(plugin);
                print("[server] Enabling " + name + " v" + description.getVersion());
                plugin.setEnabled(true);
            } catch (Throwable e) {
                print("[server] Error occurred while enabling " + name + ": " + e);
                e.printStackTrace(out);
            }
        }
        print("[server] Done: " + plugins.stream().filter(JavaPlugin::isEnabled).count() + " plug-ins enabled");
    }

    /** Puts the soft dependencies that are present before the plug-in. */
    private void visit(String name, Map<String, Object[]> found, List<String> order, Set<String> seen) {
        if (!found.containsKey(name) || !seen.add(name)) return;
        for (String dependency : ((PluginDescriptionFile) found.get(name)[2]).getSoftDepend()) visit(dependency, found, order, seen);
        order.add(name);
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        print("[server] Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            print("[server] Error occurred while disabling " + plugin.getName() + ": " + e);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        tasks.removeIf(task -> task.plugin == plugin);
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            tick++;
            for (Task task : tasks) {
                if (task.due > tick) continue;
                if (task.period > 0) task.due += task.period;
                guarded(task.work);
                if (task.period == 0) tasks.remove(task);
            }
            next = Math.max(next + 50_000_000L, System.nanoTime() - 50_000_000L);
            try {
                Runnable work;
                while ((work = mainQueue.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null) {
                    guarded(work);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void guarded(Runnable work) {
        try {
            work.run();
        } catch (Throwable e) {
            print("[server] Task failed: " + e);
            e.printStackTrace(out);
        }
    }

    /** Runs the work on the main thread and waits for it. */
    private void callOnMain(Runnable work) {
        if (Thread.currentThread() == mainThread) {
            work.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(work, null);
        mainQueue.add(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    /** Waits until the work that the last line scheduled for the next tick (a kick, say) has run. */
    private void awaitNextTick() {
        if (!running || tasks.stream().noneMatch(task -> task.period == 0)) return;
        FutureTask<Void> marker = new FutureTask<>(() -> { }, null);
        tasks.add(new Task(null, marker, tick + 1, 0));
        try {
            marker.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    void onMainThread(Runnable work) {
        if (Thread.currentThread() == mainThread) work.run();
        else mainQueue.add(work);
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // Server

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name matches here; Bukkit's getPlayer also takes the
        // online player whose name starts with the given text.
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot here, while Bukkit returns a view of the online players.
        return List.copyOf(online.values());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        // A name that never joined gives null here; Bukkit returns an offline player for any name.
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here; Bukkit also registers the listener class's own
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return plugins.stream().anyMatch(p -> p.getName().equals(name) && p.isEnabled());
    }

    /** Runs the handlers from LOWEST to MONITOR, skipping those that ignore a cancelled event once it is cancelled. */
    @Override
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : handlers) {
                if (handler.priority() != priority || !handler.type().isInstance(event)) continue;
                if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    print("[server] Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + cause);
                    cause.printStackTrace(out);
                }
            }
        }
    }

    // BukkitScheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable work) {
        Task task = new Task(plugin, work, tick + 1, 0);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable work) {
        // The work goes straight to the thread pool and the task is never tracked, so cancelling
        // it has no effect here; in Bukkit, cancelling stops an asynchronous task that has not yet
        // started.
        Task task = new Task(plugin, work, 0, 0);
        async.execute(() -> guarded(work));
        return task;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable work, long delay, long period) {
        Task task = new Task(plugin, work, tick + Math.max(1, delay), Math.max(1, period));
        tasks.add(task);
        return task;
    }
}

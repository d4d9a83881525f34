package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.luckperms.LuckPermsStandIn;
import standin.server.StandInServer;

/**
 * Test helper: the stand-in server with the plug-in (target/classes), and the LuckPerms stand-in when
 * asked, started in a folder of its own and driven by console lines, with everything it prints kept.
 */
class StandInRun implements AutoCloseable {
    private final File dir;
    private final boolean luckPerms;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private StandInServer server;

    StandInRun(File dir) {
        this(dir, true);
    }

    StandInRun(File dir, boolean luckPerms) {
        this.dir = dir;
        this.luckPerms = luckPerms;
        start();
    }

    private void start() {
        List<File> plugins = new ArrayList<>(List.of(new File("target/classes")));
        if (luckPerms) {
            try {
                plugins.add(new File(LuckPermsStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        PrintStream out = new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                for (String line : toString(StandardCharsets.UTF_8).split("\n")) {
                    if (!line.isEmpty()) lines.add(line);
                }
                reset();
            }
        }, true, StandardCharsets.UTF_8);
        server = new StandInServer(dir, plugins, out);
        server.start();
    }

    /** Runs the console lines and gives what was printed meanwhile. */
    List<String> run(String... consoleLines) {
        int from = lines.size();
        for (String line : consoleLines) server.run(line);
        synchronized (lines) {
            return new ArrayList<>(lines.subList(from, lines.size()));
        }
    }

    /** Runs the console lines and gives what was printed meanwhile, one line a row. */
    String text(String... consoleLines) {
        return String.join("\n", run(consoleLines));
    }

    /** Waits up to five seconds for a printed line that holds the fragment. */
    String await(String fragment) {
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (lines) {
                found[0] = lines.stream().filter(l -> l.contains(fragment)).findFirst().orElse(null);
            }
            return found[0] != null;
        }, () -> "a line with '" + fragment + "' in:\n" + String.join("\n", output()));
        return found[0];
    }

    static void waitFor(BooleanSupplier condition, String what) {
        waitFor(condition, () -> what);
    }

    static void waitFor(BooleanSupplier condition, Supplier<String> what) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what.get());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** A file under the plug-in's data folder. */
    File data(String path) {
        return new File(dir, "plugins/HeavenEyes/" + path);
    }

    /** Changes one setting of a data file, such as ("config.yml", "discord.enabled", true). */
    void set(String file, String path, Object value) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data(file));
        config.set(path, value);
        config.save(data(file));
    }

    void restart() {
        server.stop();
        start();
    }

    @Override
    public void close() {
        server.stop();
    }
}

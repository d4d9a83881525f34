// Stand-in server (not Minecraft): java -jar bukkit-standin-1.0-server.jar <plug-in jar>... ; plug-in data
// goes under plugins/ of the working folder, and console lines are read from standard input.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), Arrays.stream(args).map(File::new).toList(), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean echo = System.console() == null;
        String line;
        while ((line = in.readLine()) != null) {
            if (echo && !line.isBlank()) server.print("> " + line);
            if (!server.run(line)) break;
        }
        server.stop();
        System.exit(0);
    }
}

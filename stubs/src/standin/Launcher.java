/*
 * Stand-in game server (not the real one): starts Server in a folder (default: the working
 * directory, which should be the folder since the plug-in resolves mods/ against it) and feeds it
 * the lines typed on standard input until "quit" or the end of input.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Server server = Server.start(Path.of(args.length > 0 ? args[0] : "."), System.out::println);
        System.out.println("[server] Ready. Type help for the verbs.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.input(line)) break;
        }
        server.stop();
        System.exit(0);
    }
}

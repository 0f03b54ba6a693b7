package com.dranenix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import standin.Server;

/**
 * Starts the plug-in through the stand-in server's launcher code in the tests' working directory
 * (target/test-server, see the pom), which the plug-in uses as its server folder.
 */
final class ServerHarness implements AutoCloseable {
    static final Path FOLDER = Path.of("").toAbsolutePath();

    final Server server;

    private ServerHarness(Server server) {
        this.server = server;
    }

    /** Empties the server folder and the log. */
    static void clean() throws IOException {
        Files.deleteIfExists(FOLDER.resolveSibling("test-server.log"));
        try (Stream<Path> files = Files.walk(FOLDER)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                if (!p.equals(FOLDER)) Files.delete(p);
            }
        }
    }

    /** Writes mods/<dir> with a manifest, the ore XML and one block asset per custom block key. */
    static void writeMod(String dir, String xml, String... blockKeys) throws IOException {
        Path mod = FOLDER.resolve("mods").resolve(dir);
        Files.createDirectories(mod.resolve("Ore_Gen"));
        Files.createDirectories(mod.resolve("Server/Item/Items"));
        Files.writeString(mod.resolve("manifest.json"),
                "{ \"Group\": \"TestCo\", \"Name\": \"" + dir + "\", \"Version\": \"1.0.0\" }");
        Files.writeString(mod.resolve("Ore_Gen/CustomOreTypes.xml"), xml);
        for (String key : blockKeys) {
            Files.writeString(mod.resolve("Server/Item/Items/" + key + ".json"), "{ \"BlockType\": {} }");
        }
    }

    /** One ore spawned in every chunk: blocks of oreBlock in Rock_Stone between yMin and yMax. */
    static String oreXml(String id, String oreBlock, int yMin, int yMax, String filters) {
        return "  <Ore id=\"" + id + "\">\n"
                + "    <Spawn name=\"" + id.toLowerCase() + "_spawn\" chancePerChunk=\"1.0\" yMin=\"" + yMin + "\" yMax=\"" + yMax
                + "\" veinsMin=\"4\" veinsMax=\"6\" veinSizeMin=\"5\" veinSizeMax=\"8\">\n" + filters
                + "      <Variant hostBlock=\"Rock_Stone\" oreBlock=\"" + oreBlock + "\"/>\n"
                + "    </Spawn>\n"
                + "  </Ore>\n";
    }

    static String config(String... ores) {
        return "<OreGenConfig version=\"1\">\n" + String.join("", ores) + "</OreGenConfig>\n";
    }

    static ServerHarness start() throws Exception {
        // Everything the server prints also goes to target/test-server.log, to read after a failure.
        Path log = FOLDER.resolveSibling("test-server.log");
        return new ServerHarness(Server.start(FOLDER, line -> {
            try {
                Files.writeString(log, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
            }
        }));
    }

    /** A fresh server folder with one mod whose ore Shinium spawns in every chunk; returns once some is placed. */
    static ServerHarness startWithShinium() throws Exception {
        clean();
        writeMod("ores", config(oreXml("Shinium", "Ore_Shinium_Stone", 10, 40, "")), "Ore_Shinium_Stone");
        ServerHarness h = start();
        if (!h.inAllChunks("Ore_Shinium_Stone")) throw new AssertionError("No ore was placed");
        return h;
    }

    /** Waits until every chunk around the player holds the key, that is until the first ore pass is done. */
    boolean inAllChunks(String blockKey) throws InterruptedException {
        int chunks = (2 * Server.VIEW_RADIUS + 1) * (2 * Server.VIEW_RADIUS + 1);
        return waitFor(() -> server.countByChunk(blockKey).size() == chunks, 30000);
    }

    /** Waits until the text is printed, then until the world thread has applied the teleport queued before it. */
    boolean teleported(String text) throws InterruptedException {
        if (!waitFor(() -> printed(text), 20000)) return false;
        server.world().runAndWait(() -> { });
        return true;
    }

    /** Types a line as the player and returns what was printed meanwhile. */
    List<String> type(String line) {
        int from = server.lines().size();
        server.input(line);
        List<String> all = server.lines();
        return all.subList(from, all.size());
    }

    /** How many blocks of the key the loaded chunks hold. */
    int count(String blockKey) {
        return server.count(blockKey)[0];
    }

    /** Writes a file under the server folder. */
    static void write(String path, String text) throws IOException {
        Path file = FOLDER.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    boolean printed(String text) {
        return server.lines().stream().anyMatch(l -> l.contains(text));
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @Override
    public void close() {
        server.stop();
    }
}

/*
 * Starts the plug-in in an emptied server folder through ServerHarness, then checks the setup
 * message, the retrogen file written with its PROMPT policy, and what two cog commands typed as
 * the player print.
 */
package com.dranenix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startsAndRunsCogCommands() throws Exception {
        ServerHarness.clean();
        try (ServerHarness h = ServerHarness.start()) {
            assertTrue(h.printed("OreGenLibrary setup complete."));
            assertTrue(java.nio.file.Files.readString(ServerHarness.FOLDER.resolve(
                    "mods/oregenlibrary-data/oregenlibrary-retrogen.json")).contains("\"retroPolicy\": \"PROMPT\""));
            List<String> out = h.type("/cog currentbiome");
            assertTrue(out.stream().anyMatch(l -> l.contains("[OreGenLibrary] Currentbiome @: 0,")
                    && l.contains("Biome: Temperate_")), String.join("\n", out));
            // The upper-case /COG is still handled, and the reply names the unknown sub-command.
            out = h.type("/COG nosuch");
            assertTrue(out.stream().anyMatch(l -> l.contains("Unknown sub-command 'nosuch'")), String.join("\n", out));
        }
    }
}

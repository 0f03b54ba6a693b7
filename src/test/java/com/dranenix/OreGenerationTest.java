/*
 * Each test writes mod configs and sometimes data files, then starts a fresh server and checks log
 * lines, chat lines and block counts. The first test checks loading, the join-time validation
 * report and the height band of placed veins; the second feeds an ore without id to the validator;
 * the third zeroes one pack's vein multiplier. The last runs twice with different world policies,
 * showing a blacklisted world and then an ignored instance world where only an opted-in ore
 * appears.
 */
package com.dranenix;

import static com.dranenix.ServerHarness.config;
import static com.dranenix.ServerHarness.oreXml;
import static com.dranenix.ServerHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 1, 3, 4, 5 and 6: ore rules loaded from mods, validated on join and applied to new chunks. */
class OreGenerationTest {
    @Test
    void modOresAreLoadedValidatedAndPlacedInNewChunks() throws Exception {
        ServerHarness.clean();
        // Two ores in one mod file give the 2 ore definitions and 1 config file expected in the
        // log.
        ServerHarness.writeMod("ores", config(
                oreXml("Shinium", "Ore_Shinium_Stone", 10, 40, ""),
                oreXml("DeepMithril", "Ore_Mithril_Basalt", 20, 30, "")), "Ore_Shinium_Stone");
        try (ServerHarness h = ServerHarness.start()) {
            assertTrue(h.printed("Loaded 2 ore definitions from 1 mod config files"));
            assertTrue(h.printed("[chat] [OreGenLibrary] Validation: ores=2, templates=0, veinReplaces=0"));
            assertTrue(h.printed("[chat] [OreGenLibrary] OK: No validation issues detected."));
            // Waits up to 20 s until both ores have been placed somewhere.
            assertTrue(waitFor(() -> h.count("Ore_Shinium_Stone") > 0 && h.count("Ore_Mithril_Basalt") > 0, 20000));
            // A vein starts inside yMin..yMax and reaches at most two blocks beyond its start.
            int[] custom = h.server.count("Ore_Shinium_Stone");
            // Entries 1 and 2 of count are printed as a low..high range and checked against the
            // band: Shinium's 10..40 widened by two gives 8..42.
            assertTrue(custom[1] >= 8 && custom[2] <= 42, custom[1] + ".." + custom[2]);
            int[] base = h.server.count("Ore_Mithril_Basalt");
            // Same rule for DeepMithril's 20..30, giving 18..32.
            assertTrue(base[1] >= 18 && base[2] <= 32, base[1] + ".." + base[2]);
        }
    }

    @Test
    void validationReportsAnOreWithoutId() throws Exception {
        ServerHarness.clean();
        // The Ore element has no id attribute, which the validator must report as an ERROR chat
        // line.
        ServerHarness.writeMod("broken", "<OreGenConfig version=\"1\"><Ore><Spawn name=\"x\">"
                + "<Variant hostBlock=\"Rock_Stone\" oreBlock=\"Ore_Iron_Stone\"/></Spawn></Ore></OreGenConfig>");
        try (ServerHarness h = ServerHarness.start()) {
            assertTrue(h.server.lines().stream().anyMatch(l -> l.startsWith("[chat] [OreGenLibrary] ERROR: (")
                    && l.contains("<Ore> is missing required id=")), String.join("\n", h.server.lines()));
            // The report also carries a tip pointing to the biome list command.
            assertTrue(h.printed("[chat] [OreGenLibrary] Tip: Use /cog listbiomes"));
        }
    }

    @Test
    void aPackWithVeinMultiplierZeroPlacesNothing() throws Exception {
        ServerHarness.clean();
        ServerHarness.writeMod("packa", config(oreXml("Alpha", "Ore_Alpha_Stone", 10, 40, "")), "Ore_Alpha_Stone");
        ServerHarness.writeMod("packb", config(oreXml("Beta", "Ore_Beta_Stone", 10, 40, "")), "Ore_Beta_Stone");
        // The defaults keep the vein multiplier at 1 while the testco:packa section sets 0x, so
        // Alpha is never placed while Beta fills every chunk.
        ServerHarness.write("mods/oregenlibrary-data/oregenlibrary-ore-multipliers.ini",
                "[defaults]\nOreMultiplierVein=1\n[testco:packa]\nOreMultiplierVein=0x\n");
        try (ServerHarness h = ServerHarness.start()) {
            assertTrue(h.inAllChunks("Ore_Beta_Stone"));
            assertEquals(0, h.count("Ore_Alpha_Stone"));
        }
    }

    @Test
    void worldPolicyBlacklistsOrIgnoresTheWorld() throws Exception {
        ServerHarness.clean();
        // This ore includes the default instance and turns on instance-world injection, unlike
        // Plain.
        String optedIn = oreXml("Opted", "Ore_Opted_Stone", 10, 40, "      <Instance include=\"default\"/>\n")
                .replace("<Spawn ", "<Spawn includeSpecificInstanceWorldInjection=\"true\" ");
        ServerHarness.writeMod("ores", config(oreXml("Plain", "Ore_Plain_Stone", 10, 40, ""), optedIn),
                "Ore_Plain_Stone", "Ore_Opted_Stone");
        String policy = "mods/oregenlibrary-data/oregenlibrary-instance-worlds.json";
        ServerHarness.write(policy, "{\"enabled\": true, \"instanceWorldPrefixes\": [\"instance-\"],"
                + " \"ignoredInstanceWorldPrefixes\": [\"instance-\"], \"blacklistedWorldPrefixes\": [\"def\"]}");
        try (ServerHarness h = ServerHarness.start()) {
            // Gives generation 4 s before counting, since a count of zero cannot be waited for.
            Thread.sleep(4000);
            assertEquals(0, h.count("Ore_Plain_Stone") + h.count("Ore_Opted_Stone"));
            // /moreores also refuses to run in the blacklisted world.
            assertTrue(h.type("/moreores").contains("[chat] OreGenLibrary is disabled in this world."));
        }
        ServerHarness.clean();
        ServerHarness.writeMod("ores", config(oreXml("Plain", "Ore_Plain_Stone", 10, 40, ""), optedIn),
                "Ore_Plain_Stone", "Ore_Opted_Stone");
        // Now default counts as an instance world whose generation is ignored, so only the ore
        // that opted in to instance-world injection appears.
        ServerHarness.write(policy, "{\"enabled\": true, \"instanceWorldPrefixes\": [\"default\"],"
                + " \"ignoredInstanceWorldPrefixes\": [\"default\"], \"blacklistedWorldPrefixes\": []}");
        try (ServerHarness h = ServerHarness.start()) {
            assertTrue(waitFor(() -> h.count("Ore_Opted_Stone") > 0, 20000));
            assertEquals(0, h.count("Ore_Plain_Stone"));
        }
    }
}

/*
 * Each test builds its own server with a dedicated mod setup and drives it through typed harness
 * commands. The compass test places a lone ore block, cycles the compass target with use, and
 * reads which heading item the compass becomes as the player turns, has ore overhead, or moves out
 * of range. The other tests check the adminOnly setting for crafting and using the compass, and
 * that blocks placed by a player keep their ore when a removed ore type is cleaned up.
 */
package com.dranenix;

import static com.dranenix.ServerHarness.config;
import static com.dranenix.ServerHarness.oreXml;
import static com.dranenix.ServerHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Jobs 7, 26, 27 and 28: player-placed blocks and the prospector's compass. */
class CompassTest {
    /**
     * Base item id; the heading variants checked below are this id plus a suffix such as _Heading0
     * or _Above.
     */
    private static final String COMPASS = "OreGenLibrary_ProspectorsCompass";

    /** Ticks until the held item is the expected one (the needle turns two sectors per 125 ms frame). */
    private static boolean holdsAfterTicks(ServerHarness h, String item) throws InterruptedException {
        // At most 40 ticks with 150 ms pauses, about 6 s, stopping as soon as the held item
        // matches.
        for (int i = 0; i < 40 && !item.equals(h.server.heldItem()); i++) {
            h.type("tick");
            Thread.sleep(150);
        }
        // Checked once more after the loop so the result is false when all 40 tries ran out.
        return item.equals(h.server.heldItem());
    }

    @Test
    void compassCyclesTargetsAndPointsAtTheNearestOne() throws Exception {
        ServerHarness.clean();
        // Beaconite never spawns (chance 0), so the only block is the one placed below.
        ServerHarness.writeMod("ores", config(oreXml("Beaconite", "Ore_Beaconite_Stone", 10, 40, "")
                .replace("chancePerChunk=\"1.0\"", "chancePerChunk=\"0\"")), "Ore_Beaconite_Stone");
        try (ServerHarness h = ServerHarness.start()) {
            // The only Beaconite, at z -10, so with yaw 0 (facing -Z) the needle reads straight
            // ahead.
            h.type("place 0 72 -10 Ore_Beaconite_Stone");
            h.type("give " + COMPASS);
            // Each use moves to the next target; Adamantite comes first, so a second use is needed
            // to aim at Beaconite.
            assertTrue(h.type("use").contains("[chat] [Prospector's Compass] Target: Adamantite"));
            assertTrue(h.type("use").contains("[chat] [Prospector's Compass] Target: Beaconite"));
            // Straight ahead (yaw 0 looks toward -Z), then a quarter turn of the head.
            assertTrue(holdsAfterTicks(h, COMPASS + "_Heading0"), h.server.heldItem());
            h.type("look 90");
            assertTrue(holdsAfterTicks(h, COMPASS + "_Heading12"), h.server.heldItem());
            // A second block at x 0, z 0, high above the first, is what the _Above check below
            // expects.
            h.type("place 0 75 0 Ore_Beaconite_Stone");
            // Waits a little over 3 s before ticking so the compass can react to the new block;
            // the same pause follows the teleport.
            Thread.sleep(3100);
            assertTrue(holdsAfterTicks(h, COMPASS + "_Above"), h.server.heldItem());
            // Far away nothing is in range and the plain compass comes back.
            h.type("/cog tp --x=3000 --z=3000");
            assertTrue(h.teleported("Teleported to Coord"));
            Thread.sleep(3100);
            assertTrue(holdsAfterTicks(h, COMPASS), h.server.heldItem());
            // Eleven more uses step through the target list; the assertion only needs the any-ore
            // line printed at some point along the way.
            for (int i = 0; i < 11; i++) h.type("use");
            assertTrue(h.printed("[chat] [Prospector's Compass] Target: Any prospectable ore"));
        }
    }

    @Test
    void adminOnlyRestrictsCraftingAndUse() throws Exception {
        ServerHarness.clean();
        // The properties file switches the compass to admin-only before the server starts.
        ServerHarness.write("mods/oregenlibrary-data/oregenlibrary-prospecting.properties", "adminOnly=true\n");
        try (ServerHarness h = ServerHarness.start()) {
            // Without operator status the player is treated as a non-admin.
            h.type("op off");
            List<String> out = h.type("craft " + COMPASS);
            assertTrue(out.contains("[chat] [Prospector's Compass] Compass crafting is restricted to admins."), String.join("\n", out));
            // A refused craft must leave the hand empty.
            assertEquals(null, h.server.heldItem());
            h.type("give " + COMPASS);
            assertTrue(h.type("use").contains("[chat] [Prospector's Compass] Compass use is restricted to admins."));
            // Granting the admin permission alone, with operator still off, is enough to craft.
            h.type("perm oregenlibrary.prospect.admin");
            assertTrue(h.type("craft " + COMPASS).stream().anyMatch(l -> l.startsWith("[server] Crafted " + COMPASS)));
        }
    }

    @Test
    void aPlayerPlacedOreSurvivesTheCleanupOfItsRemovedOre() throws Exception {
        ServerHarness.clean();
        String shinium = oreXml("Shinium", "Ore_Shinium_Stone", 10, 40, "");
        ServerHarness.writeMod("ores", config(shinium, oreXml("Glintite", "Ore_Glintite_Stone", 10, 40, "")),
                "Ore_Shinium_Stone", "Ore_Glintite_Stone");
        try (ServerHarness h = ServerHarness.start()) {
            // Waits until every loaded chunk holds Shinium, so a generated cell can be found
            // below.
            assertTrue(h.inAllChunks("Ore_Shinium_Stone"));
            int[] cell = null;
            // Searches x and z 2..29 and y 8..42, the band a Shinium vein can reach, for the first
            // generated Shinium block.
            for (int x = 2; x < 30 && cell == null; x++) {
                for (int z = 2; z < 30 && cell == null; z++) {
                    for (int y = 8; y < 43 && cell == null; y++) {
                        if ("Ore_Shinium_Stone".equals(h.server.blockAt(x, y, z))) cell = new int[] {x, y, z};
                    }
                }
            }
            // Placing Shinium again over the found cell makes it a player-placed block, which the
            // cleanup must leave alone.
            h.type("place " + cell[0] + " " + cell[1] + " " + cell[2] + " Ore_Shinium_Stone");
            // A second placed block far above the ore band, where generation could not have put
            // it.
            h.type("place 5 80 5 Ore_Shinium_Stone");
            // Writing the mod with only Glintite makes Shinium a removed ore on the next reload.
            ServerHarness.writeMod("ores", config(oreXml("Glintite", "Ore_Glintite_Stone", 10, 40, "")));
            h.type("/cog reload");
            // Up to 90 s for the removed-ore cleanup to finish.
            assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Removed ore cleanup finished."), 90000));
            assertEquals("Ore_Shinium_Stone", h.server.blockAt(cell[0], cell[1], cell[2]));
            assertEquals("Ore_Shinium_Stone", h.server.blockAt(5, 80, 5));
            // Restoring never writes within one block of a player-placed block, so only that chunk keeps any.
            assertEquals(java.util.Set.of(0L), h.server.countByChunk("Ore_Shinium_Stone").keySet());
        }
    }
}

/*
 * Uses a server with the Shinium ore to check ore teleports: finding Shinium and a base ore,
 * probing without moving, the replies for an unknown id and a bare command, and after a restart
 * returning to the probed spot. Success lines carry the ore cell and the teleport cell, which spot
 * parses and assertStandsBeside checks against the world.
 */
package com.dranenix;

import static com.dranenix.ServerHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Job 19: /cog tp --ore with --probe and --last, and the teleport memory across a restart. */
class OreTeleportTest {
    /**
     * Captures six signed integers: the ore's x,y,z in brackets, then the teleport x,y,z after
     * tp=.
     */
    private static final Pattern SPOT = Pattern.compile("at \\[(-?\\d+),(-?\\d+),(-?\\d+)\\] \\(tp=(-?\\d+),(-?\\d+),(-?\\d+)\\)");

    private static int[] spot(ServerHarness h, String prefix) {
        // reduce keeps the last matching line, so a repeated message yields the newest
        // coordinates; orElseThrow fails the test if none was printed.
        String line = h.server.lines().stream().filter(l -> l.contains(prefix)).reduce((a, b) -> b).orElseThrow();
        Matcher m = SPOT.matcher(line);
        assertTrue(m.find(), line);
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) v[i] = Integer.parseInt(m.group(i + 1));
        return v;
    }

    private static void assertStandsBeside(ServerHarness h, int[] s, String oreBlock) {
        assertEquals(oreBlock, h.server.blockAt(s[0], s[1], s[2]));
        // The teleport cell and the one above must be air and the one below solid, so the player
        // fits and stands on ground.
        assertEquals("Empty", h.server.blockAt(s[3], s[4], s[5]));
        assertEquals("Empty", h.server.blockAt(s[3], s[4] + 1, s[5]));
        assertNotEquals("Empty", h.server.blockAt(s[3], s[4] - 1, s[5]));
        Vector3d p = h.server.position();
        // The player's floored position must be exactly the teleport cell.
        assertEquals(s[3], (int) Math.floor(p.x));
        assertEquals(s[4], (int) Math.floor(p.y));
        assertEquals(s[5], (int) Math.floor(p.z));
    }

    @Test
    void findsProbesAndRemembersOres() throws Exception {
        int[] probed;
        try (ServerHarness h = ServerHarness.startWithShinium()) {
            h.type("/cog tp --ore=Shinium");
            assertTrue(h.teleported("[OreGenLibrary] Teleported near Shinium ore at"));
            assertStandsBeside(h, spot(h, "Teleported near Shinium ore at"), "Ore_Shinium_Stone");

            h.type("/cog tp --ore=Iron");
            assertTrue(h.teleported("[OreGenLibrary] Teleported near Iron ore at"));
            int[] iron = spot(h, "Teleported near Iron ore at");
            // Iron may be any Ore_Iron_ block, so only the prefix is checked.
            assertTrue(h.server.blockAt(iron[0], iron[1], iron[2]).startsWith("Ore_Iron_"));

            Vector3d before = h.server.position();
            // With --probe the location is stored rather than travelled to, which the unchanged
            // position below confirms.
            h.type("/cog tp --ore=Shinium --probe=1");
            assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Probe stored location for Shinium at"), 20000));
            probed = spot(h, "Probe stored location for Shinium at");
            assertEquals(before, h.server.position());

            assertTrue(h.type("/cog tp --ore=Bogus").stream().anyMatch(l -> l.contains("[OreGenLibrary] Unknown ore id: Bogus.")));
            assertTrue(h.type("/cog tp").stream().anyMatch(l -> l.contains("[OreGenLibrary] Usage: /cog tp --ore=<OreId|Family>")));
        }
        // No clean between the two servers, so the location stored by the probe is still on disk
        // when this server starts.
        try (ServerHarness h = ServerHarness.start()) {
            h.type("/cog tp --ore=Shinium --last=1");
            assertTrue(h.teleported("[OreGenLibrary] Teleported to last known Shinium ore at"));
            int[] last = spot(h, "Teleported to last known Shinium ore at");
            // The coordinates are joined into strings so a mismatch shows all three at once.
            assertEquals(probed[0] + "," + probed[1] + "," + probed[2], last[0] + "," + last[1] + "," + last[2]);
            assertStandsBeside(h, last, "Ore_Shinium_Stone");
        }
    }
}

/*
 * Starts one shared server whose only mod ore, Forestite, is limited to the Temperate_Forest
 * biome, and checks biome behaviour against the world's chunk generator. Each test compares what
 * the plug-in prints or shows on a page with biomeAt and heightAt from the generator, so the
 * assertions hold whatever terrain the world has. The server is created once in start and closed
 * in stop, so the three tests share the player's position and open pages, and the page test closes
 * its page at the end.
 */
package com.dranenix;

import static com.dranenix.ServerHarness.config;
import static com.dranenix.ServerHarness.oreXml;
import static com.dranenix.ServerHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.math.util.ChunkUtil;
import java.util.List;
import java.util.Map;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 20, 21, 23 (known biomes), 24 and the biome filter of ore spawns. */
class BiomeTest {
    private static ServerHarness h;

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.clean();
        // The Biome include line is the extra XML passed into the ore rule; it is what restricts
        // Forestite to forest chunks, which the first test relies on.
        ServerHarness.writeMod("ores", config(oreXml("Forestite", "Ore_Forestite_Stone", 10, 40,
                "      <Biome include=\"Temperate_Forest\"/>\n")), "Ore_Forestite_Stone");
        h = ServerHarness.start();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /**
     * Read afresh on each call from the running world's chunk store, so it always reflects the
     * server held in h.
     */
    private static ChunkGenerator generator() {
        return h.server.world().getChunkStore().getGenerator();
    }

    @Test
    void biomeFilteredOreOnlyInChunksOfThatBiome() throws Exception {
        // Waits up to 20 s for at least one Forestite block, otherwise the loop below would pass
        // on an empty map.
        assertTrue(waitFor(() -> h.count("Ore_Forestite_Stone") > 0, 20000));
        Map<Long, int[]> chunks = h.server.countByChunk("Ore_Forestite_Stone");
        for (long index : chunks.keySet()) {
            // Each chunk index becomes the block at the chunk's middle: shifting by 5 multiplies
            // by 32, then 16 is added, so chunk x -2 gives -64 + 16 = -48.
            int x = (ChunkUtil.xOfChunkIndex(index) << 5) + 16;
            int z = (ChunkUtil.zOfChunkIndex(index) << 5) + 16;
            assertEquals("Temperate_Forest", generator().biomeAt(x, z).getName());
        }
    }

    @Test
    void teleportsToCoordinatesAndBiomesAndTellsTheCurrentBiome() throws Exception {
        h.type("/cog tp --x=500 --z=-300");
        assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Teleported to Coord at ["), 10000));
        Vector3d p = h.server.position();
        // Only a distance under 16 blocks on each axis from (500, -300) is required; z is compared
        // with +300 because the target is negative.
        assertTrue(Math.abs(p.x - 500) < 16 && Math.abs(p.z + 300) < 16, p.toString());
        int floorX = (int) Math.floor(p.x);
        int floorZ = (int) Math.floor(p.z);
        // The player must stand one block above the generator's surface height at the floored
        // column.
        assertEquals(generator().heightAt(floorX, floorZ) + 1, (int) Math.floor(p.y));
        String biome = generator().biomeAt(floorX, floorZ).getName();
        assertTrue(h.type("/cog currentbiome").stream().anyMatch(l -> l.contains("Biome: " + biome + ";")));

        // Searches a 64-block radius for Arid_Desert; the check below confirms the biome under the
        // new position really is desert.
        h.type("/cog tp --Biome=Arid_Desert --radius=64");
        assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Teleported to Biome=Arid_Desert at ["), 15000));
        Vector3d q = h.server.position();
        assertEquals("Arid_Desert", generator().biomeAt((int) Math.floor(q.x), (int) Math.floor(q.z)).getName());

        // An unknown biome name must produce the not-found message; the typed output is attached
        // to the failure message.
        List<String> out = h.type("/cog tp --Biome=Nowhere_Land");
        assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Biome not found within 8-block radius for 'Nowhere_Land'."), 10000),
                String.join("\n", out));
    }

    @Test
    void listknownbiomesShowsTheBiomesAroundThePlayer() throws Exception {
        h.type("/cog listknownbiomes --radius=16");
        String title = String.valueOf(h.server.pageValue("#PageTitle.Text"));
        assertTrue(title.startsWith("Known/Probed Biomes Near You (") && title.contains("radius=16"), title);
        Vector3d p = h.server.position();
        String here = generator().biomeAt((int) Math.floor(p.x), (int) Math.floor(p.z)).getName();
        boolean listed = false;
        // Scans the first 30 row labels, since the current biome may sit on any row; |= keeps the
        // flag once set.
        for (int i = 0; i < 30; i++) {
            listed |= String.valueOf(h.server.pageValue("#RowName" + i + ".Text")).contains(here);
        }
        assertTrue(listed, here);
        // Row 0 must hold some text, so the list is not empty near the player.
        assertFalse(String.valueOf(h.server.pageValue("#RowName0.Text")).isBlank());
        h.type("close");
    }
}

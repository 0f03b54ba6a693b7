/*
 * Drives retrogen through a full server: after a start with some ores, reloadWith rewrites the
 * mod's ore list and reloads, and the plug-in compares the new list with its saved snapshot. New
 * ores raise an approval prompt read from #PromptBody.Text and answered by buttons or by /cog
 * retrogenprompt and /cog retrogen, while removed ores are turned back into host rock by a cleanup
 * pass. Other tests cover chunks loaded from disk, the per-chunk placement budget through
 * OreGenRuntime directly, forced reapplication to visited chunks, and the state files that carry a
 * pending prompt over a restart.
 */
package com.dranenix;

import static com.dranenix.ServerHarness.config;
import static com.dranenix.ServerHarness.oreXml;
import static com.dranenix.ServerHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranenix.config.OreXmlParser;
import com.dranenix.runtime.ChunkAccess;
import com.dranenix.runtime.OreGenRuntime;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Jobs 8 to 16 and 29: change detection, the approval prompt, the sweep, cleanup and the state files. */
class RetrogenTest {
    /**
     * Three ore rules with the same 10..40 band, differing only in id and ore block.
     */
    private static final String SHINIUM = oreXml("Shinium", "Ore_Shinium_Stone", 10, 40, "");
    private static final String GLINTITE = oreXml("Glintite", "Ore_Glintite_Stone", 10, 40, "");
    private static final String SPARKITE = oreXml("Sparkite", "Ore_Sparkite_Stone", 10, 40, "");

    private static ServerHarness startWith(String... ores) throws Exception {
        ServerHarness.clean();
        // All three ore blocks are registered up front, so reloads that add Glintite or Sparkite
        // find their blocks; callers must include SHINIUM, since the check below waits for it in
        // every chunk.
        ServerHarness.writeMod("ores", config(ores), "Ore_Shinium_Stone", "Ore_Glintite_Stone", "Ore_Sparkite_Stone");
        ServerHarness h = ServerHarness.start();
        assertTrue(h.inAllChunks("Ore_Shinium_Stone"));
        return h;
    }

    private static void reloadWith(ServerHarness h, String... ores) throws Exception {
        // Rewrites the ore config only, without extra block names, then types a reload; it does
        // not wait for the prompt or cleanup that follows.
        ServerHarness.writeMod("ores", config(ores));
        h.type("/cog reload");
    }

    private static boolean promptShows(ServerHarness h, String text) throws InterruptedException {
        // Polls the prompt body for up to 10 s; with no page open the value reads as null and
        // never matches.
        return waitFor(() -> String.valueOf(h.server.pageValue("#PromptBody.Text")).contains(text), 10000);
    }

    @Test
    void aNewOreIsPromptedAndAcceptedIntoLoadedChunksWhileARemovedOneIsCleanedUp() throws Exception {
        try (ServerHarness h = startWith(SHINIUM, SPARKITE)) {
            // Glintite is new and Sparkite is gone, so one reload both raises the prompt and
            // starts the cleanup.
            reloadWith(h, SHINIUM, GLINTITE);
            assertTrue(promptShows(h, "New ores to inject (approval required):\n- testco:ores: Glintite"));
            // Nothing is injected until the prompt is accepted.
            assertEquals(0, h.count("Ore_Glintite_Stone"));
            h.type("click #BtnAccept");
            assertTrue(h.printed("[OreGenLibrary] Retrogen approved. Injection and automatic cleanup will process as chunks load."));
            // At least 40 chunks must gain Glintite within 30 s of accepting.
            assertTrue(waitFor(() -> h.server.countByChunk("Ore_Glintite_Stone").size() >= 40, 30000));
            // Sparkite's cleanup needs no approval and may take up to 90 s.
            assertTrue(waitFor(() -> h.count("Ore_Sparkite_Stone") == 0, 90000));
        }
    }

    @Test
    void declinedOresAreOfferedAgain() throws Exception {
        try (ServerHarness h = startWith(SHINIUM)) {
            reloadWith(h, SHINIUM, GLINTITE);
            assertTrue(promptShows(h, "Glintite"));
            // Declining keeps Glintite stored, to be offered again later.
            h.type("click #BtnDecline");
            assertTrue(h.printed("[OreGenLibrary] Retrogen injection declined. New ores were saved for a future prompt."));

            // A later change prompts again and offers the declined ore beside the new one.
            reloadWith(h, SHINIUM, GLINTITE, SPARKITE);
            assertTrue(promptShows(h, "Previously declined new ores (optional):\n- testco:ores: Glintite"));
            // The extra accept button shows only when declined ores are on offer, and accepting
            // through it injects both Glintite and Sparkite.
            assertEquals(true, h.server.pageValue("#BtnAcceptWithDeclined.Visible"));
            h.type("click #BtnAcceptWithDeclined");
            assertTrue(waitFor(() -> h.count("Ore_Glintite_Stone") > 0 && h.count("Ore_Sparkite_Stone") > 0, 30000));
        }
        // The same flow through commands instead of buttons, on a fresh server.
        try (ServerHarness h = startWith(SHINIUM)) {
            reloadWith(h, SHINIUM, GLINTITE);
            assertTrue(promptShows(h, "Glintite"));
            h.type("/cog retrogenprompt --decline");
            // --lastprompt puts the declined ores back in the queue, and --accept-with-declined
            // then injects them.
            assertTrue(h.type("/cog retrogenprompt --lastprompt").contains(
                    "[chat] [OreGenLibrary] Previously declined ores have been re-queued for the next retrogen prompt."));
            h.type("/cog retrogenprompt --accept-with-declined");
            assertTrue(waitFor(() -> h.count("Ore_Glintite_Stone") > 0, 30000));
        }
    }

    @Test
    void autoDeclinePolicyDefersNewOresWithoutAPrompt() throws Exception {
        ServerHarness.clean();
        // With auto_decline, detected new ores are set aside and no prompt page opens.
        ServerHarness.write("mods/oregenlibrary-data/oregenlibrary-retrogen.json", "{\"retroPolicy\": \"auto_decline\"}");
        ServerHarness.writeMod("ores", config(SHINIUM), "Ore_Shinium_Stone", "Ore_Glintite_Stone");
        try (ServerHarness h = ServerHarness.start()) {
            assertTrue(waitFor(() -> h.count("Ore_Shinium_Stone") > 0, 20000));
            reloadWith(h, SHINIUM, GLINTITE);
            Thread.sleep(2000);
            // A page value read while no page is open is null.
            assertEquals(null, h.server.pageValue("#PromptBody.Text"));
            assertTrue(h.type("/cog retrogenprompt").contains("[chat] [OreGenLibrary] No pending retrogen prompt."));
            h.type("/cog retrogenprompt --lastprompt");
            // Reopening the last prompt offers the auto-declined Glintite.
            assertTrue(promptShows(h, "- testco:ores: Glintite"));
        }
    }

    @Test
    void retrogenCommandReportsOrAbortsThePendingAction() throws Exception {
        try (ServerHarness h = startWith(SHINIUM)) {
            // Before any change there is nothing pending.
            assertTrue(h.type("/cog retrogen").contains("[chat] [OreGenLibrary] No new ores detected. Nothing to retrogen."));
            reloadWith(h, SHINIUM, GLINTITE);
            assertTrue(promptShows(h, "Glintite"));
            h.type("close");
            // Closing the page keeps the action pending, and /cog retrogen opens the prompt again.
            h.type("/cog retrogen");
            assertTrue(promptShows(h, "Glintite"));
            h.type("close");
            // The first abort only warns; --confirm is needed to clear the action.
            assertTrue(h.type("/cog retrogen --abort").stream().anyMatch(l -> l.contains("WARNING: Aborting will clear")));
            assertTrue(h.type("/cog retrogen --abort --confirm").contains("[chat] [OreGenLibrary] Pending retrogen action cleared."));
            assertTrue(h.type("/cog retrogenprompt").contains("[chat] [OreGenLibrary] No pending retrogen prompt."));
            // Waits 1.5 s to show no Glintite is injected after the abort.
            Thread.sleep(1500);
            assertEquals(0, h.count("Ore_Glintite_Stone"));
        }
    }

    @Test
    void aRemovedOreIsTurnedBackIntoItsHostRock() throws Exception {
        try (ServerHarness h = startWith(SHINIUM, GLINTITE)) {
            List<int[]> cells = new ArrayList<>();
            // Collects Shinium cells in x and z 0..31 and y 5..44; once 20 cells are held no new x
            // column is started.
            for (int x = 0; x < 32 && cells.size() < 20; x++) {
                for (int z = 0; z < 32; z++) {
                    for (int y = 5; y < 45; y++) {
                        if ("Ore_Shinium_Stone".equals(h.server.blockAt(x, y, z))) cells.add(new int[] {x, y, z});
                    }
                }
            }
            assertFalse(cells.isEmpty());
            // Dropping Shinium from the config marks it removed, and the cleanup starts on its
            // own.
            reloadWith(h, GLINTITE);
            assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Removed ore cleanup started."), 10000));
            // Without --confirm the command only reports how many removed ids and generated chunks
            // it would queue.
            assertTrue(h.type("/cog retrogen --forceallcleanup").stream().anyMatch(l -> l.contains(
                    "This will queue cleanup for 2 removed ore id(s) across 49 generated chunk(s) in world 'default'.")));
            assertTrue(h.type("/cog retrogen --forceallcleanup --confirm").contains(
                    "[chat] [OreGenLibrary] FORCEALLCLEANUP queued for 49 generated chunk(s)."));
            assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Removed ore cleanup finished."), 90000));
            assertEquals(0, h.count("Ore_Shinium_Stone"));
            // Each former Shinium cell must now hold Rock_Stone, while Glintite stays in place.
            for (int[] c : cells) assertEquals("Rock_Stone", h.server.blockAt(c[0], c[1], c[2]));
            assertTrue(h.count("Ore_Glintite_Stone") > 0);
        }
    }

    @Test
    void chunksLoadedFromDiskAreCleanedAsTheyLoad() throws Exception {
        // A spot away from spawn is generated with both ores; its chunks are the ones loaded from disk later.
        Set<Long> area = new HashSet<>();
        try (ServerHarness h = startWith(SHINIUM, GLINTITE)) {
            // Chunks around spawn that received Shinium; the far spot is expected to load as many
            // again.
            Set<Long> spawn = h.server.countByChunk("Ore_Shinium_Stone").keySet();
            h.type("/cog tp --x=1000 --z=1000");
            assertTrue(h.teleported("Teleported to Coord"));
            // Waits until both ores cover twice the spawn chunk count, meaning the far spot's
            // chunks were generated with both.
            assertTrue(waitFor(() -> h.server.countByChunk("Ore_Shinium_Stone").size() == 2 * spawn.size()
                    && h.server.countByChunk("Ore_Glintite_Stone").size() == 2 * spawn.size(), 30000));
            area.addAll(h.server.countByChunk("Ore_Shinium_Stone").keySet());
            // Keeps only the far spot's chunks.
            area.removeAll(spawn);
        }
        // The loaded-chunk sweep then handles one chunk a minute, so the cleanup has to come from the chunk loads.
        ServerHarness.write("mods/oregenlibrary-data/oregenlibrary-retrogen.json",
                "{\"immediateSweep\": {\"periodMs\": 60000, \"chunkBudget\": 1}}");
        // The next start does not call clean, so the far chunks come from disk with Shinium still
        // in them.
        ServerHarness.writeMod("ores", config(GLINTITE));
        try (ServerHarness h = ServerHarness.start()) {
            // The typed reload waits for a startup reload under way, so the spot loads after those are done.
            assertTrue(h.type("/cog reload").stream().anyMatch(l -> l.contains("[OreGenLibrary] Reloaded CustomOreTypes configs.")));
            h.type("/cog tp --x=1000 --z=1000");
            assertTrue(h.teleported("Teleported to Coord"));
            // Glintite must stay in every chunk of the far area while Shinium vanishes from all of
            // them within 30 s.
            assertTrue(waitFor(() -> h.server.countByChunk("Ore_Glintite_Stone").keySet().containsAll(area)
                    && Collections.disjoint(h.server.countByChunk("Ore_Shinium_Stone").keySet(), area), 30000));
        }
    }

    @Test
    void anOreWhoseTemplateWasCutOffByTheBudgetIsNotReportedDone() throws Exception {
        // Tiny's ore finishes first, then Heavy's veins use up the chunk's placement budget before Tiny's template runs.
        String tiny = oreXml("Tiny", "Ore_Shinium_Stone", 10, 40, "")
                .replace("veinsMin=\"4\" veinsMax=\"6\" veinSizeMin=\"5\" veinSizeMax=\"8\"", "veinsMin=\"1\" veinsMax=\"1\" veinSizeMin=\"1\" veinSizeMax=\"1\"")
                .replace("  </Ore>", "    <Template base=\"Iron\" nearChance=\"1.0\"><Variant hostBlock=\"Rock_Stone\" oreBlock=\"Ore_Shinium_Stone\"/></Template>\n  </Ore>");
        // Heavy asks for 120 veins of 30 blocks each, far beyond what one chunk's budget allows.
        String heavy = oreXml("Heavy", "Ore_Shinium_Stone", 10, 40, "").replace("veinsMin=\"4\" veinsMax=\"6\" veinSizeMin=\"5\" veinSizeMax=\"8\"", "veinsMin=\"120\" veinsMax=\"120\" veinSizeMin=\"30\" veinSizeMax=\"30\"");
        try (ServerHarness h = ServerHarness.startWithShinium()) {
            // A separate runtime built straight from the two parsed rules, apart from the server's
            // own config.
            OreGenRuntime rt = new OreGenRuntime(OreXmlParser.parse(new ByteArrayInputStream(config(tiny, heavy).getBytes(StandardCharsets.UTF_8))));
            OreGenRuntime.SelectiveChunkPassResult[] result = new OreGenRuntime.SelectiveChunkPassResult[1];
            // Runs on the world thread and waits, storing the result in a one-slot array because
            // the lambda cannot assign a local.
            h.server.world().runAndWait(() -> result[0] = rt.processLoadedChunkSelectiveDetailed(
                    ChunkAccess.getLoadedChunk(h.server.world(), 0L),
                    310, Set.of("||Tiny", "||Heavy"), true, false));
            // Neither key may be reported complete: Heavy ran out of budget, and Tiny's template
            // never ran.
            assertFalse(result[0].isCompletedAllSelected());
            assertEquals(Set.of(), result[0].getCompletedOreKeys());
        }
    }

    @Test
    void forceAllOresFillsVisitedChunksThatNeverHadTheOres() throws Exception {
        ServerHarness.clean();
        try (ServerHarness h = ServerHarness.start()) {
            // Runs the world briefly with no mod ores, so its chunks exist without Shinium.
            Thread.sleep(1500);
        }
        ServerHarness.writeMod("ores", config(SHINIUM), "Ore_Shinium_Stone");
        try (ServerHarness h = ServerHarness.start()) {
            // The first start saved an empty snapshot, which counts as no baseline: nothing is queued.
            assertTrue(h.type("/cog retrogen").contains("[chat] [OreGenLibrary] No new ores detected. Nothing to retrogen."));
            // The player's visited chunks are sampled every two seconds.
            assertTrue(waitFor(() -> h.type("/cog retrogen --forceallores").contains(
                    "[chat] [OreGenLibrary] This will re-apply 1 modded ore(s) to 25 previously visited chunk(s) in world 'default'."), 20000));
            // Nothing is placed before the confirmation.
            assertEquals(0, h.count("Ore_Shinium_Stone"));
            assertTrue(h.type("/cog retrogen --forceallores --confirm").contains(
                    "[chat] [OreGenLibrary] FORCEALLORES approved: re-applying 1 ore(s) to 25 visited chunk(s)."));
            // Between 20 and 25 of the 25 visited chunks must end up with Shinium.
            assertTrue(waitFor(() -> h.server.countByChunk("Ore_Shinium_Stone").size() >= 20, 30000));
            assertTrue(h.server.countByChunk("Ore_Shinium_Stone").size() <= 25);
        }
    }

    @Test
    void statePersistsAcrossARestart() throws Exception {
        try (ServerHarness h = startWith(SHINIUM)) {
            reloadWith(h, SHINIUM, GLINTITE);
            assertTrue(promptShows(h, "Glintite"));
            h.type("close");
        }
        // State lives under universe/oregenlibrary in the server folder; the pending file names
        // the ore as the mod key, two bars, then the ore id.
        var dir = ServerHarness.FOLDER.resolve("universe/oregenlibrary");
        assertTrue(Files.isRegularFile(dir.resolve("retrogen_state.json")));
        assertTrue(Files.isRegularFile(dir.resolve("mod_snapshot.json")));
        assertTrue(Files.readString(dir.resolve("oregen-data/pending_retrogen.json")).contains("testco:ores||Glintite"));
        // A start without clean picks up the pending action and shows the prompt again.
        try (ServerHarness h = ServerHarness.start()) {
            assertTrue(promptShows(h, "- testco:ores: Glintite"));
            h.type("click #BtnAccept");
            // Accepting fills all 49 loaded chunks with Glintite.
            assertTrue(waitFor(() -> h.server.countByChunk("Ore_Glintite_Stone").size() == 49, 30000));
        }
    }
}

/*
 * One shared Shinium server checks commands that reapply ores to chunks already loaded: reload
 * with and without clear, the disarmed, dry-run and armed forms of retrogenlocal, and /moreores.
 * The tests compare Shinium counts before and after, so each expects more ore rather than an exact
 * number.
 */
package com.dranenix;

import static com.dranenix.ServerHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2, 17 and 18: re-applying ore rules to chunks that are already loaded. */
class ReapplyTest {
    private static ServerHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = ServerHarness.startWithShinium();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    private static boolean has(List<String> lines, String text) {
        // True when any output line contains the text anywhere, not only as an exact match.
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void reloadAndReloadClear() throws Exception {
        // The same validation report is not repeated within 2 s of the one sent on joining.
        Thread.sleep(2100);
        List<String> out = h.type("/cog reload");
        assertTrue(has(out, "[OreGenLibrary] Reloaded CustomOreTypes configs."), String.join("\n", out));
        assertTrue(has(out, "[OreGenLibrary] Validation: ores=1"), String.join("\n", out));
        int before = h.count("Ore_Shinium_Stone");
        // Radius 1 covers a 3 by 3 square of chunks, hence the 9 chunks in the done message.
        h.type("/cog reload --clear --radius=1");
        assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Done. Processed 9 loaded chunks."), 10000));
        assertTrue(h.count("Ore_Shinium_Stone") > before);
    }

    @Test
    void retrogenlocalIsArmedByConfirmAndClampsItsRadius() throws Exception {
        List<String> out = h.type("/cog retrogenlocal");
        // Without --confirm the command only reports its plan, with a default radius of 2 chunks.
        assertTrue(has(out, "Retrogenlocal is DISARMED") && has(out, "Plan: radius=2 chunks, maxY=45 (cap=45), budget=120 chunks."));
        out = h.type("/cog retrogenlocal --confirm --dry --radius=99");
        // The requested radius of 99 is clamped to 32 in the plan.
        assertTrue(has(out, "DRY RUN. No changes will be made.") && has(out, "Plan: radius=32 chunks"), String.join("\n", out));
        h.type("/cog retrogenlocal --confirm --radius=99");
        // The real run still only touches loaded chunks, 49 of them.
        assertTrue(waitFor(() -> h.printed("Retrogenlocal done: processed 49 loaded chunks (maxY=45)."), 10000));
    }

    @Test
    void moreoresAddsOreOncePerWorldAndNeedsOperator() throws Exception {
        int before = h.count("Ore_Shinium_Stone");
        assertTrue(has(h.type("/moreores"), "Adding configured ores underground"));
        // A second call while the first pass runs is refused.
        assertTrue(has(h.type("/moreores"), "An extra ore pass is already running in this world."));
        assertTrue(waitFor(() -> h.printed("ore blocks across 9 loaded chunks."), 10000));
        assertTrue(h.count("Ore_Shinium_Stone") > before);
        // Without operator status the command refuses; op is turned back on for the other tests.
        h.type("op off");
        assertTrue(has(h.type("/moreores"), "Only the single-player owner, a server operator, or a player with oregenlibrary.moreores can use this command."));
        h.type("op on");
    }
}

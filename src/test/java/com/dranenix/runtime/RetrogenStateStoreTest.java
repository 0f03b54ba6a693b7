/*
 * Checks RetrogenStateStore, a static store of per-world retrogen records together with a mod
 * snapshot, deferred ore-key changes and one pending action. The per-world records are injected,
 * seen and processed chunks, ore placements and player-placed blocks. configureSaveDirectory
 * selects a save root and loads its files, and flush or flushIfDirty writes the checkpoint,
 * snapshot and pending files. The cases cover the round trip through disk and the import of older
 * per-world files. They also cover key normalisation, the player-placed distance check, and the
 * refusal to write over a checkpoint that cannot be read.
 */
package com.dranenix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranenix.runtime.RetrogenStateStore.DeferredRetroChanges;
import com.dranenix.runtime.RetrogenStateStore.PendingRetroAction;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Static store: each test uses its own root inside one class-wide folder (old roots get flushed on a switch). */
class RetrogenStateStoreTest {

    /**
     * The world passed to configureSaveDirectory; when read back, the pending action's target
     * chunks are filed under it.
     */
    private static final String W = "default";
    /** Block ids no asset map knows, so the records carry no block keys. */
    private static final int ORE_ID = 900_001;
    private static final int HOST_ID = 900_002;

    @TempDir
    static Path roots;

    /**
     * Points the store at a fresh subfolder, which keeps each test's state apart even though the
     * store is static.
     */
    private static Path use(String name) {
        Path root = roots.resolve(name);
        RetrogenStateStore.configureSaveDirectory(root, W);
        return root;
    }

    @Test
    void flushWritesTheCheckpointAndANewConfigureReadsItBack() throws IOException {
        Path root = use("persist");
        // Ore keys have the form "pack||ore"; only the pack part is lower-cased, so "MyPack||Iron"
        // is later found as "mypack||Iron".
        RetrogenStateStore.recordPlacement(W, 40, 20, -5, "MyPack||Iron", ORE_ID, HOST_ID);
        RetrogenStateStore.markChunkInjected(W, 1, -1);
        RetrogenStateStore.markChunkOresProcessed(W, 1, -1, Set.of("MyPack||Iron"));
        RetrogenStateStore.recordPlayerPlacedBlock(W, 100, 64, 100, "Rock_Stone");
        RetrogenStateStore.setModSnapshot(Map.of("MyPack", Map.of("Iron", "sig1")));
        RetrogenStateStore.mergeDeferredChanges(Set.of("MyPack||Gold"), Set.of());
        // awaitingApproval with one ore key and one target chunk makes the pending action
        // non-empty, so flush writes pending_retrogen.json.
        PendingRetroAction pending = new PendingRetroAction();
        pending.awaitingApproval = true;
        pending.injectOreKeys.add("mypack||Iron");
        pending.targetChunkKeys.add(RetrogenStateStore.chunkKey(3, 4));
        RetrogenStateStore.setPendingAction(pending);
        RetrogenStateStore.flush();

        Path dir = root.resolve("oregenlibrary");
        // The checkpoint carries schema 6, and the snapshot stores the pack name lower-cased.
        assertTrue(Files.readString(dir.resolve("retrogen_state.json")).contains("\"schema\": 6"));
        assertTrue(Files.readString(dir.resolve("mod_snapshot.json")).contains("mypack"));
        assertTrue(Files.exists(dir.resolve("oregen-data/pending_retrogen.json")));

        // Switching roots drops the in-memory state, so the values read back after returning to
        // "persist" must have come from disk.
        use("elsewhere");
        assertTrue(RetrogenStateStore.getInjectedChunkKeysSnapshot(W).isEmpty(), "a new root starts empty");
        assertNull(RetrogenStateStore.getPendingActionCopy());

        use("persist");
        long chunk = RetrogenStateStore.chunkKey(1, -1);
        assertEquals(Set.of(chunk), RetrogenStateStore.getInjectedChunkKeysSnapshot(W));
        assertEquals(Set.of(chunk), RetrogenStateStore.getChunksWithPlacementsForOres(W, Set.of("mypack||Iron")));
        assertTrue(RetrogenStateStore.getMissingOreKeysForChunk(W, 1, -1, Set.of("MYPACK||Iron")).isEmpty());
        // The block recorded at (100, 64, 100) is one step from (100, 64, 101), which is within
        // radius 1.
        assertTrue(RetrogenStateStore.isNearPlayerPlaced(W, 100, 64, 101, 1));
        assertEquals(Map.of("mypack", Map.of("Iron", "sig1")), RetrogenStateStore.getModSnapshotCopy());
        assertEquals(Set.of("mypack||Gold"), RetrogenStateStore.getDeferredChangesCopy().injectOreKeys);
        PendingRetroAction loaded = RetrogenStateStore.getPendingActionCopy();
        assertNotNull(loaded);
        assertTrue(loaded.awaitingApproval);
        assertEquals(Set.of("mypack||Iron"), loaded.injectOreKeys);
        assertEquals(Map.of(W, Set.of(RetrogenStateStore.chunkKey(3, 4))), loaded.targetChunks);

        // After the pending action is cleared, flushIfDirty deletes the pending file instead of
        // writing an empty one.
        RetrogenStateStore.clearPendingAction();
        RetrogenStateStore.flushIfDirty();
        assertFalse(Files.exists(dir.resolve("oregen-data/pending_retrogen.json")), "no job, no pending file");
    }

    @Test
    void legacyPerWorldFilesAreMergedWithTheirDeferredRemovals() throws IOException {
        // Older layouts kept one oregenlibrary folder per world under worlds/<name>, with schema 5
        // and chunks written as "x:z" strings; configuring the root imports them under the
        // folder's world name.
        Path root = roots.resolve("legacy");
        Path old = root.resolve("worlds/alpha/oregenlibrary");
        Files.createDirectories(old.resolve("oregen-data"));
        Files.writeString(old.resolve("retrogen_state.json"), "{\"schema\": 5, \"injectedChunks\": [\"2:3\"]}");
        Files.writeString(old.resolve("oregen-data/pending_retrogen.json"),
                "{\"injectOreKeys\": [\"p||Iron\"], \"deferredRemoveOreKeys\": [\"p||Gold\"]}");
        RetrogenStateStore.configureSaveDirectory(root, W);
        assertEquals(Set.of(RetrogenStateStore.chunkKey(2, 3)), RetrogenStateStore.getInjectedChunkKeysSnapshot("alpha"));
        PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        assertEquals(Set.of("p||Iron"), pending.injectOreKeys);
        assertEquals(Set.of("p||Gold"), pending.deferredRemoveOreKeys);
    }

    @Test
    void aChunkMarkedSeenIsInTheSeenSnapshot() {
        use("seen");
        RetrogenStateStore.markChunkSeen(W, 7, -2);
        assertEquals(Set.of(RetrogenStateStore.chunkKey(7, -2)), RetrogenStateStore.getSeenChunkKeysSnapshot(W));
    }

    @Test
    void mergeDeferredChangesNormalisesAndUnions() throws InterruptedException {
        use("deferred");
        assertFalse(RetrogenStateStore.hasDeferredChanges());
        // Each key is trimmed around "||" and its pack lower-cased; a key without "||" gets an
        // empty pack part, and blank keys are dropped.
        RetrogenStateStore.mergeDeferredChanges(Set.of(" MyPack || Iron ", "Gold", "  "), Set.of("MyPack||Iron"));
        DeferredRetroChanges first = RetrogenStateStore.getDeferredChangesCopy();
        assertEquals(Set.of("mypack||Iron", "||Gold"), first.injectOreKeys);
        assertEquals(Set.of("mypack||Iron"), first.removeOreKeys, "a key may be both injected and removed");
        assertTrue(first.updatedAtMillis > 0);

        // Waits long enough that any new timestamp would differ from the first.
        Thread.sleep(5);
        // A null removal set is accepted, and a key already present adds nothing.
        RetrogenStateStore.mergeDeferredChanges(Set.of("mypack||Iron"), null);
        assertEquals(first.updatedAtMillis, RetrogenStateStore.getDeferredChangesCopy().updatedAtMillis,
                "nothing new, no new timestamp");

        RetrogenStateStore.mergeDeferredChanges(Set.of("OtherPack||Copper"), Set.of("Gold"));
        DeferredRetroChanges second = RetrogenStateStore.getDeferredChangesCopy();
        assertEquals(Set.of("mypack||Iron", "||Gold", "otherpack||Copper"), second.injectOreKeys);
        assertEquals(Set.of("mypack||Iron", "||Gold"), second.removeOreKeys);

        RetrogenStateStore.clearDeferredChanges();
        assertFalse(RetrogenStateStore.hasDeferredChanges());
    }

    @Test
    void playerPlacedBlocksKeepRetrogenAway() {
        use("player");
        RetrogenStateStore.recordPlacement(W, 5, 5, 5, "p||Iron", ORE_ID, HOST_ID);
        // Recording a player block on the same cell as an ore placement removes that placement
        // record.
        RetrogenStateStore.recordPlayerPlacedBlock(W, 5, 5, 5, "Rock_Stone");
        assertTrue(RetrogenStateStore.getChunksWithPlacementsForOres(W, Set.of("p||Iron")).isEmpty(),
                "a player-changed cell loses its placement record");

        RetrogenStateStore.recordPlayerPlacedBlock(W, 31, 64, 0, "Planks");
        RetrogenStateStore.recordPlayerPlacedBlock(W, 0, 0, 200, " ");
        assertFalse(RetrogenStateStore.isNearPlayerPlaced(W, 31, 64, 0, 0), "radius 0 disables the check");
        assertTrue(RetrogenStateStore.isNearPlayerPlaced(W, 32, 64, 0, 1), "face neighbour in the next chunk");
        // (32, 65, 0) is one step off on two axes; it fails at radius 1 yet passes at radius 2, so
        // the distance is not the largest single-axis difference.
        assertFalse(RetrogenStateStore.isNearPlayerPlaced(W, 32, 65, 0, 1), "diagonal is beyond radius 1");
        assertTrue(RetrogenStateStore.isNearPlayerPlaced(W, 32, 65, 0, 2));
        // (31, 64, 32) is 32 along z from the block, equal to the radius, so the bound is
        // inclusive.
        assertTrue(RetrogenStateStore.isNearPlayerPlaced(W, 31, 64, 32, 32), "exactly on the radius");
        assertFalse(RetrogenStateStore.isNearPlayerPlaced(W, 31, 64, 33, 32));
        assertFalse(RetrogenStateStore.isNearPlayerPlaced("other_world", 31, 64, 0, 2));
        assertFalse(RetrogenStateStore.isNearPlayerPlaced(W, 0, 0, 200, 1), "blank block keys are ignored");
    }

    @Test
    void unreadableCheckpointSuspendsPersistenceAndIsKept() throws IOException {
        // A checkpoint without a schema, schema 7, schema 0 and text that is not JSON must each
        // mark the state unhealthy.
        for (String content : new String[] {"{\"placements\": []}", "{\"schema\": 7}", "{\"schema\": 0}", "not json"}) {
            // Each content gets its own root, named from its hash code.
            Path root = roots.resolve("bad" + content.hashCode());
            Path file = root.resolve("oregenlibrary/retrogen_state.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);

            RetrogenStateStore.configureSaveDirectory(root, W);
            assertFalse(RetrogenStateStore.isStateHealthy(), content);
            // The record and both flushes run while the state is unhealthy, and none of them may
            // change the file.
            RetrogenStateStore.recordPlacement(W, 1, 1, 1, "p||Iron", ORE_ID, HOST_ID);
            RetrogenStateStore.flushIfDirty();
            RetrogenStateStore.flush();
            // Moving to a fresh root restores a healthy state, and the unreadable file still holds
            // its original text afterwards.
            use("healthy" + content.hashCode());
            assertTrue(RetrogenStateStore.isStateHealthy());
            assertEquals(content, Files.readString(file), content);
        }
    }
}

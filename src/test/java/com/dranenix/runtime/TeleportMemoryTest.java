/*
 * Checks TeleportMemory, a static store of remembered ore and teleport positions, keyed by a scope
 * and an ore key and saved to one JSON file per root. putOre takes the scope, the key, ore x, y,
 * z, teleport x, y, z and a time in milliseconds. getOre matches the key exactly without case,
 * while getOreByFamily matches by ore name and returns the newest entry. The cases also cover the
 * round trip through the file when roots change, and the rule that a file the store cannot read is
 * never written over.
 */
package com.dranenix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranenix.runtime.TeleportMemory.StoredOre;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Static store: each test uses its own root inside one class-wide folder (old roots get flushed on a switch). */
class TeleportMemoryTest {

    @TempDir
    static Path roots;

    /** Configures <roots>/name/universe/worlds/default and returns the save file of that root. */
    private static Path use(String name) {
        // The save file is resolved two levels above the configured world folder, under
        // universe/oregenlibrary.
        TeleportMemory.configureSaveDirectory(roots.resolve(name).resolve("universe/worlds/default"));
        return roots.resolve(name).resolve("universe/oregenlibrary/teleport_memory.json");
    }

    @Test
    void exactAndFamilyLookup() {
        use("lookup");
        TeleportMemory.putOre("default", "Iron||somepack", 1, 2, 3, 4, 5, 6, 100L);
        TeleportMemory.putOre("default", "Iron||otherpack", 7, 8, 9, 7, 9, 9, 300L);
        TeleportMemory.putOre("default", "Gold", 10, 11, 12, 10, 12, 12, 200L);
        // A blank scope is stored under "world", and a blank key is not stored at all, as the
        // checks below confirm.
        TeleportMemory.putOre("  ", "Copper", 0, 0, 0, 0, 1, 0, 1L);
        TeleportMemory.putOre("default", "   ", 0, 0, 0, 0, 1, 0, 1L);

        StoredOre exact = TeleportMemory.getOre("default", "IRON||SOMEPACK");
        assertNotNull(exact, "exact lookup ignores case");
        assertEquals(1, exact.oreX);
        assertEquals(6, exact.tpZ);
        // "Iron" alone has no pack part, so it does not equal "Iron||somepack"; only the family
        // lookup finds it.
        assertNull(TeleportMemory.getOre("default", "Iron"), "exact lookup needs the pack part");
        assertNull(TeleportMemory.getOre("nether", "Gold"), "scopes are separate");
        assertNotNull(TeleportMemory.getOre(null, "Copper"), "a blank scope is stored as 'world'");
        assertFalse(TeleportMemory.hasOre("default", " "));

        // A key's family is the part before "||", taken without case and without a leading "ore_".
        // Both Iron entries qualify, and the one at time 300 is newer than the one at 100.
        assertEquals(300L, TeleportMemory.getOreByFamily("default", "Iron").timeMillis, "newest of the family");
        assertEquals(300L, TeleportMemory.getOreByFamily("default", "ore_iron").timeMillis);
        // "Ore_Gold||x" reduces to the family gold, which finds the entry stored as plain "Gold"
        // even though the pack parts differ.
        assertEquals(200L, TeleportMemory.getOreByFamily("default", "Ore_Gold||x").timeMillis);
        assertNull(TeleportMemory.getOreByFamily("default", "Silver"));

        // A later put of the same key (any case) replaces; equal times go to the later put.
        TeleportMemory.putOre("default", "iron||SomePack", 20, 21, 22, 20, 22, 22, 300L);
        assertEquals(20, TeleportMemory.getOre("default", "Iron||somepack").oreX);
        // Because it won the tie at time 300, the replacement is also the family's newest entry.
        assertEquals(20, TeleportMemory.getOreByFamily("default", "Iron").oreX);
    }

    @Test
    void flushedEntriesAreReadBackFromTheRootFile() throws IOException {
        Path fileA = use("a");
        TeleportMemory.putOre("default", "Iron||somepack", 1, 2, 3, 4, 5, 6, 100L);
        TeleportMemory.flush();
        // The root file carries schema 1.
        assertTrue(Files.readString(fileA).contains("\"schema\": 1"));

        // Not flushed explicitly: the switch to another root writes it to A first.
        TeleportMemory.putOre("default", "Gold||somepack", 7, 8, 9, 10, 11, 12, 200L);
        use("b");
        // Root B is a separate folder, so none of root A's entries are visible there.
        assertNull(TeleportMemory.getOre("default", "Iron||somepack"), "root B starts empty");

        use("a");
        // Back on root A, both entries come from its file: Iron from the explicit flush, Gold from
        // the write made on the switch.
        StoredOre iron = TeleportMemory.getOre("default", "Iron||somepack");
        assertNotNull(iron);
        assertEquals(3, iron.oreZ);
        assertEquals(5, iron.tpY);
        assertEquals(100L, iron.timeMillis);
        assertEquals(200L, TeleportMemory.getOreByFamily("default", "Ore_Gold").timeMillis);
    }

    @Test
    void unreadableFileIsNeverOverwritten() throws IOException {
        // A missing schema, schema 2 and broken JSON each make the file unreadable for the store.
        for (String content : new String[] {"{\"entries\": []}", "{\"schema\": 2, \"entries\": []}", "{oops"}) {
            Path root = roots.resolve("bad" + content.hashCode());
            Path file = root.resolve("oregenlibrary/teleport_memory.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);

            TeleportMemory.configureSaveDirectory(root);
            // Puts and lookups keep working in memory while writing is suspended.
            TeleportMemory.putOre("default", "Iron", 1, 2, 3, 4, 5, 6, 100L);
            assertNotNull(TeleportMemory.getOre("default", "Iron"), "memory still works");
            // Neither flush may touch the unreadable file.
            TeleportMemory.flush();
            TeleportMemory.flushIfDirty();
            use("healthy" + content.hashCode());
            assertEquals(content, Files.readString(file), content);
        }
        // A healthy root persists again after the switch.
        Path ok = use("healthy-final");
        TeleportMemory.putOre("default", "Iron", 1, 2, 3, 4, 5, 6, 100L);
        // The file appears, which shows the put marked the fresh root dirty and that suspended
        // writing did not carry over.
        TeleportMemory.flushIfDirty();
        assertTrue(Files.exists(ok));
    }
}

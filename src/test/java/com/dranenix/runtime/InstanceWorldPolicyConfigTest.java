/*
 * Checks how InstanceWorldPolicyConfig loads its JSON file and sorts world names by prefix. Each
 * case writes a file into its own subfolder, loads it, then checks the normalised prefix lists and
 * the instance, ignored and blacklist predicates. Together the cases show several behaviours: a
 * missing file is created with defaults, and names and prefixes are trimmed and lower-cased before
 * matching. Empty lists fall back to defaults, a disabled policy matches nothing, and unparsable
 * JSON gives defaults without touching the file.
 */
package com.dranenix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceWorldPolicyConfigTest {

    @TempDir
    Path tmp;

    /**
     * Gives every config its own folder, so loads in one test never read each other's file; parent
     * folders must exist before the write.
     */
    private InstanceWorldPolicyConfig loadWith(String name, String json) throws IOException {
        Path file = tmp.resolve(name).resolve("oregenlibrary-data/oregenlibrary-instance-worlds.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        return InstanceWorldPolicyConfig.load(tmp.resolve(name));
    }

    @Test
    void defaultFileIsWrittenWhenAbsent() throws IOException {
        // No file exists yet, so load has to create the data folder and the default file itself,
        // and report its absolute path.
        InstanceWorldPolicyConfig cfg = InstanceWorldPolicyConfig.load(tmp);

        Path file = tmp.resolve("oregenlibrary-data/oregenlibrary-instance-worlds.json");
        assertEquals(file.toAbsolutePath(), cfg.getFilePath());
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertTrue(written.get("enabled").getAsBoolean());
        assertEquals("[\"instance-\"]", written.get("instanceWorldPrefixes").toString());
        assertEquals("[\"instance-\"]", written.get("ignoredInstanceWorldPrefixes").toString());
        assertEquals("[]", written.get("blacklistedWorldPrefixes").toString());

        assertTrue(cfg.isEnabled());
        // Padding and upper case still match, so the name is trimmed and lower-cased before it is
        // compared with "instance-".
        assertTrue(cfg.isInstanceWorld(" Instance-Dungeon1 "));
        assertTrue(cfg.isIgnoredInstanceWorld("instance-dungeon1"));
        assertFalse(cfg.isInstanceWorld("default"));
        assertFalse(cfg.isInstanceWorld(null));
        assertFalse(cfg.isBlacklistedWorld("instance-dungeon1"));
    }

    @Test
    void prefixesAreNormalisedAndEmptyListsFallBack() throws IOException {
        // Prefix entries are trimmed, lower-cased and stripped of trailing '*', and null or blank
        // results are dropped. "*" and "  " both vanish, so the ignored list ends up empty and
        // takes the default, while "  Arena_** " becomes "arena_".
        InstanceWorldPolicyConfig fallback = loadWith("a", "{\"instanceWorldPrefixes\": [],"
                + " \"ignoredInstanceWorldPrefixes\": [\"*\", \"  \"],"
                + " \"blacklistedWorldPrefixes\": [\"  Arena_** \", null]}");
        assertEquals(List.of("instance-"), fallback.getInstanceWorldPrefixes());
        assertEquals(List.of("instance-"), fallback.getIgnoredInstanceWorldPrefixes());
        assertTrue(fallback.isBlacklistedWorld("ARENA_1"));
        // "arena" lacks the underscore of the normalised prefix "arena_", so it is not
        // blacklisted.
        assertFalse(fallback.isBlacklistedWorld("arena"));

        InstanceWorldPolicyConfig custom = loadWith("b", "{\"instanceWorldPrefixes\": [\" Dungeon-* \", \"dungeon-\"],"
                + " \"ignoredInstanceWorldPrefixes\": [\"Dungeon-Portals_*\", \"arena-\"]}");
        // " Dungeon-* " and "dungeon-" normalise to the same prefix, which is kept once.
        assertEquals(List.of("dungeon-"), custom.getInstanceWorldPrefixes());
        assertEquals(List.of("dungeon-portals_", "arena-"), custom.getIgnoredInstanceWorldPrefixes());
        assertFalse(custom.isIgnoredInstanceWorld("arena-1"), "ignored only if also an instance world");
        assertTrue(custom.isInstanceWorld("dungeon-crypt"));
        assertFalse(custom.isIgnoredInstanceWorld("dungeon-crypt"), "instance world, but not ignored");
        assertTrue(custom.isIgnoredInstanceWorld("DUNGEON-PORTALS_A"));
        assertFalse(custom.isInstanceWorld("instance-1"), "the default prefix is replaced");

        // With instanceWorldPrefixes absent and the ignored list empty, the ignored list falls
        // back to the instance list.
        InstanceWorldPolicyConfig empty = loadWith("c", "{\"ignoredInstanceWorldPrefixes\": []}");
        assertEquals(List.of("instance-"), empty.getIgnoredInstanceWorldPrefixes(), "copy of the instance list");
    }

    @Test
    void disabledPolicyMatchesNothing() throws IOException {
        InstanceWorldPolicyConfig cfg = loadWith("off", "{\"enabled\": false,"
                + " \"instanceWorldPrefixes\": [\"inst-\"], \"blacklistedWorldPrefixes\": [\"arena\"]}");
        assertFalse(cfg.isEnabled());
        assertFalse(cfg.isInstanceWorld("inst-1"));
        assertFalse(cfg.isIgnoredInstanceWorld("inst-1"));
        assertFalse(cfg.isBlacklistedWorld("arena"));
    }

    @Test
    void unreadableFileGivesDefaultsAndIsKept() throws IOException {
        // The JSON stops mid-array, so parsing fails; every setting reverts to its default,
        // enabled included, and the file keeps its text.
        String broken = "{\"enabled\": false, \"instanceWorldPrefixes\": [\"x-\"";
        InstanceWorldPolicyConfig cfg = loadWith("broken", broken);
        assertTrue(cfg.isEnabled());
        assertEquals(List.of("instance-"), cfg.getInstanceWorldPrefixes());
        assertTrue(cfg.isIgnoredInstanceWorld("instance-1"));
        assertEquals(broken, Files.readString(cfg.getFilePath()));
    }
}

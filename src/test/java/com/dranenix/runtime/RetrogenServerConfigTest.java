/*
 * Checks RetrogenServerConfig loading. A missing file is created with defaults that read back
 * unchanged. Each invalid field falls back to its own default while valid neighbours are kept, and
 * content that is not a JSON object gives all defaults.
 */
package com.dranenix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranenix.runtime.RetrogenServerConfig.RetroPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RetrogenServerConfigTest {

    @TempDir
    Path tmp;

    /**
     * The default values every fallback case is compared with.
     */
    private static void assertDefaults(RetrogenServerConfig cfg) {
        assertEquals(RetroPolicy.PROMPT, cfg.getRetroPolicy());
        assertEquals(310, cfg.getRetrogenMaxY());
        assertFalse(cfg.isBlockScanCleanupEnabled());
        assertFalse(cfg.isForceExcludeSurfaceDuringRetrogen());
        assertEquals(2, cfg.getPlayerPlacedExclusionRadius());
        assertEquals(List.of(), cfg.getPromptPermissionNodes());
    }

    /**
     * Also asserts that loading leaves an existing file's text untouched, whatever it contains.
     */
    private RetrogenServerConfig loadWith(String name, String json) throws IOException {
        Path file = tmp.resolve(name);
        Files.writeString(file, json);
        RetrogenServerConfig cfg = RetrogenServerConfig.load(file);
        assertEquals(json, Files.readString(file), "an existing file is never rewritten");
        return cfg;
    }

    @Test
    void firstLoadWritesTheDefaultFile() throws IOException {
        Path file = tmp.resolve("data/oregenlibrary-retrogen.json");
        // The parent "data" folder does not exist yet, so load has to create it before writing the
        // default file.
        assertDefaults(RetrogenServerConfig.load(file));

        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("PROMPT", written.get("retroPolicy").getAsString());
        assertEquals(310, written.get("retrogenMaxY").getAsInt());
        assertEquals(2, written.get("playerPlacedExclusionRadius").getAsInt());
        assertFalse(written.get("blockScanCleanup").getAsBoolean());
        assertEquals(500, written.getAsJsonObject("immediateSweep").get("periodMs").getAsInt());
        // the written file reads back to the same values
        assertDefaults(RetrogenServerConfig.load(file));
    }

    @Test
    void eachBadValueFallsBackAloneAndUnparsableFilesGiveDefaults() throws IOException {
        // An unknown policy name, retrogenMaxY 999, a quoted "true" and a negative radius each
        // revert on their own, while blockScanCleanup true is kept.
        RetrogenServerConfig mixed = loadWith("mixed.json", "{\"retroPolicy\": \"SOMETIMES\", \"retrogenMaxY\": 999,"
                + " \"blockScanCleanup\": true, \"forceExcludeSurfaceDuringRetrogen\": \"true\","
                + " \"playerPlacedExclusionRadius\": -2,"
                + " \"promptPermissionNodes\": [\" ore.prompt \", \"\", 5, \"ore.prompt\", \"Admin.X\"]}");
        assertEquals(RetroPolicy.PROMPT, mixed.getRetroPolicy());
        assertEquals(310, mixed.getRetrogenMaxY());
        assertTrue(mixed.isBlockScanCleanupEnabled(), "valid value beside bad ones is kept");
        assertFalse(mixed.isForceExcludeSurfaceDuringRetrogen(), "a string is not a boolean");
        assertEquals(2, mixed.getPlayerPlacedExclusionRadius());
        // Permission nodes are trimmed, blanks and non-strings are dropped, duplicates collapse in
        // first-seen order, and case is kept.
        assertEquals(List.of("ore.prompt", "Admin.X"), mixed.getPromptPermissionNodes());

        // The policy is matched after trimming and without case, and 319.0 counts as a whole
        // number. A radius of 0 is accepted, and a single string where a list is expected gives an
        // empty list.
        RetrogenServerConfig edges = loadWith("edges.json", "{\"retroPolicy\": \" auto_decline \","
                + " \"retrogenMaxY\": 319.0, \"playerPlacedExclusionRadius\": 0, \"promptPermissionNodes\": \"a\"}");
        assertEquals(RetroPolicy.AUTO_DECLINE, edges.getRetroPolicy());
        assertEquals(319, edges.getRetrogenMaxY());
        assertEquals(0, edges.getPlayerPlacedExclusionRadius());
        assertEquals(List.of(), edges.getPromptPermissionNodes());

        // A truncated object, a top-level array and an empty file are each unusable as a whole, so
        // every field takes its default.
        assertDefaults(loadWith("broken.json", "{\"retroPolicy\": \"AUTO_ACCEPT\", \"retrogenMaxY\": 100"));
        assertDefaults(loadWith("array.json", "[{\"retroPolicy\": \"AUTO_ACCEPT\"}]"));
        assertDefaults(loadWith("empty.json", ""));
    }
}

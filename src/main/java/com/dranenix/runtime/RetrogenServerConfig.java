/*
 * Loads the server-level retrogen settings: the policy for new ores (prompt, auto-decline or
 * auto-accept), the retrogen height limit, the block-scan cleanup and surface switches, the
 * player-placed exclusion radius, extra prompt permission nodes, and the tuning of the loaded-chunk
 * sweep. load() resolves the file path, writes a default file if none exists, parses it with Gson,
 * and checks each value on its own: a missing, mistyped or out-of-range value takes its default
 * while the other values are kept, and a file that cannot be read or parsed gives all defaults.
 * The loaded config is immutable, so a changed file needs a new load call.
 */
package com.dranenix.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Server retrogen config loaded from:
 * - ./mods/oregenlibrary-data/oregenlibrary-retrogen.json (relative to the working directory)
 *
 * Unlike the instance-world policy there is no per-save copy: the same file applies to every
 * world the server runs.
 */
public final class RetrogenServerConfig {

    private static final String FILE_NAME = "oregenlibrary-retrogen.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Valid range of retrogenMaxY; 319 is the last block row of the world. */
    private static final int MIN_MAX_Y = 1;
    private static final int MAX_MAX_Y = 319;

    /**
     * Largest accepted exclusion radius. Up to 32 the player-placed lookup stays within the 3 by 3
     * chunks around the block, and it runs once per candidate ore block.
     */
    private static final int MAX_EXCLUSION_RADIUS = 32;

    /**
     * What happens when a reload finds ores that existing chunks have never had.
     */
    public enum RetroPolicy {
        /** New ores wait until a permitted player approves them in the retrogen prompt. */
        PROMPT,
        /** New ores are deferred without asking; only cleanup of removed ores goes ahead. */
        AUTO_DECLINE,
        /** New ores are queued for retrogen without asking ("Retrogen queued automatically"). */
        AUTO_ACCEPT
    }

    /**
     * Limits of the sweep that works through approved retrogen on already loaded chunks. Read once
     * when the plugin is built and never reloaded, hence "Locked" in the loader's name.
     */
    public static final class ImmediateSweepTuning {
        /** Delay between sweeps in ms; the plugin raises anything below 50 to 50. */
        public final int periodMs;
        /** Wall-clock budget of one sweep in ms. */
        public final int timeBudgetMs;
        /** Loaded chunks looked at per sweep at most. */
        public final int scanBudget;
        /** Chunks actually processed per sweep at most. */
        public final int chunkBudget;
        /** After a player joins, sweeps wait this long in ms; 0 disables the wait. */
        public final int joinGraceMs;

        private ImmediateSweepTuning(int periodMs, int timeBudgetMs, int scanBudget, int chunkBudget, int joinGraceMs) {
            this.periodMs = periodMs;
            this.timeBudgetMs = timeBudgetMs;
            this.scanBudget = scanBudget;
            this.chunkBudget = chunkBudget;
            this.joinGraceMs = joinGraceMs;
        }
    }

    /** Never null; an unknown name in the file gives PROMPT. */
    private final RetroPolicy retroPolicy;

    /** Highest Y that retrogen injects into and that removed-ore scans examine, 1..319. */
    private final int retrogenMaxY;

    /** Enables block-scan removal of ores from removed packs and the passive placeholder cleanup. */
    private final boolean blockScanCleanup;

    /** Forces every ore to stay off exposed surfaces while retrogen runs. */
    private final boolean forceExcludeSurfaceDuringRetrogen;

    /** Retrogen skips blocks within this many blocks of a player-placed block; 0 turns this off. */
    private final int playerPlacedExclusionRadius;

    /** Trimmed, non-blank and deduplicated; checked before the plugin's own fallback nodes. */
    private final List<String> promptPermissionNodes;

    /**
     * The field initializers supply the defaults both for writeDefault and for every value that
     * is missing or invalid in a parsed file, since readModel starts from a fresh instance and only
     * overwrites the values that pass validation.
     */
    private static final class JsonModel {
        // Default: ask before retrogen adds new ores to existing chunks.
        RetroPolicy retroPolicy = RetroPolicy.PROMPT;

        // Default: the world-top clamp used elsewhere in the plugin.
        Integer retrogenMaxY = 310;

        Boolean blockScanCleanup = Boolean.FALSE;

        Boolean forceExcludeSurfaceDuringRetrogen = Boolean.FALSE;

        // Default: keep ore out of the placed block itself and a 2-block shell around it.
        Integer playerPlacedExclusionRadius = 2;

        // Default: no extra nodes; ops, the singleplayer owner and the built-in nodes still apply.
        List<String> promptPermissionNodes = List.of();

        SweepModel immediateSweep = new SweepModel();

        /**
         * Written into the default file as guidance; load never reads it back.
         */
        List<String> notes = List.of(
                "retroPolicy: PROMPT (ask a permitted player), AUTO_DECLINE (defer new ores, only clean up removed ones) or AUTO_ACCEPT (queue new ores without asking). Case-insensitive.",
                "retrogenMaxY: highest Y (1..319) that retrogen and removed-ore scans touch.",
                "blockScanCleanup: scan blocks to remove ores of removed packs and leftover placeholders.",
                "forceExcludeSurfaceDuringRetrogen: never place retrogen ore on an exposed surface.",
                "playerPlacedExclusionRadius: skip retrogen within this many blocks (0..32) of player-placed blocks; 0 disables.",
                "promptPermissionNodes: extra permission nodes allowed to answer the retrogen prompt.",
                "immediateSweep: periodMs, timeBudgetMs, scanBudget, chunkBudget and joinGraceMs of the loaded-chunk sweep; read at startup only.",
                "An invalid or missing value falls back to its default; the other values are kept."
        );
    }

    /**
     * Defaults and valid ranges of the sweep tuning, kept as a nested object in the file.
     */
    private static final class SweepModel {
        // 1..60000; the plugin raises values below 50 to 50.
        Integer periodMs = 500;
        // 1..1000
        Integer timeBudgetMs = 6;
        // 1..65536
        Integer scanBudget = 2048;
        // 1..1024
        Integer chunkBudget = 16;
        // 0..600000; 0 disables the wait after a join.
        Integer joinGraceMs = 0;
    }

    private RetrogenServerConfig(RetroPolicy retroPolicy,
                                 int retrogenMaxY,
                                 boolean blockScanCleanup,
                                 boolean forceExcludeSurfaceDuringRetrogen,
                                 int playerPlacedExclusionRadius,
                                 List<String> promptPermissionNodes) {
        this.retroPolicy = retroPolicy;
        this.retrogenMaxY = retrogenMaxY;
        this.blockScanCleanup = blockScanCleanup;
        this.forceExcludeSurfaceDuringRetrogen = forceExcludeSurfaceDuringRetrogen;
        this.playerPlacedExclusionRadius = playerPlacedExclusionRadius;
        // readModel always supplies a non-null list without null entries.
        this.promptPermissionNodes = List.copyOf(promptPermissionNodes);
    }

    public static RetrogenServerConfig load() {
        return load(null);
    }

    /**
     * Loads the given config file instead of the default one; a null file means
     * ./mods/oregenlibrary-data/oregenlibrary-retrogen.json. Never returns null.
     */
    public static RetrogenServerConfig load(Path file) {
        JsonModel model = readModel(resolveConfigPath(file));
        return new RetrogenServerConfig(
                model.retroPolicy,
                model.retrogenMaxY,
                model.blockScanCleanup,
                model.forceExcludeSurfaceDuringRetrogen,
                model.playerPlacedExclusionRadius,
                model.promptPermissionNodes
        );
    }

    /**
     * Reads the sweep tuning from the same file as load(). Never returns null.
     */
    public static ImmediateSweepTuning loadImmediateSweepTuningLocked() {
        SweepModel s = readModel(resolveConfigPath(null)).immediateSweep;
        return new ImmediateSweepTuning(s.periodMs, s.timeBudgetMs, s.scanBudget, s.chunkBudget, s.joinGraceMs);
    }

    private static Path resolveConfigPath(Path file) {
        if (file != null) return file.toAbsolutePath().normalize();

        // Relative to the working directory, under ./mods
        return Path.of("mods").resolve("oregenlibrary-data").resolve(FILE_NAME).toAbsolutePath().normalize();
    }

    /**
     * Returns a model holding only valid values: everything the file gets wrong keeps the
     * initializer default.
     */
    private static JsonModel readModel(Path p) {
        // Only a missing file is replaced; an existing file that cannot be read or parsed is left
        // as is and the defaults are used.
        if (Files.notExists(p)) {
            writeDefault(p);
        }

        JsonModel model = new JsonModel();
        JsonObject root = null;
        try {
            String json = Files.readString(p, StandardCharsets.UTF_8);
            // Gson returns null for empty content; a root that is not an object, such as [] or 5,
            // is treated like unparsable content.
            JsonElement parsed = GSON.fromJson(json, JsonElement.class);
            if (parsed != null && parsed.isJsonObject()) root = parsed.getAsJsonObject();
        } catch (Throwable ignored) {
            // ignore read/parse errors; fall back to defaults
        }
        if (root == null) return model;

        RetroPolicy policy = readPolicy(root.get("retroPolicy"));
        if (policy != null) model.retroPolicy = policy;

        Integer maxY = readInt(root.get("retrogenMaxY"), MIN_MAX_Y, MAX_MAX_Y);
        if (maxY != null) model.retrogenMaxY = maxY;

        Boolean blockScan = readBoolean(root.get("blockScanCleanup"));
        if (blockScan != null) model.blockScanCleanup = blockScan;

        Boolean excludeSurface = readBoolean(root.get("forceExcludeSurfaceDuringRetrogen"));
        if (excludeSurface != null) model.forceExcludeSurfaceDuringRetrogen = excludeSurface;

        // A negative radius is rejected rather than read as "off", so a typo such as -2 for 2
        // keeps the protection.
        Integer radius = readInt(root.get("playerPlacedExclusionRadius"), 0, MAX_EXCLUSION_RADIUS);
        if (radius != null) model.playerPlacedExclusionRadius = radius;

        List<String> nodes = readNodeList(root.get("promptPermissionNodes"));
        if (nodes != null) model.promptPermissionNodes = nodes;

        // Each sweep value is checked on its own as well; a missing or non-object "immediateSweep"
        // keeps all five defaults.
        JsonElement sweepElement = root.get("immediateSweep");
        if (sweepElement != null && sweepElement.isJsonObject()) {
            JsonObject sweep = sweepElement.getAsJsonObject();
            SweepModel s = model.immediateSweep;
            // Zero scan or chunk budgets would stop the sweep for good, so budgets start at 1.
            Integer v;
            if ((v = readInt(sweep.get("periodMs"), 1, 60_000)) != null) s.periodMs = v;
            if ((v = readInt(sweep.get("timeBudgetMs"), 1, 1_000)) != null) s.timeBudgetMs = v;
            if ((v = readInt(sweep.get("scanBudget"), 1, 65_536)) != null) s.scanBudget = v;
            if ((v = readInt(sweep.get("chunkBudget"), 1, 1_024)) != null) s.chunkBudget = v;
            if ((v = readInt(sweep.get("joinGraceMs"), 0, 600_000)) != null) s.joinGraceMs = v;
        }

        return model;
    }

    private static void writeDefault(Path p) {
        try {
            Path parent = p.getParent();
            if (parent != null) Files.createDirectories(parent);

            JsonModel model = new JsonModel();
            String json = GSON.toJson(model);

            // CREATE_NEW fails if the file appeared after the existence check; that failure is
            // swallowed and the existing file is kept.
            try (BufferedWriter bw = Files.newBufferedWriter(p, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                bw.write(json);
            }
        } catch (Throwable ignored) {
            // If write fails, load() falls back to the default model.
        }
    }

    /**
     * A JSON whole number within min..max, or null. Strings such as "310", fractions such as
     * 310.5 and numbers beyond the int range all give null; 310.0 counts as 310.
     */
    private static Integer readInt(JsonElement e, int min, int max) {
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive prim = e.getAsJsonPrimitive();
        if (!prim.isNumber()) return null;
        try {
            int v = prim.getAsBigDecimal().intValueExact();
            return (v >= min && v <= max) ? v : null;
        } catch (ArithmeticException | NumberFormatException ignored) {
            return null;
        }
    }

    /** A JSON true or false, or null; strings such as "true" are not accepted. */
    private static Boolean readBoolean(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive prim = e.getAsJsonPrimitive();
        return prim.isBoolean() ? prim.getAsBoolean() : null;
    }

    /**
     * A policy name matched after trimming and ignoring case, so " auto_accept " gives
     * AUTO_ACCEPT; anything else gives null.
     */
    private static RetroPolicy readPolicy(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return null;
        String name = e.getAsString().trim().toUpperCase(Locale.ROOT);
        for (RetroPolicy policy : RetroPolicy.values()) {
            if (policy.name().equals(name)) return policy;
        }
        return null;
    }

    /**
     * An array of nodes, or null when the value is not an array. Inside an array, entries that
     * are not strings or are blank are dropped and the rest trimmed; the LinkedHashSet removes
     * duplicates while keeping first-seen order. Case is kept.
     */
    private static List<String> readNodeList(JsonElement e) {
        if (e == null || !e.isJsonArray()) return null;
        JsonArray array = e.getAsJsonArray();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (JsonElement item : array) {
            if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) continue;
            String n = item.getAsString().trim();
            if (!n.isEmpty()) out.add(n);
        }
        return new ArrayList<>(out);
    }

    // ---- API ----

    public RetroPolicy getRetroPolicy() { return retroPolicy; }

    public int getRetrogenMaxY() { return retrogenMaxY; }

    public boolean isBlockScanCleanupEnabled() { return blockScanCleanup; }

    public boolean isForceExcludeSurfaceDuringRetrogen() { return forceExcludeSurfaceDuringRetrogen; }

    public int getPlayerPlacedExclusionRadius() { return playerPlacedExclusionRadius; }

    public List<String> getPromptPermissionNodes() { return promptPermissionNodes; }
}

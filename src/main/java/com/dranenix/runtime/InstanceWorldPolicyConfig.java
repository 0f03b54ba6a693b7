/*
 * Loads the JSON policy that sorts worlds by name prefix into instance worlds, ignored instance
 * worlds and blacklisted worlds, and answers those three questions. load() resolves the file path,
 * writes a default file if none exists, parses it with Gson, and falls back to built-in defaults
 * on any read or parse error. Prefixes are trimmed, lowercased, stripped of trailing '*' and
 * deduplicated; world names are trimmed and lowercased before startsWith matching. The loaded
 * policy is immutable, so a changed file needs a new load call.
 */
package com.dranenix.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Instance-world policy loaded from:
 * - {saveDir}/oregenlibrary-data/oregenlibrary-instance-worlds.json, or
 * - ./mods/oregenlibrary-data/oregenlibrary-instance-worlds.json when no save directory is given
 *
 * This controls which worlds OreGenLibrary treats as "instance worlds" (ignored by default).
 * Spawn rules can opt in with includeSpecificInstanceWorldInjection and an Instance include
 * naming this world.
 *
 * Blacklisting is a separate, harder policy: blacklisted worlds are excluded from generation
 * and cleanup, even for rules that opt into instance worlds.
 */
public final class InstanceWorldPolicyConfig {

    private static final String FILE_NAME = "oregenlibrary-instance-worlds.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Absolute, normalized path of the policy file, exposed through getFilePath.
     */
    private final Path filePath;

    /**
     * When false, all three checks answer false, so no world is treated as instance, ignored or
     * blacklisted.
     */
    private final boolean enabled;

    /** Worlds we treat as instance worlds. Rules can opt in to generating them. */
    private final List<String> instanceWorldPrefixes;

    /** Instance worlds which are "ignored" for normal generation (allowlist for opt-in rules still wins). */
    private final List<String> ignoredInstanceWorldPrefixes;

    /** Worlds OreGenLibrary never touches, even for opted-in rules. */
    private final List<String> blacklistedWorldPrefixes;

    /**
     * The field initializers supply the defaults both for writeDefault and for keys missing from a
     * parsed file, since Gson builds this class through its no-argument constructor.
     */
    private static final class JsonModel {
        Boolean enabled = Boolean.TRUE;

        // Default: any world whose name starts with "instance-" is treated as an instance world.
        List<String> instanceWorldPrefixes = List.of("instance-");

        // Also treat instance worlds as ignored by default.
        List<String> ignoredInstanceWorldPrefixes = List.of("instance-");

        // Default: nothing is blacklisted.
        List<String> blacklistedWorldPrefixes = List.of();

        /**
         * Written into the default file as guidance; load never reads it back.
         */
        List<String> notes = List.of(
                "blacklistedWorldPrefixes blocks generation and cleanup, even for rules that opt into instances.",
                "Prefix matching is case-insensitive and uses startsWith.",
                "You can use suffix wildcards such as \"instance-Portals_*\".",
                "Ignored instance worlds are skipped unless a Spawn rule opts in with includeSpecificInstanceWorldInjection + <Instance include=\"...\"/>."
        );
    }

    private InstanceWorldPolicyConfig(Path filePath,
                                     boolean enabled,
                                     List<String> instanceWorldPrefixes,
                                     List<String> ignoredInstanceWorldPrefixes,
                                     List<String> blacklistedWorldPrefixes) {
        this.filePath = filePath;
        // List.copyOf needs a non-null list without null entries; load always supplies one from
        // normalizePrefixList.
        this.blacklistedWorldPrefixes = List.copyOf(blacklistedWorldPrefixes);
        this.enabled = enabled;
        this.instanceWorldPrefixes = instanceWorldPrefixes != null ? Collections.unmodifiableList(new ArrayList<>(instanceWorldPrefixes)) : Collections.emptyList();
        this.ignoredInstanceWorldPrefixes = ignoredInstanceWorldPrefixes != null ? Collections.unmodifiableList(new ArrayList<>(ignoredInstanceWorldPrefixes)) : Collections.emptyList();
    }

    public static InstanceWorldPolicyConfig load() {
        return load(null);
    }

    public static InstanceWorldPolicyConfig load(Path saveDir) {
        Path p = resolveConfigPath(saveDir);

        // Only a missing file is replaced; an existing file that cannot be read or parsed is left
        // as is and the defaults are used.
        if (Files.notExists(p)) {
            writeDefault(p);
        }

        JsonModel model = null;
        try {
            String json = Files.readString(p, StandardCharsets.UTF_8);
            // Gson returns null for empty content, which the fallback below covers.
            model = GSON.fromJson(json, JsonModel.class);
        } catch (Throwable ignored) {
            // ignore read/parse errors; fall back to defaults
        }

        if (model == null) model = new JsonModel();

        // An absent or null enabled value means enabled.
        boolean enabled = model.enabled == null || model.enabled;

        List<String> instancePrefixes = normalizePrefixList(model.instanceWorldPrefixes);
        // An empty or all-blank list falls back to "instance-", so instance detection cannot be
        // switched off this way; only enabled=false does that.
        if (instancePrefixes.isEmpty()) instancePrefixes = List.of("instance-");

        List<String> ignoredPrefixes = normalizePrefixList(model.ignoredInstanceWorldPrefixes);
        // An empty ignored list becomes a copy of the instance prefixes, which makes every
        // instance world ignored.
        if (ignoredPrefixes.isEmpty()) ignoredPrefixes = new ArrayList<>(instancePrefixes);

        return new InstanceWorldPolicyConfig(
                p,
                enabled,
                instancePrefixes,
                ignoredPrefixes,
                normalizePrefixList(model.blacklistedWorldPrefixes)
        );
    }

    private static Path resolveConfigPath(Path saveDir) {
        if (saveDir != null) {
            Path base = saveDir.toAbsolutePath().normalize();
            // With save directory "world1", for example, this gives an absolute path ending in
            // world1/oregenlibrary-data/oregenlibrary-instance-worlds.json.
            return base.resolve("oregenlibrary-data").resolve(FILE_NAME).toAbsolutePath().normalize();
        }

        // Fallback: relative to the working directory, under ./mods
        return Path.of("mods").resolve("oregenlibrary-data").resolve(FILE_NAME).toAbsolutePath().normalize();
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

    private static List<String> normalizePrefixList(List<String> in) {
        // The LinkedHashSet drops duplicates after normalization while keeping first-seen order,
        // so "Instance-" and "instance-*" collapse into one entry.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (in != null) {
            for (String raw : in) {
                String n = normalizePrefix(raw);
                // Entries that normalize to blank, such as "*" or null, are dropped; a blank
                // prefix would otherwise match every name.
                if (!n.isBlank()) out.add(n);
            }
        }
        return new ArrayList<>(out);
    }

    private static String normalizePrefix(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        // Strip any number of trailing '*' wildcards: repeated
        // trailing stars must collapse to the same prefix, not leave "foo**".
        while (s.endsWith("*")) {
            // For example, " Instance-Portals_** " becomes "instance-portals_".
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static boolean startsWithAny(String worldNameLower, List<String> prefixes) {
        if (worldNameLower == null || worldNameLower.isBlank() || prefixes == null || prefixes.isEmpty()) return false;
        for (String p : prefixes) {
            if (p == null || p.isBlank()) continue;
            if (worldNameLower.startsWith(p)) return true;
        }
        return false;
    }

    // ---- API ----

    public Path getFilePath() { return filePath; }

    public boolean isEnabled() { return enabled; }

    public List<String> getInstanceWorldPrefixes() { return instanceWorldPrefixes; }

    public List<String> getIgnoredInstanceWorldPrefixes() { return ignoredInstanceWorldPrefixes; }

    public boolean isInstanceWorld(String worldName) {
        if (!enabled) return false;
        // A null name becomes blank, which startsWithAny treats as no match.
        String w = worldName == null ? "" : worldName.trim().toLowerCase(Locale.ROOT);
        return startsWithAny(w, instanceWorldPrefixes);
    }

    public boolean isBlacklistedWorld(String worldName) {
        return enabled && worldName != null
                && startsWithAny(worldName.trim().toLowerCase(Locale.ROOT), blacklistedWorldPrefixes);
    }

    public boolean isIgnoredInstanceWorld(String worldName) {
        if (!enabled) return false;
        String w = worldName == null ? "" : worldName.trim().toLowerCase(Locale.ROOT);
        // A world counts as ignored only if it matches both lists. With instance prefix
        // "instance-" and ignored prefix "instance-portals_", "Instance-Portals_A" is ignored, but
        // "instance-dungeon" is an instance world that is not ignored.
        if (!startsWithAny(w, instanceWorldPrefixes)) return false;
        return startsWithAny(w, ignoredInstanceWorldPrefixes);
    }
}

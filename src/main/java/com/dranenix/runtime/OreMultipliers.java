/*
 * Loads per-pack multipliers for ore vein count and vein size from an INI-style file, and applies
 * them. load creates the file from a bundled template when it is absent, then passes its lines to
 * parse. parse builds a defaults entry plus one entry per section. forPack resolves a pack id
 * against those entries, and scale turns a multiplier into a whole amount.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** Per-pack ore vein and vein-size multipliers. */
public final class OreMultipliers {

    public static final String FILE_NAME = "oregenlibrary-ore-multipliers.ini";

    /** Multiplier values for one pack. */
    public record Factors(double veins, double size) {}

    /**
     * Neutral factors; they fill any setting that the defaults section leaves out.
     */
    public static final Factors ONE = new Factors(1d, 1d);
    /**
     * load returns this on any read or parse failure, so every pack then gets 1x.
     */
    public static final OreMultipliers DEFAULT = new OreMultipliers(ONE, Map.of());

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final Factors defaults;
    private final Map<String, Factors> packs;

    private OreMultipliers(Factors defaults, Map<String, Factors> packs) {
        this.defaults = defaults;
        this.packs = Map.copyOf(packs);
    }

    public Factors forPack(String pack) {
        String id = pack == null ? "" : pack.trim().toLowerCase(Locale.ROOT);
        Factors exact = packs.get(id);
        if (exact != null) {
            return exact;
        }
        // Falls back to the part after the first colon, so "mod:iron" matches an [iron] section.
        // With no colon, indexOf gives -1 and the whole id is looked up again. A null pack becomes
        // "", which parse never stores as a section, so it gets the defaults.
        return packs.getOrDefault(id.substring(id.indexOf(':') + 1), defaults);
    }

    public static OreMultipliers load(Path file) {
        try {
            if (Files.notExists(file)) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                try (InputStream template =
                        OreMultipliers.class.getResourceAsStream("/docs/" + FILE_NAME)) {
                    // Without the bundled template nothing is written, and readAllLines below
                    // throws; the method then returns DEFAULT.
                    if (template != null) {
                        try {
                            // Another writer can still create the file after the notExists check;
                            // in that case the existing file is kept.
                            Files.copy(template, file);
                        } catch (FileAlreadyExistsException ignored) {
                            // The file exists already; keep it.
                        }
                    }
                }
            }
            return parse(Files.readAllLines(file));
        } catch (IOException | IllegalArgumentException error) {
            // NumberFormatException from parse is an IllegalArgumentException, so a bad number
            // also ends up here.
            LOGGER.atWarning().log(
                    "Could not read ore multipliers from %s; using 1x: %s",
                    file, error.getMessage());
            return DEFAULT;
        }
    }

    public static OreMultipliers parse(List<String> lines) {
        Map<String, Map<String, Double>> values = new HashMap<>();
        // Settings before any section header belong to the defaults, the same as settings under a
        // [defaults] section.
        String section = "defaults";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                if (section.isEmpty()) {
                    throw new IllegalArgumentException("Empty section name");
                }
                continue;
            }
            // '=' wins; ':' is used only when the line has no '='.
            int split = line.indexOf('=');
            if (split < 0) {
                split = line.indexOf(':');
            }
            if (split < 0) {
                throw new IllegalArgumentException("Expected a setting assignment: " + line);
            }
            String key = line.substring(0, split).trim().toLowerCase(Locale.ROOT);
            if (!key.equals("oremultipliervein") && !key.equals("oremultiplierveinsize")) {
                throw new IllegalArgumentException("Unknown setting: " + key);
            }
            String number = line.substring(split + 1).trim().toLowerCase(Locale.ROOT);
            // The trailing x is optional, so "1.5x" and "1.5" both give 1.5.
            if (number.endsWith("x")) {
                number = number.substring(0, number.length() - 1).trim();
            }
            double factor = Double.parseDouble(number);
            // The bounds are inclusive, so 0 and 16 are accepted; NaN fails isFinite.
            if (!Double.isFinite(factor) || factor < 0d || factor > 16d) {
                throw new IllegalArgumentException("Multiplier must be between 0x and 16x");
            }
            // A repeated key in one section overwrites the earlier value.
            values.computeIfAbsent(section, ignored -> new HashMap<>()).put(key, factor);
        }

        // Defaults are resolved after every line is read, so a [defaults] section placed after
        // pack sections still applies. Packs inherit unset keys from it: defaults vein 2 and
        // [iron] size 3 give iron (2, 3).
        Factors defaults = factors(values.getOrDefault("defaults", Map.of()), ONE);
        Map<String, Factors> packs = new HashMap<>();
        values.forEach((id, settings) -> {
            if (!id.equals("defaults")) {
                packs.put(id, factors(settings, defaults));
            }
        });
        return new OreMultipliers(defaults, packs);
    }

    private static Factors factors(Map<String, Double> settings, Factors base) {
        return new Factors(
                settings.getOrDefault("oremultipliervein", base.veins()),
                settings.getOrDefault("oremultiplierveinsize", base.size()));
    }

    /** Preserves the expected amount at fractional multipliers using the given random; capped at 4096. */
    static int scale(int amount, double factor, Random random) {
        // These shortcuts, like an integral scaled value below, draw nothing from random.
        if (factor == 1d || amount == 0) {
            return amount;
        }
        double scaled = Math.min(4096d, amount * factor);
        int whole = (int) scaled;
        // Example: amount 5 and factor 0.5 give 2.5, which returns 2, or 3 with probability 0.5,
        // so the mean stays 2.5.
        return whole + (scaled > whole && random.nextDouble() < scaled - whole ? 1 : 0);
    }
}

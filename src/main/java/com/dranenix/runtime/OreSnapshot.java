/*
 * Collects the ore block ids a configuration can place, and packs them with a fingerprint into a
 * prefixed JSON signature that can be read back later. blocks(OreDefinition) and activeBlocks
 * gather the ids, and encode writes the signature. blocks(String) reverses encode, dropping the
 * fingerprint.
 */
package com.dranenix.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.OreVariant;
import com.dranenix.model.SpawnRule;
import com.dranenix.model.VeinReplaceRule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/** Extracts and serializes the ore blocks a configuration places. */
public final class OreSnapshot {

    private OreSnapshot() {
    }

    public static Set<String> blocks(OreDefinition ore) {
        // A sorted set, so ids from spawn variants and from the template come out in order and
        // without duplicates.
        Set<String> result = new TreeSet<>();
        for (SpawnRule spawn : ore.getSpawns()) {
            for (OreVariant variant : spawn.getVariants()) {
                add(result, variant.getOreBlock());
            }
        }
        if (ore.getTemplate() != null) {
            for (OreVariant variant : ore.getTemplate().getVariants()) {
                add(result, variant.getOreBlock());
            }
        }
        return result;
    }

    private static void add(Set<String> values, String value) {
        if (value != null && !value.isBlank()) {
            // Ids are stored trimmed; null or blank ones are skipped.
            values.add(value.trim());
        }
    }

    public static String encode(String fingerprint, Collection<String> blocks) {
        JsonObject object = new JsonObject();
        object.addProperty("fingerprint", fingerprint);
        JsonArray keys = new JsonArray();
        // Copying into a TreeSet sorts and deduplicates, so equal block sets give the same
        // signature text.
        for (String key : new TreeSet<>(blocks)) {
            keys.add(key);
        }
        object.add("blocks", keys);
        return "v2:" + object;
    }

    /** Returns empty for signatures without the v2 prefix. */
    public static Set<String> blocks(String signature) {
        Set<String> result = new HashSet<>();
        if (signature == null || !signature.startsWith("v2:")) {
            return result;
        }
        try {
            // A missing blocks array makes this iterate null and throw, which the catch turns into
            // an empty result.
            for (JsonElement element : JsonParser.parseString(signature.substring(3))
                    .getAsJsonObject().getAsJsonArray("blocks")) {
                add(result, element.getAsString());
            }
        } catch (RuntimeException ignored) {
            // Malformed signature: keep whatever was read so far.
        }
        return result;
    }

    /** The blocks this configuration may itself place. */
    public static Set<String> activeBlocks(OreConfig config) {
        Set<String> result = new HashSet<>();
        if (config == null) {
            return result;
        }
        for (OreDefinition ore : config.getOres()) {
            result.addAll(blocks(ore));
        }
        for (VeinReplaceRule rule : config.getVeinReplaces()) {
            // Replacement blocks from vein-replace rules count too, alongside every ore's blocks.
            add(result, rule.getReplaceWith());
        }
        return result;
    }
}

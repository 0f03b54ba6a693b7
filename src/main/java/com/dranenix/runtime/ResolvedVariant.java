/*
 * Resolves one configured ore variant, meaning an output ore block name plus the host block names
 * it may replace, into numeric ids, the BlockType needed for writing, and a chance clamped to
 * [0,1]. tryResolve returns null while the ore block, its type or every host is still
 * unresolvable, so callers can retry later. It also returns null, with a single warning per
 * ore/rule/block key, when no host text was given at all. matchesHost then answers whether an
 * existing block id may be replaced.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.dranenix.model.OreVariant;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime-resolved ore variant: resolved block ids, the ore BlockType (needed
 * by setBlock), and a chance roll.
 */
public class ResolvedVariant {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    // Limit debug log spam during deferred resolution.
    private static final AtomicInteger DEBUG_BUDGET = new AtomicInteger(12);

    /**
     * Warn once per distinct missing host list across the entire process, so
     * repeated resolution attempts do not repeat the same log line.
     */
    private static final Set<String> MISSING_HOST_WARNED = ConcurrentHashMap.newKeySet();

    public final String oreBlockName;
    public final int oreId;
    public final BlockType oreType;
    /**
     * Ids of the hosts that resolved, in configured order. Names that did not resolve are left
     * out.
     */
    public final int[] hostIds;
    /**
     * Clamped to [0,1] in the constructor. A value of 1 or more skips the roll when placing.
     */
    public final double chance;

    private ResolvedVariant(String oreBlockName, int oreId, BlockType oreType, int[] hostIds, double chance) {
        this.oreBlockName = oreBlockName;
        this.oreId = oreId;
        this.oreType = oreType;
        this.hostIds = hostIds;
        this.chance = Math.max(0.0, Math.min(1.0, chance));
    }

    /**
     * Attempt to construct a runtime-resolved variant.
     *
     * @return resolved variant, or {@code null} when required data is not
     *         available yet
     */
    public static ResolvedVariant tryResolve(OreVariant v, BlockIdCache cache, boolean debug, String oreDefId,
            String ruleName) {
        if (v == null || cache == null)
            return null;
        String oreBlock = v.getOreBlock();
        if (oreBlock == null || oreBlock.isBlank())
            return null;

        // Hosts are REQUIRED. Reject the variant (and warn once) when none were
        // specified.
        boolean hasAnyHostText = false;
        // Checks only for non-blank text here. Whether those names resolve is decided further
        // down.
        if (v.getHosts() != null) {
            for (String h : v.getHosts()) {
                if (h != null && !h.trim().isEmpty()) {
                    hasAnyHostText = true;
                    break;
                }
            }
        }
        if (!hasAnyHostText) {
            // The key combines ore definition, rule name and ore block, so each distinct
            // misconfigured variant warns once however often resolution is retried.
            String key = oreDefId + "|" + ruleName + "|" + oreBlock;
            if (MISSING_HOST_WARNED.add(key)) {
                LOGGER.atWarning().log(
                        "[config] Variant oreBlock '%s' has no <Host> blocks. Host blocks are REQUIRED. (ore=%s rule=%s)",
                        oreBlock, String.valueOf(oreDefId), String.valueOf(ruleName));
            }
            return null;
        }

        int oreBlockId = cache.getId(oreBlock);
        // Both the id and the BlockType must resolve, because placement passes both to setBlock.
        BlockType oreType = cache.getType(oreBlock);
        if (oreBlockId == Integer.MIN_VALUE || oreType == null) {
            if (debug && DEBUG_BUDGET.getAndDecrement() > 0) {
                LOGGER.atInfo().log(
                        "[resolve] Skipping variant: oreBlock '%s' not resolvable yet (ore=%s rule=%s)",
                        oreBlock, String.valueOf(oreDefId), String.valueOf(ruleName));
            }
            return null;
        }

        List<Integer> ids = new ArrayList<>();
        // Unresolvable or blank host names are dropped silently. A partial host list is accepted
        // as long as at least one host resolves.
        for (String host : v.getHosts()) {
            if (host == null || host.isBlank())
                continue;
            int id = cache.getId(host);
            if (id != Integer.MIN_VALUE) {
                ids.add(id);
            }
        }

        if (ids.isEmpty()) {
            if (debug && DEBUG_BUDGET.getAndDecrement() > 0) {
                LOGGER.atInfo().log(
                        "[resolve] Skipping variant: no host blocks resolvable yet for oreBlock '%s' (ore=%s rule=%s)",
                        oreBlock, String.valueOf(oreDefId), String.valueOf(ruleName));
            }
            return null;
        }

        int[] hostIds = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++)
            hostIds[i] = ids.get(i);
        return new ResolvedVariant(oreBlock, oreBlockId, oreType, hostIds, v.getChance());
    }

    /**
     * Tests whether the variant can replace the given existing block id.
     */
    public boolean matchesHost(int existingBlockId) {
        // Integer.MIN_VALUE stands for an unreadable block, so it never counts as a host.
        if (existingBlockId == Integer.MIN_VALUE)
            return false;
        for (int id : hostIds) {
            if (id == existingBlockId)
                return true;
        }
        return false;
    }
}

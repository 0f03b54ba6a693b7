/*
 * Counts placements and block checks for one chunk's processing and answers whether work should
 * stop, combining two optional counter caps with an absolute System.nanoTime deadline. Callers
 * check canPlace or shouldStop before writing, call onPlaced after each success, and call
 * onBlockCheck for each examined block. The counters are plain ints with no synchronization, and
 * each instance holds the counts of one pass.
 */
package com.dranenix.runtime;

/**
 * Simple per-chunk work budget to keep world-processing responsive.
 *
 * Tracks:
 * - placements (block writes) up to a cap
 * - block checks up to a cap
 *
 * Passing a deadline (nanoseconds) allows callers to break out early when the
 * allotted chunk-processing window has elapsed.
 */
public final class ChunkBudget {
    private final long deadlineNs;         // 0 = no deadline
    private final int maxPlacements;       // 0 = no cap
    private final int maxBlockChecks;      // 0 = no cap (but time-based stop continues)

    private int placements = 0;
    private int blockChecks = 0;

    /**
     * @param deadlineNs absolute deadline in nanoseconds (0 disables time budget)
     * @param maxPlacements maximum write operations allowed (0 disables placement cap)
     * @param maxBlockChecks maximum block checks before {@link #onBlockCheck()} requests a stop (0 disables the cap; the time budget still applies)
     */
    public ChunkBudget(long deadlineNs, int maxPlacements, int maxBlockChecks) {
        // Clamping makes a negative argument behave like 0, which turns that limit off.
        this.deadlineNs = Math.max(0L, deadlineNs);
        this.maxPlacements = Math.max(0, maxPlacements);
        this.maxBlockChecks = Math.max(0, maxBlockChecks);
    }

    /**
     * Check if stop requested by either placement cap or time budget.
     */
    public boolean shouldStop() {
        // The block-check cap is not consulted here; only onBlockCheck applies it.
        if (maxPlacements > 0 && placements >= maxPlacements) return true;
        if (deadlineNs <= 0L) return false;
        return System.nanoTime() >= deadlineNs;
    }

    /**
     * Check whether the time budget has been exceeded (ignores placement cap).
     * Use this inside full-scan loops that may not be bounded by maxPlacements.
     */
    public boolean shouldStopByTime() {
        if (deadlineNs <= 0L) return false;
        return System.nanoTime() >= deadlineNs;
    }

    /**
     * Fast pre-check before attempting to spawn.
     */
    public boolean canPlace() {
        if (maxPlacements > 0 && placements >= maxPlacements) return false;
        if (deadlineNs <= 0L) return true;
        // The exact inverse of shouldStop at the same instant, so canPlace() equals !shouldStop().
        return System.nanoTime() < deadlineNs;
    }

    /**
     * Called once per examined block. Returns true if we should stop due to the block-check cap or time.
     */
    public boolean onBlockCheck() {
        blockChecks++;
        // Counted before the test, so with a cap of 1000 the 1000th call returns true.
        if (maxBlockChecks > 0 && blockChecks >= maxBlockChecks) return true;
        return shouldStopByTime();
    }

    public int getBlockChecks() { return blockChecks; }

    /**
     * Record a successful placement.
     */
    public void onPlaced() { placements++; }

    public int getPlacements() { return placements; }
    public int getMaxPlacements() { return maxPlacements; }

    /**
     * Convenience helper for callers that want to cap their write loop:
     * returns remaining placements before hitting the configured maxPlacements cap.
     */
    public int getRemainingPlacements() {
        // An uncapped budget reports Integer.MAX_VALUE; with a cap of 50 and 48 placements this
        // returns 2, and 0 once placements reach or pass the cap.
        if (maxPlacements <= 0) return Integer.MAX_VALUE;
        return Math.max(0, maxPlacements - placements);
    }
}

/*
 * Reloads ore definitions from the installed mods, rebuilds the ore generation runtime and turns
 * changes in the configured ores into queued retrogen work held in RetrogenStateStore.
 * reloadConfigs is the entry point and runs in a fixed order: resolve the save directories, point
 * the state stores at them, normalize any stored pending action, scan and merge mod configs, build
 * a new OreGenRuntime, log the result, then call handleRetrogenDetectionAndQueue. That method
 * compares the per-pack ore snapshot with the stored one, drops cleanup entries for ores that are
 * active again, and merges the new inject and remove keys into the single pending action. The
 * volatile fields carry state between reloads, and reloadConfigs is synchronized so two reloads
 * never interleave.
 */
package com.dranenix;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Constants;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.dranenix.config.ModConfigScanner;
import com.dranenix.model.OreConfig;
import com.dranenix.runtime.ChunkAccess;
import com.dranenix.runtime.InstanceWorldPolicyConfig;
import com.dranenix.runtime.OreGenRuntime;
import com.dranenix.runtime.OreMultipliers;
import com.dranenix.runtime.OreSnapshot;
import com.dranenix.runtime.RetrogenServerConfig;
import com.dranenix.runtime.RetrogenStateStore;
import com.dranenix.runtime.TeleportMemory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OreGenLibraryPlugin extends JavaPlugin {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Replaced with a new instance on every reload; volatile so other threads see the new runtime
    * once it is assigned.
    */
   private volatile OreGenRuntime runtime;
   /**
    * Merged config from the most recent reload; detection reads its active blocks to decide which
    * block-based cleanup keys are active again.
    */
   private volatile OreConfig lastConfig;
   /**
    * Set to false at the start of every reload and recomputed only in
    * handleRetrogenDetectionAndQueue, so it stays false whenever detection was skipped or found
    * config errors.
    */
   private volatile boolean cleanupDetectionReliable = true;
   /**
    * Save folder name pinned from the last resolved mods directory, used when a later reload
    * cannot get a name from its world or has no world.
    */
   private volatile String lastKnownSaveName;
   /**
    * Concurrent set, because reloads iterate it to refresh prompt eligibility and to send prompts
    * or messages while players may join or leave.
    */
   private final Set<PlayerRef> connectedPlayers = ConcurrentHashMap.newKeySet();
   /**
    * Together with didLogConfigLoad, keeps the load summary from being logged again when an
    * identical reload repeats.
    */
   private volatile String lastConfigLoadMessage = "";
   private volatile boolean didLogConfigLoad = false;
   private volatile boolean didLogNoConfigHint = false;
   /**
    * Digest of the last logged issue list; the issue warnings are printed again only when it
    * changes.
    */
   private volatile String lastConfigIssueLogDigest = "";
   private volatile RetrogenServerConfig retrogenConfig = RetrogenServerConfig.load();
   /**
    * Per-path cache of instance world policies, emptied on every reload so the policies are read
    * again for the newly resolved save.
    */
   private final Map<Path, InstanceWorldPolicyConfig> saveWorldPolicies =new ConcurrentHashMap<>();

   private volatile InstanceWorldPolicyConfig instanceWorldPolicy = InstanceWorldPolicyConfig.load();

   /**
    * Result of comparing two snapshots: qualified ore keys to inject into existing chunks and keys
    * to remove; hasChanges is true when either set is non-empty.
    */
   private static final class SnapshotDiff {
      final Set<String> injectOreKeys = new HashSet<>();
      final Set<String> removeOreKeys = new HashSet<>();

      boolean hasChanges() {
         return !injectOreKeys.isEmpty() || !removeOreKeys.isEmpty();
      }
    }

    /**
     * Reload ore configs and refresh runtime + snapshot.
     * Safe to call multiple times.
     * Detects added/removed ores and queues retro actions.
     *
     * @param world world to process (may be null for startup reloads)
     */
   public synchronized void reloadConfigs(World world) {
         // Worlds for which isForgottenTempleInstance returns true are skipped before any field or
         // store is touched.
         if (isForgottenTempleInstance(world)) {
            return;
         }
         // While reloading configs, suspend destructive cleanup detection until the scan completes cleanly.
         this.cleanupDetectionReliable = false;

         // The save root comes from the world itself when one is given; the name lookups below act
         // as fallbacks.
         Path saveRootPath = null;
         if (world != null) {
            saveRootPath = tryResolveSavePathFromWorld(world);
         }

         String saveName = null;
         if (world != null) {
            saveName = tryResolveSaveNameFromWorld(world);
         }
         // A blank or missing name from the world falls back to the pinned lastKnownSaveName, so
         // reloads started by commands or timers stay on the same save.
         if ((saveName == null || saveName.isBlank()) && this.lastKnownSaveName != null && !this.lastKnownSaveName.isBlank()) {
            saveName = this.lastKnownSaveName;
         }

         // Mods directory priority: derived from the world's save path, then looked up by save
         // name, then the active save's mods directory, with the last one tried only when a world
         // was passed.
         Path saveModsDir = null;
         if (saveRootPath != null) {
            saveModsDir = resolveSaveModsDirFromPath(saveRootPath);
        }
         if (saveModsDir == null && saveName != null && !saveName.isBlank()) {
            // Best-effort fallback based on the known save id.
            Path byName = ModConfigScanner.resolveSaveModsDirectoryByName(saveName);
            if (byName != null) {
               saveModsDir = byName;
            }
         }
         if (saveModsDir == null && world != null) {
            // Best-effort fallback to the active save's mods directory.
            saveModsDir = ModConfigScanner.resolveActiveSaveModsDirectory();
         }

         // Resolve the actual save DATA directory (not ".../mods"), so single + multi are consistent.
         // mods dir is typically ".../<saveName>/mods" -> parent is the save data root
         Path worldDataDir = null;
         // If normalizing the save root throws, the raw path is kept rather than losing the
         // directory.
         if (saveRootPath != null) {
            try {
               worldDataDir = saveRootPath.toAbsolutePath().normalize();
            } catch (Throwable ignored) {
               worldDataDir = saveRootPath;
            }
         }
         // Without a save root, the parent of the mods directory is taken as the data directory,
         // for example a mods folder ending in Alpha/mods gives the Alpha folder.
         if (worldDataDir == null && saveModsDir != null) {
            try {
               Path p = saveModsDir.getParent();
               if (p != null) worldDataDir = p.toAbsolutePath().normalize();
            } catch (Throwable ignored) {
            }
         }

         // Keep the best-known save name pinned so later reloads (command/timer) don't pick a different save.
         if (saveModsDir != null) {
            try {
               Path saveRoot = saveModsDir.getParent();
               if (saveRoot != null && saveRoot.getFileName() != null) {
                  String derived = saveRoot.getFileName().toString();
                  if (derived != null && !derived.isBlank()) {
                     this.lastKnownSaveName = derived;
                     saveName = derived;
                  }
               }
            } catch (Throwable ignored) {
            }
         }

         // Server config is read again on each reload; the instance policy reads the save's mods
         // directory only in singleplayer and otherwise loads with null.
         this.retrogenConfig = RetrogenServerConfig.load();
         this.instanceWorldPolicy = InstanceWorldPolicyConfig.load(Constants.SINGLEPLAYER ? saveModsDir : null);
         this.saveWorldPolicies.clear();
         // Point teleport memory and retrogen state at this save's data directory.
         try {
            // The stores must be pointed at this save before normalizePendingRetrogenAction and
            // detection read pending actions and snapshots from them; with no data directory only
            // the retrogen store is configured, with a null directory and the world name.
            if (worldDataDir != null) {
               TeleportMemory.configureSaveDirectory(worldDataDir);
               RetrogenStateStore.configureSaveDirectory(worldDataDir, world != null ? world.getName() : null);
            } else {
               RetrogenStateStore.configureSaveDirectory(null, world != null ? world.getName() : null);
            }
         } catch (Throwable ignored) {
         }
         // Eligibility is refreshed after the store has switched saves, so players are judged
         // against this save's pending state.
         for (PlayerRef pr : this.connectedPlayers) {
            if (pr != null) refreshPromptEligibility(pr);
         }
         // Normalize any persisted pending action.
         try {
            // Normalization failures are swallowed so a damaged pending action cannot stop the ore
            // config from loading.
            normalizePendingRetrogenAction();
         } catch (Throwable ignored) {
         }

         // An exact list of active mods for the save takes priority over scanning directories.
         List<Path> activeModPaths = resolveActiveModPathsBestEffort(saveModsDir);
         List<String> scanParts = new ArrayList<String>();

         List<ModConfigScanner.LoadedModConfig> loadedModConfigs =Collections.emptyList();
         int scannedModEntryCount = 0;
         OreConfig config;

         if (activeModPaths != null && !activeModPaths.isEmpty()) {
            // If the server provides/records the active mods for this world, use that exact list.
            loadedModConfigs = ModConfigScanner.loadConfigsFromModPaths(activeModPaths);
            config = mergeLoadedModConfigs(loadedModConfigs);
            // With an exact list, each path counts as one scanned entry and is shown as its own
            // part of the scan label.
            scannedModEntryCount = activeModPaths.size();
            for (Path p : activeModPaths) scanParts.add(String.valueOf(p));
         } else {
            // Fallback: broad scan.
            LinkedHashSet<Path> scanSet = new LinkedHashSet<Path>();

            // The directory holding this plugin's own file is added first; all roots are made
            // absolute and normalized, and the LinkedHashSet keeps that order while dropping a
            // directory reached twice.
            try {
               Path selfJar = this.getFile();
               if (selfJar != null) {
                  Path parent = selfJar.toAbsolutePath().normalize().getParent();
                  if (parent != null && Files.isDirectory(parent)) {
                     scanSet.add(parent);
                  }
               }
            } catch (Throwable ignored) {
            }

            for (Path p : ModConfigScanner.resolveModScanDirectories()) {
               if (p != null && Files.isDirectory(p)) {
                  scanSet.add(p.toAbsolutePath().normalize());
                  }
            }
            if (saveModsDir != null && Files.isDirectory(saveModsDir)) {
               scanSet.add(saveModsDir.toAbsolutePath().normalize());
            }

            List<Path> scanRoots = new ArrayList<Path>(scanSet);
            for (Path p : scanRoots) scanParts.add(String.valueOf(p));

            // Mod entries are listed from all roots; if none of them yields a config,
            // loadMergedConfig reads the roots directly as a last resort.
            List<Path> modEntries = ModConfigScanner.listModEntries(scanRoots);
            scannedModEntryCount = modEntries.size();
            loadedModConfigs = ModConfigScanner.loadConfigsFromModPaths(modEntries);
            if(loadedModConfigs != null && !loadedModConfigs.isEmpty()){
               config = mergeLoadedModConfigs(loadedModConfigs);
            }else{
               config = ModConfigScanner.loadMergedConfig(scanRoots);
            }
         }

         // Configure ore multipliers (server-level file: mods/oregenlibrary-data/oregenlibrary-ore-multipliers.ini).
         // In SINGLEPLAYER, each save uses the file in its own oregenlibrary-data folder (loaded once and cached).
         // Otherwise the server-level file is used.
         Path serverMultiplierFile = Path.of("mods", "oregenlibrary-data", "oregenlibrary-ore-multipliers.ini");
         OreMultipliers serverMultipliers = OreMultipliers.load(serverMultiplierFile);
         ConcurrentHashMap<Path, OreMultipliers> saveMultipliers = new ConcurrentHashMap<Path, OreMultipliers>();
         // The multiplier lookup runs per chunk: outside singleplayer, or when the chunk's world
         // or save mods directory is unknown, the server file is used; otherwise the save's own
         // file is loaded once and cached.
         runtime = new OreGenRuntime(config, injectionCallbacks, this.instanceWorldPolicy, chunk -> {
            if (!Constants.SINGLEPLAYER) return serverMultipliers;
            World w = ChunkAccess.getWorld(chunk);
            if (w == null) return serverMultipliers;
            Path mods = resolveMultiplierSaveMods(w.getSavePath());
            if (mods == null) return serverMultipliers;
            Path file = mods.resolve("oregenlibrary-data").resolve("oregenlibrary-ore-multipliers.ini");
            // A save whose data file is the server file itself reuses the already loaded server
            // multipliers instead of a second copy.
            if (file.equals(serverMultiplierFile.toAbsolutePath().normalize())) return serverMultipliers;
            // The cache map is created per reload, so edited save files are read again after the
            // next reload.
            return saveMultipliers.computeIfAbsent(file, OreMultipliers::load);
        });
         // lastConfig must be set before detection runs, because handleRetrogenDetectionAndQueue
         // reads its active blocks.
         lastConfig = config;
         RetrogenStateStore.setActiveOreBlockKeys(OreSnapshot.activeBlocks(config));

         // Log the resolved value back out so it's obvious what happened.
         String scanLabel = scanParts.isEmpty() ? "(none)" : String.join(" | ", scanParts);

         String msg = String.format(Locale.ROOT,
               "Loaded %d ore definitions from %d mod config files (scan dirs: %s)",
               config.getOres().size(),
               config.getSourceFiles().size(),
               scanLabel);
         // The summary is logged on the first reload and afterwards only when its text differs
         // from the last one logged.
         if (!didLogConfigLoad || !msg.equals(lastConfigLoadMessage)) {
            didLogConfigLoad = true;
            lastConfigLoadMessage = msg;
            LOGGER.atInfo().log("%s", msg);
        }
         try {
            List<String> issues = buildConfigOnlyIssueLines(config);
            if (issues != null && !issues.isEmpty()) {
               // The digest is the hex hash of all issue lines joined plus their count, so an
               // unchanged issue list is not warned about on every reload.
               String digest = Integer.toHexString(String.join("\n", issues).hashCode()) + ":" + issues.size();
               if (!digest.equals(lastConfigIssueLogDigest)) {
                  lastConfigIssueLogDigest = digest;
                  for (String l : issues) {
                     LOGGER.atWarning().log("%s", l);
                 }
              }
           }
        } catch (Throwable ignored) {
        }
         // If we scanned mods but found no config files, provide a helpful hint (once).
         boolean foundAnyModConfigFiles = (loadedModConfigs != null && !loadedModConfigs.isEmpty());
         // The no-config hint is shown once and re-armed only after a reload that finds configs
         // again.
         if (!foundAnyModConfigFiles) {
            // Only warn once until config files are found again.
            if (!didLogNoConfigHint) {
               didLogNoConfigHint = true;
               LOGGER.atWarning().log(
                     "No CustomOreTypes.xml files were found after scanning %d mod entries across %d scan directories. "
                     + "Expected path: %s (inside a mod folder/jar/zip). You can override with DRANENIX_MODS_DIR.",
                     scannedModEntryCount,
                     scanParts.size(),
                     "Ore_Gen/CustomOreTypes.xml");

               // With DRANENIX_DEBUG set, the directories that were scanned are also logged at
               // info level.
               boolean debug = getEnvBool("DRANENIX_DEBUG", false);
               if (debug) {
                  LOGGER.atInfo().log("No-config scan dirs: %s", scanLabel);
              }
          }
         } else {
            // If configs appear, allow the hint to be printed again should they disappear later.
            didLogNoConfigHint = false;
        }
         // Detect modular pack ore changes and queue retro jobs on next join.
         try {
            // Detection runs last so it sees the configs loaded and lastConfig set above; any
            // failure is logged as a warning and does not undo the reload.
            handleRetrogenDetectionAndQueue(loadedModConfigs, world);
         } catch (Throwable t) {
            LOGGER.atWarning().log("[OreGenLibrary] Retrogen detection failed: %s", String.valueOf(t));
        }
    }

   /**
    * Collapses the stored pending action into a single consistent form: removeOreKeys,
    * autoRemoveOreKeys and deferredRemoveOreKeys are folded into one set written to both remove
    * fields, the deferred removals are emptied, the inject keys are deduplicated, the targets are
    * rebuilt from the store, the key lists for target and auto-remove chunks are cleared and the
    * summary is rebuilt. For example remove {a}, autoRemove {b} and deferred {a, c} become remove
    * = autoRemove = {a, b, c}. An action with no chunk targets and no inject keys is cleared from
    * the store; any other action is written back.
    */
   private void normalizePendingRetrogenAction() {
         RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
         if (pending == null) {
            return;
         }

         HashSet<String> inject = new HashSet<String>();
         HashSet<String> autoRemove = new HashSet<String>();

         if (pending.injectOreKeys != null) {
            inject.addAll(pending.injectOreKeys);
         }
         if (pending.removeOreKeys != null) {
            autoRemove.addAll(pending.removeOreKeys);
         }
         if (pending.autoRemoveOreKeys != null) {
            autoRemove.addAll(pending.autoRemoveOreKeys);
         }
         if (pending.deferredRemoveOreKeys != null && !pending.deferredRemoveOreKeys.isEmpty()) {
            autoRemove.addAll(pending.deferredRemoveOreKeys);
            pending.deferredRemoveOreKeys.clear();
         }

         // Rebuild the one-shot target maps from the state store.
         RetrogenStateStore.populatePendingTargets(pending);

         // Equivalent keys may appear in different fields. Keep them in one slot so every size
         // check, clear operation and save write uses the same active pending action.
         pending.injectOreKeys.clear();
         pending.injectOreKeys.addAll(inject);
         pending.removeOreKeys.clear();
         pending.removeOreKeys.addAll(autoRemove);
         pending.autoRemoveOreKeys.clear();
         pending.autoRemoveOreKeys.addAll(autoRemove);
         pending.targetChunkKeys.clear();
         pending.autoRemoveChunkKeys.clear();
         pending.summary = buildPendingSummary(pending);

         // Remove only empty actions; an inject backlog stays pending even without chunk targets.
         boolean hasInjectBacklog = pending.injectOreKeys != null && !pending.injectOreKeys.isEmpty();
         boolean mapsEmpty = pending.targetChunks.isEmpty() && pending.autoRemoveChunks.isEmpty();
         if (mapsEmpty && !hasInjectBacklog) {
            RetrogenStateStore.clearPendingAction();
            return;
        }
         RetrogenStateStore.setPendingAction(pending);
    }
   /**
    * Folds each loaded mod config into a fresh OreConfig in list order, passing the mod path as
    * text for the source; null entries and entries without a config are skipped, and a null or
    * empty list gives an empty config.
    */
   private OreConfig mergeLoadedModConfigs(List<ModConfigScanner.LoadedModConfig> loaded) {
         OreConfig merged = new OreConfig();
         if (loaded == null || loaded.isEmpty()) return merged;
         for (ModConfigScanner.LoadedModConfig m : loaded) {
            if (m == null) continue;
            OreConfig cfg = m.getConfig();
            if (cfg == null) continue;
            merged.merge(cfg, String.valueOf(m.getModPath()));
        }
         return merged;
    }

    /**
     * Builds the snapshot of current config and queues retro actions if ores were added or removed.
     * No gameplay blocks are changed here.
     */
   private void handleRetrogenDetectionAndQueue(List<ModConfigScanner.LoadedModConfig> loaded, World world) {
         // Detection is reliable only when the store reports a healthy state and no loaded config
         // has an issue starting with "ERROR:"; a null list counts as having no errors.
         cleanupDetectionReliable = RetrogenStateStore.isStateHealthy() &&
               (loaded == null || loaded.stream().noneMatch(entry -> entry != null
                     && entry.getConfig().getIssues().stream().anyMatch(issue -> issue != null && issue.startsWith("ERROR:"))));
         // Returning here also leaves the stored snapshot untouched, so the changes are still
         // found on the next reload that passes this check.
         if (!cleanupDetectionReliable) {
            LOGGER.atWarning().log("Ore removal detection and cleanup suspended until ore configuration errors are fixed.");
            return;
         }

         Map<String, Map<String, String>> current = buildCurrentSnapshot(loaded);
         Map<String, Map<String, String>> previous = RetrogenStateStore.getModSnapshotCopy();
         // With no stored mod snapshot, the recorded baseline stands in as the previous state.
         if (previous == null || previous.isEmpty()) {
            previous = RetrogenStateStore.getRecordedSnapshotBaseline();
         }
         // This runs before the diff, so cleanup queued for ores that are configured again is
         // dropped even when the diff shows no change.
         reconcileReintroducedCleanup(current);

         // Without a baseline and without a pending action there is nothing to diff against yet.
         if ((previous == null || previous.isEmpty())&& RetrogenStateStore.getPendingActionCopy() == null) {
            RetrogenStateStore.setModSnapshot(current);
            return;
         }

         // With no changes, auto-remove chunk targets are still refreshed from history, and the
         // snapshot is written only when it differs in content, sparing redundant writes.
         SnapshotDiff diff = diffSnapshots(previous, current);
         if (!diff.hasChanges()) {
            try {
               boolean refreshedAutoRemoveTargets = RetrogenStateStore.refreshPendingAutoRemoveTargetsFromHistory();
               if (refreshedAutoRemoveTargets) {
                  LOGGER.atInfo().log("[OreGenLibrary] Refreshed pending auto-remove chunk targets from ore-pass/placement history.");
               }
            } catch (Throwable ignored) {
            }
            if (!Objects.equals(previous, current)) {
                RetrogenStateStore.setModSnapshot(current);
            }
            return;
        }

         RetrogenStateStore.PendingRetroAction action = RetrogenStateStore.getPendingActionCopy();
         // Computed from the stored action before a new one may replace it, so only a backlog that
         // was already approved counts here.
         boolean hadApprovedInjectBacklog = action != null
               && !action.awaitingApproval
               && action.injectOreKeys != null
               && !action.injectOreKeys.isEmpty();

         if (action == null) {
            action = new RetrogenStateStore.PendingRetroAction();
        }

         // Ores that are active again (re-added by the diff, or whose block is active again)
         // are no longer queued for cleanup.
         Set<String> reintroduced = new HashSet<>(diff.injectOreKeys);
         Set<String> activeBlocks = OreSnapshot.activeBlocks(this.lastConfig);
         for (String key : action.autoRemoveOreKeys) {
            String id = extractOreIdFromQualifiedKey(key);
            if (id.startsWith("@block:") && activeBlocks.contains(id.substring(7))) reintroduced.add(key);
        }
         action.autoRemoveOreKeys.removeAll(reintroduced);
         action.removeOreKeys.removeAll(reintroduced);
         action.deferredRemoveOreKeys.removeAll(reintroduced);

         // Merge the new diff into any existing pending action.
         action.injectOreKeys.addAll(diff.injectOreKeys);
         action.newInjectOreKeys.addAll(diff.injectOreKeys);
         action.removeOreKeys.addAll(diff.removeOreKeys);
         action.autoRemoveOreKeys.addAll(diff.removeOreKeys);

         // If a config now removes an ore that was queued for retrogen, the removal wins.
         if (diff.removeOreKeys != null && !diff.removeOreKeys.isEmpty()) {
            action.injectOreKeys.removeAll(diff.removeOreKeys);
            action.deferredInjectOreKeys.removeAll(diff.removeOreKeys);
        }

         // Rebuild one-shot target chunk sets from the state store.
         RetrogenStateStore.populatePendingTargets(action);
         // When ores were removed, seed the automatic cleanup targets from the history on disk.
         if (diff.removeOreKeys != null && !diff.removeOreKeys.isEmpty()) {
            // Only reloads that remove ores seed cleanup chunk targets from the history on disk.
            seedAutomaticCleanupTargetsFromDisk(action, world);
        }
         action.createdAtMillis = System.currentTimeMillis();
         action.summary = buildPendingSummary(action);

         boolean hasInjectTargets = action.targetChunks != null && !action.targetChunks.isEmpty();
         boolean hasAutoRemoveTargets = action.autoRemoveChunks != null && !action.autoRemoveChunks.isEmpty();
         boolean hasInjectBacklog = action.injectOreKeys != null && !action.injectOreKeys.isEmpty();

         // Falls back to loading the server config if the field is null.
         RetrogenServerConfig cfg = this.retrogenConfig != null ? this.retrogenConfig : RetrogenServerConfig.load();
         // In PROMPT mode a backlog that was already approved and is still present is not asked
         // about again, so its rediscovered keys are dropped from newInjectOreKeys and the summary
         // is rebuilt.
         boolean preserveExistingApprovedInject = cfg.getRetroPolicy() == RetrogenServerConfig.RetroPolicy.PROMPT
               && hadApprovedInjectBacklog
               && hasInjectBacklog;
         // In PROMPT mode, an already approved backlog is kept as it is; its rediscovered injections
         // are not treated as new prompt candidates.
         if (preserveExistingApprovedInject
               && action.newInjectOreKeys != null
               && !action.newInjectOreKeys.isEmpty()) {
            action.newInjectOreKeys.clear();
            action.summary = buildPendingSummary(action);
        }

         // Only persist/prompt if there are chunks that need unresolved/removal work.
         if (!hasInjectTargets && !hasAutoRemoveTargets) {
            // Keep a still-unresolved inject backlog even without chunk targets.
            if (!hasInjectBacklog) {
                RetrogenStateStore.clearPendingAction();
            } else {
                action.awaitingApproval = !preserveExistingApprovedInject
                    && cfg.getRetroPolicy() == RetrogenServerConfig.RetroPolicy.PROMPT;
                action.summary = buildPendingSummary(action);
                RetrogenStateStore.setPendingAction(action);
            }
            // Still store the snapshot so we can diff again next time.
            RetrogenStateStore.setModSnapshot(current);
            return;
        }

         // AUTO_DECLINE moves all inject keys to the store's deferred changes and clears the
         // inject work, and keeps the action only while cleanup chunks remain.
         if (cfg.getRetroPolicy() == RetrogenServerConfig.RetroPolicy.AUTO_DECLINE) {
            // AUTO_DECLINE: defer the injects and keep only the cleanup work.
            RetrogenStateStore.mergeDeferredChanges(action.injectOreKeys, java.util.Collections.emptySet());
            action.injectOreKeys.clear();
            action.targetChunks.clear();
            action.deferredInjectOreKeys.clear();
            action.awaitingApproval = false;
            action.summary = buildPendingSummary(action);
            if (hasAutoRemoveTargets) {
                RetrogenStateStore.setPendingAction(action);
            } else {
                RetrogenStateStore.clearPendingAction();
            }
            RetrogenStateStore.setModSnapshot(current);
            return;
        }

         // Approval is needed only in PROMPT mode with an inject backlog that was not already
         // approved; otherwise the deferred inject keys are emptied because the work proceeds
         // directly.
         action.awaitingApproval = !preserveExistingApprovedInject && cfg.getRetroPolicy() == RetrogenServerConfig.RetroPolicy.PROMPT && hasInjectBacklog;
         if (!action.awaitingApproval) {
            // Not awaiting approval: the deferred inject entries are no longer needed.
            action.deferredInjectOreKeys.clear();
        }
         RetrogenStateStore.setPendingAction(action);

         // Store snapshot so subsequent reloads don't re-queue unchanged queues.
         RetrogenStateStore.setModSnapshot(current);

         // If policy says prompt, schedule the prompt for connected players.
         if (action.awaitingApproval && hasInjectBacklog) {
            // Prompts go out only when a world is known, and the loop stops as soon as one prompt
            // holds the active prompt lock.
            if (world != null) {
               for (PlayerRef pr : this.connectedPlayers) {
                  if (pr == null) continue;
                  scheduleRetrogenPromptOnJoin(world, pr);
                  if (hasActiveRetrogenPromptLock()) return;
              }
           }
       } else if (!action.awaitingApproval) {
            // Queued automatically: tell players so it doesn't feel "lost".
            for (PlayerRef pr : this.connectedPlayers) {
               try {
                  // The automatic-queue notice is sent only when no cleanup chunks are involved; a
                  // failed send to one player does not stop the others.
                  if (pr != null && !hasAutoRemoveTargets) {
                     pr.sendMessage(Message.raw("[OreGenLibrary] Retrogen queued automatically: " + action.summary));
                 }
              } catch (Throwable ignored) {
              }
          }
       }
    }

   private void reconcileReintroducedCleanup(Map<String,Map<String,String>> current) {
         RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
         if (pending == null || current == null) {
            return;
         }
         Set<String> active = new HashSet<>();
         Set<String> blocks = new HashSet<>();
         for (Map.Entry<String,Map<String,String>> pack : current.entrySet()) {
            for (Map.Entry<String,String> ore : pack.getValue().entrySet()) {
                active.add(qualifiedOreKey(pack.getKey(), ore.getKey()));
                blocks.addAll(OreSnapshot.blocks(ore.getValue()));
            }
        }
         boolean changed = pending.autoRemoveOreKeys.removeIf(key -> active.contains(key) || extractOreIdFromQualifiedKey(key).startsWith("@block:") && blocks.contains(extractOreIdFromQualifiedKey(key).substring(7)));
         changed |= pending.removeOreKeys.removeIf(key -> active.contains(key) || extractOreIdFromQualifiedKey(key).startsWith("@block:") && blocks.contains(extractOreIdFromQualifiedKey(key).substring(7)));
         if (changed) {
            pending.autoRemoveChunks.clear();
            RetrogenStateStore.populatePendingTargets(pending);
            RetrogenStateStore.setPendingAction(pending);
        }
    }
}

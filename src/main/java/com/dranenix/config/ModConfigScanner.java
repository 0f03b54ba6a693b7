/*
 * Finds where Hytale mods may live, reads one ore-generation XML config from each mod directory or
 * jar/zip archive, and merges the results. resolveModScanDirectories gathers existing root
 * directories from an environment override, the working directory, this class's own location and
 * the user-data folder. listModEntries expands those roots into individual mods, and
 * loadConfigsFromModPaths or loadMergedConfig read each mod's config bytes through
 * tryLoadConfigBytes, parse them and stamp every ore and vein rule with a pack id from
 * tryResolvePackId. The save-folder helpers separately pick a per-save mods directory. Everything
 * is static and reads the environment on each call, so there is no shared state.
 */
package com.dranenix.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;
import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.VeinReplaceRule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static-only utility; the private constructor below keeps it from being instantiated.
 */
public final class ModConfigScanner {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Resolved against mod directories, and used verbatim as the zip entry name inside archives,
     * so it must keep forward slashes and its exact letter case.
     */
    public static final String RELATIVE_CONFIG_PATH = "Ore_Gen/CustomOreTypes.xml";

    // Saves layout detection
    // Hytale saves are expected to look like:
    //   %APPDATA%/Hytale/UserData/Saves/{worldName}/...
    public static final String RELATIVE_SAVE_MODS_DIR = "mods";

    private ModConfigScanner() {
    }

    /**
     * Config loaded for a specific mod jar/folder.
     */
    public static final class LoadedModConfig {
        /**
         * The directory or archive the config came from; it is not null-checked, and callers label
         * merges with it through String.valueOf.
         */
        private final Path modPath;
        /** Best-effort stable pack id (manifest Group:Name → Id → filename). Never null. */
        private final String packId;
        private final OreConfig config;

        /**
         * Null pack ids become "" and a null config becomes an empty OreConfig, so readers of this
         * holder never need null checks.
         */
        public LoadedModConfig(final Path modPath, final String packId, final OreConfig config) {
            this.modPath = modPath;
            this.packId = packId != null ? packId : "";
            this.config = config != null ? config : new OreConfig();
        }

        public Path getModPath() {
            return modPath;
        }

        public String getPackId() {
            return packId;
        }

        public OreConfig getConfig() {
            return config;
        }
    }

    /**
     * Strict mods directory resolution (single-root override only).
     *
     * Priority:
     * 1) DRANENIX_MODS_DIR (explicit)
     * 2) %APPDATA%\Hytale\UserData\Mods   (fallback if APPDATA exists)
     * 3) ${user.home}/.hytale/UserData/Mods
     */
    public static Path resolveModsDirectory() {
        // Only the first path of the override is returned here. For example, "D:\a;D:\b" on
        // Windows yields D:\a; resolveModScanDirectories is the method that uses every entry.
        final String override = System.getenv("DRANENIX_MODS_DIR");
        if (override != null && !override.trim().isEmpty()) {
            // Interpret as a single directory OR a list; only the first entry is used.
            final List<Path> parsed = parseModsDirOverride(override);
            if (!parsed.isEmpty()) {
                return parsed.get(0);
            }
            return Paths.get(override.trim());
        }

        // The APPDATA branch wins whenever that variable is non-blank, which normally means
        // Windows; elsewhere the home-directory layout below is used.
        final String appData = System.getenv("APPDATA");
        if (appData != null && !appData.trim().isEmpty()) {
            return Paths.get(appData, "Hytale", "UserData", "Mods");
        }

        // Falls back to "." if user.home is unset, giving ./.hytale/UserData/Mods relative to the
        // working directory.
        final String home = System.getProperty("user.home", ".");
        return Paths.get(home, ".hytale", "UserData", "Mods");
    }

    /**
     * Resolve *all* potential mod scan directories that exist.
     *
     * NOTE: Ore config loading remains 1 file only (Ore_Gen/CustomOreTypes.xml) per mod directory/jar.
     */
    public static List<Path> resolveModScanDirectories() {
        // The LinkedHashSet drops a directory reached by several routes (for example the working
        // directory's mods folder that is also the jar's parent) while keeping insertion order,
        // which is the priority order.
        final LinkedHashSet<Path> out = new LinkedHashSet<>();

        // 0) Explicit override
        final String override = System.getenv("DRANENIX_MODS_DIR");
        if (override != null && !override.trim().isEmpty()) {
            // Unlike resolveModsDirectory, every override entry is used here, but only entries
            // that currently exist as directories are kept.
            for (Path p : parseModsDirOverride(override)) {
                addIfDirectory(out, p);
            }
        }

        // 1) CURRENT WORKING DIRECTORY (e.g. client/.../mods or server/.../mods)
        try {
            // Paths.get("") resolves to the process working directory; any failure, such as a
            // security exception, just skips this source.
            final Path cwd = Paths.get("").toAbsolutePath().normalize();
            addIfDirectory(out, cwd.resolve("mods"));
        } catch (Throwable ignored) {
        }

        // 2) JAR/CLASS LOCATION (when mod is run from a jar)
        addIfDirectory(out, tryResolveJarParentDirFromResource());

        // 3) Classic UserData/Mods (APPDATA/HOME)
        addIfDirectory(out, resolveModsDirectory());

        // Keep deterministic order.
        return new ArrayList<>(out);
    }

    /**
     * Stores the absolute, normalized form so that "mods" and "./mods" collapse to one set
     * element; null or unreadable paths are ignored silently.
     */
    private static void addIfDirectory(final Set<Path> out, final Path p) {
        if (p == null) {
            return;
        }
        try {
            if (Files.isDirectory(p)) {
                out.add(p.toAbsolutePath().normalize());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Splits an override into paths. On Linux "/a:/b" gives [/a, /b], and "/a,/b" splits into one
     * part on ":" and then into [/a, /b] on the comma.
     */
    private static List<Path> parseModsDirOverride(final String raw) {
        final List<Path> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }

        final String s = raw.trim();
        if (s.isEmpty()) {
            return out;
        }

        // Split on the OS path separator first (":" on linux/mac, ";" on windows).
        // If the user used commas, also split on comma as a fallback.
        String[] parts = s.split(Pattern.quote(java.io.File.pathSeparator));
        // The comma split applies only when the separator split left a single part, so on Linux
        // "a:b,c" gives "a" and "b,c".
        if (parts.length == 1) {
            parts = s.split(",");
        }

        for (String part : parts) {
            if (part == null) {
                continue;
            }
            final String t = part.trim();
            if (t.isEmpty()) {
                continue;
            }
            // Paths.get can throw InvalidPathException for malformed text; such entries are
            // dropped without logging.
            try {
                out.add(Paths.get(t));
            } catch (Exception ignored) {
            }
        }

        return out;
    }

    /**
     * When DraneNix itself is loaded from a JAR, derive that JAR's parent directory.
     * When loaded from a class directory, look for a "mods" ancestor instead.
     */
    private static Path tryResolveJarParentDirFromResource() {
        try {
            // Gives "/com/dranenix/config/ModConfigScanner.class"; the leading slash makes the
            // lookup absolute rather than relative to this class's package.
            final String classRes = "/" + ModConfigScanner.class.getName().replace('.', '/') + ".class";
            final java.net.URL u = ModConfigScanner.class.getResource(classRes);
            if (u == null) {
                return null;
            }

            // Case A: jar:file:/.../SomeMod.jar!/com/dranenix/...
            if ("jar".equalsIgnoreCase(u.getProtocol())) {
                // The JarURLConnection separates the archive's own URL from the "!/entry" suffix,
                // so jarUrl points at the jar file itself.
                final java.net.JarURLConnection conn = (java.net.JarURLConnection) u.openConnection();
                final java.net.URL jarUrl = conn.getJarFileURL();
                final Path jarPath = Paths.get(jarUrl.toURI());
                // The jar's parent directory is returned only when the jar is a real file and its
                // parent is a directory.
                if (Files.isRegularFile(jarPath)) {
                    final Path parent = jarPath.getParent();
                    if (parent != null && Files.isDirectory(parent)) {
                        return parent;
                    }
                }
            }

            // Case B: file:/.../mods/dranenix/...  (mod unpacked as a folder)
            if ("file".equalsIgnoreCase(u.getProtocol())) {
                // p is the .class file itself. Walking starts at its parent and checks at most six
                // ancestors for one named "mods" in any case. For
                // /x/mods/dranenix/com/dranenix/config/ModConfigScanner.class the steps are
                // config(0), dranenix(1), com(2), dranenix(3), mods(4), which returns /x/mods.
                final Path p = Paths.get(u.toURI());
                // If DraneNix is packaged as a directory, try walking up a few levels and look for a "mods" ancestor.
                final Path parent = p.getParent();
                if (parent != null) {
                    Path up = parent;
                    for (int i = 0; i < 6 && up != null; i++) {
                        if (up.getFileName() != null && "mods".equalsIgnoreCase(up.getFileName().toString())
                                && Files.isDirectory(up)) {
                            return up;
                        }
                        up = up.getParent();
                    }
                }
            }

        } catch (Throwable ignored) {
        }
        // Null when neither case matched or any step threw; addIfDirectory ignores null.
        return null;
    }

    /**
     * Resolve the *Saves* directory (not the level itself).
     *
     * Priority:
     * 1) DRANENIX_SAVES_DIR (explicit, points to the Saves root)
     * 2) %APPDATA%\Hytale\UserData\Saves
     * 3) ${user.home}/.hytale/UserData/Saves
     */
    public static Path resolveSavesDirectory() {
        // The override is returned as given, without checking that it exists.
        final String override = System.getenv("DRANENIX_SAVES_DIR");
        if (override != null && !override.trim().isEmpty()) {
            return Paths.get(override.trim());
        }

        final String appData = System.getenv("APPDATA");
        if (appData != null && !appData.trim().isEmpty()) {
            return Paths.get(appData, "Hytale", "UserData", "Saves");
        }

        final String home = System.getProperty("user.home", ".");
        return Paths.get(home, ".hytale", "UserData", "Saves");
    }

    /**
     * Best-effort resolve the *active* save mods directory.
     *
     * Priority:
     * 1) DRANENIX_ACTIVE_SAVE_DIR (explicit; points to a save folder root)
     * 2) DRANENIX_ACTIVE_SAVE (save folder name under resolveSavesDirectory())
     * 3) Newest modified folder under resolveSavesDirectory()
     *
     * Each step falls through to the next if its mods directory does not exist.
     *
     * @return path to {saveDir}/mods or null
     */
    public static Path resolveActiveSaveModsDirectory() {
        // Explicit override first.
        final String saveDirOverride = System.getenv("DRANENIX_ACTIVE_SAVE_DIR");
        // A set override whose mods folder is missing does not stop the search; it falls through
        // to the named-save and newest-save steps.
        if (saveDirOverride != null && !saveDirOverride.trim().isEmpty()) {
            final Path saveDir = Paths.get(saveDirOverride.trim());
            final Path mods = saveDir.resolve(RELATIVE_SAVE_MODS_DIR);
            if (Files.isDirectory(mods)) {
                return mods;
            }
        }

        // Best-effort: find most recent save folder.
        final Path savesRoot = resolveSavesDirectory();
        // Without a Saves root, both the named save and the newest-save fallback are impossible,
        // so null is returned even if DRANENIX_ACTIVE_SAVE is set.
        if (savesRoot == null || !Files.isDirectory(savesRoot)) {
            return null;
        }

        final String saveName = System.getenv("DRANENIX_ACTIVE_SAVE");
        if (saveName != null && !saveName.trim().isEmpty()) {
            // The name is resolved as a child of the Saves root, e.g. "MyWorld" gives
            // {Saves}/MyWorld/mods.
            final Path mods = savesRoot.resolve(saveName.trim()).resolve(RELATIVE_SAVE_MODS_DIR);
            if (Files.isDirectory(mods)) {
                return mods;
            }
        }

        // A newest save that has no mods folder yields null; older saves are not tried.
        final Path mostRecentSave = findMostRecentSaveFolder(savesRoot);
        if (mostRecentSave == null) {
            return null;
        }

        final Path mods = mostRecentSave.resolve(RELATIVE_SAVE_MODS_DIR);
        return Files.isDirectory(mods) ? mods : null;
    }

    /**
     * Returns {savesRoot}/{saveName}/mods if it exists, otherwise null.
     */
    public static Path resolveSaveModsDirectoryByName(final String saveName) {
        // Blank or null names return null before any filesystem access.
        if (saveName == null || saveName.trim().isEmpty()) {
            return null;
        }

        final Path savesRoot = resolveSavesDirectory();
        if (savesRoot == null) {
            return null;
        }

        final Path mods = savesRoot.resolve(saveName.trim()).resolve(RELATIVE_SAVE_MODS_DIR);
        return Files.isDirectory(mods) ? mods : null;
    }

    /**
     * Picks the subfolder with the largest bestEffortSaveTimestamp. Because the comparison is a
     * strict greater-than, ties keep the first folder seen, and directory stream order is not
     * specified.
     */
    private static Path findMostRecentSaveFolder(final Path savesRoot) {
        if (savesRoot == null || !Files.isDirectory(savesRoot)) {
            return null;
        }

        Path best = null;
        // Starting at Long.MIN_VALUE means a folder whose timestamp lookup failed (which also
        // reports MIN_VALUE) can never win, so best stays null when every lookup fails.
        long bestTime = Long.MIN_VALUE;

        try (DirectoryStream<Path> ds = Files.newDirectoryStream(savesRoot)) {
            for (Path saveDir : ds) {
                if (!Files.isDirectory(saveDir)) {
                    continue;
                }

                // Consider:
                // - The save folder's own last-modified time
                // - Any "*_server.log" files inside
                final long t = bestEffortSaveTimestamp(saveDir);
                if (t > bestTime) {
                    bestTime = t;
                    best = saveDir;
                }
            }
        } catch (Exception ignored) {
        }

        return best;
    }

    /**
     * Returns the maximum of the folder's own modification time and those of its direct
     * "*_server.log" children. A folder stamped 1000 ms with a log at 1500 ms scores 1500, so a
     * save that was played recently wins even if the folder entry itself has not changed.
     */
    private static long bestEffortSaveTimestamp(final Path saveDir) {
        try {
            long best = Files.getLastModifiedTime(saveDir).toMillis();

            // The glob matches only direct children, and an unreadable log or listing leaves the
            // folder time in place.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(saveDir, "*_server.log")) {
                for (Path p : ds) {
                    try {
                        final long t = Files.getLastModifiedTime(p).toMillis();
                        if (t > best) {
                            best = t;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }

            return best;
        } catch (Exception ignored) {
            // Failure to read the folder's own time drops it out of the newest-save contest.
            return Long.MIN_VALUE;
        }
    }

    /**
     * Load and merge configs from multiple mods root directories.
     */
    public static OreConfig loadMergedConfig(final List<Path> scanRoots) {
        // A fresh OreConfig is built per call; a null or empty root list returns it empty.
        final OreConfig merged = new OreConfig();
        if (scanRoots == null || scanRoots.isEmpty()) {
            return merged;
        }

        for (final Path root : scanRoots) {
            if (root == null) {
                continue;
            }
            if (!Files.isDirectory(root)) {
                continue;
            }
            // Calls the single-directory overload, which reads each mod one level below root. The
            // merge label is the root path, not the individual mod path.
            final OreConfig partial = loadMergedConfig(root);
            merged.merge(partial, root.toString());
        }

        return merged;
    }

    /**
     * Merge configs from a set of explicitly-provided "mod paths" (directories or jars/zips).
     */
    public static OreConfig loadMergedConfigFromModPaths(final List<Path> modPaths) {
        // The entries come from loadConfigsFromModPaths, so entries carrying error issues are
        // merged as well.
        final List<LoadedModConfig> loaded = loadConfigsFromModPaths(modPaths);
        final OreConfig merged = new OreConfig();
        for (LoadedModConfig m : loaded) {
            if (m == null) {
                continue;
            }
            // String.valueOf keeps a null mod path from throwing while the source label is built.
            merged.merge(m.getConfig(), String.valueOf(m.getModPath()));
        }
        return merged;
    }

    /**
     * Load configs for a set of explicitly-provided "mod paths" (directories or jars/zips).
     *
     * This does NOT scan directories; it only reads Ore_Gen/CustomOreTypes.xml from each provided path.
     */
    public static List<LoadedModConfig> loadConfigsFromModPaths(final List<Path> modPaths) {
        if (modPaths == null || modPaths.isEmpty()) {
            return Collections.emptyList();
        }

        final ArrayList<LoadedModConfig> out = new ArrayList<>();
        for (final Path modPath : modPaths) {
            if (modPath == null) {
                continue;
            }
            try {
                // Null means this path holds no config file; such mods produce no entry at all.
                final byte[] xmlBytes = tryLoadConfigBytes(modPath);
                if (xmlBytes == null) {
                    continue;
                }

                // An empty file becomes an entry carrying an error issue instead of being skipped
                // (unlike loadMergedConfig(Path)), so callers still see this mod listed.
                if (xmlBytes.length == 0) {
                    final OreConfig invalid = new OreConfig();
                    invalid.addIssue("ERROR: Ore configuration is empty; removal detection is suspended.");
                    out.add(new LoadedModConfig(modPath, tryResolvePackId(modPath), invalid));
                    continue;
                }

                // The bytes were already read in full, so any archive is closed before parsing
                // starts.
                try (final InputStream in = new ByteArrayInputStream(xmlBytes)) {
                    final OreConfig parsed = OreXmlParser.parse(in);
                    final String packId = tryResolvePackId(modPath);
                    // Stamping happens before wrapping, so every ore and vein rule in the returned
                    // entry carries this mod's pack id.
                    annotateParsedWithSourcePack(parsed, packId);
                    out.add(new LoadedModConfig(modPath, packId, parsed));
                }
            } catch (Exception e) {
                // Read or parse failures become an entry holding one error issue. tryResolvePackId
                // catches every Throwable, so calling it here cannot throw out of this catch.
                final OreConfig invalid = new OreConfig();
                invalid.addIssue("ERROR: Could not read ore configuration: " + e);
                out.add(new LoadedModConfig(modPath, tryResolvePackId(modPath), invalid));
                LOGGER.atWarning().log("Failed reading %s from mod %s: %s", RELATIVE_CONFIG_PATH,
                        String.valueOf(modPath), e.toString());
            }
        }
        return out;
    }

    /**
     * Discover "mod entries" under each scan root.
     * Each returned entry is either:
     * - A directory mod (e.g. .../mods/SomeMod)
     * - A jar/zip file
     */
    public static List<Path> listModEntries(final List<Path> scanRoots) {
        if (scanRoots == null || scanRoots.isEmpty()) {
            return Collections.emptyList();
        }
        // The set keeps the first occurrence of a mod reached from two overlapping roots, in root
        // order.
        final LinkedHashSet<Path> out = new LinkedHashSet<>();
        for (final Path root : scanRoots) {
            if (root == null) {
                continue;
            }
            try {
                // If a scan root itself is a jar/zip, treat it as a single mod entry.
                if (Files.isRegularFile(root)) {
                    final String n = String.valueOf(root.getFileName()).toLowerCase(Locale.ROOT);
                    if (n.endsWith(".jar") || n.endsWith(".zip")) {
                        out.add(root.toAbsolutePath().normalize());
                    }
                    continue;
                }
                if (!Files.isDirectory(root)) {
                    continue;
                }

                // Only one level is listed. Every subdirectory is kept whether or not it contains
                // a config; later reads filter those out by returning null.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(root)) {
                    for (Path p : ds) {
                        if (p == null) {
                            continue;
                        }
                        try {
                            if (Files.isDirectory(p)) {
                                out.add(p.toAbsolutePath().normalize());
                                continue;
                            }
                            final String n = String.valueOf(p.getFileName()).toLowerCase(Locale.ROOT);
                            if (n.endsWith(".jar") || n.endsWith(".zip")) {
                                out.add(p.toAbsolutePath().normalize());
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Copies the pack id (null becomes "") onto each ore and vein rule. A failure while walking
     * one list stops only that list, not the other.
     */
    private static void annotateParsedWithSourcePack(final OreConfig parsed, final String packId) {
        if (parsed == null) {
            return;
        }
        final String src = packId != null ? packId : "";
        try {
            for (OreDefinition od : parsed.getOres()) {
                if (od != null) {
                    od.setSourcePackId(src);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            for (VeinReplaceRule vr : parsed.getVeinReplaces()) {
                if (vr != null) {
                    vr.setSourcePackId(src);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads each direct child of modsDir as a mod and merges every non-empty, parseable config
     * under that child's path as the source label. Missing files, empty files and failures all
     * skip the mod, so the result may be empty but is never null.
     */
    public static OreConfig loadMergedConfig(final Path modsDir) {
        final OreConfig merged = new OreConfig();

        // The missing-directory warning is logged only in debug mode, since a missing folder is
        // common.
        if (modsDir == null || !Files.exists(modsDir) || !Files.isDirectory(modsDir)) {
            if (isDebugEnabled()) {
                LOGGER.atWarning().log("Mods directory not found: %s", String.valueOf(modsDir));
            }
            return merged;
        }

        final List<Path> entries = new ArrayList<>();
        // The listing is collected first so the directory stream is closed before any archive is
        // opened.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(modsDir)) {
            for (Path p : ds) {
                entries.add(p);
            }
        } catch (final IOException e) {
            LOGGER.atWarning().log("Failed to list mods directory %s: %s", modsDir.toString(), e.toString());
            return merged;
        }

        // Strict: exactly one relative file per mod entry.
        for (Path modPath : entries) {
            try {
                final byte[] xmlBytes = tryLoadConfigBytes(modPath);
                if (xmlBytes == null) {
                    continue;
                }

                // An empty config file is skipped.
                if (xmlBytes.length == 0) {
                    continue;
                }
                try (final InputStream in = new ByteArrayInputStream(xmlBytes)) {
                    final OreConfig parsed = OreXmlParser.parse(in);
                    final String packId = tryResolvePackId(modPath);
                    annotateParsedWithSourcePack(parsed, packId);
                    merged.merge(parsed, modPath.toString());
                }
            } catch (final Exception e) {
                // A single broken mod is logged and skipped; the remaining entries are still
                // merged.
                LOGGER.atWarning().log("Failed reading %s from mod %s: %s",
                        RELATIVE_CONFIG_PATH, modPath.toString(), e.toString());
            }
        }

        return merged;
    }

    /**
     * Best-effort "stable" pack id.
     *
     * Priority:
     * 1) manifest.json fields (Group:Name / Id / ID)
     * 2) file/dir name (without .jar/.zip)
     */
    private static String tryResolvePackId(final Path modPath) {
        // For example, a manifest with {"Group":"MyGroup","Name":"Ores"} gives "mygroup:ores",
        // while CoolOres-1.2.jar with no usable manifest gives "coolores-1.2". Results are always
        // lowercased.
        if (modPath == null) {
            return "";
        }
        try {
            final byte[] json = tryLoadManifestBytes(modPath);
            if (json != null && json.length > 0) {
                // The manifest is decoded as UTF-8, and the same text is parsed again for each key
                // lookup.
                final String text = new String(json, StandardCharsets.UTF_8);
                // Keys are matched case-insensitively at the top level of the manifest.
                final String group = findJsonStringValue(text, "Group");
                final String name = findJsonStringValue(text, "Name");
                // Group:Name is used only when both are non-blank; a manifest with only a Group
                // falls through to the Id lookup.
                if (group != null && !group.isBlank() && name != null && !name.isBlank()) {
                    return (group.trim() + ":" + name.trim()).toLowerCase(Locale.ROOT);
                }

                final String id = findJsonStringValue(text, "Id");
                if (id != null && !id.isBlank()) {
                    return id.trim().toLowerCase(Locale.ROOT);
                }
                final String id2 = findJsonStringValue(text, "ID");
                if (id2 != null && !id2.isBlank()) {
                    return id2.trim().toLowerCase(Locale.ROOT);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            // lastIndexOf strips only the final extension, so "a.b.jar" becomes "a.b"; directory
            // names are kept whole apart from lowercasing.
            String fn = modPath.getFileName() != null ? modPath.getFileName().toString() : "";
            final String lower = fn.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".jar") || lower.endsWith(".zip")) {
                int dot = fn.lastIndexOf('.');
                if (dot > 0) {
                    fn = fn.substring(0, dot);
                }
            }
            return fn.trim().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Parses the whole text as JSON and returns the trimmed string under the first top-level key
     * equal to key, ignoring case. Malformed JSON, a non-object root, a missing key, a null value,
     * or a non-string value such as the number 5 all return null.
     */
    private static String findJsonStringValue(final String json, final String key) {
        if (json == null || key == null || json.isBlank() || key.isBlank()) {
            return null;
        }
        try {
            final JsonElement root = JsonParser.parseString(json);
            if (!(root instanceof JsonObject)) {
                return null;
            }
            // The first top-level key matching case-insensitively decides the result.
            for (final Map.Entry<String, JsonElement> e : ((JsonObject) root).entrySet()) {
                final String k = e.getKey();
                if (k != null && k.equalsIgnoreCase(key)) {
                    final JsonElement v = e.getValue();
                    if (v == null || v.isJsonNull()) {
                        return null;
                    }
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                        final String s = v.getAsString();
                        return s != null ? s.trim() : null;
                    }
                    return null;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only a manifest.json at the top level of a directory or archive is read; IO errors propagate
     * to tryResolvePackId, which swallows them.
     */
    private static byte[] tryLoadManifestBytes(final Path modPath) throws IOException {
        if (modPath == null) {
            return null;
        }
        final String manifestRel = "manifest.json";

        if (!Files.exists(modPath)) {
            return null;
        }

        if (Files.isDirectory(modPath)) {
            final Path candidate = modPath.resolve(manifestRel);
            if (Files.exists(candidate) && Files.isRegularFile(candidate)) {
                return Files.readAllBytes(candidate);
            }
            return null;
        }

        final String fileName = modPath.getFileName() != null
                ? modPath.getFileName().toString().toLowerCase(Locale.ROOT)
                : "";

        if (!(fileName.endsWith(".jar") || fileName.endsWith(".zip"))) {
            return null;
        }

        try (ZipFile zf = new ZipFile(modPath.toFile())) {
            // The exact-name lookup runs first; the scan below compares whole entry names, so
            // "MANIFEST.JSON" matches but "sub/manifest.json" does not.
            ZipEntry e = zf.getEntry(manifestRel);
            if (e == null) {
                // Allow case-insensitive match as a fallback
                final java.util.Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    final ZipEntry ze = en.nextElement();
                    if (ze == null) {
                        continue;
                    }
                    final String n = ze.getName();
                    if (n != null && n.toLowerCase(Locale.ROOT).equals(manifestRel)) {
                        e = ze;
                        break;
                    }
                }
            }
            if (e == null) {
                return null;
            }
            try (InputStream in = zf.getInputStream(e)) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * When DRANENIX_DEBUG is set at all, its value alone decides, so DEBUG=off with DEVELOPMENT=1
     * gives false. Accepted truthy values are 1, true, yes and on, in any case.
     */
    private static boolean isDebugEnabled() {
        final String v = System.getenv("DRANENIX_DEBUG");
        if (v == null) {
            // also accept DRANENIX_DEVELOPMENT
            final String dev = System.getenv("DRANENIX_DEVELOPMENT");
            if (dev == null) {
                return false;
            }
            final String t = dev.trim().toLowerCase();
            return t.equals("1") || t.equals("true") || t.equals("yes") || t.equals("on");
        }
        final String t = v.trim().toLowerCase();
        return t.equals("1") || t.equals("true") || t.equals("yes") || t.equals("on");
    }

    /**
     * Returns:
     * - null if the mod does not contain the config file
     * - byte[0] if the file exists and is empty
     */
    private static byte[] tryLoadConfigBytes(final Path modPath) throws IOException {
        // IO failures propagate, and callers turn them into an issue entry or a log line.
        if (modPath == null || !Files.exists(modPath)) {
            return null;
        }
        if (Files.isDirectory(modPath)) {
            final Path candidate = modPath.resolve(RELATIVE_CONFIG_PATH);
            if (Files.exists(candidate) && Files.isRegularFile(candidate)) {
                return Files.readAllBytes(candidate);
            }
            return null;
        }
        final String name = modPath.getFileName().toString().toLowerCase();
        if (!(name.endsWith(".jar") || name.endsWith(".zip"))) {
            return null;
        }
        // The config entry is looked up by its exact name only; unlike the manifest, there is no
        // case-insensitive fallback.
        try (ZipFile zf = new ZipFile(modPath.toFile())) {
            final ZipEntry entry = zf.getEntry(RELATIVE_CONFIG_PATH);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zf.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }
}

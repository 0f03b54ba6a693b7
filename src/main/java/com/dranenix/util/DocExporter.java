/*
 * Copies documentation files packaged with the mod's classes out to a folder on disk, writes
 * supplied text there, and can delete a folder tree. Every public export call first asks
 * resolveDocsOutDir for the target folder. That method tries, in order, the folder holding the
 * loaded code, the server's mods path (mapped from a per-world folder to the shared one when
 * possible), the Downloads folder under USERPROFILE, and finally a folder relative to the working
 * directory. The target file is then filled either by copying a class-path resource through
 * exportResource or by writing a string through writeString; both create missing parent folders
 * first. No state is kept between calls, so the folder is worked out again on every export.
 */
package com.dranenix.util;

import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;

/**
 * DocExporter writes any bundled documentation/tool files to disk on demand.
 *
 * <p>Default output directories (based on what's available at runtime):
 * 1) The folder containing this mod's .jar (runtime/output next to the jar)
 * 2) The server global Mods folder (from PluginManager.MODS_PATH)
 * 3) The user's Downloads folder (Windows)
 * 4) A local folder: OreGenLibrary_exports
 */
public final class DocExporter {
    private DocExporter() {}

    // By default, write documentation exports into the JAR's parent folder
    // If the JAR's parent cannot be determined, we'll try the server Mods path
    // and finally fall back to the user's Downloads folder
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /**
     * Returns a folder path without creating it; callers create it when they write. For example,
     * with the code at /srv/mods/ore.jar the result is /srv/mods/oregenlibrary-data. When nothing
     * resolves, the result is the relative OreGenLibrary_exports, which ends up under the process
     * working directory.
     */
    public static Path resolveDocsOutDir() {
        // Prefer the JAR's parent folder when available (installed plugin scenario)
        Path jarModsDir = tryResolveJarParentDir();
        if (jarModsDir != null) {
            return jarModsDir.toAbsolutePath().normalize().resolve("oregenlibrary-data");
        }
        // Fallback to server Mods path when JAR parent could not be determined
        // (e.g., executed from classes folder in dev)
        Path mods = tryResolveServerModsPath();
        if (mods != null) {
            Path base = mods.toAbsolutePath().normalize();
            // Normalize to the global Mods directory if possible
            Path globalMods = tryResolveGlobalUserModsDir(base);
            if (globalMods != null) {
                base = globalMods;
            }
            return base.resolve("oregenlibrary-data");
        }
        // Final fallback to the user's Downloads directory (Windows)
        Path downloads = tryResolveDownloadsPath();
        if (downloads != null) {
            return downloads.resolve("OreGenLibrary_exports");
        }
        return Path.of("OreGenLibrary_exports");
    }

    /**
     * Attempts to resolve the directory that contains this mod's JAR file.
     *
     * <p>When running inside an installed plugin, {@code DocExporter.class}
     * is loaded from the JAR, so the ProtectionDomain's location points at the
     * JAR. We then take the parent of that JAR path.
     *
     * @return absolute path to the JAR's parent directory, or null if not
     *         resolvable
     */
    private static Path tryResolveJarParentDir() {
        // Any failure, such as a null code source or a URL that is not a file path, makes this
        // step report null, so the caller moves to the next fallback.
        try {
            // The code source location is the jar when the class is loaded from one, or the
            // classes folder when it runs from build output.
            java.net.URL loc = DocExporter.class.getProtectionDomain().getCodeSource().getLocation();
            if (loc == null) return null;
            Path p = Paths.get(loc.toURI()).toAbsolutePath().normalize();
            // A folder location is returned itself rather than its parent, so in a classes-folder
            // run the output lands inside that folder.
            if (Files.isDirectory(p)) return p; // Defensive: sometimes dirs can be locations
            Path parent = p.getParent();
            if (parent == null) return null;
            if (!Files.isDirectory(parent)) return null;
            return parent;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Attempts to read PluginManager.MODS_PATH, first via reflection and then directly.
     */
    private static Path tryResolveServerModsPath() {
        // Try reflection first
        try {
            // A class that cannot be found, or a field value that is not a Path, falls through to
            // the direct read below.
            Class<?> pm = Class.forName("com.hypixel.hytale.server.core.plugin.PluginManager");
            Object v = pm.getField("MODS_PATH").get(null);
            if (v instanceof Path p) return p;
        } catch (Throwable ignore) {
            // ignored
        }
        // Fallback to direct API if accessible on the classpath (gracefully ignore if missing)
        try {
            return PluginManager.MODS_PATH;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * When MODS_PATH points at a per-world folder such as {@code .../Saves/<world>/Mods},
     * normalize that to the global {@code .../Mods} folder if it exists.
     */
    private static Path tryResolveGlobalUserModsDir(Path modsPath) {
        try {
            if (modsPath == null) return null;
            // An absent file name, as for a bare root, becomes the empty string, so the name
            // comparison below simply fails.
            String last = modsPath.getFileName() == null ? "" : modsPath.getFileName().toString();

            // Find ".../Saves/<world>/mods" and map back to the user data dir.
            int n = modsPath.getNameCount();
            int savesIdx = -1;
            // Finds the first Saves segment whose second following segment is mods in any case.
            // For example, /srv/game/Saves/w1/mods has the names srv, game, Saves, w1, mods, so
            // savesIdx becomes 2.
            for (int i = 0; i < n; i++) {
                if (modsPath.getName(i).toString().equalsIgnoreCase("Saves")) {
                    // require: Saves/<world>/mods
                    if (i + 2 < n && modsPath.getName(i + 2).toString().equalsIgnoreCase("mods")) {
                        savesIdx = i;
                        break;
                    }
                }
            }
            // With no Saves pattern, a path whose last name is mods in any case is taken as
            // already shared and returned unchanged; anything else yields null.
            if (savesIdx < 0) {
                if (last.equalsIgnoreCase("Mods") || last.equalsIgnoreCase("mods")) {
                    // Already looks like the global mods folder
                    return modsPath;
                }
                return null;
            }

            // Rebuilds the part before Saves from the root and the earlier names; for the example
            // above that gives /srv/game. A relative input has no root and starts from an empty
            // path.
            Path root = modsPath.getRoot();
            Path userData = root == null ? Path.of("") : root;
            for (int i = 0; i < savesIdx; i++) {
                userData = userData.resolve(modsPath.getName(i).toString());
            }

            // The capitalised Mods folder is preferred over lower-case mods. If neither exists the
            // method returns null and the caller keeps the original path.
            Path globalMods = userData.resolve("Mods");
            if (Files.isDirectory(globalMods)) {
                return globalMods.toAbsolutePath().normalize();
            }
            Path globalmods = userData.resolve("mods");
            if (Files.isDirectory(globalmods)) {
                return globalmods.toAbsolutePath().normalize();
            }
        } catch (Throwable ignore) {
            // ignored
        }
        return null;
    }

    /**
     * Attempts to resolve the user's Downloads folder (Windows) using USERPROFILE.
     * Returns null if not available or the folder doesn't exist.
     */
    private static Path tryResolveDownloadsPath() {
        try {
            // A missing or blank USERPROFILE skips this fallback, and only a Downloads folder that
            // already exists is used.
            String userProfile = System.getenv("USERPROFILE");
            if (userProfile == null || userProfile.isBlank()) return null;
            Path downloads = Path.of(userProfile).resolve("Downloads");
            if (!Files.isDirectory(downloads)) return null;
            return downloads.toAbsolutePath().normalize();
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static void ensureDir(Path dir) throws IOException {
        Files.createDirectories(dir);
    }

    private static void writeString(Path file, String content) throws IOException {
        // Parent folders are created first; the file is then created or replaced and written as
        // UTF-8.
        ensureDir(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    /**
     * Exports a bundled resource (packaged inside the plugin JAR) to disk.
     *
     * @param resourcePath resource to load, for example: "docs/OreGenLibrary_XML_Reference.html"
     * @param outFile      destination file path
     * @return the absolute output path
     */
    private static Path exportResource(String resourcePath, Path outFile) throws IOException {
        // Loads through this class's own class loader. A missing resource raises
        // IllegalStateException, which is unchecked, so only callers that catch it explicitly can
        // fall back. An existing output file is overwritten.
        ensureDir(outFile.getParent());
        Path absOut = outFile.toAbsolutePath().normalize();
        try (InputStream in = DocExporter.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalStateException("Missing bundled resource: " + resourcePath);
            }
            // Copy the bundled resource to the resolved absolute output path
            // so that callers always receive an absolute path
            Files.copy(in, absOut, StandardCopyOption.REPLACE_EXISTING);
        }
        return absOut;
    }

    private static InputStream getResourceStream(String resourcePath) {
        // Tries the thread context class loader first, then this class's loader. Returns null when
        // neither finds the resource, and the caller must close the stream.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = null;
        if (cl != null) in = cl.getResourceAsStream(resourcePath);
        if (in == null) in = DocExporter.class.getClassLoader().getResourceAsStream(resourcePath);
        return in;
    }

    /**
     * Returns the full names, sorted, of every non-folder resource whose name starts with the
     * prefix, so the order does not depend on jar or file system order. Any failure while listing
     * is rethrown as IOException naming the prefix.
     */
    private static List<String> listBundledResources(String prefix) throws IOException {
        // Normalize prefix to forward slashes and ensure it doesn't start with '/'
        if (prefix == null) prefix = "";
        prefix = prefix.replace('\\', '/');
        if (prefix.startsWith("/")) prefix = prefix.substring(1);

        ArrayList<String> out = new ArrayList<>();

        // Try to read the package/jar location to enumerate resources under prefix
        java.net.URL loc = DocExporter.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            Path codePath = Paths.get(loc.toURI()).toAbsolutePath().normalize();
            // Whether to read jar entries or walk a folder depends only on whether the code
            // location's name ends in .jar, compared without regard to case.
            if (codePath.toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                // Running from a JAR: iterate entries
                try (java.util.jar.JarFile jf = new java.util.jar.JarFile(codePath.toFile())) {
                    Enumeration<JarEntry> en = jf.entries();
                    while (en.hasMoreElements()) {
                        JarEntry je = en.nextElement();
                        String name = je.getName();
                        // Plain startsWith matching means a prefix without a trailing slash would
                        // also match sibling names, e.g. docs matching docsExtra/x;
                        // exportResourceTree always adds the slash.
                        if (name.startsWith(prefix) && !je.isDirectory()) {
                            out.add(name);
                        }
                    }
                }
            } else {
                // Running from classes folder (dev): walk the prefix folder
                java.net.URL baseUrl = DocExporter.class.getClassLoader().getResource(prefix);
                // Only file: URLs can be walked as paths; if the prefix is not found or is stored
                // elsewhere, the list stays empty.
                if (baseUrl != null && "file".equalsIgnoreCase(baseUrl.getProtocol())) {
                    Path base = Paths.get(baseUrl.toURI());
                    // walk recursively
                    String prefixFinal = prefix;
                    try (java.util.stream.Stream<Path> walk = Files.walk(base)) {
                        walk.forEach(p -> {
                            try {
                                if (Files.isDirectory(p)) return;
                                String rel = base.relativize(p).toString().replace('\\', '/');
                                // Names are rebuilt as the prefix plus the forward-slash relative
                                // path, the same form jar entries use, so both modes return the
                                // same names.
                                out.add(prefixFinal + rel);
                            } catch (Exception ignore) {}
                        });
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException("Failed to list bundled resources under: " + prefix, e);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Copies every resource under resourceRoot into outDir and keeps the relative layout. For
     * example, root docs/site and resource docs/site/css/a.css write outDir/css/a.css, whose css
     * folder exportResource creates. Returns the absolute output folder even if nothing was
     * copied.
     */
    private static Path exportResourceTree(String resourceRoot, Path outDir) throws IOException {
        Path absOutDir = outDir.toAbsolutePath().normalize();
        ensureDir(absOutDir);
        String prefix = resourceRoot;
        if (!prefix.endsWith("/")) prefix = prefix + "/";
        for (String res : listBundledResources(prefix)) {
            String rel = res.substring(prefix.length());
            // An entry equal to the prefix itself leaves nothing to resolve and is skipped.
            if (rel.isEmpty()) continue;
            Path out = absOutDir.resolve(rel);
            exportResource(res, out);
        }
        return absOutDir;
    }

    /**
     * Exports the bundled XML reference HTML.
     */
    public static Path exportXmlReference() throws IOException {
        Path outDir = resolveDocsOutDir();
        return exportResource("docs/OreGenLibrary_XML_Reference.html", outDir.resolve("OreGenLibrary_XML_Reference.html"));
    }

    /**
     * Exports the bundled XML builder HTML.
     */
    public static Path exportXmlBuilder() throws IOException {
        Path outDir = resolveDocsOutDir();
        return exportResource("docs/OreGenLibrary_XML_Builder.html", outDir.resolve("OreGenLibrary_XML_Builder.html"));
    }

    /**
     * Exports the bundled template dictionary text file.
     */
    public static Path exportTemplateDictionaryBundled() throws IOException {
        Path outDir = resolveDocsOutDir();
        Path outFile = outDir.resolve("TemplateDictionary.txt");
        // Both a failed copy and a missing resource lead to a short placeholder file at the same
        // path, so the returned path points to a written file. Errors from writing the placeholder
        // still propagate.
        try {
            return exportResource("docs/TemplateDictionary.txt", outFile);
        } catch (IOException | IllegalStateException missing) {
            // If not bundled in this build (older build), write a placeholder and return that path
            writeString(outFile.toAbsolutePath().normalize(), "TemplateDictionary.txt was not bundled in this build.\nUpdate to a newer OreGenLibrary build or ask the server owner to provide the file.\n");
            return outFile.toAbsolutePath().normalize();
        }
    }

    /**
     * Exports an example custom oreTypes XML file.
     */
    public static Path exportExampleCustomOreTypes() throws IOException {
        Path outDir = resolveDocsOutDir();
        return exportResource("docs/exampleCustomOreTypes.xml", outDir.resolve("exampleCustomOreTypes.xml"));
    }

    /**
     * Writes the given dictionary text to TemplateDictionary.txt in the docs output directory.
     */
    public static Path exportTemplateDictionary(String dictionaryText) throws IOException {
        // Write the provided dictionary text to TemplateDictionary.txt in the resolved docs
        // output directory and return the absolute path of the written file
        Path outDir = resolveDocsOutDir();
        Path outFile = outDir.resolve("TemplateDictionary.txt");
        Path absOut = outFile.toAbsolutePath().normalize();
        // Overwrites any TemplateDictionary.txt already there, including one copied by
        // exportTemplateDictionaryBundled, because both use the same file name.
        writeString(absOut, dictionaryText);
        return absOut;
    }

    /**
     * Exports the example mod pack as a ZIP file (placed at the normal oregenlibrary-data root).
     */
    public static Path exportExampleModStructure() throws IOException {
        Path outDir = resolveDocsOutDir();
        ensureDir(outDir);
        
        // Extract the bundled example zip from resources
        Path zipOut = outDir.resolve("example_mod_pack.zip").toAbsolutePath().normalize();
        // The zip is copied byte for byte as a single file; its contents are not unpacked.
        return exportResource("docs/example_mod_pack.zip", zipOut);
    }

    /**
     * Recursively deletes a directory. Safe no-op if the directory does not exist.
     */
    public static void deleteDirectoryRecursive(Path dir) throws IOException {
        // A null or missing path returns without doing anything.
        if (dir == null || !Files.exists(dir)) return;
        // Files are deleted as they are visited and each folder only after its contents, so every
        // folder is empty when it is removed. A path that is a plain file is visited as a file and
        // deleted.
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
                Files.deleteIfExists(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}

/*
 * Checks how ModConfigScanner turns mod folders and archives into loaded configs: which paths give
 * an entry, how the pack id is derived, that the pack id is stamped on each parsed ore and vein
 * replace, and how the directory-wide merge treats an empty config. Helpers build mods under a
 * JUnit temporary directory, either as folders with an optional manifest and XML or as zip
 * archives built from name and content pairs.
 */
package com.dranenix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranenix.config.ModConfigScanner.LoadedModConfig;
import com.dranenix.model.OreConfig;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigScannerTest {

    /**
     * One ore Iron with one spawn and one variant, plus one vein replace, so the tests can read
     * ores.get(0) and veinReplaces.get(0).
     */
    private static final String XML = "<OreGenConfig>"
            + "<VeinReplace name=\"v\" hostOre=\"Iron\" replaceWith=\"Gold\" chance=\"0.5\"/>"
            + "<Ore id=\"Iron\"><Spawn name=\"s\"><Variant oreBlock=\"Ore_Iron\" hostBlock=\"Rock_Stone\"/></Spawn></Ore>"
            + "</OreGenConfig>";

    @TempDir
    Path tmp;

    /**
     * A null manifest or xml leaves that file out, but Ore_Gen is always created, so a mod with
     * null xml has the folder and no config file.
     */
    private Path folderMod(String name, String manifest, String xml) throws IOException {
        Path dir = tmp.resolve(name);
        Files.createDirectories(dir.resolve("Ore_Gen"));
        if (xml != null) Files.writeString(dir.resolve(ModConfigScanner.RELATIVE_CONFIG_PATH), xml);
        if (manifest != null) Files.writeString(dir.resolve("manifest.json"), manifest);
        return dir;
    }

    /**
     * Arguments alternate entry name and content; an odd count throws
     * ArrayIndexOutOfBoundsException at nameContentPairs[i + 1].
     */
    private Path zipMod(String name, String... nameContentPairs) throws IOException {
        Path zip = tmp.resolve(name);
        // Closing the ZipOutputStream at the end of the try block writes the archive's central
        // directory, so the zip is complete before the scanner opens it.
        try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(os)) {
            for (int i = 0; i < nameContentPairs.length; i += 2) {
                zos.putNextEntry(new ZipEntry(nameContentPairs[i]));
                zos.write(nameContentPairs[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Fails the test unless exactly one entry loads for the single path given.
     */
    private static LoadedModConfig loadOne(Path mod) {
        List<LoadedModConfig> loaded = ModConfigScanner.loadConfigsFromModPaths(List.of(mod));
        assertEquals(1, loaded.size(), "entries for " + mod);
        return loaded.get(0);
    }

    @Test
    void packIdComesFromManifestThenIdThenFileName() throws IOException {
        List<String> ids = new ArrayList<>();
        // " MyGroup " and "Ores" give "mygroup:ores": both parts are trimmed and lower-cased, and
        // the Id key goes unused when Group and Name are present.
        ids.add(loadOne(folderMod("GroupName", "{\"Group\":\" MyGroup \",\"Name\":\"Ores\",\"Id\":\"ignored\"}", XML)).getPackId());
        // Group without Name falls back to the id, found here under an upper-case "ID" key and
        // lower-cased to "pack.id".
        ids.add(loadOne(folderMod("GroupOnly", "{\"Group\":\"MyGroup\",\"ID\":\"Pack.Id\"}", XML)).getPackId());
        // A numeric Id and a lone Name are both passed over, so the folder name "NumericId"
        // lower-cased is used.
        ids.add(loadOne(folderMod("NumericId", "{\"Id\":5,\"Name\":\"OnlyName\"}", XML)).getPackId());
        // Unparsable manifest JSON falls back to the folder name.
        ids.add(loadOne(folderMod("BrokenManifest", "{not json", XML)).getPackId());
        // A zip with no manifest uses its file name minus only the last extension, lower-cased:
        // "Zipped-1.2.ZIP" gives "zipped-1.2".
        ids.add(loadOne(zipMod("Zipped-1.2.ZIP", ModConfigScanner.RELATIVE_CONFIG_PATH, XML)).getPackId());
        // The manifest is still found when its entry name is upper case.
        ids.add(loadOne(zipMod("WithManifest.jar", "MANIFEST.JSON", "{\"Id\":\"ZipPack\"}",
                ModConfigScanner.RELATIVE_CONFIG_PATH, XML)).getPackId());
        assertEquals(List.of("mygroup:ores", "pack.id", "numericid", "brokenmanifest", "zipped-1.2", "zippack"), ids);
    }

    @Test
    void loadsOneFolderAndOneZipAndStampsThePackId() throws IOException {
        Path folder = folderMod("FolderMod", "{\"Group\":\"G\",\"Name\":\"N\"}", XML);
        Path zip = zipMod("zipmod.zip", ModConfigScanner.RELATIVE_CONFIG_PATH, XML);
        // Has the Ore_Gen folder but neither manifest nor XML.
        Path noConfig = folderMod("NoConfig", null, null);
        // The config path in lower case is not matched, unlike the manifest name in the previous
        // test.
        Path wrongCase = zipMod("wrongcase.zip", "ore_gen/customoretypes.xml", XML);
        // A plain file that is neither a folder nor an archive.
        Path notAMod = Files.writeString(tmp.resolve("readme.txt"), XML);
        // Empty XML still yields an entry, carrying an issue in place of ores.
        Path empty = folderMod("EmptyMod", null, "");

        List<LoadedModConfig> loaded = ModConfigScanner.loadConfigsFromModPaths(
                List.of(folder, zip, noConfig, wrongCase, notAMod, empty));
        // Entries come back in input order, with the paths that lack the config left out.
        assertEquals(List.of(folder, zip, empty), loaded.stream().map(LoadedModConfig::getModPath).toList(),
                "mods without an exactly named config give no entry");

        // Only the folder and zip entries hold ores; each must parse without issues and carry its
        // own pack id on the ore and the vein replace.
        for (LoadedModConfig m : loaded.subList(0, 2)) {
            OreConfig cfg = m.getConfig();
            assertTrue(cfg.getIssues().isEmpty(), cfg.getIssues().toString());
            assertEquals("Iron", cfg.getOres().get(0).getId());
            assertEquals(m.getPackId(), cfg.getOres().get(0).getSourcePackId());
            assertEquals(m.getPackId(), cfg.getVeinReplaces().get(0).getSourcePackId());
        }
        // Group "G" and Name "N" give "g:n".
        assertEquals("g:n", loaded.get(0).getPackId());
        // The zip has no manifest, so its file name minus ".zip" is used.
        assertEquals("zipmod", loaded.get(1).getPackId());

        LoadedModConfig emptyEntry = loaded.get(2);
        assertEquals("emptymod", emptyEntry.getPackId());
        assertTrue(emptyEntry.getConfig().getOres().isEmpty());
        assertEquals(List.of("ERROR: Ore configuration is empty; removal detection is suspended."),
                emptyEntry.getConfig().getIssues());

        // The directory scan skips the empty mod instead of reporting it.
        OreConfig merged = ModConfigScanner.loadMergedConfig(tmp);
        // The six paths in tmp give ores only from FolderMod and zipmod, both with id Iron, and
        // the merge is expected to keep both and report nothing.
        assertEquals(2, merged.getOres().size());
        assertTrue(merged.getIssues().isEmpty(), merged.getIssues().toString());
    }
}

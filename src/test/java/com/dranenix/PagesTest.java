/*
 * One shared server with Shinium, started in start and closed in stop, serves all four tests, so
 * each puts back what it changes: pages are closed, and op and game mode are restored in a finally
 * block. Page contents are read through pageValue selectors such as #PageTitle.Text and driven
 * with click and type commands. The tests cover the guide's file exports, which commands a
 * non-operator may run, the ores page search, probe and teleport, and the biomes page tabs and
 * zone buttons.
 */
package com.dranenix;

import static com.dranenix.ServerHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 22, 23 and 25: the guide, ores and biomes pages and their buttons, and who may open them. */
class PagesTest {
    private static ServerHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = ServerHarness.startWithShinium();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    private static String text(String selector) {
        // String.valueOf turns a missing value into the text null, so assertions fail with a
        // readable message rather than an exception.
        return String.valueOf(h.server.pageValue(selector));
    }

    @Test
    void guideExportsEachBundledDocument() throws Exception {
        h.type("/cog guide");
        assertEquals("OreGenLibrary -- Modder Guide", text("#PageTitle.Text"));
        String[][] buttons = {{"#BtnExportExampleXml", "exampleCustomOreTypes.xml"},
                {"#BtnExportXmlRefHtml", "OreGenLibrary_XML_Reference.html"},
                {"#BtnExportExampleModStructure", "example_mod_pack.zip"},
                {"#BtnExportXmlBuilder", "OreGenLibrary_XML_Builder.html"}};
        for (String[] b : buttons) {
            h.type("click " + b[0]);
            String footer = text("#FooterText.Text");
            // The footer holds the written file's path after Wrote: ; the path is cut from there
            // and stripped of whitespace.
            int at = footer.indexOf("Wrote: ");
            assertTrue(at >= 0, footer);
            Path file = Path.of(footer.substring(at + "Wrote: ".length()).strip());
            // Each button must write the file named beside it in the table.
            assertEquals(b[1], file.getFileName().toString());
            // The exported bytes must equal the copy bundled under /docs on the test class path.
            try (var bundled = getClass().getResourceAsStream("/docs/" + b[1])) {
                assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(file));
            }
        }
        h.type("close");
    }

    @Test
    void cogIsGatedByCreativeButTheGuideIsAlwaysAllowed() throws Exception {
        h.type("op off");
        try {
            // Creative passes the collection's gate, so the plug-in's own check answers.
            assertTrue(h.type("/cog retrogenprompt").contains("[chat] [OreGenLibrary] You do not have retrogen prompt permission."));
            // In adventure mode the guide still opens while listore is refused with the general
            // permission message.
            h.type("gamemode adventure");
            h.type("/cog guide");
            assertEquals("OreGenLibrary -- Modder Guide", text("#PageTitle.Text"));
            h.type("close");
            assertTrue(h.type("/cog listore").contains("[chat] You do not have permission to use this command."));
        } finally {
            // Restored even on failure, since the later tests share this server and expect
            // creative and operator.
            h.type("gamemode creative");
            h.type("op on");
        }
    }

    @Test
    void oresPageSearchesProbesAndTeleports() throws Exception {
        h.type("/cog listore");
        assertTrue(text("#PageTitle.Text").startsWith("Ore Types ("));
        // Typing shin into the search box narrows the list to Shinium alone, so row 1 is hidden.
        h.type("type #SearchInput shin");
        assertEquals("Ore Types (1)", text("#PageTitle.Text"));
        assertTrue(text("#OreName0.Text").startsWith("Shinium"));
        assertEquals("false", text("#OreRow1.Visible"));

        h.type("click #OreProbe0");
        assertTrue(text("#FooterText.Text").contains("Probe: Shinium"), text("#FooterText.Text"));
        // The footer also lists the ore's spawn rule with its chance.
        assertTrue(text("#FooterText.Text").contains("shinium_spawn  chance=1"), text("#FooterText.Text"));
        // The open probe (operators) finds nearby ore, and the next render turns on the TP button.
        assertTrue(waitFor(() -> {
            // Clicking next page forces a fresh render; polling continues for up to 15 s until the
            // teleport button of row 0 turns visible.
            h.type("click #NextPage");
            return "true".equals(text("#OreTp0.Visible"));
        }, 15000));
        assertEquals("false", text("#OreTpDisabled0.Visible"));
        h.type("click #OreTp0");
        // Either a fresh search or a cached location counts as success.
        assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Teleported near Shinium ore at")
                || h.printed("Teleported to cached Shinium ore at"), 20000));
        h.type("close");
    }

    @Test
    void biomesPageTabsPagesAndZones() throws Exception {
        h.type("/cog listbiomes");
        // Twelve configured biomes, with Arid_Canyon on the first row.
        assertEquals("Configured Biomes (12)", text("#PageTitle.Text"));
        assertEquals("Arid_Canyon", text("#RowName0.Text"));
        h.type("click #TabForest");
        assertTrue(text("#PageTitle.Text").contains("tab: forest"), text("#PageTitle.Text"));
        assertEquals("Temperate_Forest", text("#RowName0.Text"));
        // The forest tab holds only Temperate_Forest, so row 1 is hidden.
        assertEquals("false", text("#Row1.Visible"));
        h.type("click #TopModeZones");
        // Zone mode starts at zone 1; the zone and tier buttons then pick zone 2, tier 3.
        assertEquals("Zones — Zone 1 (Tier 1-5)", text("#PageTitle.Text"));
        h.type("click #Zone2Btn");
        h.type("click #Tier3Btn");
        assertEquals("Zone2 Tier3", text("#RowName0.Text"));
        h.type("click #RowTp0");
        assertTrue(waitFor(() -> h.printed("[OreGenLibrary] Teleported to Biome=Zone2_Tier3 at ["), 20000));
        // After the teleport, currentbiome must report the zone behind the Zone2_Tier3 biome.
        assertTrue(h.type("/cog currentbiome").stream().anyMatch(l -> l.contains("Zone: Zone2_Arid_Tier3")));
        h.type("close");
    }
}

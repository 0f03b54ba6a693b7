/*
 * Checks OreMultipliers: parsing INI-style lines into per-pack vein and vein-size factors, loading
 * a file with rejection and template fallback, and the randomised scaling of a block count. A
 * lookup first tries the full "group:name" section, then the section named by the part after the
 * first ':'. After that it uses values given before any section and in [defaults], and a factor
 * set nowhere is 1.
 */
package com.dranenix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranenix.runtime.OreMultipliers.Factors;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OreMultipliersTest {

    @TempDir
    Path tmp;

    /**
     * Returns a Random whose nextDouble always yields the given value, which makes the fractional
     * rounding in scale predictable.
     */
    private static Random fixed(double value) {
        return new Random() {
            @Override
            public double nextDouble() {
                return value;
            }
        };
    }

    @Test
    void parseResolvesPackThenSuffixThenDefaults() {
        // '#' and ';' start comments, blank lines are skipped, keys match without case, and '='
        // and ':' both separate key from value. A trailing 'x' is allowed, and the later of two
        // values for one key wins, as the iron section's 0 shows.
        OreMultipliers m = OreMultipliers.parse(List.of(
                "# comment",
                "; another comment",
                "",
                "OreMultiplierVein = 2x",
                "[ MyStudio:MyPack ]",
                "OreMultiplierVeinSize: 3",
                "[iron]",
                "oremultipliervein=0.5 X",
                "oremultipliervein=0",
                "[defaults]",
                "OreMultiplierVeinSize = 16x"));

        assertEquals(new Factors(2, 3), m.forPack("mystudio:mypack"));
        assertEquals(new Factors(2, 3), m.forPack("  MYSTUDIO:MyPack "), "ids are trimmed and lower-cased");
        // The iron section sets only the vein factor, 0, so the size comes from [defaults]: 16.
        assertEquals(new Factors(0, 16), m.forPack("otherstudio:iron"), "part after the first ':'");
        assertEquals(new Factors(2, 16), m.forPack("mypack"), "a bare suffix does not find a Group:Name section");
        assertEquals(new Factors(2, 16), m.forPack("a:b:iron"), "only the part after the first ':' is tried");
        assertEquals(new Factors(2, 16), m.forPack(null));
    }

    @Test
    void anyBadLineRejectsTheWholeFile() throws IOException {
        // Each bad line follows two valid ones, yet parse still throws, so one error voids the
        // whole file; 16x is accepted elsewhere, while 16.5 here is not.
        for (String bad : List.of("OreMultiplierVein = 16.5", "OreMultiplierVein = -1", "OreMultiplierVein = NaN",
                "OreMultiplierVein = two", "OreMultiplierVein =", "OreMultiplierSpeed = 2", "just text", "[ ]")) {
            assertThrows(IllegalArgumentException.class,
                    () -> OreMultipliers.parse(List.of("[p]", "OreMultiplierVeinSize = 2", bad)), bad);
        }

        Path file = tmp.resolve("bad.ini");
        Files.writeString(file, "[p]\nOreMultiplierVein = 4\nOreMultiplierVeinSize = 20x\n");
        // 20x is rejected, so load swallows the error and returns the shared DEFAULT, whose
        // factors are all 1.
        OreMultipliers rejected = OreMultipliers.load(file);
        assertSame(OreMultipliers.DEFAULT, rejected);
        assertEquals(OreMultipliers.ONE, rejected.forPack("p"));

        Path good = tmp.resolve("good.ini");
        Files.writeString(good, "[p]\nOreMultiplierVein = 4\n");
        assertEquals(new Factors(4, 1), OreMultipliers.load(good).forPack("p"));

        Path absent = tmp.resolve("sub/dir/" + OreMultipliers.FILE_NAME);
        // load creates the missing parent folders, writes the bundled template and parses it; for
        // pack "p" the template resolves to factors of 1.
        assertEquals(OreMultipliers.ONE, OreMultipliers.load(absent).forPack("p"));
        assertTrue(Files.readString(absent).contains("[defaults]"), "the bundled template is written when absent");
    }

    @Test
    void scaleKeepsTheExpectedAmount() {
        Random unused = null; // whole results draw nothing
        assertEquals(5, OreMultipliers.scale(5, 1, unused));
        assertEquals(0, OreMultipliers.scale(0, 3, unused));
        assertEquals(0, OreMultipliers.scale(7, 0, unused), "factor 0 disables");
        assertEquals(10, OreMultipliers.scale(5, 2, unused));
        assertEquals(4096, OreMultipliers.scale(1000, 16, unused), "capped at 4096");

        // 5 * 0.5 = 2.5: one more block when the draw is below the fraction.
        assertEquals(3, OreMultipliers.scale(5, 0.5, fixed(0.49)));
        assertEquals(2, OreMultipliers.scale(5, 0.5, fixed(0.5)));

        // Factor 1.25 turns 3 blocks into 3.75: the result is 3, plus 1 when the draw falls below
        // 0.75, so the mean of many seeded draws must lie within 0.03 of 3.75.
        Random seeded = new Random(42);
        long sum = 0;
        int n = 20_000;
        for (int i = 0; i < n; i++) {
            int v = OreMultipliers.scale(3, 1.25, seeded);
            assertTrue(v == 3 || v == 4, "value " + v);
            sum += v;
        }
        assertEquals(3.75, (double) sum / n, 0.03);
    }
}

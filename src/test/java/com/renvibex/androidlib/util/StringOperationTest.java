/*
 * Checks the text helpers: flag-driven accent removal, search keys that ignore case, accents,
 * hyphens and the Saint/St spelling, and version comparison.
 */
package com.renvibex.androidlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvibex.androidapp.util.TextUtil;

import org.junit.Test;

public class StringOperationTest {

    @Test
    public void transformRemovesAccentsOnlyWithItsFlag() {
        assertEquals("Sete-Saint-Etienne Ile", StringOperation.transform("Sète-Saint-Étienne Île", 16));
        assertEquals("Sète", StringOperation.transform("Sète", 0));
    }

    @Test
    public void searchNamesIgnoreCaseAccentsAndSaint() {
        // convertInput lowercases, drops the hyphen and shortens saint to st;
        // convertWithoutReplace keeps saint.
        assertEquals("stmalo", TextUtil.convertInput("Saint-Malo"));
        assertEquals(TextUtil.convertInput("St Malo"), TextUtil.convertInput("SAINT-MALO"));
        assertEquals("saintetienne", TextUtil.convertWithoutReplace("Saint-Étienne"));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 10 beats 9; a missing part acts as 0, so 2.1 equals 2.1.0.
        assertTrue(StringOperation.compareVersions("2.10", "2.9") > 0);
        assertTrue(StringOperation.compareVersions("1.0", "1.0.1") < 0);
        assertEquals(0, StringOperation.compareVersions("2.1", "2.1.0"));
    }
}

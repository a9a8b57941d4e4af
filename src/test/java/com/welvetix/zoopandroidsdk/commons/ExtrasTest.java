package com.welvetix.zoopandroidsdk.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtrasTest {

    @Test
    public void listsMatchWholeEntriesAndProgressLinesShowTheirStep() {
        assertTrue(Extras.inStringList("1155,12", ',', 12));
        assertTrue(Extras.inStringList("1155,12", ',', 1155));
        assertFalse(Extras.inStringList("1155,12", ',', 2));
        assertFalse(Extras.inStringList("1155,12", ',', 115));

        assertEquals("=======66%      ", Extras.generate16CharProgressLineWithPercentage(2, 3));
    }
}

/*
 * Checks that FileMatcher accepts a path matching any one of its comma-separated patterns, trims
 * spaces, drops empty entries, and lists the kept patterns in toString.
 */
package com.torrotro.xltest.utils.glob;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileMatcherTest {

    @Test
    public void matchesAnyOfCommaSeparatedAntPatterns() {
        FileMatcher matcher = new FileMatcher("**/*.txt, date_20??????.csv ,,");
        assertTrue(matcher.match("a/b/notes.txt"));
        assertTrue(matcher.match("date_20240131.csv"));
        // Only five characters follow "20" here, but each ? needs exactly one, so the six ? need
        // six.
        assertFalse(matcher.match("date_2024013.csv"));
        assertFalse(matcher.match("a/notes.txt.bak"));
        assertEquals("**/*.txt,date_20??????.csv", matcher.toString());
        assertFalse(new FileMatcher(" , ").match(""));
    }
}

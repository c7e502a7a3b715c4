/*
 * Checks that the scanner collects the distinct placeholder names, from a string with the default
 * braces and from a reader with given delimiters, ignoring placeholders written in the other
 * syntax.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.collect.ImmutableSet;

import java.io.StringReader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MustachePlaceholderScannerTest {

    @Test
    public void scansPlaceholderNamesFromString() {
        // {{host}} appears twice but the result is a set, so it is listed once.
        assertEquals(ImmutableSet.of("host", "db.port"), new MustachePlaceholderScanner().scan("jdbc://{{host}}:{{db.port}}/{{host}}"));
    }

    @Test
    public void scansPlaceholderNamesFromStreamLongerThanChunk() {
        StringBuilder in = new StringBuilder();
        ImmutableSet.Builder<String> expected = ImmutableSet.builder();
        // Each of the 400 lines adds one [[ ]] name to the expected set, while its {{not.this}}
        // must not be picked up.
        for (int i = 0; i < 400; i++) {
            in.append("key").append(i).append("=[[placeholder").append(i).append("]] {{not.this}}\n");
            expected.add("placeholder" + i);
        }
        assertEquals(expected.build(), new MustachePlaceholderScanner().scan(new StringReader(in.toString()), "[[ ]]"));
    }
}

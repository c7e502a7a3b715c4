/*
 * Finds placeholder names by executing a mustache template against a ScanningMap and throwing away
 * the rendered text; the keys in that map afterwards are the result. Streams are split by
 * ReaderChunker, and the keys from all chunks are gathered in one map. The static helpers decide
 * from the property kind whether a value holds any placeholder.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.engine.replacer.PlaceholderScanner;
import com.torrotro.deployit.engine.replacer.ScanningMap;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class MustachePlaceholderScanner implements PlaceholderScanner{

    public Set<String> scan(String in) {
        ScanningMap context = new ScanningMap();
        MustachePlaceholders.newMustacheCompiler().compile(in).execute(context, new DiscardingWriter());
        return context.keySet();
    }

    public Set<String> scan(Reader in, String delimiters) {

        ScanningMap context = new ScanningMap();
        // One context is shared by all chunks, so a name found in several chunks appears once in
        // the set.
        ReaderChunker readerChunker = new ReaderChunker(in, delimiters);
        Reader reader;
        while ((reader = readerChunker.next()) != null) {
            MustachePlaceholders.newMustacheCompiler().withDelims(delimiters).compile(reader).execute(context, new DiscardingWriter());
        }

        return context.keySet();
    }

    public static boolean hasPlaceholders(String value) {
        // Uses a new scanner each time; true when at least one name is found.
        return !new MustachePlaceholderScanner().scan(value).isEmpty();
    }

    /**
     * Non-string kinds always give false, and a kind not listed throws IllegalStateException.
     */
    public static boolean hasPlaceholders(Object deployableValue, PropertyDescriptor deployablePropDesc) {
        switch (deployablePropDesc.getKind()) {
        case BOOLEAN:
        case INTEGER:
        case ENUM:
        case DATE:
        case CI:
        case SET_OF_CI:
        case LIST_OF_CI:
            return false;
        case STRING:
            return hasPlaceholders((String)deployableValue);
        case SET_OF_STRING:
        case LIST_OF_STRING:
            // Stops at the first element that holds a placeholder.
            for (String s : (Collection<String>) deployableValue) {
                if (hasPlaceholders(s)) return true;
            }
            return false;
        case MAP_STRING_STRING:
            // Only the map's values are scanned, never its keys.
            for (String s : (Collection<String>) ((Map) deployableValue).values()) {
                if (hasPlaceholders(s)) return true;
            }
            return false;
        default:
            throw new IllegalStateException("Unknown property type: " + deployablePropDesc.getKind());
        }
    }
    /**
     * A Writer facade that discards everything written to it.
     */
    private static class DiscardingWriter extends Writer {
        @Override
        public void write(char[] chars, int off, int len) throws IOException {
            // We don't need that stuff
        }

        @Override
        public void flush() throws IOException {
            // We don't need that stuff
        }

        @Override
        public void close() throws IOException {
            // We don't need that stuff
        }
    }


}

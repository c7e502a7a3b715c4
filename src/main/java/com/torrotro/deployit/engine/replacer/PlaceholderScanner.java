package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.util.Set;

/**
 * Finds the names of the placeholders in a stream.
 */
public interface PlaceholderScanner {

    Set<String> scan(Reader in, String delimiters);
}

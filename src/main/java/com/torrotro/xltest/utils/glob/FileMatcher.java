/*
 * Checks a file path against a comma-separated list of Ant style patterns, split once at
 * construction and tried in order until one matches.
 */
package com.torrotro.xltest.utils.glob;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

/**
 * Allows to match a file against Ant style glob patterns ( **\ *.txt, date_20??????.csv, etc) that are
 * separated by comma
 */
public class FileMatcher {
    private static final Logger LOG = LoggerFactory.getLogger(FileMatcher.class);
    public static final char ANT_PATTERN_SEPARATOR = ',';
    private final AntPathMatcher pathMatcher = new AntPathMatcher();
    private final List<String> patterns;

    public FileMatcher(String pattern) {
        Preconditions.checkNotNull(pattern, "A Ant style pattern is required");
        patterns = Splitter.on(ANT_PATTERN_SEPARATOR).omitEmptyStrings().trimResults().splitToList(pattern);
    }

    public boolean match(String filePath) {
        for (String pattern : patterns) {
            // Returns at the first matching pattern.
            if (pathMatcher.match(pattern, filePath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Rejoins the trimmed patterns with bare commas, so spacing from the input is lost.
        return Joiner.on(ANT_PATTERN_SEPARATOR).join(patterns);
    }

}

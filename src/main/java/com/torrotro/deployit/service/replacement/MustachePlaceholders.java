package com.torrotro.deployit.service.replacement;

import com.samskivert.mustache.Mustache;

/**
 * The Mustache compiler for placeholders: values are put in as they are, without HTML escaping.
 */
public class MustachePlaceholders {

    public static Mustache.Compiler newMustacheCompiler() {
        return Mustache.compiler().escapeHTML(false);
    }
}

/*
 * Checks placeholder replacement against one fixed dictionary. In strings, the values <ignore> and
 * <empty> are treated specially unless the second constructor argument is false. An encrypted
 * value marks the result as encrypted. An unknown key raises DictionaryValueException quoting the
 * template. Streams can use delimiters other than braces.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MustachePlaceholderReplacerTest {

    /**
     * The value of host contains an ampersand, so the tests show values are inserted without
     * escaping. The key db.port shows that a dot is part of a name. Only pass holds an encrypted
     * value.
     */
    private final Map<String, Object> values = ImmutableMap.<String, Object>of(
            "host", "db&1", "db.port", "5432", "skip", "<ignore>", "none", "<empty>", "pass", new EncryptedStringValue("s3cret"));

    @Test
    public void replacesPlaceholdersInStringWithSpecialValues() throws Exception {
        // With the default replacer, {{skip}} stays as written because its value is <ignore>, and
        // {{none}} becomes empty because its value is <empty>. No encrypted value is used, so the
        // result is a plain StringValue.
        StringValue result = new MustachePlaceholderReplacer(values).replace("{{host}}:{{db.port}} {{skip}}[{{none}}]");
        assertEquals("db&1:5432 {{skip}}[]", result.toString());
        assertThat(result, not(instanceOf(EncryptedStringValue.class)));

        // Passing false turns that special handling off, so both marker values are inserted
        // literally.
        StringValue literal = new MustachePlaceholderReplacer(values, false).replace("{{skip}}[{{none}}]");
        assertEquals("<ignore>[<empty>]", literal.toString());
    }

    @Test
    public void replacedEncryptedValueMakesResultEncrypted() throws Exception {
        MustachePlaceholderReplacer replacer = new MustachePlaceholderReplacer(values);
        StringValue result = replacer.replace("user:{{pass}}");
        assertThat(result, instanceOf(EncryptedStringValue.class));
        assertEquals("user:s3cret", result.toString());
        // An input that is already encrypted stays encrypted, even when only plain values are put
        // into it.
        assertThat(replacer.replace(new EncryptedStringValue("{{host}}")), instanceOf(EncryptedStringValue.class));
    }

    @Test
    public void missingKeyIsAnError() {
        try {
            new MustachePlaceholderReplacer(values).replace("{{host}} {{nothere}}");
            fail();
        } catch (DictionaryValueException e) {
            // The message quotes the whole template, including the placeholder that did resolve.
            assertThat(e.getMessage(), containsString("{{host}} {{nothere}}"));
        }
    }

    @Test
    public void replacesPlaceholdersInStreamWithGivenDelimiters() {
        StringBuilder in = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        // Each of the 300 lines mixes << >> placeholders with a {{host}} that must survive as
        // text, because only the given delimiters count in this call.
        for (int i = 0; i < 300; i++) {
            in.append("line ").append(i).append(" <<host>> <<db.port>> <<skip>>[<<none>>] {{host}}\n");
            expected.append("line ").append(i).append(" db&1 5432 <<skip>>[] {{host}}\n");
        }
        StringWriter out = new StringWriter();
        // The delimiter argument holds the opening and closing marks separated by one space.
        new MustachePlaceholderReplacer(values).replace(new StringReader(in.toString()), out, "<< >>");
        assertEquals(expected.toString(), out.toString());
    }
}

/*
 * Renders mustache templates with values from a map, either for one string value or for a stream
 * read in chunks with caller-given delimiters. The values are copied into a ReplacerMap. When
 * interpretSpecialValues is true, a lookup of <ignore> renders the placeholder back as written and
 * <empty> renders as an empty string. A string result is encrypted if the input was encrypted or
 * any value looked up during rendering was.
 */
package com.torrotro.deployit.service.replacement;

import com.samskivert.mustache.MustacheException;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;

import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class MustachePlaceholderReplacer {

	public static final String IGNORE_PLACEHOLDER = "<ignore>";
	public static final String EMPTY_PLACEHOLDER = "<empty>";
	private final Map<String, ?> values;
	private final boolean interpretSpecialValues;

	public MustachePlaceholderReplacer(Map<String, ?> values) {
		this(values, true);
	}

	public MustachePlaceholderReplacer(Map<String, ?> values, boolean interpretSpecialValues) {
		this.interpretSpecialValues = interpretSpecialValues;
		// The HashMap copy is taken here, so later changes to the caller's map are not seen.
		this.values = new ReplacerMap(values);
	}

	public StringValue replace(StringValue replaceable) throws DictionaryValueException {
		try {
			// A new detector per call, so wasEncrypted covers only this render. Example:
			// "pw={{p}}", where p maps to an EncryptedStringValue, yields an EncryptedStringValue.
			EncryptionDetectionMap encryptionDetector = new EncryptionDetectionMap(values);
			String rendered = MustachePlaceholders.newMustacheCompiler()
					.compile(replaceable.toString())
					.execute(encryptionDetector);
			if (encryptionDetector.wasEncrypted || replaceable instanceof EncryptedStringValue) {
				return new EncryptedStringValue(rendered);
			} else {
				return new StringValue(rendered);
			}
		} catch (MustacheException me) {
			// Errors from the mustache library become the checked DictionaryValueException, naming
			// the input.
			throw new DictionaryValueException(me, "Could not replace dictionary keys in %s", replaceable);
		}
	}

	public StringValue replace(String input) throws DictionaryValueException {
		// note: this does not make sense for EncryptedStringValues, as it's plain java string input.
		// So whatever it is, make a normal StringValue, however clients should use the other version if necessary.
		return replace(new StringValue(input));
	}

	public void replace(Reader in, Writer out, String delimiters) {

		ReaderChunker readerChunker = new ReaderChunker(in, delimiters);
		Reader reader;
		// This copy carries the stream's delimiters, so <ignore> placeholders are written back in
		// that form.
		Map<String, ?> delimitedValues = new ReplacerMap(values, delimiters);
		// Each chunk is compiled and executed on its own, and the output is written to out in
		// chunk order.
		while ((reader = readerChunker.next()) != null) {
			MustachePlaceholders.newMustacheCompiler()
					.withDelims(delimiters)
					.compile(reader)
					.execute(delimitedValues, out);
		}

	}

	private class EncryptionDetectionMap extends ReplacerMap {

		boolean wasEncrypted = false;

		public EncryptionDetectionMap(Map<String, ?> map) {
			super(map);
		}

		@Override
		public Object get(Object o) {
			Object value = super.get(o);
			if (value instanceof EncryptedStringValue) {
				wasEncrypted = true;
			}
			return value;
		}

	}

	private class ReplacerMap extends HashMap<String, Object> {

		private final String[] delimiters;

		public ReplacerMap(Map<String, ?> map) { this(map, "{{ }}"); }

		ReplacerMap(Map<String, ?> map, String delimiters) {
			super(map);
			// Split on the space: "{{ }}" gives "{{" and "}}", so <ignore> for key host renders
			// "{{host}}".
			this.delimiters = delimiters.split(" ");
		}

		@Override
		public Object get(Object o) {
			Object s = super.get(o);

			if (interpretSpecialValues) {
				if (IGNORE_PLACEHOLDER.equals(s)) {
					// Rebuilt with the delimiters the streaming replace was given, "{{ }}" otherwise.
					return delimiters[0] + o + delimiters[1];
				} else if (EMPTY_PLACEHOLDER.equals(s)) {
					return "";
				} else {
					return s;
				}
			} else {
				return s;
			}
		}
	}
}

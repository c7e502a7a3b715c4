/*
 * Merges several dictionaries into one string map, expands placeholders between its own values,
 * and then uses that map to fill mustache placeholders in deployed names and property values.
 * Entries are filled only by create, and getEntries returns the live map rather than a copy.
 * Resolving depends on the property kind. Strings are replaced, string sets, lists and maps are
 * replaced element by element, and other kinds are returned as they are.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConsolidatedDictionary {

	private MapStringStringView entries = new MapStringStringView();

	public static ConsolidatedDictionary create(Collection<Dictionary> dicts) {
		ConsolidatedDictionary dictionary = new ConsolidatedDictionary();
		// A null collection is rejected before any dictionary is merged.
		Checks.checkNotNull(dicts, "Should not have null dictionaries");
		for (Dictionary dict : dicts) {
			dictionary.addDictionary(dict);
		}
		// Runs once after all dictionaries are merged, so a value may refer to a key from any of
		// them.
		dictionary.entries = PlaceholderExpander.expand(dictionary.entries);
		return dictionary;
	}

	private void addDictionary(Dictionary d) {

		/* "union" combination: first value found wins */
		MapStringStringView dictEntries = MapStringStringView.copy(d.getEntries());
		// Within one dictionary, an encrypted entry overwrites a plain entry with the same key.
		// Across dictionaries the earlier one in iteration order wins: if the first maps port to
		// 8080 and the second to 9090, the result keeps 8080.
		dictEntries.putAll(MapStringStringView.from(d.getEncryptedEntries()));

		for (String key : dictEntries.keySet()) {
			if (!entries.containsKey(key)) {
				// Copies the wrapped StringValue rather than the plain string, so values stay
				// marked as encrypted.
				entries.put(key, dictEntries.getWrappedValue(key));
			}
		}
	}

	public Map<String, String> getEntries() {
		return entries;
	}

	public boolean containsKey(String key) { return entries.containsKey(key); }

	public String get(String key) {
		return entries.get(key);
	}

	public StringValue resolveScannedPlaceholder(String filePlaceholder) {
		return entries.getWrappedValue(filePlaceholder);
	}

	public void resolveDeployedName(EmbeddedDeployedContainer<?, ?> deployed) throws DictionaryValueException {
		String name = deployed.getName();
		if (MustachePlaceholderScanner.hasPlaceholders(name)) {
			// Special values are not interpreted here, so a value of <ignore> or <empty> is
			// inserted literally.
			MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);
			String newName = placeholderReplacer.replace(name).toPublicFacingValue();
			checkNewNameValid(deployed.getId(), newName);
			// Only the id is rebuilt, from the container and the new name; the deployed's name is
			// not set here.
			deployed.setId(IdGenerator.generateId(deployed.getContainer(), newName));
		}
	}

	private void checkNewNameValid(String id, String newName) throws DictionaryValueException {
		// A name containing a slash is rejected, and so is an empty name; the messages carry the
		// old id.
		if (newName.contains("/")) {
			throw new DictionaryValueException("Replaced name [%s] contains extra slashes, was: [%s]", newName, id);
		}
		if (newName.isEmpty()) {
			throw new DictionaryValueException("Replaced name for [%s] resolved to empty value.", id);
		}
	}

	public Object resolve(final Object value, final PropertyDescriptor deployablePropDesc) throws DictionaryValueException {
		if (value == null) {
			return null;
		}
		MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);

		// BOOLEAN, INTEGER, CI, SET_OF_CI, LIST_OF_CI, DATE and ENUM values pass through
		// unchanged, while any kind not listed throws IllegalStateException.
		switch (deployablePropDesc.getKind()) {
		case BOOLEAN:
		case INTEGER:
		case SET_OF_CI:
		case LIST_OF_CI:
		case CI:
		case DATE:
		case ENUM:
			return value;

		case STRING:
			//no try catch needed as this will throw DictionaryValueException
			return placeholderReplacer.replace((String) value);

		case SET_OF_STRING:
			return resolveCollection((Set<String>) value, new SetOfStringView(), placeholderReplacer);

		case LIST_OF_STRING:
			return resolveCollection((List<String>) value, new ListOfStringView(), placeholderReplacer);

		case MAP_STRING_STRING:
			return resolveMap((Map<String, String>) value, placeholderReplacer);
		default:
			throw new IllegalStateException("Unknown property kind: " + deployablePropDesc.getKind());
		}
	}

	private Object resolveMap(final Map<String, String> value, MustachePlaceholderReplacer placeholderReplacer) {
		MapStringStringView resolvedMap = new MapStringStringView();
		for (Map.Entry<String, String> entry : value.entrySet()) {
			// A failed replacement keeps the entry's original value and the loop goes on, unlike
			// STRING, where the exception reaches the caller.
			try {
				resolvedMap.put(entry.getKey(), placeholderReplacer.replace(entry.getValue()));
			} catch (DictionaryValueException e) {
				resolvedMap.put(entry.getKey(), entry.getValue());
			}
		}
		return resolvedMap;
	}

	private Collection<String> resolveCollection(final Collection<String> value, final AbstractStringView<?> resolved,
												 MustachePlaceholderReplacer placeholderReplacer) {

		// Elements are added in the input's iteration order; a failed replacement keeps that
		// element unchanged.
		for (String s : value) {
			try {
				resolved.add(placeholderReplacer.replace(s));
			} catch (DictionaryValueException e) {
				resolved.add(s);
			}
		}
		return resolved;
	}
}

/*
 * Reads a property definition from a Jackson JSON tree that holds the YAML form of a synthetic
 * type, mapping each interface getter to a hyphenated key on the node. Lookups and key-based
 * defaults go through helpers inherited from JsonSpecification, which holds the name and node.
 * Defaults that are not written in the node come from the protected fields or are derived inside a
 * getter. Default values are flattened into one comma-separated string, and an input hint is
 * wrapped in its own specification object.
 */
package com.torrotro.xlplatform.synthetic.yaml;

import com.torrotro.xlplatform.synthetic.InputHintSpecification;
import com.torrotro.xlplatform.synthetic.PropertySpecification;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import tools.jackson.databind.JsonNode;

public class JsonPropertySpecification extends JsonSpecification implements PropertySpecification {

    /**
     * Fallbacks for category and hidden when the node lacks those keys; they start as null and
     * false and can be changed by subclasses or code in the same package.
     */
    protected String defaultCategory = null;
    protected boolean defaultHidden = false;

    public JsonPropertySpecification(String name, JsonNode node) {
        super(name, node);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Optional<String> getKind() {
        String defaultKind = null;
        // A property that names a referenced-type but gives no kind is treated as kind "ci",
        // passed as the fallback; an explicit kind key still takes precedence.
        if (node.has("referenced-type")) {
            defaultKind = "ci";
        }
        return getOptionalString("kind", defaultKind);
    }

    @Override
    public Optional<String> getCategory() {
        return getOptionalString("category", defaultCategory);
    }

    @Override
    public Optional<Boolean> getRequired() {
        return getOptionalBoolean("required");
    }

    @Override
    public Optional<Boolean> getPassword() {
        return getOptionalBoolean("password");
    }

    @Override
    public Optional<Boolean> getExportAsSecret() {
        return getOptionalBoolean("export-as-secret");
    }

    @Override
    public Optional<Boolean> getAsContainment() {
        return getOptionalBoolean("as-containment");
    }

    @Override
    public Optional<Boolean> getNested() {
        return getOptionalBoolean("nested");
    }

    @Override
    public Optional<Integer> getOrder() {
        // Zero is the fallback order, so a property without an order key does not come back empty
        // here.
        return getOptionalInteger("order", 0);
    }

    @Override
    public Optional<String> getSize() {
        return getOptionalString("size");
    }

    @Override
    public Optional<String> getDefault() {
        // A property written as a bare string rather than a map takes that string as its default
        // value.
        if (node.isTextual()) {
            return Optional.of(node.asText());
        }
        if (node.has("default")) {
            var value = node.get("default");
            // Number, boolean and string values are returned as their text, so 5 becomes "5" and
            // true becomes "true".
            if (value.isValueNode()) {
                // scalars, keep text
                return Optional.of(value.asText());
            }
            if (value.isArray()) {
                // list, convert to synthetic format: item1,item2,item3
                return Optional.of(toSyntheticListFormat(value));
            }
            if (value.isObject()) {
                // map, convert to synthetic format: key1:value1,key2:value2
                return Optional.of(toSyntheticMapFormat(value));
            }
        }
        return Optional.empty();
    }

    /**
     * Joins each item's text with commas and no spaces, so [a, b, c] gives "a,b,c" and an empty
     * array gives "".
     */
    private static String toSyntheticListFormat(JsonNode value) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (var item : value) {
            if (!first) {
                builder.append(",");
            }
            first = false;
            builder.append(item.asText());
        }
        return builder.toString();
    }

    /**
     * Writes key:value pairs in the node's property-name order, so {x: 1, y: 2} gives "x:1,y:2"
     * and an empty map gives "".
     */
    private static String toSyntheticMapFormat(JsonNode node) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (var keyIt = node.propertyNames().iterator(); keyIt.hasNext(); ) {
            if (!first) {
                builder.append(",");
            }
            first = false;
            String key = keyIt.next();
            String value = node.get(key).asText();
            builder.append(key).append(":").append(value);
        }
        return builder.toString();
    }

    @Override
    public Optional<Boolean> getHidden() {
        return getOptionalBoolean("hidden", defaultHidden);
    }

    @Override
    public Optional<Boolean> getInspectionProperty() {
        return getOptionalBoolean("inspection-property");
    }

    @Override
    public Set<String> getAliases() {
        // The copy into a LinkedHashSet drops duplicate aliases but keeps the order in which they
        // first appear.
        return new LinkedHashSet<>(getStringValues("aliases"));
    }

    @Override
    public Optional<Boolean> getTransient() {
        return getOptionalBoolean("transient");
    }

    @Override
    public Optional<String> getCandidateValuesFilter() {
        return getOptionalString("candidate-values-filter");
    }

    @Override
    public Optional<Boolean> getReadOnly() {
        return getOptionalBoolean("readonly");
    }

    @Override
    public Optional<String> getEnumClass() {
        return getOptionalString("enum-class");
    }

    @Override
    public List<String> getEnumValues() {
        return getStringValues("enum-values");
    }

    @Override
    public Optional<String> getReferencedType() {
        return getOptionalString("referenced-type");
    }

    @Override
    public List<InputHintSpecification> getInputHints() {
        // A property carries at most one input-hint key, so the result is either empty or a
        // single-element list.
        if (!node.has("input-hint")) {
            return Collections.emptyList();
        }

        var hint = new JsonInputHintSpecification(node.get("input-hint"));
        return Collections.singletonList(hint);
    }

}

/*
 * Helpers for JCR nodes: walking and clearing a node's own properties, escaping names through
 * Jackrabbit's Text, and storing a string map as a multi-valued property that writeMap and readMap
 * convert to and from.
 */
package com.torrotro.deployit.jcr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.jackrabbit.util.Text;

public class JcrUtils {

    public interface PropertyCallback {
        void apply(Property property) throws RepositoryException;
    }

    /**
     * Example: countMatches("a/b/c", '/') is 2.
     */
    public static int countMatches(String s, char c) {
        return (int) s.chars().filter(ch -> ch == c).count();
    }

    /**
     * Calls back for each property of the node outside the jcr namespace (jcr:primaryType etc.).
     */
    public static void forEachNonJcrProperty(Node node, PropertyCallback callback) throws RepositoryException {
        // The properties are gathered before any callback runs, so a callback such as
        // Property::remove does not change the node while its iterator is open.
        List<Property> properties = new ArrayList<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext(); ) {
            Property property = it.nextProperty();
            // Only names starting with jcr: are skipped; names in any other namespace are passed
            // on.
            if (!property.getName().startsWith("jcr:")) {
                properties.add(property);
            }
        }
        for (Property property : properties) {
            callback.apply(property);
        }
    }

    public static void clearProperties(Node node) throws RepositoryException {
        forEachNonJcrProperty(node, Property::remove);
    }

    public static String escapeIllegalJcrChars(String name) {
        return Text.escapeIllegalJcrChars(name);
    }

    public static String unescapeIllegalJcrChars(String name) {
        return Text.unescapeIllegalJcrChars(name);
    }

    /**
     * A map is stored as a multi-valued property of "key=value" entries, the key escaped so that
     * it holds no '='.
     */
    public static void writeMap(Node node, String propertyName, Map<String, String> map) throws RepositoryException {
        List<String> entries = new ArrayList<>();
        map.forEach((key, value) -> entries.add(Text.escape(key) + "=" + value));
        node.setProperty(propertyName, entries.toArray(new String[0]));
    }

    public static Map<String, String> readMap(Property property) throws RepositoryException {
        // LinkedHashMap keeps the stored entry order; a repeated key keeps its last value.
        Map<String, String> map = new LinkedHashMap<>();
        for (Value value : property.getValues()) {
            String entry = value.getString();
            // Splitting at the first '=' keeps any '=' inside the value: the entry k=x=y reads
            // back as key k and value x=y. An entry with no '=' makes substring throw.
            int separator = entry.indexOf('=');
            map.put(Text.unescape(entry.substring(0, separator)), entry.substring(separator + 1));
        }
        return map;
    }
}

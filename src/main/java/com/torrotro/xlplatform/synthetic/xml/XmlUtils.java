package com.torrotro.xlplatform.synthetic.xml;

import com.torrotro.xlplatform.synthetic.TypeName;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods around XML documents, elements and attributes. Helpful when parsing and introspecting XML to consume parameters.
 */
public class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Retrieve the required String attribute from a given XML element.
     * @param element the XML element to inspect
     * @param attributeName the required attribute's name
     * @return the non-null attribute's value
     * @throws IllegalArgumentException if the required attribute isn't present in the XML
     */
    public static String getRequiredStringAttribute(Element element, String attributeName) {
        // A present but empty attribute passes this check and returns an empty string.
        if (element.hasAttribute(attributeName))
            return element.getAttribute(attributeName);
        else
            throw new IllegalArgumentException("Attribute " + attributeName + " not provided");
    }

    /**
     * Retrieve the required element attribute as a type name.
     * @param element the XML element to inspect
     * @param attributeName the required attribute's name
     * @return the non-null attribute's value
     * @throws IllegalArgumentException if the required attribute isn't present in the XML
     */
    public static TypeName getRequiredTypeAttribute(Element element, String attributeName) {
        TypeName type = getOptionalTypeAttribute(element, attributeName);
        if (type == null)
            throw new IllegalArgumentException("Attribute " + attributeName + " not provided");
        return type;
    }

    public static TypeName getOptionalTypeAttribute(Element element, String attributeName, TypeName defaultValue) {
        // The null default makes absence show up as null, so defaultValue is used only when the
        // attribute is missing.
        String typeAttr = getOptionalStringAttribute(element, attributeName, null);
        TypeName type = defaultValue;
        if (typeAttr != null) {
            type = new TypeName(typeAttr);
        }
        return type;
    }

    public static TypeName getOptionalTypeAttribute(Element element, String attributeName) {
        return getOptionalTypeAttribute(element, attributeName, null);
    }

    public static Optional<TypeName> getOptionalType(Element element, String attributeName) {
        return getOptionalString(element, attributeName)
                .map(TypeName::new);
    }

    /**
     * Retrieve the boolean attribute from a given XML element if accessible or otherwise return a default value.
     * @param element the XML element to inspect
     * @param attributeName the attribute's name to retrieve
     * @param defaultValue the value returned when the attribute is absent
     * @return the optional value of the attribute or the alternative value
     */
    public static boolean getOptionalBooleanAttribute(Element element, String attributeName, boolean defaultValue) {
        return getOptionalBoolean(element, attributeName)
                .orElse(defaultValue);
    }

    public static Optional<Boolean> getOptionalBoolean(Element element, String attributeName) {
        // Boolean.valueOf is true only for "true" in any case. Any other text, for example "yes"
        // or "1", gives false rather than the default.
        return getOptionalString(element, attributeName)
                .map(Boolean::valueOf);
    }

    /**
     * Retrieve the string attribute from a given XML element if accessible or otherwise return a default value.
     * @param element the XML element to inspect
     * @param attributeName the attribute's name to retrieve
     * @param defaultValue the value returned when the attribute is absent
     * @return the optional value of the attribute or the alternative value
     */
    public static String getOptionalStringAttribute(Element element, String attributeName, String defaultValue) {
        return getOptionalString(element, attributeName)
                .orElse(defaultValue);
    }

    public static Optional<String> getOptionalString(Element element, String attributeName) {
        // getAttribute returns an empty string for an absent attribute, so hasAttribute is what
        // tells absence from an empty value. A present but empty attribute yields an empty string.
        if (element.hasAttribute(attributeName))
            return Optional.of(element.getAttribute(attributeName));
        else
            return Optional.empty();

    }

    public static Optional<String> getOptionalTextOfChild(Element element, String childElementName) {
        Iterator<Element> children = childrenByName(element, childElementName::equals).iterator();
        if (children.hasNext()) {
            // Only the first matching child and only its first child node are read. For text split
            // by a comment or CDATA section, only the part before the split is returned.
            Node firstChild = children.next().getFirstChild();
            // An empty child element has no text node
            if (firstChild == null)
                return Optional.empty();
            return Optional.ofNullable(firstChild.getTextContent());
        } else
            return Optional.empty();
    }

    public static Iterable<Element> childrenByName(final Element element, final Predicate<String> matcher) {
        // Each call to iterator() builds a fresh iterator starting at the first child, so the
        // Iterable can be traversed more than once.
        return () -> childByName(element, matcher);
    }

    public static Iterator<Element> childByName(final Element element, final Predicate<String> matcher) {
        return new Iterator<Element>() {
            // i is the index of the last returned child, starting at -1. nextIndex equals i while
            // the next match is not yet searched for, is above i once a match is found, and is
            // below i once the children are exhausted.
            private int i = -1;
            private final NodeList childNodes = element.getChildNodes();
            private int nextIndex = -1;

            @Override
            public boolean hasNext() {
                // Searching only when nextIndex equals i lets hasNext be called repeatedly without
                // moving ahead. After exhaustion it stays false without searching again.
                if (nextIndex == i)
                    nextIndex = findNext();
                return nextIndex > i;
            }

            @Override
            public Element next() {
                if (nextIndex == i)
                    nextIndex = findNext();
                // findNext signals "no match" with i - 1, so a value below i means there is no
                // element left to return.
                if (nextIndex < i)
                    throw new NoSuchElementException("There are no more matching elements");
                i = nextIndex;
                return (Element) childNodes.item(i);
            }

            // Returns the index of the next matching child element, or i - 1 when there is none
            private int findNext() {
                int next = i;
                // next is incremented before the probe, so the last probe is at getLength().
                // NodeList.item returns null there, the instanceof test fails, and the loop ends.
                while (next < childNodes.getLength()) {
                    next++;
                    if (childNodes.item(next) instanceof Element) {
                        Element e = (Element) childNodes.item(next);
                        if (matcher.test(e.getNodeName())) {
                            return next;
                        }

                    }
                }
                return i - 1;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Drains the iterator, so it cannot be reused afterwards.
     */
    public static <E> void forEach(Iterator<E> iterator, Closure<E> closure) {
        while (iterator.hasNext()) {
            closure.call(iterator.next());
        }
    }

    public interface Closure<E> {
        void call(E element);
    }

}

/*
 * Checks how XmlUtils reads attributes and child elements of a parsed DOM. A missing required
 * attribute throws IllegalArgumentException; missing optional ones give null, the default or an
 * empty Optional. An attribute that is present wins over the default even when empty. Child
 * iteration skips text and comments and selects children by a name predicate. A child's text stops
 * at the first comment.
 */
package com.torrotro.xlplatform.synthetic.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import static org.junit.Assert.*;

public class XmlUtilsTest {

    /**
     * Parses the string as UTF-8 bytes with a default factory and returns the root element.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void readsAttributesWithDefaults() throws Exception {
        Element type = parse("<type type=\"udm.BaseConfigurationItem\" virtual=\"yes\" label=\"\"/>");
        assertEquals("udm.BaseConfigurationItem", XmlUtils.getRequiredTypeAttribute(type, "type").toString());
        assertNull(XmlUtils.getOptionalTypeAttribute(type, "extends"));
        // The attribute is present, so its value decides rather than the default true, and "yes"
        // reads as false.
        assertFalse(XmlUtils.getOptionalBooleanAttribute(type, "virtual", true));
        assertTrue(XmlUtils.getOptionalBooleanAttribute(type, "hidden", true));
        // label is present but empty, so "" is returned and the default "x" is ignored.
        assertEquals("", XmlUtils.getOptionalStringAttribute(type, "label", "x"));
        assertEquals(Optional.empty(), XmlUtils.getOptionalString(type, "description"));
        try {
            XmlUtils.getRequiredStringAttribute(type, "name");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void iteratesOverMatchingChildElements() throws Exception {
        Element type = parse("<type>text<property name=\"a\"/><!-- c --><method/><property name=\"b\"/>"
                + "<description>Says <!-- c --> it</description><empty/></type>");
        // The text node and the comment between children are skipped, and only elements whose name
        // passes the predicate are returned.
        Iterator<Element> properties = XmlUtils.childByName(type, "property"::equals);
        assertTrue(properties.hasNext());
        // Calling hasNext twice must not move past an element.
        assertTrue(properties.hasNext());
        assertEquals("a", properties.next().getAttribute("name"));
        assertEquals("b", properties.next().getAttribute("name"));
        assertFalse(properties.hasNext());
        try {
            properties.next();
            fail();
        } catch (NoSuchElementException expected) {
        }

        List<String> names = new ArrayList<>();
        // The Iterable can be walked more than once: forEach and then a fresh iterator each yield
        // the same four elements.
        Iterable<Element> children = XmlUtils.childrenByName(type, name -> !name.equals("method"));
        children.forEach(e -> names.add(e.getNodeName()));
        XmlUtils.forEach(children.iterator(), e -> names.add(e.getNodeName()));
        assertEquals(List.of("property", "property", "description", "empty", "property", "property", "description", "empty"), names);

        // The comment inside description splits its text, and only the part before it is returned.
        // An element without text gives empty, just like a missing one.
        assertEquals(Optional.of("Says "), XmlUtils.getOptionalTextOfChild(type, "description"));
        assertEquals(Optional.empty(), XmlUtils.getOptionalTextOfChild(type, "empty"));
        assertEquals(Optional.empty(), XmlUtils.getOptionalTextOfChild(type, "nothere"));
    }
}

package electric.xml;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Electric XML's Element (not served by Maven Central): a named XML element with attributes and child
 * elements, with the members that the project calls. toString() gives the element as XML text.
 */
public class Element {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> elements = new java.util.ArrayList<>();

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Enumeration<Element> getElements() {
        return Collections.enumeration(elements);
    }

    public Element addElement(String name) {
        Element child = new Element(name);
        elements.add(child);
        return child;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name);
        attributes.forEach((key, value) -> xml.append(' ').append(key).append("=\"").append(escape(value)).append('"'));
        if (elements.isEmpty()) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        elements.forEach(xml::append);
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}

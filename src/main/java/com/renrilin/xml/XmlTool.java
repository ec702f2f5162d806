/*
 * Static helpers for building and reading a DOM tree. They create and append elements, find direct
 * child elements by name, and store strings, longs, booleans and dates as attributes; a nil="true"
 * attribute marks an element whose value is null. A field annotated with @XmlTransformer is
 * written and read by a transformer instance built from the annotation on every call, which is
 * handed the caller's IXmlProperties when it has a matching constructor. toXml builds a new
 * document, lets the given transformer fill it from the document node down, and serializes it as
 * UTF-8, optionally indented.
 */
package com.renrilin.xml;

import com.renrilin.xml.annotation.XmlTransformer;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for building and reading DOM documents: elements, typed attributes, null values and
 * field transformers.
 */
public class XmlTool {

	/** the format of dates in XML */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/** the attribute that marks an element whose value is null */
	private static final String NIL = "nil";

	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private XmlTool() {
	}

	public static Element create(Document doc, String name) {
		// The element is created detached and appears in the tree only after add, append or
		// appendChild places it.
		return doc.createElement(name);
	}

	/**
	 * Creates the element and appends it to parent.
	 */
	public static Element add(Document doc, Node parent, String name) {
		Element e = doc.createElement(name);
		parent.appendChild(e);
		return e;
	}

	public static void append(Element parent, Element child) {
		parent.appendChild(child);
	}

	/**
	 * @return the first child element with the name, or null
	 */
	public static Element getElement(Element parent, String name) {
		// Only direct children are searched, by following sibling links. Text, comment and other
		// non-element nodes are skipped, and deeper descendants with the same name are never
		// returned.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * @return the child elements with the name, in document order
	 */
	public static List<Element> getElements(Element parent, String name) {
		// Like getElement, but it collects every direct child that matches. The list is new for
		// each call, so later changes to the DOM don't change it, and it is empty, never null,
		// when nothing matches.
		List<Element> elements = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && name.equals(n.getNodeName())) {
				elements.add((Element) n);
			}
		}
		return elements;
	}

	public static void set(Element e, String name, String value) {
		e.setAttribute(name, value);
	}

	/**
	 * @return the attribute, or null when the element has none of that name
	 */
	public static String get(Element e, String name) {
		// hasAttribute is checked first because DOM getAttribute returns an empty string for a
		// missing attribute, so a missing attribute and an empty one would otherwise look alike.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public static void setLong(Element e, String name, long value) {
		e.setAttribute(name, Long.toString(value));
	}

	/**
	 * @return the attribute as a number, 0 when it is missing
	 */
	public static long getLong(Element e, String name) {
		String value = get(e, name);
		// Surrounding whitespace is trimmed, so " 42 " reads as 42. A missing or blank attribute
		// gives 0, and any other non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		return value != null && !value.trim().isEmpty() ? Long.parseLong(value.trim()) : 0L;
	}

	public static void setBoolean(Element e, String name, boolean value) {
		e.setAttribute(name, Boolean.toString(value));
	}

	/**
	 * @return true when the attribute is "true" in any letter case
	 */
	public static boolean getBoolean(Element e, String name) {
		// A missing attribute comes back from get as null, which Boolean.parseBoolean turns into
		// false.
		return Boolean.parseBoolean(get(e, name));
	}

	public static void setDate(Element e, String name, Date date) {
		e.setAttribute(name, toDateXml(date));
	}

	public static String toDateXml(Date date) {
		// A new SimpleDateFormat is made on each call because that class keeps parse state and
		// can't be shared between threads. The Z in the pattern writes the zone offset of the
		// JVM's default zone as a sign and four digits, such as +0000.
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	public static Date fromDateXml(String text) throws ParseException {
		// Leading and trailing whitespace is removed before parsing. Text that doesn't match the
		// pattern throws ParseException instead of returning null.
		return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
	}

	/** Marks the element as holding a null value. */
	public static void setNull(Element e) {
		// isNull reads the flag back through getBoolean, so an element without the attribute
		// counts as not null.
		setBoolean(e, NIL, true);
	}

	public static boolean isNull(Element e) {
		return getBoolean(e, NIL);
	}

	public static boolean hasCustomTransformer(Field field) {
		// Call this before transformFieldToXml or transformFieldFromXml, because getTransformer
		// reads the annotation's value and needs the annotation to be present on the field.
		return field.isAnnotationPresent(XmlTransformer.class);
	}

	/**
	 * Writes the value of the field with the transformer its @XmlTransformer names.
	 */
	public static void transformFieldToXml(Document doc, Field field, Element e, Object value, IXmlProperties props)
			throws Exception {
		// A new transformer is built for every field written, so no instance carries state from
		// one call to the next.
		getTransformer(field, props).toXml(value, doc, e);
	}

	/**
	 * Reads the value of the field with the transformer its @XmlTransformer names.
	 * 
	 * @param current the field's current value, which the transformer may fill in
	 */
	public static Object transformFieldFromXml(Field field, Element e, Object current, IXmlProperties props)
			throws Exception {
		// Whatever the transformer returns is the value read, either current filled in or a new
		// object.
		return getTransformer(field, props).fromXml(current, e);
	}

	/**
	 * The transformer is made with a constructor that takes the properties when it has one, else
	 * with its constructor without arguments.
	 */
	private static IXmlTransformer getTransformer(Field field, IXmlProperties props) throws Exception {
		Class<? extends IXmlTransformer> type = field.getAnnotation(XmlTransformer.class).value();
		// Only public constructors are considered, in the order reflection reports them, and the
		// first one taking a single parameter whose type accepts props wins. When props is null,
		// none of these matches.
		for (Constructor<?> c : type.getConstructors()) {
			Class<?>[] params = c.getParameterTypes();
			if (params.length == 1 && props != null && params[0].isInstance(props)) {
				return (IXmlTransformer) c.newInstance(props);
			}
		}
		// This is the fallback when no constructor takes the properties. If the class has no
		// public no-argument constructor either, getConstructor throws NoSuchMethodException.
		return type.getConstructor().newInstance();
	}

	/**
	 * Writes the object as an XML document to out, in UTF-8.
	 * 
	 * @param format indent the elements
	 */
	public static void toXml(OutputStream out, Object object, IXmlTransformer transformer, boolean format)
			throws Exception {
		// A new empty document is made for each call, and the document node itself is the parent
		// handed to the transformer. The transformer must therefore append exactly one root
		// element, since a DOM document accepts only one.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		transformer.toXml(object, doc, doc);
		// A Transformer made without a stylesheet copies the DOM tree unchanged to the stream.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (format) {
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// INDENT alone turns on line breaks. This extra output property, read by the JDK's
			// built-in serializer, sets each level to two spaces.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		// The stream is written but not closed, so closing out is left to the caller.
		t.transform(new DOMSource(doc), new StreamResult(out));
	}
}

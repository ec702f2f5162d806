/*
 * Converts between element trees and nested maps. buildMap stores each child element that has a
 * value attribute as a name-to-string entry and recurses into the others as LinkedHashMaps. addMap
 * does the reverse: it adds a child element per key, with a value attribute for strings and
 * recursion for maps.
 */
package com.renrilin.xml;

import electric.xml.Element;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class XmlUtil {
	public static final String VALUE = "value";

	@SuppressWarnings("unchecked")
	public static void buildMap(Map map, Element elem) {
		Enumeration elements = elem.getElements();

		while (elements.hasMoreElements()) {
			Element childElem = (Element) elements.nextElement();
			String name = childElem.getName();
			String value = childElem.getAttribute(VALUE);

			if (value != null) {
				map.put(name, value);
			} else {
				Map innerMap;
				// Repeated element names merge into one inner map, so later children overwrite
				// earlier ones with equal names.
				if (map.containsKey(name)) {
					innerMap = (Map<?, ?>) map.get(name);
				} else {
					innerMap = new LinkedHashMap<Object, Object>();
					map.put(name, innerMap);
				}

				buildMap(innerMap, childElem);
			}
		}

	}

	@SuppressWarnings("unchecked")
	public static void addMap(Map map, Element parentElem) {
		Iterator iter = map.keySet().iterator();

		while (iter.hasNext()) {
			String key = (String) iter.next();
			Object obj = map.get(key);
			Element elem = parentElem.addElement(key);
			if (obj instanceof Map) {
				addMap((Map<?, ?>) obj, elem);
			} else {
				// Non-map values must be Strings, or this cast throws ClassCastException.
				String value = (String) obj;
				elem.setAttribute(VALUE, value);
			}
		}

	}

}

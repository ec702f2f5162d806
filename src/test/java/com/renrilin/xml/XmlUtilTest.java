/*
 * Writes a nested map into an Element with XmlUtil.addMap and reads it back with buildMap.
 */
package com.renrilin.xml;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import electric.xml.Element;

public class XmlUtilTest {

	@Test
	public void nestedMapsWriteToElementsAndReadBack() {
		// LinkedHashMaps keep insertion order, so the element text compared below is fixed.
		Map<String, Object> inner = new LinkedHashMap<>();
		inner.put("port", "4242");
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", "a");
		map.put("server", inner);

		Element root = new Element("settings");
		XmlUtil.addMap(map, root);
		// A string value becomes an empty element named after its key, with a value attribute. A
		// nested map becomes an element holding its own entries.
		assertEquals("<settings><name value=\"a\"/><server><port value=\"4242\"/></server></settings>", root.toString());

		Map<String, Object> read = new LinkedHashMap<>();
		XmlUtil.buildMap(read, root);
		// All the leaf values were strings, so the map read back can equal the original.
		assertEquals(map, read);
	}
}

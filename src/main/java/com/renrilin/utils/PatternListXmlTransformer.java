/*
 * toXml writes the shared patterns first and then, OS by OS, the per-OS ones with the constant's
 * name. fromXml always builds an OsPatternList, so a plain PatternList comes back as an
 * OsPatternList with the same shared patterns. Within each group the pattern order is kept.
 */
package com.renrilin.utils;

import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a pattern list as one pattern element per pattern, the regular expression as its text; a pattern that
 * applies only on one OS (OsPatternList) has the OS in an os attribute. Reads it back as an OsPatternList.
 */
public class PatternListXmlTransformer implements IXmlTransformer {

	private static final String PATTERN = "pattern";
	private static final String OS = "os";

	public Object fromXml(Object target, Node parent) throws Exception {
		OsPatternList list = new OsPatternList();
		for (Element e : XmlTool.getElements((Element) parent, PATTERN)) {
			String os = XmlTool.get(e, OS);
			if (os == null) {
				list.addPattern(e.getTextContent());
			} else {
				// Os.valueOf needs the exact constant name that toXml writes, e.g. "Windows", and
				// throws IllegalArgumentException for any other text.
				list.addPattern(e.getTextContent(), Os.valueOf(os));
			}
		}
		return list;
	}

	public void toXml(Object object, Document doc, Node parent) throws Exception {
		PatternList list = (PatternList) object;
		for (String pattern : list.getPatternStrings()) {
			XmlTool.add(doc, parent, PATTERN).setTextContent(pattern);
		}
		if (list instanceof OsPatternList) {
			for (Os os : Os.values()) {
				for (String pattern : ((OsPatternList) list).getPatternStrings(os)) {
					Element e = XmlTool.add(doc, parent, PATTERN);
					e.setTextContent(pattern);
					XmlTool.set(e, OS, os.name());
				}
			}
		}
	}
}

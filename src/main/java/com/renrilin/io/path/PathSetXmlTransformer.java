/*
 * Maps a PathSet to and from child elements of a given element. toXml writes one path element per
 * entry, in set order. fromXml builds a new set and adds each element back through addPath. Plan
 * uids are not written, so they do not survive a round trip.
 */
package com.renrilin.io.path;

import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a path set as one path element per entry, the compare path as its text, with whether it is a directory,
 * whether it is selected and (when so) undetermined; a cleared set has a cleared attribute. Reads it back.
 */
public class PathSetXmlTransformer implements IXmlTransformer {

	private static final String PATH = "path";
	private static final String DIRECTORY = "directory";
	private static final String SELECTED = "selected";
	private static final String UNDETERMINED = "undetermined";
	private static final String CLEARED = "cleared";

	public Object fromXml(Object target, Node parent) throws Exception {
		Element e = (Element) parent;
		// The new set takes the running system's OS, so on Windows and the Mac, elements differing
		// only by case collapse into one entry, and the later element wins.
		PathSet pathSet = new PathSet();
		pathSet.setCleared(XmlTool.getBoolean(e, CLEARED));
		for (Element p : XmlTool.getElements(e, PATH)) {
			// The text is already a compare path, so a directory keeps its trailing '/' and gets
			// no second one.
			Path path = new Path(p.getTextContent(), XmlTool.getBoolean(p, DIRECTORY));
			path.setSelected(XmlTool.getBoolean(p, SELECTED));
			path.setUndetermined(XmlTool.getBoolean(p, UNDETERMINED));
			pathSet.addPath(path);
		}
		return pathSet;
	}

	public void toXml(Object object, Document doc, Node parent) throws Exception {
		PathSet pathSet = (PathSet) object;
		if (pathSet.isCleared()) {
			XmlTool.setBoolean((Element) parent, CLEARED, true);
		}
		for (Path path : pathSet.getAllPaths()) {
			Element p = XmlTool.add(doc, parent, PATH);
			p.setTextContent(path.getComparePath());
			XmlTool.setBoolean(p, DIRECTORY, path.isDirectory());
			XmlTool.setBoolean(p, SELECTED, path.isSelected());
			if (path.isUndetermined()) {
				XmlTool.setBoolean(p, UNDETERMINED, true);
			}
		}
	}
}

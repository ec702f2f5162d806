package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Turns an object into XML nodes and back.
 */
public interface IXmlTransformer {

	/**
	 * Reads the object from the children of parent.
	 * 
	 * @param target the object to read into, when the transformer fills one in place; may be null
	 * @return the object read
	 */
	Object fromXml(Object target, Node parent) throws Exception;

	/**
	 * Writes the object as children of parent.
	 */
	void toXml(Object object, Document doc, Node parent) throws Exception;
}

/*
 * Maps FileHandlerParams to and from four string attributes of the element it is given; the same
 * element serves as the parent in both directions.
 */
package com.renrilin.logging;

import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes FileHandlerParams as the attributes of its configuration element and reads them back.
 */
public class FileHandlerParamsXmlTransformer implements IXmlTransformer {

    private static final String PATTERN = "pattern";
    private static final String LIMIT = "limit";
    private static final String COUNT = "count";
    private static final String APPEND = "append";

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        final Element e = (Element) parent;
        // Integer.parseInt throws NumberFormatException when limit or count is not a number, while
        // Boolean.parseBoolean reads anything other than true, in any case, as false.
        return new FileHandlerParams(XmlTool.get(e, PATTERN), Integer.parseInt(XmlTool.get(e, LIMIT)),
                Integer.parseInt(XmlTool.get(e, COUNT)), Boolean.parseBoolean(XmlTool.get(e, APPEND)));
    }

    @Override
    public void toXml(Object object, Document doc, Node parent) throws Exception {
        final FileHandlerParams p = (FileHandlerParams) object;
        final Element e = (Element) parent;
        XmlTool.set(e, PATTERN, p.getPattern());
        // The numbers and the flag are written as decimal and true/false text, the forms fromXml
        // parses back.
        XmlTool.set(e, LIMIT, String.valueOf(p.getLimit()));
        XmlTool.set(e, COUNT, String.valueOf(p.getCount()));
        XmlTool.set(e, APPEND, String.valueOf(p.isAppend()));
    }
}

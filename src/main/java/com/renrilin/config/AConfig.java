/*
 * Subclasses supply the id and version. Parsing goes from XML string to DOM to
 * ConfigXmlTransformer, and writing goes through XmlTool with the same transformer. Both take
 * ConfigProperties, and a fresh default one is used when none is given.
 */
package com.renrilin.config;

import com.renrilin.xml.XmlTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * A whole configuration: a config component with an id and a version, written to and read from
 * XML with ConfigXmlTransformer.
 */
public abstract class AConfig implements IConfigComponent, Serializable {

	private static final long serialVersionUID = -1936214409934806151L;

	public abstract String getConfigId();

	public abstract long getVersion();

	public abstract void setVersion(long version);

	public void fromXml(String xml) throws Exception {
		fromXml(xml, new ConfigProperties());
	}

	public void fromXml(String xml, ConfigProperties props) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entities, external DTDs and XInclude are all switched off, so parsing reads
		// only the given string.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		// Encoded as UTF-8 here and decoded as UTF-8 in toXmlString, so text round-trips
		// unchanged.
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		new ConfigXmlTransformer(props).fromXml(this, doc);
	}

	/** Logs this config as XML (FINER). */
	public void log() {
		final Logger log = Logger.getLogger(getClass().getName());
		try {
			log.finer(getConfigId() + " config=" + toXmlString());
		} catch (Exception e) {
			// A failure to write the XML is only logged, at the same level, and never reaches the
			// caller.
			log.log(Level.FINER, "Unable to write the " + getConfigId() + " config as XML, " + e, e);
		}
	}

	public String toXmlString() throws Exception {
		return toXmlString(new ConfigProperties());
	}

	public String toXmlString(ConfigProperties props) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// isFormat of the properties decides whether the output is formatted.
		XmlTool.toXml(out, this, new ConfigXmlTransformer(props), props.isFormat());
		return out.toString("UTF-8");
	}
}

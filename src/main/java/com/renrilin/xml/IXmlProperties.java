package com.renrilin.xml;

/**
 * Settings passed through an XML transformation to the transformers that take part in it.
 */
public interface IXmlProperties {
}

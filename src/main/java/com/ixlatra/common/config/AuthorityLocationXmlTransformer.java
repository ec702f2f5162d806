/*
 * fromXml and toXml are mirror images over the same attribute names: toXml writes the optional
 * strings only when they have a value, and fromXml turns empty or absent ones back into null, so a
 * null survives a round trip. The address and hideAddress go through XmlTool directly and are
 * always written.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes an AuthorityLocation as the attributes of its configuration element (address, secondary address, the
 * auto-register username, password and registration key, hideAddress) and reads it back.
 */
public class AuthorityLocationXmlTransformer implements IXmlTransformer {

    private static final String ADDRESS = "address";
    private static final String SECONDARY_ADDRESS = "secondaryAddress";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String REGISTRATION_KEY = "registrationKey";
    private static final String HIDE_ADDRESS = "hideAddress";

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        final Element e = (Element) parent;
        // The address is read raw, without the empty-to-null step, so it reaches the constructor
        // exactly as stored.
        final AuthorityLocation loc = new AuthorityLocation(XmlTool.get(e, ADDRESS));
        loc.setSecondaryAddress(get(e, SECONDARY_ADDRESS));
        loc.setUsername(get(e, USERNAME));
        loc.setPassword(get(e, PASSWORD));
        loc.setRegistrationKey(get(e, REGISTRATION_KEY));
        // Boolean.parseBoolean makes a missing attribute or any text but "true" read as false.
        loc.setHideAddress(Boolean.parseBoolean(XmlTool.get(e, HIDE_ADDRESS)));
        return loc;
    }

    @Override
    public void toXml(Object object, Document doc, Node parent) throws Exception {
        final AuthorityLocation loc = (AuthorityLocation) object;
        final Element e = (Element) parent;
        // The full address is written here, and fromXml hands that same text to the constructor.
        XmlTool.set(e, ADDRESS, loc.getFullAddress());
        set(e, SECONDARY_ADDRESS, loc.getSecondaryAddress());
        set(e, USERNAME, loc.getUsername());
        set(e, PASSWORD, loc.getPassword());
        set(e, REGISTRATION_KEY, loc.getRegistrationKey());
        XmlTool.set(e, HIDE_ADDRESS, String.valueOf(loc.isHideAddress()));
    }

    private static String get(Element e, String name) {
        final String value = XmlTool.get(e, name);
        return LangUtils.hasValue(value) ? value : null;
    }

    private static void set(Element e, String name, String value) {
        // Skipping values without content keeps empty attributes out of the element.
        if (LangUtils.hasValue(value)) {
            XmlTool.set(e, name, value);
        }
    }
}

/*
 * Converts a RunWindow to and from four attributes on an existing element: toXml writes them and
 * fromXml reads them into a new window. Both cast their arguments, so they expect an Element node
 * and, for toXml, a RunWindow.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.RunWindow;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.IXmlTransformer;

import java.util.EnumSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a run window as the attributes of its configuration element (always, start, end and the days as a comma
 * list of weekday names) and reads it back.
 */
public class RunWindowXmlTransformer implements IXmlTransformer {

    private static final String ALWAYS = "always";
    private static final String START = "start";
    private static final String END = "end";
    private static final String DAYS = "days";

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        final Element e = (Element) parent;
        final Set<Weekday> days = EnumSet.noneOf(Weekday.class);
        // Splits on commas and skips blank pieces, so an empty list or a stray comma adds nothing.
        // Weekday.valueOf throws IllegalArgumentException on an unknown name, which fails the
        // whole read.
        for (String day : e.getAttribute(DAYS).split(",")) {
            if (day.trim().length() > 0) {
                days.add(Weekday.valueOf(day.trim()));
            }
        }
        // Boolean.parseBoolean gives true only for "true" in any case; any other text yields a
        // timed window.
        return new RunWindow(Boolean.parseBoolean(e.getAttribute(ALWAYS)), e.getAttribute(START),
                e.getAttribute(END), days);
    }

    @Override
    public void toXml(Object object, Document doc, Node parent) throws Exception {
        final RunWindow window = (RunWindow) object;
        final Element e = (Element) parent;
        e.setAttribute(ALWAYS, String.valueOf(window.isAlways()));
        // String.valueOf avoids an exception when a time is null.
        e.setAttribute(START, String.valueOf(window.getStartTimeOfDay()));
        e.setAttribute(END, String.valueOf(window.getEndTimeOfDay()));
        final StringBuilder days = new StringBuilder();
        // getDays wraps an EnumSet, so days are written in Weekday declaration order whatever
        // order they were added in, with no comma before the first.
        for (Weekday day : window.getDays()) {
            if (days.length() > 0) {
                days.append(',');
            }
            days.append(day.name());
        }
        e.setAttribute(DAYS, days.toString());
    }
}

/*
 * Splits stored text on commas into trimmed, non-blank entries. The default is an empty list.
 */
package com.renrilin.setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of strings, stored comma separated; blank entries are dropped.
 */
public class StringListSetting extends SettingDefinition<List<String>> {

    public StringListSetting(String name) {
        super(name, Collections::emptyList);
    }

    @Override
    public List<String> parseValue(String value) {
        if (value == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        // For example, " a, ,b " gives [a, b]. Text of only commas gives an empty list, which is
        // not null, so getValue returns it instead of the default.
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }
}

package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.OsPatternList;

/**
 * A config item holding a list of path patterns (exclusions, watch patterns), some of which may apply only on one
 * OS. It starts with an empty list.
 */
public class PatternListConfigItem extends ConfigItem<OsPatternList> {

    private static final long serialVersionUID = 3368221180146418527L;

    public PatternListConfigItem() {
        super(new OsPatternList());
    }

    /**
     * Adds the pattern, for every OS, to the list in place.
     */
    public void addPattern(String pattern) {
        getValue().addPattern(pattern);
    }

    /**
     * Replaces the list with an empty one.
     */
    public void clear() {
        setValue(new OsPatternList());
    }
}

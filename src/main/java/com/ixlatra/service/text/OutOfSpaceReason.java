/*
 * Turns an out-of-space record into display text by looking up a key built from the reason's enum
 * constant name.
 */
package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.OutOfSpaceStats;

/**
 * The text of why a destination is out of space, as the history shows it.
 */
public class OutOfSpaceReason {

    private OutOfSpaceReason() {
    }

    /**
     * The text of the key "OutOfSpaceReason.&lt;reason&gt;" (txt.properties).
     */
    public static String getReasonText(OutOfSpaceStats oos) {
        // Example: a reason constant named X looks up the key OutOfSpaceReason.X, so renaming a
        // constant needs the same change in the texts. A null oos or reason throws
        // NullPointerException.
        return CPText.getString("OutOfSpaceReason." + oos.getReason().name());
    }
}

/*
 * A response message carrying one AuthorizeRules object, read through getRules.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.AuthorizeRules;

/**
 * The authority's rules for a login or a register, the answer to a CPCAuthRulesRequestMessage.
 */
public class CPCAuthRulesResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -2457001973266093713L;

    private AuthorizeRules rules;

    public CPCAuthRulesResponseMessage() {
    }

    public CPCAuthRulesResponseMessage(AuthorizeRules rules) {
        this.rules = rules;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public AuthorizeRules getRules() {
        return this.rules;
    }

    @Override
    public void fromObject(Object o) {
        // The base class copies its response state before the rules are taken, by a cast that
        // throws ClassCastException for any other class.
        super.fromObject(o);
        this.rules = ((CPCAuthRulesResponseMessage) o).rules;
    }
}

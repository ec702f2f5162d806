/*
 * Base for service replies that carry an error set with the messaging response; a reply succeeds
 * exactly when that set is null or empty. The add methods return the message for chaining, and
 * getErrors returns a list copy in set iteration order.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ResponseMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractServiceResponseMessage extends ResponseMessage implements IServiceResponseMessage,
        IServiceMessage, IEvent {

    private static final long serialVersionUID = 795107899307545395L;

    /**
     * Transient, so Java serialization leaves it out, and fromObject does not copy it.
     */
    private transient Object source;

    /**
     * A HashSet, so equal errors are held once.
     */
    private Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

    public boolean isSuccess() {
        return this.errors == null || this.errors.size() == 0;
    }

    public AbstractServiceResponseMessage addErrors(Enum... errors) {
        for (Enum e : errors) {
            this.errors.add(new CPErrors.Error(e, new String[0]));
        }
        return this;
    }

    public AbstractServiceResponseMessage addError(Enum error, String... params) {
        this.errors.add(new CPErrors.Error(error, params));
        return this;
    }

    public AbstractServiceResponseMessage addError(CPErrors.Error error) {
        this.errors.add(error);
        return this;
    }

    public void clearErrors() {
        this.errors.clear();
    }

    public List<CPErrors.Error> getErrors() {
        return new ArrayList<CPErrors.Error>(this.errors);
    }

    public void setSource(Object source) {
        this.source = source;
    }

    @Override
    public Object getSource() {
        return this.source;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        final AbstractServiceResponseMessage msg = (AbstractServiceResponseMessage) o;
        // Shares the other message's set instead of copying it, so later adds or clears on either
        // show in both.
        this.errors = msg.errors;
    }

}

/*
 * A request carrying the service configuration as XML, plus an optional status and follower. The
 * ServiceConfig is turned into XML when the message is built, so the message holds only text. Any
 * failure to write the XML surfaces to whoever builds the message. fromObject copies the three
 * strings.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Saves the desktop's changes to the service's configuration; the configuration travels as XML. A status and a
 * follower, when given, are posted with the update.
 */
public class UpdateConfigRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 6243318915372114408L;

    private String configXml;
    private String status;
    private String follower;

    public UpdateConfigRequestMessage() {
    }

    public UpdateConfigRequestMessage(ServiceConfig config) {
        // Passes null for both status and follower, so nothing is posted with the update.
        this(config, null, null);
    }

    public UpdateConfigRequestMessage(ServiceConfig config, String status, String follower) {
        // Any exception from toXmlString is wrapped in DebugRuntimeException with its cause kept,
        // so callers see one unchecked type. This includes the NullPointerException that a null
        // config throws.
        try {
            this.configXml = config.toXmlString();
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to write the config as XML, " + e.getMessage(), e);
        }
        this.status = status;
        this.follower = follower;
    }

    public String getConfigXml() {
        return this.configXml;
    }

    public String getStatus() {
        return this.status;
    }

    public String getFollower() {
        return this.follower;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the three strings by reference. An argument of another type fails the cast.
        final UpdateConfigRequestMessage msg = (UpdateConfigRequestMessage) o;
        this.configXml = msg.configXml;
        this.status = msg.status;
        this.follower = msg.follower;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}

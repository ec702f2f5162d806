/*
 * Request carrying a destination computer, its ComputerConfig, a manifest path and a flag to
 * confirm a change of location, together with the owner's guid. Every field is set by the full
 * constructor or copied in fromObject; there are no setters, so an instance built with the
 * no-argument constructor keeps zero, null and false until fromObject fills it. The remote id is
 * the serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.renrilin.messaging.message.RequestMessage;

public class SaveDestinationMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 2390050964582808030L;

    private long guid; // guid of sender/queuer (destination owner)
    private Computer destination;
    private ComputerConfig config;
    private String manifestPath;
    /**
     * A plain boolean, so it is false unless the full constructor or fromObject sets it.
     */
    private boolean confirmChangeLocation;

    public SaveDestinationMessage() {
    }

    public SaveDestinationMessage(long lGuid, Computer destination, ComputerConfig config,
            String manifestPath, boolean confirmChangeLocation) {
        this.guid = lGuid;
        this.destination = destination;
        this.config = config;
        this.manifestPath = manifestPath;
        this.confirmChangeLocation = confirmChangeLocation;
    }

    public long getGuid() {
        return this.guid;
    }

    public Computer getDestination() {
        return this.destination;
    }

    public ComputerConfig getConfig() {
        return this.config;
    }

    public String getManifestPath() {
        return this.manifestPath;
    }

    public boolean isConfirmChangeLocation() {
        return this.confirmChangeLocation;
    }

    @Override
    public void fromObject(Object o) {
        final SaveDestinationMessage msg = (SaveDestinationMessage) o;
        this.guid = msg.guid;
        this.destination = msg.destination;
        this.config = msg.config;
        this.manifestPath = msg.manifestPath;
        this.confirmChangeLocation = msg.confirmChangeLocation;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The guid is not written, and the destination follows "[ " without a label, e.g. "...[
        // dest, config=c, manifestPath=p, confirmChangeLocation=false ]".
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append(this.destination);
        buffer.append(", config=").append(this.config);
        buffer.append(", manifestPath=").append(this.manifestPath);
        buffer.append(", confirmChangeLocation=").append(this.confirmChangeLocation);
        buffer.append(" ]");
        return buffer.toString();
    }
}

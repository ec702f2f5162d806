/*
 * Holds the peer's settings as public ConfigItem fields under the IConfigComponent contract, each
 * tagged with a ConfigId key and, for some, extra annotations, with the value passed to each
 * ConfigItem constructor as its starting value. A whole CentralConfig object sits under its own
 * key beside the single-valued items. The Events interface declares two empty
 * AConfigItemModifiedEvent subclasses named after the authority and listenForBackup items.
 * toString renders a chosen subset of the items for logging.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.xml.annotation.XmlTransformer;

public final class ServicePeerConfig implements IConfigComponent {

    private static final long serialVersionUID = -4802156361379952709L;

    /**
     * Defaults to loopback port 4282. The XmlTransformer annotation names
     * AuthorityLocationXmlTransformer as the converter for this item's XML form.
     */
    @ConfigId("authority")
    @ConfigIgnoreDefaults
    @XmlTransformer(AuthorityLocationXmlTransformer.class)
    /** The authority; by default on this machine (the port of the authority stand-in, see README), as every address. */
    public ConfigItem<AuthorityLocation> authority = new ConfigItem<AuthorityLocation>(new AuthorityLocation("127.0.0.1:4282"));

    /**
     * Built with the no-argument ConfigItem constructor, so no default is supplied here.
     * upgradeVersion, identity and identityFile are built the same way.
     */
    @ConfigId("lastKnownVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly // ignore property from Authority
    public ConfigItem<Long> lastKnownVersion = new ConfigItem<Long>();

    @ConfigId("upgradeVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly // ignore property from Authority
    public ConfigItem<Long> upgradeVersion = new ConfigItem<Long>();
    @ConfigId("upgradePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly // ignore property from Authority
    public ConfigItem<String> upgradePath = new ConfigItem<String>("upgrade");
    /**
     * The (long) cast makes 15 * 1000 the long 15000 so it boxes to Long. A plain int product
     * would box to Integer and not fit ConfigItem<Long>.
     */
    @ConfigId("upgradeDelay")
    public ConfigItem<Long> upgradeDelay = new ConfigItem<Long>((long) 15 * 1000); // 15 seconds

    // Messaging
    @ConfigId("inboundWorkers")
    public ConfigItem<Integer> inboundWorkers = new ConfigItem<Integer>(4);
    @ConfigId("securityProviderWorkers")
    public ConfigItem<Integer> securityProviderWorkers = new ConfigItem<Integer>(1);
    @ConfigId("securityProviderCipherId")
    public ConfigItem<Integer> securityProviderCipherId = new ConfigItem<Integer>(0);

    // socket
    @ConfigId("socketSendBufferSize")
    public ConfigItem<Integer> socketSendBufferSize = new ConfigItem<Integer>(65536);
    @ConfigId("socketReceiveBufferSize")
    public ConfigItem<Integer> socketReceiveBufferSize = new ConfigItem<Integer>(65536);

    // Message sizes
    @ConfigId("inboundMessageBufferSize")
    public ConfigItem<Integer> inboundMessageBufferSize = new ConfigItem<Integer>(2 * 1024 * 1024);
    @ConfigId("outboundMessageBufferSize")
    public ConfigItem<Integer> outboundMessageBufferSize = new ConfigItem<Integer>((int) (1.25d * 1024 * 1024));
    @ConfigId("siteLocalInboundMessageBufferSize")
    public ConfigItem<Integer> siteLocalInboundMessageBufferSize = new ConfigItem<Integer>(2 * 1024 * 1024);
    /**
     * 2.5d * 1,048,576 = 2,621,440. So the site-local outbound default is larger than both
     * site-local inbound (2,097,152) and ordinary outbound (1,310,720).
     */
    @ConfigId("siteLocalOutboundMessageBufferSize")
    public ConfigItem<Integer> siteLocalOutboundMessageBufferSize = new ConfigItem<Integer>(
            (int) (2.5d * 1024 * 1024));

    /**
     * 20 * 1024 * 1024 = 20,971,520, ten times the inbound buffer default.
     */
    @ConfigId("maxMessageSize")
    public ConfigItem<Integer> maxMessageSize = new ConfigItem<Integer>(20 * 1024 * 1024);

    @ConfigId("identity")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identity = new ConfigItem<String>();
    @ConfigId("identityFile")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identityFile = new ConfigItem<String>();

    /**
     * Defaults to true, and a ListenForBackupModifiedEvent type named after this item is declared
     * below.
     */
    @ConfigId("listenForBackup")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> listenForBackup = new ConfigItem<Boolean>(true);

    @ConfigId("maxConnectAttempts")
    public ConfigItem<Integer> maxConnectAttempts = new ConfigItem<Integer>(2);

    @ConfigId("portMappingEnabled")
    public ConfigItem<Boolean> portMappingEnabled = new ConfigItem<Boolean>(true);

    /**
     * A whole CentralConfig object is nested under this key instead of a single ConfigItem value.
     */
    @ConfigId("centralConfig")
    public CentralConfig centralConfig = new CentralConfig();

    /**
     * Both classes have empty bodies: they add no state and only give distinct event types named
     * after the authority and listenForBackup items.
     */
    public interface Events {
        public static class AuthorityModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class ListenForBackupModifiedEvent extends AConfigItemModifiedEvent {
        }

    }

    @Override
    public String toString() {
        // Only some items are printed: securityProviderWorkers, securityProviderCipherId, both
        // socket buffer sizes, maxMessageSize and identityFile are left out. A new item shows up
        // here only once its own append line is added.
        final StringBuilder buffer = new StringBuilder();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("authority=").append(this.authority);

        // Labelled lastKnownVer rather than the field's full name.
        buffer.append(", lastKnownVer=").append(this.lastKnownVersion);
        buffer.append(", upgradeVersion=").append(this.upgradeVersion);
        buffer.append(", upgradePath=").append(this.upgradePath);
        buffer.append(", upgradeDelay=").append(this.upgradeDelay);

        buffer.append(", inboundWorkers=").append(this.inboundWorkers);

        buffer.append(", inboundMessageBufferSize=").append(this.inboundMessageBufferSize);
        buffer.append(", outboundMessageBufferSize=").append(this.outboundMessageBufferSize);
        buffer.append(", siteLocalInboundMessageBufferSize=").append(this.siteLocalInboundMessageBufferSize);
        buffer.append(", siteLocalOutboundMessageBufferSize=").append(this.siteLocalOutboundMessageBufferSize);

        buffer.append(", identity=").append(this.identity);

        buffer.append(", listenForBackup=").append(this.listenForBackup);

        buffer.append(", maxConnectAttempts=").append(this.maxConnectAttempts);

        buffer.append(", portMappingEnabled=").append(this.portMappingEnabled);

        buffer.append(", centralConfig=").append(this.centralConfig);
        buffer.append("]");
        return buffer.toString();
    }

}

package com.renrilin.config;

import com.renrilin.xml.IXmlProperties;

/**
 * A bean that represents the IConfig XML properties. Use this class to set properties on the XML serialization
 * process.
 * 
 */
public class ConfigProperties implements IXmlProperties
{
    private boolean systemProperties;
    private boolean publishMode;
    private boolean applyingDefaults;
    private boolean clientOnly;
    /**
     * Only format starts out true; the other flags default to false, so a new instance writes
     * formatted output and applies every field it reads.
     */
    private boolean format = true;

    /**
     * Sets system properties on the Java system when processing Xml. Disabled by default.
     */
    public boolean isSystemProperties()
    {
        return systemProperties;
    }

    /**
     * Enables system properties flag.
     */
    public ConfigProperties setSystemProperties(boolean systemProperties)
    {
        this.systemProperties = systemProperties;
        // Every setter returns this, so several flags can be set in one chained expression.
        return this;
    }

    /**
     * In publish mode, Config components only pick up changes explicitly marked for publishing.
     */
    public boolean isPublishMode()
    {
        return publishMode;
    }

    /**
     * Enables publish mode flag.
     */
    public ConfigProperties setPublishMode(boolean publishMode)
    {
        // When set, the transformer skips unpublished plain config items and keeps the current
        // lock state of unpublished maps. It adds no unpublished map entries and removes no
        // entries for being absent from the XML.
        this.publishMode = publishMode;
        return this;
    }

    /**
     * Set this flag to ignore ConfigIgnoreDefaults annotated fields.
     */
    public boolean isApplyingDefaults()
    {
        return applyingDefaults;
    }

    /**
     * Enables applyingDefaults mode flag.
     */
    public ConfigProperties setApplyingDefaults(boolean applyingDefaults)
    {
        this.applyingDefaults = applyingDefaults;
        return this;
    }

    /**
     * When set, ConfigClientOnly annotated fields are ignored when reading Xml.
     */
    public boolean isClientOnly()
    {
        return clientOnly;
    }

    /**
     * Enables clientOnly mode flag.
     */
    public ConfigProperties setClientOnly(boolean clientOnly)
    {
        this.clientOnly = clientOnly;
        return this;
    }

    /**
     * Defines if Config values are formatted in XML block or not. Enabled by default.
     */
    public boolean isFormat()
    {
        return format;
    }

    /**
     * Enable format XML Config output flag.
     */
    public ConfigProperties setFormat(boolean format)
    {
        this.format = format;
        return this;
    }

    /**
     * Lists all five flags, for logging.
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ConfigProperties[ ");
        buffer.append("systemProperties=").append(this.systemProperties);
        buffer.append(", publishMode=").append(this.publishMode);
        buffer.append(", applyingDefaults=").append(this.applyingDefaults);
        buffer.append(", clientOnly=").append(this.clientOnly);
        buffer.append(", format=").append(this.format);
        buffer.append(" ]");
        return buffer.toString();
    }
}

/*
 * Converts config component objects to and from an XML DOM by reflecting over their public fields.
 * Writing creates a root config element carrying id, version and a modified timestamp, then walks
 * each field: ConfigItem fields become text elements, nested IConfigComponent fields become nested
 * elements, and ConfigMap fields become a collection element with one child element per entry.
 * Reading takes the version from the root, then matches each field to an element by its annotated
 * id and filters by the publish-mode, applying-defaults and client-only flags held in
 * ConfigProperties. A map read reconciles its entries: existing ones are updated in place, new
 * ones added, and, outside publish mode, entries absent from the XML removed, with one
 * notification at the end.
 */
package com.renrilin.config;

import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.exception.DebugException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Methods for transforming IConfig instances to and from XML representations.
 */
public final class ConfigXmlTransformer implements IXmlTransformer
{
    /**
     * Finer-grained messages below are wrapped in isLoggable checks so their strings are only
     * built when that level is enabled.
     */
    private static final Logger log = Logger.getLogger(ConfigXmlTransformer.class.getName());

    /**
     * Flags consulted on every read and on each non-null item value written; the reading paths
     * dereference it without a null check, so it must not be null.
     */
    private final ConfigProperties configProperties;

    public ConfigXmlTransformer(ConfigProperties configProperties)
    {
        this.configProperties = configProperties;
    }

    /**
     * The parent must be a Document and the target an AConfig, otherwise the casts throw
     * ClassCastException; the version is read from the root element before any field is populated.
     */
    public Object fromXml(Object target, Node parent) throws Exception
    {
        AConfig config = (AConfig) target;
        Element top = ((Document) parent).getDocumentElement();
        config.setVersion(XmlTool.getLong(top, Xml.VERSION));
        fromXml(config, top);
        return target;
    }

    /**
     * The parent argument is not used: the root is always added directly to the document. Only
     * AConfig instances get id, version and modified attributes, and modified is the time of
     * writing, not of the last change; the object must still implement IConfigComponent or the
     * final cast throws.
     */
    public void toXml(Object object, Document doc, Node parent) throws Exception
    {
        Element top = XmlTool.add(doc, doc, Xml.CONFIG);
        if (object instanceof AConfig)
        {
            AConfig config = (AConfig) object;
            XmlTool.set(top, Xml.ID, config.getConfigId());
            XmlTool.setLong(top, Xml.VERSION, config.getVersion());
            XmlTool.setDate(top, Xml.MODIFIED, new Date());
        }
        toXml((IConfigComponent) object, doc, top);
    }

    // ------------------------------------------------------------------------
    // toXml() methods
    // ------------------------------------------------------------------------

    private void toXml(IConfigComponent comp, Document doc, Element parent) throws Exception
    {
        // getFields returns only public fields, inherited ones included, so private or protected
        // config fields are neither written nor read.
        Field[] fields = comp.getClass().getFields();
        for (Field field : fields)
        {
            Deprecated deprecated = field.getAnnotation(Deprecated.class);
            // Deprecated fields are skipped on write only; the reading loop does not check
            // Deprecated, so older XML still loads into them.
            if (isValid(field) && deprecated == null)
            {
                Class<?> cl = field.getType();
                // Fields whose type is none of ConfigItem, IConfigComponent or ConfigMap are
                // ignored silently.
                if (ConfigItem.class.isAssignableFrom(cl))
                {
                    toXmlConfigItem(comp, field, doc, parent);
                }
                else if (IConfigComponent.class.isAssignableFrom(cl))
                {
                    toXmlConfigComponent(comp, field, doc, parent);
                }
                else if (ConfigMap.class.isAssignableFrom(cl))
                {
                    toXmlConfigMap(comp, field, doc, parent);
                }
            }
        }
    }

    private void toXmlConfigComponent(IConfigComponent comp, Field field, Document doc, Element parent)
                    throws Exception
    {
        // The child is recursed into without a null check, so a null component field fails on
        // getClass in toXml.
        IConfigComponent childComp = (IConfigComponent) field.get(comp);
        String id = getConfigId(field);
        // Without a ConfigId the child is left out of the output entirely and only a warning is
        // logged.
        if (id != null)
        {
            Element e = XmlTool.create(doc, id);
            toXml(childComp, doc, e);
            XmlTool.append(parent, e);
        }
        else
        {
            log.warning(msg("toXml: ConfigId MISSING for component!", comp, field));
        }
    }

    private void toXmlConfigMap(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception
    {
        // A map field with no ConfigCollectionId is skipped without any warning on write, whereas
        // the read path logs one.
        ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
        if (annotation == null)
        {
            return;
        }
        String id = annotation.id();

        Element e = XmlTool.create(doc, id);

        // add the config map attributes
        ConfigMap<Object, AConfigMapComponent<Object>> map = (ConfigMap) field.get(comp);
        // A ConfigMap is passed where an AConfigItem is expected, so maps carry the same locked
        // and publish attributes as plain items.
        toXmlAConfigItemAttributes(map, e);

        // add a special 'cleared' attribute if the map has been cleared
        if (map.isCleared())
        {
            // The cleared attribute is written only when true; fromXmlConfigMap sets cleared on
            // the map when it finds it and never resets it to false.
            setCleared(e, true);
        }

        // add all the child components

        List<AConfigMapComponent<Object>> copy = map.values();
        // Each entry becomes an element named by childId that carries its id and flags as
        // attributes and its own fields as nested elements.
        for (AConfigMapComponent<Object> childComp : copy)
        {
            String childId = annotation.childId();
            Element child = XmlTool.create(doc, childId);

            toXmlAConfigMapComponentAttributes(childComp, child);
            toXml(childComp, doc, child);
            XmlTool.append(e, child);
        }

        XmlTool.append(parent, e);
    }

    @SuppressWarnings(value = "unchecked")
    private void toXmlConfigItem(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception
    {
        String id = getConfigId(field);
        if (id != null)
        {
            Element e = XmlTool.create(doc, id);
            // The item is read through a raw cast; a null item field would fail on getValue below.
            ConfigItem<?> configItem = (ConfigItem) field.get(comp);
            toXmlAConfigItemAttributes(configItem, e);

            Object value = configItem.getValue();
            if (value != null)
            {
                // A custom transformer takes over rendering entirely, so no text content is set by
                // this method in that branch.
                if (XmlTool.hasCustomTransformer(field))
                {
                    XmlTool.transformFieldToXml(doc, field, e, value, this.configProperties);
                }
                else
                {
                    // Plain values use toString, which getTypedValue on the read side must be able
                    // to parse back; for example an Integer 42 is written as 42 and read back
                    // through new Integer.
                    String text = value.toString();
                    if (value instanceof Date)
                    {
                        text = XmlTool.toDateXml((Date) value);
                    }
                    e.setTextContent(text);
                }
                // System properties are mirrored on write as well as read, but only for non-null
                // values, since the null branch skips this call.
                setSystemProperty(field, value);
            }
            else
            {
                // Null is recorded explicitly so that fromXmlConfigItem sets the item to null
                // instead of leaving its current value.
                XmlTool.setNull(e);
            }
            XmlTool.append(parent, e);
        }
        else
        {
            log.warning(msg("toXml: ConfigId MISSING for config item!", comp, field));
        }
    }

    /**
     * Flags are emitted only when true; a false flag produces no attribute.
     */
    private void toXmlAConfigItemAttributes(AConfigItem configItem, Element e)
    {
        if (configItem.isLocked())
        {
            setLocked(e, configItem.isLocked());
        }
        if (configItem.isPublish())
        {
            setPublish(e, configItem.isPublish());
        }
    }

    private void toXmlAConfigMapComponentAttributes(AConfigMapComponent mapEntry, Element e)
    {
        // The key is written with toString and parsed back with the map's key type, so keys must
        // be of a type getTypedValue supports or the entry is dropped on read.
        XmlTool.set(e, Xml.ID, mapEntry.getId().toString());
        if (mapEntry.isLocked())
        {
            setLocked(e, true);
        }
        if (mapEntry.isPublish())
        {
            setPublish(e, true);
        }
        if (mapEntry.isRemoved())
        {
            setRemoved(e, true);
        }
    }

    // ------------------------------------------------------------------------
    // fromXml() methods
    // ------------------------------------------------------------------------

    private void fromXml(IConfigComponent comp, Element parent) throws Exception
    {
        // Unlike the write loop there is no Deprecated check here.
        Field[] fields = comp.getClass().getFields();
        for (Field field : fields)
        {
            if (isValid(field))
            {
                Class<?> cl = field.getType();
                // ConfigMap is an AConfigItem (toXmlConfigMap hands one to
                // toXmlAConfigItemAttributes), so maps come through this branch and are separated
                // from plain items inside fromXmlAConfigItem.
                if (AConfigItem.class.isAssignableFrom(cl))
                {
                    fromXmlAConfigItem(comp, field, parent);
                }
                else if (IConfigComponent.class.isAssignableFrom(cl))
                {
                    fromXmlConfigComponent(comp, field, parent);
                }
            }
        }
    }

    @SuppressWarnings(value = "unchecked")
    private void fromXmlAConfigItem(IConfigComponent comp, Field field, Element parent) throws Exception
    {
        // A missing element leaves the field's current value and lock state untouched.
        Element ciElement = getElement(comp, field, parent);
        if (ciElement == null)
        {
            if (log.isLoggable(Level.FINEST)) log.finest(msg("fromXml: Element not found.", comp, field));
            return;
        }

        AConfigItem configItem = (AConfigItem) field.get(comp);

        // Remembered so the lock can be restored when the XML is not allowed to change it.
        boolean originalLocked = configItem.isLocked();

        Class<?> cl = field.getType();
        boolean isConfigItem = ConfigItem.class.isAssignableFrom(cl);
        boolean elementLocked = isLocked(ciElement);
        boolean elementPublished = isPublished(ciElement);
        boolean okToSet = true;
        boolean okToChangeLocked = true;

        // In publish mode an unpublished plain item is skipped outright, while an unpublished map
        // is still read, because each entry carries its own publish flag, but keeps its original
        // locked state.
        if (configProperties.isPublishMode() && !elementPublished)
        {
            if (isConfigItem)
            {
                // if in publish mode the element was not explicitly published then don't use it
                if (log.isLoggable(Level.FINER))
                    log.finer(msg("fromXml: Xml Element is NOT marked publish during publish only mode: " + configItem,
                                  comp, field));
                okToSet = false;
            }
            else
            {
                // for maps, keep the original locked state
                okToChangeLocked = false;
            }
        }
        // Both this check and the client-only one below block maps as well as plain items, since
        // okToSet is tested before the type dispatch.
        if (configProperties.isApplyingDefaults() && field.isAnnotationPresent(ConfigIgnoreDefaults.class))
        {
            // if in setting defaults mode the elment was marked to ignore then do nothing
            if (log.isLoggable(Level.FINER))
                log.finer(msg("fromXml: Xml Element is ignored when applying defaults: " + configItem, comp, field));
            okToSet = false;
        }
        if (configProperties.isClientOnly() && field.isAnnotationPresent(ConfigClientOnly.class))
        {
            if (log.isLoggable(Level.FINER))
                log.finer(msg("fromXml: Client-side only Xml Element is ignored when applying server xml: " +
                                      configItem, comp, field));
            okToSet = false;
        }

        if (!okToSet)
        {
            if (log.isLoggable(Level.FINEST))
                log.finest(msg("fromXml: The value not ok to set. - okToSet=" + okToSet, comp, field));
            return;
        }

        try
        {
            // The lock is lifted for the duration of the read and re-applied in the finally block
            // even when reading throws.
            configItem.setLocked(false);
            if (isConfigItem)
            {
                fromXmlConfigItem(ciElement, comp, field, parent);
            }
            else if (ConfigMap.class.isAssignableFrom(cl))
            {
                fromXmlConfigMap(ciElement, comp, field, parent);
            }
        }
        finally
        {
            // For example, in publish mode an unpublished map that was locked stays locked
            // whatever the XML says; in every other case the XML's locked attribute becomes the
            // new state, so an item locked in memory loses its lock when the XML element does not
            // carry one set to true.
            boolean use = okToChangeLocked ? elementLocked : originalLocked;
            configItem.setLocked(use);
        }
    }

    @SuppressWarnings({"unchecked", "boxing"})
    private void fromXmlConfigItem(final Element ciElement, IConfigComponent comp, Field field, Element parent)
                    throws Exception
    {
        ConfigItem configItem = (ConfigItem) field.get(comp);
        // An element marked nil explicitly clears the value, unlike a missing element, which keeps
        // it.
        if (XmlTool.isNull(ciElement))
        {
            if (log.isLoggable(Level.FINEST)) log.finest(msg("fromXml: value is nil.", comp, field));
            configItem.setValue(null);
        }
        else
        {
            // The transformer receives the current value; a null result keeps that value, and this
            // branch does not mirror the value into system properties.
            if (XmlTool.hasCustomTransformer(field))
            {
                Serializable value = (Serializable) XmlTool.transformFieldFromXml(field, ciElement,
                                                                                  configItem.getValue(),
                                                                                  this.configProperties);
                if (value != null) configItem.setValue(value);
            }
            else
            {
                // Uses the field's first generic argument, so ConfigItem<Integer> parses the text
                // as Integer; a raw ConfigItem yields null and only a warning.
                Class<?> type = getParameterizedType(field);
                if (type != null)
                {
                    String text = ciElement.getTextContent();
                    // Unparsable text or an unsupported type gives null here, which leaves the
                    // existing value in place.
                    Serializable value = (Serializable) getTypedValue(type, text);
                    if (value != null)
                    {
                        configItem.setValue(value);
                        setSystemProperty(field, value);
                    }
                    else
                    {
                        if (log.isLoggable(Level.FINEST)) log.finest(msg("fromXml: No value for type=" + type,
                                                                         comp, field));
                    }
                }
                else
                {
                    log.warning(msg("fromXml: Unable to get parameterized type.", comp, field));
                }
            }
        }
    }

    private void fromXmlConfigComponent(IConfigComponent comp, Field field, Element parent) throws Exception
    {
        // A null child component field fails on getClass in fromXml when its element is present.
        IConfigComponent childComp = (IConfigComponent) field.get(comp);
        String id = getConfigId(field);
        if (id != null)
        {
            // A missing child element leaves the child component as it is.
            Element e = XmlTool.getElement(parent, id);
            if (e != null)
            {
                fromXml(childComp, e);
            }
            else
            {
                if (log.isLoggable(Level.FINEST))
                    log.finest(msg("fromXml: child component NOT FOUND. id=" + id, comp, field));
            }
        }
        else
        {
            log.warning(msg("fromXml: ConfigId MISSING for component!", comp, field));
        }
    }

    @SuppressWarnings(value = "unchecked")
    private void fromXmlConfigMap(Element e, IConfigComponent comp, Field field, Element parent) throws Exception
    {
        ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
        if (annotation == null)
        {
            return;
        }

        ConfigMap<Object, AConfigMapComponent<Object>> map = (ConfigMap) field.get(comp);

        // keep track of whether we need to notify if there are any changes
        boolean changed = false;

        // if the element has a 'cleared' attribute, mark the map as cleared
        if (isCleared(e))
        {
            // Cleared is only ever set to true by this read, never reset.
            map.setCleared(true);
        }

        // keep a list of all the ids we see in the xml so we can go through and remove entries that are missing
        Set xmlIds = new HashSet();

        // fetch all of the child components
        String childId = annotation.childId();
        // Captured once so every entry in this map is judged against the same mode.
        boolean publishMode = configProperties.isPublishMode();
        for (Element childElem : XmlTool.getElements(e, childId))
        {
            try
            {
                // parse the id attribute so the item can be looked up in the map or created with it
                String idString = XmlTool.get(childElem, "id");
                // An id attribute that is absent or without value falls back to the
                // alternativeItemId child element, when the annotation names one.
                if (!LangUtils.hasValue(idString))
                {
                    // attempt to retreive the id from an alternate xml config location,
                    // as per the 'alternativeItemId' tag on ConfigCollectionId annotation.
                    String alternativeItemId = annotation.alternativeItemId();
                    if (LangUtils.hasValue(alternativeItemId))
                    {
                        try
                        {
                            // The id comes from the text content of a nested element named by
                            // alternativeItemId; any exception there is logged and the id stays
                            // empty.
                            Element element = XmlTool.getElement(childElem, alternativeItemId);
                            idString = element != null ? element.getTextContent() : null;
                        }
                        catch (Exception ex)
                        {
                            // Log the problem in case something is malformed in the xml...
                            DebugException d =
                                            new DebugException(
                                                        "Exception getting alternative item id! alternativeItemId=" +
                                                                        alternativeItemId + ", childElem=" + childElem +
                                                                        ", " + ex, ex);
                            log.log(Level.WARNING, d.getMessage(), d);
                        }
                    }

                    // An entry still without an id is skipped and never added to xmlIds, so
                    // outside publish mode an existing entry it was meant to update is removed
                    // below.
                    if (!LangUtils.hasValue(idString))
                    {
                        log.warning("fromXml: Map of config components has an item with an invalid id=" + idString +
                                    ", childElem=" + childElem);
                        continue;
                    }
                }

                // The id text is parsed with the map's key type; for example an Integer-keyed map
                // given id "abc" gets null, the entry is skipped and, outside publish mode, any
                // existing entry with that key is removed.
                Object itemId = getTypedValue(map.getKeyType(), idString);
                if (itemId == null)
                {
                    log.warning("fromXml: Map of config components has an item with an invalid id=" + idString +
                                ", type=" + map.getKeyType());
                    continue;
                }

                boolean elementLocked = isLocked(childElem);
                boolean elementPublished = isPublished(childElem);
                boolean elementRemoved = isRemoved(childElem);
                boolean okToChange = true;

                // An unpublished entry in publish mode cannot add, remove or relock anything, but
                // an existing entry is still read in place so its own published fields can apply.
                if (publishMode && !elementPublished)
                {
                    // if in publish mode the element was not explicitly published then don't use it
                    okToChange = false;
                }

                // Recorded before the existence check, so every parsed id, including entries not
                // added, protects the matching key from the removal pass.
                xmlIds.add(itemId);
                AConfigMapComponent<Object> existingItem = map.get(itemId);
                if (existingItem != null)
                {
                    // we already have a reference to this item in the map

                    if (publishMode && okToChange && elementRemoved)
                    {
                        // we are in publish mode and the xml element is marked for removal, so remove it
                        changed |= map.removeFromXml(existingItem.getId());
                    }
                    else
                    {
                        // the item already exists in the map, so read it in place
                        boolean originalLocked = existingItem.isLocked();
                        try
                        {
                            existingItem.setLocked(false);
                            fromXml(existingItem, childElem);
                        }
                        finally
                        {
                            // Same locking rule as for items: the XML's locked flag applies only
                            // when the entry may change, otherwise the original lock is restored.
                            boolean use = okToChange ? elementLocked : originalLocked;
                            existingItem.setLocked(use);
                            // The removed flag is copied from the XML whether or not the entry was
                            // allowed to change.
                            existingItem.setRemoved(elementRemoved);
                        }
                    }
                }
                else
                {
                    // New entries are skipped when unpublished in publish mode, or when marked
                    // removed while reading client-only; the value type needs an accessible
                    // no-argument constructor for newInstance, and the id and removed flag are set
                    // before addFromXml, with fields read afterwards.
                    if (okToChange && !(elementRemoved && configProperties.isClientOnly()))
                    {
                        // we do not have a reference to this entry, so we need to add a new item to the map.
                        // Notification is deferred until all children have been read.

                        AConfigMapComponent<Object> newItem =
                                        (AConfigMapComponent<Object>) map.getValueType().newInstance();
                        newItem.setId(itemId);
                        newItem.setRemoved(elementRemoved);
                        changed |= map.addFromXml(newItem);
                        fromXml(newItem, childElem);
                    }
                }
            }
            catch (RuntimeException e1)
            {
                // Only runtime exceptions are contained per entry so the loop goes on; checked
                // exceptions, such as those from newInstance or the recursive read, propagate out
                // of the method.
                DebugException d =
                                new DebugException("Exception creating a new IConfigComponent instance. comp=" + comp +
                                                   ", childId=" + childId + ", " + e1, e1);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }

        // Check and remove any items that aren't present in the xml.

        if (!publishMode)
        {
            // Outside publish mode the map is made to mirror the XML: for example with keys 1, 2
            // and 3 in memory and only 1 and 3 in the XML, entry 2 is removed.
            List keys = map.keySet();
            for (Object key : keys)
            {
                if (!xmlIds.contains(key))
                {
                    changed |= map.removeFromXml(key);
                }
            }
        }

        // Listeners are notified once, after all additions and removals, and only when at least
        // one call reported a change.
        if (changed)
        {
            map.notifyUpdateFromXml();
        }
    }

    // ------------------------------------------------------------------------
    // Util Methods
    // ------------------------------------------------------------------------

    private Class<?> getParameterizedType(Field field)
    {
        // Returns the first type argument, or null for a raw type; an argument that is not a plain
        // Class, such as List<String>, makes the cast throw ClassCastException.
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType)
        {
            Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
            for (Type t : typeArguments)
            {
                return (Class<?>) t;
            }
        }
        return null;
    }

    /**
     * Returns null for unsupported types and for any parse failure, for example empty text for an
     * Integer, which throws NumberFormatException and is caught below.
     */
    private Object getTypedValue(Class<?> type, String text)
    {
        try
        {
            if (type.equals(String.class))
            {
                return text;
            }
            else if (type.equals(int.class) || type.equals(Integer.class))
            {
                return new Integer(text);
            }
            else if (type.equals(long.class) || type.equals(Long.class))
            {
                return new Long(text);
            }
            else if (type.equals(short.class) || type.equals(Short.class))
            {
                return new Short(text);
            }
            else if (type.equals(float.class) || type.equals(Float.class))
            {
                return new Float(text);
            }
            else if (type.equals(double.class) || type.equals(Double.class))
            {
                return new Double(text);
            }
            else if (type.equals(byte.class) || type.equals(Byte.class))
            {
                return new Byte(text);
            }
            else if (type.equals(boolean.class) || type.equals(Boolean.class))
            {
                // new Boolean yields true only for "true" ignoring case and false for anything
                // else, so this branch never yields null.
                return new Boolean(text);
            }
            else if (type.equals(char.class) || type.equals(Character.class))
            {
                // Text that is not exactly one character becomes a space; for example "ab" and ""
                // both give ' '.
                return new Character((text.length() == 1) ? text.charAt(0) : ' ');
            }
            else if (type.equals(Date.class))
            {
                // Pairs with toDateXml on the write side so dates round-trip in the same format.
                return XmlTool.fromDateXml(text);
            }
            else if (type.equals(File.class))
            {
                return new File(text);
            }
            else
            {
                log.info("fromXml: Unsupported type=" + type);
            }
        }
        catch (Exception e)
        {
            log.warning("Exception parsing value=" + text + ", type=" + type + ", " + e);
        }
        return null;
    }

    /**
     * Flag attributes are read and written through XmlTool boolean helpers using the names in Xml.
     */
    private boolean isLocked(Element e)
    {
        return XmlTool.getBoolean(e, Xml.LOCKED);
    }

    private void setLocked(Element e, boolean locked)
    {
        XmlTool.setBoolean(e, Xml.LOCKED, locked);
    }

    private boolean isPublished(Element e)
    {
        return XmlTool.getBoolean(e, Xml.PUBLISH);
    }

    private void setPublish(Element e, boolean publish)
    {
        XmlTool.setBoolean(e, Xml.PUBLISH, publish);
    }

    private boolean isRemoved(Element e)
    {
        return XmlTool.getBoolean(e, Xml.REMOVED);
    }

    private void setRemoved(Element e, boolean removed)
    {
        XmlTool.setBoolean(e, Xml.REMOVED, removed);
    }

    private boolean isCleared(Element e)
    {
        return XmlTool.getBoolean(e, Xml.CLEARED);
    }

    private void setCleared(Element e, boolean removed)
    {
        XmlTool.setBoolean(e, Xml.CLEARED, removed);
    }

    /**
     * Only fields annotated ConfigSystem are mirrored, and only when the systemProperties flag is
     * on; the value is stored as its string form.
     */
    private void setSystemProperty(Field field, Object value)
    {
        if (configProperties.isSystemProperties())
        {
            ConfigSystem cs = field.getAnnotation(ConfigSystem.class);
            if (cs != null)
            {
                String key = cs.value();
                log.finer("Setting system property for field=" + field + ": " + key + "=" + value);
                System.setProperty(key, "" + value);
            }
        }
    }

    /**
     * Items are looked up by ConfigId and maps by ConfigCollectionId.id; any other AConfigItem
     * type leaves the id null and yields no element.
     */
    private Element getElement(IConfigComponent comp, Field field, Element parent)
    {
        String id = null;
        Class<?> cl = field.getType();
        if (ConfigItem.class.isAssignableFrom(cl))
        {
            id = getConfigId(field);
            if (id == null)
            {
                log.warning(msg("fromXml: ConfigId MISSING for config item!", comp, field));
                return null;
            }
        }
        else if (ConfigMap.class.isAssignableFrom(cl))
        {
            ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
            if (annotation == null)
            {
                log.warning(msg("fromXml: Annotation MISSING for config item!", comp, field));
                return null;
            }
            id = annotation.id();
        }

        Element e = null;
        if (id != null)
        {
            e = XmlTool.getElement(parent, id);
        }
        return e;
    }

    private String getConfigId(Field field)
    {
        ConfigId cid = field.getAnnotation(ConfigId.class);
        if (cid != null)
        {
            return cid.value();
        }
        return null;
    }

    /**
     * ConfigDev fields are processed in both directions only in a dev environment and are skipped
     * otherwise.
     */
    private boolean isValid(Field field)
    {
        boolean valid = true;
        if (field.isAnnotationPresent(ConfigDev.class))
        {
            valid = SystemProperties.isDevEnv();
        }
        return valid;
    }

    /**
     * Appends component and field context, leaving out either part when it is null.
     */
    private static String msg(String msg, IConfigComponent comp, Field field)
    {
        return msg + (comp != null ? "; component=" + comp : "") + (field != null ? "; field=" + field : "");
    }

    /**
     * This internal interface specifies the names of Xml elements and attributes used in reading or writing IConfig from
     * Xml.
     */
    private static interface Xml
    {
        /**
         * These names define the document layout on both the read and write paths, so renaming one
         * makes existing XML unreadable by the other side.
         */
        String CONFIG = "config";
        String ID = "id";
        String VERSION = "version";
        String MODIFIED = "modified";
        String LOCKED = "locked";
        String PUBLISH = "publish";
        String REMOVED = "removed";
        String CLEARED = "cleared";
    }
}

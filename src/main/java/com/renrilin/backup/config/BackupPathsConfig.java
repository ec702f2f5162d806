package com.renrilin.backup.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetXmlTransformer;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * The selection of a backup set: the paths the user selected and those an agent manages, the user's and the
 * system's exclusion patterns (the visible system ones shown to the user), and the patterns of files watched only
 * by hand. lastModified changes with the selection.
 */
public class BackupPathsConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    public interface Events {

        class PathSetModifiedEvent extends AConfigItemModifiedEvent {
        }

        class AgentManagedPathSetModifiedEvent extends AConfigItemModifiedEvent {
        }

        class UserExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /** Changes when the selection changes. */
    @ConfigId("lastModified")
    public ConfigItem<Long> lastModified = new ConfigItem<Long>(1L);

    @ConfigId("pathset")
    @XmlTransformer(PathSetXmlTransformer.class)
    public PathSetConfigItem pathSet = new PathSetConfigItem();

    @ConfigId("agentManagedPathSet")
    @XmlTransformer(PathSetXmlTransformer.class)
    public PathSetConfigItem agentManagedPathSet = new PathSetConfigItem();

    @ConfigId("excludeUser")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem userExcludes = new PatternListConfigItem();

    @ConfigId("excludeSystem")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem systemExcludes = new PatternListConfigItem();

    @ConfigId("excludeSystemVisible")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem visibleSystemExcludes = new PatternListConfigItem();

    @ConfigId("manualFileWatchPatterns")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem manualFileWatchPatterns = new PatternListConfigItem();

    public void setLastModifiedToNow() {
        lastModified.setValue(System.currentTimeMillis());
    }

    /**
     * @return the user's paths and the agent-managed paths in one new path set
     */
    public PathSet getCombinedAgentPathSet() {
        final PathSet combined = new PathSet();
        final PathSet userPaths = pathSet.getValue();
        final PathSet agentPaths = agentManagedPathSet.getValue();
        if (userPaths != null) {
            combined.addPaths(userPaths.getAllPaths());
        }
        if (agentPaths != null) {
            combined.addPaths(agentPaths.getAllPaths());
        }
        return combined;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BackupPathsConfig)) {
            return false;
        }
        final BackupPathsConfig other = (BackupPathsConfig) o;
        return pathSet.equals(other.pathSet) && agentManagedPathSet.equals(other.agentManagedPathSet)
                && userExcludes.equals(other.userExcludes) && systemExcludes.equals(other.systemExcludes)
                && visibleSystemExcludes.equals(other.visibleSystemExcludes)
                && manualFileWatchPatterns.equals(other.manualFileWatchPatterns);
    }

    @Override
    public int hashCode() {
        return pathSet.hashCode() * 31 + userExcludes.hashCode();
    }

    @Override
    public String toString() {
        return "BackupPathsConfig[lastModified=" + lastModified + ", pathSet=" + pathSet + ", agentManagedPathSet="
                + agentManagedPathSet + ", userExcludes=" + userExcludes + "]";
    }
}

package com.renrilin.backup;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetXmlTransformer;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration settings for the selection of backup paths.
 */
public class BackupPathsConfig implements IConfigComponent {

	/*
	 * Events
	 */
	public interface Events {
		/**
		 * Marker types: listeners subscribe by class, as listenForBackupFileSelectionChanges does
		 * for path set changes.
		 */
		class PathSetModifiedEvent extends AConfigItemModifiedEvent {
		}

		class UserExcludesModifiedEvent extends AConfigItemModifiedEvent {
		}

		class SystemExcludesModifiedEvent extends AConfigItemModifiedEvent {
		}
	}

	/*
	 * Init logger
	 */
	private static final Logger log = Logger.getLogger(BackupPathsConfig.class.getName());

	/*
	 * Lister for configuration changes.
	 */
	private final IListener listener = new Listener(this);

	/*
	 * Last modified: changes when user selection changes
	 */
	@ConfigId("lastModified")
	public ConfigItem<Long> lastModified = new ConfigItem<Long>(new Long(1));

	/*
	 * Directories and drives that are managed sources
	 */
	@ConfigId("pathset")
	@XmlTransformer(PathSetXmlTransformer.class)
	public PathSetConfigItem pathSet = new PathSetConfigItem(); // empty

	/*
	 * User exclusion patterns.
	 */
	@ConfigId("excludeUser")
	@XmlTransformer(PatternListXmlTransformer.class)
	public PatternListConfigItem userExcludes = new PatternListConfigItem();

	/*
	 * System exclusion patterns.
	 */
	@ConfigId("excludeSystem")
	@XmlTransformer(PatternListXmlTransformer.class)
	public PatternListConfigItem systemExcludes = new PatternListConfigItem();

	/**
	 * Clear all configuration settings.
	 */
	public void clear() {
		// lastModified is left as it is.
		systemExcludes.clear();
		userExcludes.clear();
		pathSet.clear();
	}

	/**
	 * @return Snapshot of the user's selection exclusions and inclusions.
	 */
	public PathSelectionRules getPathSelectionRules() {
		// The casts require each item's value to be of the named type; any other type throws
		// ClassCastException.
		return new PathSelectionRules(
			pathSet.getValue(),
			(PatternList) userExcludes.getValue(),
			(PatternList) systemExcludes.getValue());
	}

	/**
	 * Dynamically register for changes.
	 */
	public void listenForBackupFileSelectionChanges() {
		// Only path set changes update lastModified; edits to user or system excludes do not.
		pathSet.addListener(listener, Events.PathSetModifiedEvent.class);
	}

	/**
	 * Respond to changes user selection.
	 * 
	 * @param event
	 */
	public void handleEvent(Events.PathSetModifiedEvent event) {
		setLastModifiedToNow();
	}

	/**
	 * Set the last modified time to now.
	 */
	public void setLastModifiedToNow() {
		lastModified.setValue(new Long(System.currentTimeMillis()));
	}

	/**
	 * @return The object as a compact string.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("BackupPathsConfig[");
		buffer.append("lastModified = ").append(lastModified);
		buffer.append(", pathset = ").append(pathSet);
		buffer.append(", userExcludes = ").append(userExcludes);

		// superverbose
		if (log.isLoggable(Level.FINER)) {
			// System excludes are printed only when FINER logging is enabled.
			buffer.append(", systemExcludes = ").append(systemExcludes);
		}

		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Compare another BackupPathsConfig's paths and user exclusion patterns with those of this instance.
	 * 
	 * @param mergeIn
	 *        BackupPathsConfig to compare with.
	 * @return Lists of paths/patterns only in this instance (additions) and only in the other (removals)
	 */
	public MergeLists getMergeLists(BackupPathsConfig mergeIn) {
		// A two-way difference by equality. If this config has /a and /b and mergeIn has /b and
		// /c, additions are [/a] and removals [/c]. System excludes are not compared.
		MergeLists lists = new MergeLists();

		// paths that only one of the two configs has
		Collection<Path> thisPathsIter = pathSet.getValue().getAllPaths();
		Collection<Path> mergeInPaths = mergeIn.pathSet.getValue().getAllPaths();
		for (Path path : thisPathsIter) {
			if (!mergeInPaths.contains(path)) {
				lists.pathSetAdditions.add(path);
			}
		}
		for (Path path : mergeInPaths) {
			if (!thisPathsIter.contains(path)) {
				lists.pathSetRemovals.add(path);
			}
		}

		// user excluded patterns that only one of the two configs has
		PatternList thisExclPathsIter = (PatternList) userExcludes.getValue();
		PatternList mergeInExclPaths = (PatternList) mergeIn.userExcludes.getValue();
		for (String patternStr : thisExclPathsIter.getPatternStrings()) {
			if (!mergeInExclPaths.contains(patternStr)) {
				lists.userExcludeAdditions.add(patternStr);
			}
		}

		for (String patternStr : mergeInExclPaths.getPatternStrings()) {
			if (!thisExclPathsIter.contains(patternStr)) {
				lists.userExcludeRemovals.add(patternStr);
			}
		}

		return lists;
	}

	/**
	 * The getters return the backing lists themselves, not copies, so callers can change them.
	 */
	public static class MergeLists {
		private final List<Path> pathSetAdditions = new ArrayList<Path>();
		private final List<Path> pathSetRemovals = new ArrayList<Path>();
		private final List<String> userExcludeAdditions = new ArrayList<String>();
		private final List<String> userExcludeRemovals = new ArrayList<String>();
		
		public List<Path> getPathSetAdditions() {
			return pathSetAdditions;
		}

		public List<Path> getPathSetRemovals() {
			return pathSetRemovals;
		}

		public List<String> getUserExcludeAdditions() {
			return userExcludeAdditions;
		}

		public List<String> getUserExcludeRemovals() {
			return userExcludeRemovals;
		}
	}
}
